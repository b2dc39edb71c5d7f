/*
 * Maintains two concurrently readable caches keyed by resource id: parsed template heads, and raw
 * instance bodies together with the records generated from them. Each cache is driven by a
 * ResourceWatcher built from three callbacks. A snapshot wipes and refills the cache, an applied
 * revision stores or removes one entry, and a retirement removes it. The instance watcher forwards
 * every event to a runtime watcher only after its own cache is updated. A head that fails to parse
 * is left out of its cache and logged rather than propagated.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The template and instance modeling state: concurrent caches of the parsed template heads and the
 * raw instance bodies, kept current by the resource watchers built here.
 */
final class Modeling {

    /** The raw instance body last applied, with its revision and the records generated from it. */
    record RawInstance(Map<String, Object> body, Digest revision, Templates.Generated generated) {}

    /** The parsed template plus the revision it came from. */
    record TemplateHead(Templates.TemplateDef def, Digest revision) {}

    private static final System.Logger LOG = System.getLogger(Modeling.class.getName());

    final Lookups lookups = new Lookups();
    final Clock clock;

    private final Map<UUID, TemplateHead> templates = new ConcurrentHashMap<>();
    /**
     * Filled only by the instance watcher, and each entry holds the output of Templates.generated
     * computed once per stored revision.
     */
    private final Map<UUID, RawInstance> instances = new ConcurrentHashMap<>();

    Modeling(Clock clock) {
        this.clock = clock;
    }

    TemplateHead template(UUID id) {
        return templates.get(id);
    }

    /**
     * Returns the live concurrent map rather than a copy, so readers see later watcher updates as
     * they happen.
     */
    Map<UUID, RawInstance> instances() {
        return instances;
    }

    /** Keeps the template cache in step with the template resources. */
    ResourceWatcher templateWatcher() {
        // Parsing runs inside the put callback, so a template that fails to parse is caught by the
        // shared store step and its id is dropped instead of keeping an older head.
        return watcher(templates::clear,
                (id, head) -> templates.put(id,
                        new TemplateHead(Templates.parse(head.content().bodyJson()), head.revision())),
                templates::remove);
    }

    /** Feeds the instance cache first, then forwards every event to the runtime watcher. */
    ResourceWatcher instanceWatcher(ResourceWatcher runtime) {
        ResourceWatcher own = watcher(instances::clear, (id, head) -> {
            Map<String, Object> body = Json.object(head.content().bodyJson());
            instances.put(id, new RawInstance(body, head.revision(), Templates.generated(body)));
        }, instances::remove);
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                // The own cache is updated first on every event, so when the runtime watcher runs,
                // instances() already reflects the same snapshot or revision.
                own.snapshot(heads);
                runtime.snapshot(heads);
            }

            @Override
            public void applied(ResourceRevision revision) {
                own.applied(revision);
                runtime.applied(revision);
            }

            @Override
            public void retired(UUID resourceId) {
                own.retired(resourceId);
                runtime.retired(resourceId);
            }
        };
    }

    /**
     * A heads-only cache rebuilt by every full snapshot. A head that cannot be parsed is dropped and
     * logged, so one malformed definition cannot wedge the subscription.
     */
    private static ResourceWatcher watcher(Runnable clear, BiConsumer<UUID, ResourceRevision> put,
                                           Consumer<UUID> remove) {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                // Clearing before refilling means ids missing from the snapshot, or present only
                // as retired, disappear from the cache.
                clear.run();
                for (ResourceRevision head : heads) {
                    if (!head.retired()) {
                        store(head);
                    }
                }
            }

            @Override
            public void applied(ResourceRevision revision) {
                // A revision may arrive already marked retired, and it is then handled like an
                // explicit retirement.
                if (revision.retired()) {
                    remove.accept(revision.content().resourceId());
                } else {
                    store(revision);
                }
            }

            @Override
            public void retired(UUID resourceId) {
                remove.accept(resourceId);
            }

            private void store(ResourceRevision head) {
                UUID id = head.content().resourceId();
                try {
                    put.accept(id, head);
                } catch (Failure | IllegalArgumentException failure) {
                    // Removing on failure stops the cache from serving the previous revision of a
                    // resource whose newest revision is unusable; exception types other than these
                    // two propagate.
                    remove.accept(id);
                    LOG.log(System.Logger.Level.WARNING, "Resource " + id + " ignored", failure);
                }
            }
        };
    }
}
