/*
 * Implements the alarm service over the alarm engine, the journal manager and the store. Every
 * entry point first checks the invocation against the clock, then validates its arguments and
 * delegates: actions go to the engine with the actor id, the context's actor label and a
 * normalised note; journal reads go to the active journal together with the store's pending count;
 * subscriptions go to the engine. status snapshots the statuses and event sequence, then filters,
 * sorts and pages them outside the lock, using an opaque cursor built from the last row's ordering
 * key.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.alarms.StatusPage;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** The alarm service backed by the engine, the journals and the store. */
final class AlarmServiceImpl implements AlarmService {

  private final AlarmEngine engine;
  private final JournalManager journals;
  private final AlarmStore store;
  private final Clock clock;

  AlarmServiceImpl(
      AlarmEngine engine, JournalManager journals, AlarmStore store, Clock clock) {
    this.engine = Objects.requireNonNull(engine);
    this.journals = Objects.requireNonNull(journals);
    this.store = Objects.requireNonNull(store);
    this.clock = Objects.requireNonNull(clock);
  }

  @Override
  public StatusPage status(Invocation invocation, AlarmFilter filter, String cursor, int limit) {
    invocation.check(clock);
    // Limits outside 1 to 1000 are rejected before the engine is touched.
    if (limit < 1 || limit > 1000) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Limit must be 1 to 1000");
    }
    var selected = filter == null ? AlarmFilter.ALL : filter;
    long seq;
    List<AlarmStatus> rows;
    // The sequence and the statuses are read under the engine's monitor, so both describe one
    // moment for any code that also synchronizes on the engine.
    synchronized (engine) {
      seq = engine.eventSeq();
      // Copied because the filtering and sorting below change the list.
      rows = new ArrayList<>(engine.statuses());
    }
    rows.removeIf(status -> !Filters.matches(selected, status));
    rows.sort(Filters.ORDER);
    // A cursor carries the last page's key; the page begins after it. Encoding the key
    // lets decode() rebuild an equally positioned virtual status for the comparator.
    int start = 0;
    if (cursor != null) {
      var after = decode(cursor);
      // Keyset paging: rows ordered at or before the cursor's key are skipped, so statuses
      // appearing or vanishing between calls do not shift later pages. Example with limit 2 over
      // A, B, C: the first page is A, B with a cursor for B; the second skips A and B and returns
      // C.
      while (start < rows.size() && Filters.ORDER.compare(rows.get(start), after) <= 0) {
        start++;
      }
    }
    int end = Math.min(rows.size(), start + limit);
    var page = rows.subList(start, end);
    // A next cursor exists only while rows remain past this page, so the last page returns null.
    var next = end < rows.size() ? encode(page.get(page.size() - 1)) : null;
    return new StatusPage(page, next, seq);
  }

  private static String encode(AlarmStatus last) {
    // The key text is the priority ordinal, the active time and the occurrence id joined by a
    // vertical bar, which decode splits back into exactly three parts.
    var key = last.priority().ordinal() + "|" + last.activeTime() + "|" + last.occurrenceId();
    // URL-safe Base64 without padding keeps the cursor usable in query strings.
    return Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(key.getBytes(StandardCharsets.UTF_8));
  }

  /** The ORDER key of an opaque cursor as a positioned virtual status. */
  private static AlarmStatus decode(String cursor) {
    try {
      var parts =
          new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\\|");
      if (parts.length != 3) {
        throw new IllegalArgumentException();
      }
      // Rebuild only the ordering fields; the rest of the virtual status is ignored.
      var priority = AlarmPriority.values()[Integer.parseInt(parts[0])];
      var occurrence = UUID.fromString(parts[2]);
      return new AlarmStatus(
          occurrence,
          occurrence,
          occurrence,
          occurrence,
          occurrence,
          "",
          "",
          null,
          priority,
          AlarmState.ACTIVE_UNACKED,
          Instant.parse(parts[1]),
          null,
          null,
          null,
          null,
          new TypedValue(TypedValue.Kind.NULL, null),
          Quality.of(QualityCode.GOOD, null, null),
          false,
          null,
          0,
          0L);
    } catch (RuntimeException invalid) {
      // Every RuntimeException from decoding, whether bad Base64, a wrong part count or an
      // unparseable number, instant or UUID, becomes this same failure.
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid status cursor");
    }
  }

  @Override
  public List<AlarmAction.Result> acknowledge(
      Invocation invocation, List<AlarmAction.Ack> items, AlarmAction.Context context) {
    invocation.check(clock);
    // Items are checked before the context is normalised; List.copyOf then hands the engine an
    // unmodifiable copy the caller can no longer change.
    bound(items);
    var c = context(context);
    return engine.acknowledge(invocation.actorId(), c.actorLabel(), note(c), List.copyOf(items));
  }

  @Override
  public List<AlarmAction.Result> shelve(
      Invocation invocation, List<UUID> alarmIds, Instant until, AlarmAction.Context context) {
    invocation.check(clock);
    bound(alarmIds);
    var c = context(context);
    // The until moment is passed to the engine as given.
    return engine.shelve(
        invocation.actorId(), c.actorLabel(), note(c), List.copyOf(alarmIds), until);
  }

  @Override
  public List<AlarmAction.Result> unshelve(
      Invocation invocation, List<UUID> alarmIds, AlarmAction.Context context) {
    invocation.check(clock);
    bound(alarmIds);
    var c = context(context);
    return engine.unshelve(invocation.actorId(), c.actorLabel(), note(c), List.copyOf(alarmIds));
  }

  @Override
  public AlarmAction.Result addNote(
      Invocation invocation, UUID alarmId, UUID occurrenceId, AlarmAction.Context context) {
    invocation.check(clock);
    Objects.requireNonNull(alarmId);
    Objects.requireNonNull(occurrenceId);
    var c = context(context);
    return engine.addNote(invocation.actorId(), c.actorLabel(), note(c), alarmId, occurrenceId);
  }

  @Override
  public JournalPage journal(Invocation invocation, JournalQuery query) {
    invocation.check(clock);
    Objects.requireNonNull(query);
    var journal = journals.active();
    // Fails with UNAVAILABLE when the journal manager has no active journal.
    if (journal == null) {
      throw new Failure(Failure.Code.UNAVAILABLE, "No alarm journal is configured");
    }
    // The store's pending count goes along with the query.
    return journal.query(query, store.pending());
  }

  @Override
  public AutoCloseable subscribe(
      Invocation invocation, AlarmFilter filter, AlarmService.Listener listener) {
    invocation.check(clock);
    Objects.requireNonNull(listener);
    // A null filter subscribes to everything, as in status.
    return engine.subscribe(filter == null ? AlarmFilter.ALL : filter, listener);
  }

  private static void bound(List<?> items) {
    Objects.requireNonNull(items);
    // For example, an empty list or 257 ids fail before the engine is reached; a null item throws
    // NullPointerException instead.
    if (items.isEmpty() || items.size() > 256) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "An action takes 1 to 256 items");
    }
    for (var item : items) {
      Objects.requireNonNull(item);
    }
  }

  /** An absent context is an empty one. */
  private static AlarmAction.Context context(AlarmAction.Context context) {
    return context == null ? new AlarmAction.Context(null, null) : context;
  }

  /** An empty note is no note. */
  private static String note(AlarmAction.Context context) {
    // isBlank also treats a note of only whitespace as absent.
    return context.note() == null || context.note().isBlank() ? null : context.note();
  }
}
