/*
 * Exposes tag bundle export and the bundle and Ignition import endpoints, each a thin wrapper that
 * parses the body and delegates to kernel import or export code. Export builds a TagBundles
 * instance per request and lets the Hidden hook name the type ids to leave out. It then encodes
 * the bundle and hands the types and instances parts to the Screen hook. The two Ignition imports
 * go through inSession, which switches to the MigrationIdentities supplier when the body names a
 * session.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.TagBundleImport;
import com.rennerio.scadaops.kernel.TagBundles;
import com.rennerio.scadaops.kernel.ignition.IgnitionProjectImport;
import com.rennerio.scadaops.kernel.ignition.IgnitionTagImport;
import com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities;
import com.rennerio.scadaops.sdk.Invocation;

import io.javalin.config.RoutesConfig;

import java.time.Clock;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/** Tag bundle export and import, and Ignition tag and project imports. */
final class TagBundleRoutes {

    private final ResourceAdministration administration;
    private final Clock clock;
    /**
     * Resolved on each session import rather than at construction.
     */
    private final Supplier<MigrationIdentities> sessions;

    TagBundleRoutes(
            ResourceAdministration administration,
            Clock clock,
            Supplier<MigrationIdentities> sessions) {
        // Nothing hidden and no screening by default.
        this(administration, clock, sessions, (invocation, tags) -> Set.of(), (invocation, part) -> {});
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        r.post(v1 + "/tags/export", server.authed(this::export));
        r.post(v1 + "/tags/import", server.authed(this::importBundle));
        // Both Ignition importers are built once at registration and reused for every request.
        var ignition = IgnitionTagImport.over(administration);
        r.post(v1 + "/tags/import/ignition", server.authed(q ->
                inSession(q, () -> ignition.run(q.invocation(), q.body()))));
        var project = IgnitionProjectImport.over(administration);
        r.post(v1 + "/projects/import/ignition", server.authed(q ->
                inSession(q, () -> project.run(q.invocation(), q.body()))));
    }

    /**
     * Runs the import inside the migration identity session named by
     * {@code sessionId} when one is given, else as a plain import.
     */
    private Object inSession(HttpServer.Request q, Supplier<Object> plain) {
        JsonNode raw = q.body().path("sessionId");
        // An explicit JSON null counts the same as an absent sessionId. Any other value must parse
        // as a UUID, or the request fails before any import runs.
        if (raw.isMissingNode() || raw.isNull()) {
            return plain.get();
        }
        UUID sessionId = uuid(raw, "sessionId");
        return sessions.get().importInSession(q.invocation(), sessionId, q.body());
    }

    private Object export(HttpServer.Request q) {
        TagBundles.ExportRequest request = exportRequest(q.body());
        // Ids hidden from the caller are left out; the encoded parts are then screened.
        TagBundles.Bundle bundle = new TagBundles(administration, clock)
                .export(q.invocation(), request, ids -> Set.copyOf(hidden.of(q.invocation(), ids)));
        ObjectNode body = TagBundles.encode(bundle);
        // Only the types and instances fields are screened, and only when they are present and not
        // JSON null.
        for (String field : new String[] {"types", "instances"}) {
            if (body.hasNonNull(field)) {
                screen.apply(q.invocation(), body.get(field));
            }
        }
        return body;
    }

    /** Which of the given ids are hidden from the caller. */
    interface Hidden {
        Set<UUID> of(Invocation invocation, Collection<UUID> typeIds);
    }

    /**
     * Called with the encoded types and instances nodes of an export, after encoding and before
     * the body is returned.
     */
    interface Screen {
        void apply(Invocation invocation, JsonNode nodes);
    }

    private final Hidden hidden;
    private final Screen screen;

    TagBundleRoutes(
            ResourceAdministration administration,
            Clock clock,
            Supplier<MigrationIdentities> sessions,
            Hidden hidden,
            Screen screen) {
        // Every dependency is required; a null argument fails here with NullPointerException.
        this.administration = Objects.requireNonNull(administration);
        this.clock = Objects.requireNonNull(clock);
        this.sessions = Objects.requireNonNull(sessions);
        this.hidden = Objects.requireNonNull(hidden);
        this.screen = Objects.requireNonNull(screen);
    }

    private Object importBundle(HttpServer.Request q) {
        TagBundleImport.Request request = TagBundleImport.parse(q.body());
        return TagBundleImport.encode(
                TagBundleImport.run(administration, q.invocation(), request));
    }

    /** Reads an export request; providerId is required. */
    static TagBundles.ExportRequest exportRequest(JsonNode body) {
        // Non-object bodies, including arrays, are rejected before any field is read.
        if (!body.isObject()) {
            throw WireJson.invalid("An export request object is required");
        }
        UUID provider = uuid(body.path("providerId"), "providerId");
        if (provider == null) {
            throw WireJson.invalid("providerId is required");
        }
        // folderId may be absent. includeTypes and includeGroups default to true when missing, so
        // a body holding only providerId exports both types and groups.
        return new TagBundles.ExportRequest(
                provider,
                uuid(body.path("folderId"), "folderId"),
                body.path("includeTypes").asBoolean(true),
                body.path("includeGroups").asBoolean(true));
    }

    private static UUID uuid(JsonNode node, String field) {
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }
        try {
            // asText on a non-text node, such as a number, yields its textual form, which then
            // fails UUID parsing with the field's own message.
            return UUID.fromString(node.asText());
        } catch (IllegalArgumentException e) {
            throw WireJson.invalid(field + " must be a UUID");
        }
    }
}
