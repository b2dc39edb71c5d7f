/*
 * Serves the installation settings at /system/installation: reading them, a dry-run validation and
 * applying them, each handed to the backend with the caller's invocation. Validate and apply also
 * receive probes that let the preflight check the listener address, ping the configuration
 * database and read disk space. Refusals from apply are turned into API refusals carrying a status
 * and details.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.InstallationPreflight;
import com.rennerio.scadaops.kernel.InstallationSettings;
import com.rennerio.scadaops.kernel.WebBackend;

import io.javalin.config.RoutesConfig;

/**
 * The installation configuration endpoints: view, dry-run validation
 * and apply.
 */
final class InstallationRoutes {

    private final WebBackend backend;
    // Read by the listener probe: where the listener answers.
    private final HttpConfig config;
    /**
     * Read each time listener() is called, not when the routes are built.
     */
    private final java.util.function.IntSupplier port;

    InstallationRoutes(WebBackend backend, HttpConfig config,
                       java.util.function.IntSupplier port) {
        this.backend = backend;
        this.config = config;
        this.port = port;
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/system/installation", server.authed(this::view));
        r.post(v1 + "/system/installation/validate", server.authed(this::validate));
        r.put(v1 + "/system/installation", server.authed(this::apply));
    }

    private Object view(HttpServer.Request q) throws java.io.IOException {
        return backend.installation(q.invocation());
    }

    private Object validate(HttpServer.Request q) throws java.io.IOException {
        return backend.validateInstallation(q.invocation(), q.body(), probes());
    }

    private Object apply(HttpServer.Request q) throws java.io.IOException {
        try {
            return backend.applyInstallation(q.invocation(), q.body(), probes());
        } catch (InstallationSettings.Stale stale) {
            // A stale revision answers 409 and returns the revision in the details.
            throw new ApiRefusal(409, "CONFLICT", stale.getMessage(),
                    java.util.Map.of("revision", stale.revision()));
        } catch (InstallationSettings.Refused refused) {
            // INVALID_SETTINGS answers 400 and any other refusal code 409; both carry the
            // validation result in the details.
            int status = refused.code().equals("INVALID_SETTINGS") ? 400 : 409;
            ObjectNode details = WireJson.object();
            details.set("validation", refused.validation());
            throw new ApiRefusal(status, refused.code(), refused.getMessage(),
                    java.util.Map.of(), details);
        }
    }

    InstallationPreflight.Probes probes() {
        // The settings are fetched once, when the probes are built; disk() reads the file store of
        // the home path they name.
        InstallationSettings home = backend.installationSettings();
        return new InstallationPreflight.Probes() {
            @Override
            public InstallationPreflight.Listener listener() {
                return new InstallationPreflight.Listener(config.host(), port.getAsInt());
            }

            @Override
            public void pingDatabase() throws Exception {
                backend.pingConfigurationDatabase();
            }

            @Override
            public long[] disk() throws java.io.IOException {
                java.nio.file.FileStore store = java.nio.file.Files.getFileStore(
                        home.homePath());
                // Usable bytes first, then total bytes.
                return new long[] {store.getUsableSpace(), store.getTotalSpace()};
            }
        };
    }
}
