/*
 * Rewrites a Python 2 script into Python 3 source by editing a mutable token list from
 * PythonTokens in place and joining it back, while collecting line-tagged notes of what was
 * rewritten and what could only be reported. fix runs three passes in a fixed order: local token
 * rewrites (numbers, string prefixes, operators, has_key, system.* names), then statement rewrites
 * driven by a scanner that finds statement heads (print, exec, raise, except, import), then
 * indentation normalization when tabs and spaces are mixed. Rewrites collapse a token range into
 * one TEXT token, so later passes see it as a single opaque atom. The static dedent and indent
 * helpers work on plain strings, apart from the token passes.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Token-level rewrites of Python 2 script constructs into their Python 3 forms. */
final class JythonFixer {
    record Result(String source, List<String> rewrites, List<String> problems) {
        Result {
            // The compact constructor copies both lists into unmodifiable ones, so later changes
            // to the caller's lists never reach a Result.
            rewrites = List.copyOf(rewrites);
            problems = List.copyOf(problems);
        }
    }

    /**
     * Full three-part names that systemName accepts without a note; any other three-part
     * system.x.y name outside the client-only modules is reported.
     */
    static final Set<String> PROVIDED = Set.of(
            "system.tag.readBlocking", "system.tag.writeBlocking",
            "system.tag.readAsync", "system.tag.writeAsync",
            "system.tag.exists", "system.tag.browse",
            "system.db.runNamedQuery", "system.util.getLogger",
            "system.date.now", "system.date.format", "system.date.parse",
            "system.date.addMillis", "system.date.addSeconds", "system.date.addMinutes",
            "system.date.addHours", "system.date.addDays", "system.date.addWeeks",
            "system.date.addMonths", "system.date.addYears", "system.date.secondsBetween",
            "system.date.minutesBetween", "system.date.hoursBetween",
            "system.date.daysBetween", "system.date.getYear", "system.date.getMonth",
            "system.date.getDayOfMonth", "system.date.getHour24",
            "system.date.getMinute", "system.date.getSecond", "system.date.midnight",
            "system.date.fromMillis", "system.date.toMillis", "system.date.isBefore",
            "system.date.isAfter", "system.date.isBetween");

    /**
     * Second segments of system.* that are always reported as needing a client, whatever follows
     * them.
     */
    private static final Set<String> CLIENT_ONLY = Set.of("perspective", "gui", "nav");

    /**
     * Names that atom and callable refuse as parts of an object expression; in "if
     * (d).has_key(k)", the walk back stops at "(" because "if" is not callable.
     */
    private static final Set<String> KEYWORDS = Set.of(
            "and", "as", "assert", "break", "class", "continue", "def", "del", "elif",
            "else", "except", "exec", "finally", "for", "from", "global", "if", "import",
            "in", "is", "lambda", "not", "or", "pass", "print", "raise", "return",
            "try", "while", "with", "yield");

    /**
     * Statement heads whose top-level colon ends a header, so code after it on the same line, as
     * in "else: print x", is scanned as a new statement.
     */
    private static final Set<String> COMPOUND = Set.of(
            "if", "elif", "else", "for", "while", "try", "except", "finally",
            "with", "def", "class");

    /**
     * These are only reported, never rewritten.
     */
    private static final Set<String> DICT_ITERATORS =
            Set.of("iteritems", "iterkeys", "itervalues");

    /**
     * DOTALL lets the match run across line breaks inside the joined statement text; the \b
     * accepts "java.util" but not "javafoo".
     */
    private static final Pattern JAVA_IMPORT = Pattern.compile(
            "^(import|from)\\s+(java|javax|com\\.inductiveautomation)\\b.*",
            Pattern.DOTALL);
    /**
     * A leading 0, then octal digits with at least one nonzero, then an optional L; "0" and "00"
     * don't match and stay unchanged.
     */
    private static final Pattern OCTAL = Pattern.compile("0[0-7]*[1-7][0-7]*[lL]?");
    /**
     * Checked after OCTAL, so "017L" takes the octal path; "0L" fails OCTAL (no nonzero digit) and
     * becomes "0" here, and "0x1FL" becomes "0x1F".
     */
    private static final Pattern LONG = Pattern.compile("(0[xX][0-9a-fA-F]+|[0-9]+)[lL]");

    /**
     * Passes edit tokens in place and replace ranges, so indices after a replacement shift and
     * must be recomputed.
     */
    private final List<PythonTokens.Token> tokens;
    /**
     * Insertion order is kept and an identical note on the same line is recorded once.
     */
    private final Set<String> rewrites = new LinkedHashSet<>();
    private final Set<String> problems = new LinkedHashSet<>();

    private JythonFixer(String source) {
        tokens = new ArrayList<>(PythonTokens.tokenize(source));
    }

    /** Rewrite one script. */
    static Result fix(String source) {
        // A null script is treated as empty.
        JythonFixer fixer = new JythonFixer(source == null ? "" : source);
        // local must run first: its switch ignores TEXT tokens, so a has_key call already folded
        // into a print(...) TEXT token by statements() would never be rewritten.
        fixer.local();
        fixer.statements();
        fixer.indentation();
        return new Result(
                PythonTokens.join(fixer.tokens), List.copyOf(fixer.rewrites),
                List.copyOf(fixer.problems));
    }

    private void local() {
        for (int i = 0; i < tokens.size(); i++) {
            PythonTokens.Token t = tokens.get(i);
            switch (t.type) {
                case NUMBER -> number(t);
                case STRING -> prefix(t);
                case OP -> operator(t);
                // name returns the index to resume from; after a has_key rewrite it is the new
                // TEXT token, which the loop's i++ then skips.
                case NAME -> i = name(i);
                default -> {
                }
            }
        }
    }

    private void number(PythonTokens.Token t) {
        String text = t.text;
        if (OCTAL.matcher(text).matches()) {
            // Drops an optional L, then the leading 0: "0755L" gives "755" and the token becomes
            // "0o755".
            String digits = text.replaceAll("[lL]$", "").substring(1);
            t.text = "0o" + digits;
            rewrites.add("line " + t.line + ": the octal " + text + " is now " + t.text);
            return;
        }
        if (LONG.matcher(text).matches()) {
            t.text = text.substring(0, text.length() - 1);
            rewrites.add("line " + t.line + ": the long suffix of " + text + " is removed");
        }
    }

    private void prefix(PythonTokens.Token t) {
        // Reads the first two characters lowercased, so "UR'x'" and "ur'x'" both become "r'x'".
        String head = t.text.substring(0, 2).toLowerCase(Locale.ROOT);
        if (!head.equals("ur")) {
            return;
        }
        t.text = "r" + t.text.substring(2);
        rewrites.add("line " + t.line + ": the ur prefix is now r");
    }

    private void operator(PythonTokens.Token t) {
        if (t.text.equals("<>")) {
            t.text = "!=";
            rewrites.add("line " + t.line + ": <> is now !=");
        }
        if (t.text.equals("`")) {
            problems.add("line " + t.line + ": backticks are not rewritten; use repr()");
        }
    }

    private int name(int i) {
        PythonTokens.Token t = tokens.get(i);
        // True only when the nearest significant token before this name is a dot, so a bare
        // has_key or system is not treated as an attribute.
        boolean attribute = previousSignificant(i) >= 0
                && tokens.get(previousSignificant(i)).is(".");

        if (attribute && t.text.equals("has_key")) {
            return hasKey(i);
        }
        if (attribute && DICT_ITERATORS.contains(t.text)) {
            problems.add("line " + t.line + ": dict." + t.text
                    + "() does not exist in Python 3 (use items())");
        }
        // Only a bare "system" starts a chain; "x.system" is ignored.
        if (!attribute && t.text.equals("system")) {
            systemName(i);
        }
        return i;
    }

    private void systemName(int i) {
        List<String> parts = new ArrayList<>(List.of("system"));
        // Reads up to two more segments, two tokens at a time, from directly adjacent "." NAME
        // pairs with no whitespace skipping: "system.tag.readBlocking" yields [system, tag,
        // readBlocking].
        for (int n = i; parts.size() < 3; n += 2) {
            if (n + 2 >= tokens.size() || !tokens.get(n + 1).is(".")) {
                break;
            }
            PythonTokens.Token next = tokens.get(n + 2);
            if (next.type != PythonTokens.Type.NAME) {
                break;
            }
            parts.add(next.text);
        }
        // A lone "system" is not reported.
        if (parts.size() < 2) {
            return;
        }
        String name = String.join(".", parts);
        int line = tokens.get(i).line;
        // The client check needs only two parts, so "system.gui" alone is reported; a two-part
        // non-client name such as "system.tag" passes silently.
        if (CLIENT_ONLY.contains(parts.get(1))) {
            problems.add("line " + line + ": " + name
                    + " needs an Ignition client; it raises here");
        } else if (parts.size() == 3 && !PROVIDED.contains(name)) {
            problems.add("line " + line + ": " + name
                    + " is not available in SCADAOps; it raises here");
        }
    }

    /** Rewrites object.has_key(key) as (key in object). */
    private int hasKey(int i) {
        int dot = previousSignificant(i);
        // The object is the expression ending right before the dot: for "d['a'].has_key(k + 1)",
        // start is d, and the range d .. ")" becomes "(k + 1 in d['a'])".
        int start = primaryStart(dot - 1);
        int open = nextSignificant(i + 1);
        // Any shape the walk can't parse, including a space token before the dot or an unmatched
        // "(", leaves the call unchanged.
        if (start < 0 || open < 0 || !tokens.get(open).is("(")) {
            return i;
        }
        int close = matching(open);
        if (close < 0) {
            return i;
        }
        String object = PythonTokens.join(tokens.subList(start, dot)).strip();
        String key = PythonTokens.join(tokens.subList(open + 1, close)).strip();
        int line = tokens.get(i).line;
        // The outer parentheses keep precedence, so "not d.has_key(k)" becomes "not (k in d)".
        replace(start, close, "(" + key + " in " + object + ")", line);
        rewrites.add("line " + line + ": " + object + ".has_key(" + key
                + ") is now a membership test");
        // Returning start keeps local's index valid after the list shrank.
        return start;
    }

    private int primaryStart(int end) {
        // Walks left over names, literals, TEXT tokens, bracketed groups and dots; any other
        // token, whitespace included, gives -1.
        int k = end;
        while (k >= 0) {
            PythonTokens.Token t = tokens.get(k);
            if (closing(t)) {
                k = matchingBack(k);
                if (k < 0) {
                    return -1;
                }
                // A group preceded by a callable token is a call or subscript, so the walk steps
                // onto that token and re-examines it, which also handles chains like "f(x)(y)".
                if (k > 0 && callable(tokens.get(k - 1))) {
                    k--;
                    continue;
                }
            } else if (!atom(t)) {
                return -1;
            }
            // Step back across a dot to reach the start of the object.
            if (k < 2 || !tokens.get(k - 1).is(".")) {
                return k;
            }
            k -= 2;
        }
        return -1;
    }

    private static boolean atom(PythonTokens.Token t) {
        if (t.type == PythonTokens.Type.NAME) {
            return !KEYWORDS.contains(t.text);
        }
        // TEXT tokens from earlier replacements count as atoms of an object chain.
        return t.type == PythonTokens.Type.STRING || t.type == PythonTokens.Type.NUMBER
                || t.type == PythonTokens.Type.TEXT;
    }

    private static boolean callable(PythonTokens.Token t) {
        return (t.type == PythonTokens.Type.NAME && !KEYWORDS.contains(t.text))
                || closing(t) || t.type == PythonTokens.Type.STRING;
    }

    private static boolean closing(PythonTokens.Token t) {
        return t.type == PythonTokens.Type.OP
                && (t.text.equals(")") || t.text.equals("]") || t.text.equals("}"));
    }

    private static boolean opening(PythonTokens.Token t) {
        return t.type == PythonTokens.Type.OP
                && (t.text.equals("(") || t.text.equals("[") || t.text.equals("{"));
    }

    private int matching(int open) {
        // Depth counts every bracket kind together, starting at the opening token itself; -1 means
        // no balancing close before the end.
        int depth = 0;
        for (int k = open; k < tokens.size(); k++) {
            if (opening(tokens.get(k))) {
                depth++;
            }
            if (closing(tokens.get(k)) && --depth == 0) {
                return k;
            }
        }
        return -1;
    }

    private int matchingBack(int close) {
        // Mirror of matching, counting from a closing bracket backwards.
        int depth = 0;
        for (int k = close; k >= 0; k--) {
            if (closing(tokens.get(k))) {
                depth++;
            }
            if (opening(tokens.get(k)) && --depth == 0) {
                return k;
            }
        }
        return -1;
    }

    private int previousSignificant(int i) {
        for (int k = i - 1; k >= 0; k--) {
            if (tokens.get(k).significant()) {
                return k;
            }
        }
        return -1;
    }

    private int nextSignificant(int from) {
        for (int k = from; k < tokens.size(); k++) {
            if (tokens.get(k).significant()) {
                return k;
            }
        }
        return -1;
    }

    private void replace(int from, int to, String text, int line) {
        // Collapses the inclusive range into one TEXT token; replacing tokens 3..7 leaves one
        // token at 3 and shifts everything after left by 4.
        tokens.subList(from, to + 1).clear();
        tokens.add(from, new PythonTokens.Token(PythonTokens.Type.TEXT, text, line));
    }

    private void statements() {
        // depth keeps newlines and semicolons inside brackets from ending a statement; start marks
        // the next significant token as a statement head.
        int depth = 0;
        boolean start = true;
        boolean header = false;
        boolean lambda = false;
        for (int i = 0; i < tokens.size(); i++) {
            PythonTokens.Token t = tokens.get(i);
            // This reset runs before the significance filter, so a depth-0 NEWLINE always clears
            // the flags whether or not it is skipped below.
            if (t.type == PythonTokens.Type.NEWLINE && depth == 0) {
                start = true;
                header = false;
                lambda = false;
            }
            if (!t.significant()) {
                continue;
            }
            if (start) {
                start = false;
                header = t.type == PythonTokens.Type.NAME && COMPOUND.contains(t.text);
                // The handler may replace tokens from i on; t is reloaded so the bracket and colon
                // checks see the new TEXT token, which is neither and leaves depth unchanged.
                i = statement(i);
                t = tokens.get(i);
            }
            if (opening(t)) {
                depth++;
            }
            if (closing(t)) {
                // Clamped so a stray closing bracket can't push depth negative and block every
                // later statement start.
                depth = Math.max(0, depth - 1);
            }
            // Once a lambda is seen, top-level colons no longer end the header, since the first
            // one may be the lambda's.
            if (t.is("lambda")) {
                lambda = true;
            }
            if (depth == 0 && t.is(";")) {
                start = true;
            }
            if (depth == 0 && t.is(":") && header && !lambda) {
                start = true;
                header = false;
            }
        }
    }

    /** The statement dispatch, which returns the statement start for the next pass. */
    private int statement(int i) {
        PythonTokens.Token t = tokens.get(i);
        if (t.type != PythonTokens.Type.NAME) {
            return i;
        }
        // Every handler returns i, so the scan resumes at the statement head, which is now the
        // replacement token when one was made.
        return switch (t.text) {
            case "print" -> print(i);
            case "exec" -> exec(i);
            case "raise" -> raise(i);
            case "except" -> except(i);
            case "import", "from" -> importNote(i);
            default -> i;
        };
    }

    /**
     * Index of the statement's last significant token, stopping at a depth-0 NEWLINE, COMMENT or
     * ";"; returns i when nothing follows, and a trailing comment stays outside the range.
     */
    private int last(int i) {
        int depth = 0;
        int last = i;
        for (int k = i; k < tokens.size(); k++) {
            PythonTokens.Token t = tokens.get(k);
            boolean end = t.type == PythonTokens.Type.NEWLINE
                    || t.type == PythonTokens.Type.COMMENT || t.is(";");
            if (depth == 0 && end) {
                break;
            }
            if (opening(t)) {
                depth++;
            }
            if (closing(t)) {
                depth--;
            }
            if (t.significant()) {
                last = k;
            }
        }
        return last;
    }

    private List<Integer> topLevel(int from, int to, String value) {
        List<Integer> found = new ArrayList<>();
        int depth = 0;
        for (int k = from; k <= to; k++) {
            PythonTokens.Token t = tokens.get(k);
            // The match is tested before depth changes, so only tokens at bracket depth 0 within
            // from..to are collected.
            if (depth == 0 && t.is(value)) {
                found.add(k);
            }
            if (opening(t)) {
                depth++;
            }
            if (closing(t)) {
                depth--;
            }
        }
        return found;
    }

    private String text(int from, int to) {
        // An empty range gives "": a bare "print" has argsFrom i+1 and last i, so it becomes
        // "print()".
        if (from > to) {
            return "";
        }
        return PythonTokens.join(tokens.subList(from, to + 1)).strip();
    }

    private int print(int i) {
        int first = nextSignificant(i + 1);
        int last = last(i);
        // "print(x)", "print = f" and "print.x" already parse in Python 3 and are left alone.
        if (first >= 0 && first <= last && startsCall(first)) {
            return i;
        }

        String file = null;
        int argsFrom = i + 1;
        // "print >>f, a, b" gives file "f" and args "a, b", becoming "print(a, b, file=f)"; "print
        // >>f" with no comma becomes "print(file=f)".
        if (first >= 0 && first <= last && tokens.get(first).is(">>")) {
            // Split on the first comma only; the rest of the line stays together.
            List<Integer> commas = topLevel(first + 1, last, ",");
            int fileEnd = commas.isEmpty() ? last : commas.getFirst() - 1;
            file = text(first + 1, fileEnd);
            argsFrom = fileEnd + 2;
        }

        // A trailing comma meant no newline, so "print a," becomes "print(a, end=\" \")".
        boolean trailing = last >= argsFrom && tokens.get(last).is(",");
        String args = text(argsFrom, trailing ? last - 1 : last);
        List<String> parts = new ArrayList<>();
        if (!args.isEmpty()) {
            parts.add(args);
        }
        if (trailing) {
            parts.add("end=\" \"");
        }
        if (file != null) {
            parts.add("file=" + file);
        }
        int line = tokens.get(i).line;
        replace(i, last, "print(" + String.join(", ", parts) + ")", line);
        rewrites.add("line " + line + ": the print statement is now print()");
        return i;
    }

    private boolean startsCall(int first) {
        PythonTokens.Token t = tokens.get(first);
        return t.is("(") || t.is("=") || t.is(".");
    }

    private int exec(int i) {
        int first = nextSignificant(i + 1);
        int last = last(i);
        // Already-parenthesized exec calls are left alone.
        if (first < 0 || first > last || tokens.get(first).is("(")) {
            return i;
        }
        List<Integer> in = topLevel(first, last, "in");
        // Only the first top-level "in" splits code from scope, so "exec s in g, l" becomes
        // "exec(s, g, l)".
        String code = in.isEmpty() ? text(first, last) : text(first, in.getFirst() - 1);
        String scope = in.isEmpty() ? "" : ", " + text(in.getFirst() + 1, last);
        int line = tokens.get(i).line;
        replace(i, last, "exec(" + code + scope + ")", line);
        rewrites.add("line " + line + ": the exec statement is now exec()");
        return i;
    }

    private int raise(int i) {
        int last = last(i);
        List<Integer> commas = topLevel(i + 1, last, ",");
        // A raise with no top-level comma is already valid and stays unchanged.
        if (commas.isEmpty()) {
            return i;
        }
        int line = tokens.get(i).line;
        String type = text(i + 1, commas.getFirst() - 1);
        // "raise E, m" becomes "raise E(m)"; a third part, as in "raise E, m, tb", becomes "raise
        // E(m).with_traceback(tb)".
        int messageEnd = commas.size() > 1 ? commas.get(1) - 1 : last;
        String message = text(commas.getFirst() + 1, messageEnd);
        String traceback = commas.size() > 1 ? text(commas.get(1) + 1, last) : null;

        String raised = "raise " + type + "(" + message + ")";
        if (traceback != null) {
            raised += ".with_traceback(" + traceback + ")";
        }
        replace(i, last, raised, line);
        rewrites.add("line " + line + ": raise E, message is now raise E(message)");
        return i;
    }

    private int except(int i) {
        int last = last(i);
        // The colon closes the clause; an except with no comma is already valid.
        List<Integer> colons = topLevel(i + 1, last, ":");
        int end = colons.isEmpty() ? last : colons.getFirst() - 1;
        // Commas inside brackets are ignored, so "except (A, B), e:" turns only the top-level
        // comma into " as", giving "except (A, B) as e:".
        List<Integer> commas = topLevel(i + 1, end, ",");
        if (commas.isEmpty()) {
            return i;
        }
        PythonTokens.Token comma = tokens.get(commas.getFirst());
        // The leading space is needed because the comma sat directly after the type; the space
        // that followed it stays.
        comma.text = " as";
        rewrites.add("line " + comma.line + ": except E, e is now except E as e");
        return i;
    }

    private int importNote(int i) {
        String statement = text(i, last(i));
        if (JAVA_IMPORT.matcher(statement).matches()) {
            problems.add("line " + tokens.get(i).line + ": " + statement
                    + " imports Java or Ignition classes; the script raises where it uses them");
        }
        return i;
    }

    private void indentation() {
        // Collects indentation only: SPACE tokens at the start or right after a NEWLINE, skipping
        // whitespace-only lines.
        List<PythonTokens.Token> indents = new ArrayList<>();
        boolean tabs = false;
        boolean spaces = false;
        for (int i = 0; i < tokens.size(); i++) {
            PythonTokens.Token t = tokens.get(i);
            if (t.type != PythonTokens.Type.SPACE) {
                continue;
            }
            if (i > 0 && tokens.get(i - 1).type != PythonTokens.Type.NEWLINE) {
                continue;
            }
            if (i + 1 < tokens.size()
                    && tokens.get(i + 1).type == PythonTokens.Type.NEWLINE) {
                continue;
            }
            indents.add(t);
            tabs |= t.text.indexOf('\t') >= 0;
            spaces |= t.text.indexOf(' ') >= 0;
        }
        // Rewriting happens only when tabs and spaces both appear somewhere among the indents; a
        // script indented only with tabs is unchanged.
        if (!(tabs && spaces)) {
            return;
        }
        for (PythonTokens.Token t : indents) {
            t.text = expandTabs(t.text);
        }
        rewrites.add("mixed tab and space indentation is normalized (a tab is 8 columns)");
    }

    static String expandTabs(String indent) {
        StringBuilder out = new StringBuilder();
        for (char c : indent.toCharArray()) {
            if (c == '\t') {
                // Each tab jumps to the next multiple of 8: "  \t" becomes 2 + 6 = 8 spaces, and
                // "\t\t" becomes 16.
                out.append(" ".repeat(8 - out.length() % 8));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Strip the whitespace shared by every line, like textwrap.dedent. */
    static String dedent(String body) {
        if (body == null) {
            return "";
        }
        // CRLF is folded to LF, and the -1 limit keeps trailing empty lines so they can be trimmed
        // below.
        String[] lines = body.replace("\r\n", "\n").split("\n", -1);
        int common = Integer.MAX_VALUE;
        for (int n = 0; n < lines.length; n++) {
            // Leading tabs are expanded first, so indentOf only has to count spaces; a
            // tab-indented non-blank line counts as 8.
            lines[n] = expandLeading(lines[n]);
            if (!lines[n].isBlank()) {
                common = Math.min(common, indentOf(lines[n]));
            }
        }
        // The value stays at MAX_VALUE only when every line is blank; resetting it keeps the
        // sentinel from being used as an index.
        if (common == Integer.MAX_VALUE) {
            common = 0;
        }
        StringBuilder out = new StringBuilder();
        for (int n = 0; n < lines.length; n++) {
            if (n > 0) {
                out.append('\n');
            }
            String line = lines[n];
            // "    a\n      b\n" gives common 4 and "a\n  b\n"; blank lines become empty rather
            // than keeping their spaces.
            out.append(line.isBlank() ? "" : line.substring(common));
        }
        // An all-blank body yields ""; otherwise blank lines are dropped at both ends and exactly
        // one newline is appended.
        return out.toString().strip().isEmpty() ? "" : trimTrailingBlank(out.toString());
    }

    /** Prefix every non-blank line; blank lines are left empty. */
    static String indent(String body, String prefix) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (String line : body.split("\n", -1)) {
            if (!first) {
                out.append('\n');
            }
            first = false;
            // indent("a\n\nb", "  ") gives "  a\n\n  b".
            if (!line.isBlank()) {
                out.append(prefix).append(line);
            }
        }
        return out.toString();
    }

    private static String expandLeading(String line) {
        int n = 0;
        while (n < line.length() && (line.charAt(n) == ' ' || line.charAt(n) == '\t')) {
            n++;
        }
        return expandTabs(line.substring(0, n)) + line.substring(n);
    }

    private static int indentOf(String line) {
        int n = 0;
        while (n < line.length() && line.charAt(n) == ' ') {
            n++;
        }
        return n;
    }

    private static String trimTrailingBlank(String text) {
        // Despite the name, blank lines are removed from both ends, and the result always ends in
        // exactly one newline.
        String[] lines = text.split("\n", -1);
        int end = lines.length;
        while (end > 0 && lines[end - 1].isBlank()) {
            end--;
        }
        int start = 0;
        while (start < end && lines[start].isBlank()) {
            start++;
        }
        return String.join("\n", Arrays.asList(lines).subList(start, end)) + "\n";
    }
}
