/*
 * Builds the HTTP listener configuration by layering environment variables over the http section
 * of the gateway configuration. It resolves key store paths against the gateway home and, in
 * self-signed mode, creates a certificate when none exists. resolve gathers every field, the
 * compact constructor copies the lists and checks port and queue bounds, and requireSafeBind runs
 * last to refuse a plaintext bind to a non-loopback address. The with copies go back through the
 * constructor, so its checks apply to them as well.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.GatewayJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local HTTP listener settings read from the gateway configuration
 * document.
 *
 * <p>The listener binds a loopback address by default. Operating it on
 * any other address requires correctly configured TLS; a deliberate
 * plaintext exception for a TLS-terminating reverse proxy must be
 * requested explicitly with {@code allowInsecure}.
 *
 * <p>Environment overrides
 * ({@code SCADAOPS_HTTP_ENABLED}, {@code SCADAOPS_HTTP_HOST},
 * {@code SCADAOPS_HTTP_PORT}, {@code SCADAOPS_HTTP_TLS_KEYSTORE},
 * {@code SCADAOPS_HTTP_TLS_PASSWORD_FILE},
 * {@code SCADAOPS_HTTP_ALLOW_INSECURE}) take precedence over the
 * gateway configuration file.
 */
public record HttpConfig(
        boolean enabled,
        String host,
        int port,
        Path keyStore,
        char[] keyStorePassword,
        boolean allowInsecure,
        List<String> allowedOrigins,
        Duration sessionIdle,
        Duration sessionAbsolute,
        int streamQueueFrames,
        boolean selfSigned,
        List<String> hostnames,
        List<String> allowedHosts) {

    /**
     * List.copyOf yields immutable lists and throws on a null list or a null element; the port
     * range admits 0, and the queue needs at least one frame.
     */
    public HttpConfig {
        allowedOrigins = List.copyOf(allowedOrigins);
        hostnames = List.copyOf(hostnames);
        allowedHosts = List.copyOf(allowedHosts);
        if (port < 0 || port > 65535) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "http.port must be an integer from 0 to 65535");
        }
        if (streamQueueFrames < 1) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid stream queue size");
        }
    }

    /** True when the listener terminates TLS itself. */
    public boolean tls() {
        // TLS depends only on a key store path, so with materialise false the password can be null
        // while this still returns true.
        return keyStore != null;
    }

    @Override
    public String toString() {
        // Prints only host, port and the TLS flag, so the key store password array and the lists
        // never appear in the string form.
        return "HttpConfig[host=" + host + ", port=" + port + ", tls=" + tls() + "]";
    }

    /** Loopback development configuration with default limits. */
    public static HttpConfig loopback(int port) {
        // Uses the same 30-minute idle, 12-hour absolute and 256-frame defaults that resolve
        // applies, with no TLS and empty origin, hostname and host lists.
        return new HttpConfig(true, "127.0.0.1", port, null, null, false, List.of(),
                Duration.ofMinutes(30), Duration.ofHours(12), 256, false, List.of(), List.of());
    }

    /** Copy with the session limits replaced. */
    public HttpConfig withSessionLimits(Duration idle, Duration absolute) {
        return new HttpConfig(enabled, host, port, keyStore, keyStorePassword, allowInsecure,
                allowedOrigins, idle, absolute, streamQueueFrames, selfSigned, hostnames, allowedHosts);
    }

    /** Copy with a replaced subscriber queue size. */
    public HttpConfig withStreamQueue(int frames) {
        // Passing fewer than 1 frame throws from the constructor, since the copy is validated like
        // any new instance.
        return new HttpConfig(enabled, host, port, keyStore, keyStorePassword, allowInsecure,
                allowedOrigins, sessionIdle, sessionAbsolute, frames, selfSigned, hostnames, allowedHosts);
    }

    /** Reads the {@code http} element of the gateway configuration file. */
    public static HttpConfig load(Path home, Map<String, String> environment) throws IOException {
        JsonNode http = GatewayJson.section(GatewayJson.read(home), "http");
        return resolve(home, http, environment, true);
    }

    /**
     * Merges environment overrides with the {@code http} section. When
     * {@code materialise} is false the password file is only named, not
     * read, and no missing certificate is generated.
     */
    public static HttpConfig resolve(Path home, JsonNode http, Map<String, String> environment,
            boolean materialise) throws IOException {
        // The listener is enabled by default; an environment value other than true in some case
        // disables it.
        boolean enabled = bool(environment.get("SCADAOPS_HTTP_ENABLED"), http.path("enabled"), true);
        String host = text(environment.get("SCADAOPS_HTTP_HOST"), http.path("host"), "127.0.0.1");
        // The port is read as text, so an environment string, a JSON string or a JSON number all
        // go through one parser; the default is 8088.
        int port = port(text(environment.get("SCADAOPS_HTTP_PORT"), http.path("port"), "8088"));
        String keyStore = text(environment.get("SCADAOPS_HTTP_TLS_KEYSTORE"),
                http.path("tls").path("keyStore"), null);
        String passwordFile = text(environment.get("SCADAOPS_HTTP_TLS_PASSWORD_FILE"),
                http.path("tls").path("keyStorePasswordFile"), null);
        boolean allowInsecure = bool(environment.get("SCADAOPS_HTTP_ALLOW_INSECURE"),
                http.path("allowInsecure"), false);
        List<String> allowedOrigins = new ArrayList<>();
        // When the origins variable is set at all, even to an empty string, it replaces the JSON
        // list entirely; entries are split on commas, stripped and blanks dropped, so a, ,b gives
        // [a, b].
        String origins = environment.get("SCADAOPS_HTTP_ALLOWED_ORIGINS");
        if (origins != null) {
            for (String origin : origins.split(",")) {
                if (!origin.isBlank()) {
                    allowedOrigins.add(origin.strip());
                }
            }
        } else {
            for (JsonNode origin : http.path("allowedOrigins")) {
                allowedOrigins.add(origin.asText());
            }
        }
        // Session lengths come only from the JSON section, with defaults of 30 minutes and 12
        // hours.
        long idleMinutes = http.path("sessionIdleMinutes").asLong(30);
        long absoluteHours = http.path("sessionAbsoluteHours").asLong(12);
        // Self-signed mode is on when SCADAOPS_HTTP_TLS equals self-signed ignoring case, or when
        // the JSON flag is true.
        boolean selfSigned = "self-signed".equalsIgnoreCase(text(environment.get("SCADAOPS_HTTP_TLS"), null, ""))
                || http.path("tls").path("selfSigned").asBoolean(false);
        List<String> hostnames = new ArrayList<>();
        String configuredNames = environment.get("SCADAOPS_HTTP_TLS_HOSTNAMES");
        if (configuredNames != null) {
            for (String name : configuredNames.split(",")) {
                if (!name.isBlank()) {
                    hostnames.add(name.strip());
                }
            }
        } else {
            for (JsonNode configured : http.path("tls").path("hostnames")) {
                hostnames.add(configured.asText());
            }
        }
        if (!wildcard(host) && !hostnames.contains(host)) {
            hostnames.add(host);
        }
        List<String> allowedHosts = new ArrayList<>();
        String configuredHosts = environment.get("SCADAOPS_HTTP_ALLOWED_HOSTS");
        if (configuredHosts != null) {
            for (String name : configuredHosts.split(",")) {
                if (!name.isBlank()) {
                    allowedHosts.add(name.strip());
                }
            }
        } else {
            for (JsonNode configured : http.path("allowedHosts")) {
                allowedHosts.add(configured.asText());
            }
        }
        Path keyStorePath = keyStore == null ? null : home.resolve(keyStore).normalize();
        char[] password = null;
        // Self-signed mode applies only without an explicit key store and uses the fixed path
        // tls/gateway.p12 under home; an explicit key store turns selfSigned off and requires a
        // password file.
        if (keyStorePath == null && selfSigned) {
            keyStorePath = home.resolve("tls").resolve("gateway.p12");
            if (materialise) {
                password = selfSignedStore(home, keyStorePath, hostnames);
            }
        } else if (keyStorePath != null) {
            selfSigned = false;
            if (passwordFile == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "http.tls.keyStorePasswordFile is required with http.tls.keyStore");
            }
            if (materialise) {
                // The password file is read as UTF-8 and stripped, so a trailing newline does not
                // become part of the password.
                password = Files.readString(home.resolve(passwordFile), StandardCharsets.UTF_8)
                        .strip().toCharArray();
            }
        }
        HttpConfig configuration = new HttpConfig(enabled, host, port, keyStorePath, password,
                allowInsecure, allowedOrigins, Duration.ofMinutes(idleMinutes),
                Duration.ofHours(absoluteHours), 256, selfSigned, hostnames, allowedHosts);
        // The bind check runs on the finished instance, once TLS and allowInsecure are both known.
        configuration.requireSafeBind();
        return configuration;
    }

    /** Generates the self-signed certificate when missing and returns its password. */
    private static char[] selfSignedStore(Path home, Path target, List<String> hostnames) throws IOException {
        Path passwordFile = home.resolve("tls").resolve("gateway.p12.password");
        char[] password = GatewayTls.password(passwordFile);
        // An existing store is reused as it is, so changed hostnames do not produce a new
        // certificate; only a missing file triggers generation, stamped with the current time.
        if (!Files.exists(target)) {
            GatewayTls.write(target, password, GatewayTls.generate(hostnames, Instant.now()));
            System.getLogger(HttpConfig.class.getName()).log(System.Logger.Level.INFO,
                    "Generated a self-signed gateway certificate at " + target);
        }
        return password;
    }

    private static int port(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "http.port must be an integer from 0 to 65535");
        }
    }

    /**
     * Verifies that plaintext is confined to loopback unless the
     * configuration explicitly allows a TLS-terminating proxy.
     */
    public void requireSafeBind() {
        // Disabled listeners, TLS listeners and listeners with allowInsecure set skip the check.
        if (!enabled || tls() || allowInsecure) {
            return;
        }
        boolean loopback;
        try {
            loopback = host.equals("localhost") || InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException ex) {
            loopback = false;
        }
        if (!loopback) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "http.host " + host
                    + " is not a loopback address: it requires TLS or allowInsecure");
        }
    }

    private static boolean wildcard(String address) {
        // Recognises the IPv4 any-address and the IPv6 one, in plain and bracketed form.
        return address.equals("0.0.0.0") || address.equals("::") || address.equals("[::]");
    }

    private static String text(String environment, JsonNode node, String fallback) {
        // A non-blank environment value wins after stripping; otherwise a JSON string or number
        // supplies the text, and a null node, a missing node, a boolean or an object gives the
        // fallback.
        if (environment != null && !environment.isBlank()) {
            return environment.strip();
        }
        return node != null && (node.isTextual() || node.isNumber()) ? node.asText() : fallback;
    }

    private static boolean bool(String environment, JsonNode node, boolean fallback) {
        if (environment != null && !environment.isBlank()) {
            // Only true in some case yields true, so yes or 1 in the environment means false; the
            // JSON node counts only if it is a real boolean.
            return environment.strip().equalsIgnoreCase("true");
        }
        return node.isBoolean() ? node.booleanValue() : fallback;
    }
}
