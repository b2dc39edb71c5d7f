/*
 * Builds, once per deployment, a set of host names this server answers to and checks Host header
 * values against it. of() gathers names from configuration, from the origin and peer URLs, and
 * from the machine's own names and addresses. Each one goes through name(), so stored entries and
 * incoming values share one form: lowercase, without port, brackets or trailing dot. allows()
 * applies the same normalisation to the incoming value, so "LOCALHOST:8080" matches "localhost".
 */
package com.rennerio.scadaops.kernel.http;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The host names this server answers to: loopback, the configured host names and
 * allowed hosts, a specific bind address, the hosts named by the allowed origins and
 * the peer URL, and every name and address the machine holds.
 */
public final class AllowedHosts {

    private final Set<String> names;

    AllowedHosts(Set<String> names) {
        // The set is copied into an unmodifiable Set, so names() can return it directly.
        this.names = Set.copyOf(names);
    }

    /** The list for this deployment. */
    static AllowedHosts of(HttpConfig config, String peerUrl) {
        // Loopback always.
        Set<String> out = new LinkedHashSet<>(List.of("localhost", "127.0.0.1", "::1"));
        for (String host : config.hostnames()) {
            out.add(name(host));
        }
        for (String host : config.allowedHosts()) {
            out.add(name(host));
        }
        // A specific bind address is a name the server answers to. The wildcards name
        // no real host; the addresses the machine holds are added below instead.
        String bind = config.host();
        if (bind != null && !bind.isBlank()
                && !bind.equals("0.0.0.0") && !bind.equals("::")) {
            // The bind address is stored in normalised form, so a bracketed IPv6 literal loses its
            // brackets.
            out.add(name(bind));
        }
        // Hosts named by the allowed origins and the peer URL.
        for (String origin : config.allowedOrigins()) {
            // An origin that cannot be parsed, or that has no host, gives null and is skipped.
            String host = urlHost(origin);
            if (host != null) {
                out.add(host);
            }
        }
        String peer = urlHost(peerUrl);
        if (peer != null) {
            out.add(peer);
        }
        out.addAll(ownNames());
        // Normalisation can yield an empty string, for example name(":80"); it is removed so that
        // an empty Host value never matches.
        out.remove("");
        return new AllowedHosts(out);
    }

    /** Whether the given {@code Host} value names this server. */
    public boolean allows(String host) {
        // A null Host never matches; any other value is normalised before the lookup.
        return host != null && names.contains(name(host));
    }

    /** Every name the list matches. */
    public Set<String> names() {
        return names;
    }

    /**
     * For example, "[::1]:8080" gives "::1", "Host.Local.:443" gives "host.local", and "fe80::1"
     * is kept as it is because it has two colons.
     */
    static String name(String host) {
        String h = host.strip().toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) {
            // IPv6 literal: the name is inside the brackets, a port may follow them.
            int end = h.indexOf(']');
            // An opening bracket with no closing one leaves the whole lowered text as it is.
            return end > 0 ? h.substring(1, end) : h;
        }
        // A single colon separates a port; more than one means a bare IPv6 address.
        int colon = h.indexOf(':');
        if (colon >= 0 && h.indexOf(':', colon + 1) < 0) {
            h = h.substring(0, colon);
        }
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1); // a trailing dot is the same name
        }
        return h;
    }

    private static String urlHost(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            // getHost returns an IPv6 host in brackets, which name() then removes. For a URL
            // without a scheme or authority it gives null.
            String host = URI.create(url.strip()).getHost();
            return host == null ? null : name(host);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * Each of the two lookups fails on its own; a failure leaves whatever the other has already
     * collected.
     */
    private static Set<String> ownNames() {
        Set<String> out = new LinkedHashSet<>();
        try {
            InetAddress local = InetAddress.getLocalHost();
            out.add(name(local.getHostName()));
            out.add(name(local.getCanonicalHostName()));
            out.add(name(local.getHostAddress()));
        } catch (Exception ignored) {
            // A host that cannot name itself is served by the explicit settings alone.
        }
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    // An IPv6 address's text may carry its interface zone; it is
                    // listed without it, in both full and compressed form.
                    String text = address.getHostAddress();
                    int zone = text.indexOf('%');
                    String plain = name(zone >= 0 ? text.substring(0, zone) : text);
                    out.add(plain);
                    out.add(compressed(plain));
                }
            }
        } catch (Exception ignored) {
            // Enumeration can fail; the rest still stands.
        }
        return out;
    }

    /** The full eight-group IPv6 text with its longest run of two or more zero groups as "::". */
    private static String compressed(String full) {
        String[] groups = full.split(":");
        if (groups.length != 8) {
            return full;
        }
        int bestStart = -1;
        int bestLen = 1;
        for (int i = 0; i < 8; ) {
            int j = i;
            while (j < 8 && groups[j].equals("0")) {
                j++;
            }
            if (j - i > bestLen) {
                bestStart = i;
                bestLen = j - i;
            }
            i = Math.max(j, i + 1);
        }
        if (bestStart < 0) {
            return full;
        }
        return String.join(":", Arrays.copyOfRange(groups, 0, bestStart)) + "::"
                + String.join(":", Arrays.copyOfRange(groups, bestStart + bestLen, 8));
    }
}
