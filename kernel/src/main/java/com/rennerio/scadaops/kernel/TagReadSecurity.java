/*
 * Decides which tags a caller may read, given tag descriptors from a server-supplied Catalog and
 * role-id sets from a Roles lookup. The static mayRead and restricted apply one tag's own grant. A
 * Reader, made once per request, fetches the actor's roles once and caches per-signal verdicts. It
 * describes tags in batches of up to 1000 and, for ids the catalog never described, falls back to
 * an editor role or the catalog's remote flag. It also walks folder trees under a shared node
 * budget to find folders with no readable tag. Catalog failures that mean "no catalog" become
 * empty answers, and any other failure propagates.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The read grant over stored tag metadata.
 *
 * A tag's read permissions live with the tag. A tag is hidden only when it
 * carries its own read grant and the caller holds none of those roles.
 *
 * Roles travel as role-id strings so this stays independent of identity beans;
 * the server supplies a catalog and a role lookup.
 */
public final class TagReadSecurity {

    private static final System.Logger LOG = System.getLogger(TagReadSecurity.class.getName());

    /** The most namespace nodes one reader walks across all folders. */
    public static final int MAX_FOLDER_SCAN = 10000;
    /** The size of the first page of a folder walk. */
    static final int FIRST_PAGE = 20;

    /** The bulk describe a catalog can answer. */
    public interface Catalog {
        /**
         * A Reader calls this with at most 1000 distinct ids at a time. Ids missing from the
         * result get no verdict from a grant and fall back to the editor and remote rules in
         * learn.
         */
        List<SignalDescriptor> describe(List<UUID> signalIds);
        /**
         * Called with chunks of at most 1000 distinct paths; a path missing from the returned map
         * is never counted as denied.
         */
        Map<String, SignalDescriptor> resolve(UUID modelId, Collection<String> paths);

        /**
         * Whether the catalog knows this signal as a remote one, which then needs
         * no local grant. False by default.
         */
        default boolean remote(UUID signalId) { return false; }

        /**
         * Pages the namespace nodes matching the query. Unsupported by default;
         * callers then fall back to per-tag checks alone.
         */
        default com.rennerio.scadaops.sdk.models.NamespacePage search(
                com.rennerio.scadaops.sdk.models.NamespaceQuery query) {
            // UNSUPPORTED is one of the codes absent accepts, so descendants turns this into null
            // and onlyDenied keeps the folder visible.
            throw new Failure(Failure.Code.UNSUPPORTED, "Namespace search is not supported");
        }
    }

    @FunctionalInterface
    public interface Roles {
        /**
         * A Reader calls this at most once and keeps an immutable copy of the result.
         */
        Set<String> of(UUID userId);
    }

    /**
     * Describes and resolves nothing, and reports every signal as remote, so every id a Reader
     * learns is readable and no path is denied. Folder walks hit the unsupported search default
     * and keep every folder.
     */
    public static final TagReadSecurity OPEN = new TagReadSecurity(new Catalog() {
        @Override public List<SignalDescriptor> describe(List<UUID> signalIds) { return List.of(); }
        @Override public Map<String, SignalDescriptor> resolve(UUID modelId, Collection<String> paths) { return Map.of(); }
        @Override public boolean remote(UUID signalId) { return true; }
    }, actor -> Set.of());

    private final Catalog catalog;
    private final Roles roles;

    public TagReadSecurity(Catalog catalog, Roles roles) {
        this.catalog = catalog;
        this.roles = roles;
    }

    /** A per-request reader: roles are fetched at most once. */
    public Reader reader(Invocation invocation) {
        // Each Reader has its own role, verdict and scan-budget state; nothing is shared between
        // readers.
        return new Reader(invocation.actorId());
    }

    /** A per-request reader for an actor id. */
    public Reader reader(UUID actorId) {
        return new Reader(actorId);
    }

    /**
     * Whether a caller holding {@code roles} may read the tag. The tag's own
     * rule governs; absent one, the tag is open to whoever can reach it.
     */
    public static boolean mayRead(SignalDescriptor tag, Set<String> roles) {
        // A tag with no security object is readable by anyone; otherwise the answer comes entirely
        // from the grant's own mayRead.
        SignalDescriptor.Security security = tag.security();
        return security == null || security.mayRead(roles);
    }

    /**
     * Whether the tag carries a read grant at all. A tag with no read roles is
     * open; {@link #mayRead} and this must agree, so they read the same grant.
     */
    public static boolean restricted(SignalDescriptor tag) {
        SignalDescriptor.Security security = tag.security();
        // A security object with an empty read-role set counts as open even if its mayRead would
        // refuse, which is why Reader.mayRead tests this before asking the grant.
        return security != null && !security.readRoles().isEmpty();
    }

    /** Resolves an actor's roles a single time, shared by every lookup that asks. */
    public final class Reader {

        private final UUID actor;
        /** Serialises a request that fans out over pages: roles are fetched once, whole. */
        private final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
        /**
         * Null until roles() first runs, then fixed for the life of the Reader.
         */
        private Set<String> held;
        /** Readability verdicts already learned, per signal. */
        private final Map<UUID, Boolean> readable = new HashMap<>();
        /** The tags this reader has actually had described by the catalog. */
        private final java.util.Set<UUID> described = new java.util.HashSet<>();
        /** Whether a catalog call found no catalog to answer it. */
        private volatile boolean catalogAbsent;
        /**
         * Nodes charged so far across every withoutReadable call on this Reader; it is never
         * reset.
         */
        private int scanned;

        private Reader(UUID actor) {
            this.actor = actor;
        }

        /** Whether the catalog refused this reader, leaving its tags undescribed. */
        public boolean catalogAbsent() {
            return catalogAbsent;
        }

        /** The catalog's descriptors, empty where no catalog answers. */
        private List<SignalDescriptor> describe(List<UUID> ids) {
            // A null result means describeOrNull saw one of the "no catalog" failure codes; the
            // flag records that and callers see an empty list.
            List<SignalDescriptor> described = describeOrNull(ids);
            if (described == null) catalogAbsent = true;
            return described == null ? List.of() : described;
        }

        private Map<String, SignalDescriptor> resolve(UUID modelId, List<String> paths) {
            Map<String, SignalDescriptor> resolved = resolveOrNull(modelId, paths);
            if (resolved == null) catalogAbsent = true;
            return resolved == null ? Map.of() : resolved;
        }

        /**
         * The lock is reentrant, so methods that already hold it can call this while the roles are
         * loaded once.
         */
        public Set<String> roles() {
            lock.lock();
            try {
                if (held == null) held = Set.copyOf(roles.of(actor));
                return held;
            } finally {
                lock.unlock();
            }
        }

        /** The one grant rule every reader obeys. */
        public boolean mayRead(SignalDescriptor tag) {
            // An unrestricted tag is readable without fetching roles at all.
            return !restricted(tag) || TagReadSecurity.mayRead(tag, roles());
        }

        /**
         * For each described tag of the batch that the caller may not read,
         * whether the caller may write it.
         */
        public Map<UUID, Boolean> writableUnread(Collection<UUID> signalIds) {
            // True where writableUnreadTypes found a type, false where it mapped the id to null.
            Map<UUID, Boolean> masked = new HashMap<>();
            for (Map.Entry<UUID, TypedValue.Kind> entry : writableUnreadTypes(signalIds).entrySet()) {
                masked.put(entry.getKey(), entry.getValue() != null);
            }
            return masked;
        }

        /**
         * The described tags of a batch that the caller may not read, mapped to
         * their data type where the caller may write them and to null otherwise.
         */
        public Map<UUID, TypedValue.Kind> writableUnreadTypes(Collection<UUID> signalIds) {
            lock.lock();
            try {
                Map<UUID, TypedValue.Kind> unread = new HashMap<>();
                // Duplicates are removed while order is kept. For example, 2500 distinct ids are
                // described in three catalog calls of 1000, 1000 and 500.
                java.util.List<UUID> ids = List.copyOf(new LinkedHashSet<>(signalIds));
                for (int from = 0; from < ids.size(); from += 1000) {
                    for (SignalDescriptor tag : describe(
                            ids.subList(from, Math.min(ids.size(), from + 1000)))) {
                        if (mayRead(tag)) continue;
                        // tag.security() cannot be null here, because mayRead returned false only
                        // for a restricted tag. A type is reported only when the tag is writable
                        // and enabled, has write roles, and the caller holds one of them.
                        unread.put(tag.signalId(), tag.writable() && tag.enabled()
                                && !tag.security().writeRoles().isEmpty()
                                && tag.security().mayWrite(roles()) ? tag.type() : null);
                    }
                }
                return unread;
            } finally {
                lock.unlock();
            }
        }

        /**
         * The subset of ids this reader may not read, describing only the tags
         * not yet known.
         */
        public Set<UUID> denied(Collection<UUID> ids) {
            lock.lock();
            try {
                List<UUID> unknown = new ArrayList<>();
                // Only ids without a cached verdict are described, and each one once, so repeated
                // calls on the same Reader do no further catalog work for known tags.
                for (UUID id : new LinkedHashSet<>(ids)) if (!readable.containsKey(id)) unknown.add(id);
                learn(unknown);
                Set<UUID> denied = new HashSet<>();
                // After learn every id has a verdict, so the false default matters only as a
                // guard. Duplicate ids in the input collapse into the result set.
                for (UUID id : ids) if (!readable.getOrDefault(id, false)) denied.add(id);
                return denied;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Like {@link #denied}, but only among the tags the catalog has
         * described; ids it never described are left out.
         */
        public Set<UUID> deniedKnown(Collection<UUID> ids) {
            lock.lock();
            try {
                List<UUID> unknown = new ArrayList<>();
                for (UUID id : new LinkedHashSet<>(ids)) if (!readable.containsKey(id)) unknown.add(id);
                learn(unknown);
                Set<UUID> denied = new HashSet<>();
                for (UUID id : ids) {
                    // Ids whose verdict came from the editor/remote fallback are not in described,
                    // so they are left out here even when that verdict is false.
                    if (described.contains(id) && !readable.getOrDefault(id, false)) denied.add(id);
                }
                return denied;
            } finally {
                lock.unlock();
            }
        }

        public boolean mayRead(UUID signalId) {
            // Describes at most one tag and reuses and extends the shared verdict cache.
            return denied(List.of(signalId)).isEmpty();
        }

        /** The paths among those this reader may not read, resolved through the catalog. */
        public Set<String> deniedPaths(UUID modelId, Collection<String> paths) {
            // Unlike denied, this takes no lock and stores no verdict, so each call resolves its
            // paths again. Only the role set is cached.
            java.util.List<String> pending = List.copyOf(new LinkedHashSet<>(paths));
            Set<String> denied = new HashSet<>();
            for (int from = 0; from < pending.size(); from += 1000) {
                java.util.List<String> chunk = pending.subList(from, Math.min(pending.size(), from + 1000));
                // Only paths the catalog resolved can be denied; an unresolved path never appears
                // in the result.
                resolve(modelId, chunk).forEach((path, tag) -> {
                    if (!mayRead(tag)) denied.add(path);
                });
            }
            return denied;
        }

        /**
         * The folders whose descendant tags the caller may read none of. A
         * folder with any readable tag stays, as does any folder left unwalked
         * once the scan budget is spent.
         */
        public Set<String> withoutReadable(UUID modelId, Collection<String> folders) {
            lock.lock();
            try {
                Set<String> dead = new HashSet<>();
                for (String folder : new LinkedHashSet<>(folders)) {
                    // The scan budget is shared across folders; past the cap no
                    // further folder is walked.
                    if (scanned >= MAX_FOLDER_SCAN) return dead;
                    // A folder counts as dead only when onlyDenied proves it; every other outcome
                    // keeps the folder.
                    if (onlyDenied(modelId, folder)) dead.add(folder);
                }
                return dead;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns true only when every page of signal nodes is fully denied and at least one node
         * was seen. A folder with no signals at all therefore stays visible.
         */
        private boolean onlyDenied(java.util.UUID modelId, String folder) {
            boolean tagged = false;
            String cursor = null;
            int pageSize = FIRST_PAGE;
            do {
                com.rennerio.scadaops.sdk.models.NamespacePage page =
                        descendants(modelId, folder, cursor, pageSize);
                if (page == null) return false; // the catalog shrugged; hide nothing unasked
                // Every page charges the budget, an empty one too. A total that
                // crosses the cap decides nothing: the walk is abandoned and the
                // folder shown.
                scanned += Math.max(1, page.nodes().size());
                // For example, with 9990 nodes already charged, a 20-node page brings the total to
                // 10010 and the folder is kept. The next folder in withoutReadable then stops at
                // the >= check.
                if (scanned > MAX_FOLDER_SCAN) return false;
                java.util.List<UUID> ids = new java.util.ArrayList<>();
                for (com.rennerio.scadaops.sdk.models.NamespaceNode node : page.nodes()) ids.add(node.id());
                // denied runs under the same reentrant lock. If fewer distinct ids are denied than
                // were returned, at least one tag is readable, so the walk stops at once.
                if (denied(ids).size() < new java.util.HashSet<>(ids).size()) return false;
                tagged |= !ids.isEmpty();
                cursor = page.nextCursor();
                // The first page stays small so that a folder with a readable tag near the top
                // charges the budget lightly.
                pageSize = 500; // later pages are larger
            } while (cursor != null);
            return tagged;
        }

        /** Null when the catalog has no tree to search. */
        private com.rennerio.scadaops.sdk.models.NamespacePage descendants(
                java.util.UUID modelId, String folder, String cursor, int pageSize) {
            try {
                // Passes the folder, the SIGNAL kind, the cursor and the page size, and leaves the
                // other query fields null.
                return catalog.search(new com.rennerio.scadaops.sdk.models.NamespaceQuery(
                        modelId, null, folder, Set.of(com.rennerio.scadaops.sdk.models.NamespaceNode.Kind.SIGNAL),
                        null, cursor, pageSize));
            } catch (Failure failure) {
                // Any other failure code leaves withoutReadable through its finally block, which
                // releases the lock.
                if (!absent(failure)) throw failure;
                LOG.log(System.Logger.Level.DEBUG, "No model catalog searches folders", failure);
                return null;
            }
        }

        private void learn(List<UUID> unknown) {
            // The editor role is checked once per learn call and applies only to ids the catalog
            // did not describe.
            boolean editor = roles().contains("#resources.edit");
            for (int from = 0; from < unknown.size(); from += 1000) {
                List<UUID> page = List.copyOf(unknown.subList(from, Math.min(unknown.size(), from + 1000)));
                for (SignalDescriptor d : describe(page)) {
                    readable.put(d.signalId(), mayRead(d));
                    described.add(d.signalId());
                }
                // A tag the catalog did not describe is readable to an editor,
                // or when the catalog reports it as remote.
                for (UUID id : page) {
                    // When the catalog is absent, describe returns nothing, so every id in the
                    // page gets this fallback verdict, and the verdict is cached for later calls.
                    if (!readable.containsKey(id)) readable.put(id, editor || remote(id));
                }
            }
        }

        private boolean remote(UUID signalId) {
            // Any runtime failure counts as not remote, so the tag is then readable only to an
            // editor.
            try { return catalog.remote(signalId); } catch (RuntimeException unknown) { return false; }
        }
    }

    // Only an unavailable, unsupported or missing catalog counts as no answer.
    // Any other failure propagates rather than being flattened into an open
    // verdict on what a grant protects.

    private List<SignalDescriptor> describeOrNull(List<UUID> ids) {
        try {
            return catalog.describe(ids);
        } catch (Failure failure) {
            if (!absent(failure)) throw failure;
            LOG.log(System.Logger.Level.DEBUG, "No model catalog describes signals for tag security", failure);
            return null;
        }
    }

    private Map<String, SignalDescriptor> resolveOrNull(UUID modelId, List<String> paths) {
        try {
            return catalog.resolve(modelId, paths);
        } catch (Failure failure) {
            if (!absent(failure)) throw failure;
            LOG.log(System.Logger.Level.DEBUG, "No model catalog resolves paths for tag security", failure);
            return null;
        }
    }

    /**
     * UNAVAILABLE, UNSUPPORTED and NOT_FOUND mean no answer; every other code propagates to the
     * caller.
     */
    private static boolean absent(Failure failure) {
        return failure.code() == Failure.Code.UNAVAILABLE || failure.code() == Failure.Code.UNSUPPORTED
                || failure.code() == Failure.Code.NOT_FOUND;
    }
}
