/*
 * Answers one history query whose signals may live on several gateways. `route` resolves each
 * local id to its provider, grouping it under the provider's link or refusing it on the spot.
 * `send` then starts one asynchronous `history.query` per link, naming the gateway twins, and
 * `query` starts all of them before waiting on any. `collect` waits on each site in turn and
 * writes one series per requested local id: the gateway's own series re-keyed, or a refused
 * placeholder. Every requested signal that resolves through `route` and `collect` ends with an
 * entry in `series`.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.sdk.Invocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Routes {@code history.query} signals to the gateways that own them and folds the answers
 * back into one series list. The only responsibility is placement: which gateway answers
 * which signal, and how to present a site that did not answer.
 *
 * <p>The signals are partitioned by owning link, one query is sent per link, and the results
 * come back keyed by the local id the caller asked in.
 */
public final class RemoteHistory {
  /** The only status a present series may carry; every other value is one site's failure. */
  public static final String OK = "OK";

  private final RemoteProviders providers;

  /** One site's contribution to a query: what it called itself and how it answered. */
  public record Site(String gateway, String status) {}

  /**
   * The merged answer. {@link #series} is keyed by the LOCAL signal id and holds the
   * gateway's series object verbatim with {@code status} stamped onto it.
   *
   * <p>A signal that could not be routed or whose site failed carries its {@link #refused
   * refused series}.
   */
  public record Result(Map<UUID, ObjectNode> series, List<Site> sites) {
    /** True when every site answered, so the series can be charted without explanation. */
    public boolean complete() {
      // Signals refused by `route` add no site, so a query whose signals were all unroutable has
      // no sites and counts as complete.
      return sites.stream().allMatch(site -> OK.equals(site.status()));
    }
  }

  /** A local signal paired with the twin that answers for it on the gateway. */
  private record Target(UUID local, String remote) {}

  RemoteHistory(RemoteProviders providers) {
    this.providers = providers;
  }

  /**
   * True when {@code signal} is mirrored from a gateway. Lets the caller decide whether a
   * query needs routing at all.
   */
  public boolean remote(UUID signal) {
    // A signal that resolves to nothing is not remote.
    return providers.ref(signal).map(ref -> providers.isRemote(ref.provider())).orElse(false);
  }

  /**
   * Query history for {@code signals} across whatever gateways own them. Blocks only on the
   * sites it calls; each is bounded by {@code deadline}.
   */
  public Result query(
      Invocation invocation, JsonNode request, List<UUID> signals, Duration deadline
  ) {
    Map<UUID, ObjectNode> series = new HashMap<>();
    // Insertion order keeps links in order of first appearance, which is the order `sites` reports
    // them.
    Map<UUID, List<Target>> byLink = new LinkedHashMap<>();

    for (UUID signal : signals) {
      route(signal, series, byLink);
    }

    // History calls run as the invoking caller, derived from `invocation`.
    Caller caller = providers.caller(invocation);
    Map<UUID, CompletableFuture<JsonNode>> sent = new LinkedHashMap<>();
    for (Map.Entry<UUID, List<Target>> entry : byLink.entrySet()) {
      // Every site is started before any is awaited, so slow sites overlap.
      sent.put(entry.getKey(), send(entry.getKey(), request, entry.getValue(), caller, deadline));
    }

    List<Site> sites = new ArrayList<>();
    for (Map.Entry<UUID, CompletableFuture<JsonNode>> entry : sent.entrySet()) {
      List<Target> targets = byLink.get(entry.getKey());
      String status = collect(entry.getValue(), targets, deadline, series);
      sites.add(new Site(providers.linkName(entry.getKey()), status));
    }
    return new Result(series, sites);
  }

  /**
   * Place one signal. A signal that resolves to a provider with history enabled is grouped
   * under its link; everything else is refused as {@code NOT_FOUND}.
   */
  private void route(UUID signal, Map<UUID, ObjectNode> series, Map<UUID, List<Target>> byLink) {
    RemoteIds.Ref ref = providers.ref(signal).orElse(null);
    // A missing ref and a missing provider both leave `config` null and are refused the same way.
    RemoteProvider config = ref == null ? null : providers.provider(ref.provider()).orElse(null);
    if (config == null) {
      series.put(signal, refused(signal, "NOT_FOUND"));
      return;
    }
    if (!config.historyEnabled()) {
      // History is not enabled for this provider: refuse locally rather than ask the gateway.
      series.put(signal, refused(signal, "NOT_FOUND"));
      return;
    }
    byLink.computeIfAbsent(config.linkId(), k -> new ArrayList<>())
        .add(new Target(signal, ref.remoteId()));
  }

  /** Send one site's query. Async so sites overlap instead of serializing behind each other. */
  private CompletableFuture<JsonNode> send(
      UUID link, JsonNode request, List<Target> targets, Caller caller, Duration deadline
  ) {
    // Copied per site so one site's signal list and timeout never leak into the caller's request
    // or another site's; a request that is not an object starts from an empty one.
    ObjectNode body = request.isObject() ? ((ObjectNode) request).deepCopy() : RemoteWire.object();
    List<String> remote = new ArrayList<>();
    for (Target target : targets) {
      remote.add(target.remote());
    }
    // Replaces any signal list in the caller's request with this site's twin ids.
    body.set("signals", RemoteWire.strings(remote));
    // The gateway's own deadline tracks ours, so a slow read is cut there instead of running
    // to completion after the console has given up and discarded it.
    body.put("timeoutMs", Math.max(1, deadline.toMillis()));
    return providers.calls().start(link, "history.query", body, caller, deadline);
  }

  /** Wait for one site and copy its series back to the local ids the caller asked about. */
  private static String collect(
      CompletableFuture<JsonNode> call, List<Target> targets, Duration deadline,
      Map<UUID, ObjectNode> series
  ) {
    JsonNode answer;
    try {
      answer = RemoteCalls.await(call, deadline);
    } catch (NetworkException ex) {
      // Every signal of the failed site is refused with the site's own status.
      String status = status(ex.code());
      for (Target target : targets) {
        series.put(target.local(), refused(target.local(), status));
      }
      return status;
    }
    Map<String, JsonNode> answered = new HashMap<>();
    // The first entry for an id wins; entries with no textual `signal` are ignored.
    for (JsonNode item : answer.path("series")) {
      String id = item.path("signal").asText(null);
      if (id != null) {
        answered.putIfAbsent(id, item);
      }
    }
    for (Target target : targets) {
      // A twin the gateway did not answer for is refused by `local` rather than left out.
      series.put(target.local(), local(target, answered.get(target.remote())));
    }
    // The site status reflects only transport; individual series may still carry their own errors.
    return OK;
  }

  /**
   * A site's own series, re-keyed to the id the caller asked in. An entry the gateway omitted
   * is refused rather than dropped, because a signal that vanishes from a partial result reads
   * as never having been asked for.
   */
  private static ObjectNode local(Target target, JsonNode item) {
    if (item == null || !item.isObject()) {
      return refused(target.local(), "NOT_FOUND");
    }
    ObjectNode copy = ((ObjectNode) item).deepCopy();
    // The gateway's twin id is overwritten with the caller's local id.
    copy.put("signal", target.local().toString());
    // Keep the gateway's textual status; otherwise derive it from `error`.
    String error = copy.path("error").asText(null);
    if (!copy.path("status").isTextual()) {
      // For example, `{"error":"X"}` without a status gets status `X`, and an entry with neither
      // gets `OK`.
      copy.put("status", error == null ? OK : error);
    }
    return copy;
  }

  /**
   * One signal's series for a failed site: the signal is identified, carries no bucket, and
   * announces its own status so a reader can tell it from a signal that returned nothing.
   */
  public static ObjectNode refused(UUID signal, String status) {
    ObjectNode node = RemoteWire.object();
    node.put("signal", signal.toString());
    node.put("error", status);
    // `error` and `status` carry the same value, so a reader checking either one sees the failure.
    node.put("status", status);
    return node;
  }

  /** Fold a transport failure into a history status. */
  static String status(NetworkException.Code code) {
    // Transport codes other than the three named here all read as `UNAVAILABLE`.
    return switch (code) {
      case DEADLINE_EXCEEDED -> "DEADLINE_EXCEEDED";
      case DENIED, NOT_EXPORTED -> "PERMISSION_DENIED";
      default -> "UNAVAILABLE";
    };
  }
}
