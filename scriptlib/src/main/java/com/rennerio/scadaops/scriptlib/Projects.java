/*
 * Keeps an in-memory map of project resources, fed by the ResourceWatcher callbacks: snapshot
 * replaces the whole set, applied adds, replaces or drops one revision, and retired drops one id.
 * parse turns each revision's JSON body into an Info, and get and all read the map on behalf of
 * ProjectNamespace.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gateway's projects, kept current by watching the project resources.
 *
 * <p>{@code system.project.getProjectName} answers from the project that
 * started the run; a missing name is answered as absence.
 */
final class Projects implements ResourceWatcher {

    /** The resource type of the projects. */
    static final NamespacedId TYPE = new NamespacedId("com.rennerio.scadaops.views/project");

    record Info(UUID id, String name, String title, String description, boolean enabled) {

        /**
         * Insertion order fixes the key order of the rendered JSON object, and the id is rendered
         * as text.
         */
        Map<String, Object> view() {
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            out.put("id", id.toString());
            out.put("name", name);
            out.put("title", title);
            out.put("description", description);
            out.put("enabled", enabled);
            return out;
        }
    }

    /**
     * A concurrent map lets get and all read while the watcher callbacks write, without a lock.
     */
    private final Map<UUID, Info> byId = new ConcurrentHashMap<>();

    Info get(UUID id) {
        // The guard is needed because a ConcurrentHashMap lookup with a null key throws.
        return id == null ? null : byId.get(id);
    }

    List<Info> all() {
        // Sorts by name, ignoring case; a null name compares as the text null, so it lands between
        // Mixer and Oven.
        return byId.values().stream()
                .sorted((a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name)))
                .toList();
    }

    @Override
    public void snapshot(List<ResourceRevision> heads) {
        Map<UUID, Info> fresh = new java.util.LinkedHashMap<>();
        for (ResourceRevision revision : heads) {
            if (revision.retired()) {
                continue;
            }
            Info info = parse(revision);
            if (info != null) {
                fresh.put(info.id(), info);
            }
        }
        // Drops the ids that are absent from the new heads and then overwrites the rest, so
        // readers never see the map emptied in the middle of a replace; a retired head was skipped
        // above and so is removed here.
        byId.keySet().retainAll(fresh.keySet());
        byId.putAll(fresh);
    }

    @Override
    public void applied(ResourceRevision revision) {
        if (revision.retired()) {
            byId.remove(revision.content().resourceId());
            return;
        }
        Info info = parse(revision);
        if (info != null) {
            byId.put(info.id(), info);
        }
    }

    @Override
    public void retired(java.util.UUID resourceId) {
        byId.remove(resourceId);
    }

    /** Fields that are missing or not text fall back to null; a body that is not valid JSON keeps only the id. */
    static Info parse(ResourceRevision revision) {
        // The id always comes from the revision and never from the body, so applied and retired
        // remove the same key that put used.
        UUID id = revision.content().resourceId();
        Object body;
        try {
            body = Json.parse(revision.content().bodyJson());
        } catch (IllegalArgumentException invalid) {
            return new Info(id, null, null, null, true);
        }
        if (body instanceof Map<?, ?> map) {
            // Only a Boolean false disables a project; a missing field, the text false or any
            // other value leaves it enabled.
            return new Info(id,
                    map.get("name") instanceof String nameText ? nameText : null,
                    map.get("title") instanceof String titleText ? titleText : null,
                    map.get("description") instanceof String descriptionText ? descriptionText : null,
                    !Boolean.FALSE.equals(map.get("enabled")));
        }
        return new Info(id, null, null, null, true);
    }
}
