/*
 * Decides how far imported entitlements can be trusted by keeping a clock high-water mark, the
 * latest revocation catalog per issuer, and an optional acknowledgement of a suspected clock
 * rollback, all behind this object's lock. Every query runs view(), which builds a TrustView from
 * that state. It then updates the mark, drops an acknowledgement whose mark is outdated, audits
 * rollback and stale-catalog episodes once each, and saves the clock entry when needed. Catalog
 * imports and acknowledgements also go through view() and save their changes at once. State is
 * loaded lazily from the TrustStore, and a failed load is retried on the next locked entry.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

/**
 * Keeps the gateway-side state that decides how much trust imported
 * entitlements deserve: a monotonic clock high-water mark, the latest
 * revocation catalog imported per issuer, and the acknowledgement of a
 * suspected clock rollback.
 *
 * <p><strong>Clock durability.</strong> The clock mark is written at most once
 * per {@link #PERSIST_STEP} on the evaluation path and immediately whenever an
 * import or acknowledgement changes it.
 *
 * <p>Store and audit failures are logged and never abort startup or
 * evaluation.
 *
 * <p>{@link #start(Duration)} may schedule an optional periodic evaluation so
 * staleness surfaces without anyone calling in; {@link #close()} cancels it.
 */
public final class TrustState implements TrustInputs, AutoCloseable {

  private static final System.Logger LOG = System.getLogger(TrustState.class.getName());
  private static final ObjectMapper JSON = new ObjectMapper();

  /** Suspected clock rollback; details carry state and reason. */
  public static final NamespacedId CLOCK_ROLLBACK =
      new NamespacedId("com.rennerio.scadaops/entitlements.clockRollback");
  /** A suspected rollback was acknowledged; details carry who and why. */
  public static final NamespacedId CLOCK_ACKNOWLEDGE =
      new NamespacedId("com.rennerio.scadaops/entitlements.clockAcknowledge");
  /** A revocation catalog was imported; details carry reason, sequence and counts. */
  public static final NamespacedId CATALOG_IMPORT =
      new NamespacedId("com.rennerio.scadaops/entitlements.catalogImport");
  /** An issuer's revocation catalog is stale; details carry state, reason and sequence. */
  public static final NamespacedId CATALOG_STALE =
      new NamespacedId("com.rennerio.scadaops/entitlements.catalogStale");
  /** A grant was revoked by a newly imported catalog. */
  public static final NamespacedId GRANT_REVOKED =
      new NamespacedId("com.rennerio.scadaops/entitlements.grantRevoked");

  /** Minimum spacing of opportunistic clock-mark persistence on the evaluation path. */
  public static final Duration PERSIST_STEP = Duration.ofMinutes(1);

  /**
   * Store entry name of the clock document; each catalog is saved under CATALOG_PREFIX followed by
   * its issuer, so there is one row per issuer.
   */
  static final String CLOCK = "clock";
  static final String CATALOG_PREFIX = "catalog:";
  /**
   * Upper bound, in characters after stripping, on an acknowledgement reason.
   */
  static final int MAX_REASON = 512;
  /**
   * Caps the per-grant GRANT_REVOKED entries one import may record; the summary CATALOG_IMPORT
   * entry is written regardless.
   */
  static final int MAX_REVOCATION_AUDITS = 100;

  /** Audit sink. */
  @FunctionalInterface
  public interface Recorder {
    void record(
        Invocation invocation, NamespacedId action, String outcome, Map<String, String> details);
  }

  private final TrustStore store;
  private final IssuerKeys keys;
  private final Recorder recorder;
  private final Clock clock;

  /**
   * Latest imported catalog per issuer, guarded by this object's lock; a re-import replaces the
   * value but keeps the issuer's original iteration position.
   */
  private final Map<String, TrustView.Cached> catalogs = new LinkedHashMap<>();
  /**
   * Keys of the form issuer + "#" + sequence whose stale warning was already recorded; mirrored
   * into each catalog row's staleAudited flag so a restart does not warn again.
   */
  private final Set<String> staleAudited = new HashSet<>();
  /**
   * Volatile because uncertainCount reads it without taking the lock.
   */
  private volatile IntSupplier uncertainEvaluations = () -> 0;
  /**
   * Becomes true only after a store load succeeds; until then every locked entry tries again.
   */
  private boolean loaded;
  private Instant mark;
  /**
   * The mark as of the last successful clock save; null forces the next view() to save.
   */
  private Instant persistedMark;
  private TrustView.ClockAcknowledgement acknowledgement;
  /**
   * True while the current rollback episode has already been audited; it is saved in the clock
   * entry.
   */
  private boolean rollbackAudited;
  private Instant lastEvaluatedAt;
  private ScheduledExecutorService ticker;

  public TrustState(TrustStore store, IssuerKeys keys, Recorder recorder, Clock clock) {
    this.store = Objects.requireNonNull(store);
    this.keys = Objects.requireNonNull(keys);
    this.recorder = Objects.requireNonNull(recorder);
    this.clock = Objects.requireNonNull(clock);
    // Loading under the lock publishes the loaded fields to later synchronized callers; a store
    // failure here leaves the state empty rather than failing construction.
    synchronized (this) {
      ensureLoaded();
    }
  }

  /** Where the uncertain-evaluation count comes from. */
  public void uncertainEvaluations(IntSupplier count) {
    uncertainEvaluations = Objects.requireNonNull(count);
  }

  /** The uncertain-evaluation count; 0 when the source fails. */
  public int uncertainCount() {
    // A throwing supplier is logged and read as zero, so status reporting never fails because of
    // it.
    try {
      return uncertainEvaluations.getAsInt();
    } catch (RuntimeException failure) {
      LOG.log(System.Logger.Level.WARNING, "Uncertain evaluations not counted", failure);
      return 0;
    }
  }

  /** When evaluation last happened; now when it never has. */
  public synchronized Instant lastEvaluatedAt() {
    return lastEvaluatedAt == null ? clock.instant() : lastEvaluatedAt;
  }

  /** Start optional background re-evaluation every {@code period} (idempotent). */
  public synchronized void start(Duration period) {
    if (ticker != null) {
      return;
    }
    // One daemon thread, so the scheduler never keeps the JVM alive and ticks never overlap. With
    // a fixed delay the first tick comes one period after start.
    ticker =
        Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("ih-entitlement-trust").factory());
    long millis = period.toMillis();
    // A zero or negative period makes the scheduler throw IllegalArgumentException.
    ticker.scheduleWithFixedDelay(this::tick, millis, millis, TimeUnit.MILLISECONDS);
  }

  @Override
  public synchronized void close() {
    if (ticker != null) {
      // shutdownNow interrupts a running tick; clearing the field lets a later start() create a
      // fresh ticker.
      ticker.shutdownNow();
    }
    ticker = null;
  }

  private void tick() {
    // The exception is caught because an escaping exception would cancel all later runs of
    // scheduleWithFixedDelay.
    try {
      view();
    } catch (RuntimeException failure) {
      LOG.log(System.Logger.Level.WARNING, "Entitlement trust tick failed", failure);
    }
  }

  /**
   * Each TrustInputs query computes its own view, with the same side effects, so two queries in a
   * row may see different moments.
   */
  @Override
  public Instant now() {
    return view().now();
  }

  @Override
  public boolean clockRollbackSuspected() {
    return view().clockRollbackSuspected();
  }

  @Override
  public boolean revoked(UUID grantId) {
    return view().revoked(grantId);
  }

  @Override
  public boolean stale() {
    return view().stale();
  }

  @Override
  public boolean issuerKeyRevoked(String publicKey) {
    return view().issuerKeyRevoked(publicKey);
  }

  /** The current unified view; evaluation side effects included. */
  public synchronized TrustView view() {
    ensureLoaded();
    Instant wall = clock.instant();
    TrustView view = compute(wall);
    mark = view.highWaterMark();
    lastEvaluatedAt = wall;
    boolean dirty = settleAcknowledgement();
    dirty |= auditRollback(view);
    auditStale(view);
    // Example: if the persisted mark is 10:00:00, a mark of 10:00:59 is not saved, while 10:01:00
    // is, unless the acknowledgement or rollback flag changed.
    if (dirty || markDue()) {
      persistClock(wall);
    }
    return view;
  }

  private TrustView compute(Instant wall) {
    return TrustView.compute(
        wall,
        mark,
        acknowledgement,
        new ArrayList<>(catalogs.values()),
        issuer -> keys.publicKey(issuer).isPresent());
  }

  /** A new high-water mark voids the acknowledgement. */
  private boolean settleAcknowledgement() {
    // Example: an acknowledgement taken at mark 09:00 is dropped once the mark reaches 09:05, so a
    // later rollback must be acknowledged again.
    if (acknowledgement != null && !acknowledgement.mark().equals(mark)) {
      acknowledgement = null;
      return true;
    }
    return false;
  }

  /** One rollback episode: audit once until it ends. */
  private boolean auditRollback(TrustView view) {
    // The episode ended; returns true only if the flag was set, so that the cleared flag gets
    // saved.
    if (!view.clockRollbackSuspected()) {
      boolean changed = rollbackAudited;
      rollbackAudited = false;
      return changed;
    }
    if (rollbackAudited) {
      return false;
    }
    rollbackAudited = true;
    String reason =
        "Gateway clock "
            + view.wallClock()
            + " is behind the highest observed time "
            + view.highWaterMark();
    record(
        null,
        CLOCK_ROLLBACK,
        "indeterminate",
        Map.of("state", "suspected", "reason", reason));
    return true;
  }

  /** Warn once per (issuer, sequence) episode; remember it across restarts. */
  private void auditStale(TrustView view) {
    for (TrustView.CatalogStatus status : view.catalogs()) {
      String key = status.catalog().issuer() + "#" + status.catalog().sequence();
      if (!status.stale()) {
        removeStaleMark(key);
        continue;
      }
      // add returns false when this issuer and sequence was already warned about, which keeps the
      // warning to one per episode.
      if (!staleAudited.add(key)) {
        continue;
      }
      // The flag is saved before the audit entry is recorded, so the warning is not repeated after
      // a restart.
      persistCatalog(catalogs.get(status.catalog().issuer()), true);
      record(null, CATALOG_STALE, "indeterminate", staleDetails(status));
    }
  }

  private void removeStaleMark(String key) {
    if (!staleAudited.remove(key)) {
      return;
    }
    // lastIndexOf splits off only the numeric sequence, which has no '#', so issuers that contain
    // '#' still resolve.
    String issuer = key.substring(0, key.lastIndexOf('#'));
    persistCatalog(catalogs.get(issuer), false);
  }

  private static Map<String, String> staleDetails(TrustView.CatalogStatus status) {
    String reason =
        "Revocation catalog of "
            + status.catalog().issuer()
            + " was due before "
            + status.catalog().nextUpdateBefore();
    return Map.of(
        "state", "stale", "reason", reason, "changeSequence", Long.toString(status.catalog().sequence()));
  }

  /** Persisted marks advance opportunistically, at most once per step. */
  private boolean markDue() {
    if (persistedMark == null) {
      return true;
    }
    // Due once the mark has reached persistedMark plus PERSIST_STEP; a mark that is not later than
    // that waits.
    return !mark.isBefore(persistedMark.plus(PERSIST_STEP));
  }

  /**
   * Import a signed revocation catalog document. The catalog must verify
   * against a configured issuer key that is not itself revoked, must not be
   * older than the current one for its issuer, and advances the clock mark.
   */
  public TrustView importCatalog(Invocation invocation, String source, JsonNode document) {
    // The lock is released before the refusal is audited; CONFLICT counts as denied and other
    // Failure codes as failed. Exceptions that are not a Failure propagate with no audit entry.
    try {
      return importVerified(invocation, source, document);
    } catch (Failure refused) {
      String outcome = refused.code() == Failure.Code.CONFLICT ? "denied" : "failed";
      record(invocation, CATALOG_IMPORT, outcome, Map.of("reason", refused.getMessage()));
      throw refused;
    }
  }

  /**
   * The steps run in order: parse, look up the issuer key, verify the signature, check the current
   * view for a revoked key, skip an identical re-delivery, refuse older catalogs, and only then
   * install the new one.
   */
  private synchronized TrustView importVerified(
      Invocation invocation, String source, JsonNode document) {
    ensureLoaded();
    RevocationCatalog catalog = RevocationCatalog.parse(document);
    String publicKey =
        keys.publicKey(catalog.issuer()).orElseThrow(() -> invalid("The catalog issuer is not a trusted issuer"));
    catalog.verify(publicKey);
    // Computed before the new catalog is installed, so both the key-revocation check and the
    // newly-revoked diff use the prior catalogs.
    TrustView before = view();
    if (before.issuerKeyRevoked(publicKey)) {
      throw invalid("The catalog is signed with a revoked issuer key");
    }
    TrustView.Cached current = catalogs.get(catalog.issuer());
    if (sameAsCurrent(current, catalog)) {
      return before;
    }
    // A catalog with the current sequence but a different payload reaches this point and is
    // refused as a CONFLICT.
    refuseOlder(current, catalog);
    // Grants revoked by any previously imported catalog, from any issuer, are removed. Example: if
    // the prior catalogs hold {A,B} and the new one holds {B,C}, only C is audited.
    Set<UUID> newlyRevoked = new LinkedHashSet<>(catalog.revokedGrants());
    for (TrustView.CatalogStatus status : before.catalogs()) {
      newlyRevoked.removeAll(status.catalog().revokedGrants());
    }
    TrustView.Cached cached = new TrustView.Cached(catalog, clock.instant(), sourceText(source));
    // Stale marks for every earlier sequence of this issuer are dropped, since the new catalog
    // opens a fresh episode.
    staleAudited.removeIf(key -> key.startsWith(catalog.issuer() + "#")); // a fresh catalog starts a new episode
    catalogs.put(catalog.issuer(), cached);
    persistCatalog(cached, false);
    // A later issuedAt raises the mark and saves it at once, so a catalog also serves as evidence
    // of the current time.
    advanceMark(catalog.issuedAt());
    recordImport(invocation, catalog, newlyRevoked);
    // The returned view already includes the new catalog.
    return view();
  }

  /** Re-delivering the same catalog is a no-op, not a second audit entry. */
  private static boolean sameAsCurrent(TrustView.Cached current, RevocationCatalog catalog) {
    // A matching sequence alone is not enough; the canonical payload must also be equal for the
    // re-delivery to be ignored.
    if (current == null || current.catalog().sequence() != catalog.sequence()) {
      return false;
    }
    return current.catalog().canonicalPayload().equals(catalog.canonicalPayload());
  }

  private static void refuseOlder(TrustView.Cached current, RevocationCatalog catalog) {
    if (current != null && catalog.sequence() <= current.catalog().sequence()) {
      throw new Failure(
          Failure.Code.CONFLICT,
          "A catalog with sequence "
              + current.catalog().sequence()
              + " is already imported; older catalogs are refused");
    }
  }

  private void advanceMark(Instant issuedAt) {
    // The mark only ever moves forward here; an issuedAt equal to or earlier than the mark changes
    // nothing.
    if (mark == null || issuedAt.isAfter(mark)) {
      mark = issuedAt;
      persistClock(clock.instant());
    }
  }

  private void recordImport(Invocation invocation, RevocationCatalog catalog, Set<UUID> revoked) {
    record(
        invocation,
        CATALOG_IMPORT,
        "succeeded",
        Map.of(
            "reason", "Revocation catalog of " + catalog.issuer() + " imported",
            "changeSequence", Long.toString(catalog.sequence()),
            "resourceCount", Integer.toString(catalog.revokedGrants().size())));
    int audited = 0;
    for (UUID grantId : revoked) {
      // The post-increment check lets exactly MAX_REVOCATION_AUDITS grants through and breaks on
      // the next one.
      if (audited++ >= MAX_REVOCATION_AUDITS) {
        break;
      }
      record(
          invocation,
          GRANT_REVOKED,
          "succeeded",
          Map.of(
              "resourceId", grantId.toString(),
              "reason", "Revoked by catalog " + catalog.issuer() + " #" + catalog.sequence()));
    }
  }

  /** Acknowledge a suspected clock rollback (audited). */
  public TrustView acknowledgeClock(Invocation invocation, String actor, String reason) {
    // A null reason is treated like a blank one and refused with INVALID_CONFIGURATION.
    String text = reason == null ? "" : reason.strip();
    if (text.isEmpty() || text.length() > MAX_REASON) {
      throw invalid("reason is required (at most " + MAX_REASON + " characters)");
    }
    // State changes happen under the lock; the audit entry is recorded after the lock is released.
    TrustView view = acknowledge(actor, text);
    Map<String, String> details = new LinkedHashMap<>();
    details.put("reason", text);
    details.put("state", "acknowledged at " + view.highWaterMark());
    if (actor != null) {
      details.put("username", actor);
    }
    record(invocation, CLOCK_ACKNOWLEDGE, "succeeded", details);
    return view;
  }

  private synchronized TrustView acknowledge(String actor, String reason) {
    TrustView before = view();
    // Acknowledging is refused as a CONFLICT unless the current view suspects a rollback.
    if (!before.clockRollbackSuspected()) {
      throw new Failure(Failure.Code.CONFLICT, "No clock rollback is suspected");
    }
    // Bound to the current mark, so any later increase of the mark voids the acknowledgement in
    // settleAcknowledgement.
    acknowledgement =
        new TrustView.ClockAcknowledgement(before.wallClock(), mark, actor, reason);
    // The rollback flag is reset and saved together with the acknowledgement in one clock write.
    rollbackAudited = false;
    persistClock(before.wallClock());
    return view();
  }

  // ---- persistence ----

  private void ensureLoaded() {
    if (loaded) {
      return;
    }
    try {
      // loaded is set only after load finishes. If it throws partway, catalog entries already put
      // are overwritten by key on the retry.
      load(store.load());
      loaded = true;
    } catch (RuntimeException unavailable) {
      // Retried on the next entry: a store that heals mid-run still surfaces
      // persisted authority. Cached state simply starts empty meanwhile.
      LOG.log(System.Logger.Level.WARNING, "Cached entitlement trust not loaded", unavailable);
    }
  }

  /**
   * Entries whose names are neither CLOCK nor start with CATALOG_PREFIX are ignored. A malformed
   * clock entry throws, aborting this load.
   */
  private void load(Map<String, String> entries) {
    for (Map.Entry<String, String> entry : entries.entrySet()) {
      if (entry.getKey().equals(CLOCK)) {
        loadClock(read(entry.getValue()));
      } else if (entry.getKey().startsWith(CATALOG_PREFIX)) {
        loadCatalog(entry.getValue());
      }
    }
  }

  private void loadClock(JsonNode body) {
    Instant kept = instant(body.path("highWaterMark"));
    // A stored mark can only raise the in-memory mark, never lower it.
    if (kept != null && (mark == null || kept.isAfter(mark))) {
      mark = kept;
    }
    // Whatever mark results is treated as already saved, so the first evaluation does not rewrite
    // it unless something else changed.
    persistedMark = mark;
    rollbackAudited = body.path("rollbackAudited").asBoolean(false);
    JsonNode ack = body.path("acknowledgement");
    // A missing or non-object acknowledgement leaves any current acknowledgement as it is.
    if (!ack.isObject()) {
      return;
    }
    acknowledgement =
        new TrustView.ClockAcknowledgement(
            instant(ack.path("at")), instant(ack.path("mark")), text(ack.path("by")), text(ack.path("reason")));
  }

  private void loadCatalog(String body) {
    try {
      JsonNode node = read(body);
      // The signed catalog is kept as JSON text inside the row and is parsed twice: first the row,
      // then the document.
      RevocationCatalog catalog = RevocationCatalog.parse(read(node.path("document").asText()));
      Instant importedAt = instant(node.path("importedAt"));
      catalogs.put(catalog.issuer(), new TrustView.Cached(catalog, importedAt, text(node.path("source"))));
      if (node.path("staleAudited").asBoolean(false)) {
        staleAudited.add(catalog.issuer() + "#" + catalog.sequence());
      }
    } catch (RuntimeException unreadable) {
      // One unreadable catalog row is skipped instead of failing the whole load.
      LOG.log(System.Logger.Level.WARNING, "A cached revocation catalog was skipped", unreadable);
    }
  }

  private void persistClock(Instant at) {
    ObjectNode body = JSON.createObjectNode();
    // A null mark is stored as JSON null, which instant() reads back as null.
    body.put("highWaterMark", mark == null ? null : mark.toString());
    body.put("rollbackAudited", rollbackAudited);
    if (acknowledgement != null) {
      ObjectNode ack = body.putObject("acknowledgement");
      ack.put("at", acknowledgement.at().toString());
      ack.put("mark", acknowledgement.mark().toString());
      ack.put("by", acknowledgement.by());
      ack.put("reason", acknowledgement.reason());
    }
    // persistedMark advances only when the save succeeds, so markDue keeps reporting the save as
    // due until one works.
    if (save(CLOCK, body, at)) {
      persistedMark = mark;
    }
  }

  private void persistCatalog(TrustView.Cached cached, boolean audited) {
    // Skips issuers that have no cached catalog.
    if (cached == null) {
      return;
    }
    ObjectNode body = JSON.createObjectNode();
    body.put("document", cached.catalog().document());
    body.put("importedAt", cached.importedAt().toString());
    body.put("source", cached.source());
    body.put("staleAudited", audited);
    // Catalog rows carry the time of this write, not the import time, which is stored in the body.
    save(CATALOG_PREFIX + cached.catalog().issuer(), body, clock.instant());
  }

  /**
   * Returns false instead of throwing, so store outages never interrupt evaluation or imports.
   */
  private boolean save(String name, ObjectNode body, Instant at) {
    try {
      store.save(name, body.toString(), at);
      return true;
    } catch (RuntimeException unavailable) {
      LOG.log(System.Logger.Level.WARNING, "Entitlement trust state not saved", unavailable);
      return false;
    }
  }

  private void record(
      Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
    // Audit failures are logged and swallowed, so a broken recorder cannot block imports or
    // evaluation.
    try {
      recorder.record(invocation, action, outcome, details);
    } catch (RuntimeException failure) {
      LOG.log(System.Logger.Level.WARNING, "Entitlement trust audit not recorded", failure);
    }
  }

  private static JsonNode read(String text) {
    try {
      return JSON.readTree(text);
    } catch (IOException malformed) {
      // Malformed JSON becomes an unchecked exception, which the load paths catch and log.
      throw new IllegalStateException("Unreadable entitlement trust entry", malformed);
    }
  }

  private static Instant instant(JsonNode node) {
    // Non-text nodes, including missing ones, give null; text that is not a valid instant makes
    // Instant.parse throw.
    return node.isTextual() ? Instant.parse(node.asText()) : null;
  }

  private static String text(JsonNode node) {
    return node.isTextual() ? node.asText() : null;
  }

  private static String sourceText(String source) {
    // A null or blank source is recorded as "import"; longer sources are cut to 200 characters.
    if (source == null || source.isBlank()) {
      return "import";
    }
    return source.length() > 200 ? source.substring(0, 200) : source;
  }

  private static Failure invalid(String message) {
    return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
  }

  /** The imported revocation catalogs, one per issuer. */
  public synchronized List<RevocationCatalog> catalogs() {
    // Returns a new list in the order each issuer was first imported, so callers can change it
    // without touching the cache.
    List<RevocationCatalog> out = new ArrayList<>();
    for (TrustView.Cached cached : catalogs.values()) {
      out.add(cached.catalog());
    }
    return out;
  }
}
