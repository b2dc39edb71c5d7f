/*
 * Rewrites an Ignition expression into SCADAOps syntax in one left-to-right pass, with one
 * instance per call. translate builds the translator, run loops over step until the input ends or
 * a refusal is recorded, and step dispatches on the current character. Each handler either copies
 * source text to out or appends a rewritten word, and always moves the cursor at. The first
 * refusal is kept and stops the loop; translate then writes it to the notes and returns null, so
 * partial output is never returned. References are resolved according to the Mode, falling back to
 * the References callback.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Translates an Ignition expression to the shared domain's grammar.
 *
 * <p>Whitespace, comments, string literals, numbers and operators are
 * copied token by token. References are resolved according to the
 * {@link Mode}, function names are mapped through {@link #FUNCTIONS}
 * and a few literal words through their SCADAOps spelling.
 *
 * <p>Anything that does not map is refused, naming what defeated it.
 */
final class IgnitionExpressions {

    enum Mode {
        /** A member with an expression binding: parameters or resolved references. */
        TAG,
        /** A derived tag's read expression: only {@code {source}}. */
        DERIVED_READ,
        /** A derived tag's write expression: {@code {source}} and {@code {value}}. */
        DERIVED_WRITE,
        /** A view binding: every reference is resolved. */
        VIEW
    }

    /** Resolves one {@code {...}} target; a null text is refused with its reason. */
    interface References {
        Ref reference(String path, Notes notes);
    }

    /**
     * A resolved reference; the factories below set exactly one of text and refusal.
     */
    record Ref(String text, String refusal) {
        static Ref of(String text) {
            return new Ref(text, null);
        }

        static Ref refused(String why) {
            return new Ref(null, why);
        }
    }

    /** Ignition function names, lower-cased, to their SCADAOps names. */
    static final Map<String, String> FUNCTIONS = Map.ofEntries(
            Map.entry("if", "if"),
            Map.entry("switch", "switch"),
            Map.entry("coalesce", "coalesce"),
            Map.entry("try", "try"),
            Map.entry("isnull", "isNull"),
            Map.entry("abs", "abs"),
            Map.entry("ceil", "ceil"),
            Map.entry("floor", "floor"),
            Map.entry("round", "round"),
            Map.entry("sqrt", "sqrt"),
            Map.entry("exp", "exp"),
            Map.entry("log", "log"),
            Map.entry("log10", "log10"),
            Map.entry("min", "min"),
            Map.entry("max", "max"),
            Map.entry("sin", "sin"),
            Map.entry("cos", "cos"),
            Map.entry("tan", "tan"),
            Map.entry("asin", "asin"),
            Map.entry("acos", "acos"),
            Map.entry("atan", "atan"),
            Map.entry("atan2", "atan2"),
            Map.entry("todegrees", "toDegrees"),
            Map.entry("toradians", "toRadians"),
            Map.entry("concat", "concat"),
            Map.entry("len", "len"),
            Map.entry("upper", "upper"),
            Map.entry("lower", "lower"),
            Map.entry("trim", "trim"),
            Map.entry("left", "left"),
            Map.entry("right", "right"),
            Map.entry("substring", "substring"),
            Map.entry("indexof", "indexOf"),
            Map.entry("replace", "replace"),
            Map.entry("numberformat", "numberFormat"),
            Map.entry("toboolean", "toBoolean"),
            Map.entry("toint", "toInt"),
            Map.entry("tointeger", "toInt"),
            Map.entry("tolong", "toLong"),
            Map.entry("tofloat", "toFloat"),
            Map.entry("todouble", "toDouble"),
            Map.entry("tostr", "toStr"),
            Map.entry("tostring", "toStr"),
            Map.entry("now", "now"),
            Map.entry("isgood", "isGood"),
            Map.entry("isbad", "isBad"),
            Map.entry("getbit", "getBit"));

    /** Literal words, lower-cased, to their SCADAOps spelling. */
    private static final Map<String, String> WORDS = Map.of(
            "true", "true",
            "false", "false",
            "null", "null",
            "none", "null",
            "xor", "xor");

    /**
     * Single characters copied unchanged; a character outside these and the other token kinds is
     * refused.
     */
    private static final String OPERATORS = "+-*/%^=!<>&|~(),";

    private final String source;
    private final Mode mode;
    private final Set<String> parameters;
    private final References references;
    private final Notes notes;
    /**
     * Receives the translated text; translate reads it only after run has finished without a
     * refusal.
     */
    private final StringBuilder out = new StringBuilder();

    /**
     * The first reason for refusal; once it is set, run stops and later reasons are ignored.
     */
    private String refusal;
    /**
     * Cursor into source; every handler must advance it or set refusal, or run would repeat the
     * same step forever.
     */
    private int at;

    private IgnitionExpressions(String source, Mode mode, Set<String> parameters,
                                References references, Notes notes) {
        this.source = source;
        this.mode = mode;
        this.parameters = parameters;
        this.references = references;
        this.notes = notes;
    }

    /** @return a SCADAOps expression, or null if it cannot be translated */
    static String translate(String what, String source, Mode mode, Set<String> parameters,
                            References references, Notes notes) {
        // Blank input is refused here instead of being translated into blank output.
        if (source == null || source.isBlank()) {
            notes.refuse(what, "the expression is empty");
            return null;
        }
        final var translator = new IgnitionExpressions(source, mode, parameters, references, notes);
        translator.run();
        if (translator.refusal != null) {
            notes.refuse(what, "cannot be translated: " + translator.refusal);
            return null;
        }
        return translator.out.toString();
    }

    private void run() {
        while (at < source.length() && refusal == null) {
            step();
        }
    }

    private void step() {
        final char c = source.charAt(at);
        if (Character.isWhitespace(c)) {
            copy(1);
        } else if (source.startsWith("//", at)) {
            // A line comment is copied up to, but not including, its newline, which the next step
            // copies as whitespace.
            copyUntil("\n", 0);
        } else if (source.startsWith("/*", at)) {
            copyUntil("*/", 2);
        } else if (c == '"' || c == '\'') {
            string(c);
        } else if (c == '{') {
            reference();
        } else if (Character.isDigit(c) || (c == '.' && digitAt(at + 1))) {
            number();
        } else if (Character.isLetter(c) || c == '_') {
            word();
        } else if (OPERATORS.indexOf(c) >= 0) {
            copy(1);
        } else {
            refuse("'" + c + "' is not part of the shared syntax");
        }
    }

    private void copy(int length) {
        out.append(source, at, at + length);
        at += length;
    }

    private void copyUntil(String end, int extra) {
        final int stop = source.indexOf(end, at + 2);
        final int next = stop < 0 ? source.length() : stop + extra;
        copy(next - at);
    }

    private void string(char quote) {
        int n = at + 1;
        while (n < source.length() && source.charAt(n) != quote) {
            // A backslash skips the next character, so an escaped quote does not close the string.
            n += source.charAt(n) == '\\' ? 2 : 1;
        }
        if (n >= source.length()) {
            refuse("an unterminated string");
            return;
        }
        copy(n + 1 - at);
    }

    private void number() {
        int n = at;
        // The 0x prefix is skipped first, so the hex digits and letters after it are taken by
        // numberChar, as in 0x1F.
        if (source.startsWith("0x", n) || source.startsWith("0X", n)) {
            n += 2;
        }
        while (n < source.length() && numberChar(n)) {
            n++;
        }
        copy(n - at);
    }

    private boolean numberChar(int n) {
        final char c = source.charAt(n);
        if (Character.isLetterOrDigit(c) || c == '.') {
            return true;
        }
        // Exponent sign: 1e-3.
        final char previous = source.charAt(n - 1);
        // A sign belongs to the number only right after e or E, so 1e-3 is one token while 1-3 is
        // split at the minus.
        return (c == '+' || c == '-') && (previous == 'e' || previous == 'E');
    }

    private boolean digitAt(int n) {
        return n < source.length() && Character.isDigit(source.charAt(n));
    }

    private void word() {
        int n = at;
        while (n < source.length() && (Character.isLetterOrDigit(source.charAt(n)) || source.charAt(n) == '_')) {
            n++;
        }
        final String word = source.substring(at, n);
        final String key = word.toLowerCase(Locale.ROOT);

        // A word followed by '(' is a call.
        if (nextNonBlank(n) == '(') {
            function(word, key, n);
            return;
        }

        // Bare identifiers outside braces are refused; only the literal words map, for example
        // None becomes null.
        if (WORDS.containsKey(key)) {
            emit(WORDS.get(key), n);
        } else {
            refuse("'" + word + "' is not part of the shared syntax");
        }
    }

    private void function(String word, String key, int end) {
        // Names are matched regardless of case, so ToInteger( becomes toInt(; a name not in
        // FUNCTIONS is refused.
        final String name = FUNCTIONS.get(key);
        if (name == null) {
            refuse("the function " + word + "() has no SCADAOps equivalent");
            return;
        }
        emit(name, end);
    }

    /**
     * Emits a rewritten word and consumes the source up to {@code end}.
     */
    private void emit(String text, int end) {
        out.append(text);
        at = end;
    }

    private char nextNonBlank(int n) {
        while (n < source.length() && Character.isWhitespace(source.charAt(n))) {
            n++;
        }
        return n < source.length() ? source.charAt(n) : 0;
    }

    private void reference() {
        // Braces are counted, so a nested pair stays inside one reference; n stops on the brace
        // that closes the opening one.
        int depth = 0;
        int n = at;
        while (n < source.length()) {
            if (source.charAt(n) == '{') {
                depth++;
            }
            if (source.charAt(n) == '}' && --depth == 0) {
                break;
            }
            n++;
        }
        if (n >= source.length()) {
            refuse("an unterminated reference");
            return;
        }
        // The path is trimmed, so { a/b } and {a/b} resolve alike.
        final String path = source.substring(at + 1, n).trim();
        final String translated = translateReference(path);
        // On refusal nothing is emitted and at stays put; the refusal recorded by
        // translateReference ends the loop.
        if (translated != null) {
            emit("{" + translated + "}", n + 1);
        }
    }

    private String translateReference(String path) {
        if (mode == Mode.VIEW) {
            return viewReference(path);
        }
        if (mode != Mode.TAG) {
            return derivedReference(path);
        }
        // In TAG mode parameter names pass unchanged before any other rule; paths starting with
        // this. are refused, and everything else goes to the References callback.
        if (parameters.contains(path)) {
            return path;
        }
        if (path.startsWith("this.")) {
            refuse("{" + path + "} reads a property of the tag itself");
            return null;
        }
        final var ref = references.reference(path, notes);
        if (ref.text() == null) {
            refuse("{" + path + "}: " + ref.refusal());
        }
        return ref.text();
    }

    private String viewReference(String path) {
        final var ref = references.reference(path, notes);
        if (ref.text() == null) {
            refuse("{" + path + "}: " + ref.refusal());
        }
        return ref.text();
    }

    private String derivedReference(String path) {
        // {source} is allowed in both derived modes, {value} only in write expressions.
        if (path.equals("source") || (path.equals("value") && mode == Mode.DERIVED_WRITE)) {
            return path;
        }
        refuse("{" + path + "}: derived tag expressions may only use {source}" +
                (mode == Mode.DERIVED_WRITE ? " and {value}" : ""));
        return null;
    }

    private void refuse(String why) {
        if (refusal == null) {
            refusal = why;
        }
    }
}
