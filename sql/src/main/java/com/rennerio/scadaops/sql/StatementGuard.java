/*
 * Tells whether a statement only reads, for the preview. Quoted text, quoted identifiers and
 * comments are blanked first; the rest must be one statement that starts with a reading keyword
 * and names no keyword that writes, locks or changes a sequence. The preview connection is also
 * read-only and rolled back, so this is the first of two guards.
 */
package com.rennerio.scadaops.sql;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The refusal of statements a preview may not run. */
final class StatementGuard {

    private static final Set<String> READS = Set.of("SELECT", "WITH", "VALUES", "TABLE", "SHOW", "EXPLAIN");

    private static final Set<String> WRITES = Set.of("INSERT", "UPDATE", "DELETE", "MERGE", "CREATE",
            "DROP", "ALTER", "TRUNCATE", "GRANT", "REVOKE", "COPY", "CALL", "LOCK", "INTO", "ANALYZE",
            "NEXTVAL", "SETVAL");

    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

    private static final Pattern DOLLAR_TAG = Pattern.compile("\\$(?:[\\p{L}_][\\p{L}\\p{N}_]*)?\\$");

    private static final Pattern QUOTE_OR_COMMENT = Pattern.compile("['\"`]|--|/\\*");

    private StatementGuard() {
    }

    /** Why the statement may not be previewed, or null when it only reads. */
    static String refusal(String sql) {
        String bare = blanked(sql).strip();
        while (bare.endsWith(";")) bare = bare.substring(0, bare.length() - 1).strip();
        if (bare.isEmpty()) return "it is empty";
        if (bare.contains(";")) return "it holds more than one statement";
        Matcher words = WORD.matcher(bare);
        if (!words.find() || words.start() != 0) return "it does not start with a keyword";
        if (!READS.contains(words.group().toUpperCase(Locale.ROOT))) {
            return "it starts with " + words.group().toUpperCase(Locale.ROOT);
        }
        do {
            String word = words.group().toUpperCase(Locale.ROOT);
            if (WRITES.contains(word)) return "it uses " + word;
        } while (words.find());
        return null;
    }

    /**
     * The text with quoted parts and comments replaced by spaces. From dollar-quoted text that holds
     * a quote or comment, or a quoted part that closes after a backslash, everything is kept as it
     * is, since dialects read where such text ends differently.
     */
    private static String blanked(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int end;
            if (c == '$' && (i == 0 || !isWordPart(sql.charAt(i - 1)))) {
                Matcher tag = DOLLAR_TAG.matcher(sql).region(i, n);
                if (tag.lookingAt()) {
                    end = sql.indexOf(tag.group(), tag.end());
                    end = end < 0 ? n : end + tag.group().length();
                    if (QUOTE_OR_COMMENT.matcher(sql).region(i, end).find()) {
                        out.append(sql, i, n);
                        break;
                    }
                }
            }
            if (c == '\'' || c == '"' || c == '`') {
                end = sql.indexOf(c, i + 1);
                if (end > 0 && sql.charAt(end - 1) == '\\') {
                    out.append(sql, i, n);
                    break;
                }
            } else if (sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? -1 : end + 1;
            } else {
                out.append(c);
                i++;
                continue;
            }
            end = end < 0 ? n : end + 1;
            out.append(" ".repeat(end - i));
            i = end;
        }
        return out.toString();
    }

    private static boolean isWordPart(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
    }
}
