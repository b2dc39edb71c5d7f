/*
 * Builds and reads the JSON trees exchanged at the HTTP boundary. Outgoing values go through data,
 * which typed wraps in a {type,value} object and which signalValue and unavailable embed next to
 * the quality encoding. Incoming values come back through parseTyped, which recurses into arrays
 * and structs and turns every malformed input into a Failure built by invalid. parse and write
 * wrap the shared MAPPER, and every node is created from the single factory F, so the class keeps
 * no state beyond those two.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Jackson-backed JSON codec for the wire boundary: object-tree construction, request parsing,
 * serialization, and the wire encodings of typed values, qualities, signal values and metrics.
 */
public final class WireJson {

    /** The shared mapper. */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The one node factory behind every object, array and value node built here.
     */
    static final JsonNodeFactory F = JsonNodeFactory.instance;

    private WireJson() { }

    /** A new empty JSON object for outgoing bodies. */
    public static ObjectNode object() {
        return F.objectNode();
    }

    /** A new empty JSON array for outgoing bodies. */
    public static ArrayNode array() {
        return F.arrayNode();
    }

    /** Parses a request body; blank input is an empty object, malformed JSON a client error. */
    static JsonNode parse(String body) {
        // A null or whitespace-only body becomes an empty object, so handlers reading optional
        // fields with path() see missing nodes instead of a null tree.
        if (body == null || body.isBlank()) {
            return F.objectNode();
        }
        try {
            // Any exception from readTree is reported with the fixed client message, and the
            // parser's cause is not attached.
            return MAPPER.readTree(body);
        } catch (Exception ex) {
            // The INVALID_CONFIGURATION code doubles as the client-input error for request bodies.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Malformed JSON request body");
        }
    }

    static String write(JsonNode json) {
        try {
            // A failure to serialize a tree is treated as an internal fault, so it is rethrown
            // unchecked with the original exception as its cause.
            return MAPPER.writeValueAsString(json);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    // --- typed-value encodings ---

    /**
     * The data-only encoding of a {@link TypedValue}; the type is the envelope's concern.
     * TIMESTAMP, DURATION, DECIMAL and 64-bit integers are canonical strings; non-finite floats
     * are the strings "NaN", "Infinity" and "-Infinity"; struct fields are written in key order.
     */
    public static JsonNode data(TypedValue value) {
        // The casts below rely on the value holding the Java type that matches its kind: Boolean,
        // String, BigInteger for integers and durations, BigDecimal, Float, Double, List or Map.
        Object data = value.data();
        return switch (value.type()) {
            case MISSING, NULL -> F.nullNode();
            case BOOLEAN -> F.booleanNode((Boolean) data);
            case STRING, ENUM, BYTES -> F.textNode((String) data);
            case TIMESTAMP -> F.textNode(data.toString());
            // Writing these as strings keeps full precision, because readers that parse JSON
            // numbers as doubles lose digits above 2^53; parseTyped reads them back through
            // BigInteger.
            case DURATION, INT64, UINT64 -> F.textNode(data.toString());
            // toPlainString never uses exponent notation: a value with unscaled 15 and scale -2 is
            // written as "1500", not "1.5E+3".
            case DECIMAL -> F.textNode(((BigDecimal) data).toPlainString());
            // Every kind up to UINT32 fits in a long, so these remain native JSON numbers.
            case INT8, UINT8, INT16, UINT16, INT32, UINT32 -> F.numberNode(((BigInteger) data).longValue());
            // Widening to double can show extra digits: 0.1f is written as 0.10000000149011612.
            case FLOAT32 -> floating(((Float) data).doubleValue());
            case FLOAT64 -> floating((Double) data);
            case ARRAY -> {
                ArrayNode out = F.arrayNode();
                for (Object item : (List<?>) data) {
                    // Each element is written in full {type,value} form, so parseTyped can rebuild
                    // it from the element alone.
                    out.add(typed((TypedValue) item));
                }
                yield out;
            }
            case STRUCT -> {
                ObjectNode out = F.objectNode();
                // Copying into a TreeMap sorts fields by name for stable output without touching
                // the stored map; the keys must be mutually comparable.
                new TreeMap<>((Map<?, ?>) data).forEach((field, element) -> out.set(
                        field.toString(), typed((TypedValue) element)));
                yield out;
            }
        };
    }

    /** Non-finite reals as strings; finite values as JSON numbers. */
    private static JsonNode floating(double value) {
        if (Double.isNaN(value)) {
            return F.textNode("NaN");
        }
        if (Double.isInfinite(value)) {
            // The sign picks the spelling, which number in parseTyped maps back to the matching
            // infinity.
            return F.textNode(value > 0 ? "Infinity" : "-Infinity");
        }
        return F.numberNode(value);
    }

    /** The {@code {type,value}} object form of a {@link TypedValue}. */
    public static ObjectNode typed(TypedValue value) {
        ObjectNode object = F.objectNode();
        // The enum constant name is the wire type, and parseTyped reverses it with valueOf, so
        // renaming a constant changes the wire format.
        object.put("type", value.type().name());
        object.set("value", data(value));
        return object;
    }

    /**
     * Parses a {@code {type,value}} object into a validated {@link TypedValue}. Malformed input
     * (unknown type, bad number form, a value the {@link TypedValue} constructor rejects) is a
     * {@link Failure} rather than an internal fault.
     *
     * @param node the {@code {type,value}} object
     * @return the typed value
     */
    public static TypedValue parseTyped(JsonNode node) {
        // path() returns a missing node rather than null, so one test covers an absent, non-text
        // or non-string type.
        if (node == null || !node.isObject() || !node.path("type").isTextual()) {
            throw invalid("Typed value must be {type, value}");
        }
        TypedValue.Kind kind;
        try {
            // valueOf is case-sensitive, so "int32" is reported as an unknown type.
            kind = TypedValue.Kind.valueOf(node.path("type").textValue());
        } catch (IllegalArgumentException ex) {
            throw invalid("Unknown value type");
        }
        // An absent value field yields a missing node, which only MISSING and NULL accept because
        // they ignore it.
        JsonNode data = node.path("value");
        try {
            return switch (kind) {
                case MISSING, NULL -> new TypedValue(kind, null);
                case BOOLEAN -> {
                    if (!data.isBoolean()) {
                        throw invalid("Boolean value required");
                    }
                    yield new TypedValue(kind, data.booleanValue());
                }
                case STRING, ENUM, BYTES -> {
                    if (!data.isTextual()) {
                        throw invalid("Text value required");
                    }
                    yield new TypedValue(kind, data.textValue());
                }
                // Instant.parse expects ISO-8601 text; asText turns a JSON number into its digits,
                // and the parse error that follows becomes the generic fit failure.
                case TIMESTAMP -> new TypedValue(kind, Instant.parse(data.asText()));
                case DURATION -> new TypedValue(kind, new BigInteger(text(data)));
                // Both 5 and "5" are accepted; "1.5" throws NumberFormatException, and any range
                // rule lies with the TypedValue constructor, whose runtime exceptions become the
                // generic fit failure.
                case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
                        new TypedValue(kind, new BigInteger(text(data)));
                case DECIMAL -> {
                    BigDecimal decimal = new BigDecimal(text(data));
                    // A negative scale is normalized first: unscaled 15 with scale -2 becomes 1500
                    // with scale 0, so the declared scale is never negative.
                    if (decimal.scale() < 0) {
                        decimal = decimal.setScale(0);
                    }
                    // The declared precision is at least the scale: 0.05 has precision 1 and scale
                    // 2, so it is declared as precision 2, scale 2, while 1500 gives precision 4,
                    // scale 0.
                    int precision = Math.max(decimal.precision(), decimal.scale());
                    yield new TypedValue(kind, decimal, Math.max(precision == 0 ? 1 : precision, decimal.scale()),
                            decimal.scale());
                }
                // The double is narrowed, so magnitudes beyond the float range become infinities.
                case FLOAT32 -> new TypedValue(kind, (float) number(data));
                case FLOAT64 -> new TypedValue(kind, number(data));
                case ARRAY -> {
                    if (!data.isArray()) {
                        throw invalid("Array value required");
                    }
                    List<TypedValue> items = new ArrayList<>();
                    // Nested elements are parsed recursively, so a failure deep inside a nested
                    // value keeps its specific message through the rethrow below.
                    data.forEach((item) -> items.add(parseTyped(item)));
                    yield new TypedValue(kind, items);
                }
                case STRUCT -> {
                    if (!data.isObject()) {
                        throw invalid("Struct value required");
                    }
                    Map<String, TypedValue> fields = new LinkedHashMap<>();
                    // LinkedHashMap keeps document order here; data sorts by name only when
                    // writing.
                    data.properties().forEach((entry) -> fields.put(entry.getKey(), parseTyped(entry.getValue())));
                    yield new TypedValue(kind, fields);
                }
            };
        } catch (Failure failure) {
            // This handler must stay ahead of the RuntimeException one, or messages such as
            // "Boolean value required" would be replaced by the generic one.
            throw failure;
        } catch (RuntimeException ex) {
            // Catches NumberFormatException, DateTimeParseException and any runtime rejection from
            // the TypedValue constructor.
            throw invalid("Value does not fit its type"); // precision / form violations
        }
    }

    private static String text(JsonNode data) {
        if (data.isTextual() || data.isIntegralNumber() || data.isNumber()) {
            // For a number, asText gives its decimal form, for example 12 becomes "12", so
            // BigInteger and BigDecimal parse text and numbers alike.
            return data.asText();
        }
        throw invalid("Numeric value required");
    }

    private static double number(JsonNode data) {
        if (data.isNumber()) {
            return data.doubleValue();
        }
        if (data.isTextual()) {
            // These spellings mirror floating, so non-finite values written by data parse back;
            // other text goes to parseDouble, whose NumberFormatException becomes the fit failure.
            return switch (data.textValue()) {
                case "NaN" -> Double.NaN;
                case "Infinity" -> Double.POSITIVE_INFINITY;
                case "-Infinity" -> Double.NEGATIVE_INFINITY;
                default -> Double.parseDouble(data.textValue());
            };
        }
        throw invalid("Numeric value required");
    }

    /** The wire encoding of a {@link Quality}; absent provider status is a JSON {@code null}. */
    public static ObjectNode quality(Quality quality) {
        ObjectNode out = object();
        // Code and severity come from the normalized code, while the provider status is passed
        // through raw.
        QualityCode code = quality.normalized();
        out.put("code", code.name());
        out.put("severity", code.severity().name());
        // The status key is always present, null when absent, whereas diagnostic is left out
        // entirely when absent, so readers must treat it as optional.
        if (quality.providerStatus() != null) {
            out.put("status", quality.providerStatus());
        } else {
            out.putNull("status");
        }
        if (quality.diagnostic() != null) {
            out.put("diagnostic", quality.diagnostic());
        }
        return out;
    }

    /** The {@code signalValue} content object for a freshly-read sample. */
    public static ObjectNode signalValue(UUID signalId, Sample sample) {
        ObjectNode out = object();
        out.put("signal", signalId.toString());
        // Type and value sit flat on the object rather than nested in the typed form.
        out.put("type", sample.value().type().name());
        out.set("value", data(sample.value()));
        out.set("quality", quality(sample.quality()));
        // A sample may lack a source time; the receive time is dereferenced unconditionally and
        // must be set.
        if (sample.sourceTime() == null) {
            out.putNull("sourceTime");
        } else {
            out.put("sourceTime", sample.sourceTime().toString());
        }
        out.put("receiveTime", sample.receiveTime().toString());
        return out;
    }

    /** The {@code signalValue} object of an unavailable signal: a MISSING value with a BAD quality. */
    public static ObjectNode unavailable(UUID signalId, com.rennerio.scadaops.sdk.Failure.Code error, Instant now) {
        // The failure code picks the BAD quality; every code not listed falls back to plain BAD.
        QualityCode code = switch (error) {
            case NOT_FOUND -> QualityCode.BAD_REFERENCE_NOT_FOUND;
            case PERMISSION_DENIED -> QualityCode.BAD_ACCESS_DENIED;
            case UNAVAILABLE -> QualityCode.BAD_NOT_CONNECTED;
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            default -> QualityCode.BAD;
        };
        ObjectNode out = object();
        out.put("signal", signalId.toString());
        out.put("type", com.rennerio.scadaops.sdk.data.TypedValue.Kind.MISSING.name());
        out.putNull("value");
        // The failure code's name travels with the chosen BAD code into the quality encoding.
        out.set("quality", quality(Quality.of(code, error.name(), null)));
        out.putNull("sourceTime");
        out.put("receiveTime", now.toString());
        return out;
    }

    /**
     * The wire object of one resolved signal: a read success renders the sample (plus the STALE
     * freshness marker when the read is stale); a miss renders the unavailable object.
     *
     * @param read the resolved signal
     * @param now  the read instant (receive time of unavailable signals)
     * @return the {@code signalValue} object
     */
    public static ObjectNode signalValue(SignalProvider.ReadResult read, Instant now) {
        UUID signalId = read.id().signalId();
        // A null sample marks a failed read; unavailable switches on the error, so a null error
        // here throws NullPointerException.
        if (read.sample() == null) {
            return unavailable(signalId, read.error(), now);
        }
        ObjectNode out = signalValue(signalId, read.sample());
        // The freshness key is added only for stale reads and is absent otherwise.
        if (read.freshness() == SignalProvider.Freshness.STALE) {
            out.put("freshness", "STALE");
        }
        return out;
    }

    /**
     * Runtime metric values as best-fit JSON (booleans and numbers natively, the rest as text);
     * NaN/infinite values are JSON {@code null}.
     *
     * @param metrics metric values by name
     * @return the {@code metrics} object
     */
    static ObjectNode metrics(Map<String, Object> metrics) {
        ObjectNode out = object();
        metrics.forEach((name, value) -> {
            // Only Boolean, Long, Integer and Double stay native; a Float or BigDecimal metric
            // falls to the default branch and becomes text such as "1.5".
            switch (value) {
                case null -> out.putNull(name);
                case Boolean b -> out.put(name, b);
                case Long l -> out.put(name, l);
                case Integer i -> out.put(name, i);
                case Double d -> {
                    // JSON has no NaN or infinity, so they become null here, unlike floating,
                    // which writes them as strings.
                    if (d.isNaN() || d.isInfinite()) {
                        out.putNull(name);
                    } else {
                        out.put(name, d);
                    }
                }
                default -> out.put(name, value.toString());
            }
        });
        return out;
    }

    /**
     * Every wire-input rejection shares the INVALID_CONFIGURATION code and differs only in its
     * message.
     */
    static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
