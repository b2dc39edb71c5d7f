/*
 * Serves the local Web UI's signal reads and writes, history queries, history store status and
 * several host-side helpers, checking permissions with authorize before any provider is reached.
 * Signal writes run through a short-lived workspace, inside the provider's exclusive section. A
 * history query first builds the list of historians from the catalog. It then filters the signals
 * by tag read security and routes each remaining signal to a store, using the directories or the
 * signal's declared storeId. Signals without a store fall back to a directory's kept history.
 * Finally it issues one trend query per store. Host sessions per permission, anchors per store
 * type and the module console are cached in fields shared across request threads.
 */
package com.rennerio.scadaops.kernel;
import com.rennerio.scadaops.kernel.network.GatewayNetwork;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Permission-checked operations exposed by the local Web UI.
 */
public final class WebBackend {

  /**
   * Family under which historians() asks the coordinator for a HistoryAnalysisProvider and a
   * HistoryDirectory for each published type.
   */
  public static final NamespacedId HISTORY_FAMILY =
    new NamespacedId("com.rennerio.scadaops/history");

  private final GatewayService service;
  private final SessionAuthority authority;
  /**
   * Resolves service keys from the catalog, calls directories bound to an anchor resource and
   * opens history analysis access on a store resource.
   */
  private final LiveActivationCoordinator coordinator;
  private final ResourceStore store;
  private final Clock clock;
  private final ModuleServices modules;
  /**
   * Volatile, so a value assigned on one thread is seen by request threads without locking.
   */
  private volatile TagReadSecurity tagSecurity;

  /** One signal's live read result or the error that replaced it. */
  public record SignalRead(
    UUID signal, SignalProvider.ReadResult result, Failure.Code error) {}

  /** Reads one signal through the multi-signal read path. */
  public SignalRead readOne(Invocation invocation, UUID signal) {
    // The workspace is closed when the try block ends, after the single result has been taken from
    // the one-element list.
    try (var workspace = workspace()) {
      return readSignals(invocation, workspace, List.of(signal)).getFirst();
    }
  }

  /** The outcome of writing one signal. */
  public record SignalWriteOutcome(
    UUID signal,
    SignalProvider.WriteStatus status,
    QualityCode code,
    Failure.Code error) {}

  /**
   * Writes one signal to its provider under the caller's write permission.
   */
  public SignalWriteOutcome writeOne(Invocation invocation, UUID signal, TypedValue value) {
    // Authorization comes before the provider lookup, so the NOT_FOUND below is reached only by a
    // caller that passed the write check for this signal.
    authorize(invocation, SignalProvider.WRITE, signal);
    // providersOf maps each signal to its provider id; a signal absent from the map has no
    // provider.
    var provider = providersOf(java.util.List.of(signal)).get(signal);
    if (provider == null) {
      throw new Failure(Failure.Code.NOT_FOUND, "Signal not found");
    }
    var item = new SignalProvider.WriteRequest(
      new SignalProvider.SignalId(provider, signal), value);
    try (var workspace = workspace()) {
      var read = workspace.signals(invocation, provider);
      // The write runs as a closure under the provider's exclusive section, and the result list
      // follows the order of the request, so the first entry belongs to this signal.
      var results = read.exclusively(() -> read.write(invocation, List.of(item)));
      var result = results.getFirst();
      return new SignalWriteOutcome(signal, result.status(), result.code(), result.error());
    }
  }

  /**
   * Writes several values of one provider in a single request, in order.
   * Every signal is authorized before any value is sent.
   */
  public List<SignalWriteOutcome> writeMany(
      Invocation invocation, UUID provider, List<UUID> signals, List<TypedValue> values) {
    // Both checks run before the size limit, so an unauthorized caller gets the permission failure
    // even for an empty or oversized list.
    authorizeSome(invocation, SignalProvider.WRITE);
    for (UUID signal : signals) {
      authorize(invocation, SignalProvider.WRITE, signal);
    }
    // Accepts 1 to 256 signals, so both 0 and 257 signals are rejected with INVALID_CONFIGURATION.
    if (signals.isEmpty() || signals.size() > 256) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Write 1 to 256 signals");
    }
    var items = new ArrayList<SignalProvider.WriteRequest>();
    // Pairs signals[i] with values[i]; every request item carries the same provider id passed in
    // by the caller.
    for (int i = 0; i < signals.size(); i++) {
      items.add(new SignalProvider.WriteRequest(
        new SignalProvider.SignalId(provider, signals.get(i)),
        values.get(i)));
    }
    List<SignalProvider.WriteResult> results;
    try (var workspace = workspace()) {
      var read = workspace.signals(invocation, provider);
      results = read.exclusively(() -> read.write(invocation, items));
    }
    var outcomes = new ArrayList<SignalWriteOutcome>();
    // Bounded by the shorter of the two lists: with 3 signals and 2 results the caller gets 2
    // outcomes, each matched by position.
    for (int i = 0; i < results.size() && i < signals.size(); i++) {
      var result = results.get(i);
      outcomes.add(new SignalWriteOutcome(
          signals.get(i), result.status(), result.code(), result.error()));
    }
    return outcomes;
  }

  /**
   * One signal's history series.
   *
   * @param signal what was requested
   * @param type declared signal kind, for value decoding
   * @param source source label reported by the store
   * @param series the returned series
   * @param error set instead of a series when the signal was refused or not found
   * @param lastPath last known path of a kept signal
   * @param deleted whether the kept signal no longer exists
   */
  public record HistorySeries(
    UUID signal,
    TypedValue.Kind type,
    String source,
    HistoryAnalysisProvider.Series series,
    Failure.Code error,
    String lastPath,
    boolean deleted) {

    /**
     * Form for a successful series: no error, no last path, not deleted.
     */
    public HistorySeries(UUID signal, TypedValue.Kind type, String source,
        HistoryAnalysisProvider.Series series) {
      this(signal, type, source, series, null, null, false);
    }

    /**
     * Only the signal and the error are set; the type, source and series stay null.
     */
    static HistorySeries refused(UUID signal, Failure.Code error) {
      return new HistorySeries(signal, null, null, null, error, null, false);
    }
  }

  /**
   * A signal's history that a directory records as kept, with the historian
   * whose directory found it.
   */
  record KeptHistory(
      Historian historian, HistoryDirectory.Kept kept, boolean deleted) {

    /**
     * Addresses the signal under the provider id the directory recorded, not through providerOf.
     */
    HistoryProvider.SignalId id(UUID signal) {
      return new HistoryProvider.SignalId(kept.providerId(), signal);
    }

    /**
     * The store resource whose analysis provider is opened for this signal's trend query.
     */
    UUID store() {
      return kept.store().resourceId();
    }
  }

  // Needed to reach the kept history of a signal that no longer exists.
  static final NamespacedId HISTORY_ADMIN =
    new NamespacedId("com.rennerio.scadaops/history.admin");

  /**
   * The kept history of a signal from the first directory that records it, or
   * null. A signal that no longer exists requires {@link #HISTORY_ADMIN};
   * without it the result is null.
   */
  KeptHistory keptFor(Invocation invocation, UUID signal, List<Historian> historians) {
    // A signal exists if its head is not retired or, when it has no head, if some provider serves
    // it. A retired head therefore counts as gone even if a provider still lists the signal.
    ResourceRevision head = store.head(signal).orElse(null);
    boolean exists = head != null
        ? !head.retired()
        : providersOf(java.util.List.of(signal)).containsKey(signal);
    if (!exists) {
      try {
        // Only PERMISSION_DENIED becomes null, and other failures propagate. A caller without the
        // admin permission therefore sees the same NOT_FOUND in queryHistory as for a signal that
        // no directory keeps.
        authorize(invocation, HISTORY_ADMIN, null);
      } catch (Failure denied) {
        if (denied.code() == Failure.Code.PERMISSION_DENIED) {
          return null;
        }
        throw denied;
      }
    }
    // Historians arrive with the /store types first, and the first directory that records the
    // signal wins. Historians without a directory are skipped.
    for (var historian : historians) {
      if (historian.directory().isEmpty()) {
        continue;
      }
      Optional<HistoryDirectory.Kept> kept = coordinator.call(invocation,
          historian.directory().get(), historian.anchor(), d -> d.kept(invocation, signal));
      if (kept.isPresent()) {
        // deleted is true exactly when the existence check above failed, which is also the only
        // case that needed HISTORY_ADMIN.
        return new KeptHistory(historian, kept.get(), !exists);
      }
    }
    return null;
  }

  /** One analysis provider with its optional directory and anchoring store resource. */
  record Historian(ServiceKey<HistoryAnalysisProvider> query,
      Optional<ServiceKey<HistoryDirectory>> directory, java.util.UUID anchor) {}

  /**
   * Every history analysis provider that has a store resource to anchor it,
   * {@code /store} types first. An unavailable or timed-out store read falls
   * back to the last known anchor of that type.
   */
  List<Historian> historians() {
    // Keyed by analysis service id, so when several types resolve to the same service only the
    // first type in the sorted order supplies its historian. The linked map keeps that order.
    var byService = new java.util.LinkedHashMap<com.rennerio.scadaops.sdk.NamespacedId, Historian>();
    var types = coordinator.catalog().types();
    // Removes duplicate type ids while keeping the catalog's order.
    var ordered = new ArrayList<com.rennerio.scadaops.sdk.NamespacedId>();
    for (var published : types) {
      var type = published.type().typeId();
      if (!ordered.contains(type)) {
        ordered.add(type);
      }
    }
    // The sort key is false for /store types and false sorts before true. The list sort is stable,
    // so the catalog order holds within each group: [a/x, b/store, c/y] becomes [b/store, a/x,
    // c/y].
    ordered.sort(java.util.Comparator
        .comparing((com.rennerio.scadaops.sdk.NamespacedId type) -> !type.value().endsWith("/store")));
    for (var type : ordered) {
      var query = coordinator.serviceKey(
          HISTORY_FAMILY, type, HistoryAnalysisProvider.class);
      if (query.isEmpty() || byService.containsKey(query.get().id())) {
        continue;
      }
      java.util.UUID anchor;
      try {
        // The first resource returned for the type becomes the anchor. A successful read refreshes
        // the cache, and an empty result clears it, so a stale anchor is never kept once the store
        // answers.
        var heads = store.list(type, null, null, 1, false);
        anchor = heads.isEmpty() ? null : heads.getFirst().revision().content().resourceId();
        if (anchor == null) {
          historyAnchors.remove(type);
        } else {
          historyAnchors.put(type, anchor);
        }
      } catch (Failure readFailure) {
        // Only a transient store failure may fall back to the last known anchor.
        if (readFailure.code() != Failure.Code.UNAVAILABLE
            && readFailure.code() != Failure.Code.TIMEOUT) {
          throw readFailure;
        }
        // With no cached anchor the transient failure propagates, which fails the whole
        // historians() call rather than dropping this type.
        anchor = historyAnchors.get(type);
        if (anchor == null) {
          throw readFailure;
        }
      }
      // A type with no resources contributes no historian, even if its services exist.
      if (anchor == null) {
        continue;
      }
      byService.put(query.get().id(), new Historian(query.get(),
          coordinator.serviceKey(HISTORY_FAMILY, type, HistoryDirectory.class),
          anchor));
    }
    // Returns an immutable snapshot in sorted order, and callers rely on the first element being
    // the preferred historian.
    return List.copyOf(byService.values());
  }

  /** Last known anchor per store type, used when the store cannot be read. */
  private final java.util.Map<com.rennerio.scadaops.sdk.NamespacedId, java.util.UUID>
      historyAnchors = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * The store a signal's history lives in: the directories first, the
   * signal's declared {@code history.storeId} as fallback.
   */
  Optional<Map.Entry<Historian, UUID>> storeFor(
      Invocation invocation, UUID signal, List<Historian> historians) {
    // A directory answer always takes precedence over the declared storeId; the first historian
    // whose directory knows the signal is used.
    for (var historian : historians) {
      if (historian.directory().isPresent()) {
        Optional<HistoryProvider.Provider> found = coordinator.call(invocation,
            historian.directory().get(), historian.anchor(),
            d -> d.storeFor(invocation, signal));
        if (found.isPresent()) {
          return Optional.of(Map.entry(historian, found.get().resourceId()));
        }
      }
    }
    // Retired heads are ignored. The fallback pairs the declared store with the first historian,
    // which is a /store type when one exists.
    ResourceRevision head = store.head(signal).filter(h -> !h.retired()).orElse(null);
    if (head != null && !historians.isEmpty()) {
      var storeId = CanonicalJson.object(
          head.content().bodyJson()).path("history").path("storeId");
      // A missing or non-text storeId gives no fallback, and neither does text that
      // UUID.fromString rejects, which is caught below. In each case the method returns empty.
      if (storeId.isTextual()) {
        try {
          return Optional.of(Map.entry(historians.getFirst(),
              UUID.fromString(storeId.textValue())));
        } catch (IllegalArgumentException configurationIssue) {
          // Not a usable fallback identity.
        }
      }
    }
    return Optional.empty();
  }

  /** The declared signal kind, FLOAT64 when undeclared or unknown. */
  TypedValue.Kind kind(UUID signal) {
    // Enum.valueOf matches names exactly and is case-sensitive, so "float64" or an unknown name
    // throws IllegalArgumentException and falls back to FLOAT64. A missing head or a non-text
    // dataType also ends in FLOAT64.
    try {
      ResourceRevision head = store.head(signal).orElse(null);
      if (head != null) {
        var type = CanonicalJson.object(head.content().bodyJson()).path("dataType");
        if (type.isTextual()) {
          return TypedValue.Kind.valueOf(type.textValue());
        }
      }
    } catch (IllegalArgumentException unknownKind) {
      // An unknown kind falls back to FLOAT64.
    }
    return TypedValue.Kind.FLOAT64;
  }

  /**
   * Reads several signals' history after one permission check.
   *
   * @param invocation authenticated caller
   * @param signals 1 to 32 signals
   * @param from lower bound
   * @param to upper bound, after {@code from}
   * @param raw true requests the full 10000-point budget
   * @param maxPoints point count when not raw, clamped to 2..10000
   * @param aggregates requested aggregates (default avg/min/max, count always added)
   * @return one series per requested signal, failures per signal
   */
  public List<HistorySeries> queryHistory(
      Invocation invocation,
      List<UUID> signals,
      Instant from,
      Instant to,
      boolean raw,
      int maxPoints,
      Set<HistoryAnalysisProvider.Aggregate> aggregates) {
    return queryHistory(invocation, signals, from, to, raw, maxPoints,
      aggregates, HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE);
  }

  /** {@link #queryHistory} evaluating the range by one declared basis field. */
  public List<HistorySeries> queryHistory(
      Invocation invocation,
      List<UUID> signals,
      Instant from,
      Instant to,
      boolean raw,
      int maxPoints,
      Set<HistoryAnalysisProvider.Aggregate> aggregates,
      HistoryProvider.TimeBasis basis) {
    return queryHistory(invocation, null, signals, from, to, raw, maxPoints,
        aggregates, basis);
  }

  /**
   * With {@code heldTo} set, tag read security is evaluated for that identity
   * instead of the invocation.
   */
  public List<HistorySeries> queryHistory(
      Invocation invocation,
      UUID heldTo,
      List<UUID> signals,
      Instant from,
      Instant to,
      boolean raw,
      int maxPoints,
      Set<HistoryAnalysisProvider.Aggregate> aggregates,
      HistoryProvider.TimeBasis basis) {
    // One permission check covers the whole batch; visibility of each signal is decided later by
    // tag read security.
    authorize(invocation, HistoryAnalysisProvider.QUERY, null);
    // The copy fixes the request against later changes by the caller, and List.copyOf throws
    // NullPointerException on a null element.
    var request = List.copyOf(signals);
    if (request.isEmpty() || request.size() > 32) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Query 1 to 32 signals");
    }
    // The range must hold at least an instant, so from equal to to is rejected as well as a
    // reversed range.
    if (from == null || to == null || !from.isBefore(to)) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "History range must be non-empty");
    }
    // Raw always asks for 10000 points. Otherwise maxPoints is clamped: 0 becomes 2, 50000 becomes
    // 10000, and 500 stays 500.
    int points = raw ? 10_000 : Math.max(2, Math.min(maxPoints, 10_000));
    // Historians are resolved once per query and shared by every routing step below.
    var historians = historians();
    // Group by resolved store so one round trip covers each store.
    var byStore = new java.util.LinkedHashMap<Map.Entry<Historian, UUID>, List<UUID>>();
    // Keyed by signal, so a duplicate in the request shares one entry. The final lookup still
    // yields one element per requested position.
    var results = new java.util.HashMap<UUID, HistorySeries>();
    // Signals without a store whose history a directory still keeps.
    var keptSignals = new java.util.LinkedHashMap<UUID, KeptHistory>();
    // The reader is chosen once; heldTo replaces only the tag-security identity, while the
    // permission check and all provider calls still use the invocation.
    var granted = heldTo == null
        ? tagSecurity().reader(invocation)
        : tagSecurity().reader(heldTo);
    // Denied signals are recorded as PERMISSION_DENIED before routing, so they never reach
    // storeFor or keptFor.
    for (UUID signal : readable(granted, request, results)) {
      var target = storeFor(invocation, signal, historians);
      if (target.isPresent()) {
        byStore.computeIfAbsent(target.get(), k -> new ArrayList<>()).add(signal);
      } else {
        // Only signals with no resolvable store reach keptFor, which may itself need HISTORY_ADMIN
        // for signals that no longer exist.
        KeptHistory kept = keptFor(invocation, signal, historians);
        if (kept == null) {
          results.put(signal, HistorySeries.refused(signal, Failure.Code.NOT_FOUND));
        } else {
          keptSignals.put(signal, kept);
        }
      }
    }
    // The aggregates are copied into an EnumSet, so the caller's set is never changed. An empty
    // request gets AVG, MIN and MAX, and COUNT is always added: {MAX} becomes {MAX, COUNT}, and {}
    // becomes {AVG, MIN, MAX, COUNT}.
    Set<HistoryAnalysisProvider.Aggregate> requested =
        java.util.EnumSet.noneOf(HistoryAnalysisProvider.Aggregate.class);
    requested.addAll(aggregates);
    if (requested.isEmpty()) {
      requested.addAll(java.util.List.of(HistoryAnalysisProvider.Aggregate.AVG,
          HistoryAnalysisProvider.Aggregate.MIN, HistoryAnalysisProvider.Aggregate.MAX));
    }
    requested.add(HistoryAnalysisProvider.Aggregate.COUNT);
    for (var entry : byStore.entrySet()) {
      var ids = new ArrayList<HistoryProvider.SignalId>();
      for (UUID signal : entry.getValue()) {
        // When providerOf finds no provider, the signal's own id stands in as the provider id of
        // its history identity.
        UUID provider = providerOf(signal);
        ids.add(new HistoryProvider.SignalId(provider == null ? signal : provider, signal));
      }
      var query = new HistoryAnalysisProvider.TrendQuery(
          ids, from, to, basis, points, requested);
      // Each store's access is opened for its own trend call and closed before the next store is
      // queried.
      try (var access = coordinator.openHistoryAnalysis(
          invocation, entry.getKey().getKey().query(), entry.getKey().getValue())) {
        var result = access.trend(invocation, query);
        // Relies on the returned series matching ids by position; entry.getValue() and ids are
        // built in the same order.
        for (int i = 0; i < ids.size(); i++) {
          UUID signal = entry.getValue().get(i);
          results.put(signal, new HistorySeries(
              signal, kind(signal), result.source(), result.series().get(i)));
        }
      }
    }
    // Kept signals are queried one at a time against the store that kept them.
    for (var entry : keptSignals.entrySet()) {
      UUID signal = entry.getKey();
      KeptHistory kept = entry.getValue();
      var query = new HistoryAnalysisProvider.TrendQuery(
          java.util.List.of(kept.id(signal)), from, to, basis, points, requested);
      try (var access = coordinator.openHistoryAnalysis(
          invocation, kept.historian().query(), kept.store())) {
        var result = access.trend(invocation, query);
        // The kind recorded by the directory is preferred, with the signal's declared kind as
        // fallback. lastPath and deleted come from the kept entry.
        results.put(signal, new HistorySeries(signal,
            kept.kept().type() != null ? kept.kept().type() : kind(signal),
            result.source(), result.series().getFirst(),
            null, kept.kept().path(), kept.deleted()));
      }
    }
    // Results come back in request order, one per requested position, including the refused ones.
    return request.stream().map(results::get).toList();
  }

  /** Keeps only the signals the reader may see; denied ones become per-signal failures. */
  static List<UUID> readable(TagReadSecurity.Reader reader, List<UUID> request,
      Map<UUID, HistorySeries> results) {
    // Denial is computed once for the whole batch and then applied per signal, keeping the order
    // of the request.
    var denied = reader.denied(request);
    var out = new ArrayList<UUID>();
    for (UUID signal : request) {
      if (denied.contains(signal)) {
        results.put(signal, HistorySeries.refused(signal, Failure.Code.PERMISSION_DENIED));
      } else {
        out.add(signal);
      }
    }
    return out;
  }

  /**
   * Admits one history point for a signal into the store its history lives in.
   *
   * @param invocation the caller
   * @param target the signal the point belongs to
   * @param admission the point to admit
   */
  public HistoryProvider.Receipt admitHistory(
      Invocation invocation, Commands.Target target,
      HistoryProvider.Point admission) {
    // Uses the same routing as queryHistory, directories first and declared storeId second, but
    // has no kept-history fallback.
    var store = storeFor(invocation, target.signal(), historians())
        .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND,
            "Signal has no history store"));
    try (var access = coordinator.openHistoryAnalysis(
        invocation, store.getKey().query(), store.getValue())) {
      // The point is sent as a one-element batch, and the provider's receipt is returned
      // unchanged.
      return access.admit(invocation, java.util.List.of(admission));
    }
  }

  // Authorizes a history permission that is not bound to a resource.
  void authorizeHistory(Invocation invocation, NamespacedId permission) {
    authorize(invocation, permission, null);
  }

  void auditHistory(Invocation invocation, String action, String outcome,
      Map<String, String> fields) {
    // The action is appended to the fixed namespace prefix to form the audited event id.
    service.record(invocation, new NamespacedId("com.rennerio.scadaops/" + action), outcome, fields);
  }

  /**
   * One history store's status for the history administration page.
   *
   * @param problem the store's current problem, when any
   */
  public record HistoryStore(
      UUID id,
      String name,
      boolean connected,
      long outboxDepth,
      double ingestRatePerSecond,
      Instant lastCommitAt,
      boolean timescale,
      String problem,
      Instant problemSince) {

    /**
     * Form for a store without a current problem, with problem and problemSince left null.
     */
    public HistoryStore(UUID id, String name, boolean connected, long outboxDepth,
        double ingestRatePerSecond, Instant lastCommitAt, boolean timescale) {
      this(id, name, connected, outboxDepth, ingestRatePerSecond, lastCommitAt,
          timescale, null, null);
    }
  }

  /**
   * Every store status reported by each historian's directory; a directory
   * that fails is skipped rather than failing the whole list.
   */
  public List<HistoryStore> historyStatus(Invocation invocation) {
    // A failure in historians() itself is not caught here and fails the whole list.
    authorize(invocation, HistoryProvider.READ, null);
    var result = new ArrayList<HistoryStore>();
    for (var historian : historians()) {
      if (historian.directory().isEmpty()) {
        continue;
      }
      List<HistoryDirectory.StoreStatus> statuses;
      try {
        // A failing directory is logged at DEBUG and skipped, so the page still shows the stores
        // of the other directories.
        statuses = coordinator.call(invocation,
            historian.directory().get(), historian.anchor(), d -> d.status(invocation));
      } catch (Failure ex) {
        System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.DEBUG, "History status unavailable: " + ex.code(), ex);
        continue;
      }
      for (var status : statuses) {
        result.add(new HistoryStore(status.id(), status.name(),
            status.connected(), status.outboxDepth(), status.ingestRatePerSec(),
            status.lastCommitAt(), status.timescale(), status.problem(),
            status.problemSince()));
      }
    }
    return List.copyOf(result);
  }

  // One host session per permission, reopened once it is no longer open.
  private final java.util.Map<com.rennerio.scadaops.sdk.NamespacedId,
      SessionAuthority.Session> hostSessions = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * One lock for all keys serializes every session reopen; the fast path in openSession avoids it
   * while a session stays open.
   */
  private final java.util.concurrent.locks.ReentrantLock sessionsLock
      = new java.util.concurrent.locks.ReentrantLock();

  private volatile ModuleConsole moduleConsole;

  /**
   * Double-checked: an open cached session is returned without locking. The check is repeated
   * under the lock, so two threads that both find a closed session open only one replacement.
   */
  private <K> SessionAuthority.Session openSession(
      java.util.Map<K, SessionAuthority.Session> sessions, K key,
      java.util.function.Supplier<SessionAuthority.Session> opener) {
    var current = sessions.get(key);
    if (current != null && current.open()) {
      return current;
    }
    sessionsLock.lock();
    try {
      current = sessions.get(key);
      if (current != null && current.open()) {
        return current;
      }
      var opened = opener.get();
      sessions.put(key, opened);
      return opened;
    } finally {
      sessionsLock.unlock();
    }
  }

  /** An invocation on a host session that holds only the given permission. */
  public Invocation hostInvocation(NamespacedId permission, Duration timeout) {
    // The principal id comes from the permission value. ensure is given exactly one grant, so the
    // session carries only that permission.
    var session = openSession(hostSessions, permission, () -> {
      var principal = service.principals().ensure(
          service.principals().serviceId("module-services:" + permission.value()),
          Set.of(new IdentityDirectory.Grant(
              "com.rennerio.scadaops.gateway", permission, java.util.Set.of(), true)));
      return authority.hostSession(principal.id());
    });
    // Each call binds a fresh random id, with a deadline of now plus the timeout on the injected
    // clock.
    return session.bind(
        UUID.randomUUID(), clock.instant().plus(timeout), () -> false).invocation();
  }

  /**
   * Runtime status of the given resources of one type.
   */
  public java.util.Map<java.util.UUID, com.rennerio.scadaops.sdk.ResourceStatus>
      resourceStatuses(
          Invocation invocation, NamespacedId typeId, List<java.util.UUID> resources) {
    return RuntimeStatuses.of(modules, invocation, typeId, resources);
  }

  /**
   * Delivery status merged with the live runtime status. If the runtime
   * status cannot be read, the delivery status stands.
   */
  public ResourceAdministration.Status runtimeStatus(
      Invocation invocation, ResourceRevision head) {
    // Retired resources return the delivery status without asking the runtime.
    var delivery = resources().runtimeStatus(head);
    if (head.retired()) {
      return delivery;
    }
    try {
      var status = resourceStatuses(invocation, head.content().typeId(),
          java.util.List.of(head.content().resourceId())).get(head.content().resourceId());
      return RuntimeStatuses.merge(delivery, status);
    } catch (Failure isolated) {
      return delivery;
    }
  }

  /**
   * A host session for a named internal service holding exactly the given
   * actions as direct grants.
   */
  public com.rennerio.scadaops.kernel.SessionAuthority.Session hostServiceSession(
      String name, Set<String> permissions) {
    // Each action is prefixed with the fixed namespace, and the set removes duplicate actions
    // before ensure is called.
    var grants = new java.util.HashSet<IdentityDirectory.Grant>();
    for (String action : permissions) {
      grants.add(new IdentityDirectory.Grant("com.rennerio.scadaops.gateway",
          new NamespacedId("com.rennerio.scadaops/" + action), Set.of(), true));
    }
    var principal = service.principals().ensure(
        service.principals().serviceId(name), Set.copyOf(grants));
    return authority.hostSession(principal.id());
  }

  /**
   * Module administration, created lazily on first use.
   */
  public ModuleConsole moduleConsole() {
    // Double-checked lazy creation on the volatile field; the synchronized block makes concurrent
    // first calls create one console.
    var current = moduleConsole;
    if (current != null) {
      return current;
    }
    // Created at most once.
    synchronized (this) {
      if (moduleConsole == null) {
        try {
          moduleConsole = ModuleConsole.of(service, this, store);
        } catch (java.io.IOException ex) {
          System.getLogger(WebBackend.class.getName()).log(
              System.Logger.Level.ERROR, "Module upload directory unavailable", ex);
          throw new Failure(Failure.Code.UNAVAILABLE, "Module administration is unavailable");
        }
      }
      return moduleConsole;
    }
  }

  /**
   * Restart support of this runtime; unsupervised unless set otherwise.
   */
  private volatile ServiceRestart serviceRestart = ServiceRestart.UNSUPERVISED;

  public ServiceRestart serviceRestart() {
    return serviceRestart;
  }

  /**
   * null is rejected with NullPointerException, so serviceRestart() never returns null.
   */
  public void serviceRestart(ServiceRestart serviceRestart) {
    this.serviceRestart = Objects.requireNonNull(serviceRestart);
  }

  /**
   * Whether module uploads are enabled.
   */
  boolean moduleUploadsEnabled() {
    // Any runtime exception from the console, including a failure to create it, falls back to
    // deciding from the home directory and the environment variables.
    try {
      return moduleConsole().uploadsEnabled();
    } catch (RuntimeException startupProjectionFailure) {
      // Without a console, decide from the home directory and environment.
      return ModuleUploads.enabled(
          service.files().home, System.getenv());
    }
  }

  /** Actions a network caller may be granted. */
  static final Set<String> NETWORK_ACTIONS = Set.of(
      "signals.read", "signals.write", "models.read",
      "history.read", "history.query",
      "alarms.read", "alarms.journal", "alarms.acknowledge", "alarms.shelve");

  private static final int MAX_NETWORK_SESSIONS = 1024;

  private volatile GatewayNetwork network;

  private volatile AutoCloseable networkWatch;

}
