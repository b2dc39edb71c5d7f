/*
 * Blanks connection secrets in resource envelopes before they are sent. screened() tells whether a
 * type is covered, and screen() then edits the envelope body in place. For an OPC UA server,
 * screen() first swaps a present users array for an empty one. It then walks the whole body,
 * nulling each jdbcUrl and the user in the same object.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Set;

/**
 * The connection-credential screen: it clears database coordinates ({@code jdbcUrl}
 * and the {@code user} beside it) at any depth, and empties the {@code users} array
 * of an OPC UA server.
 */
final class ConnectionScreen {

    /**
     * Besides the database-bearing types, this includes the OPC UA server, so screened() is true
     * for it as well.
     */
    static final Set<NamespacedId> TYPES = Set.of(
            new NamespacedId("com.rennerio.scadaops.sql/datasource"),
            new NamespacedId("com.rennerio.scadaops.history/store"),
            new NamespacedId("com.rennerio.scadaops.pipelines/pipeline"),
            new NamespacedId("com.rennerio.scadaops.opcua/server"));

    private static final NamespacedId OPCUA_SERVER =
            new NamespacedId("com.rennerio.scadaops.opcua/server");

    private ConnectionScreen() {}

    static boolean screened(NamespacedId type) {
        return TYPES.contains(type);
    }

    /** Screen a resource envelope in place. */
    static void screen(NamespacedId type, JsonNode resource) {
        JsonNode body = resource.path("body");
        if (!body.isObject()) {
            return;
        }
        // users is replaced only when the key exists, so a body without it gains no empty array.
        if (OPCUA_SERVER.equals(type) && body.has("users")) {
            ((ObjectNode) body).putArray("users"); // cleared but present
        }
        hideDatabases(body);
    }

    /** Remove database coordinates (a {@code jdbcUrl} key and its {@code user}), to any depth. */
    static void hideDatabases(JsonNode node) {
        // user is nulled only beside a jdbcUrl: {"jdbcUrl":"x","user":"u"} becomes two nulls,
        // while a lone {"user":"u"} is left as it is. Children are walked after nulling, and null
        // nodes pass through unchanged.
        if (node instanceof ObjectNode object) {
            if (object.has("jdbcUrl")) {
                object.putNull("jdbcUrl");
                if (object.has("user")) {
                    object.putNull("user");
                }
            }
            object.elements().forEachRemaining(ConnectionScreen::hideDatabases);
        } else if (node instanceof ArrayNode array) {
            array.elements().forEachRemaining(ConnectionScreen::hideDatabases);
        }
    }
}
