/*
 * Converts JDBC and file-system exceptions into operator text and Failure codes. sanitize builds a
 * single-line message with credentials masked and its length capped. code sorts a SQLException
 * into timeout, configuration or unavailability. connection flags connectivity and login failures,
 * and describe shortens an IOException. Every member is static and keeps no state.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;

/** Turns JDBC/IO failures into bounded, secret-free messages for Failure. */
final class Errors {

    private Errors() {}

    /** A redacted, single-line description: the database message, then its root cause, capped. */
    static String sanitize(SQLException e) {
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        String cause = rootMessage(e);
        // The deepest cause is appended only when the top message doesn't already contain it, so
        // drivers that repeat their cause don't print it twice.
        if (cause != null && !msg.contains(cause)) msg = msg + ". Cause: " + cause;
        // never echo credentials that some vendor messages carry
        msg = msg.replaceAll("(?i)password=[^\\s&;]*", "password=***");
        // The 500-character cap is applied before the SQLSTATE suffix, so the result can run past
        // 500 by the bracketed state.
        if (msg.length() > 500) msg = msg.substring(0, 500);
        String state = e.getSQLState();
        return state == null ? msg : msg + " [" + state + "]";
    }

    private static String rootMessage(Throwable t) {
        Throwable c = t.getCause();
        String root = null;
        // Follows at most eight links of the cause chain, keeping the last non-blank message seen,
        // so a deeper blank cause never erases useful text; null when no cause has any.
        for (int i = 0; c != null && i < 8; i++, c = c.getCause()) {
            if (c.getMessage() != null && !c.getMessage().isBlank()) root = c.getMessage();
        }
        return root;
    }

    /** Map a SQLSTATE to a Failure Code. */
    static Failure.Code code(SQLException e) {
        // The timeout subclass wins over any SQLSTATE. Otherwise only the two-character class
        // counts: "23505" gives "23" and INVALID_CONFIGURATION, while a null or one-character
        // state falls through to UNAVAILABLE.
        if (e instanceof SQLTimeoutException) return Failure.Code.TIMEOUT;
        String state = e.getSQLState();
        if (state != null && state.length() >= 2) {
            String cls = state.substring(0, 2);
            // syntax, data and constraint errors that a retry will not fix
            if (cls.equals("42") || cls.equals("22") || cls.equals("23") || cls.equals("21")
                    || cls.equals("0A") || cls.equals("S0")) {
                return Failure.Code.INVALID_CONFIGURATION;
            }
        }
        return Failure.Code.UNAVAILABLE;
    }

    /** True when the failure is a connection problem. */
    static boolean connection(SQLException e) {
        if (e instanceof SQLTransientConnectionException || e instanceof SQLNonTransientConnectionException) {
            return true;
        }
        String state = e.getSQLState();
        // Class 28 (invalid authorization) is included, so rejected credentials count as
        // connection problems too.
        return state != null && (state.startsWith("08") || state.startsWith("57P") || state.equals("55000")
                || state.startsWith("28") || state.startsWith("3D"));
    }

    /** A short, bounded reason suitable for an operator message. */
    static String describe(IOException e) {
        String file = e.getMessage();
        if (e instanceof AccessDeniedException) {
            return "the gateway may not write to " + file + " (choose a directory its account can write)";
        }
        if (e instanceof NoSuchFileException) return file + " does not exist";
        if (e instanceof FileSystemException fs && fs.getReason() != null) return file + ": " + fs.getReason();
        return file == null ? e.getClass().getSimpleName() : file;
    }
}
