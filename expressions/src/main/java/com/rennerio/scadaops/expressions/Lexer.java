/*
 * Turns expression source into a list of tokens in one forward pass, always ending with an EOF
 * token. run() skips whitespace and comments, then picks a scanner from the first character:
 * number, string, reference, identifier or operator. Each scanner advances the shared pos cursor
 * and returns a token holding its start and end offsets. Malformed input throws CompileFailure
 * with the offending range instead of producing an error token, so a caller gets either the full
 * list or an exception. The printable and clip helpers are also used by Parser to quote source
 * text in its messages.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Tokenises expression source. Single-pass, no regex; every token records the input range
 * it was produced from so later stages can report precise positions.
 *
 * <p>String literals are DECODED here (escapes resolved) so the evaluator never re-parses
 * text. Keywords and function names are IDENT; the parser decides which are reserved.
 * Line comments ({@code //}) and block comments ({@code /* ... *}{@code /}) are skipped.
 */
final class Lexer {

    /**
     * Token kinds. IDENT covers keywords, true, false, null and function names alike, and each
     * two-character operator gets its own kind rather than being built from two tokens.
     */
    enum T {
        INT, FLOAT, STRING, REF, IDENT,
        PLUS, MINUS, STAR, SLASH, PERCENT, CARET,
        TILDE, BANG,
        LPAREN, RPAREN, LBRACK, RBRACK, COMMA,
        EQ, NE, LT, LE, GT, GE,
        ANDAND, OROR, AMP, PIPE, SHL, SHR,
        EOF
    }

    /**
     * @param value INT: {@code BigInteger}; FLOAT: {@code Double}; STRING: decoded
     *              {@code String}; REF/IDENT: the inner source text; else null
     */
    record Token(T type, int start, int end, Object value) {}

    private final String src;
    private final int limit;
    /**
     * Shared cursor: the index of the next unread character. Every scanner leaves it just past the
     * token it built.
     */
    private int pos;

    private Lexer(String src) {
        this.src = src;
        this.limit = src.length();
    }

    /** Lexes the whole expression, failing fast on the first malformed token. */
    static List<Token> lex(String src) {
        return new Lexer(src).run();
    }

    /**
     * Each branch must either move pos past at least one character or throw; otherwise this loop
     * would never end.
     */
    private List<Token> run() {
        List<Token> out = new ArrayList<>();
        while (true) {
            skipTrivia();
            if (pos >= limit) {
                // The EOF token has an empty range at the input length, so errors at end of input
                // point just after the last character.
                out.add(new Token(T.EOF, limit, limit, null));
                return out;
            }
            int start = pos;
            char c = src.charAt(pos);
            if (isDigit(c)) {
                out.add(number());
            } else if (c == '"' || c == '\'') {
                out.add(string(c));
            } else if (c == '{') {
                out.add(reference());
            } else if (identStart(c)) {
                // Identifiers use ASCII letters, digits and underscore only; a non-ASCII letter
                // falls through to operator() and is rejected there.
                while (pos < limit && identPart(src.charAt(pos))) {
                    pos++;
                }
                out.add(new Token(T.IDENT, start, pos, src.substring(start, pos)));
            } else {
                out.add(operator(c));
            }
        }
    }

    private void skipTrivia() {
        while (pos < limit) {
            char c = src.charAt(pos);
            // isSpaceChar also accepts Unicode space separators such as the no-break space, which
            // isWhitespace does not.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                pos++;
            } else if (c == '/' && pos + 1 < limit && src.charAt(pos + 1) == '/') {
                pos += 2;
                // The line break itself is not consumed here; the next loop pass skips it as
                // whitespace.
                while (pos < limit && src.charAt(pos) != '\n' && src.charAt(pos) != '\r') {
                    pos++;
                }
            } else if (c == '/' && pos + 1 < limit && src.charAt(pos + 1) == '*') {
                int close = src.indexOf("*/", pos + 2);
                if (close < 0) {
                    throw new CompileFailure(pos, limit, "Unterminated comment; expected '*/'");
                }
                pos = close + 2;
            } else {
                return;
            }
        }
    }

    private Token number() {
        int start = pos;
        // Hex branch for a "0x" or "0X" prefix. The digit loop also requires ASCII because
        // Character.digit accepts non-ASCII digits such as fullwidth ones.
        if (src.charAt(pos) == '0' && pos + 1 < limit
                && (src.charAt(pos + 1) == 'x' || src.charAt(pos + 1) == 'X')) {
            pos += 2;
            int digits = pos;
            while (pos < limit && Character.digit(src.charAt(pos), 16) >= 0
                    && src.charAt(pos) < '\u0080') {
                pos++;
            }
            // "0x" with no digits after it is rejected here instead of lexing as 0 followed by an
            // identifier.
            if (pos == digits) {
                throw new CompileFailure(start, pos, "Malformed hexadecimal literal");
            }
            checkNumberEnd(start);
            BigInteger value = new BigInteger(src.substring(digits, pos), 16);
            // Hex literals are never negative, so the largest accepted value is
            // 0x7FFFFFFFFFFFFFFF; 0x8000000000000000 has a bitLength of 64 and fails.
            if (value.bitLength() > 63) {
                throw new CompileFailure(start, pos, "Integer literal is out of INT64 range");
            }
            return new Token(T.INT, start, pos, value);
        }

        // Decimal integers get no range check in this method; a 20-digit literal becomes a
        // BigInteger as is.
        digits();
        boolean floating = false;
        // A fraction needs a digit after the dot. For "1." the dot is left in place, and
        // checkNumberEnd then rejects "1.".
        if (pos + 1 < limit && src.charAt(pos) == '.' && isDigit(src.charAt(pos + 1))) {
            pos++;
            digits();
            floating = true;
        }
        // An exponent makes the literal FLOAT even without a fraction, so "1e2" yields 100.0. The
        // sign is optional, but at least one digit must follow it.
        if (pos < limit && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
            int k = pos + 1;
            if (k < limit && (src.charAt(k) == '+' || src.charAt(k) == '-')) {
                k++;
            }
            if (k < limit && isDigit(src.charAt(k))) {
                pos = k;
                digits();
                floating = true;
            } else {
                // The range covers the 'e', the optional sign and one more character, clipped to
                // the input length.
                throw new CompileFailure(start, Math.min(k + 1, limit), "Malformed number exponent");
            }
        }
        checkNumberEnd(start);

        String text = src.substring(start, pos);
        if (!floating) {
            return new Token(T.INT, start, pos, new BigInteger(text));
        }
        double value = Double.parseDouble(text);
        if (Double.isInfinite(value)) {  // only overflow yields inf; 0e400 stays finite 0.0
            throw new CompileFailure(start, pos, "Number literal is out of FLOAT64 range");
        }
        return new Token(T.FLOAT, start, pos, value);
    }

    /** Rejects "12abc" and "1.2.3" instead of silently splitting into two tokens. */
    private void checkNumberEnd(int start) {
        // The bad tail is extended over every identifier character and dot, so "12abc" is quoted
        // whole and "1.2.3" fails at the second dot.
        if (pos < limit && (identPart(src.charAt(pos)) || src.charAt(pos) == '.')) {
            int end = pos;
            while (end < limit && (identPart(src.charAt(end)) || src.charAt(end) == '.')) {
                end++;
            }
            throw new CompileFailure(start, end,
                    "Malformed number '" + clip(src.substring(start, end)) + "'");
        }
    }

    private void digits() {
        while (pos < limit && isDigit(src.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Either quote character opens a literal, and only that same character closes it, so "it's"
     * needs no escape. Raw line breaks are copied into the text.
     */
    private Token string(char quote) {
        int start = pos;
        StringBuilder text = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= limit) {
                throw new CompileFailure(start, limit, "Unterminated string literal");
            }
            char c = src.charAt(pos);
            if (c == quote) {
                pos++;
                break;
            }
            if (c != '\\') {
                text.append(c);
                pos++;
                continue;
            }
            // A backslash as the final input character leaves the literal unterminated.
            if (pos + 1 >= limit) {
                throw new CompileFailure(start, limit, "Unterminated string literal");
            }
            char escape = src.charAt(pos + 1);
            switch (escape) {
                case 'n' -> text.append('\n');
                case 't' -> text.append('\t');
                case 'r' -> text.append('\r');
                case '\\', '"', '\'' -> text.append(escape);
                case 'u' -> {
                    int value = 0;
                    for (int k = 0; k < 4; k++) {
                        int digit = pos + 2 + k < limit
                                ? Character.digit(src.charAt(pos + 2 + k), 16) : -1;
                        // When the index is past the end, digit is -1, and the short-circuit keeps
                        // charAt from being called out of range.
                        if (digit < 0 || src.charAt(pos + 2 + k) >= 0x80) {
                            throw new CompileFailure(pos, Math.min(pos + 6, limit),
                                    "Invalid \\u escape; expected 4 hex digits");
                        }
                        // Accumulates the digits most significant first; "00FF" gives 255.
                        value = value * 16 + digit;
                    }
                    text.append((char) value);
                    pos += 6;
                    // The escape spans six characters, so pos was already advanced and the shared
                    // pos += 2 below is skipped.
                    continue;
                }
                default -> throw new CompileFailure(pos, pos + 2,
                        "Invalid escape '\\" + printable(escape) + "' in string literal");
            }
            // Every other accepted escape is two characters: the backslash and one letter.
            pos += 2;
        }
        String value = text.toString();
        try {
            // Validates the decoded text as a STRING value; unpaired surrogates are rejected.
            TypedValue.text(value, Integer.MAX_VALUE);
        } catch (IllegalArgumentException e) {
            throw new CompileFailure(start, pos,
                    "String literal contains an unpaired surrogate");
        }
        return new Token(T.STRING, start, pos, value);
    }

    /** A REF stores the inner text only. */
    private Token reference() {
        int start = pos;
        int close = pos + 1;
        // The scan also stops at a nested '{', so "{a{b}" fails as unterminated. The inner text is
        // not trimmed or validated here, so "{}" yields an empty REF value.
        while (close < limit && src.charAt(close) != '}' && src.charAt(close) != '{') {
            close++;
        }
        if (close >= limit || src.charAt(close) != '}') {
            throw new CompileFailure(start, close, "Unterminated reference; expected '}'");
        }
        pos = close + 1;
        // The token range includes both braces, but the value excludes them.
        return new Token(T.REF, start, pos, src.substring(start + 1, close));
    }

    private Token operator(char c) {
        int start = pos;
        // At end of input next is 0, which matches none of the second characters tested below.
        char next = pos + 1 < limit ? src.charAt(pos + 1) : 0;
        T type;
        int length = 1;
        switch (c) {
            case '+' -> type = T.PLUS;
            case '-' -> type = T.MINUS;
            case '*' -> type = T.STAR;
            case '/' -> type = T.SLASH;
            case '%' -> type = T.PERCENT;
            case '^' -> type = T.CARET;
            case '~' -> type = T.TILDE;
            case '(' -> type = T.LPAREN;
            case ')' -> type = T.RPAREN;
            case '[' -> type = T.LBRACK;
            case ']' -> type = T.RBRACK;
            case ',' -> type = T.COMMA;
            case '!' -> { type = next == '=' ? T.NE : T.BANG; length = next == '=' ? 2 : 1; }
            // A single '=' and a double "==" both give EQ.
            case '=' -> { type = T.EQ; length = next == '=' ? 2 : 1; }
            // Matching is greedy from the left, so "&&&" lexes as ANDAND then AMP.
            case '&' -> { type = next == '&' ? T.ANDAND : T.AMP; length = next == '&' ? 2 : 1; }
            case '|' -> { type = next == '|' ? T.OROR : T.PIPE; length = next == '|' ? 2 : 1; }
            case '<' -> {
                switch (next) {
                    case '=' -> { type = T.LE; length = 2; }
                    case '>' -> { type = T.NE; length = 2; }   // <> alias for !=
                    case '<' -> { type = T.SHL; length = 2; }
                    default -> type = T.LT;
                }
            }
            case '>' -> {
                switch (next) {
                    case '=' -> { type = T.GE; length = 2; }
                    case '>' -> { type = T.SHR; length = 2; }
                    default -> type = T.GT;
                }
            }
            // Opening braces are consumed by reference(), so a '}' reaching this point has nothing
            // to close.
            case '}' -> throw new CompileFailure(start, start + 1, "Unbalanced '}'");
            default -> {
                int end = pos + 1;
                // A lone or reversed surrogate is reported as a single character.
                if (Character.isHighSurrogate(c) && end < limit
                        && Character.isLowSurrogate(src.charAt(end))) {
                    end++;  // report the whole non-BMP character, not a lone surrogate
                }
                throw new CompileFailure(start, end,
                        "Unexpected character '" + printable(src.substring(start, end)) + "'");
            }
        }
        // pos moves only after a kind is chosen, so every error branch above leaves the cursor at
        // the token start.
        pos += length;
        return new Token(type, start, pos, null);
    }

    static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    static boolean identStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }

    static boolean identPart(char c) {
        return identStart(c) || isDigit(c);
    }

    /** Renders a character so control bytes cannot garble error messages or the UI. */
    static String printable(char c) {
        return printable(String.valueOf(c));
    }

    /**
     * A valid surrogate pair is kept as is. A lone surrogate or an ISO control character is
     * rendered as U+XXXX; a tab, for example, becomes "U+0009".
     */
    static String printable(String text) {
        StringBuilder out = new StringBuilder();
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (Character.isHighSurrogate(c) && k + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(k + 1))) {
                out.append(c).append(text.charAt(++k));
            } else if (Character.isISOControl(c) || Character.isSurrogate(c)) {
                out.append(String.format("U+%04X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Bounds untrusted source echoed into a message, appending an ellipsis if cut. */
    static String clip(String text) {
        // Keeps the first 40 chars. If the cut splits a surrogate pair, a later printable call
        // shows the orphaned half as U+XXXX.
        return text.length() <= 40 ? text : text.substring(0, 40) + "...";
    }

}
