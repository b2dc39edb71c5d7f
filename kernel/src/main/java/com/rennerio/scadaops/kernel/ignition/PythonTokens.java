/*
 * Splits Python source into a flat list of typed tokens whose texts concatenate back to the exact
 * input, so callers can inspect or edit tokens and rebuild the script with join. tokenize drives a
 * single cursor, at, through repeated calls to step, which picks a scanner by the current
 * character. Every scanner ends in emit, which slices the text, stamps the current line and
 * advances both the cursor and the line count. Each call to tokenize uses a fresh lexer instance,
 * so no state carries over between sources.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A lossless Python lexer for the scripts a tag carries.
 *
 * <p>It splits a source into names, numbers, strings (with their prefixes
 * and triple quotes), comments, operators, spaces, line breaks and
 * backslash continuations. An unterminated string runs to the end of its
 * line, or to the end of the source when triple-quoted.</p>
 *
 * <p>Every token remembers the line where it starts, counted from 1.</p>
 */
final class PythonTokens {

    enum Type {
        NAME, NUMBER, STRING, COMMENT, OP, SPACE, NEWLINE, CONTINUATION, TEXT
    }

    static final class Token {
        final Type type;
        String text;
        final int line;

        Token(Type type, String text, int line) {
            this.type = type;
            this.text = text;
            this.line = line;
        }

        /**
         * Only operators and names compare by text, so a NUMBER or STRING whose text happens to
         * equal value never matches.
         */
        boolean is(String value) {
            return (type == Type.OP || type == Type.NAME) && text.equals(value);
        }

        /** Not space, comment or a line break. */
        boolean significant() {
            return type != Type.SPACE && type != Type.COMMENT
                    && type != Type.CONTINUATION && type != Type.NEWLINE;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    // The multi-character operators, longest first.
    private static final List<String> OPERATORS = List.of(
            "**=", "//=", ">>=", "<<=", "<>", "!=", "==", "<=", ">=", "**",
            "//", ">>", "<<", "->", "+=", "-=", "*=", "/=", "%=", "&=", "|=",
            "^=");

    private static final Set<String> PREFIXES = Set.of(
            "u", "b", "r", "ur", "br", "rb", "f", "rf", "fr");

    private final String source;
    private final List<Token> tokens = new ArrayList<>();
    private int at;
    private int line = 1;

    private PythonTokens(String source) {
        this.source = source;
    }

    /** The tokens of a source: nothing is lost, the pieces join back to it. */
    static List<Token> tokenize(String source) {
        PythonTokens lexer = new PythonTokens(source);
        lexer.run();
        return lexer.tokens;
    }

    static String join(List<Token> tokens) {
        StringBuilder out = new StringBuilder();
        for (Token token : tokens) {
            out.append(token.text);
        }
        return out.toString();
    }

    private void run() {
        while (at < source.length()) {
            step();
        }
    }

    private void step() {
        // The order of the tests matters. A backslash is a continuation only right before a line
        // break; otherwise it falls through to operator as a one-character OP. A dot starts a
        // number only when a digit follows, as in .5.
        char c = source.charAt(at);
        if (c == '\n') {
            emit(Type.NEWLINE, 1);
        } else if (c == '\r') {
            // \r\n is kept as one NEWLINE token, so a Windows line counts as one line.
            emit(Type.NEWLINE, source.startsWith("\r\n", at) ? 2 : 1);
        } else if (c == '\\' && newlineAt(at + 1)) {
            continuation();
        } else if (c == ' ' || c == '\t' || c == '\f') {
            space();
        } else if (c == '#') {
            comment();
        } else if (c == '"' || c == '\'') {
            string(at);
        } else if (Character.isDigit(c) || (c == '.' && digitAt(at + 1))) {
            number();
        } else if (Character.isLetter(c) || c == '_') {
            name();
        } else {
            operator();
        }
    }

    private boolean newlineAt(int n) {
        return n < source.length()
                && (source.charAt(n) == '\n' || source.charAt(n) == '\r');
    }

    private boolean digitAt(int n) {
        return n < source.length() && Character.isDigit(source.charAt(n));
    }

    private void emit(Type type, int length) {
        String text = source.substring(at, at + length);
        // The token is stamped with the line where it starts; line is advanced afterwards, once
        // for each \n in its text.
        tokens.add(new Token(type, text, line));
        for (char ch : text.toCharArray()) {
            if (ch == '\n') {
                line++;
            }
        }
        if (text.endsWith("\r")) {
            // A lone carriage return ends a line too.
            line++;
        }
        at += length;
    }

    private void continuation() {
        // A backslash followed by \r\n takes three characters; one followed by \n or a lone \r
        // takes two.
        int length = source.startsWith("\r\n", at + 1) ? 3 : 2;
        emit(Type.CONTINUATION, length);
    }

    private void space() {
        int n = at;
        while (n < source.length() && " \t\f".indexOf(source.charAt(n)) >= 0) {
            n++;
        }
        emit(Type.SPACE, n - at);
    }

    private void comment() {
        int n = at;
        while (n < source.length() && source.charAt(n) != '\n'
                && source.charAt(n) != '\r') {
            n++;
        }
        emit(Type.COMMENT, n - at);
    }

    private void name() {
        int n = at;
        while (n < source.length()
                && (Character.isLetterOrDigit(source.charAt(n))
                || source.charAt(n) == '_')) {
            n++;
        }
        // A word directly followed by a quote is a string prefix when it is in PREFIXES in any
        // case, so Rb'x' becomes one STRING token starting at R. Otherwise, as in x'y', the word
        // is a NAME and the quote starts its own string.
        String word = source.substring(at, n).toLowerCase(Locale.ROOT);
        boolean quoted = n < source.length()
                && (source.charAt(n) == '"' || source.charAt(n) == '\'');
        if (quoted && PREFIXES.contains(word)) {
            string(n);
        } else {
            emit(Type.NAME, n - at);
        }
    }

    private void string(int quoteAt) {
        char quote = source.charAt(quoteAt);
        // Triple quoting is tested at the opening quote: '''a''' is triple, while '' followed by
        // another character is an empty single-quoted string.
        boolean triple = source.startsWith(String.valueOf(quote).repeat(3), quoteAt);
        String end = triple ? String.valueOf(quote).repeat(3) : String.valueOf(quote);
        int n = quoteAt + end.length();
        while (n < source.length()) {
            if (source.startsWith(end, n)) {
                // The closing quote or quotes.
                emit(Type.STRING, n + end.length() - at);
                return;
            }
            char ch = source.charAt(n);
            if (!triple && (ch == '\n' || ch == '\r')) {
                // An unterminated single-quoted string ends at the line break.
                break;
            }
            // A backslash skips the next character, or a whole \r\n, so \' never closes the string.
            // This can step one past the end of the source, which the Math.min below cuts back.
            n += ch == '\\' ? (source.startsWith("\r\n", n + 1) ? 3 : 2) : 1;
        }
        // Reached when the source ends, or when a single-quoted string meets a line break; the
        // break itself is left for the next NEWLINE token.
        emit(Type.STRING, Math.min(n, source.length()) - at);
    }

    private void number() {
        int n = at;
        boolean hex = source.startsWith("0x", n) || source.startsWith("0X", n);
        if (hex) {
            n += 2;
        }
        // Letters are taken liberally, so 0xFF, 1_000, 1.5e3 and 10j each stay one token.
        while (n < source.length() && numberChar(n, hex)) {
            n++;
        }
        emit(Type.NUMBER, n - at);
    }

    private boolean numberChar(int n, boolean hex) {
        char c = source.charAt(n);
        if (Character.isLetterOrDigit(c) || c == '.' || c == '_') {
            // Digits, hex letters, exponents and suffixes.
            return true;
        }
        if (hex) {
            return false;
        }
        // The sign of an exponent, as in '1e+5'; not in hex, where 'e' is a
        // digit.
        char previous = source.charAt(n - 1);
        // n - 1 never falls before at: the first character is a digit or a dot and was already
        // accepted above.
        return (c == '+' || c == '-') && (previous == 'e' || previous == 'E');
    }

    private void operator() {
        // Scanning longest first lets **= win over ** and *. A character that matches none, such
        // as ( or @, becomes a one-character OP.
        for (String op : OPERATORS) {
            if (source.startsWith(op, at)) {
                emit(Type.OP, op.length());
                return;
            }
        }
        emit(Type.OP, 1);
    }
}
