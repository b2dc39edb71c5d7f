/*
 * Builds the historian from a resolved Environment, registers its store resource type and services
 * during prepare, and then watches store, tag-provider and tag resources before starting the
 * pipeline and operations service. The HistoryPipeline is the shared core: the query router, the
 * directory, the watchers and the operations service all come from it. prepare must run before
 * start, because start uses the context, pipeline and operations fields that prepare sets. quiesce
 * halts the pipeline loop, and stop closes both the operations service and the pipeline.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The time-series historian module: owns the history store resource type,
 * registers the history query and directory services, and runs the history
 * pipeline and its operations service.
 */
public final class HistorianModule implements GatewayModule {

    /**
     * Store resource type id, returned by StoreType.typeId and watched with the pipeline's store
     * watcher in start.
     */
    public static final NamespacedId STORE_TYPE = new NamespacedId("com.rennerio.scadaops.history/store");

    /**
     * Tag and tag-provider resource ids that start watches, so history follows those resources
     * too.
     */
    public static final NamespacedId TAG_TYPE = new NamespacedId("com.rennerio.scadaops.tags/tag");
    public static final NamespacedId TAG_PROVIDER_TYPE = new NamespacedId("com.rennerio.scadaops.tags/provider");
    public static final NamespacedId SIGNALS_FAMILY = new NamespacedId("com.rennerio.scadaops/signals");

    /** The history query service key. */
    public static final ServiceKey<HistoryAnalysisProvider> QUERY_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.history/query"), HistoryAnalysisProvider.class,
            HistoryAnalysisProvider.QUERY);

    /** The history directory service key. */
    public static final ServiceKey<HistoryDirectory> DIRECTORY_KEY = new ServiceKey<>(
            HistoryDirectory.SERVICE, HistoryDirectory.class, HistoryProvider.READ);

    private static final System.Logger LOG = System.getLogger(HistorianModule.class.getName());

    /**
     * When null, the settings are read from system properties or environment variables at prepare
     * rather than at construction.
     */
    private final Environment environment;
    /**
     * The context, pipeline and operations fields stay null until prepare, so quiesce and stop
     * check for null before using them.
     */
    private ModuleContext context;
    private HistoryPipeline pipeline;
    private HistoryOperationsService operations;

    /** Gateway environment the module resolves at prepare time. */
    public record Environment(
            String jdbcUrl,
            String user,
            String password,
            Path dataDirectory,
            Duration tick,
            Clock clock) {

        /**
         * Only the data directory, tick and clock are required; jdbcUrl, user and password may be
         * null when unset.
         */
        public Environment {
            Objects.requireNonNull(dataDirectory);
            Objects.requireNonNull(tick);
            Objects.requireNonNull(clock);
        }

        /**
         * Reads the settings from system properties ({@code scadaops.history.*})
         * or the matching environment variables. A password file, when set,
         * replaces the password.
         */
        public static Environment fromSystem() {
            String url = setting("scadaops.history.jdbcUrl", "SCADAOPS_HISTORY_JDBC_URL");
            String user = setting("scadaops.history.user", "SCADAOPS_HISTORY_USER");
            String password = setting("scadaops.history.password", "SCADAOPS_HISTORY_PASSWORD");
            String file = setting("scadaops.history.passwordFile", "SCADAOPS_HISTORY_PASSWORD_FILE");
            // A password file takes precedence over a direct password. If the file cannot be read,
            // the error is logged and the earlier password value, possibly null, is kept.
            if (file != null) {
                try {
                    password = Files.readString(Path.of(file)).strip();
                } catch (IOException failure) {
                    LOG.log(System.Logger.Level.ERROR, "Cannot read history password file", failure);
                }
            }
            // The data directory is chosen in order: an explicit setting, then a history-outbox
            // folder under scadaops.home, then scadaops-history-outbox under the JVM temp
            // directory with a warning.
            String dir = setting("scadaops.history.dataDir", "SCADAOPS_HISTORY_DATA_DIR");
            Path data;
            if (dir != null) {
                data = Path.of(dir);
            } else if (System.getProperty("scadaops.home") != null) {
                data = Path.of(System.getProperty("scadaops.home"), "history-outbox");
            } else {
                data = Path.of(System.getProperty("java.io.tmpdir"), "scadaops-history-outbox");
                LOG.log(System.Logger.Level.WARNING, "No history data directory configured; using " + data
                        + " for the local outbox");
            }
            return new Environment(url, user, password, data, Duration.ofSeconds(1), Clock.systemUTC());
        }

        /**
         * A system property wins unless it is missing or blank, in which case the environment
         * variable is used. A blank result becomes null, so a property of "  " with the variable
         * unset yields null.
         */
        private static String setting(String property, String variable) {
            String value = System.getProperty(property);
            if (value == null || value.isBlank()) {
                value = System.getenv(variable);
            }
            return value == null || value.isBlank() ? null : value;
        }
    }

    /** Production construction: the environment resolves from system properties/env. */
    public HistorianModule() {
        this(null);
    }

    /** Explicit construction: a null environment resolves from system properties/env at prepare. */
    HistorianModule(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        // An explicit environment is used as given; the system is read only when none was
        // supplied.
        Environment resolved = environment == null ? Environment.fromSystem() : environment;
        // The pipeline must exist before the next registrations, because the router and directory
        // services are taken from it.
        pipeline = new HistoryPipeline(context, resolved);
        context.register(new StoreType());
        context.register(QUERY_KEY, pipeline.router());
        context.register(DIRECTORY_KEY, pipeline.directory());
        // The operations service is built after the pipeline, since it is given that pipeline
        // along with the same resolved environment.
        operations = HistoryOperationsService.of(context, pipeline, resolved);
        context.register(HistoryOperationsService.KEY, operations);
    }

    @Override
    public void start() throws Exception {
        // a watch failure is logged and that type simply stays idle
        watch(STORE_TYPE, pipeline.storeWatcher());
        // Each watch is attempted on its own, so a failure on one type does not prevent the others
        // or the pipeline from starting.
        watch(TAG_PROVIDER_TYPE, pipeline.providerWatcher());
        watch(TAG_TYPE, pipeline.tagWatcher());
        // The pipeline and operations start only after all three watch attempts have been made.
        pipeline.start();
        operations.start();
    }

    /**
     * Only Failure is caught here. The type and failure code are logged and start continues; other
     * exceptions propagate out of start.
     */
    private void watch(NamespacedId type, ResourceWatcher watcher) {
        try {
            context.watch(type, watcher);
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "Historian cannot watch " + type + "; history for it stays idle: " + failure.code(), failure);
        }
    }

    @Override
    public void quiesce() {
        // Closes operations first, then stops only the pipeline loop. The pipeline itself is
        // closed in stop.
        if (operations != null) {
            operations.close();
        }
        if (pipeline != null) {
            pipeline.stopLoop();
        }
    }

    @Override
    public void stop() {
        // Runs the same null-guarded order as quiesce but fully closes the pipeline, so
        // operations.close may be reached twice when both are called.
        if (operations != null) {
            operations.close();
        }
        if (pipeline != null) {
            pipeline.close();
        }
    }

    /** The pipeline. */
    HistoryPipeline pipeline() {
        return pipeline;
    }

    /** The history store resource type. */
    static final class StoreType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return STORE_TYPE;
        }

        @Override
        public int schemaVersion() {
            // The schema version is fixed at 1, and the digest below covers the schema text.
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            // The digest is the SHA-256 of the exact schemaJson string, so any edit to that text,
            // even whitespace, changes the digest.
            return HistoryConfig.sha256(schemaJson());
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // Validation consists of parsing through HistoryConfig.store. Any exception it throws
            // reaches the caller, and a body that parses always returns an empty id set.
            HistoryConfig.store(canonicalBodyJson);
            return Set.of();
        }

        @Override
        public Activation activation() {
            // LIVE activation is returned for every store.
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // Only name is required, and unknown properties are rejected. Retention-type values
            // range from 1 to 36500 days, with defaults of 90 for retention, 7 for compression and
            // 730 for rollups. poolSize ranges from 1 to 32 with a default of 4, and backend
            // defaults to AUTO.
            return "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"History store\",\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"name\"],\"properties\":{\"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\"retentionDays\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":36500,\"default\":90},\"compressAfterDays\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":36500,\"default\":7},\"rollupRetentionDays\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":36500,\"default\":730},\"backend\":{\"enum\":[\"AUTO\",\"TIMESCALE\",\"PLAIN\"],\"default\":\"AUTO\"},\"jdbcUrl\":{\"type\":\"string\",\"description\":\"Defaults to the gateway history database\"},\"user\":{\"type\":\"string\"},\"passwordSecretId\":{\"type\":\"string\",\"format\":\"uuid\"},\"sslMode\":{\"enum\":[\"disable\",\"allow\",\"prefer\",\"require\",\"verify-ca\",\"verify-full\"]},\"poolSize\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":32,\"default\":4}}}";
        }
    }
}
