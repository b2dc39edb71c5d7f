/*
 * Decides what one actor may read through a report run and whether a stored run may be opened, by
 * asking the catalog for each tag's security and the services for the actor's roles. A null role
 * set means nothing is checked; any other set, even an empty one, is held and checked. The admit
 * calls filter what a run fetches and record every tag let through, in first-read order, while the
 * readable map caches each yes or no so the catalog is asked about an id at most once. The refusal
 * check later compares a run's stored tag list with the same cache. Methods that touch this state
 * are synchronized, so one instance can be shared by a run's threads.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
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
 * What one person may see of the plant, asked of the catalog.
 *
 * <p>A tag somebody may not read is left out rather than refused, and the tags a run read
 * are recorded so that who may open the run can be decided later. The gateway's own calls
 * pass everything; everything else answers as its actor.
 *
 * @see RunStore
 */
final class TagAccess {

    /** Why a report is missing tags, as somebody not allowed to read them sees it. */
    static final String HIDDEN = "a tag your role can't see is left out of this source";

    /** Why a report is missing tags, as somebody not allowed to read them is <em>told</em>. */
    static final String HIDDEN_OR_ABSENT =
            "a tag your role can't see, or one that does not exist, is left out of this source";

    /** Why reading a run is forbidden, as somebody not allowed ever sees it. */
    static final String RUN_HIDDEN =
            "This run read a tag your role can't see: someone whose role may read it can open it";

    /**
     * Stands for a read named only by a script or by another module's source, which does
     * not say which tag it read.
     */
    static final UUID UNRECORDED = UUID.nameUUIDFromBytes(
            "com.rennerio.scadaops.reports/unrecorded-reads".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /** Why a run is reserved, as somebody not allowed to read it all is told. */
    static final String RUN_UNRECORDED_READS =
            "This run read tags through a script or another module's source, which does not "
                    + "say which: the person who ran it, an engineer or an administrator can open it";

    /** Why a run is reserved, as somebody not allowed ever sees it. */
    static final String RUN_UNRECORDED =
            "This run was made before runs recorded the tags they read: an engineer or an administrator can open it";

    /**
     * Source of roles, the resource-editor check, the catalog and the invocation that bounds each
     * catalog call.
     */
    private final Services services;
    /**
     * Null for the gateway and for nobody, so neither counts as an editor or as the person who
     * started a run.
     */
    private final UUID person;
    /**
     * Null means every check passes; a non-null set, even an empty one, means checks apply.
     */
    private final Set<String> roles;

    /** Every tag the run read, in the order it read them. */
    private final Set<UUID> read = new LinkedHashSet<>();

    /** Whether this person may read each tag, asked once. */
    private final Map<UUID, Boolean> readable = new HashMap<>();

    /**
     * Cached answer of editsResources, null until first asked.
     */
    private Boolean editor;
    /**
     * Set when alarm events were dropped or markLeftOut was called; admit of a single descriptor
     * never sets it.
     */
    private boolean leftOut;
    /**
     * Reason last passed to refuse, or null if the run was never refused.
     */
    private String refused;

    private TagAccess(Services services, UUID person, Set<String> roles) {
        this.services = services;
        this.person = person;
        // A copy, so later changes to the caller's set are not seen here.
        this.roles = roles == null ? null : Set.copyOf(roles);
    }

    /** Everything, asked of nobody: the gateway's own work. */
    static TagAccess gateway(Services services) {
        return new TagAccess(services, null, null);
    }

    /** Nothing may be seen. */
    static TagAccess nobody(Services services) {
        // Roles are held but empty, and with no person the editor answer is always false.
        return new TagAccess(services, null, Set.of());
    }

    /**
     * Asked as a person, or not at all.
     *
     * <p>No actor, or the module's own actor, goes through the gateway.
     */
    static TagAccess of(Services services, UUID actor) {
        // Any other actor is checked under the roles services reports; a null answer there would
        // leave the instance unchecked, like the gateway.
        return actor == null || ReportsModule.MODULE_ACTOR.equals(actor)
                ? gateway(services) : new TagAccess(services, actor, services.roles(actor));
    }

    UUID person() {
        return person;
    }

    boolean held() {
        return roles != null;
    }

    /**
     * Whether to fetch this tag's value; a tag that may be read is recorded as read.
     *
     * <p>No catalog goes to ask.
     */
    synchronized boolean admit(SignalDescriptor descriptor) {
        // The answer is cached, so a later denied call does not ask the catalog about this id
        // again; a refused tag is cached as false but not recorded as read.
        boolean may = mayRead(descriptor);
        readable.put(descriptor.signalId(), may);
        if (may) {
            read.add(descriptor.signalId());
        }
        return may;
    }

    /** Alarm events with the ones of tags this person may not read removed. */
    synchronized List<AlarmEvent> admit(List<AlarmEvent> events, java.time.Duration timeout) {
        // Duplicates are kept here; denied asks about each id once.
        List<UUID> sources = new ArrayList<>();
        for (AlarmEvent e : events) sources.add(e.sourceSignalId());
        Set<UUID> denied = denied(sources, timeout);
        List<AlarmEvent> out = new ArrayList<>();
        // Set as soon as any event is dropped, even if others are kept.
        if (!denied.isEmpty()) leftOut = true;
        for (AlarmEvent e : events) {
            if (denied.contains(e.sourceSignalId())) continue;
            out.add(e);
            // The read set keeps each source once, at the place it was first seen.
            read.add(e.sourceSignalId());
        }
        return out;
    }

    /** Something read a tag without naming it here. */
    synchronized void unrecorded() {
        // This marker in the stored list is what later limits who may open the run.
        read.add(UNRECORDED);
    }

    /** Records why the run was refused and returns the failure to raise. */
    synchronized Failure refuse(String why) {
        // Kept so refused() can report it after the failure has been raised.
        this.refused = why;
        return new Failure(Failure.Code.PERMISSION_DENIED, why);
    }

    synchronized String refused() {
        return refused;
    }

    synchronized void markLeftOut() {
        leftOut = true;
    }

    /** Whether anything was withheld from the person seeing the run. */
    synchronized boolean leftSomethingOut() {
        return leftOut;
    }

    /** The tags the run read, in the order it read them. */
    synchronized List<UUID> read() {
        // A snapshot copy: later reads do not show up in the returned list, and the caller cannot
        // change the set.
        return List.copyOf(read);
    }

    /** Whether this person may read every one of these tags. */
    synchronized boolean mayReadAll(Collection<UUID> signals, java.time.Duration timeout) {
        return denied(signals, timeout).isEmpty();
    }

    /** Whether this person may open this run. */
    boolean mayView(RunStore.Run run, java.time.Duration timeout) {
        return refusal(run, timeout) == null;
    }

    /**
     * Why this run may not be opened, or none.
     *
     * <p>A run with no list of tags can be opened only by those who edit resources; a run
     * that read unnamed tags also by the person who started it.
     */
    String refusal(RunStore.Run run, java.time.Duration timeout) {
        // The gateway may open every run.
        if (!held()) return null;
        List<UUID> signals = run.signalIds();
        // A run with no stored list is open only to editors.
        if (signals == null) {
            return editsResources() ? null : RUN_UNRECORDED;
        }
        if (signals.contains(UNRECORDED)) {
            // A non-editor opens it only if they started it; with a null person this test always
            // refuses.
            if (!editsResources() && (person == null || !person.equals(run.startedBy()))) {
                return RUN_UNRECORDED_READS;
            }
            // The marker is dropped so the catalog is never asked about it.
            signals = signals.stream().filter(s -> !UNRECORDED.equals(s)).toList();
        }
        return mayReadAll(signals, timeout) ? null : RUN_HIDDEN;
    }

    /**
     * Whether a missing tag is to be told as possibly hidden rather than absent: for a
     * person whose access is held and who does not edit resources.
     */
    boolean concealsAbsence() {
        return held() && !editsResources();
    }

    private synchronized boolean editsResources() {
        // With no person the services are never asked.
        if (editor == null) editor = person != null && services.editsResources(person);
        return editor;
    }

    private boolean mayRead(SignalDescriptor descriptor) {
        // A tag whose descriptor has no security is readable by everyone.
        return roles == null || descriptor.security() == null || descriptor.security().mayRead(roles);
    }

    /** The signals, of these, this person may not read. Only the ones not asked about before are asked about now. */
    private Set<UUID> denied(Collection<UUID> signals, java.time.Duration timeout) {
        if (roles == null) return Set.of();
        List<UUID> unknown = new ArrayList<>();
        // De-duplicated in first-seen order, so no id is asked about twice in one call.
        for (UUID signal : new LinkedHashSet<>(signals)) {
            if (!readable.containsKey(signal)) unknown.add(signal);
        }
        if (!unknown.isEmpty()) {
            Map<UUID, Boolean> learned = new HashMap<>();
            boolean editor = editsResources();
            // This default stands when there is no catalog: then a non-editor is denied every id
            // not already cached, and an editor is allowed every one.
            for (UUID signal : unknown) learned.put(signal, editor);
            ModelCatalog catalog = services.catalog().orElse(null);
            if (catalog != null) {
                // Ids go to the catalog 1000 at a time: 2500 unknown ids make calls of 1000, 1000
                // and 500.
                for (int from = 0; from < unknown.size(); from += 1000) {
                    List<UUID> chunk = unknown.subList(from, Math.min(unknown.size(), from + 1000));
                    List<SignalDescriptor> described = catalog.describe(services.invocation(timeout), List.copyOf(chunk));
                    if (described == null) {
                        // The throw comes before putAll, so nothing learned in this call is cached
                        // and a retry asks again.
                        throw new Failure(Failure.Code.UNAVAILABLE, "The tag catalog answered nothing");
                    }
                    for (SignalDescriptor d : described) learned.put(d.signalId(), mayRead(d));
                }
            }
            // An id the catalog does not describe keeps the answer given to editors.
            readable.putAll(learned);
        }
        Set<UUID> out = new HashSet<>();
        for (UUID signal : signals) {
            // An id still missing from the cache counts as denied.
            if (!readable.getOrDefault(signal, false)) out.add(signal);
        }
        return out;
    }
}
