/*
 * Serves the UI module catalogue and the module asset files to logged-in browser sessions. The
 * list route goes through the server's authed wrapper. The asset route checks the session itself,
 * then asks the backend's module store for bytes by module id, digest and path.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

/** Content-addressed trusted-host UI asset delivery for authenticated sessions. */
final class UiModuleRoutes {

    static final String PATH = "/ui/modules";
    private final WebBackend backend;

    UiModuleRoutes(WebBackend backend) {
        this.backend = backend;
    }

    /**
     * Both routes are mounted under the same version prefix, so PATH and the literal asset pattern
     * must stay in step.
     */
    void register(RoutesConfig routes, String version, HttpServer server) {
        routes.get(version + PATH, server.authed(request -> list()));
        // The trailing asset path may contain slashes.
        routes.get(version + "/ui/modules/{moduleId}/{digest}/<path>",
                ctx -> asset(ctx, server));
    }

    Object list() {
        ArrayNode array = WireJson.array();
        var modules = backend.uiModules();
        // When there is no module store, the catalogue is empty rather than an error.
        if (modules == null) {
            return array;
        }
        for (var item : modules.list()) {
            ObjectNode node = array.addObject();
            node.put("moduleId", item.moduleId());
            node.put("version", item.version());
            node.put("digest", item.digest().hex());
            node.put("entrypoint", item.entrypoint());
            node.put("url", item.url());
            node.put("hostApi", item.hostApi());
            // Every entry reports the same fixed trust level.
            node.put("trust", "trusted-host");
        }
        return array;
    }

    private void asset(Context ctx, HttpServer server) {
        HttpServer.headers(ctx);
        try (HttpServer.Caller caller = server.caller(ctx, HttpServer.REQUEST_DEADLINE, false)) {
            // The session is checked before the module store is touched, so an unauthenticated
            // request learns nothing about which assets exist.
            if (!caller.web().session().open()) {
                throw new HttpServer.Unauthenticated();
            }
            var modules = backend.uiModules();
            if (modules == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "No such module asset");
            }
            var asset = modules.asset(ctx.pathParam("moduleId"), ctx.pathParam("digest"),
                    ctx.pathParam("path"));
            // 31536000 seconds is 365 days. The path names the digest, so a changed asset gets a
            // new URL, and private keeps shared caches from storing the response.
            ctx.header("Cache-Control", "private, max-age=31536000, immutable");
            ctx.header("X-Content-Type-Options", "nosniff");
            // An SVG opened on its own is a page: sandboxed, its scripts cannot run in the shell's
            // origin.
            if (asset.contentType().equals("image/svg+xml")) ctx.header("Content-Security-Policy",
                    HttpServer.INLINE_POLICY);
            ctx.contentType(asset.contentType());
            ctx.result(asset.bytes());
        } catch (Exception exception) {
            server.fail(ctx, exception);
        }
    }
}
