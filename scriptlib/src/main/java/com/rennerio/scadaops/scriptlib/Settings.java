/*
 * Holds the script library's configuration as an immutable record. The compact constructor
 * normalizes the allow list, fromSystem builds a record from system properties and the
 * environment, and allows matches a host and port against the list.
 */
package com.rennerio.scadaops.scriptlib;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The script library's configuration.
 *
 * <p>Each setting is read from a system property first and from the
 * environment second.
 *
 * @param netAllow the hosts {@code system.net} may reach: {@code host},
 *        {@code host:port}, {@code *.suffix} or {@code *}. Empty refuses
 *        everything.
 * @param fileRoot the tree {@code system.file} works in. Default:
 *        {@code <scadaops.home>/scripts/files}, or a directory under the
 *        temporary directory when no home is set.
 * @param maxTimeout the timeout ceiling.
 */
record Settings(List<String> netAllow, Path fileRoot, Duration maxTimeout) {

    static final Duration DEFAULT_MAX_TIMEOUT = Duration.ofSeconds(60);

    Settings {
        // Each entry is trimmed and lowercased, and blank entries are dropped: " PLC.Local ,
        // ,*.site", split on commas, becomes [plc.local, *.site].
        List<String> normalized = new ArrayList<>();
        for (String entry : netAllow) {
            String e = entry.trim().toLowerCase(java.util.Locale.ROOT);
            if (!e.isEmpty()) {
                normalized.add(e);
            }
        }
        netAllow = List.copyOf(normalized);
    }

    static Settings fromSystem() {
        String allow = setting("scadaops.scriptlib.netAllow", "SCADAOPS_SCRIPTLIB_NET_ALLOW");
        String root = setting("scadaops.scriptlib.fileRoot", "SCADAOPS_SCRIPTLIB_FILE_ROOT");
        Path files;
        if (root != null) {
            files = Path.of(root);
        } else if (System.getProperty("scadaops.home") != null) {
            // Under the gateway's home directory when one is set.
            files = Path.of(System.getProperty("scadaops.home"), "scripts", "files");
        } else {
            files = Path.of(System.getProperty("java.io.tmpdir"), "scadaops-scripts", "files");
        }
        return new Settings(allow == null ? List.of() : List.of(allow.split(",")),
                files, DEFAULT_MAX_TIMEOUT);
    }

    private static String setting(String property, String variable) {
        String value = System.getProperty(property);
        // A blank property counts as unset, so the environment variable is consulted; a blank
        // variable also yields null.
        if (value == null || value.isBlank()) {
            value = System.getenv(variable);
        }
        return value == null || value.isBlank() ? null : value;
    }

    /** Whether the allow list admits this host and port. */
    boolean allows(String host, int port) {
        // Lowercased to match the normalized entries, so PLC.Local matches plc.local.
        String h = host.toLowerCase(java.util.Locale.ROOT);
        for (String entry : netAllow) {
            String pattern = entry;
            int colon = entry.lastIndexOf(':');
            // When the text after the last colon is all digits, it is a port that must equal the
            // one asked for; otherwise the whole entry is the host pattern. For example,
            // plc.local:502 admits plc.local on port 502 and skips to the next entry for port 503.
            if (colon > 0 && colon < entry.length() - 1
                    && entry.substring(colon + 1).chars().allMatch(Character::isDigit)) {
                if (Integer.parseInt(entry.substring(colon + 1)) != port) {
                    continue;
                }
                pattern = entry.substring(0, colon);
            }
            if (pattern.equals("*") || pattern.equals(h)) {
                return true;
            }
            // substring(1) keeps the leading dot, so *.site admits a.site and a.b.site but not
            // site itself.
            if (pattern.startsWith("*.") && h.endsWith(pattern.substring(1))) {
                return true;
            }
        }
        return false;
    }
}
