/*
 * Provides two stage types, FLATTEN and BREAKUP, both backed by Breakup and differing only in the
 * deep flag. Breakup describes the stage for the catalog and validates a JSON configuration of
 * path, keepParent and as into an Instance. The Instance takes each event as JSON, finds the array
 * at the path or uses the whole event, and emits one event per element, shaped by keepParent or
 * as.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.InvalidConfiguration;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.pipelines.StageInstance;
import com.rennerio.scadaops.sdk.pipelines.StageOutput;
import com.rennerio.scadaops.sdk.pipelines.StageType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stage types shipped with the module, registered as built-ins.
 */
final class BuiltInStages {

    private BuiltInStages() {
    }

    static void register(Extensions extensions) {
        // deep true registers FLATTEN, and false registers BREAKUP.
        extensions.addStage(new Breakup(true), true);
        extensions.addStage(new Breakup(false), true);
    }

    static final class Breakup implements StageType {

        private final boolean deep;

        Breakup(boolean deep) {
            this.deep = deep;
        }

        /**
         * The as fragment ends with a comma because it is spliced in front of keepParent inside
         * the properties text. For FLATTEN it is empty, so the schema lists only path and
         * keepParent.
         */
        @Override
        public PipelineService.CatalogStage descriptor() {
            // Only BREAKUP takes "as".
            String as = deep ? ""
                    : "\"as\":{\"type\":\"string\",\"description\":\"Each event is the input"
                            + " without the array and the element at this path\"},";
            return new PipelineService.CatalogStage(deep ? "FLATTEN" : "BREAKUP",
                    "TRANSFORM",
                    deep ? "Flatten" : "Breakup",
                    deep ? "Breaks the (nested) array at a path into one event per non-array element."
                            : "Breaks the array at a path into one event per element.",
                    1, null, List.of("out"), null, "NONE",
                    Catalog.schema("", "\"path\":{\"type\":\"string\"}," + as
                            + "\"keepParent\":{\"type\":\"boolean\",\"default\":false}"));
        }

        @Override
        public StageInstance create(Context context, String configJson) {
            // Cfg errors become InvalidConfiguration carrying the field name. keepParent requires
            // a path, and as cannot be combined with keepParent; FLATTEN never reads as.
            Object parsed = Json.parse(configJson);
            if (!(parsed instanceof Map)) {
                throw new InvalidConfiguration(null, "configuration must be an object");
            }
            Cfg c = new Cfg("", (Map) parsed);
            try {
                String path = c.path("path", false);
                boolean keepParent = c.bool("keepParent", false);
                if (keepParent && path == null) {
                    throw c.bad("keepParent", "needs a path");
                }
                String as = deep ? null : c.path("as", false);
                if (as != null && keepParent) {
                    throw c.bad("as", "cannot be combined with keepParent");
                }
                c.done();
                return new Instance(deep, path, keepParent, as);
            } catch (Cfg.Invalid e) {
                throw new InvalidConfiguration(e.field, e.getMessage());
            }
        }
    }

    private static final class Instance implements StageInstance {

        private final boolean deep;
        private final String path;
        private final boolean keepParent;
        private final String as;

        Instance(boolean deep, String path, boolean keepParent, String as) {
            this.deep = deep;
            this.path = path;
            this.keepParent = keepParent;
            this.as = as;
        }

        @Override
        public void accept(String from, String eventJson, StageOutput out) {
            Object event = Json.parse(eventJson);
            // Without a path, the whole event is split, which yields several events only when the
            // event is itself an array.
            Object value = path == null ? event : Paths.get(event, path);
            List<Object> elements = new ArrayList<>();
            if (value instanceof List<?> list) {
                collect(list, elements);
            } else {
                // Anything that is not an array becomes a single event.
                elements.add(value);
            }
            for (Object element : elements) {
                out.emit("out", Json.render(shape(event, element)));
            }
        }

        /** Builds the event emitted for one element. */
        private Object shape(Object event, Object element) {
            // keepParent emits a copy of the event with the element in place of the array:
            // {"a":[1,2],"b":0} with path a gives {"a":1,"b":0} and {"a":2,"b":0}.
            if (keepParent) {
                return Paths.set(Paths.copy(event), path, element);
            }
            if (as == null) {
                return element;
            }
            // With as, path a and as x turn that same event into {"b":0,"x":1} and {"b":0,"x":2}.
            // Without a path, the event was the array, so the result starts from an empty object
            // instead of the event.
            Object parent = Paths.copy(event);
            if (path != null) {
                Paths.remove(parent, path);   // the array itself is dropped
            } else {
                parent = new LinkedHashMap<>();
            }
            return Paths.set(parent, as, element);
        }

        /**
         * Only FLATTEN descends into nested arrays: for [1,[2,[3]],4], FLATTEN emits 1, 2, 3 and
         * 4, while BREAKUP emits 1, [2,[3]] and 4. Each element is copied, so no emitted event
         * shares structure with the input.
         */
        private void collect(List<?> list, List<Object> into) {
            for (Object item : list) {
                if (deep && item instanceof List<?> nested) {
                    collect(nested, into);
                } else {
                    into.add(Paths.copy(item));
                }
            }
        }
    }
}
