/*
 * Serves two authenticated POST endpoints over the history subsystem. One validates an aggregation
 * request, separates out remotely held signals and renders bucketed results with per-series
 * coverage totals. The other ingests a batch of historical points. Parsing helpers turn JSON
 * fields into typed values and throw a Failure with INVALID_CONFIGURATION on bad input, while an
 * aggregation Limit becomes a 400 refusal. Backfill keeps going past malformed points, recording
 * each as an indexed rejection that goes into HistoryBackfill together with the valid items.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.HistoryAggregates;
import com.rennerio.scadaops.kernel.HistoryBackfill;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.network.remote.RemoteHistory;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.history.HistoryRequests;

import io.javalin.config.RoutesConfig;

import java.math.BigInteger;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Server-side historical interpretation routes. */
final class HistoryQueryRoutes {

    private final WebBackend backend;

    HistoryQueryRoutes(WebBackend backend) {
        this.backend = backend;
    }

    /**
     * Both handlers are wrapped by server.authed, and v1 is prepended to both paths.
     */
    void register(RoutesConfig r, String v1, HttpServer server) {
        r.post(v1 + "/history/aggregate", server.authed(this::aggregate));
        r.post(v1 + "/history/backfill", server.authed(this::backfill));
    }

    /**
     * A missing or JSON null basis falls back to SOURCE_OR_RECEIVE; any other text must match an
     * enum constant exactly, so lowercase source_time is rejected, unlike quality, which is
     * upper-cased first.
     */
    static HistoryProvider.TimeBasis basis(JsonNode body) {
        JsonNode basis = body.path("basis");
        if (basis.isMissingNode() || basis.isNull()) {
            return HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE;
        }
        try {
            return HistoryProvider.TimeBasis.valueOf(basis.asText());
        } catch (IllegalArgumentException ex) {
            throw invalid("basis must be SOURCE_OR_RECEIVE, SOURCE_TIME or RECEIVE_TIME");
        }
    }

    private Object aggregate(HttpServer.Request q) {
        JsonNode body = q.body();
        HistoryAggregates.Request request = request(body);
        // Collects, in request order, the signals that the remote history registry reports as
        // remote; the aggregator receives both the full request and this subset.
        RemoteHistory remote = backend.remoteProviders().history();
        List<UUID> remoteIds = new ArrayList<>();
        for (UUID signal : request.signals()) {
            if (remote.remote(signal)) {
                remoteIds.add(signal);
            }
        }
        List<HistoryAggregates.Series> series;
        try {
            series = new HistoryAggregates(backend).aggregate(q.invocation(), request, remoteIds);
        } catch (HistoryAggregates.Limit limit) {
            throw new ApiRefusal(400, "LIMITS", limit.getMessage(), Map.of("limit", limit.limit()));
        }
        ObjectNode response = WireJson.object();
        ArrayNode items = response.putArray("series");
        // complete starts true and turns false once any series status is not exactly OK; the
        // remaining series are still rendered.
        boolean complete = true;
        for (HistoryAggregates.Series item : series) {
            items.add(series(item, request));
            complete = complete && item.status().equals("OK");
        }
        response.put("basis", request.basis().name());
        response.put("bucketMs", request.bucketMillis());
        response.put("complete", complete);
        return response;
    }

    static HistoryAggregates.Request request(JsonNode body) {
        List<UUID> signals = signals(body.path("signals"));
        Instant from = instant(body, "from");
        Instant to = instant(body, "to");
        // The range must be non-empty: equal from and to instants are rejected as well as reversed
        // ones.
        if (!from.isBefore(to)) {
            throw invalid("from must be before to");
        }
        // intervalMs and returnSize are both optional and validated independently;
        // HistoryRequests.bucketMillis derives the bucket width from them and the range, and its
        // IllegalArgumentException is rewrapped as an invalid-input Failure.
        Long interval = body.has("intervalMs") ? positiveLong(body, "intervalMs") : null;
        // toIntExact cannot overflow here because positiveLong already refuses a returnSize above
        // Integer.MAX_VALUE.
        Integer returnSize = body.has("returnSize")
                ? Math.toIntExact(positiveLong(body, "returnSize"))
                : null;
        long bucket;
        try {
            bucket = HistoryRequests.bucketMillis(from, to, interval, returnSize);
        } catch (IllegalArgumentException ex) {
            throw invalid(ex.getMessage());
        }
        // Without maxHoldMs the hold defaults to 60 × 60 × 1000 = 3,600,000 ms, one hour.
        long holdMillis = body.has("maxHoldMs") ? positiveLong(body, "maxHoldMs") : 60L * 60L * 1000L;
        return new HistoryAggregates.Request(signals, from, to, bucket,
                calculations(body.path("calculations")), interpolation(body.path("interpolation")), basis(body), holdMillis);
    }

    private static List<UUID> signals(JsonNode nodes) {
        // Accepts 1 to 32 entries; a non-array, an empty array or 33 entries fails before any id
        // is parsed.
        if (!nodes.isArray() || nodes.isEmpty() || nodes.size() > 32) {
            throw invalid("signals must list 1 to 32 signal ids");
        }
        LinkedHashSet<UUID> signals = new LinkedHashSet<>();
        for (JsonNode node : nodes) {
            signals.add(ApiRoutes.uuid(node.asText()));
        }
        // Duplicates are detected by size: three entries naming only two distinct ids leave a set
        // of size 2, which mismatches 3 and fails; the LinkedHashSet keeps first-seen order.
        if (signals.size() != nodes.size()) {
            throw invalid("signals must not repeat");
        }
        return List.copyOf(signals);
    }

    private static List<HistoryAnalysis.Calculation> calculations(JsonNode nodes) {
        if (!nodes.isArray() || nodes.isEmpty()) {
            throw invalid("calculations required");
        }
        // Unlike signals, repeated calculation names are collapsed silently, keeping the position
        // of the first occurrence.
        LinkedHashSet<HistoryAnalysis.Calculation> parsed = new LinkedHashSet<>();
        for (JsonNode node : nodes) {
            try {
                parsed.add(HistoryRequests.calculation(node.asText()));
            } catch (IllegalArgumentException ex) {
                throw invalid(ex.getMessage());
            }
        }
        return List.copyOf(parsed);
    }

    private static HistoryAnalysis.Interpolation interpolation(JsonNode node) {
        // Missing or null interpolation defaults to STEP; other text must name a constant exactly.
        if (node.isMissingNode() || node.isNull()) {
            return HistoryAnalysis.Interpolation.STEP;
        }
        try {
            return HistoryAnalysis.Interpolation.valueOf(node.asText());
        } catch (IllegalArgumentException ex) {
            throw invalid("interpolation must be NONE, STEP or LINEAR");
        }
    }

    private static ObjectNode series(HistoryAggregates.Series source, HistoryAggregates.Request request) {
        ObjectNode series = WireJson.object();
        series.put("signal", source.signal().toString());
        series.put("status", source.status());
        // A series whose status is not OK gets that status copied into error and carries no
        // calculations, buckets or coverage.
        if (!source.status().equals("OK")) {
            series.put("error", source.status());
            return series;
        }
        ArrayNode calculations = series.putArray("calculations");
        for (HistoryAnalysis.Calculation value : request.calculations()) {
            calculations.add(value.name());
        }
        ArrayNode buckets = series.putArray("buckets");
        // The slots hold good, uncertain, bad and unobserved nanoseconds in that order, summed as
        // BigInteger across every bucket so the running totals are unbounded.
        BigInteger[] coverage = {BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO};
        for (HistoryAnalysis.Bucket bucket : source.buckets()) {
            buckets.add(bucket(bucket, request));
            HistoryAnalysis.Coverage value = bucket.coverage();
            coverage[0] = coverage[0].add(value.goodNanos());
            coverage[1] = coverage[1].add(value.uncertainNanos());
            coverage[2] = coverage[2].add(value.badNanos());
            coverage[3] = coverage[3].add(value.unobservedNanos());
        }
        ObjectNode total = series.putObject("coverage");
        // Each total is divided by one million with truncation, so 1,999,999 ns reports as 1 ms,
        // and longValue keeps only the low 64 bits of the quotient.
        total.put("goodMs", coverage[0].divide(MILLION).longValue());
        total.put("uncertainMs", coverage[1].divide(MILLION).longValue());
        total.put("badMs", coverage[2].divide(MILLION).longValue());
        total.put("unobservedMs", coverage[3].divide(MILLION).longValue());
        return series;
    }

    private static final BigInteger MILLION = BigInteger.valueOf(1_000_000L);

    private static ObjectNode bucket(HistoryAnalysis.Bucket source, HistoryAggregates.Request request) {
        ObjectNode bucket = WireJson.object();
        bucket.put("from", source.from().toString());
        bucket.put("to", source.to().toString());
        ObjectNode values = bucket.putObject("values");
        // Every requested calculation gets an entry in request order; one absent from the bucket's
        // map is written as an object holding only a null value, with no quality.
        for (HistoryAnalysis.Calculation calculation : request.calculations()) {
            HistoryAnalysis.Value value = source.values().get(calculation);
            ObjectNode object = values.putObject(calculation.name());
            if (value == null) {
                object.putNull("value");
                continue;
            }
            object.set("value", WireJson.data(value.value()));
            object.set("quality", WireJson.quality(value.quality()));
            // The observation time is written as t only when the value carries one.
            if (value.observationTime() != null) {
                object.put("t", value.observationTime().toString());
            }
        }
        return bucket;
    }

    private Object backfill(HttpServer.Request q) {
        JsonNode body = q.body();
        JsonNode nodes = body.path("points");
        // The batch must hold 1 to 4096 points; breaking this fails the whole request, whereas a
        // bad individual point only becomes a rejection.
        if (!nodes.isArray() || nodes.isEmpty() || nodes.size() > 4096) {
            throw invalid("points must list 1 to 4096 points");
        }
        // The source label is validated before any point is parsed, so an invalid source rejects
        // the whole batch.
        String requestedSource = source(body.path("source"));
        List<HistoryBackfill.Item> items = new ArrayList<>();
        List<HistoryBackfill.Rejection> rejections = new ArrayList<>();
        // Each point keeps its position in the input array as its index, both for admitted items
        // and for INVALID rejections, so results can be matched back to the input.
        for (int index = 0; index < nodes.size(); index++) {
            try {
                items.add(item(index, nodes.get(index)));
            } catch (Failure malformed) {
                rejections.add(new HistoryBackfill.Rejection(index, "INVALID", malformed.getMessage()));
            }
        }
        // HistoryBackfill receives the locally found rejections along with the items; the response
        // lists the result's rejected collection, not the local list.
        HistoryBackfill.Result result = new HistoryBackfill(backend).backfill(
                q.invocation(), items, rejections, requestedSource);
        ObjectNode response = WireJson.object();
        response.put("admitted", result.admitted());
        response.put("duplicates", result.duplicates());
        ArrayNode invalid = response.putArray("rejected");
        for (HistoryBackfill.Rejection rejection : result.rejected()) {
            invalid.addObject().put("index", rejection.index()).put("code", rejection.code()).put("message", rejection.message());
        }
        ArrayNode stores = response.putArray("stores");
        // Per-store counts are listed in the order the result returns them, with the store
        // rendered through toString.
        for (HistoryBackfill.StoreCount count : result.stores()) {
            stores.addObject().put("store", count.store().toString())
                    .put("admitted", count.admitted())
                    .put("duplicates", count.duplicates());
        }
        return response;
    }

    private static String source(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }
        String value = node.asText();
        // Accepts 1 to 64 characters drawn from letters, digits, space, dot, underscore, colon,
        // slash and hyphen; an absent or null source yields null instead.
        if (!value.matches("[A-Za-z0-9 ._:/-]{1,64}")) {
            throw invalid("source must be 1 to 64 letters, digits, spaces or ._:/-");
        }
        return value;
    }

    static HistoryBackfill.Item item(int index, JsonNode node) {
        if (!node.isObject()) {
            throw invalid("A point must be an object");
        }
        UUID signal = ApiRoutes.uuid(node.path("signal").asText(null));
        Instant time = instant(node, "timestamp");
        // The value is passed on as the raw JSON node with no type check, and node.get returns
        // null when the point has no value field.
        return new HistoryBackfill.Item(index, signal, node.get("value"), quality(node.path("quality")), time);
    }

    static Quality.Severity quality(JsonNode node) {
        // Missing or null quality means GOOD; other text is upper-cased with Locale.ROOT before
        // matching, so bad becomes BAD whatever the default locale is.
        if (node.isMissingNode() || node.isNull()) {
            return Quality.Severity.GOOD;
        }
        try {
            return Quality.Severity.valueOf(node.asText().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw invalid("quality must be GOOD, UNCERTAIN or BAD");
        }
    }

    private static Instant instant(JsonNode body, String name) {
        String value = ApiRoutes.text(body, name);
        try {
            // OffsetDateTime.parse requires an explicit offset such as a trailing Z or +02:00; a
            // local date-time without one fails with the field-specific message.
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException ex) {
            throw invalid(name + " must be an ISO-8601 instant");
        }
    }

    private static long positiveLong(JsonNode body, String name) {
        JsonNode node = body.path(name);
        // The value must be a JSON integer of at least 1 that fits a long; a decimal such as 5.0
        // passes the conversion check but fails the integral one, and numeric strings fail
        // outright.
        if (!node.canConvertToLong() || node.longValue() < 1 || !node.isIntegralNumber()) {
            throw invalid(name + " must be a positive integer");
        }
        // Only returnSize gets an upper bound, capped at Integer.MAX_VALUE before the caller
        // narrows it to int.
        if (name.equals("returnSize") && node.longValue() > Integer.MAX_VALUE) {
            throw invalid("returnSize is too large");
        }
        return node.longValue();
    }

    /**
     * Returns rather than throws the Failure, so callers write throw invalid(...) and the compiler
     * sees the branch end.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
