/*
 * Tracks, in memory, which clients have a resource open and whether they are editing. heartbeat
 * checks the client id and reads the revision. Then, under the object lock, it drops expired
 * entries for the resource, admits the client if it is new, refreshes its entry and returns
 * everyone else. leave removes one entry. All map state and the entries counter are guarded by
 * synchronizing on this, and entries is kept equal to the number of entries summed over the
 * per-resource maps.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/** Cooperative editor presence: who has which resource open, kept in memory. */
final class EditorPresence {

  /** After this silence a reader stops being counted. */
  static final Duration EXPIRY = Duration.ofSeconds(45);

  /** Most readers on one resource. */
  static final int MAX_PER_RESOURCE = 20;

  /** Total cap across every resource. */
  static final int MAX_ENTRIES = 10_000;

  /**
   * Client ids must be 1 to 64 letters, digits, hyphens or underscores; anything else is rejected
   * before any state is touched.
   */
  private static final Pattern CLIENT_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

  /** One client. The same user with two client ids is two readers. */
  private record Key(UUID userId, String clientId) {}

  private static final class Entry {
    final Caller caller;
    final Instant since;
    /**
     * since is fixed when the client is admitted, while editing and lastSeen are rewritten by
     * every beat.
     */
    volatile boolean editing;
    volatile Instant lastSeen;

    Entry(Caller caller, Instant since) {
      this.caller = caller;
      this.since = since;
      this.lastSeen = since;
    }
  }

  /** The user making the request. */
  record Caller(UUID userId, String username, String displayName) {
    Caller {
      Objects.requireNonNull(userId);
      Objects.requireNonNull(username);
    }
  }

  /** Another reader, never the caller themself. */
  record Other(String username, String displayName, boolean editing, Instant since,
      Instant lastSeen) {
  }

  record Snapshot(String revision, List<Other> others) {
  }

  /** Reads the current revision; called only after the client id is checked. */
  @FunctionalInterface
  interface HeadReader {

    String head();
  }

  private final Clock clock;
  /**
   * Resource id to its live readers, keyed per user and client pair; purge creates the inner map
   * on first use.
   */
  private final Map<UUID, Map<Key, Entry>> resources = new HashMap<>();
  /**
   * Running count of entries across all resources, adjusted by admit, purge and leave and compared
   * against MAX_ENTRIES.
   */
  private int entries;

  EditorPresence(Clock clock) {
    this.clock = Objects.requireNonNull(clock);
  }

  /**
   * Registers one beat and returns the other readers together with the current revision.
   *
   * <p>One entry per client key, a cap per resource and a cap in total.
   */
  Snapshot heartbeat(Caller caller, UUID resource, String clientId, boolean editing,
      HeadReader head) {
    requireClient(clientId);
    // The revision is read outside the lock, so a slow HeadReader does not hold up other clients'
    // beats.
    String revision = head.head();
    Key key = new Key(caller.userId(), clientId);
    synchronized (this) {
      Instant now = clock.instant();
      // Expired readers are removed first, so they neither count toward the caps nor appear in the
      // returned snapshot.
      Map<Key, Entry> present = purge(resource, now);
      Entry entry = present.get(key);
      if (entry == null) {
        entry = admit(present, key, caller, now);
        resources.putIfAbsent(resource, present);
      }
      entry.editing = editing;
      entry.lastSeen = now;
      return new Snapshot(revision, others(present, key));
    }
  }

  /** Removes one reader; never creates presence for the resource. */
  void leave(Caller caller, UUID resource, String clientId, HeadReader head) {
    requireClient(clientId);
    // The revision is read and discarded; as in heartbeat, this runs only after the id check and
    // outside the lock.
    head.head();
    synchronized (this) {
      Map<Key, Entry> present = resources.get(resource);
      if (present == null) {
        return;
      }
      if (present.remove(new Key(caller.userId(), clientId)) != null) {
        entries--;
      }
      if (present.isEmpty()) {
        resources.remove(resource);
      }
    }
  }

  synchronized int size() {
    return entries;
  }

  private Entry admit(Map<Key, Entry> present, Key key, Caller caller, Instant now) {
    // The check runs against the already purged map, so with 20 live readers a 21st client fails
    // until one of them leaves or expires.
    if (present.size() >= MAX_PER_RESOURCE) {
      throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many editors on this resource");
    }
    // Only when the global cap is reached does it sweep every resource, then check again; the
    // failure is raised only if live entries still fill all 10,000 slots.
    if (entries >= MAX_ENTRIES) {
      purgeAll(now);
    }
    if (entries >= MAX_ENTRIES) {
      throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many open editors");
    }
    Entry entry = new Entry(caller, now);
    present.put(key, entry);
    entries++;
    return entry;
  }

  private Map<Key, Entry> purge(UUID resource, Instant now) {
    Map<Key, Entry> present = resources.computeIfAbsent(resource, id -> new HashMap<>());
    ArrayList<Key> expired = new ArrayList<>();
    // Expired keys are collected first and removed afterwards, because removing through the map
    // while iterating its entry set would throw ConcurrentModificationException.
    for (Map.Entry<Key, Entry> e : present.entrySet()) {
      if (isExpired(e.getValue(), now)) {
        expired.add(e.getKey());
      }
    }
    for (Key key : expired) {
      present.remove(key);
    }
    entries -= expired.size();
    return present;
  }

  private void purgeAll(Instant now) {
    for (UUID resource : new ArrayList<>(resources.keySet())) {
      Map<Key, Entry> present = purge(resource, now);
      if (present.isEmpty()) {
        resources.remove(resource);
      }
    }
  }

  private static boolean isExpired(Entry entry, Instant now) {
    // An entry expires at exactly 45 seconds: last seen at 10:00:00, it is still live at 10:00:44
    // and expired at 10:00:45.
    return !entry.lastSeen.plus(EXPIRY).isAfter(now);
  }

  private static List<Other> others(Map<Key, Entry> present, Key self) {
    ArrayList<Other> others = new ArrayList<>();
    for (Map.Entry<Key, Entry> e : present.entrySet()) {
      // Only the exact user and client pair is skipped, so the same user on another client id is
      // listed.
      if (e.getKey().equals(self)) {
        continue;
      }
      Entry entry = e.getValue();
      others.add(new Other(entry.caller.username(), entry.caller.displayName(), entry.editing,
          entry.since, entry.lastSeen));
    }
    // Earliest arrivals come first; readers admitted at the same instant are ordered by username.
    others.sort(Comparator.comparing(Other::since).thenComparing(Other::username));
    return others;
  }

  private static void requireClient(String clientId) {
    if (clientId == null || !CLIENT_ID.matcher(clientId).matches()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION,
          "clientId must be 1 to 64 letters, digits, - or _");
    }
  }
}
