/*
 * Builds typed style tables from a raw skin resource map. The constructor reads six sections
 * (buttons, containers, inputs, labels, links and menus), each mapping a style name to an
 * attribute map, and wraps every entry in that section's Key and format types. A null resource, a
 * missing section or a non-map section gives an empty table, and a non-map style value gives an
 * empty attribute map. Tables keep the section map's iteration order, and the getters hand out the
 * internal maps directly.
 */
package com.lanritec.mobileclient.sdk.skin;

import kotlin.collections.MapsKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SkinConfig {

  /**
   * Each table is a LinkedHashMap filled by the constructor, so its entries keep the order in
   * which the section map iterates.
   */
  private final Map<DefaultFormat.Key, DefaultFormat> buttons;
  private final Map<ContainerFormat.Key, ContainerFormat> containers;
  private final Map<InputFormat.Key, InputFormat> inputs;
  private final Map<LabelFormat.Key, LabelFormat> labels;
  private final Map<LinkFormat.Key, LinkFormat> links;
  private final Map<MenuFormat.Key, MenuFormat> menus;

  @SuppressWarnings("unchecked")
  public SkinConfig(Map<String, ? extends Object> skinResource) {
    // These are raw LinkedHashMap instances; the unchecked suppression covers them and the casts
    // that follow.
    buttons = new LinkedHashMap();
    containers = new LinkedHashMap();
    inputs = new LinkedHashMap();
    labels = new LinkedHashMap();
    links = new LinkedHashMap();
    menus = new LinkedHashMap();

    // Each section maps a style name to its attribute map; non-map values count as empty.
    Object rawSection =
        skinResource == null ? null : skinResource.get("buttons");
    // Anything that is not a Map, null included, becomes null here and then the empty map, so a
    // malformed section is skipped instead of throwing.
    Map sectionMap =
        (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      // Swapping in an empty map lets the loop below run uniformly, doing zero passes rather than
      // needing a separate branch.
      sectionMap = MapsKt.emptyMap();
    }
    Iterator iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      // Keys are cast to String, so a style name that is not a String throws ClassCastException
      // and aborts construction.
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      // Example: {"primary": {"color": "red"}, "ghost": 5} gives two buttons, primary with its
      // attributes and ghost with an empty attribute map.
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = MapsKt.emptyMap();
      }

      // Each name is wrapped in its section's own Key type, so a lookup in getButtons needs a
      // DefaultFormat.Key, not a String.
      buttons.put(new DefaultFormat.Key(key), new DefaultFormat(attributes));
    }

    // The same read-and-wrap steps repeat for each remaining section, differing only in the
    // section name and the Key and format types; an edit to one pass usually belongs in all six.
    rawSection = skinResource == null ? null : skinResource.get("containers");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = MapsKt.emptyMap();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = MapsKt.emptyMap();
      }

      // Each section has its own map, so the same style name may appear in several sections
      // independently.
      containers.put(new ContainerFormat.Key(key), new ContainerFormat(attributes));
    }

    rawSection = skinResource == null ? null : skinResource.get("inputs");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = MapsKt.emptyMap();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = MapsKt.emptyMap();
      }

      // Inputs are built with the same null and non-map handling as the other sections.
      inputs.put(new InputFormat.Key(key), new InputFormat(attributes));
    }

    rawSection = skinResource == null ? null : skinResource.get("labels");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = MapsKt.emptyMap();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = MapsKt.emptyMap();
      }

      // Label entries keep the label section's iteration order, as every other table does.
      labels.put(new LabelFormat.Key(key), new LabelFormat(attributes));
    }

    rawSection = skinResource == null ? null : skinResource.get("links");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = MapsKt.emptyMap();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = MapsKt.emptyMap();
      }

      // Link entries get an empty attribute map whenever the style value is not a Map.
      links.put(new LinkFormat.Key(key), new LinkFormat(attributes));
    }

    // This is the last section, and the order of the six passes does not change the result, since
    // each writes only its own map.
    rawSection = skinResource == null ? null : skinResource.get("menus");
    sectionMap = (Map) (rawSection instanceof Map ? rawSection : null);
    if (sectionMap == null) {
      sectionMap = MapsKt.emptyMap();
    }
    iterator = sectionMap.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      Map attributes = (Map) (value instanceof Map ? value : null);
      if (attributes == null) {
        attributes = MapsKt.emptyMap();
      }

      menus.put(new MenuFormat.Key(key), new MenuFormat(attributes));
    }
  }

  /**
   * Returns the internal map itself, so a change made through it is seen by every holder of this
   * SkinConfig.
   */
  public final Map<DefaultFormat.Key, DefaultFormat> getButtons() {
    return buttons;
  }

  /**
   * Returns the live containers map, not a copy.
   */
  public final Map<ContainerFormat.Key, ContainerFormat> getContainers() {
    return containers;
  }

  /**
   * Returns the live labels map, not a copy.
   */
  public final Map<LabelFormat.Key, LabelFormat> getLabels() {
    return labels;
  }

  /**
   * Returns the live menus map, not a copy.
   */
  public final Map<MenuFormat.Key, MenuFormat> getMenus() {
    return menus;
  }
}
