/*
 * Mirrors one gateway's pushed signal values for local consumers. `subscribe` and `unsubscribe`
 * keep a per-signal reference count. `sync` then opens, narrows or closes the single
 * `signals.subscribe` stream so it covers the remote twins of every watched signal. The stream's
 * callbacks go through `received` and `ended`, which fold items into the cache, give each change a
 * local sequence and append it to a bounded log. Consumers either `poll` from a cursor or `attach`
 * a listener, and `pending` decides between a contiguous replay and a resync. Mutable state is
 * guarded by `lock` and `sync` is serialized by `opening`. Listener callbacks are gathered as
 * tasks under `lock` and handed to `delivery` before it is released, so they queue in the order of
 * the changes.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.kernel.network.PeerChannel;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.math.BigInteger;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Supervisor of one imported {@link RemoteProvider}'s streaming subscription.
 *
 * <p>The gateway pushes values into its {@code signals.subscribe} stream as they
 * change. This class caches them and keeps, for the provider's {@linkplain
 * #cursor() own epoch}, an ordered log of recent changes, so a consumer resuming from
 * its last cursor replays everything it missed and anything older is answered with an
 * explicit resync instead of a silent gap.
 *
 * <p>Losing the link is a state, not a value: every watched signal is published again
 * as stale, with {@code UNCERTAIN_LAST_KNOWN_VALUE} when something is cached and
 * {@code BAD_NOT_CONNECTED} when nothing is. Opening the stream does not by itself end
 * the staleness: the first value back over the fresh session clears it.
 */
final class RemoteFeed implements AutoCloseable {
  private static final System.Logger LOG = System.getLogger(RemoteFeed.class.getName());

  /** Recent ordered changes kept for resume-or-resync. */
  static final int LOG_CAPACITY = 8192;
  /**
   * Every stream open and every `signals.subscribe.set` goes out under this one system caller,
   * whichever consumer caused it.
   */
  private static final Caller STREAM_CALLER = Caller.system("CONSOLE");

  /** A cached reading, retained so a signal can be answered before anyone asks for it. */
  record Cached(TypedValue value, Quality quality, Instant sourceTime, Instant receiveTime) {}

  /** One logged change and its sequence. */
  private record Event(long sequence, SignalProvider.ReadResult result) {}

  /** One consumer's subscription: the signals it watches and where their changes go. */
  private static final class Subscription {
    /**
     * An immutable copy holding only signals this provider owns; `pending` and `append` filter
     * logged events through it.
     */
    final Set<UUID> signals;
    /**
     * Null until `attach` has replayed everything up to the present; cleared again by `resync` or
     * by the handle `attach` returns.
     */
    SignalProvider.Listener listener;

    Subscription(Set<UUID> signals) {
      this.signals = signals;
    }
  }

  /** The seam that keeps the identity directory and the catalog out of this class. */
  interface Directory {
    /** The local signal's twin on the gateway, or {@code null} while it has none. */
    String remoteId(UUID signal);

    /** The local signal a twin answers to, or {@code null} for a foreign one. */
    UUID local(String remoteId);

    /**
     * `type` and `elementType` are what `cached` decodes a wire value against.
     */
    TypedValue.Kind type(UUID signal);

    TypedValue.Kind elementType(UUID signal);
  }

  private final RemoteProvider provider;
  private final RemoteCalls calls;
  private final Directory directory;
  private final Clock clock;
  /**
   * `delivery` runs listener callbacks; `background` runs `sync` off the caller's thread.
   */
  private final Executor delivery;
  private final Executor background;

  /**
   * Fresh for each instance, so a cursor minted by any other instance never matches and `pending`
   * answers it with a resync.
   */
  private final UUID epoch = UUID.randomUUID();
  /**
   * `lock` guards every mutable field below; `opening` only serializes `sync`, which may hold it
   * across network calls.
   */
  private final Object lock = new Object();
  private final Object opening = new Object();

  /**
   * The last sequence handed out, starting at zero; raised once per logged change, per stale
   * republish and per resync.
   */
  private long sequence;

  /** First sequence a resume may include; everything older is a resync. */
  private long resyncAt;

  /**
   * Oldest first in sequence order, trimmed to `LOG_CAPACITY` by `append`.
   */
  private final ArrayDeque<Event> log = new ArrayDeque<>();
  /**
   * Keyed by local signal id and never evicted on unsubscribe, so `staleValue` can still show a
   * last value after the link drops.
   */
  private final Map<UUID, Cached> cache = new HashMap<>();

  /** How many subscriptions watch each local signal. */
  private final Map<UUID, Integer> refs = new LinkedHashMap<>();

  private final Map<UUID, Subscription> subscriptions = new HashMap<>();

  /** The open stream and the listener that owns its events. */
  private PeerChannel.Stream stream;
  /**
   * Identity of the stream listener whose callbacks count; `received` and `ended` ignore any
   * other, which silences an abandoned stream.
   */
  private StreamListener listener;
  // Set once a stream has begun, so the next one knows it is replacing a broken one.
  private boolean streamed;
  // Last gateway epoch seen; a change means the gateway restarted.
  private long remoteEpoch;
  // True between losing the link and the first value heard on the next session.
  private boolean stale;

  /**
   * The link-state registration; `watchState` sets it at most once and `close` releases it.
   */
  private AutoCloseable stateHandle;
  /**
   * Once set, `subscribe` throws, and `sync`, `linkDown` and `received` return without acting.
   */
  private boolean closed;

  RemoteFeed(
      RemoteProvider provider,
      RemoteCalls calls,
      Directory directory,
      Clock clock,
      Executor delivery,
      Executor background
  ) {
    this.provider = provider;
    this.calls = calls;
    this.directory = directory;
    this.clock = clock;
    this.delivery = delivery;
    this.background = background;
  }

  RemoteProvider provider() {
    return provider;
  }

  UUID epoch() {
    return epoch;
  }

  /**
   * The cursor names the last assigned sequence, so polling from it yields only later changes.
   */
  SignalProvider.Cursor cursor() {
    synchronized (lock) {
      return new SignalProvider.Cursor(provider.id(), epoch, BigInteger.valueOf(sequence));
    }
  }

  /** A result for {@code signal} read from {@code cached} at the given sequence. */
  SignalProvider.ReadResult result(
      UUID signal, Cached cached, SignalProvider.Freshness freshness, long sequence
  ) {
    // The origin carries this feed's epoch and the given sequence, so a sample's own origin can
    // serve as a resume cursor, as `pending` and `append` use it.
    Sample.Origin origin = new Sample.Origin(provider.id(), epoch, BigInteger.valueOf(sequence));
    Sample sample = new Sample(
        signal, cached.value(), cached.quality(), cached.sourceTime(), cached.receiveTime(),
        origin, provider.revision().hex());
    return new SignalProvider.ReadResult(
        new SignalProvider.SignalId(provider.id(), signal), sample, freshness, null);
  }

  /**
   * A stale result for {@code signal}, built from whatever is cached for it, so the
   * reading carries the staleness itself rather than reporting it as a fresh one.
   */
  SignalProvider.ReadResult stale(UUID signal, long sequence) {
    // Only the cache lookup needs the lock; building the result reads nothing mutable.
    Cached cached;
    synchronized (lock) {
      cached = cache.get(signal);
    }
    return result(signal, staleValue(cached), SignalProvider.Freshness.STALE, sequence);
  }

  /** The honest {@link Cached} for a signal whose last value cannot be trusted as current. */
  private Cached staleValue(Cached cached) {
    // Nothing was ever received, so the value is `MISSING`, the source time is null and the
    // receive time is now.
    if (cached == null) {
      return new Cached(
          new TypedValue(TypedValue.Kind.MISSING, null),
          Quality.of(QualityCode.BAD_NOT_CONNECTED, "Gateway link down", null),
          null,
          clock.instant());
    }
    // Value and both times are kept so a consumer still sees when the value was really received;
    // only the quality changes.
    return new Cached(
        cached.value(),
        Quality.of(QualityCode.UNCERTAIN_LAST_KNOWN_VALUE, "Gateway link down", null),
        cached.sourceTime(),
        cached.receiveTime());
  }

  /**
   * Cache a read performed on demand, so the stream's copy and the pulled copy cannot
   * disagree about a signal the station knows but the stream has not yet delivered.
   */
  void remember(UUID signal, Cached value) {
    // This overwrites the stream's copy but is not logged, takes no sequence and reaches no
    // listener.
    synchronized (lock) {
      cache.put(signal, value);
    }
  }

  /** Cache one pushed value, keeping the gateway's source and server times apart. */
  Cached cached(UUID local, JsonNode item) {
    TypedValue value =
        RemoteWire.value(item, directory.type(local), directory.elementType(local));
    // When the item has no server time, the moment it is decoded here stands in as the receive
    // time.
    Instant server = RemoteWire.serverTime(item);
    return new Cached(
        value, RemoteWire.quality(item), RemoteWire.instant(item.path("sourceTime")),
        server != null ? server : clock.instant());
  }

  /**
   * Register {@code subscription} over the signals this provider knows, read those that
   * are new or not yet cached through {@code reader}, and answer with a snapshot.
   * Signals this provider does not know come back {@code NOT_FOUND}.
   */
  SignalProvider.Snapshot subscribe(
      UUID subscription,
      List<SignalProvider.SignalId> ids,
      Consumer<List<UUID>> reader
  ) {
    // Keeps the caller's order without duplicates; a signal with no twin is left out and later
    // answers `NOT_FOUND`.
    Set<UUID> known = new LinkedHashSet<>();
    for (SignalProvider.SignalId id : ids) {
      // A subscription only ever watches what this provider owns.
      if (directory.remoteId(id.signalId()) != null) {
        known.add(id.signalId());
      }
    }
    // Signals whose reference count went from zero to one in this call.
    Set<UUID> fresh = new HashSet<>();
    synchronized (lock) {
      // Checked under the same lock as the registration, so a concurrent `close` cannot leave a
      // subscription behind.
      if (closed) {
        throw new Failure(Failure.Code.UNAVAILABLE, "Remote provider closed");
      }
      subscriptions.put(subscription, new Subscription(Set.copyOf(known)));
      for (UUID signal : known) {
        // `merge` returns the new count, so 1 marks the first watcher of that signal.
        if (refs.merge(signal, 1, Integer::sum) == 1) {
          fresh.add(signal);
        }
      }
    }
    // New signals must join the stream before they are read: the other way round a
    // change landing between the two would be missed by both.
    sync();
    // Read only signals that are newly watched or not cached; while stale nothing is read.
    List<UUID> missing = new ArrayList<>();
    // A cached but newly watched signal is read again because the stream did not cover it while it
    // was unwatched, so its cache entry was not being kept current.
    synchronized (lock) {
      if (!stale) {
        for (UUID signal : known) {
          if (!cache.containsKey(signal) || fresh.contains(signal)) {
            missing.add(signal);
          }
        }
      }
    }
    // `snapshot` below answers only from the cache, so any signal `reader` leaves uncached comes
    // back `STALE`.
    if (!missing.isEmpty() && calls.connected(provider.linkId())) {
      reader.accept(missing);
    }
    return snapshot(subscription, ids, known);
  }

  /** Answer each requested signal from the cache, in the caller's order. */
  private SignalProvider.Snapshot snapshot(
      UUID subscription, List<SignalProvider.SignalId> ids, Set<UUID> known
  ) {
    List<SignalProvider.ReadResult> values = new ArrayList<>();
    SignalProvider.Cursor cursor;
    synchronized (lock) {
      // Either condition makes every known signal `STALE`, even a cached one, so a snapshot never
      // presents values as current while the link is down.
      boolean down = stale || !calls.connected(provider.linkId());
      for (SignalProvider.SignalId id : ids) {
        UUID signal = id.signalId();
        Cached cached = cache.get(signal);
        if (!known.contains(signal)) {
          values.add(new SignalProvider.ReadResult(id, null, null, Failure.Code.NOT_FOUND));
        } else if (down || cached == null) {
          // Snapshot values carry sequence 0 because they are not log events; the cursor below
          // marks where replay begins.
          values.add(result(signal, staleValue(cached), SignalProvider.Freshness.STALE, 0));
        } else {
          values.add(result(signal, cached, SignalProvider.Freshness.CACHED, 0));
        }
      }
      // Taken under the same lock as the reads, so no change can fall between them. For example, a
      // snapshot at sequence 40 gets cursor 40, and a poll from it returns 41 onwards.
      cursor = new SignalProvider.Cursor(provider.id(), epoch, BigInteger.valueOf(sequence));
    }
    return new SignalProvider.Snapshot(subscription, values, cursor);
  }

  boolean has(UUID subscription) {
    synchronized (lock) {
      return subscriptions.containsKey(subscription);
    }
  }

  void unsubscribe(UUID subscription) {
    synchronized (lock) {
      Subscription removed = subscriptions.remove(subscription);
      // An unknown or repeated unsubscribe changes nothing and schedules no `sync`.
      if (removed == null) {
        return;
      }
      for (UUID signal : removed.signals) {
        // A count of 1 removes the key, so the key set of `refs` is exactly the watched signals
        // that `sync` streams.
        refs.computeIfPresent(signal, (k, count) -> count <= 1 ? null : count - 1);
      }
    }
    // Dropping the last reference to a signal narrows the stream, and the narrowing
    // is a round trip the caller must not wait on.
    background.execute(this::sync);
  }

  SignalProvider.Batch poll(UUID subscription, SignalProvider.Cursor after, int limit) {
    synchronized (lock) {
      Subscription sub = subscriptions.get(subscription);
      if (sub == null) {
        throw new Failure(Failure.Code.NOT_FOUND, "Unknown signal subscription");
      }
      // `pending` reads `log` and `sequence` and must run under `lock`.
      return pending(sub, after, limit);
    }
  }

  private SignalProvider.Batch pending(
      Subscription sub, SignalProvider.Cursor after, int limit
  ) {
    SignalProvider.Cursor current =
        new SignalProvider.Cursor(provider.id(), epoch, BigInteger.valueOf(sequence));
    long from = after.sequence().longValue();
    // With an empty log, `oldest` is `sequence + 1`, so a cursor at the current sequence passes.
    // With log 100 to 8291, cursor 98 gives 99 < 100 and resyncs, while cursor 99 replays from
    // 100.
    long oldest = log.isEmpty() ? sequence + 1L : log.peekFirst().sequence();
    // A cursor from another session, or one behind the resync point, or one older than
    // the log keeps are all the same situation: changes exist that cannot be replayed.
    if (!after.epoch().equals(epoch)
        || from < resyncAt
        || from + 1L < oldest
        || from > sequence) {
      // The batch carries the current cursor so the consumer can start again from there after
      // re-reading.
      return new SignalProvider.Batch(List.of(), current, SignalProvider.Delivery.RESYNC_REQUIRED);
    }
    List<SignalProvider.ReadResult> events = new ArrayList<>();
    // When the scan finishes, the cursor jumps to the current sequence even past events this
    // subscription does not watch, so they are not scanned again.
    long last = sequence;
    for (Event event : log) {
      if (event.sequence() <= from
          || !sub.signals.contains(event.result().id().signalId())) {
        continue;
      }
      // The limit is tested only on meeting one more matching event, so a batch is cut short only
      // when something follows. With limit 2 and three matches, the cursor stops at the second
      // match's sequence.
      if (events.size() == limit) {
        // May continue; the consumer re-cursors from the last signal returned, so
        // refer to one that WAS returned instead of skipping to the end.
        last = events.getLast().sample().origin().sequence().longValue();
        break;
      }
      events.add(event.result());
    }
    return new SignalProvider.Batch(
        events, new SignalProvider.Cursor(provider.id(), epoch, BigInteger.valueOf(last)),
        SignalProvider.Delivery.CONTIGUOUS);
  }

  AutoCloseable attach(
      UUID subscription, SignalProvider.Cursor after, SignalProvider.Listener target
  ) {
    List<Runnable> tasks = new ArrayList<>();
    // The replay and the attachment happen under one lock hold, so no live change can be appended
    // between the last replayed batch and `sub.listener = target`.
    synchronized (lock) {
      Subscription sub = subscriptions.get(subscription);
      if (sub == null) {
        throw new Failure(Failure.Code.NOT_FOUND, "Unknown signal subscription");
      }
      SignalProvider.Cursor cursor = after;
      while (true) {
        SignalProvider.Batch batch = pending(sub, cursor, 256);
        if (batch.delivery() == SignalProvider.Delivery.RESYNC_REQUIRED) {
          // On a resync the target is not attached; the consumer has to re-read and attach again.
          tasks.add(() -> target.resync(batch.cursor()));
          break;
        }
        if (!batch.events().isEmpty()) {
          tasks.add(() -> target.batch(batch));
        }
        // A full page of 256 may have more behind it; if exactly 256 remained, one more empty pass
        // attaches the target.
        if (batch.events().size() < 256) {
          sub.listener = target;
          break;
        }
        cursor = batch.cursor();
      }
      // Callbacks are queued in replay order before `lock` is released, so a live batch appended
      // after the attachment queues behind them.
      run(tasks);
    }
    return () -> {
      synchronized (lock) {
        Subscription sub = subscriptions.get(subscription);
        // Only the same target is cleared, so a stale handle cannot detach a later `attach`.
        if (sub != null && sub.listener == target) {
          sub.listener = null;
        }
      }
    };
  }

  // ---------------------------------------------------------------- the stream

  /**
   * Bring the open stream in line with what anyone watches: open it for the first
   * reference, narrow it as references are released, close it when none remain. One at
   * a time, because opening and narrowing the same stream from two threads could leave
   * it watching a set it no longer wants.
   */
  void sync() {
    synchronized (opening) {
      // Hook link state changes once the link exists, so a reconnect syncs the stream.
      watchState();
      // Remote ids in `refs` order; a signal whose twin is gone is simply not streamed.
      Set<String> remote = new LinkedHashSet<>();
      PeerChannel.Stream current;
      synchronized (lock) {
        if (closed) {
          return;
        }
        for (UUID signal : refs.keySet()) {
          String id = directory.remoteId(signal);
          if (id != null) {
            remote.add(id);
          }
        }
        current = stream;
      }
      // Without a connected link there is nothing to stream over; treat it as link down.
      if (!calls.connected(provider.linkId())) {
        // `linkDown` returns early when already stale, so repeated syncs while disconnected
        // publish nothing twice.
        linkDown();
        return;
      }
      try {
        if (remote.isEmpty()) {
          closeStream(current);
        } else if (current == null) {
          open(remote);
        } else {
          // A failure with any other code is only logged, leaving the stream as it was until the
          // next `sync`.
          adjust(current, remote);
        }
      } catch (NetworkException ex) {
        LOG.log(System.Logger.Level.DEBUG,
            "Remote subscription of " + provider.name() + " failed: " + ex.code(), ex);
        if (ex.code() == NetworkException.Code.UNAVAILABLE) {
          linkDown();
        }
      }
    }
  }

  private void open(Set<String> remote) {
    ObjectNode args = RemoteWire.object();
    args.set("ids", RemoteWire.strings(remote));
    StreamListener next = new StreamListener();
    synchronized (lock) {
      // Installed before the open so that events arriving while `open` is still in flight already
      // pass the ownership check in `received`.
      listener = next;
      // Replacing a stream that was already up means the tail of a dead one and the
      // head of its successor may not abut, so the first batch must say resync. The
      // first stream ever opened starts a log with nothing in it to be discontiguous
      // with.
      next.resync = streamed;
    }
    PeerChannel.Stream opened;
    try {
      opened =
          calls.channel(provider.linkId())
              .open("signals.subscribe", args, STREAM_CALLER, next);
    } catch (RuntimeException ex) {
      // Released only if still ours, so a listener installed meanwhile is left alone.
      synchronized (lock) {
        if (listener == next) {
          listener = null;
        }
      }
      throw ex;
    }
    synchronized (lock) {
      if (listener != next) {
        // The stream was replaced or dropped while the open was in flight; nobody owns it.
        opened.close();
        return;
      }
      // `epoch` is filled in only after the open returns, so it serves events that omit `epoch`
      // only from then on.
      stream = opened;
      next.epoch = opened.epoch();
      streamed = true;
    }
  }

  private void adjust(PeerChannel.Stream current, Set<String> remote) {
    ObjectNode args = RemoteWire.object();
    args.put("streamId", current.id());
    args.set("ids", RemoteWire.strings(remote));
    // The whole desired id set replaces the stream's current one; the reply is not used.
    calls.call(
        provider.linkId(), "signals.subscribe.set", args, STREAM_CALLER,
        Duration.ofSeconds(10));
  }

  private void closeStream(PeerChannel.Stream current) {
    if (current == null) {
      return;
    }
    // The fields are cleared only if they still name this stream, so one that replaced it keeps
    // its owner; `current` is closed either way.
    synchronized (lock) {
      if (stream == current) {
        stream = null;
        listener = null;
      }
    }
    current.close();
  }

  private void watchState() {
    synchronized (lock) {
      // Rechecked after registering because `onStateChange` runs without the lock and `close` may
      // have run meanwhile; a surplus handle is closed below.
      if (stateHandle != null || closed) {
        return;
      }
    }
    Optional<PeerChannel> channel = calls.find(provider.linkId());
    if (channel.isEmpty()) {
      // No link yet; a later sync tries again.
      return;
    }
    AutoCloseable handle = channel.get().onStateChange(this::stateChanged);
    synchronized (lock) {
      if (stateHandle == null && !closed) {
        stateHandle = handle;
        return;
      }
    }
    closeQuietly(handle);
  }

  private void stateChanged(PeerChannel.State state) {
    if (state == PeerChannel.State.CONNECTED) {
      // Reconnection is handled on `background`, not on the thread reporting the state; any other
      // state counts as down.
      background.execute(this::sync);
    } else {
      linkDown();
    }
  }

  /**
   * Drop the stream and publish every watched signal again as stale. Idempotent: the
   * link can be reported down by both the link state and the stream.
   */
  void linkDown() {
    List<Runnable> tasks = new ArrayList<>();
    PeerChannel.Stream dead;
    synchronized (lock) {
      // The stream and listener are dropped even when already stale, so late events from the dead
      // stream fail the ownership check.
      dead = stream;
      stream = null;
      listener = null;
      if (stale || closed) {
        return;
      }
      // Cleared again only by `received`.
      stale = true;
      List<SignalProvider.ReadResult> events = new ArrayList<>();
      // Each watched signal takes a new sequence: at sequence 50 with three watched signals the
      // stale events are 51, 52 and 53.
      for (UUID signal : refs.keySet()) {
        events.add(
            result(signal, staleValue(cache.get(signal)),
                SignalProvider.Freshness.STALE, ++sequence));
      }
      // Logged as well as delivered, so pollers see the stale state.
      append(events, tasks);
      run(tasks);
    }
    if (dead != null) {
      closeQuietly(dead);
    }
  }

  private void received(StreamListener source, JsonNode value) {
    List<Runnable> tasks = new ArrayList<>();
    synchronized (lock) {
      if (source != listener || closed) {
        return;
      }
      // Falls back to the epoch the stream reported at open.
      long eventEpoch = value.path("epoch").asLong(source.epoch);
      boolean snapshot = value.path("snapshot").asBoolean(false);
      // `remoteEpoch` starts at zero, so the first event ever seen is never a new epoch.
      boolean newEpoch = remoteEpoch != 0L && eventEpoch != remoteEpoch;
      if (newEpoch && !snapshot && !source.resync) {
        // Only a snapshot, or the head of a replacing stream, may establish a new
        // gateway epoch.
        return;
      }
      boolean resync = source.resync || newEpoch;
      source.resync = false;
      remoteEpoch = eventEpoch;
      // The session is vouching for these values, so they are current again.
      stale = false;
      List<SignalProvider.ReadResult> events = new ArrayList<>();
      for (JsonNode item : value.path("items")) {
        apply(item, events);
      }
      // On a resync the events built above are discarded and the log starts over; the items only
      // refresh the cache, and watchers learn of them by re-reading.
      if (resync) {
        resync(tasks);
      } else {
        append(events, tasks);
      }
      run(tasks);
    }
  }

  /** Fold one gateway item into the cache and, if it is watched, into the change list. */
  private void apply(JsonNode item, List<SignalProvider.ReadResult> events) {
    String id = RemoteWire.itemId(item);
    // Items with no id, or whose twin maps to no local signal, are dropped.
    UUID local = id == null ? null : directory.local(id);
    if (local == null) {
      return;
    }
    if (RemoteWire.itemError(item) != null) {
      // The gateway could not read this one; keep whatever is cached.
      LOG.log(System.Logger.Level.DEBUG,
          "Remote subscription refused a signal: " + RemoteWire.itemError(item));
      return;
    }
    Cached cached;
    try {
      cached = cached(local, item);
    } catch (Failure failure) {
      LOG.log(System.Logger.Level.DEBUG, "Remote value not readable", failure);
      return;
    }
    // The cache takes the value even for an unwatched signal; only watched ones become events.
    cache.put(local, cached);
    if (refs.containsKey(local)) {
      events.add(result(local, cached, RemoteWire.freshness(item), ++sequence));
    }
  }

  /** Start the log over and tell every attached watcher to resync, detaching it. */
  private void resync(List<Runnable> tasks) {
    // For example, at sequence 70 this sets `resyncAt` and `sequence` to 71; cursor 70 then
    // resyncs, while cursor 71 is contiguous over the empty log.
    resyncAt = ++sequence;
    log.clear();
    SignalProvider.Cursor current =
        new SignalProvider.Cursor(provider.id(), epoch, BigInteger.valueOf(sequence));
    for (Subscription sub : subscriptions.values()) {
      SignalProvider.Listener target = sub.listener;
      // Detached so no further batch reaches a watcher that has been told to resync.
      sub.listener = null;
      if (target != null) {
        tasks.add(() -> target.resync(current));
      }
    }
  }

  /** Append to the log and hand each attached subscription only its own events. */
  private void append(List<SignalProvider.ReadResult> events, List<Runnable> tasks) {
    for (SignalProvider.ReadResult event : events) {
      log.addLast(new Event(event.sample().origin().sequence().longValue(), event));
      // The 8193rd entry evicts the oldest, which turns cursors behind it into resyncs.
      if (log.size() > LOG_CAPACITY) {
        log.removeFirst();
      }
    }
    if (events.isEmpty()) {
      return;
    }
    for (Subscription sub : subscriptions.values()) {
      SignalProvider.Listener target = sub.listener;
      if (target == null) {
        continue;
      }
      List<SignalProvider.ReadResult> mine = new ArrayList<>();
      for (SignalProvider.ReadResult event : events) {
        if (sub.signals.contains(event.id().signalId())) {
          mine.add(event);
        }
      }
      // Pages of 256 match what `attach` replays; 600 matching events go out as 256, 256 and 88.
      for (int from = 0; from < mine.size(); from += 256) {
        List<SignalProvider.ReadResult> chunk =
            List.copyOf(mine.subList(from, Math.min(mine.size(), from + 256)));
        // Each chunk's cursor is the sequence of its last event.
        SignalProvider.Cursor cursor =
            new SignalProvider.Cursor(
                provider.id(), epoch, chunk.getLast().sample().origin().sequence());
        SignalProvider.Batch batch =
            new SignalProvider.Batch(chunk, cursor, SignalProvider.Delivery.CONTIGUOUS);
        tasks.add(() -> target.batch(batch));
      }
    }
  }

  private void ended(StreamListener source, NetworkException error) {
    // Ownership is checked under the lock, but `linkDown` and `sync` must run without it.
    synchronized (lock) {
      if (source != listener) {
        return;
      }
    }
    // A clean end is not a lost link.
    if (error == null) {
      return;
    }
    linkDown();
    // Reopen at once if the link is still up; otherwise the next reconnect does.
    if (calls.connected(provider.linkId())) {
      background.execute(this::sync);
    }
  }

  private void run(List<Runnable> tasks) {
    for (Runnable task : tasks) {
      // Each task goes to `delivery` in the order collected.
      delivery.execute(task);
    }
  }

  /** The gateway pushes values into this and does not care who is listening. */
  private final class StreamListener implements PeerChannel.StreamListener {
    /** Gateway epoch observed by this stream. Used only if an event omits the field. */
    long epoch;

    /** True until the first event of a stream that replaced an earlier one. */
    boolean resync;

    @Override
    public void event(long seq, JsonNode value) {
      // The gateway's own sequence number is not used; `received` numbers changes itself.
      received(this, value);
    }

    @Override
    public void end(NetworkException error) {
      ended(this, error);
    }
  }

  @Override
  public void close() {
    PeerChannel.Stream current;
    AutoCloseable handle;
    synchronized (lock) {
      closed = true;
      current = stream;
      stream = null;
      listener = null;
      handle = stateHandle;
      stateHandle = null;
      subscriptions.clear();
      refs.clear();
    }
    if (current != null) {
      closeQuietly(current);
    }
    if (handle != null) {
      closeQuietly(handle);
    }
  }

  /** Close, logging rather than throwing any failure. */
  private static void closeQuietly(AutoCloseable closeable) {
    try {
      closeable.close();
    } catch (Exception ex) {
      LOG.log(System.Logger.Level.DEBUG, "Remote stream close failed", ex);
    }
  }
}
