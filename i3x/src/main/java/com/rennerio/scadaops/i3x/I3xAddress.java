/*
 * Parses, validates and rebuilds I3X addresses of the form elementId or elementId|/member/path.
 * The elementId escapes '%' and '|', and the path follows JSON Pointer escaping. parse and of
 * validate before constructing. child extends an existing address, tokens splits the path back
 * into raw names, and resolve walks those names through the nested maps and lists of a decoded
 * value. For an address built by parse or of, canonical gives text that parses back to an equal
 * address.
 */
package com.rennerio.scadaops.i3x;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A canonical I3X element address: escaped {@code elementId} plus a path-shaped JSON Pointer.
 */
record I3xAddress(String elementId, String pointer) {
    /**
     * Limit in characters on text passed to parse; I3xBrowser also compares canonical forms
     * against it before offering them as variables.
     */
    static final int MAX_LENGTH = 1024;
    /**
     * Sentinel that resolve returns for an absent or null member, so callers can tell that case
     * apart from an empty Optional, which means the path cannot be followed at all.
     */
    static final Object NULL = new Object();

    static I3xAddress parse(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Address required");
        if (text.length() > MAX_LENGTH) throw new IllegalArgumentException("Address too long");
        var bar = text.indexOf('|'); // the first '|' starts the member path; an escaped one is %7C
        // Only the elementId part is unescaped; the pointer keeps its ~0/~1 escapes until tokens()
        // decodes them. Example: "a%25b|/x" gives elementId "a%b" and pointer "/x".
        var id = unescape(bar < 0 ? text : text.substring(0, bar));
        var pointer = bar < 0 ? "" : text.substring(bar + 1);
        checkElementId(id);
        checkPointer(pointer);
        return new I3xAddress(id, pointer);
    }

    /**
     * Builds from already unescaped parts, such as an elementId read from a server listing; the
     * same checks as parse apply, but no length limit.
     */
    static I3xAddress of(String elementId, String pointer) {
        checkElementId(elementId);
        checkPointer(pointer);
        return new I3xAddress(elementId, pointer);
    }

    boolean hasMember() {
        return !pointer.isEmpty();
    }

    /** The one canonical form written into stored addresses; the round-trip fixed point. */
    String canonical() {
        // Order matters: escaping '|' introduces '%', so escape '%' first.
        var id = elementId.replace("%", "%25").replace("|", "%7C");
        // Example: elementId "a|b%" with pointer "/x" gives "a%7Cb%25|/x".
        return pointer.isEmpty() ? id : id + "|" + pointer;
    }

    /** This address plus one member token, token-escaped per RFC 6901. */
    I3xAddress child(String token) {
        // The token gets no further checks and the result is not length-limited; callers compare
        // canonical() against MAX_LENGTH themselves.
        return new I3xAddress(
                elementId, pointer + "/" + token.replace("~", "~0").replace("/", "~1"));
    }

    /** The unescaped member tokens; empty for a whole object. */
    List<String> tokens() {
        var out = new ArrayList<String>();
        if (pointer.isEmpty()) return out;
        // Limit -1 keeps empty tokens, so "/a/" yields "a" and "" rather than just "a". ~1 is
        // decoded before ~0, so "~01" becomes the literal "~1", not "/".
        for (var raw : pointer.substring(1).split("/", -1)) {
            out.add(raw.replace("~1", "/").replace("~0", "~"));
        }
        return out;
    }

    /**
     * Resolves the member within the object's value. An absent or null map member resolves to
     * {@link #NULL}. A non-integer list index (such as a {@code -} token), an index past the end
     * of a list, or a path that descends into a scalar resolves to <b>nothing</b>.
     */
    Optional<Object> resolve(Object value) {
        var node = value;
        for (var token : tokens()) {
            if (node instanceof Map<?, ?> map) {
                // A missing or null map member ends the walk at once with NULL, even when tokens
                // remain: resolving "/a/b" against {a: null} gives NULL.
                if (map.get(token) == null) return Optional.of(NULL);
                node = map.get(token);
            } else if (node instanceof List<?> list) {
                // The pattern allows at most nine digits and no leading zero, so parseInt cannot
                // overflow, and "01" or "-" is not an index.
                if (!token.matches("0|[1-9][0-9]{0,8}")) return Optional.empty();
                var index = Integer.parseInt(token);
                if (index >= list.size()) return Optional.empty();
                node = list.get(index);
            } else {
                return Optional.empty();
            }
        }
        return Optional.of(node == null ? NULL : node);
    }

    /**
     * Decodes only %25 and %7C in either case; any other '%', including one with fewer than two
     * characters after it, is rejected.
     */
    private static String unescape(String text) {
        var out = new StringBuilder();
        for (var i = 0; i < text.length(); i++) {
            var c = text.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            // Uppercase before comparing, so "%7c" and "%7C" are the same escape.
            var escape = text.length() >= i + 3
                    ? text.substring(i, i + 3).toUpperCase(Locale.ROOT)
                    : "";
            if (escape.equals("%25")) out.append('%');
            else if (escape.equals("%7C")) out.append('|');
            else throw new IllegalArgumentException("In an elementId, write '%' as %25 and '|' as %7C");
            // Skips the two escape characters just consumed.
            i += 2;
        }
        return out.toString();
    }

    static void checkElementId(String id) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("ElementId required");
        // strip() uses Unicode white space, so a leading or trailing tab or similar character
        // fails as well as a space.
        if (!id.strip().equals(id)) throw new IllegalArgumentException("ElementId has leading or trailing white space");
        if (id.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("ElementId has control characters");
    }

    private static void checkPointer(String pointer) {
        if (pointer.isEmpty()) return;
        // An empty pointer addresses the whole object; any other pointer must start with '/'.
        if (!pointer.startsWith("/")) throw new IllegalArgumentException("A member path starts '/'");
        if (pointer.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Member path has control characters");
        // Strict escapes — RFC 6901: '~' is valid only as ~0 or ~1. A lenient parse
        // could let two spellings ("~m" vs "~0m") address the same member.
        for (var i = 0; i < pointer.length(); i++) {
            if (pointer.charAt(i) == '~'
                    && (i + 1 >= pointer.length() || "01".indexOf(pointer.charAt(i + 1)) < 0)) {
                throw new IllegalArgumentException("Invalid member path escape (use ~0 and ~1)");
            }
        }
    }

    @Override
    public String toString() {
        return canonical();
    }
}
