/*
 * Exposes one tag namespace as a signal provider. Session, browse, read, poll and subscription
 * calls go straight to the wrapped memory provider. Alongside them, this class records the signal
 * ids of each subscription per session, and reports +1 to the Subscribers callback on subscribe
 * and -1 on unsubscribe or session close. Sessions must be opened through this class to be
 * tracked; subscriptions on other sessions reach memory but are never reported. Folder browsing is
 * served from a volatile FolderIndex that callers replace whole, and writes are bounded and
 * session-checked before going to the Writer.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.signals.MemorySignalProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The Signals facet of one tag namespace provider. It delegates the value/read model to a
 * {@link MemorySignalProvider}, serves folder browsing from a replaceable folder index, and hands
 * writes to a {@link Writer}.
 */
public final class TagSignalProvider implements SignalProvider {
    /** Notified with +1 or -1 as a subscription over the given signals is tracked or released. */
    interface Subscribers { Subscribers NONE = (signals, leasedSession, direction) -> {};
        /**
         * The leasedSession flag is the one captured for the session when it was opened; it is not
         * re-evaluated per call.
         */
        void changed(Collection<UUID> signals, boolean leasedSession, int direction); }
    private final MemorySignalProvider memory;
    private final Writer writer;
    private final Subscribers subscribers;
    private final Predicate<UUID> leasedSession;
    /**
     * Per-session tracking state: the lease flag fixed at open time, and the signal ids of each
     * subscription keyed by subscription id. The map is a plain HashMap, so every access
     * synchronizes on the Tracked instance.
     */
    private static final class Tracked { final boolean leasedSession;
        final Map<UUID, List<UUID>> subscriptions = new HashMap<>();
        Tracked(boolean leasedSession) { this.leasedSession = leasedSession; } }
    /** Exact folder children for one namespace revision; updates replace the whole index. */
    record FolderIndex(UUID revision, Map<String, List<Node>> children) {
        /**
         * A fresh random revision makes cursors issued against any earlier index fail the scope
         * check. Only the root key is present, with no children, so browsing the root returns an
         * empty page and any other folder is NOT_FOUND.
         */
        static FolderIndex empty() { return new FolderIndex(UUID.randomUUID(),
            Map.of("", List.of())); } }
    private final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();
    /**
     * Volatile so a replacement index is seen by browsing threads without locking; readers take
     * one snapshot per call.
     */
    private volatile FolderIndex index = FolderIndex.empty();

    /** Sends no subscriber notifications and treats every actor as leasing. */
    TagSignalProvider(MemorySignalProvider memory, Writer writer) {
        this(memory, writer, Subscribers.NONE, actor -> true);
    }

    TagSignalProvider(MemorySignalProvider memory, Writer writer, Subscribers subscribers,
            Predicate<UUID> leasedSession) {
        this.memory = Objects.requireNonNull(memory); this.writer = Objects.requireNonNull(writer);
        this.subscribers = Objects.requireNonNull(subscribers);
        this.leasedSession = Objects.requireNonNull(leasedSession); }

    public UUID providerId() { return memory.definition().resourceId(); }
    MemorySignalProvider memory() { return memory; }
    FolderIndex index() { return index; }
    void index(FolderIndex replacement) { this.index = replacement; }

    /**
     * The lease predicate is tested once here, against the opening actor, and that result is
     * reused for every notification on this session.
     */
    UUID open(Invocation invocation) {
        UUID session = memory.open(invocation, memory.definition());
        tracked.put(session, new Tracked(leasedSession.test(invocation.actorId())));
        return session; }
    /**
     * Does nothing when the session was not opened through this provider or memory returned no
     * subscription id. The callback runs after the lock is released.
     */
    private void track(UUID session, UUID subscription, List<SignalId> signals) {
        Tracked context = tracked.get(session); if (context == null || subscription == null) return;
        List<UUID> ids = new ArrayList<>(signals.size());
        for (SignalId signal : signals) ids.add(signal.signalId());
        synchronized (context) { if (tracked.get(session) != context) return;
            context.subscriptions.put(subscription, ids); }
        subscribers.changed(ids, context.leasedSession, 1); }
    /**
     * Only a subscription that is still recorded is reported, so a repeated unsubscribe sends -1
     * once.
     */
    private void untrack(UUID session, UUID subscription) {
        Tracked context = tracked.get(session); if (context == null) return; List<UUID> ids;
        synchronized (context) { ids = context.subscriptions.remove(subscription); }
        if (ids != null) subscribers.changed(ids, context.leasedSession, -1); }
    /**
     * Removing the session first means later track calls for it find nothing. Ids are copied and
     * cleared under the lock, and -1 is reported for each subscription outside it.
     */
    private void untrackSession(UUID session) {
        Tracked context = tracked.remove(session); if (context == null) return;
        List<List<UUID>> all;
        synchronized (context) { all = new ArrayList<>(context.subscriptions.values());
            context.subscriptions.clear(); }
        for (List<UUID> ids : all) subscribers.changed(ids, context.leasedSession, -1); }

    @Override public UUID open(Invocation invocation, SignalProvider.Provider selected) {
        // Only this provider's own resource id is accepted; any other selection is NOT_FOUND.
        if (!selected.resourceId().equals(providerId())) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown tag provider"); }
        return open(invocation); }
    @Override public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        return memory.browse(invocation, session, cursor, limit); }
    @Override public List<ReadResult> read(Invocation invocation, UUID session, List<SignalId> signals) {
        return memory.read(invocation, session, signals); }
    @Override public Snapshot snapshotSubscribe(Invocation invocation, UUID session,
            List<SignalId> signals, int capacity) {
        Snapshot snapshot = memory.snapshotSubscribe(invocation, session, signals, capacity);
        track(session, snapshot.subscription(), signals); return snapshot; }
    @Override public Resume resume(Invocation invocation, UUID session, List<SignalId> signals,
            Cursor after, int capacity) {
        Resume resumed = memory.resume(invocation, session, signals, after, capacity);
        track(session, resumed.subscription(), signals); return resumed; }
    @Override public Batch poll(Invocation invocation, UUID session, UUID subscription,
            Cursor after, int maximum) { return memory.poll(invocation, session, subscription, after, maximum); }
    @Override public AutoCloseable attach(Invocation invocation, UUID session, UUID subscription,
            Cursor after, Listener listener) { return memory.attach(invocation, session, subscription, after, listener); }
    @Override public void unsubscribe(UUID session, UUID subscription) {
        memory.unsubscribe(session, subscription); untrack(session, subscription); }
    @Override public void close(UUID session) {
        memory.close(session); untrackSession(session); }
    @Override public void close() {
        // Keys are copied first because untrackSession removes entries from the map while the loop
        // runs.
        memory.close(); for (UUID session : List.copyOf(tracked.keySet())) untrackSession(session); }

    @Override public NodePage browseFolder(Invocation invocation, UUID session, String folderPath,
            String cursor, int limit) {
        // The limit is bounded to 256 and the session is checked before the index is read.
        SignalProvider.bound(limit, SignalProvider.MAX_PAGE); memory.checkSession(invocation, session);
        // The index is read once so the folder lookup, the children and the cursor scope all use
        // the same revision.
        FolderIndex current = index; String folder = Names.normalize(folderPath == null ? "" : folderPath);
        List<Node> children = current.children().get(folder);
        if (children == null) throw new Failure(Failure.Code.NOT_FOUND, "Folder not found");
        // Cursors are this scope plus the next start offset. For example, 100 children with limit
        // 40 give pages 0–39 and 40–79, each with cursor scope+"40" then scope+"80", and a last
        // page 80–99 with a null cursor.
        String scope = session + ":" + current.revision() + ":" + Integer.toHexString(folder.hashCode()) + ":";
        int start = 0; if (cursor != null) {
            // The length cap is checked before parsing. A prefix mismatch means the session, the
            // index revision or the folder differs from the one that issued the cursor.
            if (cursor.length() > 160 || !cursor.startsWith(scope)) throw new Failure(
                    Failure.Code.CONFLICT, "Browse session, folder or namespace changed");
            try { start = Integer.parseInt(cursor.substring(scope.length())); }
            catch (NumberFormatException exception) { throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION, "Malformed browse cursor"); }
            // A cursor must point at an existing child; an offset equal to the size is rejected,
            // because the last page never issues one.
            if (start < 0 || start >= children.size()) throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION, "Browse cursor outside folder");
        } int end = Math.min(children.size(), start + limit);
        return new NodePage(new ArrayList<>(children.subList(start, end)),
                end < children.size() ? scope + end : null, current.revision()); }

    @Override public List<WriteResult> write(Invocation invocation, UUID session, List<WriteRequest> writes) {
        // The requests are copied before the 256 bound is applied, so the count checked is the
        // count handed to the Writer.
        List<WriteRequest> requests = List.copyOf(writes); SignalProvider.bound(requests.size(), 256);
        memory.checkSession(invocation, session); return writer.write(this, invocation, requests); }

    /** Performs the writes accepted by this provider. */
    interface Writer { List<WriteResult> write(TagSignalProvider provider, Invocation invocation,
            List<WriteRequest> writes); }
}
