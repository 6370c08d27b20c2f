/*
 * Builds a header button from a map by reading string "icon" and "title" entries and passing
 * "userInfo" through unchanged.
 */
package com.lanritec.mobileclient.sdk.components;

import java.util.Map;

public final class ActionFactoryKt {

    public static final ViewComponent.Header.HeaderButton fromMap(Map<String, ? extends Object> map) {
        return parseAction(map);
    }

    private static final ViewComponent.Header.HeaderButton parseAction(Map<String, ? extends Object> map) {
        // A missing or non-string icon or title becomes null instead of failing, but a null map
        // throws NullPointerException here.
        Object obj = map.get("icon");
        if (!(obj instanceof String)) {
            obj = null;
        }
        Object obj2 = map.get("title");
        if (!(obj2 instanceof String)) {
            obj2 = null;
        }
        return new ViewComponent.Header.HeaderButton((String) obj, (String) obj2, map.get("userInfo"));
    }
}
