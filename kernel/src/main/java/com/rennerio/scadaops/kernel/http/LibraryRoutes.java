/*
 * Maps the definition-library and project-library HTTP endpoints onto the `ViewLibraries` service
 * from `WebBackend`, with every handler wrapped by `server.authed`. Each handler pulls path
 * parameters, query parameters or JSON body fields from the request and passes them to the service
 * together with `request.invocation()`. Release content and exported bundles pass through
 * `screened` before they are returned. Identifiers from the path or body are parsed by `uuid`,
 * which turns a malformed or absent value into a `Failure`.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.ViewLibraries;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.util.UUID;

/**
 * Definition-library HTTP surface: release lifecycle, bundle transfer, and project consumption.
 * Release content and release bundles are screened for the caller before they are returned.
 */
final class LibraryRoutes {

    private final WebBackend backend;
    private final HttpServer server;

    LibraryRoutes(WebBackend backend, HttpServer server) {
        this.backend = backend;
        this.server = server;
    }

    /**
     * `api` is a plain prefix, so with `api` "/api" the first route becomes "/api/libraries".
     */
    void register(RoutesConfig routes, String api) {
        routes.get(api + "/libraries", server.authed(this::list));
        routes.post(api + "/libraries/import", server.authed(this::importBundle));
        routes.get(api + "/libraries/{id}", server.authed(this::detail));
        routes.post(api + "/libraries/{id}/releases", server.authed(this::release));
        routes.get(api + "/libraries/{id}/releases/{version}", server.authed(this::releaseContent));
        routes.delete(api + "/libraries/{id}/releases/{version}", server.authed(this::remove));
        routes.get(api + "/libraries/{id}/releases/{version}/bundle", server.authed(this::bundle));
        routes.get(api + "/projects/{id}/libraries", server.authed(this::projectLibraries));
        routes.post(api + "/projects/{id}/libraries/impact", server.authed(this::impact));
    }

    private Object list(HttpServer.Request request) {
        return backend.libraries().list(request.invocation());
    }

    private Object detail(HttpServer.Request request) {
        return backend.libraries().detail(request.invocation(), id(request));
    }

    private Object release(HttpServer.Request request) {
        JsonNode body = request.body();
        // `asText(null)` yields null when "version" is missing or JSON null, and the text form of
        // any other value, so a numeric 2 arrives as "2".
        String version = body.path("version").asText(null);
        // Unlike version, notes are kept only when textual, so a numeric "notes" becomes null.
        String notes = body.path("notes").isTextual() ? body.path("notes").textValue() : null;
        // The release is attributed to no one (null) when the backend finds no user for the
        // session.
        String releasedBy = backend.user(request.web().user).map(u -> u.username()).orElse(null);
        ViewLibraries libraries = backend.libraries();
        return libraries.full(libraries.release(request.invocation(), id(request), version, notes, releasedBy));
    }

    private Object releaseContent(HttpServer.Request request) {
        ViewLibraries libraries = backend.libraries();
        String version = request.http().pathParam("version");
        // An empty lookup becomes a NOT_FOUND `Failure` before screening, so `screened` never sees
        // a missing document.
        return screened(request, libraries.release(request.invocation(), id(request), version)
                .map(libraries::full)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Release not found")));
    }

    private Object remove(HttpServer.Request request) {
        backend.libraries().remove(request.invocation(), id(request), request.http().pathParam("version"));
        // This body is built only after `remove` returns without throwing, so "removed" is always
        // true.
        ObjectNode result = WireJson.object();
        result.put("removed", true);
        return result;
    }

    private Object bundle(HttpServer.Request request) {
        return screened(request, backend.libraries().exportBundle(request.invocation(), id(request),
                request.http().pathParam("version")));
    }

    /**
     * The screen edits the document in place and the same instance is returned; when `forCaller`
     * yields null the document goes out unchanged.
     */
    private ObjectNode screened(HttpServer.Request request, ObjectNode document) {
        DefinitionScreen screen = DefinitionScreen.forCaller(backend, request.invocation());
        if (screen != null) {
            screen.screen(document);
        }
        return document;
    }

    private Object importBundle(HttpServer.Request request) {
        // Only a case-insensitive "true" enables a dry run; a missing parameter gives null, which
        // `equalsIgnoreCase` treats as false, so the import is applied.
        boolean dryRun = "true".equalsIgnoreCase(request.http().queryParam("dryRun"));
        if (!dryRun) {
            // Only an import that is actually applied needs edit rights; a dry run does not.
            backend.resources().authorizeEdit(request.invocation());
        }
        return backend.libraries().importBundle(request.invocation(), request.body(), dryRun);
    }

    private Object projectLibraries(HttpServer.Request request) {
        return backend.libraries().projectLibraries(request.invocation(), id(request));
    }

    private Object impact(HttpServer.Request request) {
        JsonNode body = request.body();
        // A missing "libraryId" reaches `uuid` as null and fails as "Not a UUID: null".
        UUID libraryId = uuid(body.path("libraryId").asText(null));
        String candidate = body.path("version").asText(null);
        return backend.libraries().impact(request.invocation(), id(request), libraryId, candidate);
    }

    private static UUID id(HttpServer.Request request) {
        return uuid(request.http().pathParam("id"));
    }

    private static UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException | NullPointerException badUuid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Not a UUID: " + value);
        }
    }
}
