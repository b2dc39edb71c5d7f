/*
 * Compiles SQL written with :name parameters into JDBC text with ? placeholders, keeping the name
 * of each placeholder in order; a name used twice takes two placeholders. Quoted text, quoted
 * identifiers, dollar-quoted bodies, comments and PostgreSQL :: casts are copied unchanged.
 */
package com.rennerio.scadaops.sql;

import java.util.ArrayList;
import java.util.List;

/** SQL with named parameters, compiled: the JDBC text and each placeholder's name. */
record NamedSql(String jdbc, List<String> names) {

    static NamedSql compile(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        List<String> names = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                // A doubled quote inside is the escaped quote itself, so the scan simply goes on.
                end = sql.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
            } else if (c == '-' && sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? n : end + 1;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (c == '$' && dollarTag(sql, i) != null) {
                String tag = dollarTag(sql, i);
                end = sql.indexOf(tag, i + tag.length());
                end = end < 0 ? n : end + tag.length();
            } else if (c == ':' && i + 1 < n && sql.charAt(i + 1) == ':') {
                end = i + 2;
            } else if (c == ':' && i + 1 < n && start(sql.charAt(i + 1))) {
                end = i + 2;
                while (end < n && part(sql.charAt(end))) end++;
                names.add(sql.substring(i + 1, end));
                out.append('?');
                i = end;
                continue;
            }
            out.append(sql, i, end);
            i = end;
        }
        return new NamedSql(out.toString(), List.copyOf(names));
    }

    /** The $tag$ opening a dollar-quoted body at i, or null. */
    private static String dollarTag(String sql, int i) {
        int j = i + 1;
        while (j < sql.length() && part(sql.charAt(j))) j++;
        if (j >= sql.length() || sql.charAt(j) != '$') return null;
        if (j > i + 1 && !start(sql.charAt(i + 1))) return null;
        return sql.substring(i, j + 1);
    }

    private static boolean start(char c) {
        return c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static boolean part(char c) {
        return start(c) || (c >= '0' && c <= '9');
    }
}
