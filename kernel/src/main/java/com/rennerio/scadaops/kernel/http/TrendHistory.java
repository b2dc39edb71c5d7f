/*
 * Turns a website trend request into one or more archive queries and folds their answers into one
 * series per signal. answer checks the body, splits the time range into consecutive pieces of at
 * most PIECE, and builds one TREND query body per piece. It hands these to ask, which runs them
 * inline or on virtual threads and returns the answers in piece order. merge then appends each
 * answer's buckets and raw samples to the signal's single points list through point, so points
 * follow piece order. pieces repeats the same boundary arithmetic for callers that need only the
 * edges.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Archive trend reads with a server-chosen resolution.
 */
final class TrendHistory {

    static final int MAX_PENS = 32;
    /**
     * Upper bound on the caller's maxPoints; answer enforces the lower bound of 2 itself.
     */
    static final int MAX_POINTS = 4_000;
    static final int DEFAULT_POINTS = 1_000;

    /** Longest span asked in one query; a longer range is answered in
     * consecutive pieces that run in parallel. */
    static final Duration PIECE = Duration.ofDays(31);

    /** Overall span cap. */
    static final Duration MAX_RANGE = Duration.ofDays(366);

    /** How many pieces are asked of the archive at once. */
    static final int PARALLEL = 4;

    private TrendHistory() {
    }

    /**
     * Answer a trend request body posted by the website, asking the query
     * for each piece of the range and merging the answers by signal. The
     * max points budget applies to the whole span and is split across the
     * pieces.
     */
    static ObjectNode answer(JsonNode body,
                             java.util.function.Function<ObjectNode, ObjectNode> query) {
        // A missing signals field yields a missing node, which is not an array, so it fails the
        // same check as an empty list.
        JsonNode idsNode = body.path("signals");
        if (!idsNode.isArray() || idsNode.isEmpty() || idsNode.size() > MAX_PENS) {
            throw invalid("signals must list 1 to " + MAX_PENS + " signal ids");
        }
        // Insertion order makes the output series follow the caller's order. Comparing sizes
        // afterwards detects repeats among the ids as ApiRoutes.uuid normalizes them.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (JsonNode id : idsNode) {
            ids.add(ApiRoutes.uuid(id.asText()).toString());
        }
        if (ids.size() != idsNode.size()) {
            throw invalid("signals must not repeat");
        }
        Instant from = instant(body, "from");
        Instant to = instant(body, "to");
        // Equal instants are rejected too, so span is always positive below and there is always at
        // least one piece.
        if (!from.isBefore(to)) {
            throw invalid("from must be before to");
        }
        Duration span = Duration.between(from, to);
        // A span of exactly 366 days passes; one millisecond more fails.
        if (span.compareTo(MAX_RANGE) > 0) {
            throw invalid("The range exceeds " + MAX_RANGE.toDays() + " days");
        }
        int maxPoints = DEFAULT_POINTS;
        if (body.has("maxPoints")) {
            // canConvertToInt is true only for numeric nodes within int range, so a quoted "500"
            // is rejected, while a fractional number passes and intValue truncates it.
            if (!body.path("maxPoints").canConvertToInt()) {
                throw invalid("maxPoints must be a number");
            }
            maxPoints = body.path("maxPoints").intValue();
            if (maxPoints < 2 || maxPoints > MAX_POINTS) {
                throw invalid("maxPoints must be 2 to " + MAX_POINTS);
            }
        }
        // Consecutive pieces covering the span with no gap; the last closes
        // at to. Each piece asks its share of the point budget, at least 2.
        int pieces = (int) Math.max(1, -Math.floorDiv(-span.toMillis(), PIECE.toMillis()));
        // -floorDiv(-a, b) is a ceiling division. A 45-day span gives pieces = ceil(45/31) = 2 and
        // pieceMillis = 22.5 days, and the default budget gives piecePoints = ceil(1000/2) = 500;
        // a full 366-day span gives 12 pieces of 30.5 days.
        long pieceMillis = -Math.floorDiv(-span.toMillis(), pieces);
        // With maxPoints 2 over 12 pieces the share rounds up to 1 and is raised to 2, so the
        // total asked across pieces can exceed maxPoints.
        int piecePoints = Math.max(2, -Math.floorDiv(-maxPoints, pieces));
        // One query body per piece, differing only in its from and to.
        List<ObjectNode> bodies = new ArrayList<>();
        for (int i = 0; i < pieces; i++) {
            Instant pieceFrom = from.plusMillis(pieceMillis * i);
            // Rounding pieceMillis up can put the computed end of the last piece past to, so the
            // last piece is pinned to to.
            Instant pieceTo = i == pieces - 1 ? to : from.plusMillis(pieceMillis * (i + 1));
            ObjectNode piece = WireJson.object();
            ArrayNode signals = piece.putArray("signals");
            ids.forEach(signals::add);
            piece.put("from", pieceFrom.toString());
            piece.put("to", pieceTo.toString());
            piece.put("mode", "TREND");
            piece.put("maxPoints", piecePoints);
            ArrayNode aggregates = piece.putArray("aggregates");
            // Every piece asks for all four aggregates because merge reads AVG, MIN and MAX, and
            // falls back to LAST when AVG is absent.
            aggregates.add("AVG").add("MIN").add("MAX").add("LAST");
            if (body.has("basis")) {
                piece.set("basis", body.get("basis"));
            }
            bodies.add(piece);
        }
        // Merge the pieces' answers by signal, keeping the requested order.
        List<ObjectNode> answers = ask(bodies, query);
        // Seeding each requested id with null fixes the output order and lets merge drop series
        // for signals that were not asked for.
        Map<String, ObjectNode> out = new LinkedHashMap<>();
        for (String id : ids) {
            out.put(id, null);
        }
        boolean complete = true;
        ArrayNode sites = WireJson.array();
        for (ObjectNode answer : answers) {
            // An answer without a complete field counts as complete; one incomplete piece marks
            // the whole result incomplete.
            if (!answer.path("complete").asBoolean(true)) {
                complete = false;
            }
            // Site entries from every piece are concatenated, with no duplicate removal.
            for (JsonNode site : answer.path("sites")) {
                sites.add(site);
            }
            for (JsonNode series : answer.path("series")) {
                merge(out, series);
            }
        }
        ObjectNode node = WireJson.object();
        node.put("from", from.toString());
        node.put("to", to.toString());
        // Nominal resolution over the whole span, not per piece: one day at the default 1000
        // points gives 86,400 ms, and the value never drops below 1.
        node.put("resolutionMs", Math.max(1, span.toMillis() / maxPoints));
        node.put("pieces", pieces);
        ArrayNode array = node.putArray("series");
        for (Map.Entry<String, ObjectNode> entry : out.entrySet()) {
            // A signal no piece ever returned is no signal the archive knows.
            array.add(entry.getValue() != null ? entry.getValue()
                    : WireJson.object().put("signal", entry.getKey()).put("status", "NOT_FOUND"));
        }
        node.put("complete", complete);
        node.set("sites", sites);
        return node;
    }

    /**
     * Run the piece queries. One piece answers inline; several are asked
     * on virtual threads with at most {@link #PARALLEL} in flight, and
     * the first failure fails the request after the rest finish.
     */
    private static List<ObjectNode> ask(List<ObjectNode> bodies,
                                        java.util.function.Function<ObjectNode, ObjectNode> query) {
        // A single piece runs on the calling thread, so its exceptions propagate directly.
        if (bodies.size() == 1) {
            return List.of(query.apply(bodies.get(0)));
        }
        // All tasks are submitted at once; the semaphore, not the executor, limits how many
        // queries run together to PARALLEL.
        java.util.concurrent.Semaphore gate = new java.util.concurrent.Semaphore(PARALLEL);
        // Closing the executor at the end of the try waits for every submitted task, so a failure
        // met while collecting surfaces only after the remaining queries finish.
        try (ExecutorService threads = Executors.newVirtualThreadPerTaskExecutor()) {
            List<java.util.concurrent.Future<ObjectNode>> futures = new ArrayList<>();
            for (ObjectNode piece : bodies) {
                futures.add(threads.submit(() -> {
                    gate.acquire();
                    try {
                        return query.apply(piece);
                    } finally {
                        gate.release();
                    }
                }));
            }
            List<ObjectNode> out = new ArrayList<>();
            // Futures are read in submission order, so the answers line up with bodies and points
            // merge piece by piece.
            for (java.util.concurrent.Future<ObjectNode> future : futures) {
                try {
                    out.add(future.get());
                } catch (java.util.concurrent.ExecutionException e) {
                    // A runtime failure from the query is rethrown unchanged, so its own failure
                    // code reaches the caller; a checked cause is wrapped.
                    if (e.getCause() instanceof RuntimeException re) {
                        throw re;
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new com.rennerio.scadaops.sdk.Failure(
                            com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "interrupted");
                }
            }
            return out;
        }
    }

    private static void merge(Map<String, ObjectNode> out, JsonNode series) {
        String signal = series.path("signal").asText();
        if (!out.containsKey(signal)) {
            return;
        }
        ObjectNode known = out.get(signal);
        // A series without a status counts as OK. A non-OK status is stored only while nothing is
        // known for the signal, so a result already held from an earlier piece is kept.
        String status = series.path("status").asText("OK");
        if (!status.equals("OK")) {
            if (known == null) {
                out.put(signal, WireJson.object().put("signal", signal).put("status", status)
                        .put("error", status));
            }
            return;
        }
        // A pen covered by several answers: the first OK identity wins; every
        // bucket and raw sample joins one list of points.
        if (known == null || !known.path("status").asText().equals("OK")) {
            known = WireJson.object();
            known.put("signal", signal);
            known.put("status", "OK");
            for (String field : List.of("path", "type", "basis", "deleted")) {
                if (series.has(field)) {
                    known.set(field, series.get(field));
                }
            }
            known.putArray("points");
            out.put(signal, known);
        }
        ArrayNode points = (ArrayNode) known.get("points");
        for (JsonNode bucket : series.path("buckets")) {
            JsonNode values = bucket.path("values");
            // When AVG is missing or not finite, LAST stands in for the average, while MIN and MAX
            // stay as reported.
            Double avg = number(values.path("AVG"));
            if (avg == null) {
                avg = number(values.path("LAST"));
            }
            point(points, bucket.path("t").asText(), avg,
                    number(values.path("MIN")), number(values.path("MAX")),
                    severity(bucket.path("severity").asText("GOOD")));
        }
        for (JsonNode sample : series.path("samples")) {
            int severity = severity(sample.path("quality").path("severity").asText("GOOD"));
            // A BAD sample keeps its timestamp and severity but carries no value, so the points
            // show a gap; otherwise its single value fills avg, min and max.
            Double value = severity == 2 ? null : sampleNumber(sample.path("value"));
            point(points, sample.path("t").asText(), value, value, value, severity);
        }
    }

    /**
     * Appends one row shaped [epochMillis, avg, min, max, severity], with JSON null for any absent
     * value.
     */
    private static void point(ArrayNode points, String t, Double avg, Double min, Double max, int severity) {
        long ms;
        try {
            // A timestamp that is not an ISO instant drops the point without failing the request.
            ms = Instant.parse(t).toEpochMilli();
        } catch (DateTimeParseException e) {
            return;
        }
        ArrayNode row = points.addArray();
        row.add(ms);
        for (Double value : new Double[]{avg, min, max}) {
            if (value == null) {
                row.addNull();
            } else {
                row.add(value.doubleValue());
            }
        }
        row.add(severity);
    }

    /**
     * Non-numeric nodes and NaN or infinite numbers both become null.
     */
    private static Double number(JsonNode node) {
        if (node.isNumber()) {
            double v = node.doubleValue();
            return Double.isFinite(v) ? v : null;
        }
        return null;
    }

    /**
     * Accepts a number, an object whose value field holds one (one level deep), a boolean as 1.0
     * or 0.0, or numeric text; anything else yields null.
     */
    private static Double sampleNumber(JsonNode value) {
        if (value.isObject() && value.has("value")) {
            value = value.get("value");
        }
        if (value.isNumber()) {
            return number(value);
        }
        if (value.isBoolean()) {
            return value.booleanValue() ? 1.0 : 0.0;
        }
        // Text such as "NaN" or "Infinity" parses but is not finite, so it yields null.
        if (value.isTextual()) {
            try {
                double parsed = Double.parseDouble(value.asText());
                return Double.isFinite(parsed) ? parsed : null;
            } catch (NumberFormatException ignored) {
                // Text that is not a number is not a trend value.
            }
        }
        return null;
    }

    /**
     * Missing or unknown quality text maps to 0, the same as GOOD.
     */
    private static int severity(String text) {
        return switch (text) {
            case "BAD" -> 2;
            case "UNCERTAIN" -> 1;
            default -> 0;
        };
    }

    private static Instant instant(JsonNode body, String field) {
        try {
            // A missing field reads as empty text, which fails to parse and becomes an
            // invalid-configuration failure naming the field.
            return Instant.parse(body.path(field).asText(""));
        } catch (DateTimeParseException e) {
            throw invalid(field + " must be an ISO instant");
        }
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /** The piece boundaries for a range: consecutive, no gap, last closes
     * at {@code to}. */
    static List<Instant[]> pieces(Instant from, Instant to) {
        // Same ceiling arithmetic as answer but without its checks; a zero span still yields one
        // piece running from from to to.
        Duration span = Duration.between(from, to);
        int pieces = (int) Math.max(1, -Math.floorDiv(-span.toMillis(), PIECE.toMillis()));
        long pieceMillis = -Math.floorDiv(-span.toMillis(), pieces);
        List<Instant[]> out = new ArrayList<>();
        for (int i = 0; i < pieces; i++) {
            out.add(new Instant[]{
                    from.plusMillis(pieceMillis * i),
                    i == pieces - 1 ? to : from.plusMillis(pieceMillis * (i + 1))});
        }
        return out;
    }
}
