/*
 * Derives, from the leading verb of an INSERT, UPDATE, DELETE or MERGE statement, the table it
 * writes and the privilege it needs. On PostgreSQL it then asks the server whether the current
 * account holds that privilege, and fails with PERMISSION_DENIED when it does not. Other
 * databases, and statements that do not start with these verbs, are let through unchecked.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// On PostgreSQL, checks that the database account holds the table
/// privilege a write statement needs. The SQL is only parsed to find the
/// target table and verb.
final class WritePrivilege
{
    /**
     * A name is either a double-quoted identifier, which may contain spaces and dots, or a run of
     * word characters and `$`.
     */
    private static final String NAME = "(?:\"[^\"]+\"|[\\w$]+)";
    /**
     * Anchored at the start after comments are removed. Group 1 is the verb and group 2 is a
     * possibly schema-qualified name, for example `UPDATE ONLY public . "My Tbl"`.
     */
    private static final Pattern TARGET = Pattern.compile(
        "^\\s*(insert\\s+into|update(?:\\s+only)?|delete\\s+from(?:\\s+only)?|merge\\s+into)\\s+("
            + NAME + "(?:\\s*\\.\\s*" + NAME + ")*)",
        Pattern.CASE_INSENSITIVE);

    private WritePrivilege()
    {
    }

    record Target(String table, String privilege) {}

    static Optional<Target> target(String sql)
    {
        Matcher m = TARGET.matcher(withoutComments(sql));
        // A statement led by anything else, such as WITH or SELECT, yields empty.
        if (!m.find()) {
            return Optional.empty();
        }
        String verb = m.group(1).toLowerCase(Locale.ROOT);
        // Drop whitespace around dots that are outside quoted names.
        String table = m.group(2).replaceAll("\\s*\\.\\s*(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", ".");
        return Optional.of(new Target(table, privilege(verb)));
    }

    private static String privilege(String verb)
    {
        if (verb.startsWith("insert")) {
            return "INSERT";
        }
        if (verb.startsWith("delete")) {
            return "DELETE";
        }
        // MERGE is checked for INSERT only.
        if (verb.startsWith("merge")) {
            return "INSERT";
        }
        // Covers both `update` and `update only`.
        return "UPDATE";
    }

    private static String withoutComments(String sql)
    {
        // Block comments are removed first, then `--` comments up to the end of the line, each
        // replaced by a space so adjacent words stay separated.
        return sql.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("--[^\\n]*", " ");
    }

    static void require(Connection c, String sql) throws SQLException
    {
        var target = target(sql);
        if (target.isEmpty()) {
            return;
        }
        String product = c.getMetaData().getDatabaseProductName();
        // A check on the product name containing "postgres" limits the `has_table_privilege` call
        // to servers that provide it.
        if (product == null || !product.toLowerCase(Locale.ROOT).contains("postgres")) {
            return;
        }
        if (allowed(c, target.get())) {
            return;
        }
        throw new Failure(Failure.Code.PERMISSION_DENIED,
            "The database account may not " + target.get().privilege().toLowerCase(Locale.ROOT)
                + " " + target.get().table() + ": permission denied");
    }

    private static boolean allowed(Connection c, Target target)
    {
        try (PreparedStatement s = c.prepareStatement("select has_table_privilege(?, ?)")) {
            s.setString(1, target.table());
            s.setString(2, target.privilege());
            try (ResultSet rs = s.executeQuery()) {
                // `has_table_privilege` resolves the name text the same way SQL would, so quoted
                // parts keep their case.
                return !rs.next() || rs.getBoolean(1);
            }
        } catch (SQLException deferred) {
            // The privilege lookup failed; leave the decision to the
            // database when the statement runs.
            return true;
        }
    }
}
