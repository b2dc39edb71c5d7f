/*
 * Registers one POST route that asks the backend to generate SQL queries for the entity named by
 * the path id. The id is parsed with UUID.fromString, which throws IllegalArgumentException on
 * malformed text, and authed is called here without a permission argument.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.WebBackend;

import io.javalin.config.RoutesConfig;

import java.util.UUID;

final class EntityRoutes {
    private final WebBackend backend;

    EntityRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig routes, String prefix, HttpServer server) {
        routes.post(prefix + "/sql/entities/{id}/queries",
                server.authed(request -> backend.generateEntityQueries(request.invocation(),
                        UUID.fromString(request.http().pathParam("id")))));
    }
}
