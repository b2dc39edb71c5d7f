/*
 * Runs an Ignition tag import from start to finish: it checks edit rights, parses the request,
 * checks that the optional script project exists, reads the target namespace, translates the
 * export, hands the bundle to the tag bundle import, and builds one JSON response. Every call to
 * the live service goes through the IgnitionTarget field, so the order in run matters. The
 * namespace is read before translation, and event scripts are written only after the report says
 * the tags applied. A translation with any errored node is sent to the engine as a dry run.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.ProjectBundles;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.TagBundleImport;
import com.rennerio.scadaops.kernel.TagBundles;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Translates an Ignition {@code tags.json} export and commits it as plain
 * tag resources through the administration.
 */
public final class IgnitionTagImport {

    private static final System.Logger LOG = System.getLogger(IgnitionTagImport.class.getName());
    /**
     * All outside calls go through this field; the package-private constructor accepts any
     * IgnitionTarget, while over supplies the administration-backed one.
     */
    private final IgnitionTarget target;

    IgnitionTagImport(IgnitionTarget target) {
        this.target = Objects.requireNonNull(target);
    }

    /** Build the importer over the resource administration. */
    public static IgnitionTagImport over(ResourceAdministration administration) {
        return new IgnitionTagImport(new AdministrationTarget(administration));
    }

    /**
     * Translate the export in {@code body} and import it. The import only
     * plans when the request is a dry run or the translation has errors.
     */
    public ObjectNode run(Invocation invocation, JsonNode body) {
        // Authorization comes first, so a caller without edit rights fails before the body is
        // parsed or the namespace is read.
        target.authorizeEdit(invocation);
        IgnitionImportRequest request = IgnitionImportRequest.parse(body);
        // The project is checked before translation and import, so a missing project throws
        // NOT_FOUND before any tag is planned or written.
        requireProject(invocation, request.scriptProjectId());
        IgnitionTarget.Namespace namespace = target.namespace(invocation,
                request.providerId(), request.folderId());
        IgnitionTranslator.Translation translation =
                IgnitionTranslator.translate(request, namespace);
        // A translation error forces a plan: a request with dryRun false but one errored node
        // still reaches the engine with dryRun true.
        boolean dryRun = request.dryRun() || translation.errors();
        TagBundleImport.Report report = target.importBundle(invocation,
                new TagBundleImport.Request(translation.bundle(), request.providerId(),
                        request.folderId(), TagBundleImport.Ids.NEW,
                        request.conflicts(), dryRun));
        LOG.log(System.Logger.Level.INFO,
                "Ignition tag import into {0}: {1} nodes, {2} resources, applied {3}",
                request.providerId(), translation.nodes().size(),
                translation.bundle().size(), report.applied());
        // The response's dryRun field echoes the request, not the forced flag; the applied field,
        // read from the report, shows whether anything was committed.
        ObjectNode out = encode(request.dryRun(), translation, report);
        out.set("scripts", scripts(invocation, translation.scripts(), report));
        return out;
    }

    /** The project to file event scripts into must exist before they are written. */
    private void requireProject(Invocation invocation, UUID projectId) {
        // Without a project there is nothing to check; the translator collects event scripts only
        // when a project id is given.
        if (projectId == null) {
            return;
        }
        // The check is by id: the ids of existing project resources are searched, and their names
        // are ignored.
        if (!target.named(invocation, ProjectBundles.PROJECT).containsValue(projectId)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Script project not found");
        }
    }

    /**
     * Account for the tag event scripts, writing them when the tags applied.
     * Every one is reported with the tag it runs on.
     */
    ArrayNode scripts(Invocation invocation, List<TagEventScripts.Script> scripts,
            TagBundleImport.Report report) {
        // The public form always allows writing; the four-argument form with write false only
        // reports.
        return scripts(invocation, scripts, report, true);
    }

    ArrayNode scripts(Invocation invocation, List<TagEventScripts.Script> scripts,
            TagBundleImport.Report report, boolean write) {
        // Writing needs every condition at once: writing is allowed, the report says applied and
        // it was not a dry run, and there is at least one script, so an empty batch is never sent.
        boolean apply = write && report.applied() && !report.dryRun() && !scripts.isEmpty();
        ResourceAdministration.BatchOutcome batch = apply ? write(invocation, scripts) : null;
        ArrayNode out = WireJson.array();
        for (int n = 0; n < scripts.size(); n++) {
            TagEventScripts.Script script = scripts.get(n);
            // Results are paired with scripts by position, which works because write() builds its
            // requests in list order; a result list shorter than the scripts leaves the later
            // scripts without a message.
            String error = batch != null && n < batch.results().size()
                    ? batch.results().get(n).message() : null;
            // Failure is judged on the whole batch: if it did not commit, every script reads
            // UNSUPPORTED, even one whose own result has no message.
            boolean failed = batch != null && !batch.committed();
            ObjectNode item = out.addObject();
            item.put("name", script.body().path("name").asText());
            item.put("path", script.exportPath());
            item.put("event", script.eventId());
            // A script that was never written because of a dry run or unapplied tags still reads
            // CONVERTED; only a rejected batch changes the outcome.
            item.put("outcome", failed ? "UNSUPPORTED" : "CONVERTED");
            ArrayNode notes = item.putArray("notes");
            notes.add("runs when " + script.tagPath() + " changes");
            // No batch means no write was attempted; a dry run takes precedence as the reason,
            // otherwise the write flag tells whether the tags or the project failed to apply.
            if (batch == null) {
                notes.add(report.dryRun() ? "planned: a dry run creates nothing"
                        : write ? "not created: the tags did not apply"
                                : "not created: the project did not apply");
            }
            if (failed) {
                notes.add("error: " + (error == null ? "the script batch was rejected" : error));
            }
            // A scriptId is returned only when the batch committed, so a caller never gets an id
            // that was not written.
            if (batch != null && batch.committed()) {
                item.put("scriptId", script.id().toString());
            } else {
                item.putNull("scriptId");
            }
        }
        return out;
    }

    /** Write the event scripts as one batch against the imported tags. */
    private ResourceAdministration.BatchOutcome write(
            Invocation invocation, List<TagEventScripts.Script> scripts) {
        // One request per script, in list order; scripts() relies on this order to match results
        // by index.
        List<ResourceAdministration.WriteRequest> writes = new ArrayList<>();
        for (TagEventScripts.Script script : scripts) {
            // Each body is serialized and passed through CanonicalJson.canonicalObject before it
            // is stored under the script's own id.
            writes.add(new ResourceAdministration.WriteRequest(script.id(),
                    AdministrationTarget.SCRIPT, null, null,
                    CanonicalJson.canonicalObject(
                            script.body().toString())));
        }
        ResourceAdministration.BatchOutcome batch = target.write(invocation, writes);
        // The tags are already committed when this runs, so a rejected batch leaves tags without
        // their scripts; the failure is logged and reported per script, not thrown.
        if (!batch.committed()) {
            LOG.log(System.Logger.Level.WARNING,
                    "Ignition tag import: the tags applied, the event scripts did not");
        }
        return batch;
    }

    /** The per-node account and the engine's report, one document. */
    static ObjectNode encode(boolean dryRun, IgnitionTranslator.Translation translation,
            TagBundleImport.Report report) {
        ObjectNode out = WireJson.object();
        out.put("dryRun", dryRun);
        // True only when the engine applied and did not run as a dry run, so an import forced into
        // a dry run by errors reads false.
        out.put("applied", report.applied() && !report.dryRun());
        ArrayNode nodes = out.putArray("nodes");
        // Nodes are listed in translation order, each with its outcome name and its notes copied
        // as they are.
        for (IgnitionTranslator.Node node : translation.nodes()) {
            ObjectNode item = nodes.addObject();
            item.put("path", node.path());
            item.put("kind", node.kind());
            item.put("outcome", node.outcome().name());
            ArrayNode notes = item.putArray("notes");
            node.notes().forEach(notes::add);
        }
        out.set("bundle", TagBundles.encode(translation.bundle()));
        out.set("import", TagBundleImport.encode(report));
        return out;
    }
}
