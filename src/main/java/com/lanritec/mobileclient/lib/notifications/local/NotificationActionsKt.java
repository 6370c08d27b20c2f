/*
 * Extracts named action payloads from a nested notification payload map and wraps each map-valued
 * action in an ActionPayload keyed by its name.
 */
package com.lanritec.mobileclient.lib.notifications.local;

import com.lanritec.mobileclient.lib.notifications.filter.ActionPayload;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class NotificationActionsKt {

    public static final Map<String, ActionPayload> parseActions(Map<String, ? extends Object> payload) {
        return buildActions(payload);
    }

    // Reads the "c2dm" -> "actions" map and keeps only the entries whose values are maps.
    private static final Map<String, ActionPayload> buildActions(Map<String, ? extends Object> payload) {
        Pair pair;

        Object c2dm = payload != null ? payload.get("c2dm") : null;
        // A missing or non-map "c2dm" value ends parsing with null instead of throwing.
        Map map = (Map) (!(c2dm instanceof Map) ? null : c2dm);
        if (map == null) {
            return null;
        }
        Object actions = map.get("actions");
        // The same applies to "actions": null means there is no action map, unlike the empty map
        // returned when the map exists but holds no map values.
        Map inputMap = (Map) (!(actions instanceof Map) ? null : actions);
        if (inputMap == null) {
            return null;
        }
        Collection pairs = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) inputMap.entrySet()) {
            // The key is cast to String, so a non-String key throws ClassCastException.
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // Non-map values are dropped without error; for example {"open": {...}, "flag": true}
            // yields only "open".
            if (!(value instanceof Map)) {
                value = null;
            }
            Map actionMap = (Map) value;
            if (actionMap != null) {
                pair = TuplesKt.to(key, new ActionPayload(actionMap));
            } else {
                pair = null;
            }
            if (pair != null) {
                pairs.add(pair);
            }
        }
        // toMap keeps the pairs in iteration order and returns an empty map when no pair survived.
        return MapsKt.toMap((Iterable) pairs);
    }
}
