/*
 * Holds shared helpers and limits for Ignition Jython scripts being converted into script records.
 * `body` builds a record's JSON. `fixed` runs the exported source through `JythonFixer` and
 * records what changed in the owner's `Notes`. `name` squashes free text into a script name.
 * `libraryProblem` checks a dotted library path against the Python naming rules and the module
 * names the scripts provide.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Converted Jython script records: their body shape, source clean-up, names and library names.
 */
final class IgnitionScripts {

    static final String DIALECT = "IGNITION";

    static final int MAX_NAME = 128;
    static final int MAX_LIBRARY_SEGMENTS = 8;
    static final int MAX_PATHS = 256;
    static final long MIN_TIMER_MS = 100;
    static final long MAX_TIMER_MS = 86_400_000;
    /** The modules the scripts provide; no library may take one as its root package. */
    static final Set<String> MODULES = Set.of("system", "sys", "os", "json", "time", "types",
        "struct", "io", "traceback", "builtins");
    /** Python keywords — a path segment among them cannot be imported. */
    static final Set<String> KEYWORDS = Set.of("False", "None", "True", "and", "as", "assert", "async",
        "await", "break", "class", "continue", "def", "del", "elif", "else", "except", "finally", "for",
        "from", "global", "if", "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass",
        "raise", "return", "try", "while", "with", "yield");

    private IgnitionScripts() {
    }

    /** A converted script-record body; {@code enabled} is only written when false. */
    static ObjectNode body(UUID projectId, String name, String kind, boolean enabled, String source) {
        ObjectNode body = WireJson.object();
        body.put("projectId", projectId.toString());
        body.put("name", name);
        body.put("kind", kind);
        body.put("dialect", DIALECT);
        // Leaving out `enabled` means enabled, so only a disabled script writes the field.
        if (!enabled) body.put("enabled", false);
        body.put("source", source);
        return body;
    }

    /** The exported source cleaned for storage; rewrites and drops land in the owner's notes. */
    static String fixed(String source, Notes notes) {
        // Notes from this overload are labelled with the property name `source`.
        return fixed(source, notes, "source");
    }

    static String fixed(String source, Notes notes, String property) {
        // The source is dedented before it is fixed. Each rewrite becomes an info note and each
        // problem a drop note, both prefixed with the property name. The compile-on-load note is
        // always added, even when nothing changed.
        JythonFixer.Result result = JythonFixer.fix(JythonFixer.dedent(source));
        result.rewrites().forEach(r -> notes.info(property + ": " + r));
        result.problems().forEach(p -> notes.drop(property, p));
        notes.info(property + ": compiled when the scripts module loads it (its status shows errors)");
        return result.source();
    }

    /**
     * Squashes a text to a script name: other characters become underscores, a name not starting
     * with a letter, digit or underscore gets a leading underscore, and it is cut at {@link #MAX_NAME}.
     */
    static String name(String text) {
        // Only ASCII letters, digits, underscore, space, dot, slash and hyphen survive, and
        // surrounding whitespace is then stripped. Example: `Tank#1 Level` becomes `Tank_1 Level`,
        // `-pump` becomes `_-pump`, and an empty text becomes `_`.
        String name = text.replaceAll("[^A-Za-z0-9_ ./-]", "_").strip();
        if (name.isEmpty() || (!Character.isLetterOrDigit(name.charAt(0)) && name.charAt(0) != '_')) {
            name = "_" + name;
        }
        // The cut happens after the leading underscore is added, so the result is at most 128
        // characters.
        return name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
    }

    /**
     * The reason the dotted library name cannot be a package path, or {@code null} when it can:
     * a root package may not take a provided module's name, and each segment must be a Python
     * identifier that is not a keyword.
     */
    static String libraryProblem(List<String> segments) {
        // The checks run in order: empty list, depth, reserved root, then each segment. The first
        // failure is returned, so `[system, class]` reports the reserved root rather than the
        // keyword.
        if (segments.isEmpty()) return "the library has no name";
        if (segments.size() > MAX_LIBRARY_SEGMENTS) return "a library is at most " + MAX_LIBRARY_SEGMENTS + " packages deep";
        // Only the first segment is matched against the provided modules, so `mylib.os` passes
        // while `os.util` does not.
        if (MODULES.contains(segments.getFirst())) {
            return "\"" + segments.getFirst() + "\" is reserved for a module the scripts provide";
        }
        for (String segment : segments) {
            // The keyword check is case-sensitive, so `None` is refused while `none` passes; a
            // segment such as `my-lib` or `1st` fails the identifier pattern.
            if (!segment.matches("[A-Za-z_][A-Za-z0-9_]*") || KEYWORDS.contains(segment)) {
                return "\"" + segment + "\" is not a Python module name";
            }
        }
        // The length counts the dots between segments, using the same 128-character limit as
        // script names.
        if (String.join(".", segments).length() > MAX_NAME) return "the library name is too long";
        return null;
    }
}
