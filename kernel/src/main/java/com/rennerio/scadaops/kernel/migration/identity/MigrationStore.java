/*
 * Persistence contract for migration sessions and all state that depends on them, plus an
 * in-memory implementation. Every collection is keyed by session id. Identities and choices are
 * also keyed by scope joined to a key, so saving the same scope and key again replaces the entry.
 * Deleting a session drops all of its dependent state at once. Memory synchronizes every method on
 * the instance and returns immutable copies.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Migration-session state: sessions, identity mappings, pending plans, reports,
 * operator choices and the apply history.
 */
public interface MigrationStore {

    /** The most recent import plan held for a session, with its confirmation digest. */
    record Pending(String requestJson, String planDigest) {
    }

    /** A recorded operator decision for one conflicting source path. */
    record Choice(UUID sessionId, String scope, String key, String choice,
                  String name, UUID existingId, Instant decidedAt) {
    }

    /** One recorded history entry. */
    record HistoryEntry(UUID id, UUID sessionId, String action, Instant at,
                        UUID actorId, String importKind, String planDigest, String outcome,
                        String countsJson, int items, String reason) {
    }

    /**
     * In Memory, sessions come back newest created first.
     */
    List<MigrationSession> sessions();

    Optional<MigrationSession> session(UUID id);

    /**
     * Replaces any session stored under the same id.
     */
    void save(MigrationSession session);

    /**
     * In Memory this also removes the identities, pending plan, report, choices and history of the
     * session.
     */
    void delete(UUID sessionId);

    /** The identity mapping recorded for a session; empty when it has none. */
    List<Identity> identities(UUID sessionId);

    /** Record (create or replace) identity mappings for a session. */
    void saveIdentities(UUID sessionId, List<Identity> identities);

    /** Hold the planned request and its confirmation for the apply that follows. */
    void savePending(UUID sessionId, Pending pending);

    /**
     * Only the latest pending plan per session is held, because savePending overwrites it.
     */
    Optional<Pending> pending(UUID sessionId);

    /** The last report emitted for the session. */
    void saveReport(UUID sessionId, String reportJson);

    /**
     * Empty when no report has been saved for the session.
     */
    Optional<String> report(UUID sessionId);

    /** Forget the identity mappings under the given keys in a scope. */
    void removeIdentities(UUID sessionId, String scope, List<String> keys);

    /** Recorded operator decisions. */
    List<Choice> choices(UUID sessionId);

    void saveChoice(Choice choice);

    /**
     * Returns whether a stored choice was actually removed.
     */
    boolean deleteChoice(UUID sessionId, String scope, String key);

    /** The history, newest first. */
    List<HistoryEntry> history(UUID sessionId);

    /**
     * Beyond HISTORY_KEPT entries per session, the oldest are dropped.
     */
    void saveHistory(HistoryEntry entry);

    /** An in-memory store. */
    static MigrationStore memory() {
        // Each call returns a new, independent store with no shared state.
        return new Memory();
    }

    /** How many history entries are kept per session; past it the oldest are dropped. */
    int HISTORY_KEPT = 200;

    /**
     * LinkedHashMap keeps insertion order, so identities and choices come back in first-saved
     * order, and replacing a value keeps its original position.
     */
    final class Memory implements MigrationStore {
        private final Map<UUID, MigrationSession> sessions = new LinkedHashMap<>();
        private final Map<UUID, Map<String, Identity>> identities = new LinkedHashMap<>();
        private final Map<UUID, Pending> pending = new LinkedHashMap<>();
        private final Map<UUID, String> reports = new LinkedHashMap<>();
        private final Map<UUID, Map<String, Choice>> choices = new LinkedHashMap<>();
        private final Map<UUID, List<HistoryEntry>> history = new LinkedHashMap<>();

        @Override
        public synchronized List<MigrationSession> sessions() {
            List<MigrationSession> all = new ArrayList<>(sessions.values());
            // Reversed comparator: the latest createdAt comes first.
            all.sort(Comparator.comparing(MigrationSession::createdAt).reversed());
            return List.copyOf(all);
        }

        @Override
        public synchronized Optional<MigrationSession> session(UUID id) {
            return Optional.ofNullable(sessions.get(id));
        }

        @Override
        public synchronized void save(MigrationSession session) {
            sessions.put(session.id(), session);
        }

        @Override
        public synchronized void delete(UUID sessionId) {
            sessions.remove(sessionId);
            identities.remove(sessionId);
            pending.remove(sessionId);
            reports.remove(sessionId);
            choices.remove(sessionId);
            history.remove(sessionId);
        }

        @Override
        public synchronized List<Identity> identities(UUID sessionId) {
            // An unknown session yields an empty list instead of null.
            return List.copyOf(identities.getOrDefault(sessionId, Map.of()).values());
        }

        @Override
        public synchronized void saveIdentities(UUID sessionId, List<Identity> list) {
            // The per-session map is created on the first save.
            Map<String, Identity> map = identities.computeIfAbsent(sessionId, k -> new LinkedHashMap<>());
            for (Identity identity : list) {
                // For scope "s" and key "FOLDER:a" the entry is stored as "s|FOLDER:a", so the
                // same source in another scope is a separate entry.
                map.put(identity.scope() + "|" + identity.key(), identity);
            }
        }

        @Override
        public synchronized void savePending(UUID sessionId, Pending value) {
            pending.put(sessionId, value);
        }

        @Override
        public synchronized Optional<Pending> pending(UUID sessionId) {
            return Optional.ofNullable(pending.get(sessionId));
        }

        @Override
        public synchronized void saveReport(UUID sessionId, String reportJson) {
            reports.put(sessionId, reportJson);
        }

        @Override
        public synchronized Optional<String> report(UUID sessionId) {
            return Optional.ofNullable(reports.get(sessionId));
        }

        @Override
        public synchronized void removeIdentities(UUID sessionId, String scope, List<String> keys) {
            // An unknown session is a no-op, and keys that are not present are ignored.
            Map<String, Identity> map = identities.get(sessionId);
            if (map == null) {
                return;
            }
            for (String key : keys) {
                map.remove(scope + "|" + key);
            }
        }

        @Override
        public synchronized List<Choice> choices(UUID sessionId) {
            return List.copyOf(choices.getOrDefault(sessionId, Map.of()).values());
        }

        @Override
        public synchronized void saveChoice(Choice choice) {
            Map<String, Choice> map = choices.computeIfAbsent(choice.sessionId(), k -> new LinkedHashMap<>());
            // Uses the same composite form as identities, so a new decision for the same scope and
            // key replaces the earlier one.
            map.put(choice.scope() + "|" + choice.key(), choice);
        }

        @Override
        public synchronized boolean deleteChoice(UUID sessionId, String scope, String key) {
            Map<String, Choice> map = choices.get(sessionId);
            // False when the session has no choices or the key is absent.
            return map != null && map.remove(scope + "|" + key) != null;
        }

        @Override
        public synchronized List<HistoryEntry> history(UUID sessionId) {
            // Entries are stored oldest first and reversed here to return newest first.
            List<HistoryEntry> all = new ArrayList<>(history.getOrDefault(sessionId, List.of()));
            Collections.reverse(all);
            return List.copyOf(all);
        }

        @Override
        public synchronized void saveHistory(HistoryEntry entry) {
            List<HistoryEntry> list = history.computeIfAbsent(entry.sessionId(), k -> new ArrayList<>());
            list.add(entry);
            // With 200 entries stored, saving a 201st removes the first one. The loop keeps the
            // list at HISTORY_KEPT.
            while (list.size() > HISTORY_KEPT) {
                list.removeFirst();
            }
        }
    }
}
