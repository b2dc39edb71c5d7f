/*
 * Holds the stage and trigger kinds the engine can run, each keyed by its kind string, and
 * publishes them as sorted catalogs. addStage and addTrigger read a descriptor, check it, insert
 * it with putIfAbsent, and return an AutoCloseable handle that withdraws exactly that registration
 * once. Every successful registration or withdrawal runs the single change listener, and any
 * failure of that listener is logged, not thrown. create turns a registered StageType into an
 * ExternalStage, which converts between the engine's parsed values and the JSON text the SDK
 * instance exchanges.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.pipelines.InvalidConfiguration;
import com.rennerio.scadaops.sdk.pipelines.PipelineExtensions;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.pipelines.StageInstance;
import com.rennerio.scadaops.sdk.pipelines.StageOutput;
import com.rennerio.scadaops.sdk.pipelines.StageType;
import com.rennerio.scadaops.sdk.pipelines.TriggerType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Registry of stage and trigger kinds, built-in and SDK-contributed.
 *
 * <p>Registration validates each descriptor once, synchronously, using the shared
 * rules in {@link PipelineExtensions}. A kind already taken by the catalog or by
 * another registration is refused. A descriptor whose own contract is not
 * checkable — a non-JSON configuration schema, an unknown category, a side-effect
 * class the engine does not know — is rejected here with a reason.</p>
 *
 * <p>Registration is additive and revocable; the change listener is notified when
 * the set of kinds changes.</p>
 */
final class Extensions {

    private static final System.Logger LOG = System.getLogger(Extensions.class.getName());

    /** A registry with no kinds registered. */
    static final Extensions EMPTY = new Extensions();

    /**
     * Keyed by kind; check consults both maps, so one kind string cannot name both a stage and a
     * trigger.
     */
    private final Map<String, StageType> stages = new ConcurrentHashMap<>();
    private final Map<String, TriggerType> triggers = new ConcurrentHashMap<>();
    /**
     * Starts as a no-op so changed() can run before any listener is set; volatile so a listener
     * set on one thread is seen by registrations on other threads.
     */
    private volatile Runnable onChange = () -> {
    };

    /** A registry holding the built-in stage kinds. */
    static Extensions withBuiltIns() {
        Extensions extensions = new Extensions();
        BuiltInStages.register(extensions);
        return extensions;
    }

    /** Called when the set of kinds changes. */
    void onChange(Runnable listener) {
        // Replaces any earlier listener; only one is held at a time.
        onChange = listener;
    }

    StageType stage(String kind) {
        // Null when the kind is not registered; create relies on that to reject unknown kinds.
        return stages.get(kind);
    }

    TriggerType trigger(String kind) {
        return triggers.get(kind);
    }

    List<PipelineService.CatalogStage> stageCatalog() {
        // Builds a fresh snapshot on each call, passing every descriptor through entry() so
        // callers see the error port; the list is then sorted by kind.
        List<PipelineService.CatalogStage> out = new ArrayList<>();
        for (StageType type : stages.values()) {
            out.add(entry(type.descriptor()));
        }
        out.sort(java.util.Comparator.comparing(PipelineService.CatalogStage::kind));
        return out;
    }

    List<PipelineService.CatalogTrigger> triggerCatalog() {
        List<PipelineService.CatalogTrigger> out = new ArrayList<>();
        for (TriggerType type : triggers.values()) {
            out.add(type.descriptor());
        }
        out.sort(java.util.Comparator.comparing(PipelineService.CatalogTrigger::kind));
        return out;
    }

    /**
     * A descriptor as the catalog publishes it: the declared ports plus the error
     * port the engine gives every stage.
     */
    private static PipelineService.CatalogStage entry(PipelineService.CatalogStage d) {
        // Copies the declared ports so the descriptor's own list is left untouched, then appends
        // error last, e.g. declared [ok, rejected] is published as [ok, rejected, error].
        List<String> outputs = new ArrayList<>(d.outputs());
        outputs.add("error");
        // The sixth argument is fixed at 16, the same upper bound addStage accepts for minInputs,
        // and dynamic outputs are published as null, which addStage already requires.
        return new PipelineService.CatalogStage(d.kind(), d.category(), d.label(), d.description(),
                d.minInputs(), 16, outputs, null,
                d.sideEffects(), d.configSchemaJson());
    }

    /** Registers a stage kind, refusing anything the engine cannot contain. */
    AutoCloseable addStage(StageType type) {
        // The extension path, so the kind must match the namespaced KIND_PATTERN rather than the
        // built-in rule.
        return addStage(type, false);
    }

    /**
     * Registers a stage kind; built-in kinds follow a different naming rule than
     * extension kinds, otherwise both are validated alike.
     */
    AutoCloseable addStage(StageType type, boolean builtIn) {
        // Checks run from kind to ports to schema, and the map is touched only after all pass, so
        // a refused descriptor leaves no trace and fires no listener.
        PipelineService.CatalogStage d = describe(type);
        check(d.kind(), builtIn);
        if (!PipelineExtensions.CATEGORIES.contains(d.category())) {
            throw invalid("Stage kind " + d.kind() + " has an unknown category " + d.category());
        }
        if (!PipelineExtensions.SIDE_EFFECTS.contains(d.sideEffects())) {
            throw invalid("Stage kind " + d.kind()
                    + " has an unknown side-effect class " + d.sideEffects());
        }
        if (d.outputs().isEmpty()) {
            throw invalid("Stage kind " + d.kind() + " declares no output");
        }
        // error is reserved because entry() appends it to every stage; duplicates are found by
        // comparing distinct count to size, e.g. [ok, ok] gives 1 against 2.
        if (d.outputs().contains("error")
                || d.outputs().stream().distinct().count() != d.outputs().size()) {
            throw invalid("Stage kind " + d.kind()
                    + " declares the error port or a port twice");
        }
        for (String port : d.outputs()) {
            // A port starts with a lowercase letter and has at most 32 characters, e.g. ok and
            // out_2 pass, while Ok and 1st fail.
            if (!port.matches("[a-z][A-Za-z0-9_-]{0,31}")) {
                throw invalid("Stage kind " + d.kind() + " declares an invalid port '" + port + "'");
            }
        }
        if (d.dynamicOutputs() != null) {
            throw invalid("Stage kind " + d.kind() + " declares dynamic outputs");
        }
        // Accepts 0 through 16 inclusive.
        if (d.minInputs() < 0 || d.minInputs() > 16) {
            throw invalid("Stage kind " + d.kind() + " declares an invalid minimum of inputs");
        }
        schema(d.kind(), d.configSchemaJson());
        // check ran earlier without holding the map, so putIfAbsent is what settles two
        // registrations of the same kind racing each other.
        if (stages.putIfAbsent(d.kind(), type) != null) {
            throw new Failure(Failure.Code.CONFLICT, "Stage kind " + d.kind() + " is already registered");
        }
        LOG.log(System.Logger.Level.INFO, "Stage kind " + d.kind() + " registered");
        changed();
        // Removes only if the kind still maps to this same type object, so a stale handle cannot
        // withdraw a later registration of the same kind.
        return handle(() -> stages.remove(d.kind(), type), "Stage kind " + d.kind());
    }

    /** Registers a trigger kind, refusing anything the engine cannot contain. */
    AutoCloseable addTrigger(TriggerType type) {
        PipelineService.CatalogTrigger d;
        try {
            // A descriptor that throws becomes an invalid-configuration failure carrying its
            // message, as describe does for stages.
            d = type.descriptor();
        } catch (RuntimeException failure) {
            throw invalid("Trigger descriptor failed: " + failure.getMessage());
        }
        if (d == null) {
            throw invalid("Trigger descriptor is null");
        }
        // Kinds TriggerSpec already knows are refused first; check then refuses catalog and
        // registered kinds and always applies the namespaced rule to triggers.
        if (TriggerSpec.kind(d.kind()) != null) {
            throw new Failure(Failure.Code.CONFLICT, "Trigger kind " + d.kind() + " is built in");
        }
        check(d.kind(), false);
        // The configuration schema and the event shape a trigger declares must both parse.
        schema(d.kind(), d.configSchemaJson());
        try {
            // The event shape only has to parse; any JSON value is accepted, whereas the
            // configuration schema must be an object.
            Json.parse(d.eventShapeJson());
        } catch (RuntimeException failure) {
            throw invalid("Trigger kind " + d.kind() + " has an event shape that is not JSON");
        }
        if (triggers.putIfAbsent(d.kind(), type) != null) {
            throw new Failure(Failure.Code.CONFLICT, "Trigger kind " + d.kind() + " is already registered");
        }
        LOG.log(System.Logger.Level.INFO, "Trigger kind " + d.kind() + " registered");
        changed();
        return handle(() -> triggers.remove(d.kind(), type), "Trigger kind " + d.kind());
    }

    /** Reads a descriptor, turning a type that throws into a registration failure. */
    private static PipelineService.CatalogStage describe(StageType type) {
        PipelineService.CatalogStage d;
        try {
            d = type.descriptor();
        } catch (RuntimeException failure) {
            throw invalid("Stage descriptor failed: " + failure.getMessage());
        }
        if (d == null) {
            throw invalid("Stage descriptor is null");
        }
        return d;
    }

    /** A kind is taken by the catalog or by a registration already present. */
    private void check(String kind, boolean builtIn) {
        // Catalog kinds, stage kinds and trigger kinds share one namespace, so a clash with any of
        // them is a conflict.
        if (Catalog.Kind.of(kind) != null
                || stages.containsKey(kind) || triggers.containsKey(kind)) {
            throw new Failure(Failure.Code.CONFLICT, "Kind " + kind + " is already registered");
        }
        if (builtIn) {
            // Built-in kinds are uppercase: a capital letter then up to 63 capitals, digits or
            // underscores, e.g. FILTER passes and filter fails.
            if (!kind.matches("[A-Z][A-Z0-9_]{0,63}")) {
                throw invalid("Invalid built-in kind " + kind);
            }
        } else if (!PipelineExtensions.KIND_PATTERN.matcher(kind).matches()) {
            throw invalid("Kind '" + kind + "' must be namespaced, like example.pump/calibrate");
        }
    }

    /**
     * Requires text that parses to a JSON object, e.g. { is refused as not JSON and [] as not an
     * object.
     */
    private static void schema(String kind, String schemaJson) {
        Object schema;
        try {
            schema = Json.parse(schemaJson);
        } catch (RuntimeException failure) {
            throw invalid("Kind " + kind + " has a configuration schema that is not JSON");
        }
        if (!(schema instanceof Map)) {
            throw invalid("Kind " + kind + " has a configuration schema that is not an object");
        }
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /**
     * The AtomicBoolean lets only the first close act, even when called from several threads;
     * later calls return at once.
     */
    private AutoCloseable handle(java.util.function.BooleanSupplier remove, String what) {
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            // The listener runs only when the removal actually happened, not when the kind was
            // already replaced or withdrawn.
            if (remove.getAsBoolean()) {
                LOG.log(System.Logger.Level.INFO, what + " withdrawn");
                changed();
            }
        };
    }

    private void changed() {
        try {
            // Listener failures are logged so that a registration or withdrawal that already took
            // effect still completes normally.
            onChange.run();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Pipelines were not recompiled", failure);
        }
    }

    /** Creates the executable stage for an extension node. */
    Stage create(Graph.StageNode node) {
        // Looked up on each call, so a node whose kind was withdrawn fails as a configuration
        // error on the kind field.
        StageType type = stages.get(node.kind());
        if (type == null) {
            throw new Cfg.Invalid("kind", "is not a known stage kind");
        }
        return new ExternalStage(node, type);
    }

    /** A stage instance adapted to the engine's stage contract, one instance per stage. */
    static final class ExternalStage extends Stage {

        final StageInstance instance;
        private final List<String> outputs;

        ExternalStage(Graph.StageNode node, StageType type) {
            super(node.id(), node.kind());
            // Captured once from the descriptor at construction; these are the declared ports,
            // without the error port entry() adds.
            this.outputs = List.copyOf(type.descriptor().outputs());
            try {
                // The node's parsed config is rendered back to JSON text for the SDK; an
                // InvalidConfiguration is reported against its field, or config when it names
                // none.
                this.instance = type.create(new StageType.Context(node.id(), node.kind()),
                        Json.render(node.config()));
            } catch (com.rennerio.scadaops.sdk.pipelines.InvalidConfiguration failure) {
                throw new Cfg.Invalid(
                        failure.field() == null ? "config" : failure.field(), failure.getMessage());
            }
            // A type whose create returns null is reported as a configuration error instead of
            // failing later during a run.
            if (instance == null) {
                throw new Cfg.Invalid("kind", "created no stage instance");
            }
        }

        @Override
        List<String> outputs() {
            return outputs;
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            List<String> ports = ports();
            StageOutput output = new StageOutput() {
                @Override
                public void emit(String port, String eventJson) {
                    // An emit on a port outside ports(), or with text that does not parse, aborts
                    // the call with a StageFailure rather than reaching out.
                    if (!ports.contains(port)) {
                        throw new StageFailure("emitted on unknown port '" + port + "'");
                    }
                    Object value;
                    try {
                        value = Json.parse(eventJson);
                    } catch (RuntimeException failure) {
                        throw new StageFailure("emitted text that is not JSON: " + failure.getMessage());
                    }
                    out.emit(port, value);
                }

                public void error(String message) {
                    // A null message is replaced with stage error so the engine always receives
                    // some reason.
                    out.error(message == null ? "stage error" : message);
                }
            };
            try {
                // The event goes to the instance as JSON text rendered from the engine's parsed
                // value.
                instance.accept(from, Json.render(event), output);
            } finally {
                if (instance.stateful()) {
                    changed();
                }
            }
        }

        @Override
        Map<String, String> warnings() {
            Map<String, String> warnings = instance.warnings();
            // A null from the instance is treated as no warnings.
            return warnings == null ? Map.of() : warnings;
        }

        @Override
        boolean stateful() {
            return instance.stateful();
        }

        @Override
        Object checkpoint() {
            // A null checkpoint means no state to save; restore likewise skips null, so such a
            // stage is never asked to restore.
            String json = instance.checkpointJson();
            return json == null ? null : Json.parse(json);
        }

        @Override
        void restore(Object state) {
            if (state != null) {
                instance.restore(Json.render(state));
            }
        }
    }
}
