/*
 * Static helpers that turn the remote gateway's JSON frame items into local values, qualities,
 * freshness, timestamps and failure codes, and build outbound JSON through WireJson. Decoding is
 * lenient: absent or unparsable fields become null, a NULL value or a default code instead of
 * exceptions, so one odd field does not abort a frame. Value decoding prefers an explicit type
 * tag, then the caller's expected kind, then inference from the JSON shape. Failure names are
 * mapped in two steps, first as SDK codes and then as network codes.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * JSON mapping of the remote wire.
 *
 * <p>ONE translation between the wire shapes and the local domain: inbound
 * values and results become local {@code TypedValue}/{@code Quality}/
 * {@code Failure} objects, outbound requests become JSON values, using
 * {@code WireJson}.
 */
final class RemoteWire {

   private RemoteWire() {
   }

   static ObjectNode object() {
      return WireJson.object();
   }

   static ArrayNode strings(Collection<?> values) {
      final ArrayNode array = WireJson.array();
      for (Object value : values) {
         // String.valueOf writes UUIDs in canonical form and a null element as the text "null".
         array.add(String.valueOf(value));
      }
      return array;
   }

   /** The remote address a frame item concerns: {@code id} or {@code signal}. */
   static String itemId(JsonNode item) {
      // "id" wins when both are strings; null when neither is textual, which never equals an
      // address.
      final JsonNode id = item.path("id");
      if (id.isTextual()) {
         return id.textValue();
      }
      final JsonNode signal = item.path("signal");
      return signal.isTextual() ? signal.textValue() : null;
   }

   /**
    * Decodes a wire value: a typed document ({@code {type, value}}) decodes
    * exactly; a plain JSON value decodes best-effort at the expected kind so
    * lists keep their element kind; without a declared kind it is inferred.
    */
   static TypedValue value(JsonNode item, TypedValue.Kind expected, TypedValue.Kind elementHint) {
      final JsonNode value = item.path("value");
      // Three shapes in priority order: an item-level "type" beside "value" (wrapped into one
      // typed node), a value that is itself a {type, value} object, then a plain JSON value.
      if (item.path("type").isTextual()) {
         return WireJson.parseTyped(typed(item.path("type"), value));
      }
      // Both a textual type and a value key are required, so a plain object that merely has a
      // "type" field falls through and decodes as a struct by inference.
      if (value.isObject() && value.path("type").isTextual() && value.has("value")) {
         return WireJson.parseTyped(value);
      }
      // Absent and JSON null both give Kind.NULL before the expected kind is consulted.
      if (value.isMissingNode() || value.isNull()) {
         return new TypedValue(TypedValue.Kind.NULL, null);
      }
      return plain(value, expected, elementHint);
   }

   private static ObjectNode typed(JsonNode type, JsonNode value) {
      final ObjectNode node = object();
      node.set("type", type);
      node.set("value", value);
      return node;
   }

   /** Decodes a plain JSON value at a declared kind. */
   static TypedValue plain(JsonNode value, TypedValue.Kind kind, TypedValue.Kind elementHint) {
      if (value == null || value.isNull()) {
         return new TypedValue(TypedValue.Kind.NULL, null);
      }
      // Only here is elementHint used: each element decodes at the hint with no nested hint, so in
      // an array of arrays the inner elements are inferred.
      if (kind == TypedValue.Kind.ARRAY && value.isArray()) {
         final List<TypedValue> items = new ArrayList<>();
         for (JsonNode element : value) {
            items.add(plain(element, elementHint, null));
         }
         return new TypedValue(TypedValue.Kind.ARRAY, items);
      }
      // Declared non-struct kinds reuse WireJson's typed parser by wrapping the value as {type:
      // kind name, value}; this includes ARRAY with a non-array value, while STRUCT, MISSING and a
      // null kind go to inference.
      if (kind != null && kind != TypedValue.Kind.STRUCT && kind != TypedValue.Kind.MISSING) {
         return WireJson.parseTyped(typed(WireJson.object().textNode(kind.name()), value));
      }
      return inferred(value);
   }

   /** Best-effort inference for values without a declared kind. */
   private static TypedValue inferred(JsonNode value) {
      if (value.isBoolean()) {
         return new TypedValue(TypedValue.Kind.BOOLEAN, value.booleanValue());
      }
      if (value.isNumber()) {
         // Every JSON number, integer or not, becomes FLOAT64; for example 7 decodes as 7.0.
         return new TypedValue(TypedValue.Kind.FLOAT64, value.doubleValue());
      }
      if (value.isTextual()) {
         return new TypedValue(TypedValue.Kind.STRING, value.textValue());
      }
      if (value.isArray()) {
         final List<TypedValue> items = new ArrayList<>();
         for (JsonNode element : value) {
            items.add(inferred(element));
         }
         return new TypedValue(TypedValue.Kind.ARRAY, items);
      }
      if (value.isObject()) {
         // LinkedHashMap keeps the fields in JSON order.
         final Map<String, TypedValue> fields = new LinkedHashMap<>();
         value.properties().forEach(entry -> fields.put(entry.getKey(), inferred(entry.getValue())));
         return new TypedValue(TypedValue.Kind.STRUCT, fields);
      }
      // Any other node, including a missing node passed straight to plain, decodes as NULL.
      return new TypedValue(TypedValue.Kind.NULL, null);
   }

   /** Decodes the wire quality (code + optional diagnostic). */
   static Quality quality(JsonNode item) {
      final JsonNode quality = item.path("quality");
      // Quality may be an object {code, diagnostic} or a bare string; no quality means GOOD, while
      // an unrecognised name, or a number whose text is not a code name, becomes UNCERTAIN.
      final String code = quality.isObject() ? quality.path("code").asText(null) : quality.asText(null);
      QualityCode parsed = QualityCode.GOOD;
      if (code != null) {
         try {
            parsed = QualityCode.valueOf(code);
         } catch (IllegalArgumentException ex) {
            parsed = QualityCode.UNCERTAIN; // unknown code
         }
      }
      final String diagnostic = quality.isObject() ? quality.path("diagnostic").asText(null) : null;
      return Quality.of(parsed, diagnostic, null);
   }

   /** Decodes the wire freshness (defaults to FRESH for frames that omit it). */
   static SignalProvider.Freshness freshness(JsonNode item) {
      try {
         // Both an absent field and an unknown name give FRESH instead of failing.
         return SignalProvider.Freshness.valueOf(item.path("freshness").asText("FRESH"));
      } catch (IllegalArgumentException ex) {
         return SignalProvider.Freshness.FRESH;
      }
   }

   static Instant instant(JsonNode node) {
      // Only text that Instant.parse accepts (ISO-8601 with offset or Z) gives an instant;
      // anything else is null.
      if (!node.isTextual()) {
         return null;
      }
      try {
         return Instant.parse(node.textValue());
      } catch (DateTimeParseException ex) {
         return null;
      }
   }

   /** The server instant of a frame item, falling back to its receive time. */
   static Instant serverTime(JsonNode item) {
      final Instant serverTime = instant(item.path("serverTime"));
      // Still null when neither field parses, so callers must handle a missing time.
      return serverTime != null ? serverTime : instant(item.path("receiveTime"));
   }

   /** The per-item error code of a frame, or null. */
   static Failure.Code itemError(JsonNode item) {
      final JsonNode error = item.path("error");
      // The error may be an object with a code or a bare string; null means the item carries no
      // error.
      final String code = error.isObject() ? error.path("code").asText(null) : error.asText(null);
      return code == null ? null : failure(code);
   }

   static Failure.Code failure(String code) {
      try {
         // Exact SDK names pass through unchanged; otherwise the name is tried as a network code,
         // and an unknown name becomes UNAVAILABLE, so "LOOP" gives PERMISSION_DENIED and "BOGUS"
         // gives UNAVAILABLE.
         for (Failure.Code mapped: Failure.Code.values()) {
            if (mapped.name().equals(code)) {
               return mapped; // already an SDK code
            }
         }
         return failure(NetworkException.Code.valueOf(code));
      } catch (IllegalArgumentException ex) {
         return Failure.Code.UNAVAILABLE;
      }
   }

   static Failure.Code failure(NetworkException.Code code) {
      // The switch covers every network code with no default, so adding a code to that enum breaks
      // compilation until it is mapped here.
      return switch (code) {
         case DENIED, NOT_EXPORTED, HOPS_EXCEEDED, LOOP -> Failure.Code.PERMISSION_DENIED;
         case NOT_FOUND -> Failure.Code.NOT_FOUND;
         case DEADLINE_EXCEEDED -> Failure.Code.TIMEOUT;
         case UNSUPPORTED -> Failure.Code.UNSUPPORTED;
         case BAD_REQUEST -> Failure.Code.INVALID_CONFIGURATION;
         case OVERLOADED -> Failure.Code.CAPACITY_EXHAUSTED;
         case UNAVAILABLE, INTERNAL -> Failure.Code.UNAVAILABLE;
      };
   }

   static Failure failure(NetworkException ex) {
      // The message carries only the code name, for example "Remote gateway: LOOP".
      return new Failure(failure(ex.code()), "Remote gateway: " + ex.code().name());
   }

   /** Reads a UUID from a JSON text node (null when absent or malformed). */
   static UUID uuid(JsonNode node) {
      // Also tolerates a Java null node, unlike a plain path() result.
      if (node == null || !node.isTextual()) {
         return null;
      }
      try {
         return UUID.fromString(node.textValue());
      } catch (IllegalArgumentException ex) {
         return null;
      }
   }

   /** Reads a {@link TypedValue.Kind} from a JSON text node (null when absent or unknown). */
   static TypedValue.Kind kind(JsonNode node) {
      if (node == null || !node.isTextual()) {
         return null;
      }
      try {
         // Kind names must match the enum constants exactly, including case.
         return TypedValue.Kind.valueOf(node.textValue());
      } catch (IllegalArgumentException ex) {
         return null;
      }
   }
}
