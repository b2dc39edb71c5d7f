/*
 * Converts transfer plans, requests, jobs and reconciliations to Jackson trees and rebuilds them
 * from those trees. A job is written as its plan's tree with job fields added at the top level, so
 * job(JsonNode) reads the plan back from the same node. On reading, optional fields fall back to
 * defaults or null. Required fields go through UUID.fromString, Instant.parse or an enum valueOf,
 * and these throw when the value is missing or malformed. Several written values, such as totals,
 * status, counts and the ISO checkpoint time, are output only and are recomputed rather than read
 * back.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.data.Quality;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The wire shapes of the historian value transfer, in one place.
 */
public final class TransferJson {

    private TransferJson() {}

    public static ObjectNode plan(TransferPlan plan) {
        ObjectNode node = WireJson.object();
        node.put("planDigest", plan.digest());
        node.set("request", request(plan.request()));

        ArrayNode tags = node.putArray("tags");
        for (TransferPlan.Tag tag : plan.tags()) {
            tags.add(tag(tag));
        }
        ArrayNode partitions = node.putArray("partitions");
        for (TransferPlan.PartitionPlan partition : plan.partitions()) {
            partitions.add(partition(partition));
        }
        ObjectNode types = node.putObject("dataTypes");
        // JSON object keys are strings, so data type ids are written as decimal text, and
        // Long.parseLong turns them back on read.
        plan.dataTypes().forEach((id, type) -> types.put(Long.toString(id), type));

        ObjectNode totals = node.putObject("totals");
        totals.put("tags", plan.tags().size());
        // resolved counts collisions as well. For example, 10 tags with 2 unresolved and 3
        // colliding give resolved 8, unresolved 2 and collisions 3.
        totals.put("resolved", plan.tags().size() - plan.count(TransferPlan.Status.UNRESOLVED));
        totals.put("unresolved", plan.count(TransferPlan.Status.UNRESOLVED));
        totals.put("collisions", plan.count(TransferPlan.Status.COLLISION));
        // transferred depends on the collision policy, so the same tags give a different total
        // under MERGE. None of the totals are read back.
        totals.put("transferred", plan.transferred().size());
        totals.put("rows", plan.rows());
        return node;
    }

    /** Reads a plan back from its wire shape. */
    static TransferPlan plan(JsonNode node) {
        TransferRequest request = request(node.path("request"));

        List<TransferPlan.Tag> tags = new ArrayList<>();
        for (JsonNode tag : node.path("tags")) {
            tags.add(tag(tag));
        }
        List<TransferPlan.PartitionPlan> partitions = new ArrayList<>();
        for (JsonNode partition : node.path("partitions")) {
            partitions.add(partition(partition));
        }
        Map<Long, Integer> types = new HashMap<>();
        node.path("dataTypes").properties().forEach(entry ->
                types.put(Long.parseLong(entry.getKey()), entry.getValue().asInt()));

        // The digest is taken as stored and is not recomputed from the rebuilt request and tags.
        return new TransferPlan(request, tags, partitions, types, node.path("planDigest").asText());
    }

    public static ObjectNode request(TransferRequest request) {
        ObjectNode node = WireJson.object();
        node.put("datasourceId", request.datasourceId().toString());
        ArrayNode paths = node.putArray("paths");
        request.paths().forEach(paths::add);
        node.put("prefix", request.prefix());
        node.put("sourceProvider", request.sourceProvider());
        node.put("targetProviderId", request.targetProviderId().toString());
        node.put("targetFolder", request.targetFolder());
        node.put("from", request.from().toString());
        node.put("to", request.to().toString());
        // The policy is written by constant name and read back with valueOf, so renaming a Policy
        // constant makes stored jobs unreadable.
        node.put("collisionPolicy", request.policy().name());
        node.put("batchSize", request.batchSize());
        node.put("rowsPerSecond", request.rowsPerSecond());
        return node;
    }

    static TransferRequest request(JsonNode node) {
        List<String> paths = new ArrayList<>();
        for (JsonNode path : node.path("paths")) {
            paths.add(path.asText());
        }
        // Building a new TransferRequest runs its validation again, so a stored request that no
        // longer passes it throws here. An absent batchSize falls back to DEFAULT_BATCH, an absent
        // rowsPerSecond to 0, and an absent targetFolder to an empty string that the constructor
        // then normalizes.
        return new TransferRequest(
                UUID.fromString(node.path("datasourceId").asText()),
                paths,
                node.path("prefix").asText(null),
                node.path("sourceProvider").asText(null),
                UUID.fromString(node.path("targetProviderId").asText()),
                node.path("targetFolder").asText(""),
                Instant.parse(node.path("from").asText()),
                Instant.parse(node.path("to").asText()),
                TransferRequest.Policy.valueOf(node.path("collisionPolicy").asText()),
                node.path("batchSize").asInt(TransferRequest.DEFAULT_BATCH),
                node.path("rowsPerSecond").asInt(0));
    }

    private static ObjectNode tag(TransferPlan.Tag tag) {
        ObjectNode node = WireJson.object();
        node.put("sourcePath", tag.sourcePath());
        ArrayNode ids = node.putArray("sourceIds");
        tag.sourceIds().forEach(ids::add);
        node.put("dataType", tag.dataType());
        // status is written for readers of the wire shape only, and the reader ignores it, since
        // Tag derives it from signal and existing.
        node.put("status", tag.status().name());
        node.put("signalId", tag.signal() == null ? null : tag.signal().toString());
        node.put("targetPath", tag.targetPath());
        node.put("kind", tag.kind());
        // The unresolved reason goes out under the key "reason", and tag(JsonNode) reads the same
        // key back.
        node.put("reason", tag.unresolved());
        node.put("existingRows", tag.existing());
        node.put("rows", tag.rows());
        return node;
    }

    private static TransferPlan.Tag tag(JsonNode node) {
        List<Long> ids = new ArrayList<>();
        for (JsonNode id : node.path("sourceIds")) {
            ids.add(id.asLong());
        }
        // An absent dataType becomes -1, and absent counts become 0.
        return new TransferPlan.Tag(
                node.path("sourcePath").asText(),
                ids,
                node.path("dataType").asInt(-1),
                uuid(node.path("signalId")),
                node.path("targetPath").asText(null),
                node.path("kind").asText(null),
                node.path("reason").asText(null),
                node.path("existingRows").asLong(0),
                node.path("rows").asLong(0));
    }

    private static ObjectNode partition(TransferPlan.PartitionPlan partition) {
        ObjectNode node = WireJson.object();
        node.put("table", partition.table());
        node.put("driver", partition.driver());
        // Partition bounds are held as epoch milliseconds and written as ISO instants, and
        // partition(JsonNode) converts them back, so the round trip is exact to the millisecond.
        node.put("start", Instant.ofEpochMilli(partition.start()).toString());
        node.put("end", Instant.ofEpochMilli(partition.end()).toString());
        node.put("rows", partition.rows());
        return node;
    }

    private static TransferPlan.PartitionPlan partition(JsonNode node) {
        return new TransferPlan.PartitionPlan(
                node.path("table").asText(),
                node.path("driver").asLong(),
                Instant.parse(node.path("start").asText()).toEpochMilli(),
                Instant.parse(node.path("end").asText()).toEpochMilli(),
                node.path("rows").asLong());
    }

    public static ObjectNode job(TransferJob job) {
        // The job node begins as the full plan tree, so plan and job fields share one level of
        // keys.
        ObjectNode node = plan(job.plan());
        node.put("id", job.id().toString());
        node.put("actorId", job.actorId() == null ? null : job.actorId().toString());
        node.put("createdAt", job.createdAt().toString());
        node.put("updatedAt", job.updatedAt().toString());
        node.put("completedAt", job.completedAt() == null ? null : job.completedAt().toString());
        node.put("state", job.state().name());
        node.put("error", job.error());
        node.set("progress", progress(job));
        ArrayNode rejections = node.putArray("rejections");
        job.rejections().forEach(rejections::add);
        if (job.reconciliation() != null) {
            node.set("reconciliation", reconciliation(job.reconciliation()));
        } else {
            // An explicit null is written so the reader sees a non-object and rebuilds no
            // reconciliation.
            node.putNull("reconciliation");
        }
        return node;
    }

    private static ObjectNode progress(TransferJob job) {
        ObjectNode node = WireJson.object();
        TransferJob.Checkpoint checkpoint = job.checkpoint();
        List<TransferPlan.PartitionPlan> partitions = job.plan().partitions();
        node.put("partitions", partitions.size());

        ObjectNode at = node.putObject("checkpoint");
        at.put("partitionIndex", checkpoint.partition());
        // The index reaches the partition count once the last partition has been passed with
        // nextPartition, and then no table is named.
        at.put("table", checkpoint.partition() < partitions.size()
                ? partitions.get(checkpoint.partition()).table() : null);
        // The time is written twice, as ISO text and as milliseconds, and the reader uses only
        // timeMs.
        at.put("time", checkpoint.time() == null ? null : Instant.ofEpochMilli(checkpoint.time()).toString());
        at.put("timeMs", checkpoint.time());
        at.put("tagId", checkpoint.tagId());

        TransferJob.Counters counters = job.counters();
        node.put("rowsRead", counters.read());
        node.put("admitted", counters.admitted());
        node.put("duplicates", counters.duplicates());
        node.put("rejected", counters.rejected());
        node.put("merged", counters.merged());
        node.put("batches", counters.batches());
        // estimatedRows is the sum of the partition row estimates, not anything counted during the
        // run.
        node.put("estimatedRows", job.plan().rows());
        return node;
    }

    /** Reads a kept job back from its stored body. */
    static TransferJob job(String body) {
        // A body that is not JSON becomes IllegalArgumentException. A body that parses but lacks
        // required fields throws from job(JsonNode) instead.
        try {
            return job(WireJson.MAPPER.readTree(body));
        } catch (IOException unreadable) {
            throw new IllegalArgumentException("A kept history transfer job is not JSON", unreadable);
        }
    }

    static TransferJob job(JsonNode node) {
        JsonNode progress = node.path("progress");
        JsonNode at = progress.path("checkpoint");

        // A JSON null or missing timeMs gives a null checkpoint time, which means the start of the
        // partition.
        JsonNode time = at.path("timeMs");
        TransferJob.Checkpoint checkpoint = new TransferJob.Checkpoint(
                at.path("partitionIndex").asInt(0),
                time.isNumber() ? time.asLong() : null,
                at.path("tagId").asLong(0));

        TransferJob.Counters counters = new TransferJob.Counters(
                progress.path("rowsRead").asLong(),
                progress.path("admitted").asLong(),
                progress.path("duplicates").asLong(),
                progress.path("rejected").asLong(),
                progress.path("merged").asLong(),
                progress.path("batches").asLong());

        List<String> rejections = new ArrayList<>();
        for (JsonNode rejection : node.path("rejections")) {
            rejections.add(rejection.asText());
        }
        JsonNode reconciliation = node.path("reconciliation");

        // Passing the whole node to plan works because job(TransferJob) wrote the plan fields at
        // the top level of the same object.
        return new TransferJob(
                UUID.fromString(node.path("id").asText()),
                uuid(node.path("actorId")),
                Instant.parse(node.path("createdAt").asText()),
                Instant.parse(node.path("updatedAt").asText()),
                TransferJob.State.valueOf(node.path("state").asText()),
                plan(node),
                checkpoint,
                counters,
                rejections,
                node.path("error").asText(null),
                instant(node.path("completedAt")),
                reconciliation.isObject() ? reconciliation(reconciliation) : null);
    }

    /**
     * The three verdict counts and acceptable are output only. reconciliation(JsonNode) rebuilds
     * the result from tags, at and oracle alone.
     */
    public static ObjectNode reconciliation(Reconciliation result) {
        ObjectNode node = WireJson.object();
        node.put("at", result.at().toString());
        node.put("oracle", result.oracle());
        node.put("matched", result.count(Reconciliation.Verdict.MATCH));
        node.put("mismatched", result.count(Reconciliation.Verdict.MISMATCH));
        node.put("unresolved", result.count(Reconciliation.Verdict.UNRESOLVED));
        node.put("acceptable", result.acceptable());
        ArrayNode tags = node.putArray("tags");
        for (Reconciliation.TagResult tag : result.tags()) {
            tags.add(tagResult(tag));
        }
        return node;
    }

    private static ObjectNode tagResult(Reconciliation.TagResult tag) {
        ObjectNode node = WireJson.object();
        node.put("sourcePath", tag.sourcePath());
        node.put("signalId", tag.signal() == null ? null : tag.signal().toString());
        node.put("verdict", tag.verdict().name());
        node.put("reason", tag.unresolved());
        putSide(node, "source", tag.source());
        putSide(node, "target", tag.target());
        ArrayNode samples = node.putArray("samples");
        for (Reconciliation.Sample sample : tag.samples()) {
            samples.addObject()
                    .put("time", sample.time().toString())
                    .put("source", sample.source())
                    .put("target", sample.target())
                    .put("same", sample.same());
        }
        ArrayNode differences = node.putArray("differences");
        tag.differences().forEach(differences::add);
        return node;
    }

    /**
     * A null side is written as JSON null, which side(JsonNode) turns back into null.
     */
    private static void putSide(ObjectNode parent, String name, Reconciliation.Side side) {
        if (side == null) {
            parent.putNull(name);
            return;
        }
        ObjectNode node = parent.putObject(name);
        node.put("rows", side.rows());
        node.put("first", side.first() == null ? null : side.first().toString());
        node.put("last", side.last() == null ? null : side.last().toString());
        ObjectNode qualities = node.putObject("qualities");
        // Every severity gets a key, with 0 when the side has no count for it, so the output
        // always lists the full set.
        for (Quality.Severity severity : Quality.Severity.values()) {
            qualities.put(severity.name(), side.qualities().getOrDefault(severity, 0L));
        }
        // min, max and avg may be null, and are then written as JSON null, which number reads back
        // as null.
        node.put("min", side.min());
        node.put("max", side.max());
        node.put("avg", side.avg());
    }

    /** Rebuilds a stored reconciliation. */
    static Reconciliation reconciliation(JsonNode node) {
        List<Reconciliation.TagResult> tags = new ArrayList<>();
        for (JsonNode tag : node.path("tags")) {
            tags.add(tagResult(tag));
        }
        return new Reconciliation(
                Instant.parse(node.path("at").asText()),
                node.path("oracle").asText(),
                tags);
    }

    private static Reconciliation.TagResult tagResult(JsonNode node) {
        List<Reconciliation.Sample> samples = new ArrayList<>();
        for (JsonNode sample : node.path("samples")) {
            samples.add(new Reconciliation.Sample(
                    Instant.parse(sample.path("time").asText()),
                    sample.path("source").asText(null),
                    sample.path("target").asText(null),
                    sample.path("same").asBoolean()));
        }
        List<String> differences = new ArrayList<>();
        for (JsonNode difference : node.path("differences")) {
            differences.add(difference.asText());
        }
        return new Reconciliation.TagResult(
                node.path("sourcePath").asText(),
                uuid(node.path("signalId")),
                Reconciliation.Verdict.valueOf(node.path("verdict").asText()),
                side(node.path("source")),
                side(node.path("target")),
                samples,
                differences,
                node.path("reason").asText(null));
    }

    private static Reconciliation.Side side(JsonNode node) {
        if (!node.isObject()) {
            return null;
        }
        Map<Quality.Severity, Long> qualities = new EnumMap<>(Quality.Severity.class);
        // Zero counts are dropped on read, so the rebuilt map holds only positive entries, and the
        // zeros the writer filled in don't come back. An unknown severity name throws from
        // valueOf.
        node.path("qualities").properties().forEach(entry -> {
            if (entry.getValue().asLong() > 0) {
                qualities.put(Quality.Severity.valueOf(entry.getKey()), entry.getValue().asLong());
            }
        });
        return new Reconciliation.Side(
                node.path("rows").asLong(),
                instant(node.path("first")),
                instant(node.path("last")),
                qualities,
                number(node.path("min")),
                number(node.path("max")),
                number(node.path("avg")));
    }

    /**
     * A missing or JSON null node gives null rather than an error, while malformed text still
     * throws.
     */
    private static UUID uuid(JsonNode node) {
        return node.isTextual() ? UUID.fromString(node.asText()) : null;
    }

    /**
     * Non-text nodes, including JSON null, give null, and only text is parsed.
     */
    private static Instant instant(JsonNode node) {
        return node.isTextual() ? Instant.parse(node.asText()) : null;
    }

    /**
     * Any non-number, including a missing node, gives null rather than 0.
     */
    private static Double number(JsonNode node) {
        return node.isNumber() ? node.asDouble() : null;
    }
}
