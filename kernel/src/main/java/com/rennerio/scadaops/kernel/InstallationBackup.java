/*
 * Moves a fixed list of installation settings between a server and a backup document. current
 * reads the settings view and keeps each carried key with its label, source, value and edit flags.
 * export turns that into a backup object. plan compares a backup object against it and sorts the
 * differences into changes and kept, and restore recomputes the plan and submits only its changes
 * through InstallationSettings.apply. Settings are read afresh at each call, so a plan reflects
 * the server at the moment it is made.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The installation-settings slice of a configuration backup. Exports the
 * carried settings, plans a restore as a dry run listing what would change,
 * and applies that plan through the ordinary settings write path.
 *
 * A key held by {@code FILE} is exported with its value, a {@code DEFAULT}
 * key is exported as null, and any other source is left out.
 */
public final class InstallationBackup {

    private InstallationBackup() { }

    /** The settings carried, by setting key. */
    public static final List<String> CARRIED = List.of(
        "health.diskWarnPercent",
        "health.diskWarnFreeBytes",
        "health.diskMinFreePercent",
        "health.diskMinFreeBytes",
        "logging.file",
        "http.allowedOrigins",
        "http.moduleUploads",
        "database.poolSize",
        "redundancy.leaseSeconds",
        "redundancy.renewSeconds",
        "redundancy.failback");

    /** The live state of one carried key. */
    record Current(String label, String source, JsonNode value,
                   boolean editable, boolean restart) { }

    /** The carried keys with their current state, as one map for both ends. */
    private static Map<String, Current> current(InstallationSettings settings)
            throws IOException {
        // Insertion order follows the view's sections and fields, and a key seen twice keeps its
        // later entry.
        var out = new LinkedHashMap<String, Current>();
        for (var section : settings.view().path("sections")) {
            for (var field : section.path("fields")) {
                var key = field.path("key").asText();
                if (!CARRIED.contains(key)) {
                    continue;
                }
                // The label falls back to the key itself, and editable and restartRequired default
                // to false when absent, so an unflagged field lands under kept in a plan.
                out.put(key, new Current(field.path("label").asText(key),
                    field.path("source").asText(),
                    field.path("value"),
                    field.path("editable").asBoolean(false),
                    field.path("restartRequired").asBoolean(false)));
            }
        }
        return out;
    }

    /**
     * The carried keys as this server holds them: a key recorded in the
     * installation file carries its value, a key at its default carries null,
     * and a key from any other source is left absent.
     *
     * @param settings this server's settings
     * @return the carried values, keyed by setting key
     */
    public static ObjectNode export(InstallationSettings settings) {
        var node = WireJson.object();
        try {
            // current builds the whole map before this loop, so a failure while reading the view
            // leaves the node empty.
            for (var entry : current(settings).entrySet()) {
                var source = entry.getValue().source();
                if (source.equals("FILE")) {
                    // The value is deep-copied, so the returned node shares no structure with the
                    // view.
                    node.set(entry.getKey(), entry.getValue().value().deepCopy());
                } else if (source.equals("DEFAULT")) {
                    // An explicit null tells a later plan to reset this key to its default.
                    node.putNull(entry.getKey());
                }
            }
        } catch (IOException | RuntimeException ex) {
            // A failed view leaves the section out rather than failing the backup.
            System.getLogger(InstallationBackup.class.getName()).log(
                System.Logger.Level.WARNING,
                "Installation settings left out of the backup", ex);
        }
        return node;
    }

    /**
     * The dry run: the carried keys whose value here differs from the backup,
     * and how each one moves. Keys this server cannot edit are listed under
     * {@code kept} with the reason.
     *
     * @param settings this server's settings
     * @param backup the exported installation section
     * @return the plan: {@code changes} and {@code kept}
     */
    public static ObjectNode plan(InstallationSettings settings, JsonNode backup) {
        var plan = WireJson.object();
        var changes = plan.putArray("changes");
        var kept = plan.putArray("kept");
        // A null, non-object or empty backup gives a plan with two empty arrays, without reading
        // the settings.
        if (backup == null || !backup.isObject() || backup.isEmpty()) {
            return plan;
        }
        Map<String, Current> here;
        try {
            here = current(settings);
        } catch (IOException ex) {
            // Only an IOException becomes UNAVAILABLE here; runtime exceptions from the view
            // propagate.
            throw new Failure(Failure.Code.UNAVAILABLE,
                "The installation settings cannot be read");
        }
        // Walking CARRIED rather than the backup fixes the output order and ignores any extra keys
        // the backup holds.
        for (String key : CARRIED) {
            // A key absent from either side is not planned.
            if (!backup.has(key) || !here.containsKey(key)) {
                continue;
            }
            var now = here.get(key);
            var wanted = backup.get(key);
            // An explicit null asks for the default.
            boolean resetToDefault = wanted.isNull();
            // For example, a backup value of 85 against a current 85.0 counts as the same through
            // equal, and a backup null against a key whose source is already DEFAULT also counts
            // as the same.
            boolean same = resetToDefault
                ? now.source().equals("DEFAULT")
                : equal(wanted, now.value());
            if (same) {
                continue;
            }
            // Non-editable keys still appear, under kept, so the dry run shows what a restore will
            // not touch.
            var item = (now.editable() ? changes : kept).addObject();
            item.put("key", key);
            item.put("label", now.label());
            item.set("from", now.value().deepCopy());
            item.set("to", wanted.deepCopy());
            item.put("restartRequired", now.restart());
            if (!now.editable()) {
                // The source name, lowercased, completes the reason text.
                item.put("reason",
                    "Set by this server's " + now.source().toLowerCase());
            }
        }
        return plan;
    }

    /**
     * Applies the plan's changes through the ordinary write path with
     * warnings acknowledged.
     *
     * @param settings this server's settings
     * @param backup the exported installation section
     * @param probes the apply-time probes
     * @param actor the operator applying the backup
     * @param actorName the actor's name
     * @return the result — {@code restartRequired} and the keys changed
     * @throws IOException if the installation file cannot be written
     */
    public static ObjectNode restore(InstallationSettings settings, JsonNode backup,
                                     InstallationPreflight.Probes probes,
                                     UUID actor, String actorName) throws IOException {
        // Planning again here means only keys that still differ and are editable get written; kept
        // entries never are.
        var baseRevision = settings.revision();
        var plan = plan(settings, backup);
        var result = WireJson.object();
        var changed = result.putArray("changed");
        result.put("restartRequired", false);
        if (plan.path("changes").isEmpty()) {
            // With nothing to change, this returns before calling apply.
            return result;
        }
        var body = WireJson.object();
        // The write is checked against the revision read before the plan.
        body.put("baseRevision", baseRevision);
        body.put("acknowledgeWarnings", true);
        var values = body.putObject("changes");
        for (var change : plan.path("changes")) {
            // A null taken from the backup is passed on as null.
            values.set(change.path("key").asText(), change.path("to").deepCopy());
            // changed lists the keys as submitted and is filled before apply, whose exceptions
            // propagate to the caller.
            changed.add(change.path("key").asText());
        }
        var applied = settings.apply(body, probes, actor, actorName);
        // Only restartRequired is read from apply's answer, and it defaults to false.
        result.put("restartRequired", applied.path("restartRequired").asBoolean(false));
        return result;
    }

    private static boolean equal(JsonNode a, JsonNode b) {
        // Numbers compare by value, not representation.
        if (a.isNumber() && b.isNumber()) {
            // The decimalValue comparison uses compareTo, which ignores scale where
            // BigDecimal.equals would not, so 5 and 5.0 match.
            return a.decimalValue().compareTo(b.decimalValue()) == 0;
        }
        // Everything else compares structurally, so the text 5 and the number 5 differ.
        return a.equals(b);
    }
}
