/*
 * Parses Ignition tag-path text into an anchor, a provider name, path segments and an optional
 * property. It also turns a parsed path back into an absolute segment list against the owner's
 * folder, or into relative text. `parse` builds the segment list, and `property` strips a known
 * property suffix from the last segment of that same list. `absolute` and `relative` rely on
 * `parse` having dropped empty and `.` segments while keeping `..`.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Ignition's tag-path grammar: {@code [provider]folder/tag.property} addresses, with {@code .} and
 * {@code ..} segments and an optional bracketed provider part.
 */
final class IgnitionPaths {

    /** Where a path's provider part points. */
    enum Anchor { PROVIDER, ROOT, FOLDER }

    /** A parsed path: the anchor, the provider name, the segments, and a tag property. */
    record TagPath(Anchor anchor, String provider, List<String> segments, String property) {
    }

    /** Properties a path can name — {@code value} is the default and is reported as none. */
    private static final Set<String> PROPERTIES = Set.of("value", "quality", "qualitycode",
        "timestamp", "name", "enabled", "engunit", "englow", "enghigh", "documentation",
        "tooltip", "formatstring", "datatype", "valuesource");

    private IgnitionPaths() {
    }

    /** Parses a path, or {@code null} when the text is not one. */
    static TagPath parse(String text) {
        // Example: `[default]Motors/M1/Speed.Quality` gives anchor PROVIDER, provider `default`,
        // segments `[Motors, M1, Speed]` and property `Quality`.
        if (text == null) return null;
        String path = text.trim();
        Anchor anchor = Anchor.PROVIDER;
        String provider = "";
        if (path.startsWith("[")) {
            int close = path.indexOf(']');
            // An opening bracket without a closing one makes the whole text a non-path.
            if (close < 0) return null;
            provider = path.substring(1, close).trim();
            path = path.substring(close + 1);
            if (provider.equals(".")) anchor = Anchor.FOLDER;
            if (provider.equals("~")) anchor = Anchor.ROOT;
            // `[.]` anchors at the owner's folder and `[~]` at the root; both clear the provider
            // name. Text with no brackets stays PROVIDER with an empty provider name.
            if (anchor != Anchor.PROVIDER) provider = "";
        }
        List<String> segments = new ArrayList<>();
        // The limit of -1 keeps trailing empty strings, and the loop then skips them with the
        // other empty and `.` segments, so `a//b/` gives `[a, b]`.
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".")) continue;
            segments.add(segment);
        }
        // A path with no segments left, such as `""` or `[x]/`, is not a path.
        if (segments.isEmpty()) return null;
        String property = property(segments);
        return new TagPath(anchor, provider, segments, property);
    }

    private static String property(List<String> segments) {
        String last = segments.getLast();
        int dot = last.lastIndexOf('.');
        // With no dot, or with a dot only at the start such as `.hidden`, the segment carries no
        // property.
        if (dot <= 0) return null;
        String property = last.substring(dot + 1);
        // Only known properties are split off, matched without regard to case. `Tank.Level`
        // therefore stays a single segment, while the property text keeps the caller's case.
        if (!PROPERTIES.contains(property.toLowerCase(Locale.ROOT))) return null;
        // The segment list is modified in place, so the record `parse` builds holds the tag name
        // without its property suffix.
        segments.set(segments.size() - 1, last.substring(0, dot));
        return property.equalsIgnoreCase("value") ? null : property;
    }

    /** The absolute folder path a relative one points at, from the folder its owner lives in. */
    static List<String> absolute(TagPath p, List<String> ownerFolder) {
        List<String> out = new ArrayList<>();
        // Only FOLDER paths start from the owner's folder; PROVIDER and ROOT paths resolve from
        // the root.
        if (p.anchor() == Anchor.FOLDER) out.addAll(ownerFolder);
        for (String segment : p.segments()) {
            if (!segment.equals("..")) {
                out.add(segment);
                continue;
            }
            // A `..` that would climb above the root gives `null`. Example: owner `[Area, Line1]`
            // and `[.]../Pump/Run` resolve to `[Area, Pump, Run]`, while `[~]../x` gives null.
            if (out.isEmpty()) return null;
            out.removeLast();
        }
        return out;
    }

    /** The relative path leading from the folder a binding lives in to the tag it points at. */
    static String relative(TagPath p) {
        List<String> segments = p.segments();
        String joined = String.join("/", segments);
        // Anchor and provider are ignored here. `[Pump, Run]` becomes `./Pump/Run`, and `[..,
        // Pump]` stays `../Pump`.
        return segments.getFirst().equals("..") ? joined : "./" + joined;
    }

    static String join(List<String> segments) {
        return String.join("/", segments);
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        if (path == null) return segments;
        // Empty pieces from leading, trailing or doubled slashes are dropped, so `split("/a//b")`
        // gives `[a, b]`, which `join` turns back into `a/b`.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }
}
