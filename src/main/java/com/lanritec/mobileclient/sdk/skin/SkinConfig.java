package com.lanritec.mobileclient.sdk.skin;

import f.x.c0;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsed skin, holding one map per section from style key to format, in source order.
 */
public final class SkinConfig {

  private final Map<DefaultFormat.IndicatorKey, DefaultFormat> buttons;
  private final Map<ContainerFormat.HeaderKey, ContainerFormat> containers;
  private final Map<InputFormat.InputKey, InputFormat> inputs;
  private final Map<LabelFormat.LabelKey, LabelFormat> labels;
  private final Map<LinkFormat.LinkKey, LinkFormat> links;
  private final Map<MenuFormat.NavigationKey, MenuFormat> menus;

  @SuppressWarnings("unchecked")
  public SkinConfig(Map<String, ? extends Object> skinResource) {
    // LinkedHashMap keeps the styles in the order the resource lists them.
    buttons = new LinkedHashMap();
    containers = new LinkedHashMap();
    inputs = new LinkedHashMap();
    labels = new LinkedHashMap();
    links = new LinkedHashMap();
    menus = new LinkedHashMap();

    // Each section maps a style name to its attribute map; non-map values count as empty.
    Object rawSection =
        skinResource == null ? null : skinResource.get("buttons");
    Map sectionMap =
        (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = c0.f();
    }
    // The key cast throws ClassCastException if any style name is not a String.
    Iterator iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = c0.f();
      }

      // A repeated key replaces the earlier format, so the last entry wins.
      buttons.put(new DefaultFormat.IndicatorKey(key), new DefaultFormat(attributes));
    }

    rawSection = skinResource == null ? null : skinResource.get("containers");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = c0.f();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = c0.f();
      }

      containers.put(new ContainerFormat.HeaderKey(key), new ContainerFormat(attributes));
    }

    rawSection = skinResource == null ? null : skinResource.get("inputs");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = c0.f();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = c0.f();
      }

      inputs.put(new InputFormat.InputKey(key), new InputFormat(attributes));
    }

    rawSection = skinResource == null ? null : skinResource.get("labels");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = c0.f();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = c0.f();
      }

      labels.put(new LabelFormat.LabelKey(key), new LabelFormat(attributes));
    }

    rawSection = skinResource == null ? null : skinResource.get("links");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = c0.f();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = c0.f();
      }

      links.put(new LinkFormat.LinkKey(key), new LinkFormat(attributes));
    }

    rawSection = skinResource == null ? null : skinResource.get("menus");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = c0.f();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = c0.f();
      }

      menus.put(new MenuFormat.NavigationKey(key), new MenuFormat(attributes));
    }
  }

  /**
   * Returns the live map; callers can change it, because it is not copied.
   */
  public final Map<DefaultFormat.IndicatorKey, DefaultFormat> getButtons() {
    return buttons;
  }

  public final Map<ContainerFormat.HeaderKey, ContainerFormat> getContainers() {
    return containers;
  }

  public final Map<LabelFormat.LabelKey, LabelFormat> getLabels() {
    return labels;
  }

  public final Map<MenuFormat.NavigationKey, MenuFormat> getMenus() {
    return menus;
  }
}
