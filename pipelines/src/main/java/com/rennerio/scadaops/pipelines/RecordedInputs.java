/*
 * Keeps a bounded, newest-first history of a pipeline's recorded root inputs in memory and mirrors
 * it to an optional delivery store. The constructor loads stored rows once; record builds an
 * entry, prepends it under the instance lock, trims to CAPACITY and then writes it to the store
 * under the same lock. Store failures are logged and never thrown, so the in-memory history keeps
 * working without the store. get and all read under the same lock, and Entry.redactedFor tells
 * whether the union of an entry's recorded and the current redaction would mask any of its kept
 * events.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * A pipeline's last fifty recorded root inputs, newest first. When a store
 * is given, each entry is persisted too and the entries are loaded from it
 * on construction. Entries also keep the redaction in force when they were
 * recorded: {@link #redactedFor} combines it with the current set.
 */
final class RecordedInputs {
  private static final System.Logger LOG = System.getLogger(RecordedInputs.class.getName());

  /** Entries one pipeline keeps: both live memory and its store. */
  static final int CAPACITY = 50;

  /** A recorded root: trigger identity, events or their count, redaction. */
  record Entry(
      UUID invocationId,
      String triggerId,
      String kind,
      // Null when too big to keep; the count still survives.
      List<Object> events,
      int count,
      Redaction redaction,
      Instant recordedAt) {

    /**
     * False when the events were too large to keep; count is then the only trace of them.
     */
    boolean kept() {
      return events != null;
    }

    /** The event alone when there was one root, the array otherwise. */
    Object value() {
      if (events == null) return null;
      return events.size() == 1 ? events.getFirst() : events;
    }

    /** Whether the stored redaction together with {@code current} masks anything in the kept value. */
    boolean redactedFor(Redaction current) {
      // With nothing kept there is nothing to mask.
      if (events == null) return false;
      var all = redaction.and(current);
      if (all.empty()) return false;
      var value = value();
      // Compare renderings: masking returns a new structure.
      return !Json.render(all.apply(value)).equals(Json.render(value));
    }
  }

  /**
   * Newest entry at the head; guarded by this object's monitor in record, clear, get and all.
   */
  private final Deque<Entry> entries = new ArrayDeque<>();
  private final DeliveryStore store;
  private final UUID pipelineId;
  private final Clock clock;

  RecordedInputs(DeliveryStore store, UUID pipelineId, Clock clock) {
    this.store = store;
    this.pipelineId = pipelineId;
    this.clock = clock;
    load();
  }

  private void load() {
    if (store == null) return;
    try {
      // Rows are appended in the order the store returns them, stopping at CAPACITY, so that order
      // is taken as newest first.
      for (var row : store.recordedInputs(pipelineId)) {
        if (entries.size() == CAPACITY) return;
        entries.addLast(entry(row));
      }
    } catch (Failure | IllegalArgumentException | ClassCastException failure) {
      LOG.log(
          System.Logger.Level.WARNING, "Pipeline " + pipelineId + " recorded inputs unreadable", failure);
    }
  }

  private static Entry entry(DeliveryStore.RecordedInput row) {
    List<Object> events = null;
    // Stored events and redaction must be JSON arrays; a non-array throws IllegalArgumentException
    // and a non-string path ClassCastException, both caught by load.
    if (row.events() != null) events = Collections.unmodifiableList(list(row.events()));
    var redact = new ArrayList<String>();
    for (var p : list(row.redact())) redact.add((String) p);
    return new Entry(
        row.invocationId(),
        row.triggerId(),
        row.kind(),
        events,
        row.count(),
        Redaction.of(redact),
        row.recordedAt());
  }

  private static List<Object> list(String json) {
    var value = Json.parse(json);
    if (value instanceof List<?> items) return new ArrayList<>(items);
    throw new IllegalArgumentException("a recorded input is not a JSON array");
  }

  void record(
      UUID invocationId, String triggerId, String kind, List<Object> events, List<String> redact) {
    // Copies the caller's list, so later changes to it do not reach the entry.
    var kept = Collections.unmodifiableList(new ArrayList<>(events));
    var value = kept.size() == 1 ? kept.getFirst() : kept;
    // The limit applies to the UTF-8 rendering of the single event or the array; a 70000-byte
    // rendering drops the events but count still records how many there were.
    long size = Json.render(value).getBytes(StandardCharsets.UTF_8).length;
    if (size > 65536L) kept = null;
    // A null redaction is recorded as no paths.
    var paths = redact == null ? List.<String>of() : List.copyOf(redact);
    var entry =
        new Entry(invocationId, triggerId, kind, kept, events.size(), Redaction.of(paths), clock.instant());
    synchronized (this) {
      // Trimming from the tail drops the oldest entries once more than CAPACITY are held.
      entries.addFirst(entry);
      while (entries.size() > CAPACITY) entries.removeLast();
      persist(entry, paths);
    }
  }

  /**
   * Writes the entry to the store, if any; a store failure is logged and the
   * entry stays in memory only.
   */
  private void persist(Entry entry, List<String> paths) {
    if (store == null) return;
    // Events are stored as a JSON array even for a single event, the form list expects when
    // loading.
    String events = entry.kept() ? Json.render(entry.events()) : null;
    var row =
        new DeliveryStore.RecordedInput(
            entry.invocationId(),
            entry.triggerId(),
            entry.kind(),
            events,
            entry.count(),
            Json.render(new ArrayList<>(paths)),
            null);
    try {
      store.recordInput(pipelineId, row, CAPACITY, clock.instant());
    } catch (Failure failure) {
      LOG.log(
          System.Logger.Level.WARNING,
          "Pipeline " + pipelineId + " input not stored: " + failure.getMessage());
    }
  }

  /** Drops every entry, in memory and in the store. */
  void clear() {
    synchronized (this) {
      // With nothing in memory and no store the method returns at once.
      if (entries.isEmpty() && store == null) return;
      entries.clear();
      if (store == null) return;
      try {
        store.forgetInputs(pipelineId);
        LOG.log(System.Logger.Level.INFO, "Pipeline " + pipelineId + " recorded inputs deleted");
      } catch (Failure failure) {
        LOG.log(
            System.Logger.Level.WARNING,
            "Pipeline " + pipelineId + " recorded inputs not deleted: " + failure.getMessage());
      }
    }
  }

  synchronized Entry get(UUID invocationId) {
    // Linear scan from newest; null when the id is not held.
    for (var e : entries) if (e.invocationId().equals(invocationId)) return e;
    return null;
  }

  synchronized List<Entry> all() {
    // A snapshot copy, so callers can iterate it without holding the lock.
    return List.copyOf(entries);
  }
}
