/*
 * Reads and edits nested map and list trees by dotted path, where a bracketed index such as a[2].b
 * reads as a.2.b. split turns the text into segments, child steps through one map key or list
 * index, and get, has, set and remove build on them; an empty or null path means the root itself.
 */
package com.rennerio.scadaops.pipelines;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Dotted JSON paths: “a.b.c”, optionally with [n] segments for arrays. */
final class Paths {

    private Paths() {}

    /**
     * Because the -1 limit keeps trailing empty segments, a.b., a..b and a path starting with [0]
     * all fail as empty segments.
     */
    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        if (path == null || path.isEmpty()) {
            return out;
        }
        String normalized = path.replace("[", ".").replace("]", "");
        for (String segment : normalized.split("\\.", -1)) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("has an empty segment");
            }
            out.add(segment);
        }
        return out;
    }

    /**
     * Returns null when the path is usable, a null path included, or else a message such as
     * split's empty-segment error.
     */
    static String problem(String path) {
        if (path == null) {
            return null;
        }
        if (path.length() > 1024) {
            return "is longer than 1024 characters";
        }
        try {
            split(path);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /** Resolves a path; missing anywhere yields null. */
    static Object get(Object root, String path) {
        Object current = root;
        for (String segment : split(path)) {
            current = child(current, segment);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /** True when the path is present — distinguishes missing from explicit null. */
    static boolean has(Object root, String path) {
        // Every step but the last must reach a non-null value; the last counts when a map contains
        // the key, even holding null, or a list has that index.
        List<String> segments = split(path);
        if (segments.isEmpty()) {
            return true;
        }
        Object parent = root;
        for (int i = 0; i < segments.size() - 1; i++) {
            parent = child(parent, segments.get(i));
            if (parent == null) {
                return false;
            }
        }
        String last = segments.getLast();
        if (parent instanceof Map<?, ?> map) {
            return map.containsKey(last);
        }
        Integer index = index(last);
        return parent instanceof List<?> list
                && index != null && index < list.size();
    }

    private static Object child(Object current, String segment) {
        if (current instanceof Map<?, ?> map) {
            return map.get(segment);
        }
        if (current instanceof List<?> list) {
            Integer index = index(segment);
            return index == null || index >= list.size() ? null : list.get(index);
        }
        return null;
    }

    /**
     * At most nine digits, so parseInt never overflows: 999999999 fits an int.
     */
    private static Integer index(String segment) {
        if (segment.isEmpty() || segment.length() > 9) {
            return null;
        }
        for (int i = 0; i < segment.length(); i++) {
            if (!Character.isDigit(segment.charAt(i))) {
                return null;
            }
        }
        return Integer.parseInt(segment);
    }

    /** Sets a value, creating objects along the way; lists grow only by append. */
    static Object set(Object root, String path, Object value) {
        List<String> segments = split(path);
        if (segments.isEmpty()) {
            return value;
        }
        Object result = root == null ? new LinkedHashMap<>() : root;
        Object parent = result;
        for (int i = 0; i < segments.size() - 1; i++) {
            Object next = child(parent, segments.get(i));
            if (next == null) {
                next = new LinkedHashMap<>();
                put(parent, segments.get(i), next, path);
            }
            parent = next;
        }
        put(parent, segments.getLast(), value, path);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void put(Object parent, String segment, Object value, String path) {
        if (parent instanceof Map<?, ?> map) {
            ((Map<String, Object>) map).put(segment, value);
            return;
        }
        Integer index = index(segment);
        if (parent instanceof List<?> list && index != null && index <= list.size()) {
            List<Object> items = (List<Object>) list;
            if (index == items.size()) {
                items.add(value);
            } else {
                items.set(index, value);
            }
            return;
        }
        throw new IllegalArgumentException(
                "Cannot set '" + path + "': the event has no object there");
    }

    /** Removes the value; missing paths are silently ignored. */
    static void remove(Object root, String path) {
        List<String> segments = split(path);
        if (segments.isEmpty()) {
            return;
        }
        Object parent = root;
        for (int i = 0; i < segments.size() - 1; i++) {
            parent = child(parent, segments.get(i));
            if (parent == null) {
                return;
            }
        }
        String last = segments.getLast();
        if (parent instanceof Map<?, ?> map) {
            map.remove(last);
        }
        Integer index = index(last);
        if (parent instanceof List<?> list && index != null && index < list.size()) {
            list.remove((int) index);
        }
    }

    /** Deep copy; numbers other than BigDecimal become BigDecimal. */
    static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k.toString(), copy(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) {
                out.add(copy(item));
            }
            return out;
        }
        if (value instanceof Number n && !(value instanceof BigDecimal)) {
            return new BigDecimal(n.toString());
        }
        return value;
    }
}
