/*
 * Holds the business logic behind the feature web routes, with no HTTP handling. Each public
 * method checks the invocation against the clock and the access policy, finds the running module
 * service through ModuleServices, calls it, and shapes the answer. Reads are screened by a
 * swappable TagReadSecurity, so signals, namespace nodes, diagnostics and alarms on tags the
 * caller may not read are dropped or refused, and non-editors get journal cursors hidden behind
 * tokens. When remote providers are registered, their pages, alarms and journals are merged into
 * browse, search, alarm and journal reads, and alarm actions are split by owner with answers kept
 * in request order. Optional collaborators are set after construction through fluent setters on
 * volatile fields, and each defaults to an inert value.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.rennerio.scadaops.expressions.CompileOptions;
import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.expressions.EvaluationContext;
import com.rennerio.scadaops.expressions.FunctionDescriptor;
import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.expressions.Program;
import com.rennerio.scadaops.expressions.Result;
import com.rennerio.scadaops.kernel.network.remote.FederatedAlarmListener;
import com.rennerio.scadaops.kernel.network.remote.RemoteAlarms;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;
import com.rennerio.scadaops.sdk.alarms.NotificationOperations;
import com.rennerio.scadaops.sdk.alarms.NotificationReview;
import com.rennerio.scadaops.sdk.alarms.NotificationTestSend;
import com.rennerio.scadaops.sdk.alarms.StatusPage;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.mcp.McpToolInventory;
import com.rennerio.scadaops.sdk.models.ImpactReport;
import com.rennerio.scadaops.sdk.models.InstancePage;
import com.rennerio.scadaops.sdk.models.InstanceQuery;
import com.rennerio.scadaops.sdk.models.InstantiatePlan;
import com.rennerio.scadaops.sdk.models.InstantiateRequest;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.models.ResolvedInstance;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.SignalDiagnostics;
import com.rennerio.scadaops.sdk.models.SignalSimulation;
import com.rennerio.scadaops.sdk.models.TemplatePlan;
import com.rennerio.scadaops.sdk.models.TypeSummary;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Business logic for the feature web routes, kept apart from every HTTP concern.
 *
 * <p>The host's routes parse the request, call in, and shape the response.  Errors are the
 * structured {@link Failure}s every module contract speaks.</p>
 */
public final class FeatureBackend {

    /** The `com.rennerio.scadaops.tags/provider` resource type. */
    public static final NamespacedId TAG_PROVIDER =
            new NamespacedId("com.rennerio.scadaops.tags/provider");
    /** The `com.rennerio.scadaops.mqtt/connection` resource type. */
    public static final NamespacedId MQTT_CONNECTION =
            new NamespacedId("com.rennerio.scadaops.mqtt/connection");
    /** The `com.rennerio.scadaops.mqtt/publisher` resource type. */
    public static final NamespacedId MQTT_PUBLISHER =
            new NamespacedId("com.rennerio.scadaops.mqtt/publisher");
    /** The `com.rennerio.scadaops.pipelines/pipeline` resource type. */
    public static final NamespacedId PIPELINE =
            new NamespacedId("com.rennerio.scadaops.pipelines/pipeline");
    /** The `com.rennerio.scadaops.scripts/script` resource type. */
    public static final NamespacedId SCRIPT =
            new NamespacedId("com.rennerio.scadaops.scripts/script");
    /** The `com.rennerio.scadaops.sql/datasource` resource type. */
    public static final NamespacedId DATASOURCE =
            new NamespacedId("com.rennerio.scadaops.sql/datasource");
    /** The `com.rennerio.scadaops.sql/query` resource type. */
    public static final NamespacedId NAMED_QUERY =
            new NamespacedId("com.rennerio.scadaops.sql/query");
    /** The `com.rennerio.scadaops.sql/migration` resource type. */
    public static final NamespacedId MIGRATION =
            new NamespacedId("com.rennerio.scadaops.sql/migration");
    /** The `com.rennerio.scadaops.sql/transactionGroup` resource type. */
    public static final NamespacedId TRANSACTION_GROUP =
            new NamespacedId("com.rennerio.scadaops.sql/transactionGroup");
    /** The `com.rennerio.scadaops.sql/report` resource type. */
    public static final NamespacedId REPORT =
            new NamespacedId("com.rennerio.scadaops.sql/report");

    /**
     * Gives two things: the ServiceKeys for running module services, found by family and
     * optionally by resource type, and modules.call, the channel every service call in this class
     * goes through.
     */
    private final ModuleServices modules;
    /**
     * Every check asks this policy with the gateway scope. The resource argument is null for
     * gateway-wide grants and a project id in authorizeProject.
     */
    private final AccessPolicy policy;
    /**
     * Used in two ways: each invocation is checked against it before authorization, and it
     * supplies "now" for shelve ends and expression evaluation.
     */
    private final Clock clock;
    /**
     * Only instantiate and reconcile use this, and each sends at most one batch per call.
     */
    private final BatchCommit commit;
    /**
     * Answers are matched to the asked ids by position. instanceValues and evaluate read a missing
     * tail entry as NOT_FOUND.
     */
    private final SignalReads reads;
    /**
     * Supplies actor labels for alarm action contexts and for the "by" of a delivery resend or
     * close-out. The label may be null.
     */
    private final ActorLabels labels;
    /**
     * Gives each resource's raw body. The MQTT, pipeline, script and SQL listings parse it, and
     * the named-query lookups filter it by id.
     */
    private final ResourceListing listing;
    /**
     * Only mqttConnections reads this.
     */
    private final ConnectionHealth health;
    /**
     * Typed requests are compiled twice against this engine: once to collect paths, once against
     * their resolved types.
     */
    private final ExpressionEngine expressions;

    /** Commits a batch of resource writes. */
    @FunctionalInterface
    public interface BatchCommit {
        /**
         * Its outcome's committed() decides whether reconcile goes on to retire resources.
         */
        ResourceAdministration.BatchOutcome apply(Invocation invocation,
                List<ResourceAdministration.WriteRequest> writes);
    }

    /** Reads the current values of signals, answered in the order asked. */
    @FunctionalInterface
    public interface SignalReads {
        /**
         * The answer list is positional: entry n belongs to signalIds.get(n).
         */
        List<WebBackend.SignalRead> read(Invocation invocation, List<UUID> signalIds);
    }

    /** Resolves an actor's display label. */
    @FunctionalInterface
    public interface ActorLabels {
        /**
         * May answer null or blank. context() treats both as absent and cuts a long label to 256
         * characters.
         */
        String label(UUID actorId);
    }

    /** A resource read for a listing: its id, name, and canonical body. */
    public record Listed(UUID resourceId, String name, String bodyJson) {}

    /**
     * Lists every resource of one type. Callers filter by project or id themselves.
     */
    @FunctionalInterface
    public interface ResourceListing {
        List<Listed> list(Invocation invocation, NamespacedId type);
    }

    /** A connection's link state as its family's health report carries it. */
    public record Health(String health, String message, Instant since) {}

    /**
     * Keyed by resource id. A resource missing from the map has no known health.
     */
    @FunctionalInterface
    public interface ConnectionHealth {
        Map<UUID, Health> health(Invocation invocation, NamespacedId type);
    }

    /** Whether a caller may read every tag, or only the ones its reader confines it to. */
    private volatile TagReadSecurity tagSecurity = TagReadSecurity.OPEN;
    /** Providers housed on other gateways. */
    private volatile RemoteProviders remote;

    /**
     * @param modules the running module services
     * @param policy the authorization decision
     * @param clock the clock invocations and holds are measured against
     * @param commit commits batches of resource writes
     * @param reads values for signals
     * @param labels resolves an actor's display label
     * @param listing lists the resources of a type
     * @param health reads a connection's link state
     * @param expressions the expression engine
     */
    public FeatureBackend(
            ModuleServices modules,
            AccessPolicy policy,
            Clock clock,
            BatchCommit commit,
            SignalReads reads,
            ActorLabels labels,
            ResourceListing listing,
            ConnectionHealth health,
            ExpressionEngine expressions) {
        // Every collaborator passed here is required. The optional ones are registered later
        // through the fluent setters and start from inert defaults.
        this.modules = Objects.requireNonNull(modules);
        this.policy = Objects.requireNonNull(policy);
        this.clock = Objects.requireNonNull(clock);
        this.commit = Objects.requireNonNull(commit);
        this.reads = Objects.requireNonNull(reads);
        this.labels = Objects.requireNonNull(labels);
        this.listing = Objects.requireNonNull(listing);
        this.health = Objects.requireNonNull(health);
        this.expressions = Objects.requireNonNull(expressions);
    }

    /** The clock this backend measures time against. */
    public Clock clock() {
        // Shared with callers so that times they compute match the clock used for invocation
        // checks and shelve ends.
        return clock;
    }

    /**
     * The default answers an empty map, so nothing reads as simulated until a function is
     * registered.
     */
    private volatile Function<Collection<UUID>, Map<UUID, SignalSimulation.Mark>>
            simulationMarks = ids -> Map.of();

    /** Registers what the simulation layer forces, so a read can say that its value is simulated. */
    public FeatureBackend simulationMarks(
            Function<Collection<UUID>, Map<UUID, SignalSimulation.Mark>> marks) {
        // The field is volatile, so a registration takes effect on the next read in any thread.
        simulationMarks = Objects.requireNonNull(marks);
        return this;
    }

    /** Which of the signals, if any, are simulated. */
    public Map<UUID, SignalSimulation.Mark> simulationMarks(Collection<UUID> ids) {
        // An empty id collection never reaches the registered function.
        return ids.isEmpty() ? Map.of() : simulationMarks.apply(ids);
    }

    /** Confines tag visibility. */
    public FeatureBackend tagSecurity(TagReadSecurity security) {
        // Later calls ask this value for a fresh reader each time, so a swap affects the next
        // request and not one already running.
        this.tagSecurity = Objects.requireNonNull(security);
        return this;
    }

    /** Registers the providers housed on other gateways. */
    public FeatureBackend remoteProviders(RemoteProviders value) {
        // Null is accepted here and switches off every remote branch, since all of them test for a
        // null registration first.
        this.remote = value;
        return this;
    }

    /** Whether a provider lives on another gateway. */
    public boolean isRemoteProvider(UUID provider) {
        // Public wrapper so routes can choose a remote or local path before calling in.
        return remoteProvider(provider);
    }

    /**
     * A null provider id is never remote, so an unscoped request always takes the local path.
     */
    private boolean remoteProvider(UUID provider) {
        // The volatile field is read once into a local, so the null test and the lookup use the
        // same registration.
        RemoteProviders current = remote;
        return current != null && provider != null && current.isRemote(provider);
    }

    /**
     * Answers null rather than an empty object when no remote gateway carries alarms. Callers use
     * that null to choose the local-only path.
     */
    private RemoteAlarms remoteAlarms() {
        RemoteProviders current = remote;
        // alarms() is called twice on the same snapshot, so both calls see the same registration.
        return current != null && current.alarms().any() ? current.alarms() : null;
    }

    /** The visibility confinement in force. */
    public TagReadSecurity tagSecurity() {
        return tagSecurity;
    }

    /**
     * Every permission check goes through here, apart from authorizeProject and seesRecipients.
     */
    private void authorize(Invocation invocation, NamespacedId permission) {
        // The invocation checks itself against the clock before the policy is asked, so its own
        // failure comes first.
        invocation.check(clock);
        // The resource argument is null, so this checks a gateway-wide grant and not a
        // project-scoped one.
        policy.authorize(invocation, "com.rennerio.scadaops.gateway", permission, null);
    }

    /**
     * Converts a contract-argument failure to the structured error every route returns, so a
     * caller-supplied out-of-range value is rejected as a bad request rather than an uncaught
     * exception.
     */
    public static <T> T valid(Supplier<T> constructor) {
        // Wraps record and query constructors that validate their arguments by throwing.
        try {
            // Only IllegalArgumentException and NullPointerException are converted. Any other
            // exception from the supplier propagates unchanged.
            return constructor.get();
        } catch (IllegalArgumentException | NullPointerException ex) {
            // A null message becomes "Invalid request", so the structured failure always carries
            // some text.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, ex.getMessage() == null
                    ? "Invalid request" : ex.getMessage());
        }
    }

    /**
     * Prefers the catalog registered for the tag-provider resource type. If there is none, it
     * takes the first catalog of the family.
     */
    private ServiceKey<ModelCatalog> catalog() {
        // When neither lookup finds a catalog, every model read fails with UNAVAILABLE.
        return modules.key(ModelCatalog.FAMILY, TAG_PROVIDER, ModelCatalog.class)
                .or(() -> modules.first(ModelCatalog.FAMILY, ModelCatalog.class))
                .orElseThrow(() -> new Failure(
                        Failure.Code.UNAVAILABLE, "No running model catalog"));
    }

    /** Resolves the running alarm service. */
    private ServiceKey<AlarmService> alarms() {
        // Takes the first running alarm service. With none running, the caller gets UNAVAILABLE
        // rather than a null key.
        return modules.first(AlarmService.FAMILY, AlarmService.class).orElseThrow(() -> new Failure(
                Failure.Code.UNAVAILABLE, "No running alarm service"));
    }

    private ServiceKey<PipelineService> pipelineService() {
        // Same lookup rule as the alarm service: the first running service, otherwise UNAVAILABLE.
        return modules.first(PipelineService.FAMILY, PipelineService.class).orElseThrow(() -> new Failure(
                Failure.Code.UNAVAILABLE, "No running pipeline service"));
    }

    /** Calls the running pipeline service behind a permission check of the caller's. */
    private <R> R pipelines(
            Invocation invocation, NamespacedId permission, Function<PipelineService, R> call) {
        // The permission is checked before the service is looked up, so an unauthorized caller is
        // refused even when no pipeline service is running.
        authorize(invocation, permission);
        // The call runs under the caller's invocation.
        return modules.call(invocation, pipelineService(), call);
    }

    private ServiceKey<ScriptService> scriptService() {
        // With no script service running, every script route fails with UNAVAILABLE.
        return modules.first(ScriptService.FAMILY, ScriptService.class).orElseThrow(() -> new Failure(
                Failure.Code.UNAVAILABLE, "No running script service"));
    }

    /** Calls the running script service behind a permission check of the caller's. */
    private <R> R scripts(
            Invocation invocation, NamespacedId permission, Function<ScriptService, R> call) {
        // As with pipelines, authorization happens before the service lookup.
        authorize(invocation, permission);
        return modules.call(invocation, scriptService(), call);
    }

    private ServiceKey<SqlService> sqlService() {
        // With no SQL service running, every SQL route fails with UNAVAILABLE.
        return modules.first(SqlService.FAMILY, SqlService.class).orElseThrow(() -> new Failure(
                Failure.Code.UNAVAILABLE, "No running SQL service"));
    }

    /** Runs a SQL operation behind a permission check, as the scripts and pipelines do. */
    private <R> R sql(
            Invocation invocation, NamespacedId permission, Function<SqlService, R> call) {
        // The permission checked here is the SQL-specific one. Some callers check a
        // resource-administration grant first.
        authorize(invocation, permission);
        return modules.call(invocation, sqlService(), call);
    }

    /**
     * Every catalog call, planning included, goes through this one read grant. Writing operations
     * add the edit grant themselves.
     */
    private <R> R models(Invocation invocation, Function<ModelCatalog, R> call) {
        authorize(invocation, ModelCatalog.READ);
        // catalog() is resolved on each call, so a catalog that stops or starts between requests
        // is noticed.
        return modules.call(invocation, catalog(), call);
    }

    private <R> R alarms(
            Invocation invocation, NamespacedId permission, Function<AlarmService, R> call) {
        // The caller's permission is checked first, then the service is resolved.
        authorize(invocation, permission);
        return modules.call(invocation, alarms(), call);
    }

    /** Every instantiable type, optionally narrowed to one provider.  Read-gated. */
    public List<TypeSummary> types(Invocation invocation, UUID providerId) {
        // Copied, so callers get an immutable list whatever the catalog returned.
        return List.copyOf(models(invocation, c -> c.types(invocation, providerId)));
    }

    /** One resolved type, or not found.  Read-gated. */
    public ResolvedType type(Invocation invocation, UUID typeId) {
        // An empty Optional from the catalog becomes NOT_FOUND.
        return models(invocation, c -> c.type(invocation, typeId))
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Type not found"));
    }

    /** The impact of changing a type to a proposed body.  Read-gated. */
    public ImpactReport impact(Invocation invocation, UUID typeId, String proposedBodyJson) {
        // Rejects a null body before authorization, so a missing body fails as a null-pointer
        // error even for an unauthorized caller.
        Objects.requireNonNull(proposedBodyJson);
        return models(invocation, c -> c.impact(invocation, typeId, proposedBodyJson));
    }

    /** A page of instances matching a query.  Read-gated. */
    public InstancePage instances(Invocation invocation, InstanceQuery query) {
        // Passes the query to the catalog unchanged. Paging and limits are judged there.
        return models(invocation, c -> c.instances(invocation, query));
    }

    /** One resolved instance, or not found.  Read-gated. */
    public ResolvedInstance instance(Invocation invocation, UUID instanceId) {
        // An empty Optional becomes NOT_FOUND, just as type() does.
        return models(invocation, c -> c.instance(invocation, instanceId))
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Instance not found"));
    }

    /**
     * An instance's member tags read together: each member's current value, plus per-member quality
     * that differs from good and an overall quality of the worst member's.  Each tag's own failure
     * lands on that tag's quality, so one unreadable member never fails the whole instance.
     */
    public record InstanceValues(UUID instanceId, Instant timestamp, Quality quality,
            Map<String, TypedValue> values, Map<String, QualityCode> qualities) {
        /**
         * The compact constructor copies both maps into sorted TreeMaps, so member paths always
         * come out in name order.
         */
        public InstanceValues {
            // Wrapped unmodifiable after copying, so the record does not share the caller's maps.
            values = Collections.unmodifiableMap(new TreeMap<>(values));
            qualities = Collections.unmodifiableMap(new TreeMap<>(qualities));
        }
    }

    /** Reads every readable member of an instance in one call. */
    public InstanceValues instanceValues(Invocation invocation, UUID instanceId) {
        // Resolving the instance first means a missing instance gives NOT_FOUND under the catalog
        // read grant before the signal read grant is asked for.
        ResolvedInstance instance = instance(invocation, instanceId);
        // Reading values needs the signal read grant on top of the catalog read grant used by
        // instance().
        authorize(invocation, SignalProvider.READ);
        // One reader serves the whole call, so every member is judged against the same
        // confinement.
        TagReadSecurity.Reader reader = tagSecurity.reader(invocation);
        // Members the caller may not read are dropped silently: they appear in neither map, so the
        // caller cannot tell them from absent members.
        List<SignalDescriptor> members = instance.members().stream().filter(reader::mayRead).toList();
        // values holds every readable member. qualities holds only the members whose quality is
        // not good.
        Map<String, TypedValue> values = new TreeMap<>();
        Map<String, QualityCode> qualities = new TreeMap<>();
        // Starts at GOOD, so the overall quality stays good until some member is worse.
        QualityCode worst = QualityCode.GOOD;
        // Stays null when every member is good or there are no members. The overall quality is
        // then made up as plain GOOD.
        Quality worstQuality = null;
        // Ends as the newest source time among members, or null when no member carried one.
        Instant latest = null;
        // Read in bounded chunks, so one instance cannot demand an unbounded provider read.
        for (int from = 0; from < members.size(); from += 256) {
            // For example, 600 members are read as chunks 0–255, 256–511 and 512–599: three read
            // calls.
            List<SignalDescriptor> chunk = members.subList(from, Math.min(members.size(), from + 256));
            // The chunk's signal ids go in member order, so answer n belongs to chunk member n.
            List<WebBackend.SignalRead> results = reads.read(
                    invocation, chunk.stream().map(SignalDescriptor::signalId).toList());
            for (int n = 0; n < chunk.size(); n++) {
                SignalDescriptor member = chunk.get(n);
                // Keyed by member path, falling back to the full path. Two members with the same
                // key leave only the later one in the map.
                String key = member.memberPath() == null ? member.path() : member.memberPath();
                // A short answer list leaves the missing members with no read, which the else
                // branch treats as NOT_FOUND.
                WebBackend.SignalRead read = n < results.size() ? results.get(n) : null;
                TypedValue value;
                Quality quality;
                Instant sourceTime = null;
                // A value is taken only when the read, its result and its sample are all present.
                // Anything less becomes a missing value.
                if (read != null && read.result() != null && read.result().sample() != null) {
                    Sample sample = read.result().sample();
                    value = sample.value();
                    quality = sample.quality();
                    sourceTime = sample.sourceTime();
                } else {
                    // A member that could not be read still gets an entry, with MISSING as its
                    // kind.
                    value = new TypedValue(TypedValue.Kind.MISSING, null);
                    // The cause is chosen in order: no read at all, then the read's own error,
                    // then the result's error, and finally NOT_FOUND as the fallback.
                    Failure.Code error = read == null
                            ? Failure.Code.NOT_FOUND
                            : read.error() != null ? read.error()
                            : read.result() != null && read.result().error() != null ? read.result().error()
                            : Failure.Code.NOT_FOUND;
                    // The quality's text is the failure code's name. For example, TIMEOUT gives
                    // BAD_TIMEOUT with the text "TIMEOUT".
                    quality = Quality.of(unavailable(error), error.name(), null);
                }
                values.put(key, value);
                // Compared on the normalized code, so different raw qualities with the same
                // meaning rank alike.
                QualityCode code = quality.normalized();
                // Only qualities that are not good are listed, which keeps the map empty for a
                // fully healthy instance.
                if (!code.isGood()) {
                    qualities.put(key, code);
                }
                // Strictly worse only. When two members tie, the first one read keeps its place as
                // the overall quality.
                if (worse(code, worst)) {
                    worst = code;
                    worstQuality = quality;
                }
                // Picks the newest source time. A member without one never changes latest.
                if (sourceTime != null && (latest == null || sourceTime.isAfter(latest))) {
                    latest = sourceTime;
                }
            }
        }
        // The overall quality is the worst member's full Quality, text included, not only its
        // code.
        Quality overall = worstQuality == null ? Quality.of(QualityCode.GOOD, null, null) : worstQuality;
        // The constructor sorts and freezes both maps.
        return new InstanceValues(instanceId, latest, overall, values, qualities);
    }

    /** Whether the candidate is a worse finding than the current one: by severity and, within one
     *  severity, by the numeric code. */
    private static boolean worse(QualityCode candidate, QualityCode current) {
        // Severity is compared first.
        int c = candidate.severity().compareTo(current.severity());
        // Within one severity, the higher numeric code counts as worse. For example, two codes of
        // equal severity numbered 2 and 5: the one numbered 5 wins. Equal codes are not worse.
        return c > 0 || (c == 0 && candidate.code() > current.code());
    }

    /** The quality of a value that could not be read, by why the read failed.  A failure with no
     *  finer account gets the generic bad code. */
    public static QualityCode unavailable(Failure.Code error) {
        // Maps a failure code to a quality code. Both instanceValues and expression inputs use it,
        // so an unreadable value is reported the same way in both.
        return switch (error) {
            case NOT_FOUND -> QualityCode.BAD_REFERENCE_NOT_FOUND;
            case PERMISSION_DENIED -> QualityCode.BAD_ACCESS_DENIED;
            case UNAVAILABLE -> QualityCode.BAD_NOT_CONNECTED;
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            // Every failure code not listed above collapses to the generic bad code.
            default -> QualityCode.BAD;
        };
    }

    /** A plan and its batch outcome, the outcome present only when the plan was committed. */
    public record Instantiation(InstantiatePlan plan, ResourceAdministration.BatchOutcome batch) {}

    /**
     * Plans, and optionally commits, the creation of instances from a model template.  The commit
     * goes through the batch commit as one batch.
     *
     * <p>A dry run (or a plan carrying problems) commits nothing and returns the plan alone.
     */
    public Instantiation instantiate(Invocation invocation, InstantiateRequest request, boolean dryRun) {
        // A null request fails before any authorization.
        Objects.requireNonNull(request);
        // Committing needs the edit grant. A dry run needs only the catalog read grant, which
        // models() checks.
        if (!dryRun) {
            authorize(invocation, ResourceAdministration.EDIT);
        }
        // The catalog builds the plan even when it will be committed, so a committed plan is
        // always one that was just computed.
        InstantiatePlan plan = models(invocation, c -> c.plan(invocation, request));
        // Three cases return the plan alone: a dry run, a plan with problems, or a plan with no
        // writes. Its batch is then null.
        if (dryRun || !plan.problems().isEmpty() || plan.writes().isEmpty()) {
            return new Instantiation(plan, null);
        }
        // A batch carries at most 1000 writes; a larger plan is rejected whole rather than
        // truncated.
        if (plan.writes().size() > 1000) {
            // Checked only after the problem check, so a plan that has problems and exceeds the
            // limit is still returned as a plan rather than refused.
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Plan exceeds one batch");
        }
        // Each planned write is copied field by field into a write request, base revision
        // included, so the commit can judge the revision the plan was made from.
        List<ResourceAdministration.WriteRequest> writes = new ArrayList<>();
        for (ResourceWrite write : plan.writes()) {
            writes.add(new ResourceAdministration.WriteRequest(write.resourceId(), write.typeId(),
                    write.schemaVersion(), write.baseRevision(), write.bodyJson()));
        }
        // The batch outcome is returned as it came, whether or not the batch committed.
        return new Instantiation(plan, commit.apply(invocation, List.copyOf(writes)));
    }

    /** Model reads ride the catalog read grant. */
    public void authorizeModels(Invocation invocation) {
        // Lets a route check the catalog read grant before doing work of its own.
        authorize(invocation, ModelCatalog.READ);
    }

    /** Retires a resource; registered by the host. */
    @FunctionalInterface
    public interface Retirer {
        /**
         * A Failure thrown here refuses that one resource; reconcile records it as a problem and
         * goes on.
         */
        void retire(Invocation invocation, UUID resourceId, Digest baseRevision);
    }

    /**
     * Null until the host registers one. Until then, every planned retirement becomes a problem.
     */
    private volatile Retirer retirer;

    /** Registers how a resource is retired. */
    public FeatureBackend retirer(Retirer retirer) {
        // Null is refused, so once set the retirer cannot be cleared.
        this.retirer = Objects.requireNonNull(retirer);
        return this;
    }

    /** Lists a resource's referrers, at most as many as asked for. */
    @FunctionalInterface
    public interface Referrers {
        /**
         * The limit bounds how many referrers come back for one resource.
         */
        List<ResourceStore.Referrer> referrers(Invocation invocation, UUID resourceId, int limit);
    }

    /**
     * Null until registered. Until then, impact() answers an empty map.
     */
    private volatile Referrers referrers;

    /** How many referrers are listed for each resource a reconciliation would retire. */
    static final int IMPACT_REFERRERS = 5;

    /** The most retired resources a reconciliation's impact answers for. */
    static final int IMPACT_INSTANCES = 200;

    /** Registers how referrers are listed. */
    public FeatureBackend referrers(Referrers referrers) {
        this.referrers = Objects.requireNonNull(referrers);
        return this;
    }

    /**
     * The outcome of reconciling a template.  {@code impact} is filled only when nothing was
     * committed: it answers what the retirements would break.
     */
    public record Reconciliation(TemplatePlan plan,
            ResourceAdministration.BatchOutcome batch, int retired, List<String> retireProblems,
            Map<UUID, List<ResourceStore.Referrer>> impact) {

        /**
         * The copies freeze both collections. Map.copyOf and List.copyOf also refuse null
         * elements.
         */
        public Reconciliation {
            retireProblems = List.copyOf(retireProblems);
            impact = Map.copyOf(impact);
        }

        /** Without an impact, for the callers that have none to give. */
        public Reconciliation(TemplatePlan plan,
                ResourceAdministration.BatchOutcome batch, int retired, List<String> retireProblems) {
            // Passes an empty impact, as every committed path does.
            this(plan, batch, retired, retireProblems, Map.of());
        }
    }

    /**
     * The referrers of every resource a plan is about to retire.  Only when there is both a store
     * to ask and retiring to do.
     */
    private Map<UUID, List<ResourceStore.Referrer>> impact(Invocation invocation, TemplatePlan plan) {
        // Read once, so the whole impact walk uses one referrer source.
        Referrers current = referrers;
        // With no source, or nothing to retire, there is nothing to ask.
        if (current == null || plan.retires().isEmpty()) {
            return Map.of();
        }
        // Insertion order follows the plan's order of retirements.
        Map<UUID, List<ResourceStore.Referrer>> found = new LinkedHashMap<>();
        // Best effort: a failure leaves what was found so far.
        try {
            for (TemplatePlan.Retire retire : plan.retires()) {
                // Only resources that have referrers count toward the 200 cap. Resources with none
                // are asked about but not stored, so more than 200 may be asked.
                if (found.size() == IMPACT_INSTANCES) {
                    break;
                }
                // At most IMPACT_REFERRERS (five) referrers per resource.
                List<ResourceStore.Referrer> list = current.referrers(
                        invocation, retire.resourceId(), IMPACT_REFERRERS);
                // Resources with no referrers are left out, so the map lists only what would
                // actually be broken.
                if (!list.isEmpty()) {
                    found.put(retire.resourceId(), list);
                }
            }
        } catch (Failure unavailable) {
            // Logged at debug level only. The partial map is still returned.
            System.getLogger(FeatureBackend.class.getName()).log(
                    System.Logger.Level.DEBUG, "Reconcile impact not available", unavailable);
        }
        // The map may be partial after a failure or after the 200-resource cap.
        return found;
    }

    /**
     * Plans, and optionally commits, bringing instances back into line with a template.  The writes
     * are committed as one batch.
     *
     * <p>Retirement is not part of the batch: it is best-effort per resource, and a refused one
     * collects a problem rather than unwinding the writes that already landed.  A dry run retires
     * nothing and returns the plan with its impact.
     */
    public Reconciliation reconcile(Invocation invocation, UUID templateId, boolean dryRun) {
        // A null template id fails before authorization.
        Objects.requireNonNull(templateId);
        // Only a real reconcile needs the edit grant. A dry run rides the catalog read grant.
        if (!dryRun) {
            authorize(invocation, ResourceAdministration.EDIT);
        }
        // The catalog computes both the writes and the retirements for the template.
        TemplatePlan plan = models(invocation, c -> c.reconcile(invocation, templateId));
        // A dry run, a plan with problems, or a plan with no changes returns the plan and its
        // impact. Nothing is committed and nothing is retired.
        if (dryRun || !plan.problems().isEmpty() || !plan.changes()) {
            return new Reconciliation(
                    plan, null, 0, List.of(), impact(invocation, plan));
        }
        // Stays null when the plan only retires. The result then carries no batch.
        ResourceAdministration.BatchOutcome batch = null;
        if (!plan.writes().isEmpty()) {
            List<ResourceAdministration.WriteRequest> writes = new ArrayList<>();
            for (ResourceWrite write : plan.writes()) {
                writes.add(new ResourceAdministration.WriteRequest(write.resourceId(), write.typeId(),
                        write.schemaVersion(), write.baseRevision(), write.bodyJson()));
            }
            // All writes go in one batch, so they land together or not at all.
            batch = commit.apply(invocation, List.copyOf(writes));
            // Nothing is retired on top of a batch that did not commit.
            if (!batch.committed()) {
                // This return carries no impact, only the plan and the failed batch.
                return new Reconciliation(plan, batch, 0, List.of());
            }
        }
        // Counts only the retirements that succeeded.
        int retired = 0;
        List<String> problems = new ArrayList<>();
        // Read once, so every retirement in this call uses the same retirer.
        Retirer current = retirer;
        for (TemplatePlan.Retire retire : plan.retires()) {
            // Without a retirer, each planned retirement is reported rather than silently skipped.
            if (current == null) {
                problems.add(retire.resourceId() + ": this host cannot retire resources");
                continue;
            }
            try {
                // Runs in plan order, each against its own base revision. A refusal does not stop
                // the later ones.
                current.retire(invocation, retire.resourceId(), retire.baseRevision());
                retired++;
            } catch (Failure refused) {
                problems.add(retire.resourceId() + ": " + refused.getMessage());
            }
        }
        // No impact is attached here, since the retirements were attempted.
        return new Reconciliation(plan, batch, retired, problems);
    }

    /** One namespace page.  The limit is validated here rather than in each caller. */
    public NamespacePage browse(Invocation invocation, UUID providerId, String path, String cursor, int limit) {
        // Checked before authorization, so a bad limit gives INVALID_CONFIGURATION to any caller.
        // For example, limit 0 or 501 is refused.
        if (limit < 1 || limit > 500) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 500");
        }
        // A remote provider is browsed on its own gateway under the local catalog read grant, and
        // the local catalog is not consulted.
        if (remoteProvider(providerId)) {
            authorize(invocation, ModelCatalog.READ);
            // A null path becomes the empty path, the provider's root, just as on the local
            // branch.
            return remote.namespace(invocation, providerId, path == null ? "" : path, cursor, limit);
        }
        // The local catalog applies its own grant check through models().
        NamespacePage page = models(invocation,
                c -> c.browse(invocation, providerId, path == null ? "" : path, cursor, limit));
        // The unscoped page also lists the remote providers' roots.
        return providerId == null ? withRemoteRoots(page) : page;
    }

    /** Appends the remote roots to the last page only, so a walk over the pages sees them once. */
    private NamespacePage withRemoteRoots(NamespacePage page) {
        // Read once, so the checks and the root list come from one registration.
        RemoteProviders current = remote;
        // A page with a next cursor is not the last page and is passed through unchanged.
        if (current == null || page.nextCursor() != null || !current.any()) {
            return page;
        }
        // Copied because the page's own node list is not changed.
        List<NamespaceNode> nodes = new ArrayList<>(page.nodes());
        for (NamespaceNode root : current.roots()) {
            // The page holds at most 500 nodes. For example, a last page of 498 local nodes and
            // three remote roots gains only the first two roots.
            if (nodes.size() < 500) {
                nodes.add(root);
            }
        }
        // The cursor stays null, because this was the last page.
        return new NamespacePage(nodes, null, page.namespaceRevision());
    }

    /** A namespace search.  Searching one remote provider forwards the query intact; an unscoped
     *  text search for signals asks every remote provider as well. */
    public NamespacePage search(Invocation invocation, NamespaceQuery query) {
        // A search scoped to a remote provider is forwarded whole, cursor included.
        if (remoteProvider(query.providerId())) {
            authorize(invocation, ModelCatalog.READ);
            // Authorization happened just before, under the local catalog read grant.
            return remote.search(invocation, query);
        }
        // The local search runs first. Remote matches can only fill the room it leaves.
        NamespacePage local = models(invocation, c -> c.search(invocation, query));
        // Widened only in the cases withRemoteMatches allows.
        return withRemoteMatches(invocation, query, local);
    }

    /**
     * Adds remote signal matches to the first page of an unscoped text search.
     */
    private NamespacePage withRemoteMatches(Invocation invocation, NamespaceQuery query, NamespacePage local) {
        // Read once, so the whole widening uses one registration.
        RemoteProviders current = remote;
        // A continuation page belongs to the source its cursor came from, so only a first page is
        // widened.
        if (current == null || !current.any() || query.providerId() != null || query.cursor() != null
                || query.text() == null || query.text().isBlank()
                || (!query.kinds().isEmpty() && !query.kinds().contains(NamespaceNode.Kind.SIGNAL))) {
            // Blank text, scoped searches, continuation pages and searches whose kinds exclude
            // signals all keep the local page as it is.
            return local;
        }
        // Copied so local matches come first and remote ones follow.
        List<NamespaceNode> nodes = new ArrayList<>(local.nodes());
        for (NamespaceNode root : current.roots()) {
            // Room is what remains of the limit. For example, with a limit of 100 and 90 local
            // nodes, the first remote root is asked for 10.
            int room = query.limit() - nodes.size();
            // Once the page is full, later roots are not asked at all.
            if (room <= 0) {
                break;
            }
            try {
                // A fresh query for that root's provider, with no cursor, and the remaining room
                // as its limit.
                NamespacePage page = current.search(invocation, new NamespaceQuery(
                        root.providerId(), query.text(), query.pathPrefix(), query.kinds(), null, null, room));
                // All nodes the remote answered are added, so the page stays within the limit only
                // if the remote honours it.
                nodes.addAll(page.nodes());
            } catch (Failure unreachable) {
                // One unreachable provider does not fail the search.
                System.getLogger(FeatureBackend.class.getName()).log(System.Logger.Level.DEBUG,
                        "Remote provider " + root.name() + " not searched: " + unreachable.code(), unreachable);
            }
        }
        // The next cursor stays the local one, so the next page reads the local source alone, as
        // the guard above requires.
        return new NamespacePage(nodes, local.nextCursor(), local.namespaceRevision());
    }

    /** Whether a provider on another gateway accepts writes from this caller. */
    public boolean remoteWritable(Invocation invocation, UUID provider) {
        // Short-circuits, so the remote writable check runs only for a registered remote provider.
        return remoteProvider(provider) && remote.writable(invocation, provider);
    }

    /** A namespace page with the caller's confinement applied. */
    public NamespacePage readable(Invocation invocation, NamespacePage page) {
        // One reader per page, so the signal screening and the branch flags judge against the same
        // confinement.
        TagReadSecurity.Reader reader = tagSecurity.reader(invocation);
        // Signals are dropped before branches are looked at.
        List<NamespaceNode> kept = withoutDenied(reader, page.nodes());
        // Flags are adjusted on what was kept after signals were dropped.
        kept = childFlags(reader, kept);
        // When nothing changed, the original page object is returned rather than a copy.
        if (kept.equals(page.nodes())) {
            return page;
        }
        return new NamespacePage(kept, page.nextCursor(), page.namespaceRevision());
    }

    /** One policy call for the whole page rather than one per entry. */
    private static List<NamespaceNode> withoutDenied(TagReadSecurity.Reader reader, List<NamespaceNode> nodes) {
        // Gathers the page's signal ids so one denied() call covers them all.
        List<UUID> signals = new ArrayList<>();
        for (NamespaceNode node : nodes) {
            if (node.kind() == NamespaceNode.Kind.SIGNAL) {
                signals.add(node.id());
            }
        }
        // A page without signals needs no policy call.
        if (signals.isEmpty()) {
            return nodes;
        }
        // A denied set of ids, answered in one call.
        Set<UUID> denied = reader.denied(signals);
        // Returns the original list itself, which lets readable() find no change by equality.
        if (denied.isEmpty()) {
            return nodes;
        }
        List<NamespaceNode> kept = new ArrayList<>();
        for (NamespaceNode node : nodes) {
            // Only denied signals are dropped. Folders, instances and providers always stay.
            if (node.kind() == NamespaceNode.Kind.SIGNAL && denied.contains(node.id())) {
                continue;
            }
            kept.add(node);
        }
        return kept;
    }

    /** A branch with no readable content gets no expander.  Asked per provider; a remote
     *  provider's nodes are left as its gateway answered them. */
    private List<NamespaceNode> childFlags(TagReadSecurity.Reader reader, List<NamespaceNode> nodes) {
        // Groups branch paths by provider, in page order. Branches on remote providers are
        // skipped, since the local reader cannot judge them.
        Map<UUID, List<String>> byProvider = new LinkedHashMap<>();
        for (NamespaceNode node : nodes) {
            if (branch(node) && !remoteProvider(node.providerId())) {
                byProvider.computeIfAbsent(node.providerId(), k -> new ArrayList<>()).add(node.path());
            }
        }
        // With no local branches there is nothing to judge.
        if (byProvider.isEmpty()) {
            return nodes;
        }
        // Per provider, the set of paths that hold nothing readable.
        Map<UUID, Set<String>> empty = new HashMap<>();
        // One withoutReadable call per provider, however many branches it has on the page.
        byProvider.forEach((provider, paths) -> empty.put(provider, reader.withoutReadable(provider, paths)));
        List<NamespaceNode> out = new ArrayList<>();
        for (NamespaceNode node : nodes) {
            // A branch whose path came back as empty loses its expander. Every other node is kept
            // as it was.
            out.add(branch(node) && empty.containsKey(node.providerId())
                    && empty.get(node.providerId()).contains(node.path()) ? withoutChildren(node) : node);
        }
        // A new list, so the caller can tell by equality whether anything changed.
        return out;
    }

    /**
     * A node counts as a branch only if it claims children and is a folder or an instance. Signals
     * and providers are never changed.
     */
    private static boolean branch(NamespaceNode node) {
        return node.hasChildren()
                && (node.kind() == NamespaceNode.Kind.FOLDER || node.kind() == NamespaceNode.Kind.INSTANCE);
    }

    /**
     * A copy that differs only in having hasChildren set to false.
     */
    private static NamespaceNode withoutChildren(NamespaceNode node) {
        return new NamespaceNode(node.path(), node.name(), node.kind(), node.providerId(), node.id(),
                node.dataType(), node.typeId(), node.typeName(), false);
    }

    /** A signal's diagnostics, with links to tags the caller may not read left out. */
    public SignalDiagnostics diagnostics(Invocation invocation, UUID signalId) {
        // Needs the catalog read grant, like the other model reads.
        authorize(invocation, ModelCatalog.READ);
        TagReadSecurity.Reader reader = tagSecurity.reader(invocation);
        // A signal the caller may not read gets the same NOT_FOUND as a missing one, so whether it
        // exists is not revealed.
        if (!reader.mayRead(signalId)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Signal not found");
        }
        // An empty Optional from the catalog also becomes NOT_FOUND.
        SignalDiagnostics found = models(invocation, c -> c.diagnostics(invocation, signalId))
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Signal not found"));
        // Links to signals the caller may not read are screened out before the diagnostics are
        // returned.
        return readableLinks(found, reader);
    }

    /** Drops denied links; a signal that reads a denied tag has its source and last error hidden,
     *  since they may name that tag. */
    private static SignalDiagnostics readableLinks(SignalDiagnostics d, TagReadSecurity.Reader reader) {
        // Dependencies and dependents go into one list, so one policy call covers both directions.
        List<UUID> linked = new ArrayList<>();
        d.dependencies().forEach(link -> linked.add(link.signalId()));
        d.dependents().forEach(link -> linked.add(link.signalId()));
        // No links means no policy call at all.
        Set<UUID> denied = linked.isEmpty() ? Set.of() : reader.denied(linked);
        // When nothing is denied, the catalog's diagnostics come back unchanged.
        if (denied.isEmpty()) {
            return d;
        }
        // Only a denied dependency hides the source. A denied dependent is only dropped from the
        // list.
        boolean hiddenSource = d.dependencies().stream().anyMatch(link -> denied.contains(link.signalId()));
        // Rebuilds the diagnostics with every field copied except source, last error and error
        // time, which are replaced only when a dependency is denied, plus the two filtered link
        // lists.
        return new SignalDiagnostics(d.signalId(), d.providerId(), d.path(), d.kind(),
                hiddenSource ? HIDDEN_SOURCE : d.source(), d.connectionId(), d.group(), d.mode(),
                d.rate(), d.rateState(), d.value(), d.quality(), d.sourceTime(), d.updatedAt(), d.updates(),
                d.evaluations(), d.lastEvaluationNanos(), hiddenSource ? null : d.lastError(),
                hiddenSource ? null : d.lastErrorAt(), d.subscribers(), readable(d.dependencies(), denied),
                readable(d.dependents(), denied));
    }

    /**
     * Shown in place of the source text of a signal that reads a denied tag.
     */
    static final String HIDDEN_SOURCE = "Reads a tag your role can't see";

    /**
     * Keeps the links' order and drops only the denied ones.
     */
    private static List<SignalDiagnostics.Link> readable(
            List<SignalDiagnostics.Link> links, Set<UUID> denied) {
        return links.stream().filter(link -> !denied.contains(link.signalId())).toList();
    }

    /** Node metadata for a namespace page, omitted for providers.  Best effort: a failure yields no
     *  metadata rather than failing the page. */
    public Map<UUID, Map<String, String>> namespaceMetadata(Invocation invocation, NamespacePage page) {
        // Provider nodes are skipped, so only folders, instances and signals are asked about.
        List<UUID> ids = new ArrayList<>();
        for (NamespaceNode node : page.nodes()) {
            if (node.kind() != NamespaceNode.Kind.PROVIDER) {
                ids.add(node.id());
            }
        }
        // A page of only providers makes no catalog call.
        if (ids.isEmpty()) {
            return Map.of();
        }
        // Any RuntimeException is caught, a permission refusal from models() included. An
        // unauthorized caller therefore gets empty metadata rather than an error.
        try {
            // One catalog call for every id on the page.
            return models(invocation, c -> c.metadata(invocation, ids));
        } catch (RuntimeException ex) {
            System.getLogger(FeatureBackend.class.getName()).log(System.Logger.Level.DEBUG,
                    "Namespace metadata unavailable", ex);
            // The page still renders, just without metadata.
            return Map.of();
        }
    }

    /**
     * Write limits for the signals on a namespace page, by signal id.  They come from the full
     * descriptors, which the namespace nodes do not carry.  Best effort.
     */
    public Map<UUID, SignalDescriptor.WriteLimits> namespaceWriteLimits(Invocation invocation, NamespacePage page) {
        // Only signals carry write limits, so other nodes are not described.
        List<UUID> ids = new ArrayList<>();
        for (NamespaceNode node : page.nodes()) {
            if (node.kind() == NamespaceNode.Kind.SIGNAL) {
                ids.add(node.id());
            }
        }
        if (ids.isEmpty()) {
            return Map.of();
        }
        // Signals without limits are left out, so a missing key means no limits.
        Map<UUID, SignalDescriptor.WriteLimits> limits = new HashMap<>();
        // A failure anywhere, authorization included, discards what was gathered so far and
        // answers empty.
        try {
            // describe() splits the ids into chunks, so a large page costs several catalog calls.
            for (SignalDescriptor d : describe(invocation, ids)) {
                if (d.writeLimits() != null) {
                    limits.put(d.signalId(), d.writeLimits());
                }
            }
            // Reached only when every chunk succeeded.
            return limits;
        } catch (RuntimeException ex) {
            System.getLogger(FeatureBackend.class.getName()).log(System.Logger.Level.DEBUG,
                    "Write limits of a namespace page unavailable", ex);
            return Map.of();
        }
    }

    /** Resolves a path list to signals; at most 1000 paths. */
    public Map<String, SignalDescriptor> resolve(Invocation invocation, UUID providerId, Collection<String> paths) {
        // Checked before authorization, so more than 1000 paths is refused for any caller.
        if (paths.size() > 1000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many paths");
        }
        // Copied so the catalog sees a fixed list even if the caller's collection changes.
        return models(invocation, c -> c.resolve(invocation, providerId, List.copyOf(paths)));
    }

    /** Descriptors for signal ids, asked in chunks of 1000. */
    public List<SignalDescriptor> describe(Invocation invocation, List<UUID> signals) {
        // Results are appended in chunk order, so the output follows input order when the catalog
        // keeps order.
        List<SignalDescriptor> result = new ArrayList<>();
        // For example, 2500 ids become three catalog calls of 1000, 1000 and 500, each authorized
        // on its own.
        for (int from = 0; from < signals.size(); from += 1000) {
            // Copied so the lambda holds a stable list rather than a view of the caller's list.
            List<UUID> chunk = List.copyOf(
                    signals.subList(from, Math.min(signals.size(), from + 1000)));
            result.addAll(models(invocation, c -> c.describe(invocation, chunk)));
        }
        return result;
    }

    /** Metadata for nodes, chunked, best-effort: a failure yields what was fetched. */
    public Map<UUID, Map<String, String>> metadata(Invocation invocation, List<UUID> ids) {
        // Unlike namespaceMetadata, results from chunks that succeeded are kept after a failure.
        Map<UUID, Map<String, String>> result = new HashMap<>();
        try {
            // Chunked by 1000, like describe.
            for (int from = 0; from < ids.size(); from += 1000) {
                List<UUID> chunk = List.copyOf(
                        ids.subList(from, Math.min(ids.size(), from + 1000)));
                // Later chunks overwrite earlier entries for an id that appears twice.
                result.putAll(models(invocation, c -> c.metadata(invocation, chunk)));
            }
        } catch (RuntimeException ex) {
            // Logged at debug level. The caller gets whatever was fetched before the failure.
            System.getLogger(FeatureBackend.class.getName()).log(System.Logger.Level.DEBUG,
                    "Node metadata unavailable", ex);
        }
        return result;
    }

    // Alarms --------------------------------------------------------------------------------------

    /**
     * The actor label and note attached to an alarm action.  The label is cut to 256 characters; a
     * blank note or label is carried as absent.
     */
    private AlarmAction.Context context(Invocation invocation, String note) {
        // The label is looked up for the acting invocation, not taken from the request.
        String label = labels.label(invocation.actorId());
        // Cut to exactly 256 characters. For example, a 300-character label keeps its first 256.
        if (label != null && label.length() > 256) {
            label = label.substring(0, 256);
        }
        // A blank note travels as null, so the service never stores whitespace as a note.
        String text = note != null && !note.isBlank() ? note : null;
        String actor = labelOrNull(label);
        // The context constructor's own argument checks surface as INVALID_CONFIGURATION through
        // valid().
        return valid(() -> new AlarmAction.Context(actor, text));
    }

    /**
     * A blank label is treated as no label.
     */
    private static String labelOrNull(String label) {
        return label != null && !label.isBlank() ? label : null;
    }

    /**
     * Checks a batch's size before anything else in an action runs.
     */
    private static <T> List<T> actions(List<T> items) {
        // Null, empty and more than 256 items are all refused, before any authorization.
        if (items == null || items.isEmpty() || items.size() > 256) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Alarm actions take 1 to 256 items");
        }
        // Copied, so later screening and splitting work on a fixed, immutable list.
        return List.copyOf(items);
    }

    /** Current alarms from the running service, screened for the caller. */
    public StatusPage alarmStatus(Invocation invocation, AlarmFilter filter, String cursor, int limit) {
        // Checked before authorization. The alarm limit is 1000, twice the namespace limit.
        if (limit < 1 || limit > 1000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 1000");
        }
        // A null filter means every alarm.
        AlarmFilter query = filter == null ? AlarmFilter.ALL : filter;
        // The service page is screened for the caller before it is returned.
        return screenedStatus(invocation, alarms(invocation, AlarmService.READ,
                s -> s.status(invocation, query, cursor, limit)));
    }

    /** The tag ids among these that this invocation may not read, in one policy call. */
    private Set<UUID> hiddenSources(Invocation invocation, Collection<UUID> sources) {
        // Builds a deduplicated id list for one policy call. Null sources are dropped, so an alarm
        // without a source tag is never hidden.
        List<UUID> ids = new ArrayList<>();
        for (UUID source : sources) {
            // Duplicates are removed while first-seen order is kept.
            if (source != null && !ids.contains(source)) {
                ids.add(source);
            }
        }
        // No ids means no reader is made and no policy call happens.
        return ids.isEmpty() ? Set.of() : tagSecurity.reader(invocation).denied(ids);
    }

    /**
     * Drops alarms whose source tag this caller may not read, since an alarm carries its source's
     * path.
     */
    private StatusPage screenedStatus(Invocation invocation, StatusPage page) {
        // Collects the source tag of every alarm on the page.
        Set<UUID> hidden = hiddenSources(invocation, page.items().stream()
                .map(AlarmStatus::sourceSignalId).toList());
        // Only a resource editor is given the event sequence.
        long seq = editsResources(invocation) ? page.eventSeq() : 0L;
        // Nothing hidden: same items, with the sequence rule still applied.
        if (hidden.isEmpty()) {
            return new StatusPage(page.items(), page.nextCursor(), seq);
        }
        // The next cursor is kept even when items were dropped, so paging continues from the
        // service's position.
        return new StatusPage(page.items().stream()
                .filter(a -> !hidden.contains(a.sourceSignalId())).toList(), page.nextCursor(), seq);
    }

    /**
     * Drops journal events whose source tag the caller may not read, and strips sequence numbers
     * for non-editors.
     */
    private JournalPage screenedJournal(Invocation invocation, JournalPage page) {
        Set<UUID> hidden = hiddenSources(invocation, page.events().stream()
                .map(AlarmEvent::sourceSignalId).toList());
        // A caller who is not a resource editor gets the events without their sequence numbers,
        // hidden events or not.
        boolean editor = editsResources(invocation);
        // Only an editor with nothing hidden gets the service's page object unchanged.
        if (hidden.isEmpty() && editor) {
            return page;
        }
        List<AlarmEvent> events = new ArrayList<>();
        // Keeps order. Hidden events are skipped rather than replaced.
        for (AlarmEvent e : page.events()) {
            if (hidden.contains(e.sourceSignalId())) {
                continue;
            }
            // An editor keeps real sequence numbers. Anyone else gets events whose sequence is
            // zero.
            events.add(editor ? e : unsequenced(e));
        }
        // The cursor, retention start and pending count are taken from the service page as they
        // are.
        return new JournalPage(events, page.nextCursor(), page.retainedFrom(), page.pendingEvents());
    }

    /**
     * Copies every field except the sequence, which becomes zero.
     */
    private static AlarmEvent unsequenced(AlarmEvent e) {
        return new AlarmEvent(0L, e.eventId(), e.time(), e.kind(), e.alarmId(), e.occurrenceId(),
                e.sourceSignalId(), e.sourcePath(), e.name(), e.priority(), e.stateAfter(), e.value(),
                e.quality(), e.actorId(), e.actorLabel(), e.note(), e.shelvedUntil(), e.displayPath(),
                e.properties());
    }

    /**
     * Wraps a listener so it only ever sees alarms this caller's reader allows.  For a caller who
     * is not a resource editor, removals are passed on only for occurrences it was shown, and the
     * sequence is this listener's own count of deliveries.
     */
    private AlarmService.Listener screenedListener(Invocation invocation, AlarmService.Listener listener) {
        // Decided once when subscribing, so a grant change during the subscription does not alter
        // how this stream is screened.
        boolean editor = editsResources(invocation);
        return new AlarmService.Listener() {
            /** How many deliveries reached the wrapped listener. */
            private long sent;

            /** Serializes delivery, so the count and the shown set stay consistent. */
            private final ReentrantLock delivery = new ReentrantLock();
            /** The occurrences this reader was last shown. */
            private final Set<UUID> shown = new HashSet<>();

            @Override
            public void snapshot(List<AlarmStatus> current, long eventSeq) {
                // Snapshot and change deliveries share this lock, so the count and the shown set
                // move together.
                delivery.lock();
                try {
                    // Rows on hidden tags are dropped, for editors too.
                    List<AlarmStatus> rows = visible(current);
                    // Editors get the service's own sequence and need no record of what was shown.
                    if (editor) {
                        listener.snapshot(rows, eventSeq);
                        return;
                    }
                    // A snapshot replaces everything the reader held.
                    shown.clear();
                    // Records the occurrences sent in this snapshot. Later removals are judged
                    // against this set.
                    rows.forEach(a -> shown.add(a.occurrenceId()));
                    // The first delivery carries sequence 1. Each later one carries the next
                    // number, not the service's sequence.
                    listener.snapshot(rows, ++sent);
                } finally {
                    delivery.unlock();
                }
            }

            @Override
            public void changed(List<AlarmStatus> upserts, List<UUID> removedOccurrences, long eventSeq) {
                delivery.lock();
                try {
                    // Upserts on hidden tags are dropped before either path.
                    List<AlarmStatus> rows = visible(upserts);
                    if (editor) {
                        // Editors get every removal unfiltered, with the service's sequence.
                        listener.changed(rows, removedOccurrences, eventSeq);
                        return;
                    }
                    // Only removals of occurrences this reader was shown are passed on.
                    List<UUID> removed = removedOccurrences.stream()
                            .filter(shown::contains).toList();
                    // A change that leaves nothing to tell is not sent, and it uses no sequence
                    // number, so the count stays without gaps.
                    if (rows.isEmpty() && removed.isEmpty()) {
                        return;
                    }
                    // Added first, then removed, so an occurrence both upserted and removed in one
                    // change ends up not shown.
                    rows.forEach(a -> shown.add(a.occurrenceId()));
                    removed.forEach(shown::remove);
                    // Removals sent are only those the reader had been shown.
                    listener.changed(rows, removed, ++sent);
                } finally {
                    delivery.unlock();
                }
            }

            @Override
            public void closed(Failure.Code reason) {
                // Closing is passed straight on without the lock, since it touches neither the
                // count nor the shown set.
                listener.closed(reason);
            }

            // The reader is asked again on every delivery, so a change in what the caller may read
            // takes effect on the next one.
            private List<AlarmStatus> visible(List<AlarmStatus> rows) {
                Set<UUID> hidden = hiddenSources(invocation, rows.stream()
                        .map(AlarmStatus::sourceSignalId).toList());
                // With nothing hidden, the same row list is passed through without copying.
                return hidden.isEmpty() ? rows : rows.stream()
                        .filter(a -> !hidden.contains(a.sourceSignalId())).toList();
            }
        };
    }

    /** The alarms among these whose source tag this invocation may not read.  Found by walking the
     *  status pages, at most 100 of them. */
    private Set<UUID> hiddenAlarms(Invocation invocation, Collection<UUID> alarmIds) {
        // Turned into a set for fast membership tests while paging.
        Set<UUID> wanted = new HashSet<>(alarmIds);
        // Maps each wanted alarm to its source tag. An alarm never found, or found without a
        // source, gets no entry and so is never hidden.
        Map<UUID, UUID> sources = new HashMap<>();
        // The broad filter built here is used so that every status row can be matched by alarm id.
        AlarmFilter all = new AlarmFilter(Set.of(), null, null, null, null, true);
        String cursor = null;
        int pages = 0;
        // do-while, so at least one page is always read, even for an empty id list.
        do {
            // Copied into an effectively final local so the lambda can capture the current cursor.
            String at = cursor;
            // Each page is fetched under the alarm read grant, so screening an action also needs
            // that grant.
            StatusPage page = alarms(invocation, AlarmService.READ,
                    s -> s.status(invocation, all, at, 1000));
            for (AlarmStatus a : page.items()) {
                if (wanted.contains(a.alarmId()) && a.sourceSignalId() != null) {
                    sources.put(a.alarmId(), a.sourceSignalId());
                }
            }
            cursor = page.nextCursor();
        } while (cursor != null && sources.size() < wanted.size() && ++pages < 100);
        // One policy call for all the found sources.
        Set<UUID> hiddenSources = hiddenSources(invocation, sources.values());
        Set<UUID> out = new HashSet<>();
        // Maps the denied sources back to the alarms that carry them.
        sources.forEach((alarm, source) -> {
            if (hiddenSources.contains(source)) {
                out.add(alarm);
            }
        });
        return out;
    }

    /**
     * The answer given for an alarm withheld for a hidden source: not done, PERMISSION_DENIED,
     * with the shared message.
     */
    private static AlarmAction.Result hiddenResult(UUID alarmId, UUID occurrenceId) {
        return new AlarmAction.Result(alarmId, occurrenceId, false,
                Failure.Code.PERMISSION_DENIED, HIDDEN_ALARM);
    }

    /** The message every alarm action refused for a hidden source carries. */
    static final String HIDDEN_ALARM = "your role can't see the tag this alarm is on";

    /** An alarm read joined with the alarms of the remote gateways. */
    public record AlarmView(
            StatusPage page, Map<UUID, String> gateways, boolean complete, List<String> unavailable) {}

    /** A journal read joined with the journals of the remote gateways. */
    public record JournalView(
            JournalPage page, Map<UUID, String> gateways, boolean complete, List<String> unavailable) {}

    /** Whether remote alarms are configured. */
    public boolean federatedAlarms() {
        // True only when the registration exists and carries at least one remote alarm source.
        return remoteAlarms() != null;
    }

    /**
     * Joins a page of local alarms with the remote gateways' alarms. Without federation it is the
     * local status wrapped as complete.
     */
    public AlarmView alarmView(Invocation invocation, AlarmFilter filter, String cursor, int limit) {
        RemoteAlarms federated = remoteAlarms();
        // The local-only path reports complete, with no gateways and nothing unavailable.
        if (federated == null) {
            return new AlarmView(alarmStatus(invocation, filter, cursor, limit), Map.of(), true, List.of());
        }
        AlarmFilter query = filter == null ? AlarmFilter.ALL : filter;
        // Local alarms are read only when the filter is not aimed at a remote provider and a local
        // alarm service is running. Otherwise the local part is an empty page with sequence zero.
        StatusPage local = !remoteProvider(query.providerId()) && hasLocalAlarms()
                ? alarmStatus(invocation, query, cursor, limit)
                : new StatusPage(List.of(), null, 0L);
        // A continuation page is never merged with remote alarms, so each remote alarm appears
        // only on the first page.
        if (cursor != null) {
            // A continuation page belongs to the local source.
            return new AlarmView(local, Map.of(), true, List.of());
        }
        // Authorized here because the remote read does not pass through alarms(), and the local
        // read may have been skipped.
        authorize(invocation, AlarmService.READ);
        // Remote status is read once for the whole query, with no cursor.
        RemoteAlarms.Federated<AlarmStatus> remoteAlarms = federated.status(invocation, query);
        List<AlarmStatus> items = new ArrayList<>(local.items());
        for (AlarmStatus status : remoteAlarms.items()) {
            // The merged page holds at most 1000 rows. Local rows come first, so remote rows only
            // fill what is left.
            if (items.size() < 1000) {
                items.add(status);
            }
        }
        // The cursor and sequence are the local page's, which is why continuation pages read the
        // local source alone.
        StatusPage page = new StatusPage(items, local.nextCursor(), local.eventSeq());
        return new AlarmView(page, remoteAlarms.gateways(), remoteAlarms.complete(), remoteAlarms.unavailable());
    }

    /**
     * Whether a local alarm service is running, checked without throwing.
     */
    private boolean hasLocalAlarms() {
        return modules.first(AlarmService.FAMILY, AlarmService.class).isPresent();
    }

    /**
     * Acknowledges a batch: first alarms on hidden tags, then federated ownership, then the local
     * service.
     */
    public List<AlarmAction.Result> acknowledge(Invocation invocation, List<AlarmAction.Ack> items, String note) {
        // Size is checked before authorization.
        List<AlarmAction.Ack> list = actions(items);
        // The acknowledge grant is checked before any screening reads.
        authorize(invocation, AlarmService.ACKNOWLEDGE);
        // Alarms on hidden tags are refused one by one, and the rest proceed.
        Set<UUID> hidden = hasLocalAlarms()
                ? hiddenAlarms(invocation, list.stream().map(AlarmAction.Ack::alarmId).toList()) : Set.of();
        // When any alarm is hidden, the batch is cut and its answers are put back by position.
        if (!hidden.isEmpty()) {
            List<Integer> open = new ArrayList<>();
            AlarmAction.Result[] results = new AlarmAction.Result[list.size()];
            // For example, items [a, b, c] with only b hidden: b gets a refusal at index 1, and
            // indexes 0 and 2 stay open.
            for (int n = 0; n < list.size(); n++) {
                if (hidden.contains(list.get(n).alarmId())) {
                    results[n] = hiddenResult(list.get(n).alarmId(), list.get(n).occurrenceId());
                } else {
                    open.add(n);
                }
            }
            if (!open.isEmpty()) {
                // Recurses with the open items only, so they go through the same screening and
                // owner split. Their answers land at their original positions.
                place(results, open, acknowledge(invocation, open.stream().map(list::get).toList(), note));
            }
            // Answers in request order. Every slot is filled, either by a refusal or through
            // place().
            return List.of(results);
        }
        RemoteAlarms federated = remoteAlarms();
        // If any item belongs to a remote gateway, the whole batch is split by owner.
        if (federated != null && list.stream().anyMatch(a -> federated.owns(a.alarmId()))) {
            // The raw note is passed, since remote gateways build their own context.
            return acknowledgeFederated(invocation, federated, list, note);
        }
        // Built only on the purely local path, after screening.
        AlarmAction.Context context = context(invocation, note);
        // The grant is checked again inside alarms(), as it is for every local alarm call.
        return List.copyOf(alarms(invocation, AlarmService.ACKNOWLEDGE, s -> s.acknowledge(invocation, list, context)));
    }

    /**
     * Splits a federated batch: each alarm is acknowledged where it is owned.  Results return in
     * request order.
     */
    private List<AlarmAction.Result> acknowledgeFederated(
            Invocation invocation, RemoteAlarms federated, List<AlarmAction.Ack> list, String note) {
        // Indexes rather than items, so answers can be put back at their request positions.
        List<Integer> localIndexes = new ArrayList<>();
        List<Integer> remoteIndexes = new ArrayList<>();
        // Each item goes to exactly one side, decided by the federation's ownership test.
        for (int n = 0; n < list.size(); n++) {
            (federated.owns(list.get(n).alarmId()) ? remoteIndexes : localIndexes).add(n);
        }
        AlarmAction.Result[] results = new AlarmAction.Result[list.size()];
        // A local call is made only when some items are local.
        if (!localIndexes.isEmpty()) {
            List<AlarmAction.Ack> local = localIndexes.stream().map(list::get).toList();
            AlarmAction.Context context = context(invocation, note);
            // The local part needs the acknowledge grant and a running local alarm service. If
            // either is missing, the whole batch fails.
            place(results, localIndexes, alarms(invocation, AlarmService.ACKNOWLEDGE,
                    s -> s.acknowledge(invocation, local, context)));
        }
        List<AlarmAction.Ack> remoteItems = remoteIndexes.stream().map(list::get).toList();
        // The remote call always runs here, since the caller found at least one remote item. It
        // gets the raw note, not the local context.
        place(results, remoteIndexes, federated.acknowledge(invocation, remoteItems, note));
        return List.of(results);
    }

    /**
     * Writes answer k into the slot at indexes[k]. Answers must come back in the order they were
     * asked.
     */
    private static void place(
            AlarmAction.Result[] results, List<Integer> indexes, List<AlarmAction.Result> answered) {
        for (int k = 0; k < indexes.size(); k++) {
            // A short answer list leaves the remaining slots with a placeholder result,
            // unavailable with "No result", so no slot stays null.
            results[indexes.get(k)] = k < answered.size() ? answered.get(k)
                    : new AlarmAction.Result(UUID.randomUUID(), null, false, Failure.Code.UNAVAILABLE, "No result");
        }
    }

    /**
     * Splits an id-only alarm action by owner.  A batch spanning gateways is answered per alarm in
     * request order; a fully local batch goes to the local action unchanged.
     */
    private List<AlarmAction.Result> byOwner(
            List<UUID> ids,
            Function<List<UUID>, List<AlarmAction.Result>> local,
            BiFunction<RemoteAlarms, List<UUID>, List<AlarmAction.Result>> remoteAction) {
        // Without federation, or with no remote-owned id, the local action gets the batch
        // unchanged.
        RemoteAlarms federated = remoteAlarms();
        if (federated == null || ids.stream().noneMatch(federated::owns)) {
            return local.apply(ids);
        }
        // Split into local and remote indexes, the same way acknowledgeFederated splits.
        List<Integer> localIndexes = new ArrayList<>();
        List<Integer> remoteIndexes = new ArrayList<>();
        for (int n = 0; n < ids.size(); n++) {
            (federated.owns(ids.get(n)) ? remoteIndexes : localIndexes).add(n);
        }
        AlarmAction.Result[] results = new AlarmAction.Result[ids.size()];
        if (!localIndexes.isEmpty()) {
            // The local action sees only its ids, in request order.
            place(results, localIndexes, local.apply(localIndexes.stream().map(ids::get).toList()));
        }
        List<UUID> remoteIds = remoteIndexes.stream().map(ids::get).toList();
        // Called even with an empty remote list. This method only gets here when at least one id
        // is remote, though.
        place(results, remoteIndexes, remoteAction.apply(federated, remoteIds));
        // Results come back in request order, filled from both sides.
        return List.of(results);
    }

    /** Shelves until an instant, given as a duration or an end, capped at the alarm service's own
     *  bound. */
    public List<AlarmAction.Result> shelve(
            Invocation invocation, List<UUID> alarmIds, Duration duration, Instant until, String note) {
        // Size is checked before authorization.
        List<UUID> list = actions(alarmIds);
        authorize(invocation, AlarmService.SHELVE);
        // Exactly one of duration and until must be given. Both, or neither, is refused.
        if ((duration == null) == (until == null)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Give exactly one of duration and until");
        }
        // One reading of the clock serves both the end computation and both bounds checks.
        Instant now = clock.instant();
        // For example, with now at 10:00 and a 30-minute duration, the end is 10:30. An explicit
        // until is used as given.
        Instant end = until != null ? until : now.plus(duration);
        // An end equal to now is refused along with ends in the past.
        if (!end.isAfter(now)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Shelve end must be in the future");
        }
        // The upper bound is the alarm service's MAX_SHELVE measured from now.
        if (end.isAfter(now.plus(AlarmService.MAX_SHELVE))) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Shelve for at most 24 hours");
        }
        // Built once, before screening and splitting. Only the local side uses it, and remote
        // gateways get the raw note.
        AlarmAction.Context context = context(invocation, note);
        // Alarms on hidden tags are withheld first, then the rest are split by owner, and every
        // side shelves until the same end.
        return heldToTags(invocation, list, open ->
                byOwner(open,
                        ids -> List.copyOf(alarms(invocation, AlarmService.SHELVE,
                                s -> s.shelve(invocation, ids, end, context))),
                        (federated, ids) -> federated.shelve(invocation, ids, end, note)));
    }

    public List<AlarmAction.Result> unshelve(Invocation invocation, List<UUID> alarmIds, String note) {
        // Size is checked before authorization.
        List<UUID> list = actions(alarmIds);
        // Unshelving uses the same grant as shelving.
        authorize(invocation, AlarmService.SHELVE);
        AlarmAction.Context context = context(invocation, note);
        // Same screening and owner split as shelve, with no end time.
        return heldToTags(invocation, list, open ->
                byOwner(open,
                        ids -> List.copyOf(alarms(invocation, AlarmService.SHELVE,
                                s -> s.unshelve(invocation, ids, context))),
                        (federated, ids) -> federated.unshelve(invocation, ids, note)));
    }

    /**
     * Takes the alarms on hidden tags out of an action before it runs, and returns their refusal
     * in place among the answers.  When nothing is hidden the action runs on every id unchanged.
     */
    private List<AlarmAction.Result> heldToTags(
            Invocation invocation, List<UUID> alarmIds,
            Function<List<UUID>, List<AlarmAction.Result>> act) {
        // Screening needs the local status pages, so without a local alarm service nothing is
        // screened.
        Set<UUID> hidden = hasLocalAlarms() ? hiddenAlarms(invocation, alarmIds) : Set.of();
        if (hidden.isEmpty()) {
            // The action then runs on the original list, in the original order.
            return act.apply(alarmIds);
        }
        AlarmAction.Result[] results = new AlarmAction.Result[alarmIds.size()];
        List<Integer> open = new ArrayList<>();
        for (int n = 0; n < alarmIds.size(); n++) {
            if (hidden.contains(alarmIds.get(n))) {
                // The occurrence is null here because id-only actions do not name one.
                results[n] = hiddenResult(alarmIds.get(n), null);
            } else {
                open.add(n);
            }
        }
        if (!open.isEmpty()) {
            // Only the ids still open are acted on. Their answers return to their original
            // positions.
            place(results, open, act.apply(open.stream().map(alarmIds::get).toList()));
        }
        return List.of(results);
    }

    /** Adds a note to one occurrence of an alarm.  The note is required. */
    public AlarmAction.Result addNote(
            Invocation invocation, UUID alarmId, UUID occurrenceId, String note) {
        // Both ids are required, and checked before anything else.
        Objects.requireNonNull(alarmId);
        Objects.requireNonNull(occurrenceId);
        // Checked before authorization. A blank note counts as missing.
        if (note == null || note.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "note is required");
        }
        // Adding a note uses the acknowledge grant.
        authorize(invocation, AlarmService.ACKNOWLEDGE);
        // A single-id screen. A hidden alarm gets an answer rather than a thrown failure.
        if (hasLocalAlarms() && hiddenAlarms(invocation, List.of(alarmId)).contains(alarmId)) {
            return hiddenResult(alarmId, occurrenceId);
        }
        RemoteAlarms federated = remoteAlarms();
        if (federated != null && federated.owns(alarmId)) {
            // A remotely owned alarm is noted on its gateway with the raw note.
            return federated.note(invocation, alarmId, occurrenceId, note);
        }
        // This note is already known to be non-blank, so the context always carries it.
        AlarmAction.Context context = context(invocation, note);
        return alarms(invocation, AlarmService.ACKNOWLEDGE, s -> s.addNote(invocation, alarmId, occurrenceId, context));
    }

    /**
     * Reads the alarm journal. Editors get the service's pages directly; anyone else gets screened
     * pages behind opaque cursor tokens.
     */
    public JournalPage journal(Invocation invocation, JournalQuery query) {
        // An editor's page is screened for hidden sources only and keeps real cursors. It is never
        // refilled.
        if (editsResources(invocation)) {
            return screenedJournal(invocation, alarms(invocation, AlarmService.JOURNAL,
                    s -> s.journal(invocation, query)));
        }
        // A screened caller pages with opaque tokens standing for the service's real cursors, and
        // a page is refilled when screening removed events from it.
        String after = query.after() == null ? null : journalCursors.real(query.after());
        // Collects the screened events across several service reads until the caller's limit is
        // reached.
        List<AlarmEvent> events = new ArrayList<>();
        // Stays null only if no read happened, which is the case when the limit is not positive.
        JournalPage last = null;
        // Bounded, so a long stretch of hidden events cannot turn one read into an unbounded one.
        for (int read = 0; read < JOURNAL_REFILLS && events.size() < query.limit(); read++) {
            // Remembers the cursor this read started from, so a read that returns it unchanged can
            // be detected.
            String from = after;
            // Each read asks only for the shortfall. For example, with a limit of 50 and 40 events
            // shown after the first read, the second asks for 10.
            JournalQuery page = new JournalQuery(query.from(), query.to(), query.filter(), query.kinds(),
                    query.alarmIds(), after, query.limit() - events.size(), query.ascending());
            // Every refill takes the journal grant on its own.
            JournalPage answer = alarms(invocation, AlarmService.JOURNAL, s -> s.journal(invocation, page));
            // From the second read on, a service that hands back the cursor it was given is making
            // no progress, so the loop stops.
            if (read > 0 && Objects.equals(answer.nextCursor(), from)) {
                break;
            }
            // The last read that made progress supplies the retention start and the pending count.
            last = answer;
            // Screened as for any non-editor, so sequences are zeroed and hidden events dropped.
            JournalPage shown = screenedJournal(invocation, last);
            events.addAll(shown.events());
            // Continues from the service's real cursor, not from how many events survived
            // screening.
            after = last.nextCursor();
            // A null cursor means the journal has no more events in this direction.
            if (after == null) {
                break;
            }
        }
        // A new token is minted for each page, even for a cursor already tokenized, so tokens are
        // never reused.
        String next = after == null ? null : journalCursors.token(after);
        // With no read made, retention is unknown and pending is zero.
        return new JournalPage(events, next, last == null ? null : last.retainedFrom(),
                last == null ? 0L : last.pendingEvents());
    }

    /** How many service reads one screened journal page may take. */
    private static final int JOURNAL_REFILLS = 5;

    /**
     * The tokens a screened caller's journal cursors are hidden behind.
     *
     * <p>Kept in memory only, so a token does not outlive the process that minted it.</p>
     */
    static final class OpaqueCursors {
        // Bounded: the least recently used tokens are forgotten beyond 10,000.
        private final Map<String, String> byToken = new LinkedHashMap<>(256, 0.75f, true) {
            // The map is access-ordered, which is what the true argument does, so every lookup
            // refreshes a token and eviction drops the least recently used one.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                // Eviction runs after each insertion. The 10,001st live token pushes out the least
                // recently used.
                return size() > 10_000;
            }
        };
        /**
         * Tokens come from a secure random source, so one caller cannot predict another's tokens.
         */
        private final SecureRandom random = new SecureRandom();

        /** Marks a token, so it is told apart from a real cursor. */
        static final String PREFIX = "jt_";

        /**
         * Synchronized, because the access-ordered map changes even on reads.
         */
        synchronized String token(String real) {
            byte[] bytes = new byte[18];
            random.nextBytes(bytes);
            // 18 random bytes encode to 24 URL-safe Base64 characters without padding, after the
            // prefix.
            String token = PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            byToken.put(token, real);
            return token;
        }

        /** The real cursor behind a token; an unknown token is refused, and a value without the
         *  prefix is passed through. */
        synchronized String real(String token) {
            if (!token.startsWith(PREFIX)) {
                // A cursor without the prefix is passed to the service as it is.
                return token;
            }
            String real = byToken.get(token);
            if (real == null) {
                // An evicted or made-up token is refused, so the caller restarts from the first
                // page.
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "This page of the journal is no longer known: start again from the first page");
            }
            return real;
        }
    }

    /**
     * One table for the whole backend, shared by every caller.
     */
    private final OpaqueCursors journalCursors = new OpaqueCursors();

    /** The joined journal.  A continuation page is read from the local journal alone, since a
     *  cursor belongs to one source. */
    public JournalView journalView(Invocation invocation, JournalQuery query) {
        // Without federation, this is the local journal marked complete.
        RemoteAlarms federated = remoteAlarms();
        if (federated == null) {
            return new JournalView(journal(invocation, query), Map.of(), true, List.of());
        }
        // The local journal is read only when the filter is not aimed at a remote provider and a
        // local alarm service is running.
        JournalPage local = !remoteProvider(query.filter().providerId()) && hasLocalAlarms()
                ? journal(invocation, query)
                : new JournalPage(List.of(), null, null, 0L);
        // A continuation page is never merged with remote events.
        if (query.after() != null) {
            return new JournalView(local, Map.of(), true, List.of());
        }
        // Authorized here because the remote read does not go through alarms(), and the local read
        // may have been skipped.
        authorize(invocation, AlarmService.JOURNAL);
        // Remote events for the same query, read once per first page.
        RemoteAlarms.Federated<AlarmEvent> remoteEvents = federated.journal(invocation, query);
        List<AlarmEvent> events = new ArrayList<>(local.events());
        events.addAll(remoteEvents.items());
        // Events are interleaved by event time. The sort is stable, so events with equal times
        // keep local-before-remote order.
        Comparator<AlarmEvent> order = Comparator.comparing(AlarmEvent::time);
        // The sort direction follows the query's own order.
        events.sort(query.ascending() ? order : order.reversed());
        if (events.size() > 1000) {
            // The joined page holds at most 1000 events, kept from the front of the sorted order.
            events = events.subList(0, 1000);
        }
        // The cursor and pending count are the local journal's, so paging continues through local
        // events only.
        JournalPage page = new JournalPage(
                events, local.nextCursor(), local.retainedFrom(), local.pendingEvents());
        return new JournalView(page, remoteEvents.gateways(), remoteEvents.complete(), remoteEvents.unavailable());
    }

    /**
     * Subscribes to the alarm stream, screened for the caller, and joined with the remote
     * gateways' alarms where they are configured.
     */
    public AutoCloseable subscribeAlarms(
            Invocation invocation, AlarmFilter filter, AlarmService.Listener listener) {
        // A null listener is refused before any authorization.
        Objects.requireNonNull(listener);
        // A null filter means every alarm, as for status reads.
        AlarmFilter query = filter == null ? AlarmFilter.ALL : filter;
        // Wrapped before any federation, so merged remote rows pass through the same screening and
        // sequence counting.
        AlarmService.Listener screenedListener = screenedListener(invocation, listener);
        RemoteAlarms federated = remoteAlarms();
        if (federated == null) {
            // Without federation, the local service is subscribed directly under the read grant.
            return alarms(invocation, AlarmService.READ, s -> s.subscribe(invocation, query, screenedListener));
        }
        return subscribeFederated(invocation, query, screenedListener, federated);
    }

    private AutoCloseable subscribeFederated(
            Invocation invocation, AlarmFilter query, AlarmService.Listener listener, RemoteAlarms federated) {
        // Authorized explicitly because a remote-only subscription never goes through alarms().
        authorize(invocation, AlarmService.READ);
        // Merges local and remote changes and delivers them to the screened listener.
        FederatedAlarmListener merged = new FederatedAlarmListener(listener, federated, query);
        // The remote watch starts before the local subscription, so remote changes reach the
        // merger from the start.
        AutoCloseable remoteHandle = federated.watch(query, merged::remoteChanged);
        try {
            // Subscribes locally when there is a local part to watch. Otherwise the merger runs
            // with remote input only.
            AutoCloseable localHandle = !remoteProvider(query.providerId()) && hasLocalAlarms()
                    ? alarms(invocation, AlarmService.READ,
                    s -> s.subscribe(invocation, query, merged))
                    : merged.remoteOnly();
            // The handle closes the local side first. The finally block still closes the remote
            // side if the local close throws.
            return () -> {
                try {
                    localHandle.close();
                } finally {
                    remoteHandle.close();
                }
            };
        } catch (RuntimeException ex) {
            // If the local subscription fails, the remote watch already started is closed, so
            // nothing keeps running.
            try {
                remoteHandle.close();
            } catch (Exception cleanup) {
                // A failure to close is attached to the original exception rather than replacing
                // it.
                ex.addSuppressed(cleanup);
            }
            throw ex;
        }
    }

    // Alarm notifications -------------------------------------------------------------------------

    /** The operator-defined pipelines that carry alarms to people. */
    public static final NamespacedId NOTIFICATION_PIPELINE =
            new NamespacedId("com.rennerio.scadaops.alarms/notificationPipeline");

    /** The resource type delivery operations are audited under. */
    static final String DELIVERY_TYPE = "com.rennerio.scadaops.alarms/delivery";

    /** A notification pipeline with its runtime state. */
    public record NotificationPipeline(UUID resourceId, String name, String state, String message,
            Map<String, Object> metrics) {}

    /** The running alarm notification service. */
    private ServiceKey<AlarmNotifications> notifications() {
        // The notification service is looked up within the alarm service family.
        return modules.first(AlarmService.FAMILY, AlarmNotifications.class).orElseThrow(() -> new Failure(
                Failure.Code.UNAVAILABLE, "No running alarm notification"));
    }

    /** The operator-defined pipelines that carry alarms to people, with their state. */
    public List<NotificationPipeline> notificationPipelines(Invocation invocation) {
        // Listing notification pipelines takes only the alarm read grant.
        authorize(invocation, AlarmService.READ);
        // With no status provider for this type, the answer is an empty list rather than a
        // failure.
        if (!statusProvided(NOTIFICATION_PIPELINE)) {
            // The service may not be composed, which is not a server error.
            return List.of();
        }
        List<Listed> listed = listing.list(invocation, NOTIFICATION_PIPELINE);
        // Runtime statuses for all listed pipelines, fetched together.
        Map<UUID, ResourceStatus> statuses = RuntimeStatuses.of(
                modules, invocation, NOTIFICATION_PIPELINE,
                listed.stream().map(Listed::resourceId).toList());
        List<NotificationPipeline> result = new ArrayList<>();
        for (Listed item : listed) {
            ResourceStatus status = statuses.get(item.resourceId());
            // Without a runtime status, a pipeline disabled in its body shows DISABLED. Any other
            // shows UNKNOWN.
            String state = status != null ? status.state().name()
                    : disabled(body(item.bodyJson())) ? "DISABLED" : "UNKNOWN";
            // Pipelines without a status get a null message and no metrics.
            result.add(new NotificationPipeline(item.resourceId(), name(item), state,
                    status == null ? null : status.message(),
                    status == null ? Map.of() : status.metrics()));
        }
        return result;
    }

    /** Recent deliveries from the ledger, with recipients redacted for a caller who may not see
     *  users. */
    public List<AlarmNotifications.Delivery> notificationDeliveries(Invocation invocation, int limit) {
        // Taken under the alarm read grant. The limit is passed to the service unchecked here.
        authorize(invocation, AlarmService.READ);
        List<AlarmNotifications.Delivery> deliveries = List.copyOf(modules.call(
                invocation, notifications(),
                n -> n.deliveries(invocation, limit)));
        // Recipients are redacted unless the caller holds the users-read grant.
        return seesRecipients(invocation) ? deliveries : DeliveryRedaction.redact(deliveries);
    }

    /** A page of the ledger matching a query, with recipients redacted as for the recent list. */
    public AlarmNotifications.DeliveryPage searchDeliveries(
            Invocation invocation, AlarmNotifications.DeliveryQuery query) {
        // Same grant as the recent deliveries.
        authorize(invocation, AlarmService.READ);
        AlarmNotifications.DeliveryPage page = modules.call(
                invocation, notifications(),
                n -> n.search(invocation, query));
        if (seesRecipients(invocation)) {
            return page;
        }
        // Only the items are redacted. The cursor is kept, so paging works the same.
        return new AlarmNotifications.DeliveryPage(DeliveryRedaction.redact(page.items()), page.nextCursor());
    }

    /** Whether the caller holds the users-read grant and so may see recipients.  Only a permission
     *  refusal answers no; any other failure propagates. */
    private boolean seesRecipients(Invocation invocation) {
        // Probes the users-read grant directly through the policy, without the clock check that
        // authorize() does.
        try {
            policy.authorize(invocation, "com.rennerio.scadaops.gateway",
                    WebBackend.USERS_READ, null);
            return true;
        } catch (Failure failure) {
            // Only a permission refusal means no. Every other failure propagates, so a broken
            // policy is not mistaken for a plain refusal.
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                return false;
            }
            throw failure;
        }
    }

    /** The channel types this runtime can send. */
    public List<NotificationChannelType.Descriptor> notificationChannels(Invocation invocation) {
        // The channel types come back as an immutable copy.
        authorize(invocation, AlarmService.READ);
        return List.copyOf(modules.call(
                invocation, notifications(),
                n -> n.channels(invocation)));
    }

    /** A roster's on-call coverage over a window. */
    public List<AlarmNotifications.CoverageSegment> rosterCoverage(
            Invocation invocation, UUID rosterId, Instant from, Instant to) {
        // The window bounds are passed to the service as given.
        authorize(invocation, AlarmService.READ);
        return List.copyOf(modules.call(
                invocation, notifications(),
                n -> n.coverage(invocation, rosterId, from, to)));
    }

    /** A provider's callback.  No permission is checked here; the notification service judges
     *  the callback itself. */
    public AlarmNotifications.CallbackReply notificationCallback(
            Invocation invocation, AlarmNotifications.Callback callback) {
        // Runs under the caller's invocation with no grant check, as the method's comment says.
        return modules.call(invocation, notifications(),
                n -> n.callback(invocation, callback));
    }

    /** Sends a test notification through a profile. */
    public AlarmNotifications.Delivery testNotification(
            Invocation invocation, UUID profileId, String to) {
        // A test send needs the edit grant.
        authorize(invocation, ResourceAdministration.EDIT);
        return modules.call(invocation, notifications(),
                n -> n.test(invocation, profileId, to));
    }

    /** Test-sends to a roster's contact through a profile, optionally to an address given here.
     *  Audited. */
    public AlarmNotifications.Delivery testContact(
            Invocation invocation, UUID profileId, UUID rosterId, String contact, String address) {
        // Needs the dedicated test-send grant.
        authorize(invocation, NotificationTestSend.TEST);
        // The contact and roster id appear in the audit reason, cut to one line of at most 512
        // characters.
        String reason = clip("test to contact " + contact + " of roster " + rosterId);
        // Audited under the test-send action against the profile. Success and Failure are both
        // recorded.
        return audited(invocation, NotificationTestSend.TEST, profileId,
                CommandPolicies.PROFILE_TYPE.value(), reason, () -> modules.call(invocation,
                        alarmsService(NotificationTestSend.class),
                        n -> n.send(invocation, profileId, rosterId, contact, address)));
    }

    /** Resends a delivery whose outcome is unknown.  Audited, and named with who resent it. */
    public AlarmNotifications.Delivery resendDelivery(Invocation invocation, UUID deliveryId) {
        // Needs the notification review admin grant.
        authorize(invocation, NotificationReview.ADMIN);
        // The label may be null. The service receives it as given.
        String by = labels.label(invocation.actorId());
        // Audited against the delivery under the delivery type.
        return audited(invocation, NotificationReview.ADMIN, deliveryId,
                DELIVERY_TYPE, "resend a delivery whose outcome is unknown",
                () -> modules.call(invocation, alarmsService(NotificationReview.class),
                        n -> n.resend(invocation, deliveryId, by)));
    }

    /** Closes out a delivery whose outcome is unknown, with a note.  Audited. */
    public NotificationOperations.Review closeDelivery(Invocation invocation, UUID deliveryId,
            String reason) {
        // Closing out a delivery takes the same admin grant as resending one.
        authorize(invocation, NotificationReview.ADMIN);
        String by = labels.label(invocation.actorId());
        // The audit keeps a clipped copy of the note; the full note goes to the service.
        return audited(invocation, NotificationReview.ADMIN, deliveryId,
                DELIVERY_TYPE,
                clip("close out a delivery whose outcome is unknown: " + reason),
                () -> modules.call(invocation, alarmsService(NotificationReview.class),
                        n -> n.close(invocation, deliveryId, by, reason)));
    }

    /** An audit reason on one line, at most 512 characters. */
    private static String clip(String text) {
        // Collapses every run of carriage returns, newlines and tabs into one space. For example,
        // "a\r\n\tb" becomes "a b".
        String line = text.replaceAll("[\\r\\n\\t]+", " ");
        // Cut to exactly 512 characters when longer.
        return line.length() > 512 ? line.substring(0, 512) : line;
    }

    /**
     * Runs the change and writes one audit record for its outcome.
     */
    private <T> T audited(Invocation invocation, NamespacedId action, UUID resourceId,
            String resourceType, String reason, Supplier<T> change) {
        T result;
        try {
            // Only a Failure is recorded as failed. Any other exception propagates with no audit
            // record.
            result = change.get();
        } catch (Failure failure) {
            // The failure's code, not its message, goes into the recorded reason.
            auditNotification(invocation, action, resourceId, resourceType, "failed",
                    reason + ": " + failure.code());
            throw failure;
        }
        // Recorded only after the change returned, so "succeeded" is never written for a change
        // that threw.
        auditNotification(invocation, action, resourceId, resourceType, "succeeded", reason);
        return result;
    }

    /**
     * Writes one record to the notification audit sink.
     */
    private void auditNotification(Invocation invocation, NamespacedId action, UUID resourceId,
            String resourceType, String outcome, String reason) {
        try {
            // String.valueOf turns a null resource id into "null" instead of failing the Map.of
            // call.
            notificationAudit.record(invocation, action, outcome, Map.of(
                    "resourceId", String.valueOf(resourceId),
                    "resourceType", resourceType,
                    "reason", reason));
        } catch (RuntimeException failure) {
            // The change has already happened when this is reached.
            System.getLogger(FeatureBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "Notification operation audit failed", failure);
        }
    }

    /**
     * Records nothing until a sink is registered. Writing named queries are audited through this
     * sink as well.
     */
    private volatile AuditSink notificationAudit = AuditSink.NONE;

    /**
     * Null is refused, so the sink is always callable.
     */
    public FeatureBackend notificationAudit(AuditSink sink) {
        notificationAudit = Objects.requireNonNull(sink);
        return this;
    }

    /**
     * Looks up any notification-operations contract within the alarm service family, failing with
     * one shared message.
     */
    private <T> ServiceKey<T> alarmsService(Class<T> contract) {
        return modules.first(AlarmService.FAMILY, contract).orElseThrow(() -> new Failure(
                Failure.Code.UNAVAILABLE, "No running alarm notification operations"));
    }

    /** How an alarm occurrence or delivery was notified, with recipients redacted for a caller who
     *  may not see users. */
    public NotificationOperations.Inspection inspectNotification(
            Invocation invocation, UUID occurrenceId, UUID deliveryId) {
        // Inspection needs only the alarm read grant.
        authorize(invocation, AlarmService.READ);
        NotificationOperations.Inspection inspection = modules.call(
                invocation, alarmsService(NotificationOperations.class),
                n -> n.inspect(invocation, occurrenceId, deliveryId));
        // Callers who may see users get the inspection unchanged.
        if (seesRecipients(invocation)) {
            return inspection;
        }
        // Rebuilt with every field copied and only the delivery list redacted.
        return new NotificationOperations.Inspection(
                inspection.occurrenceId(), inspection.alarmId(), inspection.alarm(),
                inspection.sourcePath(), inspection.state(), inspection.activeTime(),
                inspection.verdict(), inspection.summary(), inspection.reasons(), inspection.path(),
                inspection.people(), inspection.coverage(),
                DeliveryRedaction.redact(inspection.deliveries()));
    }

    /** The health of each notification channel. */
    public List<NotificationOperations.ChannelHealth> channelHealth(Invocation invocation) {
        // The channel health list comes back as an immutable copy.
        authorize(invocation, AlarmService.READ);
        return List.copyOf(modules.call(invocation, alarmsService(NotificationOperations.class),
                n -> n.channelHealth(invocation)));
    }

    /** The notification queue. */
    public NotificationOperations.Queue notificationQueue(Invocation invocation) {
        // Read under the alarm read grant.
        authorize(invocation, AlarmService.READ);
        return modules.call(invocation, alarmsService(NotificationOperations.class),
                n -> n.queue(invocation));
    }

    /**
     * The review record of each delivery, where one exists.  Best effort: without the service, or
     * when the read fails, the answer is empty.
     */
    public Map<UUID, NotificationOperations.Review> deliveryReviews(
            Invocation invocation, List<UUID> deliveryIds) {
        // An empty id list returns before authorization.
        if (deliveryIds.isEmpty()) {
            return Map.of();
        }
        authorize(invocation, AlarmService.READ);
        // Looked up without throwing, so a missing service gives an empty answer rather than
        // UNAVAILABLE.
        Optional<ServiceKey<NotificationOperations>> key =
                modules.first(AlarmService.FAMILY, NotificationOperations.class);
        if (key.isEmpty()) {
            return Map.of();
        }
        try {
            Map<UUID, NotificationOperations.Review> reviews = new HashMap<>();
            // Keyed by delivery id. For a duplicate id, the last review wins.
            for (NotificationOperations.Review review : modules.call(
                    invocation, key.get(), n -> n.reviews(invocation, deliveryIds))) {
                reviews.put(review.deliveryId(), review);
            }
            return reviews;
        } catch (Failure failure) {
            System.getLogger(FeatureBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "Reading delivery reviews failed", failure);
            return Map.of();
        }
    }

    /** Sends a free-form notice. */
    public List<AlarmNotifications.Delivery> sendNotice(
            Invocation invocation, AlarmNotifications.Notice notice) {
        // A free-form notice goes out under the alarm read grant.
        authorize(invocation, AlarmService.READ);
        return List.copyOf(modules.call(invocation, notifications(),
                n -> n.notify(invocation, notice)));
    }

    /** Resolves an alarm link token to what it names.  No permission is checked here; the
     *  notification service judges the token. */
    public AlarmNotifications.LinkTarget alarmLink(Invocation invocation, String link) {
        // The raw token is passed to the notification service.
        return modules.call(invocation, notifications(), n -> n.inspect(invocation, link));
    }

    /** Acknowledges the alarm an alarm link token names. */
    public AlarmAction.Result acknowledgeAlarmLink(Invocation invocation, String link) {
        // As with alarmLink, no grant is checked here; the notification service judges the token.
        return modules.call(invocation, notifications(), n -> n.acknowledge(invocation, link));
    }

    /** One MQTT connection's link state and runtime state. */
    public record MqttConnection(UUID resourceId, String name, String health, String state,
            String message, Instant since, Map<String, Object> metrics) {}

    /** An MQTT publisher with its bound connection, mode, and runtime state. */
    public record MqttPublisher(UUID resourceId, String name, String mode,
            UUID connectionId, String state, String message, Instant since,
            Map<String, Object> metrics) {}

    /**
     * A type counts as provided when a status provider is registered for exactly that resource
     * type.
     */
    private boolean statusProvided(NamespacedId type) {
        return modules.key(ResourceStatusProvider.FAMILY, type, ResourceStatusProvider.class).isPresent();
    }

    /** A resource body as a document, or empty for a body that does not parse. */
    private static JsonNode body(String json) {
        // The body is read through the canonical JSON reader.
        try {
            return CanonicalJson.object(json);
        } catch (RuntimeException ex) {
            // A body that does not parse reads as an empty object, so every field lookup falls
            // back to its default.
            return JsonNodeFactory.instance.objectNode();
        }
    }

    /** Disabled in configuration. */
    private static boolean disabled(JsonNode body) {
        // path() never returns null, so a missing field is safe to test.
        JsonNode enabled = body.path("enabled");
        // Only an explicit boolean false disables. A missing or non-boolean value counts as
        // enabled.
        return enabled.isBoolean() && !enabled.booleanValue();
    }

    /** Every MQTT connection, sorted by name. */
    public List<MqttConnection> mqttConnections(Invocation invocation) {
        // Listing connections takes the connector read grant, not the resource administration
        // grant.
        authorize(invocation, ConnectorProvider.READ);
        // With no status provider for MQTT connections, the answer is an empty list.
        if (!statusProvided(MQTT_CONNECTION)) {
            return List.of();
        }
        List<Listed> listed = listing.list(invocation, MQTT_CONNECTION);
        Map<UUID, ResourceStatus> statuses = RuntimeStatuses.of(
                modules, invocation, MQTT_CONNECTION,
                listed.stream().map(Listed::resourceId).toList());
        // A permission refusal propagates; any other failure leaves the health report empty.
        Map<UUID, Health> healths;
        try {
            // The health report is read once for every connection of the type.
            healths = health.health(invocation, MQTT_CONNECTION);
        } catch (Failure ex) {
            // A permission refusal propagates. Any other failure just leaves the report empty.
            if (ex.code() == Failure.Code.PERMISSION_DENIED) {
                throw ex;
            }
            healths = Map.of();
        }
        List<MqttConnection> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            ResourceStatus status = statuses.get(item.resourceId());
            Health known = healths.get(item.resourceId());
            // The runtime status wins. Without one, the body decides between DISABLED and UNKNOWN.
            String state = status != null ? status.state().name()
                    : disabled(body) ? "DISABLED" : "UNKNOWN";
            // For example, a body with enabled false always shows DISABLED. A health report saying
            // CONNECTED beats a status-derived value. A report saying UNKNOWN falls back to
            // health(status).
            String connection = disabled(body) || "DISABLED".equals(state)
                    ? "DISABLED"
                    // A known health report wins over the state inferred from the runtime status.
                    : known != null && !UNKNOWN.equals(known.health())
                            ? known.health() : health(status);
            // The message and since come from the runtime status first, then from the health
            // report.
            String message = status != null ? status.message()
                    : known == null ? null : known.message();
            Instant since = status != null ? status.since()
                    : known == null ? null : known.since();
            result.add(new MqttConnection(item.resourceId(), name(item), connection,
                    state, message, since,
                    status == null ? Map.of() : status.metrics()));
        }
        // Names are never null, since name() falls back to the id, so the sort cannot fail on a
        // null name.
        result.sort(Comparator.comparing(MqttConnection::name));
        return List.copyOf(result);
    }

    /** A connection's link state from its runtime status: its own "connected" metric first,
     *  unless it is degraded, then its lifecycle state. */
    static String health(ResourceStatus status) {
        // A null status gives UNKNOWN.
        if (status == null) {
            return UNKNOWN;
        }
        // A boolean "connected" metric decides, unless the status is DEGRADED. For example,
        // RUNNING with connected false gives DISCONNECTED.
        if (status.metrics().get("connected") instanceof Boolean connected
                && status.state() != ResourceStatus.State.DEGRADED) {
            return connected ? "CONNECTED" : "DISCONNECTED";
        }
        // Without a usable metric, the lifecycle state decides.
        return switch (status.state()) {
            case RUNNING -> "CONNECTED";
            case DEGRADED -> "DEGRADED";
            case FAILED -> "DISCONNECTED";
            case STOPPED -> "DISCONNECTED";
            case DISABLED -> "DISABLED";
            default -> UNKNOWN;
        };
    }

    /**
     * Shared by health() and mqttConnections, so both compare against the same value.
     */
    private static final String UNKNOWN = "UNKNOWN";
    private static String name(Listed item) {
        // A resource without a name is shown by its id string.
        return item.name() == null ? item.resourceId().toString() : item.name();
    }

    /** Every MQTT publisher, sorted by name. */
    public List<MqttPublisher> mqttPublishers(Invocation invocation) {
        // Listing publishers takes the resource administration read grant.
        authorize(invocation, ResourceAdministration.READ);
        // With no status provider for publishers, the answer is an empty list.
        if (!statusProvided(MQTT_PUBLISHER)) {
            return List.of();
        }
        List<Listed> listed = listing.list(invocation, MQTT_PUBLISHER);
        Map<UUID, ResourceStatus> statuses = RuntimeStatuses.of(
                modules, invocation, MQTT_PUBLISHER,
                listed.stream().map(Listed::resourceId).toList());
        List<MqttPublisher> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            ResourceStatus status = statuses.get(item.resourceId());
            UUID connection = null;
            try {
                // Only a textual connectionId is parsed.
                if (body.path("connectionId").isTextual()) {
                    // A malformed id throws IllegalArgumentException, which the catch below turns
                    // into a null connection.
                    connection = UUID.fromString(body.path("connectionId").textValue());
                }
            } catch (IllegalArgumentException ignored) {
                // A malformed reference leaves the connection unknown.
            }
            // A missing or non-text mode falls back to "UNS".
            String mode = body.path("mode").isTextual()
                    ? body.path("mode").textValue() : "UNS";
            // Same state rule as the other listings.
            String state = status != null ? status.state().name()
                    : disabled(body) ? "DISABLED" : "UNKNOWN";
            result.add(new MqttPublisher(item.resourceId(), name(item), mode,
                    connection, state, status == null ? null : status.message(),
                    status == null ? null : status.since(),
                    status == null ? Map.of() : status.metrics()));
        }
        // Sorted by name, then frozen.
        result.sort(Comparator.comparing(MqttPublisher::name));
        return List.copyOf(result);
    }

    /** One pipeline with its first trigger's kind and its runtime state. */
    public record Pipeline(UUID resourceId, String name, boolean enabled,
            String triggerKind, String state, String message, Instant since,
            Map<String, Object> metrics) {}

    /**
     * Lists pipelines with their first trigger's kind and their runtime state, sorted by name.
     */
    public List<Pipeline> pipelines(Invocation invocation) {
        // Takes the resource administration read grant, not the pipeline read grant.
        authorize(invocation, ResourceAdministration.READ);
        // With no status provider for pipelines, the answer is an empty list.
        if (!statusProvided(PIPELINE)) {
            return List.of();
        }
        List<Listed> listed = listing.list(invocation, PIPELINE);
        Map<UUID, ResourceStatus> statuses = RuntimeStatuses.of(modules, invocation, PIPELINE,
                listed.stream().map(Listed::resourceId).toList());
        List<Pipeline> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            ResourceStatus status = statuses.get(item.resourceId());
            // A triggers array gives its first element's kind, otherwise the single trigger
            // object's kind is used. For example, an empty array has no element 0, so the kind is
            // missing.
            JsonNode kind = body.path("triggers").isArray()
                    ? body.path("triggers").path(0).path("kind")
                    : body.path("trigger").path("kind");
            // A missing or non-text kind is shown as MANUAL.
            String trigger = kind.isTextual() ? kind.textValue() : "MANUAL";
            String state = status != null ? status.state().name()
                    : disabled(body) ? "DISABLED" : "UNKNOWN";
            // Enabled comes from the body alone, so a pipeline can be enabled while its state is
            // FAILED.
            result.add(new Pipeline(item.resourceId(), name(item), !disabled(body),
                    trigger, state, status == null ? null : status.message(),
                    status == null ? null : status.since(),
                    status == null ? Map.of() : status.metrics()));
        }
        result.sort(Comparator.comparing(Pipeline::name));
        return List.copyOf(result);
    }

    /** Runs a pipeline now. */
    public PipelineService.RunReceipt runPipeline(Invocation invocation, UUID pipelineId) {
        // The run grant is checked before the pipeline service is resolved.
        return pipelines(invocation, PipelineService.RUN, s -> s.run(invocation, pipelineId));
    }

    /** A page of a pipeline's dead letters.  Read-gated. */
    public PipelineService.DeadLetterPage pipelineDeadLetters(
            Invocation invocation, UUID pipelineId, Long after, int limit) {
        // The cursor and limit are passed to the service as given.
        return pipelines(invocation, PipelineService.READ,
                s -> s.deadLetters(invocation, pipelineId, after, limit));
    }

    /** Replays dead letters. */
    public int replayDeadLetters(
            Invocation invocation, UUID pipelineId, List<Long> ids) {
        // Replaying needs the replay grant.
        return pipelines(invocation, PipelineService.REPLAY,
                s -> s.replay(invocation, pipelineId, ids));
    }

    /** Discards dead letters. */
    public int discardDeadLetters(
            Invocation invocation, UUID pipelineId, List<Long> ids) {
        // Discarding uses the same replay grant as replaying.
        return pipelines(invocation, PipelineService.REPLAY,
                s -> s.discard(invocation, pipelineId, ids));
    }

    /** The catalogue for the pipeline editor. */
    public PipelineService.Catalog pipelineCatalog(Invocation invocation) {
        // Read under the pipeline read grant.
        return pipelines(invocation, PipelineService.READ, s -> s.catalog(invocation));
    }

    /** Validates a pipeline body that belongs to no saved pipeline. */
    public PipelineService.Validation validatePipeline(Invocation invocation, String bodyJson) {
        // A null pipeline id marks the body as unsaved.
        return validatePipeline(invocation, null, bodyJson);
    }

    /** Validates a pipeline body, as the saved pipeline's own when an id is given. */
    public PipelineService.Validation validatePipeline(
            Invocation invocation, UUID pipelineId, String bodyJson) {
        // Validation needs only the pipeline read grant.
        return pipelines(invocation, PipelineService.READ,
                s -> s.validate(invocation, pipelineId, bodyJson));
    }

    /** The pipelines that may be called from another pipeline. */
    public List<PipelineService.CallablePipeline> callablePipelines(Invocation invocation) {
        // Read under the pipeline read grant.
        return pipelines(invocation, PipelineService.READ,
                s -> s.callable(invocation));
    }

    /** Tests a pipeline; running scripts in the test takes the script run grant. */
    public PipelineService.TestResult testPipeline(
            Invocation invocation, PipelineService.TestRequest request) {
        // The script run grant is checked first, before the test grant.
        if (request.runScripts()) {
            authorize(invocation, ScriptService.RUN);
        }
        // Probed before the call. A caller without the inspect grant still tests, just without
        // inspection detail.
        boolean inspect = inspects(invocation);
        // Testing needs the pipeline test grant.
        return pipelines(invocation, PipelineService.TEST,
                s -> s.test(invocation, request, inspect));
    }

    /** A pipeline trigger's API endpoint. */
    public PipelineService.ApiEndpoint pipelineApiEndpoint(
            Invocation invocation, UUID pipelineId, String triggerId) {
        // Read under the pipeline read grant.
        return pipelines(invocation, PipelineService.READ,
                s -> s.apiEndpoint(invocation, pipelineId, triggerId));
    }

    /** Calls a pipeline API; a session caller needs the run grant, any other the read grant. */
    public PipelineService.ApiResult callPipelineApi(
            Invocation invocation, PipelineService.ApiCall call, boolean session) {
        // For example, a session caller needs RUN, while any other caller, such as an API key,
        // needs only READ.
        NamespacedId permission = session ? PipelineService.RUN : PipelineService.READ;
        return pipelines(invocation, permission,
                s -> s.callApi(invocation, call));
    }

    /** Whether the caller holds the pipeline inspect grant.  Only a permission refusal answers no. */
    private boolean inspects(Invocation invocation) {
        // Probes the inspect grant through authorize(), so the invocation's clock check runs too.
        try {
            authorize(invocation, PipelineService.INSPECT);
            return true;
        } catch (Failure refused) {
            // Only a permission refusal means no. Other failures propagate.
            if (refused.code() == Failure.Code.PERMISSION_DENIED) {
                return false;
            }
            throw refused;
        }
    }

    /** Starts a debug session. */
    public PipelineService.DebugSession startPipelineDebug(
            Invocation invocation, PipelineService.DebugRequest request) {
        // Starting a debug session that runs scripts needs the script run grant first.
        if (request.runScripts()) {
            authorize(invocation, ScriptService.RUN);
        }
        // Probed once, when the session starts.
        boolean inspect = inspects(invocation);
        // Debug sessions need the test grant.
        return pipelines(invocation, PipelineService.TEST,
                s -> s.debug(invocation, request, inspect));
    }

    public PipelineService.DebugSession pipelineDebugSession(
            Invocation invocation, UUID sessionId) {
        // The inspect grant is probed again on every debug call, so each response follows the
        // caller's current grants.
        boolean inspect = inspects(invocation);
        return pipelines(invocation, PipelineService.TEST,
                s -> s.debugSession(invocation, sessionId, inspect));
    }

    public PipelineService.DebugSession stepPipelineDebug(
            Invocation invocation, UUID sessionId) {
        // Probed per step.
        boolean inspect = inspects(invocation);
        return pipelines(invocation, PipelineService.TEST,
                s -> s.debugStep(invocation, sessionId, inspect));
    }

    public PipelineService.DebugSession continuePipelineDebug(
            Invocation invocation, UUID sessionId) {
        // Probed per continue.
        boolean inspect = inspects(invocation);
        return pipelines(invocation, PipelineService.TEST,
                s -> s.debugContinue(invocation, sessionId, inspect));
    }

    /** Replaces a debug session's breakpoints. */
    public PipelineService.DebugSession pipelineDebugBreakpoints(
            Invocation invocation, UUID sessionId, List<String> breakpoints) {
        // Probed when breakpoints are replaced.
        boolean inspect = inspects(invocation);
        return pipelines(invocation, PipelineService.TEST,
                s -> s.debugBreakpoints(invocation, sessionId, breakpoints, inspect));
    }

    public void stopPipelineDebug(Invocation invocation, UUID sessionId) {
        // Returns null only to fit the function shape.
        pipelines(invocation, PipelineService.TEST, s -> {
            s.debugStop(invocation, sessionId);
            return null;
        });
    }

    /** Compares pipelines. */
    public PipelineService.Comparison comparePipelines(
            Invocation invocation, PipelineService.CompareRequest request) {
        // Comparisons that run scripts need the script run grant first.
        if (request.runScripts()) {
            authorize(invocation, ScriptService.RUN);
        }
        // Probed before comparing.
        boolean inspect = inspects(invocation);
        return pipelines(invocation, PipelineService.TEST,
                s -> s.compare(invocation, request, inspect));
    }

    public PipelineService.StageState pipelineStageState(
            Invocation invocation, UUID pipelineId, String nodeId) {
        // Stage state is read under the read grant, with inspection decided by the probe.
        boolean inspect = inspects(invocation);
        return pipelines(invocation, PipelineService.READ,
                s -> s.stageState(invocation, pipelineId, nodeId, inspect));
    }

    public PipelineService.QueryResult queryPipelineNamespace(
            Invocation invocation, String request) {
        // A namespace query from the editor takes the test grant.
        return pipelines(invocation, PipelineService.TEST,
                s -> s.query(invocation, request));
    }

    public PipelineService.TryResult tryPipelineStage(
            Invocation invocation, PipelineService.TryRequest request) {
        // Trying a stage takes the test grant.
        return pipelines(invocation, PipelineService.TEST,
                s -> s.tryStage(invocation, request));
    }

    /** Runs a pipeline through a trigger with an input, or plainly when neither is given. */
    public PipelineService.RunReceipt runPipeline(
            Invocation invocation, UUID pipelineId, String triggerId, String inputJson) {
        // With neither a trigger nor an input, this becomes the plain run.
        if (triggerId == null && inputJson == null) {
            return runPipeline(invocation, pipelineId);
        }
        // Otherwise the trigger id and input go to the service, under the run grant.
        return pipelines(invocation, PipelineService.RUN,
                s -> s.run(invocation, pipelineId, triggerId, inputJson));
    }

    public List<PipelineService.InvocationSummary> pipelineInvocations(
            Invocation invocation, UUID pipelineId) {
        // Read under the pipeline read grant.
        return pipelines(invocation, PipelineService.READ,
                s -> s.invocations(invocation, pipelineId));
    }

    /**
     * The stage counters of pipelines, by pipeline.  Best effort: a permission refusal propagates,
     * any other failure answers empty.
     */
    public Map<UUID, List<PipelineService.StageCounters>> pipelineStageCounters(
            Invocation invocation, List<UUID> pipelineIds) {
        // An empty list returns before authorization.
        if (pipelineIds.isEmpty()) {
            return Map.of();
        }
        try {
            // Authorization happens inside, so a refusal is caught and rethrown below.
            return pipelines(invocation, PipelineService.READ,
                    s -> s.stageCounters(invocation, pipelineIds));
        } catch (Failure refused) {
            // Only a permission refusal propagates. Any other failure gives an empty map.
            if (refused.code() == Failure.Code.PERMISSION_DENIED) {
                throw refused;
            }
            return Map.of();
        }
    }

    /**
     * The trigger statuses of pipelines, by pipeline.  Best effort: a permission refusal
     * propagates, any other failure answers empty.
     */
    public Map<UUID, List<PipelineService.TriggerStatus>> pipelineTriggerStatuses(
            Invocation invocation, List<UUID> pipelineIds) {
        // An empty list returns before authorization.
        if (pipelineIds.isEmpty()) {
            return Map.of();
        }
        try {
            return pipelines(invocation, PipelineService.READ,
                    s -> s.triggerStatuses(invocation, pipelineIds));
        } catch (Failure refused) {
            // Same rule: a permission refusal propagates, any other failure gives an empty map.
            if (refused.code() == Failure.Code.PERMISSION_DENIED) {
                throw refused;
            }
            return Map.of();
        }
    }

    /** The MCP client resource type. */
    public static final NamespacedId MCP_CLIENT = new NamespacedId("com.rennerio.scadaops.mcp/client");

    /** The connection-audit sink, which records MCP tool approvals and revocations. */
    private volatile AuditSink connectionAudit = AuditSink.NONE;

    /**
     * Null is refused, so the sink is always callable.
     */
    public FeatureBackend connectionAudit(AuditSink sink) {
        this.connectionAudit = Objects.requireNonNull(sink);
        return this;
    }

    private ServiceKey<McpToolInventory> mcpInventory() {
        // The inventory is found by the MCP client resource type. With none running, the caller
        // gets UNAVAILABLE.
        return modules.key(McpToolInventory.FAMILY, MCP_CLIENT, McpToolInventory.class).orElseThrow(
                () -> new Failure(Failure.Code.UNAVAILABLE, "The MCP module is not running"));
    }

    /** Every tool a connection advertises, with its approval standing. */
    public List<McpClientService.RemoteTool> mcpTools(Invocation invocation, UUID connectionId, boolean refresh) {
        // Listing tools takes the connector read grant.
        authorize(invocation, ConnectorProvider.READ);
        // The refresh flag is passed to the inventory as given.
        return List.copyOf(modules.call(invocation, mcpInventory(),
                s -> s.tools(invocation, connectionId, refresh)));
    }

    /** Approves one tool under one schema hash.  Audited. */
    public McpClientService.RemoteTool approveMcpTool(
            Invocation invocation, UUID connectionId, String tool, String schemaHash) {
        // Approving takes the connector write grant.
        authorize(invocation, ConnectorProvider.WRITE);
        // The tool name and schema hash go into the audit reason.
        String reason = "approve MCP tool " + tool + " version " + schemaHash;
        return auditedMcp(invocation, connectionId, reason, () -> modules.call(invocation,
                mcpInventory(), s -> s.approve(invocation, connectionId, tool, schemaHash)));
    }

    /** Revokes a tool's approval.  Audited like its granting. */
    public McpClientService.RemoteTool revokeMcpTool(Invocation invocation, UUID connectionId, String tool) {
        // Revoking takes the same write grant as approving.
        authorize(invocation, ConnectorProvider.WRITE);
        // Audited under the same connector write action as approval.
        return auditedMcp(invocation, connectionId, "revoke MCP tool " + tool, () ->
                modules.call(invocation, mcpInventory(), s -> s.revoke(invocation, connectionId, tool)));
    }

    /**
     * Runs the change and records its outcome in the connection audit.
     */
    private <T> T auditedMcp(Invocation invocation, UUID connectionId, String reason,
            Supplier<T> change) {
        T result;
        try {
            // Only a Failure is recorded as failed. Other exceptions propagate unrecorded.
            result = change.get();
        } catch (Failure refused) {
            // The failure's code name is appended to the reason.
            auditMcp(invocation, connectionId, "failed", reason + ": " + refused.code().name());
            throw refused;
        }
        // Recorded only after the change returned.
        auditMcp(invocation, connectionId, "succeeded", reason);
        return result;
    }

    /**
     * Every MCP record is written under the connector write action against the connection.
     */
    private void auditMcp(Invocation invocation, UUID connectionId, String outcome, String reason) {
        try {
            // connectionId.toString() requires a non-null connection id. The reason is cut to 1024
            // characters.
            connectionAudit.record(invocation, ConnectorProvider.WRITE, outcome, Map.of(
                    "resourceId", connectionId.toString(),
                    "resourceType", MCP_CLIENT.value(),
                    "reason", reason.length() > 1024 ? reason.substring(0, 1024) : reason));
        } catch (RuntimeException failure) {
            // The change has already happened when this is reached.
            System.getLogger(FeatureBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "MCP tool audit failed", failure);
        }
    }

    /** The pipeline-audit sink. */
    private volatile AuditSink pipelineAudit = AuditSink.NONE;

    /** Records a pipeline API use through the pipeline-audit sink. */
    public void recordPipelineApi(
            Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
        // Unlike the other audit helpers, a failure of the sink propagates to the caller here.
        pipelineAudit.record(invocation, action, outcome, details);
    }

    /**
     * Null is refused, so the sink is always callable.
     */
    public FeatureBackend pipelineAudit(AuditSink sink) {
        this.pipelineAudit = Objects.requireNonNull(sink);
        return this;
    }

    public List<PipelineService.InvocationInput> pipelineInvocationInputs(
            Invocation invocation, UUID pipelineId, boolean inspect) {
        // Stage detail is included only when the request asks for inspection and the caller also
        // holds the inspect grant.
        boolean withStages = inspect && inspects(invocation);
        // The caller's inspect flag and the derived stage flag are passed to the service
        // separately.
        return pipelines(invocation, PipelineService.READ,
                s -> s.invocationInputs(invocation, pipelineId, inspect, withStages));
    }

    /** Replays a recorded invocation: as a test, or, in LIVE mode, as a real run that takes the run
     *  grant and is audited. */
    public PipelineService.ReplayResult replayPipelineInvocation(
            Invocation invocation, UUID pipelineId, UUID executionId,
            PipelineService.ReplayRequest request) {
        // Script runs need their own grant before the replay mode is considered.
        if (request.runScripts()) {
            authorize(invocation, ScriptService.RUN);
        }
        // Probed for both modes.
        boolean inspect = inspects(invocation);
        // A LIVE replay is a real run. Any other mode is treated as a test.
        if (request.mode().equals("LIVE")) {
            // Live replay needs the run grant. The service is then called directly, without the
            // test grant.
            authorize(invocation, PipelineService.RUN);
            String replayOf = "live replay of invocation " + executionId;
            PipelineService.ReplayResult result;
            try {
                // Called outside pipelines(), since authorization has already been done.
                result = modules.call(invocation, pipelineService(),
                        s -> s.replayInvocation(invocation, pipelineId, executionId, request, inspect));
            } catch (Failure refused) {
                // The failure code name is recorded as a failed run.
                auditReplay(invocation, pipelineId, "failed",
                        replayOf + ": " + refused.code().name());
                throw refused;
            }
            // A result without a receipt is recorded with a null run id.
            UUID runId = result.receipt() == null ? null : result.receipt().runId();
            auditReplay(invocation, pipelineId, "succeeded", replayOf + " as invocation " + runId);
            return result;
        }
        // Non-live replays need the test grant and are not audited.
        return pipelines(invocation, PipelineService.TEST,
                s -> s.replayInvocation(invocation, pipelineId, executionId, request, inspect));
    }

    private void auditReplay(
            Invocation invocation, UUID pipelineId, String outcome, String reason) {
        // Every replay record is written under the run action against the pipeline.
        try {
            pipelineAudit.record(invocation, PipelineService.RUN, outcome, Map.of(
                    "resourceId", pipelineId.toString(),
                    "resourceType", PIPELINE.value(),
                    "reason", reason));
        } catch (RuntimeException failure) {
            // Logged as a warning. The replay has already happened.
            System.getLogger(FeatureBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "Pipeline replay audit failed", failure);
        }
    }

    public PipelineService.Capture capturePipeline(
            Invocation invocation, UUID pipelineId, PipelineService.CaptureRequest request) {
        // Arming a capture takes the test grant.
        return pipelines(invocation, PipelineService.TEST,
                s -> s.capture(invocation, pipelineId, request));
    }

    public PipelineService.Capture pipelineCapture(Invocation invocation, UUID pipelineId) {
        // The capture's status is read under the test grant.
        return pipelines(invocation, PipelineService.TEST,
                s -> s.captureStatus(invocation, pipelineId));
    }

    public void disarmPipelineCapture(Invocation invocation, UUID pipelineId) {
        // Disarming also takes the test grant. The null return only fits the function shape.
        pipelines(invocation, PipelineService.TEST, s -> {
            s.disarmCapture(invocation, pipelineId);
            return null;
        });
    }

    /** Steps at the named granularity, or plainly when none is given. */
    public PipelineService.DebugSession stepPipelineDebug(
            Invocation invocation, UUID sessionId, String granularity) {
        // With no granularity, this becomes the plain step.
        if (granularity == null) {
            return stepPipelineDebug(invocation, sessionId);
        }
        // Probed per step, as in the plain step.
        boolean inspect = inspects(invocation);
        return pipelines(invocation, PipelineService.TEST,
                s -> s.debugStep(invocation, sessionId, granularity, inspect));
    }

    /** One script with its runtime state. */
    public record Script(UUID resourceId, UUID projectId, String name, String kind,
            boolean enabled, String state, String message, Instant since,
            Map<String, Object> metrics) {}

    /** Records a script run. */
    @FunctionalInterface
    public interface RunAudit {
        /**
         * Receives whether the run succeeded, as reported by the service's receipt.
         */
        void ran(Invocation invocation, NamespacedId action, UUID scriptId,
                String command, boolean succeeded);
    }

    /** The registered scripts, optionally narrowed to one project, sorted by name. */
    public List<Script> scripts(Invocation invocation, UUID projectId) {
        // Script listing uses the resource administration read grant.
        authorize(invocation, ResourceAdministration.READ);
        // Unlike the MQTT and pipeline listings, scripts are listed even without a status
        // provider. They then show their body state only.
        List<Listed> listed = listing.list(invocation, SCRIPT);
        // Statuses are fetched only when a provider is running.
        Map<UUID, ResourceStatus> statuses = statusProvided(SCRIPT)
                ? RuntimeStatuses.of(
                modules, invocation, SCRIPT, listed.stream().map(Listed::resourceId).toList())
                : Map.of();
        List<Script> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            // A missing projectId reads as null through asText's default.
            String project = body.path("projectId").asText(null);
            // With a project filter, scripts without a project, or in another project, are
            // skipped.
            if (projectId != null && !projectId.toString().equals(project)) {
                continue;
            }
            ResourceStatus status = statuses.get(item.resourceId());
            String state = status != null ? status.state().name()
                    : disabled(body) ? "DISABLED" : "UNKNOWN";
            // The kind defaults to LIBRARY when the body does not give one.
            result.add(new Script(item.resourceId(),
                    project == null ? null : UUID.fromString(project),
                    name(item), body.path("kind").asText("LIBRARY"), !disabled(body), state,
                    status == null ? null : status.message(),
                    status == null ? null : status.since(),
                    status == null ? Map.of() : status.metrics()));
        }
        // Sorted by name, then frozen.
        result.sort(Comparator.comparing(Script::name));
        return List.copyOf(result);
    }

    /** Calls one script function and records the run. */
    public ScriptService.Receipt callScript(
            Invocation invocation, UUID scriptId, String function,
            String argumentsJson, String sourceAddress) {
        // Runs under the script run grant.
        var receipt = scripts(invocation, ScriptService.RUN,
                s -> s.call(invocation, scriptId, function, argumentsJson, sourceAddress));
        // Recorded only after the service answered. A call that throws leaves no run record.
        runAudit.ran(invocation, AuditLevel.SCRIPT_RUN, scriptId,
                "function " + function, receipt.succeeded());
        // The receipt is returned even when it reports failure.
        return receipt;
    }

    /** Runs batches of script transforms on a caller's behalf. */
    private final ScriptTransforms transforms =
            new ScriptTransforms(System::currentTimeMillis);

    /**
     * Runs a batch of transforms on the caller's behalf.
     */
    public List<ScriptTransforms.Result> transformScripts(
            Invocation invocation, List<ScriptTransforms.Item> items) {
        // Checked once up front, so a caller without the grant is refused before any item runs.
        authorize(invocation, ScriptService.RUN);
        // Each item's call goes through scripts(), so the grant is checked again per item. The
        // source address passed is "transform".
        return transforms.run(invocation.actorId(), items,
                (id, fn, args) -> scripts(invocation, ScriptService.RUN,
                        s -> s.call(invocation, id, fn, args, "transform")));
    }

    /** The run audit. */
    private volatile RunAudit runAudit = (i, a, so, c, ok) -> {};

    /**
     * Null is refused, so runs are always recorded somewhere.
     */
    public FeatureBackend runAudit(RunAudit audit) {
        runAudit = Objects.requireNonNull(audit);
        return this;
    }

    /** Runs a script. */
    public ScriptService.Receipt runScript(Invocation invocation, UUID scriptId) {
        // Runs synchronously under the run grant.
        return scripts(invocation, ScriptService.RUN, s -> s.run(invocation, scriptId));
    }

    /** A page of script events, confined to the caller's own runs unless it edits resources. */
    public ScriptService.EventPage scriptEvents(
            Invocation invocation, UUID projectId, UUID scriptId, Long after, int limit) {
        // Needs both the script read grant and project-scoped read.
        authorize(invocation, ScriptService.READ);
        // A null project id is passed to the policy as it is.
        authorizeProject(invocation, projectId);
        // Non-editors see only their own events.
        UUID viewer = scriptViewer(invocation);
        return modules.call(invocation, scriptService(),
                s -> s.events(invocation, projectId, scriptId, after, limit, viewer));
    }

    /** Starts a script run without waiting for it. */
    public UUID runScriptAsync(Invocation invocation, UUID scriptId) {
        // Answers the id of the run that was started.
        return scripts(invocation, ScriptService.RUN, s -> s.runAsync(invocation, scriptId));
    }

    /** A page of script runs, confined to the caller's own unless it edits resources. */
    public ScriptService.RunPage scriptRuns(
            Invocation invocation, UUID projectId, UUID scriptId,
            ScriptService.Outcome outcome, Long before, int limit) {
        // The same two checks as scriptEvents.
        authorize(invocation, ScriptService.READ);
        authorizeProject(invocation, projectId);
        // The query's own validation surfaces as INVALID_CONFIGURATION.
        ScriptService.RunQuery query = valid(() -> new ScriptService.RunQuery(
                projectId, scriptId, outcome, before, limit, scriptViewer(invocation)));
        // The service receives the viewer inside the query.
        return modules.call(invocation, scriptService(), s -> s.runs(invocation, query));
    }

    /** One script run.  A run in a project the caller may not read is answered as not found. */
    public ScriptService.Run scriptRun(Invocation invocation, UUID runId) {
        // Only the script read grant is checked before the lookup. The project is checked after.
        authorize(invocation, ScriptService.READ);
        // Non-editors can fetch only their own runs.
        UUID viewer = scriptViewer(invocation);
        ScriptService.Run run = modules.call(invocation, scriptService(),
                        s -> s.runRecord(invocation, runId, viewer))
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such run"));
        try {
            // The project read grant is checked against the run's own project.
            authorizeProject(invocation, run.projectId());
            return run;
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                // A project refusal is reported as NOT_FOUND, so a run in a project the caller may
                // not read cannot be told from a missing one.
                throw new Failure(Failure.Code.NOT_FOUND, "No such run");
            }
            throw failure;
        }
    }

    /** One of the caller's own script runs, if there is one. */
    public Optional<ScriptService.Run> ownScriptRun(Invocation invocation, UUID runId) {
        // No grant is checked here. The lookup is confined to the caller's own actor id.
        return modules.call(invocation, scriptService(),
                s -> s.runRecord(invocation, runId, invocation.actorId()));
    }

    /** Checks a script. */
    public List<ScriptService.Diagnostic> checkScript(
            Invocation invocation, ScriptService.CheckRequest request) {
        // Checking a script needs the script read grant, the edit grant and project read.
        authorize(invocation, ScriptService.READ);
        authorize(invocation, ResourceAdministration.EDIT);
        authorizeProject(invocation, request.projectId());
        return modules.call(invocation, scriptService(), s -> s.check(invocation, request));
    }

    /** Previews a script. */
    public ScriptService.Preview previewScript(
            Invocation invocation, ScriptService.PreviewRequest request) {
        // Previewing needs the script run grant, the edit grant and project read.
        authorize(invocation, ScriptService.RUN);
        authorize(invocation, ResourceAdministration.EDIT);
        authorizeProject(invocation, request.projectId());
        return modules.call(invocation, scriptService(), s -> s.preview(invocation, request));
    }

    /**
     * Like authorize(), but the grant is resource administration read, scoped to a project.
     */
    private void authorizeProject(Invocation invocation, UUID projectId) {
        invocation.check(clock);
        // The project id is the resource argument, so the policy can decide per project.
        policy.authorize(invocation, "com.rennerio.scadaops.gateway", ResourceAdministration.READ, projectId);
    }

    /** Whether this caller may edit resources, found by probing the edit grant. */
    public boolean editsResources(Invocation invocation) {
        // True exactly when the edit grant probe is not refused. Other failures propagate from
        // scriptViewer.
        return scriptViewer(invocation) == null;
    }

    /** An actor's display label, or {@code null} when there is none or it cannot be read. */
    public String actorLabel(UUID actorId) {
        // A null actor gives null without asking the label source.
        if (actorId == null) {
            return null;
        }
        try {
            return labels.label(actorId);
        } catch (RuntimeException ex) {
            // Any failure of the label source is swallowed, so the route can render without a
            // label.
            return null;
        }
    }

    /** The actor a caller's script history is confined to: {@code null} for a resource editor,
     *  who sees everyone's, else the caller itself.  Only a permission refusal confines; any
     *  other failure propagates. */
    private UUID scriptViewer(Invocation invocation) {
        // The edit grant is probed through authorize(), clock check included.
        try {
            authorize(invocation, ResourceAdministration.EDIT);
            return null;
        } catch (Failure denied) {
            if (denied.code() == Failure.Code.PERMISSION_DENIED) {
                // A refused caller is confined to its own actor id.
                return invocation.actorId();
            }
            throw denied;
        }
    }

    /** A datasource, with its connection string and user only for resource editors. */
    public record Datasource(UUID resourceId, String name, String jdbcUrl, String user,
            boolean enabled, boolean readOnly, String state, String message,
            Instant since, Map<String, Object> metrics) {}

    /** A named query or migration, with its runtime state. */
    public record NamedQuery(UUID resourceId, UUID projectId, UUID datasourceId,
            String name, String kind, boolean enabled, String state,
            String message, Instant since, Map<String, Object> metrics) {}

    /** The datasources, sorted by name. */
    public List<Datasource> sqlDatasources(Invocation invocation) {
        // Listing datasources takes the resource administration read grant.
        authorize(invocation, ResourceAdministration.READ);
        List<Listed> listed = listing.list(invocation, DATASOURCE);
        // Statuses are fetched only when a provider is running.
        Map<UUID, ResourceStatus> statuses = statuses(invocation, DATASOURCE, listed);
        // Decided once per call by probing the edit grant.
        boolean editor = editsResources(invocation);
        List<Datasource> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            ResourceStatus status = statuses.get(item.resourceId());
            // Non-editors get null for the connection string and user. For editors, a missing
            // connection string shows as empty.
            result.add(new Datasource(item.resourceId(), name(item),
                    editor ? body.path("jdbcUrl").asText("") : null,
                    editor ? body.path("user").asText(null) : null,
                    !disabled(body), body.path("readOnly").asBoolean(false),
                    state(status, body),
                    status == null ? null : status.message(),
                    status == null ? null : status.since(),
                    status == null ? Map.of() : status.metrics()));
        }
        result.sort(Comparator.comparing(Datasource::name));
        return List.copyOf(result);
    }

    /** The migrations, optionally of one project. */
    public List<NamedQuery> sqlMigrations(Invocation invocation, UUID projectId) {
        // Same read grant as the other SQL listings.
        authorize(invocation, ResourceAdministration.READ);
        List<Listed> listed = listing.list(invocation, MIGRATION);
        // Empty when no status provider is running.
        Map<UUID, ResourceStatus> statuses = statuses(invocation, MIGRATION, listed);
        List<NamedQuery> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            String project = body.path("projectId").asText(null);
            // With a project filter, migrations without a project, or in another project, are
            // skipped.
            if (projectId != null && !projectId.toString().equals(project)) {
                continue;
            }
            ResourceStatus status = statuses.get(item.resourceId());
            // The kind is always MIGRATION, whatever the body says.
            result.add(new NamedQuery(item.resourceId(),
                    project == null ? null : UUID.fromString(project),
                    UUID.fromString(body.path("datasourceId").asText()),
                    name(item), "MIGRATION", !disabled(body), state(status, body),
                    status == null ? null : status.message(),
                    status == null ? null : status.since(),
                    status == null ? Map.of() : status.metrics()));
        }
        // Sorted by name, then frozen.
        result.sort(Comparator.comparing(NamedQuery::name));
        return List.copyOf(result);
    }

    /** The named queries, optionally of one project. */
    public List<NamedQuery> sqlQueries(Invocation invocation, UUID projectId) {
        // Same read grant as the other SQL listings.
        authorize(invocation, ResourceAdministration.READ);
        List<Listed> listed = listing.list(invocation, NAMED_QUERY);
        // Empty when no status provider is running.
        Map<UUID, ResourceStatus> statuses = statuses(invocation, NAMED_QUERY, listed);
        List<NamedQuery> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            String project = body.path("projectId").asText(null);
            // Same project filter as migrations.
            if (projectId != null && !projectId.toString().equals(project)) {
                continue;
            }
            ResourceStatus status = statuses.get(item.resourceId());
            // The kind comes from the body and defaults to QUERY.
            result.add(new NamedQuery(item.resourceId(),
                    project == null ? null : UUID.fromString(project),
                    UUID.fromString(body.path("datasourceId").asText()),
                    name(item), body.path("kind").asText("QUERY"), !disabled(body),
                    state(status, body),
                    status == null ? null : status.message(),
                    status == null ? null : status.since(),
                    status == null ? Map.of() : status.metrics()));
        }
        // Sorted by name, then frozen.
        result.sort(Comparator.comparing(NamedQuery::name));
        return List.copyOf(result);
    }

    /** A type's status rows by id, or nothing when its status provider is not running. */
    private Map<UUID, ResourceStatus> statuses(
            Invocation invocation, NamespacedId type, List<Listed> listed) {
        // With no status provider, every resource falls back to its body state.
        if (!statusProvided(type)) {
            return Map.of();
        }
        // Fetched together for every listed resource.
        return RuntimeStatuses.of(modules, invocation, type,
                listed.stream().map(Listed::resourceId).toList());
    }

    /**
     * The shared state rule: the runtime status name, or DISABLED or UNKNOWN from the body.
     */
    private String state(ResourceStatus status, JsonNode body) {
        if (status != null) {
            return status.state().name();
        }
        return disabled(body) ? "DISABLED" : "UNKNOWN";
    }

    /** Tests that a datasource can be reached. */
    public void testDatasource(Invocation invocation, UUID datasourceId) {
        // Testing a datasource needs the edit grant, then the query grant inside sql().
        authorize(invocation, ResourceAdministration.EDIT);
        sql(invocation, SqlService.QUERY, s -> {
            // The null return only fits the function shape.
            s.test(invocation, datasourceId);
            return null;
        });
    }

    /** Resolves a caller's role names, which a named query's role list is checked against. */
    private volatile Function<Invocation, Set<String>> rolesOf =
            invocation -> Set.of();

    /**
     * Unlike the other setters, this returns nothing.
     */
    public void rolesOf(Function<Invocation, Set<String>> rolesOf) {
        this.rolesOf = Objects.requireNonNull(rolesOf);
    }

    /** Whether a caller's roles admit a resource carrying this body's role list.  An empty list
     *  admits everyone. */
    static boolean admitsRoles(JsonNode body, Set<String> callerRoles) {
        // A missing or non-array roles field admits everyone, as does an empty array.
        JsonNode wanted = body.path("roles");
        if (!wanted.isArray() || wanted.isEmpty()) {
            return true;
        }
        // Matched as a literal role name.
        if (callerRoles.contains("#resources.edit")) {
            // A resource editor passes any role list.
            return true;
        }
        // Any single matching role is enough. For example, roles ["ops", "maint"] against a caller
        // holding {"maint"} gives true.
        for (JsonNode role : wanted) {
            if (callerRoles.contains(role.asText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parameters with filters added: a filter fills a parameter the query declares and the
     * caller did not give; given parameters win.
     */
    static Map<String, Object> withFilters(
            JsonNode body, Map<String, Object> params, Map<String, Object> filters) {
        // With no filters, the caller's map itself is returned.
        if (filters == null || filters.isEmpty()) {
            return params;
        }
        // A copy, so the caller's parameters are not changed.
        Map<String, Object> out = new LinkedHashMap<>(params);
        for (JsonNode declared : body.path("params")) {
            String name = declared.path("name").asText("");
            // A filter fills only a declared, named parameter the caller left out. For example,
            // with declared a and b, params {a:1} and filters {a:9, b:2, c:3}, the result is {a:1,
            // b:2}.
            if (!name.isEmpty() && !out.containsKey(name) && filters.containsKey(name)) {
                out.put(name, filters.get(name));
            }
        }
        return out;
    }

    /** Runs a named query with filters filling its undeclared-by-caller parameters. */
    public SqlService.QueryResult runQuery(
            Invocation invocation, UUID queryId, Map<String, Object> params,
            Map<String, Object> filters) {
        // Without filters, this is exactly the three-argument run.
        if (filters == null || filters.isEmpty()) {
            return runQuery(invocation, queryId, params);
        }
        // Authorized before listing, so a refused caller learns nothing about which queries exist.
        authorize(invocation, SqlService.QUERY);
        // Looks the query up among all listed named queries, to read its declared parameters.
        Listed found = listing.list(invocation, NAMED_QUERY).stream()
                .filter(item -> item.resourceId().equals(queryId))
                .findFirst().orElseThrow(() -> new Failure(
                        Failure.Code.NOT_FOUND, "No such named query"));
        // The three-argument run lists and authorizes again, then applies the role and write
        // checks.
        return runQuery(invocation, queryId, withFilters(body(found.bodyJson()), params, filters));
    }

    /** Runs a named query.  A writing query takes the update grant as well and is audited. */
    public SqlService.QueryResult runQuery(
            Invocation invocation, UUID queryId, Map<String, Object> params) {
        // The query grant is needed for every named query.
        authorize(invocation, SqlService.QUERY);
        // A linear search over every named query. An unknown id gives NOT_FOUND.
        Listed found = listing.list(invocation, NAMED_QUERY).stream()
                .filter(item -> item.resourceId().equals(queryId))
                .findFirst().orElseThrow(() -> new Failure(
                        Failure.Code.NOT_FOUND, "No such named query"));
        // The caller's role names come from the registered resolver. The default resolver gives
        // none, which admits only queries with an empty role list.
        if (!admitsRoles(body(found.bodyJson()), rolesOf.apply(invocation))) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "Your role may not run the named query " + found.name());
        }
        // A missing kind reads as QUERY, which does not write.
        boolean writes = writes(body(found.bodyJson()).path("kind").asText("QUERY"));
        if (writes) {
            // Writing kinds also need the update grant.
            authorize(invocation, SqlService.UPDATE);
        }
        if (!writes) {
            // Read-only queries are run without any audit.
            return modules.call(invocation, sqlService(),
                    s -> s.run(invocation, queryId, params));
        }
        // The audit names the parameters, not their values.
        String reason = "named query " + found.name() + (params.isEmpty() ? ""
                : " (parameters " + String.join(", ", new TreeSet<>(params.keySet())) + ")");
        // Writing queries are audited through the notification audit helper, under QUERY_WRITE.
        SqlService.QueryResult result;
        try {
            result = modules.call(invocation, sqlService(),
                    s -> s.run(invocation, queryId, params));
        } catch (Failure failure) {
            // Only a Failure is recorded, with its code. Other exceptions propagate unrecorded.
            auditNotification(invocation, QUERY_WRITE, queryId, NAMED_QUERY.value(),
                    "failed", reason + ": " + failure.code());
            throw failure;
        }
        // For example, 1 affected row adds ": 1 row changed", 3 adds ": 3 rows changed", and a
        // null count adds nothing.
        auditNotification(invocation, QUERY_WRITE, queryId, NAMED_QUERY.value(),
                "succeeded", reason + (result.affected() == null ? ""
                        : ": " + result.affected() + (result.affected() == 1
                        ? " row changed" : " rows changed")));
        return result;
    }

    /** The action a writing named query is audited under. */
    public static final NamespacedId QUERY_WRITE =
            new NamespacedId("com.rennerio.scadaops/sql.update");

    /** Checks a named query without running it.  A refusal is answered as a value. */
    public Map<String, Object> checkQuery(
            Invocation invocation, UUID queryId, Map<String, Object> params) {
        // Checking takes the same query grant as running.
        authorize(invocation, SqlService.QUERY);
        Listed found = listing.list(invocation, NAMED_QUERY).stream()
                .filter(item -> item.resourceId().equals(queryId))
                .findFirst().orElseThrow(() -> new Failure(
                        Failure.Code.NOT_FOUND, "No such named query"));
        // A writing kind also needs the update grant, just as a real run does.
        if (writes(body(found.bodyJson()).path("kind").asText("QUERY"))) {
            authorize(invocation, SqlService.UPDATE);
        }
        try {
            // The service's answer is returned under the "kind" key.
            return Map.of("kind", modules.call(invocation, sqlService(),
                    s -> s.check(invocation, queryId, params)));
        } catch (Failure refused) {
            // A failure without a message falls back to its code name.
            String words = refused.getMessage() == null
                    ? refused.code().name() : refused.getMessage();
            // Any Failure from the check, including one from the service lookup, comes back as a
            // "refused" value rather than being thrown.
            return Map.of("refused", Map.of("code", refused.code().name(),
                    "message", words));
        }
    }

    private static boolean writes(String kind) {
        // Only UPDATE and CALL count as writing. Every other kind, unknown ones included, counts
        // as read-only.
        return "UPDATE".equals(kind) || "CALL".equals(kind);
    }

    /** A transaction group with its runtime state. */
    public record TransactionGroup(UUID resourceId, UUID projectId, UUID datasourceId,
            String name, String mode, String table, String procedure, long everyMs,
            int items, boolean enabled, String state, String message, Instant since,
            Map<String, Object> metrics) {}

    /** A report with its runtime state. */
    public record Report(UUID resourceId, UUID projectId, UUID queryId, String name,
            Long everyMs, String destination, boolean enabled, String state,
            String message, Instant since, Map<String, Object> metrics) {}

    /** The recorded state of a command, if known. */
    @FunctionalInterface
    public interface CommandStates {
        /**
         * Empty when the state is not known.
         */
        Optional<String> state(UUID commandId);
    }

    /**
     * Lists transaction groups, settling pending commands first so the statuses shown are current.
     */
    public List<TransactionGroup> sqlTransactionGroups(Invocation invocation, UUID projectId) {
        // Same read grant as the other SQL listings.
        authorize(invocation, ResourceAdministration.READ);
        List<Listed> listed = listing.list(invocation, TRANSACTION_GROUP);
        // Statuses drive both the settling check and the rows.
        Map<UUID, ResourceStatus> statuses = statuses(invocation, TRANSACTION_GROUP, listed);
        // Pending commands are settled first, and the statuses read again when any were.
        if (settlePendingGroups(invocation, statuses)) {
            // Read again so the rows reflect what settling changed.
            statuses = statuses(invocation, TRANSACTION_GROUP, listed);
        }
        List<TransactionGroup> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            // Same project filter as the other SQL listings.
            String project = body.path("projectId").asText(null);
            if (projectId != null && !projectId.toString().equals(project)) {
                continue;
            }
            ResourceStatus status = statuses.get(item.resourceId());
            // Defaults: mode HISTORICAL and a 60000 ms interval. items is the count of the items
            // field, which is 0 when it is missing.
            result.add(new TransactionGroup(item.resourceId(),
                    project == null ? null : UUID.fromString(project),
                    UUID.fromString(body.path("datasourceId").asText()),
                    name(item), body.path("mode").asText("HISTORICAL"),
                    body.path("table").asText(null), body.path("procedure").asText(null),
                    body.path("everyMs").asLong(60000L),
                    body.path("items").size(), !disabled(body), state(status, body),
                    status == null ? null : status.message(),
                    status == null ? null : status.since(),
                    status == null ? Map.of() : status.metrics()));
        }
        // Sorted by name, then frozen.
        result.sort(Comparator.comparing(TransactionGroup::name));
        return List.copyOf(result);
    }

    /** The reports, optionally of one project. */
    public List<Report> sqlReports(Invocation invocation, UUID projectId) {
        // Same read grant as the other SQL listings.
        authorize(invocation, ResourceAdministration.READ);
        List<Listed> listed = listing.list(invocation, REPORT);
        Map<UUID, ResourceStatus> statuses = statuses(invocation, REPORT, listed);
        List<Report> result = new ArrayList<>();
        for (Listed item : listed) {
            JsonNode body = body(item.bodyJson());
            String project = body.path("projectId").asText(null);
            if (projectId != null && !projectId.toString().equals(project)) {
                continue;
            }
            ResourceStatus status = statuses.get(item.resourceId());
            // everyMs stays null unless the body holds a value that can become a long.
            JsonNode every = body.path("everyMs");
            // The destination kind defaults to FILE.
            result.add(new Report(item.resourceId(),
                    project == null ? null : UUID.fromString(project),
                    UUID.fromString(body.path("queryId").asText()),
                    name(item), every.canConvertToLong() ? every.asLong() : null,
                    body.path("destination").path("kind").asText("FILE"), !disabled(body),
                    state(status, body), status == null ? null : status.message(),
                    status == null ? null : status.since(),
                    status == null ? Map.of() : status.metrics()));
        }
        // Sorted by name, then frozen.
        result.sort(Comparator.comparing(Report::name));
        return List.copyOf(result);
    }

    /** Runs a report now.  Takes both the query and the update grant. */
    public SqlService.ReportReceipt runReport(Invocation invocation, UUID reportId) {
        // Running a report needs both the query grant and the update grant.
        authorize(invocation, SqlService.QUERY);
        authorize(invocation, SqlService.UPDATE);
        // Called directly, after both grants have been checked.
        return modules.call(invocation, sqlService(),
                s -> s.runReport(invocation, reportId));
    }

    /** Where the recorded states of commands are read. */
    private volatile CommandStates commandStates = id -> Optional.empty();

    /**
     * Null is refused, so a state lookup is always available.
     */
    public FeatureBackend commandStates(CommandStates states) {
        this.commandStates = Objects.requireNonNull(states);
        return this;
    }

    /** Previews a statement.  Takes the edit grant and the query grant. */
    public SqlService.PreviewResult sqlPreview(
            Invocation invocation, SqlService.PreviewRequest request) {
        // Previewing a statement needs the edit grant.
        authorize(invocation, ResourceAdministration.EDIT);
        // sql() then checks the query grant as well.
        return sql(invocation, SqlService.QUERY, s -> s.preview(invocation, request));
    }

    /**
     * A group's executions.  Pending commands whose state is now known are settled first, and the
     * executions read again when any were.
     */
    public List<SqlService.GroupExecution> sqlGroupExecutions(
            Invocation invocation, UUID groupId) {
        // Read under the resource administration read grant.
        authorize(invocation, ResourceAdministration.READ);
        List<SqlService.GroupExecution> executions =
                modules.call(invocation, sqlService(), s -> s.executions(invocation, groupId));
        // When nothing was settled, the first read is returned without another call.
        if (settle(invocation, executions) == 0) {
            return executions;
        }
        // Read again so the answer shows the settled commands.
        return modules.call(invocation, sqlService(), s -> s.executions(invocation, groupId));
    }

    /** Tells the SQL service which commands took effect.  A failure is logged, not thrown. */
    public void sqlCommandsSettled(Invocation invocation, Map<UUID, Boolean> tookEffect) {
        // Any RuntimeException is logged as a warning and swallowed, so the caller's own work is
        // not undone.
        try {
            modules.call(invocation, sqlService(), s -> s.commandsSettled(invocation, tookEffect));
        } catch (RuntimeException failure) {
            System.getLogger(FeatureBackend.class.getName()).log(
                    System.Logger.Level.WARNING, "Transaction groups not told of a reconciliation", failure);
        }
    }

    /** Settles the pending commands of every group whose status reports some.  Whether any were
     *  settled. */
    private boolean settlePendingGroups(Invocation invocation, Map<UUID, ResourceStatus> statuses) {
        // Becomes true if any group had at least one command settled.
        boolean settled = false;
        for (Map.Entry<UUID, ResourceStatus> entry : statuses.entrySet()) {
            // Only a numeric, non-zero pendingCommands metric marks a group for settling.
            Object pending = entry.getValue().metrics().get("pendingCommands");
            if (pending instanceof Number n && n.longValue() != 0) {
                try {
                    // Read per group. A failure for one group is logged and the others continue.
                    List<SqlService.GroupExecution> executions = modules.call(
                            invocation, sqlService(), s -> s.executions(invocation, entry.getKey()));
                    // settle() answers how many commands were settled.
                    settled |= settle(invocation, executions) > 0;
                } catch (Failure failure) {
                    // Logged. Only Failure is caught here, so other exceptions end the scan.
                    System.getLogger(FeatureBackend.class.getName()).log(
                            System.Logger.Level.WARNING, "Transaction group commands not settled", failure);
                }
            }
        }
        return settled;
    }

    /** Reads each pending command's state and tells the SQL service which took effect: a confirmed
     *  or accepted command did, any other known state did not, an indeterminate one stays pending.
     *
     *  @return how many were settled
     */
    private int settle(Invocation invocation, List<SqlService.GroupExecution> executions) {
        // Covers the pending commands of every execution.
        Map<UUID, Boolean> tookEffect = new HashMap<>();
        for (SqlService.GroupExecution execution : executions) {
            for (UUID command : execution.pendingCommandIds()) {
                // An unrecorded state counts as INDETERMINATE.
                String state = commandStates.state(command).orElse("INDETERMINATE");
                if (!state.equals("INDETERMINATE")) {
                    // For example, CONFIRMED and ACCEPTED took effect, REJECTED did not, and
                    // INDETERMINATE is left out and stays pending.
                    tookEffect.put(command, state.equals("CONFIRMED") || state.equals("ACCEPTED"));
                }
            }
        }
        // With nothing decided, the SQL service is not called.
        if (tookEffect.isEmpty()) {
            return 0;
        }
        // The SQL service's own count of settled commands is returned.
        return modules.call(invocation, sqlService(), s -> s.commandsSettled(invocation, tookEffect));
    }

    /** Runs 1 to 100 named queries as one transaction.  Any writing query makes the whole
     *  transaction take the update grant. */
    public List<SqlService.QueryResult> runTransaction(
            Invocation invocation, List<SqlService.Call> calls) {
        // The query grant is checked before the size check.
        authorize(invocation, SqlService.QUERY);
        // A transaction holds between 1 and 100 calls.
        if (calls.isEmpty() || calls.size() > 100) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "A transaction holds 1 to 100 calls");
        }
        Map<UUID, String> kinds = new HashMap<>();
        // Kinds for every named query, read in one listing. A missing kind reads as QUERY.
        for (Listed item : listing.list(invocation, NAMED_QUERY)) {
            kinds.put(item.resourceId(),
                    body(item.bodyJson()).path("kind").asText("QUERY"));
        }
        boolean writes = false;
        for (SqlService.Call call : calls) {
            // Every call must name a known query. One unknown id refuses the whole transaction
            // before anything runs.
            String kind = kinds.get(call.queryId());
            if (kind == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "No such named query");
            }
            // One writing call is enough to need the update grant.
            writes |= writes(kind);
        }
        if (writes) {
            authorize(invocation, SqlService.UPDATE);
        }
        // All calls go to the service together as one transaction.
        return modules.call(invocation, sqlService(),
                s -> s.transaction(invocation, calls));
    }

    // Expressions -----------------------------------------------------------------------------

    /** An expression to validate or evaluate.  Parameter substitution is textual and happens
     *  before compiling. */
    public record ExpressionRequest(
            String expression,
            UUID providerId,
            String ownerPath,
            UUID selfSignal,
            TypedValue.Kind expectedType,
            Map<String, String> parameters) {
        /**
         * Checks run at construction, so an invalid request fails with a structured failure before
         * any other step.
         */
        public ExpressionRequest {
            if (expression == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "expression is required");
            }
            // An owner path longer than 1024 characters is refused.
            if (ownerPath != null && ownerPath.length() > 1024) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "ownerPath too long");
            }
            // A null map becomes empty. Map.copyOf refuses null keys or values.
            parameters = parameters == null ? Map.of() : Map.copyOf(parameters);
            // Counted after copying. At most 64 parameters are allowed.
            if (parameters.size() > 64) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 64 parameters");
            }
        }
    }

    /** One reference of an expression.  {@code signal} and {@code type} are {@code null} where the
     *  path does not resolve. */
    public record Reference(String path, UUID signal, TypedValue.Kind type) {}

    /** The outcome of validating an expression. */
    public record Validation(
            boolean valid, TypedValue.Kind resultType, List<Reference> references,
            List<Diagnostic> diagnostics, Long pollIntervalMs) {}

    /** The outcome of evaluating an expression. */
    public record Evaluation(TypedValue value, Quality quality, Instant sourceTime, String error,
            List<Diagnostic> diagnostics) {}

    /** A compiled expression with the paths it referenced and what they resolved to. */
    private record Compiled(CompileResult result, List<String> asked, Map<String, SignalDescriptor> resolved,
            UUID selfSignal, TypedValue.Kind selfType) {}

    /** Calls the expression engine, answering an unsupported operation as a structured failure. */
    private <T> T engine(Supplier<T> call) {
        // Every engine call goes through here.
        try {
            return call.get();
        } catch (UnsupportedOperationException ex) {
            // A missing message falls back to "Expression language not available".
            throw new Failure(Failure.Code.UNSUPPORTED,
                    ex.getMessage() == null ? "Expression language not available" : ex.getMessage());
        }
    }

    /** The functions the expression language offers. */
    public List<FunctionDescriptor> functions(Invocation invocation) {
        // Listing functions takes the catalog read grant.
        authorize(invocation, ModelCatalog.READ);
        return List.copyOf(engine(expressions::functions));
    }

    /** Replaces each {@code {name}} in the source with its parameter value, in name order. */
    static String substitute(String source, Map<String, String> parameters) {
        // Substitution is plain text replacement, before any parsing.
        String result = source;
        // Names are applied in sorted order. For example, with source "{a}+{b}" and parameters
        // b="{a}" and a="x", the result is "x+{a}", because a's pass is already done when b brings
        // in "{a}".
        for (Map.Entry<String, String> entry : new TreeMap<>(parameters).entrySet()) {
            // Every occurrence of the placeholder is replaced, not just the first.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /** The folder of an owner path: everything before its last slash. */
    private static String folder(String ownerPath) {
        // A null owner path gives the empty folder.
        if (ownerPath == null) {
            return "";
        }
        int slash = ownerPath.lastIndexOf('/');
        // For example, "Area/Pump/Speed" gives "Area/Pump", and "Speed" gives "".
        return slash < 0 ? "" : ownerPath.substring(0, slash);
    }

    private Compiled compile(Invocation invocation, ExpressionRequest request) {
        // Compiles with no given types.
        return compile(invocation, request, Map.of());
    }

    /**
     * Compiles a request.  With a provider, a first pass collects the referenced paths, which are
     * resolved in one call; the second pass compiles against their types, falling back to the
     * given types for paths that did not resolve.  The path "." is the expression's own signal.
     */
    private Compiled compile(Invocation invocation, ExpressionRequest request, Map<String, TypedValue.Kind> given) {
        // Needs the catalog read grant even when no catalog is consulted.
        authorize(invocation, ModelCatalog.READ);
        // Parameters are substituted before compiling, so the engine sees the final text.
        String source = substitute(request.expression(), request.parameters());
        String owner = folder(request.ownerPath());
        // Typed when there is a provider or a signal of its own. Only then is a catalog needed.
        boolean typed = request.providerId() != null || request.selfSignal() != null;
        // An untyped request resolves no catalog, so it compiles even with no catalog running.
        ServiceKey<ModelCatalog> key = typed ? catalog() : null;
        TypedValue.Kind selfType = null;
        if (request.selfSignal() != null) {
            // The expression's own signal is described with one id. Its type answers the path ".".
            List<SignalDescriptor> described = modules.call(invocation, key,
                    c -> c.describe(invocation, List.of(request.selfSignal())));
            if (!described.isEmpty()) {
                selfType = described.getFirst().type();
            }
        }
        // Copied into an effectively final local for the lambdas.
        TypedValue.Kind self = selfType;
        List<String> asked = new ArrayList<>();
        Map<String, SignalDescriptor> resolved = Map.of();
        // The first pass runs only with a provider, since only then can paths be resolved.
        if (request.providerId() != null) {
            Set<String> seen = new LinkedHashSet<>();
            engine(() -> expressions.compile(source, new CompileOptions(owner, path -> {
                // "." is never collected. At most 1000 distinct paths are recorded.
                if (!".".equals(path) && seen.size() < 1000) {
                    seen.add(path);
                }
                // The first pass knows only the type of ".". Its compile result is discarded; it
                // serves only to collect paths.
                return ".".equals(path) ? Optional.ofNullable(self) : Optional.empty();
            }, self, request.expectedType())));
            asked.addAll(seen);
            if (!seen.isEmpty()) {
                // All collected paths are resolved in one call.
                Map<String, SignalDescriptor> answer = modules.call(invocation, key,
                        c -> c.resolve(invocation, request.providerId(), List.copyOf(seen)));
                // A null answer from the catalog reads as nothing resolved.
                resolved = answer == null ? Map.of() : Map.copyOf(answer);
            }
        }
        Map<String, SignalDescriptor> types = resolved;
        // Seeded with the first pass's paths. Paths asked only in the second pass are appended
        // after them.
        Set<String> recorded = new LinkedHashSet<>(asked);
        // In the second pass, a path's type comes from "." first, then the resolved descriptors,
        // then the caller's given types.
        CompileResult result = engine(() -> expressions.compile(source, new CompileOptions(owner, path -> {
            if (".".equals(path)) {
                return Optional.ofNullable(self);
            }
            recorded.add(path);
            SignalDescriptor descriptor = types.get(path);
            if (descriptor != null) {
                return Optional.of(descriptor.type());
            }
            return Optional.ofNullable(given.get(path));
        }, self, request.expectedType())));
        // Carries the paths seen, what they resolved to, and the expression's own signal, for
        // reporting references and fetching live values.
        return new Compiled(result, List.copyOf(recorded), types, request.selfSignal(), self);
    }

    /** The references of a compiled expression: the program's own, or the paths asked for when it
     *  did not compile. */
    private static List<Reference> references(Compiled compiled) {
        // Uses the program's own references when it compiled, or the paths asked for when it did
        // not.
        List<String> paths = compiled.result().program() != null ? compiled.result().program().references()
                : compiled.asked();
        List<Reference> references = new ArrayList<>();
        for (String path : paths) {
            if (".".equals(path)) {
                // "." reports the expression's own signal and type.
                references.add(new Reference(path, compiled.selfSignal(), compiled.selfType()));
                continue;
            }
            SignalDescriptor descriptor = compiled.resolved().get(path);
            // An unresolved path is reported with a null signal and type.
            references.add(descriptor == null ? new Reference(path, null, null)
                    : new Reference(path, descriptor.signalId(), descriptor.type()));
        }
        return List.copyOf(references);
    }

    /** Validates an expression: valid when it compiles without error diagnostics. */
    public Validation validate(Invocation invocation, ExpressionRequest request) {
        // Compiles with no given types, so unresolved paths have no type.
        Compiled compiled = compile(invocation, request);
        Program program = compiled.result().program();
        // Valid only with a program and no error diagnostics. Warnings do not make it invalid.
        boolean valid = program != null && compiled.result().diagnostics().stream().noneMatch(Diagnostic::error);
        // The poll interval is reported in milliseconds, or null when the program has none.
        return new Validation(valid, program == null ? null : program.resultType(), references(compiled),
                compiled.result().diagnostics(),
                program == null ? null : program.pollInterval().map(Duration::toMillis).orElse(null));
    }

    /** Evaluates an expression over given values and, when asked, the live values of the tags it
     *  references.  Given values win over live ones. */
    public Evaluation evaluate(
            Invocation invocation, ExpressionRequest request, Map<String, Input> values,
            boolean fetchLive) {
        // Live values need the signal read grant, checked before compiling.
        if (fetchLive) {
            authorize(invocation, SignalProvider.READ);
        }
        // Given inputs also type their paths, so paths given values compile even without
        // resolving.
        Map<String, TypedValue.Kind> kinds = new HashMap<>();
        if (values != null) {
            values.forEach((path, input) -> kinds.put(path, input.value().type()));
        }
        // Given types are used only for paths the catalog did not resolve.
        Compiled compiled = compile(invocation, request, kinds);
        List<Diagnostic> diagnostics = compiled.result().diagnostics();
        Program program = compiled.result().program();
        // When there is no program, no live values are read.
        if (program == null) {
            // The first error diagnostic's message, or a fixed message when there is none.
            String message = diagnostics.stream().filter(Diagnostic::error)
                    .map(Diagnostic::message).findFirst().orElse("Expression does not compile");
            // The answer is MISSING with an expression-error quality, carrying the message both as
            // the quality text and as the error.
            return new Evaluation(new TypedValue(TypedValue.Kind.MISSING, null),
                    Quality.of(QualityCode.BAD_EXPRESSION_ERROR, message, null),
                    null, message, diagnostics);
        }
        // Frozen copy. Map.copyOf refuses null keys or values.
        Map<String, Input> given = values == null ? Map.of() : Map.copyOf(values);
        Map<String, Input> live = new HashMap<>();
        if (fetchLive) {
            // Path to signal, in reference order.
            Map<String, UUID> wanted = new LinkedHashMap<>();
            for (Reference reference : references(compiled)) {
                // Only resolved references not already given are read live. "." counts too, when
                // the request names a signal of its own.
                if (reference.signal() != null && !given.containsKey(reference.path())) {
                    wanted.put(reference.path(), reference.signal());
                }
            }
            // Tags the caller may not read are left unread, and answer as not found.
            Set<UUID> denied = wanted.isEmpty() ? Set.of()
                    : tagSecurity.reader(invocation).denied(new ArrayList<>(new LinkedHashSet<>(wanted.values())));
            // Denied signals are removed through the values view, which removes their entries.
            // Their paths then answer as not found.
            if (!denied.isEmpty()) {
                wanted.values().removeIf(denied::contains);
            }
            List<Map.Entry<String, UUID>> entries = List.copyOf(wanted.entrySet());
            // Read in chunks of 256, as instanceValues does.
            for (int from = 0; from < entries.size(); from += 256) {
                List<Map.Entry<String, UUID>> chunk = entries.subList(
                        from, Math.min(entries.size(), from + 256));
                List<WebBackend.SignalRead> results = reads.read(
                        invocation, chunk.stream().map(Map.Entry::getValue).toList());
                for (int n = 0; n < chunk.size(); n++) {
                    // A short answer leaves a null read, which input() turns into NOT_FOUND.
                    WebBackend.SignalRead read = n < results.size() ? results.get(n) : null;
                    live.put(chunk.get(n).getKey(), input(read));
                }
            }
        }
        // Captured once, so every now() call in one evaluation sees the same instant.
        Instant now = clock.instant();
        Result result = program.evaluate(new EvaluationContext() {
            @Override
            public Input input(String key) {
                // A given value wins over a live one for the same path.
                Input value = given.get(key);
                if (value == null) {
                    value = live.get(key);
                }
                // An unknown path answers as a missing value with a not-found quality.
                return value != null ? value : new Input(
                        new TypedValue(TypedValue.Kind.MISSING, null),
                        Quality.of(QualityCode.BAD_REFERENCE_NOT_FOUND, null, null), null);
            }

            @Override
            public Instant now() {
                return now;
            }
        });
        // The diagnostics are the compile's, returned next to the result.
        return new Evaluation(result.value(), result.quality(), result.sourceTime(),
                result.error(), diagnostics);
    }

    /**
     * Turns one live read into an evaluation input.
     */
    private static Input input(WebBackend.SignalRead read) {
        if (read != null && read.result() != null && read.result().sample() != null) {
            Sample sample = read.result().sample();
            return new Input(sample.value(), sample.quality(), sample.sourceTime());
        }
        // Only the read's own error is consulted here. A read with no sample and no error counts
        // as NOT_FOUND.
        Failure.Code error = read != null && read.error() != null
                ? read.error() : Failure.Code.NOT_FOUND;
        // Failed reads become MISSING values with the quality unavailable() picks, and no source
        // time.
        return new Input(new TypedValue(TypedValue.Kind.MISSING, null),
                Quality.of(unavailable(error), error.name(), null), null);
    }

}
