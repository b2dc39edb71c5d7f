/*
 * Exposes website licence status, trial start and reset, reporting consent, licence request
 * export, licence import and a check, all as authenticated routes. Each handler first obtains the
 * licence service through service, which authorizes the caller for entitlement edits and marks the
 * response uncacheable. Most handlers then return the service's string map as a flat JSON object.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.entitlements.WebsiteLicense;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.util.Map;

/** Website product-licence, trial, and export/import management. */
final class WebsiteLicenseRoutes {

    private final WebBackend backend;

    WebsiteLicenseRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig routes, String version, HttpServer server) {
        String path = version + "/entitlements/website";
        routes.get(path, server.authed(request -> wire(service(request).status())));
        // start and reset differ only in the flag passed to startTrial.
        routes.post(path + "/trial/start", server.authed(request -> wire(service(request).startTrial(false))));
        routes.post(path + "/trial/reset", server.authed(request -> wire(service(request).startTrial(true))));
        // Only a JSON boolean consent is accepted; a missing body, a missing field or any other
        // type fails as invalid configuration.
        routes.post(path + "/trial/reporting", server.authed(request -> {
            WebsiteLicense license = service(request);
            JsonNode consent = request.body() == null ? null : request.body().get("consent");
            if (consent != null && consent.isBoolean()) {
                return wire(license.reportingConsent(consent.booleanValue()));
            }
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A reporting consent choice is required");
        }));
        // The export request result is returned as the service gives it, without going through
        // wire.
        routes.post(path + "/request", server.authed(request -> service(request).exportRequest()));
        // install receives the raw HTTP body, not the parsed JSON body.
        routes.post(path + "/import", server.authed(request -> wire(service(request).install(request.http().body()))));
        routes.post(path + "/check", server.authed(request -> wire(service(request).check())));
    }

    private static ObjectNode wire(Map<String, String> values) {
        ObjectNode result = WireJson.object();
        values.forEach(result::put);
        return result;
    }

    private WebsiteLicense service(HttpServer.Request request) {
        // Authorization runs before the no-store header is set and before the service lookup, so a
        // refused caller gets no licence data.
        backend.authorizeEntitlementsEdit(request.invocation());
        request.http().header("Cache-Control", "no-store");
        return backend.entitlements().websiteLicense();
    }
}
