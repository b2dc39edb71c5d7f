/*
 * Encodes one write command as a single-item request and converts whatever comes back, whether a
 * peer per-item status, an answer without items or a NetworkException from awaiting the call, into
 * a WriteResult. Outcomes split into REJECTED, where a failure is definite, and INDETERMINATE,
 * used for lost links, deadlines, missing items and unknown statuses. Quality and detail from the
 * peer are kept when present and otherwise defaulted per status.
 */
package com.rennerio.scadaops.kernel.network.remote;

import static com.rennerio.scadaops.sdk.signals.SignalProvider.WriteStatus.ACCEPTED;
import static com.rennerio.scadaops.sdk.signals.SignalProvider.WriteStatus.CONFIRMED;
import static com.rennerio.scadaops.sdk.signals.SignalProvider.WriteStatus.INDETERMINATE;
import static com.rennerio.scadaops.sdk.signals.SignalProvider.WriteStatus.REJECTED;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Write-path translation for the remote provider: encodes a single-item
 * write request and decodes the per-item outcome into the provider
 * WriteResult, with explicit statuses per peer failure mode.
 */
final class RemoteWrites {

   private RemoteWrites() {
   }

   /** The single-item write request arguments for a command. */
   static ObjectNode args(UUID commandId, String address, TypedValue value, Duration timeout) {
      final ObjectNode args = RemoteWire.object();
      args.put("commandId", commandId.toString());
      // The items array always holds exactly one entry, addressed by "id", which item() later
      // matches against the same address.
      final ObjectNode item = args.putArray("items").addObject();
      item.put("id", address);
      item.set("value", WireJson.typed(value));
      // Whole milliseconds floored at 1, so a zero, negative or sub-millisecond timeout (e.g. 500
      // microseconds, which is 0 ms) still sends 1.
      args.put("timeoutMs", Math.max(1L, timeout.toMillis()));
      return args;
   }

   /**
    * Fixed REJECTED results for outcomes decided without a peer answer; the detail is the failure
    * code name.
    */
   static SignalProvider.WriteResult unavailable(SignalProvider.WriteRequest request) {
      return new SignalProvider.WriteResult(request.id(), REJECTED,
         QualityCode.BAD_NOT_CONNECTED, Failure.Code.UNAVAILABLE, "UNAVAILABLE");
   }

   static SignalProvider.WriteResult notFound(SignalProvider.WriteRequest request) {
      return new SignalProvider.WriteResult(request.id(), REJECTED,
         QualityCode.BAD_REFERENCE_NOT_FOUND, Failure.Code.NOT_FOUND, "NOT_FOUND");
   }

   /** Decodes the peer's answer for this request's single item. */
   static SignalProvider.WriteResult answer(SignalProvider.WriteRequest request, String address,
                                            CompletableFuture<JsonNode> call, Duration timeout) {
      final JsonNode answer;
      try {
         // Every NetworkException from waiting is turned into a result here, so answer returns a
         // result for those failures instead of throwing.
         answer = RemoteCalls.await(call, timeout);
      } catch (NetworkException ex) {
         return failed(request, ex);
      }
      final JsonNode item = item(answer, address);
      // Null only when the answer has no iterable items, e.g. a missing "items" key or an empty
      // array.
      if (item == null) {
         // The answer carries no item: outcome unknown.
         return indeterminate(request, Failure.Code.INDETERMINATE, "NO_RESULT");
      }
      return result(request, item);
   }

   private static JsonNode item(JsonNode answer, String address) {
      // Accepts either a bare array or an object holding an "items" array.
      final JsonNode list = answer.isArray() ? answer : answer.path("items");
      JsonNode first = null;
      // An exact address match wins; with none, the first item is used, so a one-item answer
      // echoing a different id still decides the outcome.
      for (JsonNode item : list) {
         if (first == null) {
            first = item;
         }
         if (address.equals(RemoteWire.itemId(item))) {
            return item;
         }
      }
      return first; // single-item requests answer with the one item
   }

   /** Maps a network failure to a write result. */
   static SignalProvider.WriteResult failed(SignalProvider.WriteRequest request, NetworkException ex) {
      // Link loss, internal errors and deadlines give INDETERMINATE with BAD_TIMEOUT quality; all
      // other codes give REJECTED with a cause-specific quality and the network code name as
      // detail. BAD_REQUEST maps to UNSUPPORTED here, whereas RemoteWire.failure maps it to
      // INVALID_CONFIGURATION.
      return switch (ex.code()) {
         case UNAVAILABLE, INTERNAL ->
            indeterminate(request, Failure.Code.INDETERMINATE, "LINK_LOST");
         case DEADLINE_EXCEEDED ->
            indeterminate(request, Failure.Code.TIMEOUT, "DEADLINE_EXCEEDED");
         case DENIED, NOT_EXPORTED, LOOP, HOPS_EXCEEDED ->
            rejected(request, QualityCode.BAD_ACCESS_DENIED, Failure.Code.PERMISSION_DENIED, ex.code());
         case NOT_FOUND ->
            rejected(request, QualityCode.BAD_REFERENCE_NOT_FOUND, Failure.Code.NOT_FOUND, ex.code());
         case UNSUPPORTED, BAD_REQUEST ->
            rejected(request, QualityCode.BAD_WRITE_REJECTED, Failure.Code.UNSUPPORTED, ex.code());
         case OVERLOADED ->
            rejected(request, QualityCode.BAD_DEVICE_BUSY, Failure.Code.CAPACITY_EXHAUSTED, ex.code());
      };
   }

   private static SignalProvider.WriteResult rejected(SignalProvider.WriteRequest request,
                                                      QualityCode quality, Failure.Code error, Enum<?> detail) {
      return new SignalProvider.WriteResult(request.id(), REJECTED, quality, error, detail.name());
   }

   private static SignalProvider.WriteResult indeterminate(SignalProvider.WriteRequest request,
                                                           Failure.Code error, String detail) {
      return new SignalProvider.WriteResult(request.id(), INDETERMINATE,
         QualityCode.BAD_TIMEOUT, error, detail);
   }

   /** Decodes a peer per-item write result into the provider write result. */
   static SignalProvider.WriteResult result(SignalProvider.WriteRequest request, JsonNode item) {
      // A missing status reads as "INDETERMINATE" and reaches the default branch; matching is
      // case-sensitive, so "confirmed" also ends up INDETERMINATE.
      final String status = item.path("status").asText("INDETERMINATE");
      final String detail = detail(item.path("detail").asText(null));
      final QualityCode quality = qualityOf(item);
      // Peer quality overrides the per-status default except for DENIED, EXPIRED and
      // APPROVAL_REQUIRED, which use fixed values; among peer statuses only DENIED and the default
      // branch carry an error code.
      return switch (status) {
         case "CONFIRMED" -> new SignalProvider.WriteResult(request.id(), CONFIRMED, quality(quality, QualityCode.GOOD), null, detail);
         case "ACCEPTED" -> new SignalProvider.WriteResult(request.id(), ACCEPTED, quality(quality, QualityCode.GOOD), null, detail);
         case "REJECTED" -> new SignalProvider.WriteResult(request.id(), REJECTED, quality(quality, QualityCode.BAD_WRITE_REJECTED), null, detail == null ? "REJECTED" : detail);
         case "FAILED" -> new SignalProvider.WriteResult(request.id(), REJECTED, quality(quality, QualityCode.BAD), null, detail == null ? "FAILED" : detail);
         case "DENIED" -> new SignalProvider.WriteResult(request.id(), REJECTED, QualityCode.BAD_ACCESS_DENIED, Failure.Code.PERMISSION_DENIED, "DENIED");
         case "EXPIRED", "APPROVAL_REQUIRED" -> new SignalProvider.WriteResult(request.id(), REJECTED, QualityCode.BAD_WRITE_REJECTED, null, status);
         default -> new SignalProvider.WriteResult(request.id(), INDETERMINATE, quality(quality, QualityCode.BAD_TIMEOUT), Failure.Code.INDETERMINATE, detail == null ? "INDETERMINATE" : detail);
      };
   }

   private static QualityCode qualityOf(JsonNode item) {
      final JsonNode quality = item.path("quality");
      final String code = quality.isObject() ? quality.path("code").asText(null) : quality.asText(null);
      // A null result here lets each status supply its own default quality through quality().
      return RemoteProviders.quality(code, null);
   }

   private static QualityCode quality(QualityCode given, QualityCode fallback) {
      return given == null ? fallback : given;
   }

   /** Remote detail, truncated to 64 characters; null when empty. */
   private static String detail(String detail) {
      if (detail == null || detail.isEmpty()) {
         return null;
      }
      // A 100-character detail keeps its first 64 characters; an empty one becomes null, so the
      // status-name fallback applies.
      return detail.length() > 64 ? detail.substring(0, 64) : detail;
   }
}
