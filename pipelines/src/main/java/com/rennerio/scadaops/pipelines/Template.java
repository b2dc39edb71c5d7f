/*
 * Turns a source string into an ordered list of literal text and placeholder paths once, at parse
 * time, and then renders it any number of times against an event and a meta map. Parsing rejects
 * stray or unclosed braces, empty placeholders and paths that Paths reports a problem for, so
 * rendering never meets a syntax error. Rendering walks the parts in order, looks up each path,
 * converts the value to text and lets the caller escape only the substituted values, which is how
 * renderUrl encodes values while leaving literals alone.
 */
package com.rennerio.scadaops.pipelines;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A string with {@code {path}} placeholders filled from the event.
 *
 * <p>Each placeholder path is checked by {@link Paths} when the template is parsed and
 * looked up with {@link Expr} when it is rendered, so {@code {quality[0].code}} works too.
 *
 * <p>A braces-free string is a {@linkplain #constant() constant}.
 */
final class Template {

    /**
     * Exactly one of literal and path is non-null: a literal part is copied as is, while a part
     * with a path is looked up at render time.
     */
    private record Part(String literal, String path) {}

    private final String source;
    private final List<Part> parts;

    private Template(String source, List<Part> parts) {
        this.source = source;
        this.parts = List.copyOf(parts);
    }

    /** Parses, failing on a brace that never closes or a path {@link Paths} rejects. */
    static Template parse(String source) {
        if (source == null) throw new IllegalArgumentException("is required");
        List<Part> parts = new ArrayList<>();
        int i = 0;
        while (i < source.length()) {
            int open = source.indexOf('{', i);
            int stray = source.indexOf('}', i);
            // Only the first '}' from i is compared with the first '{', so a '}' that comes first
            // has no opener: "a}{b}" fails with the stray brace at index 1.
            if (stray >= 0 && (open < 0 || stray < open)) {
                throw new IllegalArgumentException("has a '}' without '{' at " + stray);
            }
            if (open < 0) {
                parts.add(new Part(source.substring(i), null));
                break;
            }
            // Text before the brace becomes a literal part; when open equals i, as in "{x}y", no
            // empty literal is added.
            if (open > i) parts.add(new Part(source.substring(i, open), null));
            int close = source.indexOf('}', open);
            if (close < 0) {
                throw new IllegalArgumentException("has an unclosed '{' at " + open);
            }
            // Whitespace around the path is stripped, so "{ name }" looks up "name".
            String path = source.substring(open + 1, close).strip();
            if (path.isEmpty()) {
                throw new IllegalArgumentException("placeholder at " + open + " is empty");
            }
            String problem = Paths.problem(path);
            // A nested '{' inside a placeholder is rejected as well.
            if (problem != null || path.indexOf('{') >= 0) {
                throw new IllegalArgumentException("placeholder at " + open + " " + problem);
            }
            parts.add(new Part(null, path));
            // Scanning resumes just past the closing brace; an empty source never enters the loop
            // and yields no parts.
            i = close + 1;
        }
        return new Template(source, parts);
    }

    String source() { return source; }

    /** True when it has no placeholders, so it means what it says. */
    boolean constant() {
        // A template from an empty source has no parts and still counts as constant, because
        // allMatch is true on an empty stream.
        return parts.stream().allMatch(p -> p.path() == null);
    }

    /** True when some placeholder reads from the event rather than from {@code meta}. */
    boolean usesEvent() {
        // Only the exact path "meta" or one starting with "meta." counts as meta, so a path such
        // as "metadata" is treated as reading the event.
        return parts.stream().anyMatch(p ->
                p.path() != null && !p.path().equals("meta") && !p.path().startsWith("meta."));
    }

    /** Fills the placeholders; a path that finds nothing renders as nothing. */
    String render(Object event, Map<String, Object> meta) {
        return render(event, meta, UnaryOperator.identity());
    }

    /**
     * Like {@link #render}, but percent-encodes each placeholder value as it is
     * substituted, for use inside a URL or query string.
     *
     * <p>Only the filled-in values are encoded: the literal parts of the template are
     * left as they are.
     */
    String renderUrl(Object event, Map<String, Object> meta) {
        // URLEncoder implements application/x-www-form-urlencoded, where a space is '+'.
        // RFC 3986 percent-encoding writes it as %20, so re-encode the plus.
        return render(event, meta, v ->
                URLEncoder.encode(v, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    /** Fills the placeholders, passing each substituted value through {@code escape}. */
    String render(Object event, Map<String, Object> meta, UnaryOperator<String> escape) {
        StringBuilder out = new StringBuilder();
        for (Part part : parts) {
            if (part.path() == null) {
                out.append(part.literal());
                continue;
            }
            // The value is turned into a non-null string before escape sees it, so an escape
            // function never has to handle null.
            out.append(escape.apply(text(Expr.lookup(event, meta, part.path()))));
        }
        return out.toString();
    }

    /** A string as itself; anything else as compact JSON. */
    static String text(Object value) {
        if (value == null) return "";
        if (value instanceof String s) return s;
        return Json.render(value);
    }
}
