/*
 * Builds the diagnostics panel for one gateway listed in the inventory. The local gateway is
 * answered from the local supplier. A remote gateway is found among the current link sources by
 * its link id and, only when its link is connected, asked through fetch. The reply is checked with
 * SiteDiagnostics.verify against that link's peer fingerprint. Every outcome has the same field
 * set: head writes the identity and fetch time, then either answer fills the report or error fills
 * empty collections and a message.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.time.Clock;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

/**
 * What one site reports about itself. The local gateway is answered from the
 * running process; a remote site is asked over its connected link, and its
 * answer is verified against the link's peer fingerprint before it is shown.
 */
public final class FleetDiagnostics {

    private static final System.Logger LOG = System.getLogger(FleetDiagnostics.class.getName());

    private final Clock clock;
    private final FleetInventory inventory;
    private final java.util.function.Supplier<Collection<FleetInventory.Source>> sources;
    /**
     * Supplies the running process's own report, used for the gateway the inventory marks local.
     */
    private final java.util.function.Supplier<ObjectNode> local;
    /**
     * Given a link id, returns the raw diagnostics envelope; it may throw, and remote turns a
     * RuntimeException into an error panel.
     */
    private final java.util.function.Function<UUID, JsonNode> fetch;

    /**
     * @param fetch from a link, the diagnostics envelope the site answered with.
     *              The reply is verified before it leaves here.
     */
    public FleetDiagnostics(Clock clock,
                            FleetInventory inventory,
                            java.util.function.Supplier<Collection<FleetInventory.Source>> sources,
                            java.util.function.Supplier<ObjectNode> local,
                            java.util.function.Function<UUID, JsonNode> fetch) {
        this.clock = Objects.requireNonNull(clock);
        this.inventory = Objects.requireNonNull(inventory);
        this.sources = Objects.requireNonNull(sources);
        this.local = Objects.requireNonNull(local);
        this.fetch = Objects.requireNonNull(fetch);
    }

    /**
     * The diagnostics of the gateway {@code id}, answering with an explicit error
     * rather than fetching when the gateway has no connected link.
     */
    public ObjectNode diagnostics(String id) {
        // A gateway id the inventory does not know is reported as NOT_FOUND rather than as an
        // error panel.
        ObjectNode entry = inventory.entry(id).orElseThrow(() ->
                new Failure(Failure.Code.NOT_FOUND, "Gateway not in the inventory"));
        if (entry.path("local").asBoolean()) {
            return answer(entry, local.get());
        }
        // A remote entry must carry a link id in UUID form; UUID.fromString throws on any other
        // text.
        UUID linkId = UUID.fromString(entry.path("linkId").asText());
        java.util.Optional<FleetInventory.Source> source = source(linkId);
        // An absent or disconnected link returns the error panel without calling fetch, so no
        // request is attempted on a link known to be down.
        if (source.isEmpty() || !source.get().connected()) {
            return error(entry, "The site cannot be asked now: its gateway link is not connected.");
        }
        // Diagnostics are fetched live, on demand, over the connected link.
        return remote(entry, source.get());
    }

    private java.util.Optional<FleetInventory.Source> source(UUID linkId) {
        for (FleetInventory.Source source : sources.get()) {
            if (source.linkId().equals(linkId)) {
                return java.util.Optional.of(source);
            }
        }
        return java.util.Optional.empty();
    }

    private ObjectNode remote(ObjectNode entry, FleetInventory.Source source) {
        JsonNode envelope;
        try {
            envelope = fetch.apply(source.linkId());
        } catch (RuntimeException ex) {
            // The gateway is connected but did not answer: that is a fact about
            // the site, said about the site below.
            LOG.log(System.Logger.Level.WARNING,
                    "Diagnostics of " + source.name() + " not read", ex);
            return error(entry, "The site did not answer: " + safeMessage(ex));
        }
        // The envelope is shown only if it verifies against the fingerprint of the same link it
        // was fetched from.
        SiteReport.Verified verified = SiteDiagnostics.verify(envelope, source.peerFingerprint());
        if (!verified.ok()) {
            // An answer is not trusted until it verifies; log why it was refused.
            LOG.log(System.Logger.Level.WARNING,
                    "Diagnostics of " + source.name() + " refused: " + verified.error());
            return error(entry, "The site's answer was refused: " + verified.error());
        }
        return answer(entry, verified.report());
    }

    private static String safeMessage(RuntimeException ex) {
        String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
        // Caps the message at 200 characters: a 250-character message becomes its first 200
        // characters followed by an ellipsis. A message-less exception is shown by its simple
        // class name.
        return message.length() > 200 ? message.substring(0, 200) + "\u2026" : message;
    }

    private ObjectNode answer(ObjectNode entry, JsonNode report) {
        ObjectNode node = head(entry);
        node.put("reportedAt", report.path("reportedAt").asText(null));
        // A verified or local report was read on this call, so its freshness is always LIVE,
        // whatever the inventory entry says.
        node.put("freshness", FleetInventory.Freshness.LIVE.name());
        node.put("healthStatus", report.path("healthStatus").asText("UNKNOWN"));
        // Deep copies keep the returned panel from sharing mutable nodes with the report it was
        // built from.
        node.set("checks", report.path("checks").deepCopy());
        node.set("modules", report.path("modules").deepCopy());
        node.set("recentLog", report.path("recentLog").deepCopy());
        node.putNull("error");
        return node;
    }

    private ObjectNode error(ObjectNode entry, String message) {
        ObjectNode node = head(entry);
        // The same fields as an answer, so the panel paints one shape: what was
        // seen, what could not be seen, and when.
        node.putNull("reportedAt");
        // No report was read, so the panel keeps the freshness the inventory already holds for the
        // gateway.
        node.put("freshness", entry.path("freshness").asText());
        node.putNull("healthStatus");
        node.putArray("checks");
        node.putArray("modules");
        node.putArray("recentLog");
        node.put("error", message);
        return node;
    }

    private ObjectNode head(ObjectNode entry) {
        ObjectNode node = WireJson.object();
        boolean local = entry.path("local").asBoolean();
        // The local gateway is addressed by its gateway id, a remote one by its link id.
        String id = local ? entry.path("gatewayId").asText()
                : entry.path("linkId").asText();
        node.put("id", id);
        node.set("gatewayId", entry.path("gatewayId").deepCopy());
        String name = entry.path("name").asText(null);
        // Uses the gateway's name when present, otherwise its link name, otherwise an empty
        // string.
        node.put("name", name != null ? name : entry.path("linkName").asText(""));
        node.put("local", local);
        node.set("linkState", entry.path("linkState").deepCopy());
        // fetchedAt is the moment this panel was built, which on an error differs from any report
        // time.
        node.put("fetchedAt", clock.instant().toString());
        return node;
    }
}
