/*
 * Calls a stored procedure by name with a map of named inputs and returns the named outputs. call
 * reads the parameter list from JDBC metadata, first procedure columns and then function columns,
 * or builds it from the input keys. All names are lowercased, so inputs match parameters without
 * regard to case. On PostgreSQL, routines that pg_proc lists as procedures run as a native CALL.
 * Everything else uses the JDBC {call} escape, with out parameters registered and read back. Both
 * paths also copy the first row of any result set into the returned map.
 */
package com.rennerio.scadaops.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stored-procedure calls with named parameters over JDBC.
 *
 * <p>JDBC binds positionally, so parameter names are resolved to positions
 * through the driver's metadata. PostgreSQL procedures are run with a native
 * CALL statement.
 */
interface Procedures {

    /**
     * Run a procedure and return its named out-parameter values, plus the first
     * row of any result set it returned.
     */
    java.util.Map<String, Object> call(Connection connection, String procedure,
            java.util.Map<String, Object> in, int timeoutSeconds)
            throws java.sql.SQLException;

    /** The shipped implementation. */
    Procedures JDBC = new Jdbc();

    /** Driver-backed implementation. */
    final class Jdbc implements Procedures {

        /** Everything known about one parameter. */
        record Param(String name, boolean in, boolean out, int type) { }

        /**
         * Out-parameter values are put after the first row, so an out parameter replaces a result
         * column with the same lowercased name.
         */
        @Override
        public java.util.Map<String, Object> call(Connection connection, String procedure,
                java.util.Map<String, Object> input, int timeoutSeconds) throws java.sql.SQLException
        {
            List<Param> params = params(connection, procedure);
            // A routine that really has no parameters also reads as empty, and it then gets the
            // inputs as parameters too.
            if (params.isEmpty()) {
                // Without metadata, the supplied items become in parameters, in order.
                params = fallback(input);
            }
            // Keys that differ only in case collapse to one entry, and the later one wins.
            java.util.Map<String, Object> named = lowerKeys(input);
            if (postgresProcedure(connection, procedure)) {
                return callNative(connection, procedure, params, named, timeoutSeconds);
            }
            // Placeholders cover every parameter, in and out, in metadata order.
            try (CallableStatement statement = connection.prepareCall(
                    callSql(identifier(connection, procedure), params.size()))) {
                statement.setQueryTimeout(timeoutSeconds);
                bind(statement, params, named);
                // True when the first result is a result set rather than an update count.
                boolean hasResult = statement.execute();
                java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
                if (hasResult) {
                    firstRow(statement, out);
                }
                for (int i = 0; i < params.size(); i++) {
                    if (params.get(i).out()) {
                        // JDBC positions are one-based, so list index i maps to position i + 1.
                        out.put(params.get(i).name(), normalize(statement.getObject(i + 1)));
                    }
                }
                return out;
            }
        }

        /** Whether {@code procedure} is an actual CALL target on PostgreSQL. */
        private static boolean postgresProcedure(Connection connection, String procedure)
                throws java.sql.SQLException
        {
            // Any other database product skips the catalog query.
            if (!"PostgreSQL".equals(connection.getMetaData().getDatabaseProductName())) {
                return false;
            }
            // Splits at the first dot only, so "app.reset" gives schema app and name reset. A dot
            // at index 0 is not treated as a separator.
            int dot = procedure.indexOf('.');
            String schema = dot > 0 ? procedure.substring(0, dot) : null;
            String name = dot > 0 ? procedure.substring(dot + 1) : procedure;
            // Only routines with prokind 'p' are procedures.
            String sql = "SELECT 1 FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace "
                    + "WHERE p.prokind = 'p' AND lower(p.proname) = lower(?)"
                    + (schema == null ? "" : " AND lower(n.nspname) = lower(?)");
            try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
                // Both sides are lowercased in the query, so quoting or case differences do not
                // prevent a match.
                statement.setString(1, unquoted(name));
                if (schema != null) {
                    statement.setString(2, unquoted(schema));
                }
                try (java.sql.ResultSet rows = statement.executeQuery()) {
                    // A single row means a procedure matched.
                    return rows.next();
                }
            }
        }

        /** The procedure name as a SQL identifier, each dotted part quoted where needed. */
        private static String identifier(Connection connection, String procedure)
                throws java.sql.SQLException
        {
            // The -1 limit keeps empty trailing parts, so "a." yields two parts.
            String[] parts = procedure.split("\\.", -1);
            StringBuilder out = new StringBuilder();
            try (java.sql.Statement statement = connection.createStatement()) {
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    if (i > 0) {
                        out.append('.');
                    }
                    // A part already in brackets, such as [My Proc], whose only ']' is the last
                    // character, is kept verbatim.
                    if (part.length() > 2 && part.startsWith("[") && part.endsWith("]")
                            && part.indexOf(']') == part.length() - 1) {
                        out.append(part);
                    } else {
                        // With alwaysQuote false, the driver quotes a part only when it is not a
                        // simple identifier.
                        out.append(statement.enquoteIdentifier(part, false));
                    }
                }
            }
            return out.toString();
        }

        /** pg_proc stores names unquoted; a double-quoted identifier is that name. */
        private static String unquoted(String identifier) {
            // "\"Reset\"" becomes Reset; a lone quote character is left unchanged.
            return identifier.length() > 1 && identifier.startsWith("\"") && identifier.endsWith("\"")
                    ? identifier.substring(1, identifier.length() - 1) : identifier;
        }

        /**
         * Used only when postgresProcedure confirmed a real procedure.
         */
        private static java.util.Map<String, Object> callNative(Connection connection, String procedure,
                List<Param> params, java.util.Map<String, Object> named, int timeoutSeconds)
                throws java.sql.SQLException
        {
            // One placeholder per parameter, out-only ones included, so the CALL matches the full
            // signature.
            StringBuilder sql = new StringBuilder("CALL ").append(identifier(connection, procedure)).append('(');
            for (int i = 0; i < params.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            try (java.sql.PreparedStatement statement = connection.prepareStatement(sql.append(')').toString())) {
                statement.setQueryTimeout(timeoutSeconds);
                for (int i = 0; i < params.size(); i++) {
                    bindNative(statement, i + 1, params.get(i), named);
                }
                java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
                // No out parameters are registered on this path; PostgreSQL returns a CALL's out
                // values as a result row, which firstRow collects.
                if (statement.execute()) {
                    firstRow(statement, out);
                }
                return out;
            }
        }

        /** One positional parameter on a native (PostgreSQL) CALL. */
        private static void bindNative(java.sql.PreparedStatement statement, int position,
                Param param, java.util.Map<String, Object> named) throws java.sql.SQLException
        {
            // Parameters of unknown type (OTHER) are bound without a type;
            // out-only parameters are sent as NULL.
            boolean typed = param.type() != Types.OTHER;
            if (param.in()) {
                // A missing key fails before execution, while a key present with a null value
                // binds SQL NULL.
                if (!named.containsKey(param.name())) {
                    throw new java.sql.SQLException("Parameter " + param.name() + " has no item");
                }
                Object value = GroupSql.bindable(named.get(param.name()));
                // A null value is bound untyped even when the type is known.
                if (typed && value != null) {
                    statement.setObject(position, value, param.type());
                } else {
                    statement.setObject(position, value);
                }
            } else {
                // Types.NULL is used when an out-only placeholder has no known type.
                statement.setNull(position, typed ? param.type() : Types.NULL);
            }
        }

        private static String callSql(String procedure, int parameterCount) {
            // For example, "dbo.reset" with 2 parameters gives {call dbo.reset(?, ?)}.
            StringBuilder sql = new StringBuilder("{call ").append(procedure).append('(');
            for (int i = 0; i < parameterCount; i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            return sql.append(")}").toString();
        }

        private static void bind(CallableStatement statement, List<Param> params,
                java.util.Map<String, Object> named) throws java.sql.SQLException
        {
            for (int i = 0; i < params.size(); i++) {
                Param param = params.get(i);
                // An in-out parameter is both bound and registered at the same position.
                if (param.in()) {
                    if (!named.containsKey(param.name())) {
                        throw new java.sql.SQLException("Parameter " + param.name() + " has no item");
                    }
                    statement.setObject(i + 1, GroupSql.bindable(named.get(param.name())));
                }
                if (param.out()) {
                    statement.registerOutParameter(i + 1, param.type());
                }
            }
        }

        /** The first row of a result set, as a map; an absent result is empty. */
        private static void firstRow(java.sql.Statement statement, java.util.Map<String, Object> out)
                throws java.sql.SQLException
        {
            // Only the first row is read; later rows are ignored, and try-with-resources closes
            // the set.
            try (java.sql.ResultSet rows = statement.getResultSet()) {
                if (rows == null || !rows.next()) {
                    return;
                }
                int width = rows.getMetaData().getColumnCount();
                for (int i = 1; i <= width; i++) {
                    // Keys are lowercased column labels, so aliases given with AS become the map
                    // keys.
                    out.put(rows.getMetaData().getColumnLabel(i).toLowerCase(java.util.Locale.ROOT),
                            SqlEngine.value(rows, i));
                }
            }
        }

        static List<Param> params(Connection connection, String procedure) throws java.sql.SQLException {
            String schema = null;
            String name = procedure;
            int dot = procedure.indexOf('.');
            if (dot > 0) {
                schema = procedure.substring(0, dot);
                name = procedure.substring(dot + 1);
            }
            DatabaseMetaData meta = connection.getMetaData();
            // A null schema means the metadata lookup is not filtered by schema.
            List<Param> params = procedureColumns(meta, schema, name);
            if (params.isEmpty()) {
                params = functionColumns(meta, schema, name);
            }
            return params;
        }

        private static List<Param> procedureColumns(DatabaseMetaData meta, String schema, String name)
                throws java.sql.SQLException
        {
            List<Param> out = new ArrayList<>();
            try (ResultSet rows = meta.getProcedureColumns(null, schema, name, "%")) {
                while (rows.next()) {
                    int kind = rows.getInt("COLUMN_TYPE");
                    boolean in = kind == DatabaseMetaData.procedureColumnIn
                            || kind == DatabaseMetaData.procedureColumnInOut;
                    boolean result = kind == DatabaseMetaData.procedureColumnOut
                            || kind == DatabaseMetaData.procedureColumnInOut;
                    // Only in, out and in-out columns are kept; return values, result columns and
                    // unknown kinds are dropped.
                    if (in || result) {
                        out.add(param(rows, in, result));
                    }
                }
            }
            return out;
        }

        // Used when no procedure columns are reported; unsupported drivers yield no parameters.
        private static List<Param> functionColumns(DatabaseMetaData meta, String schema, String name)
                throws java.sql.SQLException
        {
            List<Param> out = new ArrayList<>();
            // A driver without function metadata throws SQLFeatureNotSupportedException, which
            // yields an empty list here.
            try (ResultSet rows = meta.getFunctionColumns(null, schema, name, "%")) {
                while (rows.next()) {
                    int kind = rows.getInt("COLUMN_TYPE");
                    boolean in = kind == DatabaseMetaData.functionColumnIn
                            || kind == DatabaseMetaData.functionColumnInOut;
                    boolean result = kind == DatabaseMetaData.functionColumnOut
                            || kind == DatabaseMetaData.functionColumnInOut;
                    if (in || result) {
                        out.add(param(rows, in, result));
                    }
                }
            } catch (java.sql.SQLFeatureNotSupportedException unsupported) {
                return out;
            }
            return out;
        }

        private static Param param(ResultSet rows, boolean in, boolean out) throws java.sql.SQLException {
            String column = rows.getString("COLUMN_NAME");
            int type = rows.getInt("DATA_TYPE");
            // A null name becomes "", and Types.NULL is recorded as OTHER so that bindNative binds
            // it untyped.
            return new Param(column == null ? "" : column.toLowerCase(java.util.Locale.ROOT),
                    in, out, type == Types.NULL ? Types.OTHER : type);
        }

        /**
         * A procedure whose signature cannot be read at all gets its supplied
         * item names as in parameters, in order.
         */
        private static List<Param> fallback(java.util.Map<String, Object> named) {
            // Order follows the input map's iteration order, and every item becomes in-only with
            // type OTHER.
            List<Param> out = new ArrayList<>();
            for (String key : named.keySet()) {
                out.add(new Param(key.toLowerCase(java.util.Locale.ROOT), true, false, Types.OTHER));
            }
            return out;
        }

        private static java.util.Map<String, Object> lowerKeys(java.util.Map<String, Object> input) {
            java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, Object> entry : input.entrySet()) {
                out.put(entry.getKey().toLowerCase(java.util.Locale.ROOT), entry.getValue());
            }
            return out;
        }

        private static Object normalize(Object value) {
            if (value instanceof java.sql.Timestamp timestamp) {
                // Timestamps become ISO-8601 UTC text through Instant.toString.
                return timestamp.toInstant().toString();
            }
            // Smaller integer types widen to Long, so Integer 7 becomes 7L and callers see a
            // single integral type.
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                return ((Number) value).longValue();
            }
            if (value instanceof byte[] bytes) {
                // Binary values become standard Base64 text.
                return Base64.getEncoder().encodeToString(bytes);
            }
            return value;
        }
    }
}
