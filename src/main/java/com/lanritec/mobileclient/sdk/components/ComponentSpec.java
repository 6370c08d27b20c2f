/*
 * Describes a component to build by its type id, label and property map.
 */
package com.lanritec.mobileclient.sdk.components;

import java.util.Map;

public interface ComponentSpec {

    ComponentId getType();

    String getLabel();

    Map<String, Object> getProps();
}
