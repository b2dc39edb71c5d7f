/*
 * Answers history queries for signals on remote providers by going through the bound
 * RemoteProviders. query first checks that the provider exists and has history enabled. It then
 * resolves each requested path to a signal id by paging through namespace search, sends one
 * batched history request for all resolved ids, and parses each returned JSON series into rows.
 * Every outcome yields exactly one Series per requested path, in request order. Lookup failures
 * become a shared status string rather than an exception.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.history.LinkedHistory;
import com.rennerio.scadaops.sdk.models.NamespaceNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Set;

public final class LinkedHistoryService implements LinkedHistory {
  public static final ServiceKey<LinkedHistory> KEY =
      new ServiceKey<>(SERVICE, LinkedHistory.class, HistoryProvider.READ);
  public static final ExtensionDescriptor DESCRIPTOR =
      new ExtensionDescriptor(SERVICE, FAMILY, "1.0",
          CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)), Set.of(HistoryProvider.READ));
  private static final String UNAVAILABLE = "UNAVAILABLE";
  /**
   * Stays null until bind is called; every method treats null as "no remote providers" rather than
   * failing.
   */
  private volatile RemoteProviders providers;

  public void bind(RemoteProviders providers) { this.providers = providers; }

  @Override
  public boolean linked(Invocation caller, java.util.UUID providerId) {
    // Read once into a local so that a concurrent bind cannot swap instances between the null
    // check and the use.
    var bound = providers;
    return bound != null && bound.isRemote(providerId);
  }

  @Override
  @SuppressWarnings("PMD.NPathComplexity")
  public List<Series> query(Invocation caller, Query request) {
    // The same bound instance is used for the provider lookup, link name, signal search and
    // history call, so one query never mixes two bindings.
    var bound = providers;
    var provider = bound == null ? null
        : bound.provider(request.providerId()).orElse(null);
    if (provider == null) {
      return all(request, "NOT_FOUND", null);
    }
    var link = bound.linkName(provider.linkId());
    if (!provider.historyEnabled()) {
      return all(request, "NOT_FOUND", link);
    }
    // Insertion order follows request.paths(); a path repeated in the request keeps a single
    // entry, and paths that resolve to no signal are simply absent.
    var signals = new java.util.LinkedHashMap<String, java.util.UUID>();
    try {
      for (var path : request.paths()) {
        var id = signal(bound, caller, request.providerId(), path);
        if (id != null) {
          signals.put(path, id);
        }
      }
    } catch (RuntimeException error) {
      // Any runtime error while resolving paths fails the whole request: a Failure maps its code
      // through status(), and anything else becomes UNAVAILABLE for every path.
      return all(request, error instanceof Failure failure
          ? status(failure.code()) : UNAVAILABLE, link);
    }
    java.util.Map<java.util.UUID, ObjectNode> response = java.util.Map.of();
    if (!signals.isEmpty()) {
      // Uses the smaller of the time left before the caller's deadline and CALL_TIMEOUT; for
      // example, 2 s left against a larger CALL_TIMEOUT gives 2 s, while an already-passed
      // deadline falls back to the full CALL_TIMEOUT.
      var remaining = java.time.Duration.between(
          java.time.Instant.now(), caller.deadline());
      var timeout = remaining.compareTo(RemoteProviders.CALL_TIMEOUT) < 0
          && !remaining.isNegative() ? remaining : RemoteProviders.CALL_TIMEOUT;
      response = bound.history().query(
          caller, request(request), java.util.List.copyOf(signals.values()),
          timeout).series();
    }
    // Paths with no resolved id, or with no entry in the response, are reported as NOT_FOUND with
    // empty rows.
    var result = new java.util.ArrayList<Series>();
    for (var path : request.paths()) {
      var id = signals.get(path);
      var series = id == null ? null : response.get(id);
      result.add(series == null
          ? new Series(path, "NOT_FOUND", link, java.util.List.of())
          : series(path, link, series));
    }
    return result;
  }

  private static List<Series> all(Query request, String status, String link) {
    var result = new java.util.ArrayList<Series>();
    for (var path : request.paths()) {
      result.add(new Series(path, status, link, java.util.List.of()));
    }
    return result;
  }

  private static String status(Failure.Code code) {
    return switch (code) {
      case PERMISSION_DENIED -> "PERMISSION_DENIED";
      case TIMEOUT -> "DEADLINE_EXCEEDED";
      default -> UNAVAILABLE;
    };
  }

  /**
   * Pages through namespace search 500 SIGNAL nodes at a time, following nextCursor until it is
   * null. It returns the id of the first node whose path equals the requested path exactly, or
   * null if no page contains a match.
   */
  private static java.util.UUID signal(RemoteProviders providers, Invocation caller,
      java.util.UUID providerId, String path) {
    String cursor = null;
    do {
      var page = providers.search(caller, new com.rennerio.scadaops.sdk
          .models.NamespaceQuery(providerId, null, path,
              java.util.Set.of(NamespaceNode.Kind.SIGNAL), null, cursor, 500));
      for (var node : page.nodes()) {
        if (node.path().equals(path)) {
          return node.id();
        }
      }
      cursor = page.nextCursor();
    } while (cursor != null);
    return null;
  }

  /**
   * With no aggregate, asks for RAW mode and sends an empty aggregates array; otherwise it asks
   * for TREND with that single aggregate name.
   */
  private static ObjectNode request(Query request) {
    var node = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode();
    node.put("from", request.from().toString());
    node.put("to", request.to().toString());
    node.put("maxPoints", request.maxPoints());
    node.put("mode", request.aggregate() == null ? "RAW" : "TREND");
    var aggregates = node.putArray("aggregates");
    if (request.aggregate() != null) {
      aggregates.add(request.aggregate().name());
    }
    return node;
  }

  @SuppressWarnings("PMD.NPathComplexity")
  static Series series(String path, String link, ObjectNode node) {
    var status = node.path("status").asText("OK");
    if (!"OK".equals(status)) {
      return new Series(path, status, link, java.util.List.of());
    }
    var rows = new java.util.ArrayList<Row>();
    String aggregate = null;
    for (var bucket : node.path("buckets")) {
      var moment = instant(bucket.path("t"));
      if (moment == null) {
        continue;
      }
      var values = bucket.path("values");
      // The aggregate key is picked once, from the first bucket that has any values, and reused
      // for all later buckets; a later bucket without that key gets a null value.
      if (aggregate == null && values.fieldNames().hasNext()) {
        aggregate = first(values);
      }
      var value = aggregate == null ? null : values.get(aggregate);
      rows.add(new Row(moment, value(value),
          bucket.path("severity").asText("GOOD")));
    }
    for (var sample : node.path("samples")) {
      var moment = instant(sample.path("t"));
      if (moment == null) {
        continue;
      }
      rows.add(new Row(moment, value(sample.get("value")),
          sample.path("quality").path("code").asText("GOOD")));
    }
    return new Series(path, "OK", link, rows);
  }

  /**
   * Returns the first field name, unless that name is COUNT, in which case the second is returned:
   * {COUNT, AVG, MAX} gives AVG, {AVG, COUNT} gives AVG, and {COUNT} alone gives COUNT.
   */
  private static String first(com.fasterxml.jackson.databind.JsonNode values) {
    String first = null;
    for (var iterator = values.fieldNames(); iterator.hasNext();) {
      var name = iterator.next();
      if (first == null || first.equals("COUNT")) {
        first = name;
      }
    }
    return first;
  }

  private static Instant instant(com.fasterxml.jackson.databind.JsonNode node) {
    try {
      return node.isTextual() ? Instant.parse(node.asText()) : null;
    } catch (java.time.format.DateTimeParseException ignored) {
      return null;
    }
  }

  /**
   * Numbers become BigDecimal through decimalValue, so no precision is lost. Objects and arrays
   * are returned as their JSON text.
   */
  private static Object value(com.fasterxml.jackson.databind.JsonNode node) {
    if (node == null || node.isNull() || node.isMissingNode()) {
      return null;
    }
    if (node.isNumber()) {
      return node.decimalValue();
    }
    if (node.isBoolean()) {
      return node.booleanValue();
    }
    if (node.isTextual()) {
      return node.asText();
    }
    return node.toString();
  }
}
