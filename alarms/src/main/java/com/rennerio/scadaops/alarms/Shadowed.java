/*
 * Tags resolved alarm annotations as shadow copies by adding a boolean flag plus the route id and
 * label, and reads that flag back. quiet counts a record as quiet when any of the simulated,
 * shadow or imported flags is set.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmRouting;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Map;
import java.util.TreeMap;

/** Marks a shadow duplicate with the route and group label it belongs to. */
final class Shadowed {
    static final String PROPERTY = "shadow";
    static final String ROUTE = "shadowRoute";
    static final String GROUP = "shadowGroup";

    private Shadowed() {
    }

    static Annotations.Resolved mark(Annotations.Resolved resolved,
            AlarmRouting.Route route) {
        if (route == null) {
            return resolved;
        }
        // Copying into a TreeMap leaves the caller's map untouched and keeps the keys sorted;
        // display path and problem carry over unchanged.
        Map<String, TypedValue> properties = new TreeMap<>(resolved.properties());
        properties.put(PROPERTY, new TypedValue(TypedValue.Kind.BOOLEAN, Boolean.valueOf(true)));
        properties.put(ROUTE, new TypedValue(TypedValue.Kind.STRING, route.id()));
        properties.put(GROUP, new TypedValue(TypedValue.Kind.STRING, route.label()));
        return new Annotations.Resolved(resolved.displayPath(), properties, resolved.problem());
    }

    static boolean marked(Map<String, TypedValue> properties) {
        // Null properties, a missing flag or a non-true value all count as unmarked.
        TypedValue value = properties == null ? null : properties.get(PROPERTY);
        return value != null && Boolean.TRUE.equals(value.data());
    }

    /** True for simulated, shadow or imported records. */
    static boolean quiet(Map<String, TypedValue> properties) {
        return Simulated.marked(properties) || marked(properties) || Imported.marked(properties);
    }
}
