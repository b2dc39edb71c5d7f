/*
 * Defines the JSON shapes the I3X HTTP layer answers with and converts internal typed samples into
 * them. Vqt and composed carry reported values. Problem is thrown to refuse a request and carries
 * its HTTP status; detail, failure and Bulk turn such statuses into problem-detail objects. The
 * two status mappers and title translate codes into HTTP terms. The vqt and plain methods read a
 * wire sample's type, value, quality severity and times into a plain JSON value and one of the
 * four quality strings.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The I3X wire forms: VQTs, problem details and bulk answers, and the mapping of
 *  typed values to plain JSON.  */
final class I3xWire
{
    /**
     * These four strings are the only qualities this class produces.
     */
    static final String GOOD = "Good";
    static final String NO_DATA = "GoodNoData";
    static final String BAD = "Bad";
    static final String UNCERTAIN = "Uncertain";

    private I3xWire() {}

    /** A reported value. {@code value} is plain JSON, or null when there is none. */
    record Vqt(JsonNode value, String quality, Instant timestamp)
    {
        ObjectNode json()
        {
            var node = WireJson.object();
            // A missing value is written as JSON null, so the "value" key is always present.
            node.set("value", value == null ? WireJson.F.nullNode() : value);
            node.put("quality", quality);
            node.put("timestamp", timestamp.toString());
            return node;
        }

        boolean hasValue()
        {
            // A JSON null counts as no value as well as a Java null.
            return value != null && !value.isNull();
        }
    }

    /** A request the server refuses, and its status. */
    static final class Problem extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * The HTTP status this refusal is reported with, for example 400 from badRequest.
         */
        final int status;

        Problem(int status, String detail)
        {
            super(detail);
            this.status = status;
        }
    }

    static Problem badRequest(String detail)
    {
        return new Problem(400, detail);
    }

    static Problem notFound(String detail)
    {
        return new Problem(404, detail);
    }

    /** An SDK failure code as the wire's status. */
    static int status(Failure.Code code)
    {
        // Any code not listed maps to 500.
        return switch (code) {
            case PERMISSION_DENIED -> 403;
            case NOT_FOUND -> 404;
            case TIMEOUT -> 504;
            case UNAVAILABLE -> 503;
            case CONFLICT -> 409;
            case CAPACITY_EXHAUSTED -> 429;
            case INVALID_CONFIGURATION -> 400;
            case UNSUPPORTED -> 501;
            default -> 500;
        };
    }

    static String title(int status)
    {
        // Any status not listed, 200 among them, gets "Internal Server Error".
        return switch (status) {
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 409 -> "Conflict";
            case 429 -> "Too Many Requests";
            case 202 -> "Accepted";
            case 206 -> "Partial Content";
            case 501 -> "Not Implemented";
            case 502 -> "Bad Gateway";
            case 503 -> "Service Unavailable";
            case 504 -> "Gateway Timeout";
            default -> "Internal Server Error";
        };
    }

    /** A problem detail; its text is cut to 512 characters. */
    static ObjectNode detail(int status, String title, String detail)
    {
        var node = WireJson.object();
        node.put("title", title);
        node.put("status", status);
        // The cut counts Java chars and keeps the first 512.
        node.put("detail", detail.length() > 512 ? detail.substring(0, 512) : detail);
        return node;
    }

    static ObjectNode detail(int status, String detail)
    {
        return detail(status, title(status), detail);
    }

    static ObjectNode success(JsonNode result)
    {
        var node = WireJson.object();
        node.put("success", true);
        node.set("result", result == null ? WireJson.F.nullNode() : result);
        return node;
    }

    static ObjectNode failure(int status, String detail)
    {
        var node = WireJson.object();
        node.put("success", false);
        node.set("responseDetail", detail(status, detail));
        return node;
    }

    /** One outcome per item, in request order. */
    static final class Bulk
    {
        /**
         * Names the id field written into every item, for example "elementId".
         */
        private final String key;
        private final ArrayNode results = WireJson.array();
        /**
         * Once any item fails this stays true, so the whole answer reports success false.
         */
        private boolean failed;

        Bulk(String key)
        {
            this.key = key;
        }

        void ok(String id, JsonNode result)
        {
            var item = results.addObject();
            item.put("success", true);
            item.put(key, id);
            item.set("result", result == null ? WireJson.F.nullNode() : result);
        }

        void fail(String id, int status, String detail)
        {
            failed = true;
            var item = results.addObject();
            item.put("success", false);
            item.put(key, id);
            item.set("responseDetail", I3xWire.detail(status, detail));
        }

        void fail(String id, Problem problem)
        {
            fail(id, problem.status, problem.getMessage());
        }

        ObjectNode json()
        {
            var node = WireJson.object();
            node.put("success", !failed);
            node.set("results", results);
            return node;
        }
    }

    /** A sample's quality follows its severity: BAD drops the value, GOOD with no
     *  value is GoodNoData, a value that cannot be read is Bad, and a value under
     *  any other severity than GOOD is Uncertain.  */
    static Vqt vqt(JsonNode wire, Instant now)
    {
        var timestamp = time(wire, now);
        // A sample without a severity is treated as BAD and therefore reports Bad with no value.
        var severity = wire.path("quality").path("severity").asText("BAD");
        // A missing type reads as MISSING, which plain turns into no value.
        var value = plain(wire.path("type").asText(TypedValue.Kind.MISSING.name()), wire.path("value"));

        if (Quality.Severity.BAD.name().equals(severity)) {
            return new Vqt(null, BAD, timestamp);
        }
        // A GOOD sample with a null value gives GoodNoData. A GOOD sample whose value cannot be
        // read, such as INT64 "abc", gives Bad, and so does an UNCERTAIN sample with no value.
        if (value == null) {
            // Only a good sample that holds no value at all is GoodNoData.
            var absent = wire.path("value").isNull() || wire.path("value").isMissingNode();
            var q = Quality.Severity.GOOD.name().equals(severity) && absent ? NO_DATA : BAD;
            return new Vqt(null, q, timestamp);
        }
        // Any severity other than BAD and GOOD that still holds a readable value reports
        // Uncertain.
        return new Vqt(value, Quality.Severity.GOOD.name().equals(severity) ? GOOD : UNCERTAIN, timestamp);
    }

    private static Instant time(JsonNode wire, Instant now)
    {
        // sourceTime wins over receiveTime. Text that Instant.parse rejects is skipped silently,
        // and when neither field works the time is now.
        for (var field: List.of("sourceTime", "receiveTime")) {
            var text = wire.path(field);
            if (!text.isTextual()) {
                continue;
            }
            try {
                return Instant.parse(text.textValue());
            } catch (RuntimeException ignored) {
            }
        }
        return now;
    }

    /** A typed value as plain JSON, or null when it has none or cannot be read.
     *  64-bit integers and decimals become JSON numbers. */
    static JsonNode plain(String type, JsonNode data)
    {
        if (data == null || data.isNull() || data.isMissingNode()) {
            return null;
        }
        TypedValue.Kind kind;
        try {
            // An unknown type name yields no value rather than an error.
            kind = TypedValue.Kind.valueOf(type);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        return switch (kind) {
            case MISSING, NULL -> null;
            // Reads the data's text, so both the string "123" and the number 123 parse. BigInteger
            // and BigDecimal hold values beyond the range of long, while a fractional number such
            // as 1.5 fails as an integer and gives null.
            case INT64, UINT64 -> integer(data);
            case DECIMAL -> decimal(data);
            // Float kinds must already be JSON numbers; a numeric string gives null.
            case FLOAT32, FLOAT64 -> data.isNumber() ? data : null;
            case ARRAY -> array(data);
            case STRUCT -> struct(data);
            // Every other kind passes its data through unchanged.
            default -> data;
        };
    }

    private static JsonNode integer(JsonNode data)
    {
        try {
            return WireJson.F.numberNode(new BigInteger(data.asText()));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static JsonNode decimal(JsonNode data)
    {
        try {
            return WireJson.F.numberNode(new BigDecimal(data.asText()));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static JsonNode array(JsonNode data)
    {
        if (!data.isArray()) {
            return null;
        }
        var out = WireJson.array();
        // Each element is itself a typed {type, value} pair and is converted recursively.
        for (var item: data) {
            out.add(nullable(item));
        }
        return out;
    }

    private static JsonNode struct(JsonNode data)
    {
        if (!data.isObject()) {
            return null;
        }
        var out = WireJson.object();
        for (var field: data.properties()) {
            out.set(field.getKey(), nullable(field.getValue()));
        }
        return out;
    }

    /** An item or field without a readable value still yields a JSON null, so
     *  arrays keep their positions and structs their keys. */
    private static JsonNode nullable(JsonNode typed)
    {
        // A nested element without a type reads as MISSING and becomes JSON null.
        var value = plain(typed.path("type").asText(TypedValue.Kind.MISSING.name()), typed.path("value"));
        return value == null ? WireJson.F.nullNode() : value;
    }

    /** A composition's VQT, built from the members it could read. The timestamp is
     *  the newest of the members'. */
    static Vqt composed(Map<String, Vqt> members, Instant now)
    {
        var value = WireJson.object();
        var allGood = true;
        var anyValue = false;
        var anyBad = false;
        Instant latest = null;
        for (var entry: members.entrySet()) {
            var member = entry.getValue();
            // A member without a value appears as null, so every member's key is kept.
            value.set(entry.getKey(), member.hasValue() ? member.value() : WireJson.F.nullNode());
            // With no members at all, allGood stays true and the result is Good with an empty
            // object, stamped now.
            allGood &= GOOD.equals(member.quality());
            anyValue |= member.hasValue();
            anyBad |= BAD.equals(member.quality());
            if (latest == null || member.timestamp().isAfter(latest)) {
                latest = member.timestamp();
            }
        }
        var timestamp = latest == null ? now : latest;
        if (allGood) {
            return new Vqt(value, GOOD, timestamp);
        }
        // Some member is not Good but at least one holds a value, so the object is reported as
        // Uncertain.
        if (anyValue) {
            return new Vqt(value, UNCERTAIN, timestamp);
        }
        // With no member value at all, the result is Bad if any member was Bad, otherwise
        // GoodNoData.
        return new Vqt(null, anyBad ? BAD : NO_DATA, timestamp);
    }

    static ArrayNode strings(Collection<String> values)
    {
        var array = WireJson.array();
        values.forEach(array::add);
        return array;
    }
}
