/*
 * Hosts the alarm subsystem in the gateway. prepare registers the journal and notification
 * resource types, their schema descriptors and every service, and start opens the alarm state
 * store, builds a Runtime around it, attaches the resource watchers and then binds the optional
 * expression functions and alarm routing. Every service forwards to the Runtime held in the
 * volatile runtime field, and fails or answers empty while it is null. The Runtime runs an
 * evaluation loop and a journal delivery loop; quiesce stops those loops, stop closes the Runtime,
 * and dispose closes the channel registry, so prepare must come before start.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmRouting;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;
import com.rennerio.scadaops.sdk.alarms.NotificationExtensions;
import com.rennerio.scadaops.sdk.alarms.NotificationOperations;
import com.rennerio.scadaops.sdk.alarms.NotificationReview;
import com.rennerio.scadaops.sdk.alarms.NotificationTestSend;
import com.rennerio.scadaops.sdk.alarms.StatusPage;
import com.rennerio.scadaops.sdk.health.ServiceHealthContributor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The alarm module. It owns the evaluation loop, the journal delivery loop, the alarm
 * state store, the notifier and one journal per journal resource.
 *
 * <p>The evaluation loop runs at a fixed tick: it reconciles the journals, polls the
 * signal feed and ticks the engine. A separate loop delivers queued journal records
 * and maintains the journals hourly.
 */
public final class AlarmsModule implements GatewayModule {

    /**
     * The module identity; it is also the key that HEALTH_KEY registers the health contribution
     * under.
     */
    public static final String MODULE_ID = "com.rennerio.scadaops.alarms";

    /**
     * Resource type of alarm journals. Its bodies follow JOURNAL_SCHEMA, the runtime's
     * JournalManager watches them, and prepare also declares it as an extension in both the alarm
     * service family and the resource status family.
     */
    public static final NamespacedId JOURNAL_TYPE = new NamespacedId(
            "com.rennerio.scadaops.alarms/journal");

    /**
     * Resource type of notification profiles. NotificationConfig.profile validates their bodies,
     * and the notifier's profiles map mirrors the parsed bodies by resource id.
     */
    public static final NamespacedId PROFILE_TYPE = new NamespacedId(
            "com.rennerio.scadaops.alarms/notificationProfile");

    /**
     * Resource type of rosters. A roster may name one holiday calendar, and validation requires
     * that calendar to exist as a CALENDAR_TYPE resource.
     */
    public static final NamespacedId ROSTER_TYPE = new NamespacedId(
            "com.rennerio.scadaops.alarms/roster");

    /**
     * Resource type of notification pipelines. Validation collects their profile, roster, jump and
     * script references and checks the target type of each.
     */
    public static final NamespacedId PIPELINE_TYPE = new NamespacedId(
            "com.rennerio.scadaops.alarms/notificationPipeline");

    /**
     * Resource type of holiday calendars. Parsing the body is their only check, and they reference
     * nothing.
     */
    public static final NamespacedId CALENDAR_TYPE = new NamespacedId(
            "com.rennerio.scadaops.alarms/calendar");

    /**
     * Resource type of scripts, watched by this module but not registered here. A pipeline SCRIPT
     * block must name one whose body has kind LIBRARY, and callScript also uses this id as the
     * service id when it looks up the scripts service.
     */
    static final NamespacedId SCRIPT_TYPE = new NamespacedId("com.rennerio.scadaops.scripts/script");

    /** The notification service, under the alarm read access. */
    static final ServiceKey<AlarmNotifications> NOTIFICATIONS_KEY = new ServiceKey<>(AlarmNotifications.SERVICE,
            AlarmNotifications.class, AlarmService.READ);

    /** The notification operations views, under the alarm read access. */
    static final ServiceKey<NotificationOperations> OPERATIONS_KEY = new ServiceKey<>(NotificationOperations.SERVICE,
            NotificationOperations.class, AlarmService.READ);

    /** The health contribution of this module. */
    static final ServiceKey<ServiceHealthContributor> HEALTH_KEY = ServiceHealthContributor.key(MODULE_ID);

    /** The test-send service. */
    static final ServiceKey<NotificationTestSend> TEST_SEND_KEY = new ServiceKey<>(NotificationTestSend.SERVICE,
            NotificationTestSend.class, NotificationTestSend.TEST);

    /** The delivery review service. */
    static final ServiceKey<NotificationReview> REVIEW_KEY = new ServiceKey<>(NotificationReview.SERVICE,
            NotificationReview.class, NotificationReview.ADMIN);

    /** The channel registration service. */
    static final ServiceKey<NotificationExtensions> CHANNEL_EXTENSIONS_KEY = new ServiceKey<>(
            NotificationExtensions.SERVICE, NotificationExtensions.class, NotificationExtensions.EXTEND);

    /** The journal import service. */
    static final ServiceKey<AlarmJournalImport> IMPORT_KEY = new ServiceKey<>(AlarmJournalImport.SERVICE,
            AlarmJournalImport.class, AlarmJournalImport.IMPORT);

    /** The type every signal provider resource declares. */
    static final NamespacedId TAG_PROVIDER_TYPE = new NamespacedId("com.rennerio.scadaops.tags/provider");

    /** The family a provider instance registers under. */
    static final NamespacedId SIGNALS_FAMILY = new NamespacedId("com.rennerio.scadaops/signals");

    /**
     * The main alarm service. The registered Service forwards every call to the live runtime's
     * AlarmServiceImpl.
     */
    static final ServiceKey<AlarmService> SERVICE_KEY = new ServiceKey<>(AlarmService.SERVICE,
            AlarmService.class, AlarmService.READ);

    /**
     * Resource status for journals, profiles and pipelines. It is registered under the alarm read
     * access like the other read services.
     */
    static final ServiceKey<ResourceStatusProvider> STATUS_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.alarms/status"),
            ResourceStatusProvider.class, AlarmService.READ);

    /** A stable identity for the module's own internal calls. */
    static final UUID SERVICE_ACTOR = UUID.nameUUIDFromBytes(
            "com.rennerio.scadaops.alarms/service".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /**
     * One logger for the module and its nested types; loop failures, refused watches and
     * unavailable peers are logged rather than thrown.
     */
    private static final Logger LOG = System.getLogger(AlarmsModule.class.getName());

    /**
     * JSON schema of a notification profile. Its digest from JournalConfig.sha256 is the type's
     * schema digest and also goes into a status descriptor, so any edit to this text changes both.
     * The channel field defaults to EMAIL, and requireChannel applies the same default when the
     * field is absent.
     */
    private static final String PROFILE_SCHEMA = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"Alarm notification profile\",\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"name\"],\"properties\":{\"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\"enabled\":{\"type\":\"boolean\",\"default\":true},\"channel\":{\"type\":\"string\",\"default\":\"EMAIL\",\"maxLength\":160,\"description\":\"EMAIL, WEBHOOK, SMS, VOICE, or a registered channel kind <publisher>/<name> (Phase 6am)\"},\"settings\":{\"type\":\"object\",\"description\":\"The settings of a registered channel kind, validated by the kind\"},\"host\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":253,\"description\":\"EMAIL: the SMTP host (required)\"},\"port\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":65535,\"default\":587},\"security\":{\"enum\":[\"NONE\",\"STARTTLS\",\"TLS\"],\"default\":\"STARTTLS\"},\"username\":{\"type\":\"string\",\"maxLength\":256},\"passwordSecretId\":{\"type\":\"string\",\"format\":\"uuid\"},\"from\":{\"type\":\"string\",\"format\":\"email\",\"description\":\"EMAIL: the sender (required)\"},\"linkBaseUrl\":{\"type\":\"string\",\"description\":\"Gateway address that acknowledgement links point to, e.g. https://gateway:8088\"},\"timeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":120000,\"default\":10000},\"linkTtlHours\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":168,\"default\":24,\"description\":\"Lifetime of links, SMS reply codes and keypad acknowledgements\"},\"url\":{\"type\":\"string\",\"maxLength\":2048,\"description\":\"WEBHOOK: https address (http on a development gateway)\"},\"secretId\":{\"type\":\"string\",\"format\":\"uuid\",\"description\":\"WEBHOOK: the secret that signs requests\"},\"provider\":{\"enum\":[\"TWILIO\",\"HTTP\"],\"default\":\"TWILIO\",\"description\":\"SMS and VOICE: the provider wire; HTTP (SMS only, issue #2) is any provider's HTTP API, described in http\"},\"http\":{\"type\":\"object\",\"description\":\"SMS with provider HTTP: method, url (template), headers, body (JSON template or form fields), auth (NONE, BASIC, BEARER, API_KEY with secret ids), success (status range, messageIdJsonPath or messageIdRegex), sms (maxLength, overflow TRUNCATE or SPLIT, maxParts), atMostOnce\"},\"baseUrl\":{\"type\":\"string\",\"maxLength\":512,\"default\":\"https://api.twilio.com\"},\"accountSid\":{\"type\":\"string\",\"pattern\":\"^AC[0-9A-Za-z]{32}$\"},\"authTokenSecretId\":{\"type\":\"string\",\"format\":\"uuid\"},\"fromNumber\":{\"type\":\"string\",\"pattern\":\"^\\\\+[1-9][0-9]{6,14}$\"},\"callbackBaseUrl\":{\"type\":\"string\",\"maxLength\":512,\"description\":\"SMS and VOICE: the gateway's address as the provider reaches it\"},\"templates\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\"subject\":{\"type\":\"string\",\"maxLength\":256},\"text\":{\"type\":\"string\",\"maxLength\":4096}}}}}";

    /**
     * JSON schema of a holiday calendar: a required name and at most 400 holidays, each a name
     * plus a date written as four, two and two digits separated by hyphens.
     */
    private static final String CALENDAR_SCHEMA = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"Holiday calendar\",\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"name\"],\"properties\":{\"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\"holidays\":{\"type\":\"array\",\"maxItems\":400,\"items\":{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"date\",\"name\"],\"properties\":{\"date\":{\"type\":\"string\",\"pattern\":\"^[0-9]{4}-[0-9]{2}-[0-9]{2}$\"},\"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256}}}}}}";

    /**
     * JSON schema of a notification pipeline: either 1 to 5 roster stages or a graph of 1 to 64
     * typed blocks. DELAY and stage delays are bounded to 604800 seconds, and a SPLIT names 2 to 8
     * next blocks.
     */
    private static final String PIPELINE_SCHEMA = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"Alarm notification pipeline\",\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"name\"],\"description\":\"Exactly one of stages and blocks; profileId is required unless every NOTIFY block names its own\",\"properties\":{\"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\"enabled\":{\"type\":\"boolean\",\"default\":true},\"profileId\":{\"type\":\"string\",\"format\":\"uuid\"},\"minPriority\":{\"enum\":[\"DIAGNOSTIC\",\"LOW\",\"MEDIUM\",\"HIGH\",\"CRITICAL\"],\"default\":\"LOW\"},\"pathPrefix\":{\"type\":\"string\",\"maxLength\":1024},\"assignedOnly\":{\"type\":\"boolean\",\"default\":false,\"description\":\"Only alarms that name this pipeline in pipelineIds\"},\"stages\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":5,\"items\":{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"rosterId\"],\"properties\":{\"rosterId\":{\"type\":\"string\",\"format\":\"uuid\"},\"delaySeconds\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":604800,\"default\":0}}}},\"start\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9_.-]{1,64}$\",\"description\":\"The first block; default the first in the list\"},\"dropout\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\"acknowledged\":{\"type\":\"boolean\",\"default\":true},\"cleared\":{\"type\":\"boolean\",\"default\":false},\"shelved\":{\"type\":\"boolean\",\"default\":true}}},\"blocks\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":64,\"items\":{\"type\":\"object\",\"required\":[\"id\",\"type\"],\"properties\":{\"id\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9_.-]{1,64}$\"},\"type\":{\"enum\":[\"NOTIFY\",\"DELAY\",\"SPLIT\",\"SWITCH\",\"CONDITION\",\"SET\",\"JUMP\",\"SCRIPT\"]},\"rosterId\":{\"type\":\"string\",\"format\":\"uuid\",\"description\":\"NOTIFY\"},\"profileId\":{\"type\":\"string\",\"format\":\"uuid\",\"description\":\"NOTIFY: default the pipeline's\"},\"profiles\":{\"type\":\"object\",\"additionalProperties\":false,\"description\":\"NOTIFY: notify each contact by their channel preference through the profile named per channel\",\"properties\":{\"EMAIL\":{\"type\":\"string\",\"format\":\"uuid\"},\"SMS\":{\"type\":\"string\",\"format\":\"uuid\"},\"VOICE\":{\"type\":\"string\",\"format\":\"uuid\"},\"WEBHOOK\":{\"type\":\"string\",\"format\":\"uuid\"}}},\"seconds\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":604800,\"description\":\"DELAY\"},\"next\":{\"description\":\"The next block id; SPLIT: 2 to 8 block ids\",\"oneOf\":[{\"type\":\"string\"},{\"type\":\"array\",\"minItems\":2,\"maxItems\":8,\"items\":{\"type\":\"string\"}}]},\"expression\":{\"type\":\"string\",\"maxLength\":4096,\"description\":\"SWITCH, CONDITION, SET\"},\"cases\":{\"type\":\"array\",\"maxItems\":32,\"items\":{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"value\",\"next\"],\"properties\":{\"value\":{\"type\":[\"number\",\"string\",\"boolean\"]},\"next\":{\"type\":\"string\"}}}},\"otherwise\":{\"type\":\"string\",\"description\":\"SWITCH\"},\"then\":{\"type\":\"string\",\"description\":\"CONDITION\"},\"else\":{\"type\":\"string\",\"description\":\"CONDITION\"},\"property\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z_][A-Za-z0-9_]{0,63}$\",\"description\":\"SET\"},\"pipelineId\":{\"type\":\"string\",\"format\":\"uuid\",\"description\":\"JUMP\"},\"scriptId\":{\"type\":\"string\",\"format\":\"uuid\",\"description\":\"SCRIPT: a LIBRARY script\"},\"function\":{\"type\":\"string\",\"maxLength\":128,\"description\":\"SCRIPT\"}}}}}}";

    /**
     * JSON schema of an alarm journal. By default it keeps records 365 days, compresses after 30
     * days and uses a pool of 2 connections, at most 16; jdbcUrl falls back to the environment's
     * URL in createJournal.
     */
    private static final String JOURNAL_SCHEMA = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"Alarm journal\",\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"name\"],\"properties\":{\"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\"retentionDays\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":36500,\"default\":365},\"compressAfterDays\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":36500,\"default\":30},\"backend\":{\"enum\":[\"AUTO\",\"TIMESCALE\",\"PLAIN\"],\"default\":\"AUTO\"},\"jdbcUrl\":{\"type\":\"string\",\"description\":\"Defaults to the gateway history database\"},\"user\":{\"type\":\"string\"},\"passwordSecretId\":{\"type\":\"string\",\"format\":\"uuid\"},\"sslMode\":{\"enum\":[\"disable\",\"allow\",\"prefer\",\"require\",\"verify-ca\",\"verify-full\"]},\"poolSize\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":16,\"default\":2}}}";

    /** Runtime settings, resolved once from system properties and the environment. */
    record Environment(String jdbcUrl, String user, String password, Path dataDirectory, Duration tick, Clock clock,
            Ticker ticker, Condition.Compiler compiler, AlarmStore.Limits limits) {
        /**
         * The database URL, user and password may be null. StateStore.open and createJournal fail
         * when no URL is available, and createJournal substitutes a user and an empty password;
         * the remaining parts are required.
         */
        Environment {
            Objects.requireNonNull(dataDirectory);
            Objects.requireNonNull(tick);
            Objects.requireNonNull(clock);
            Objects.requireNonNull(ticker);
            Objects.requireNonNull(compiler);
            Objects.requireNonNull(limits);
        }

        /**
         * Reads each setting as a system property first and then as an environment variable,
         * through setting.
         */
        static Environment fromSystem() {
            String url = setting("scadaops.history.jdbcUrl", "SCADAOPS_HISTORY_JDBC_URL");
            String user = setting("scadaops.history.user", "SCADAOPS_HISTORY_USER");
            String password = setting("scadaops.history.password", "SCADAOPS_HISTORY_PASSWORD");
            String file = setting("scadaops.history.passwordFile", "SCADAOPS_HISTORY_PASSWORD_FILE");
            // A password file overrides the password setting, and its content is stripped so that
            // a trailing newline is not part of the password. If the file cannot be read, the
            // error is logged and the password setting, possibly null, stays in use.
            if (file != null) {
                try {
                    password = Files.readString(Path.of(file)).strip();
                } catch (IOException e) {
                    LOG.log(Level.ERROR, "Cannot read the history password file", e);
                }
            }
            String dir = setting("scadaops.alarms.dataDir", "SCADAOPS_ALARMS_DATA_DIR");
            Path data;
            // The data directory is chosen in this order: the explicit setting, then an alarms
            // folder under scadaops.home, then a folder in the system temporary directory with a
            // warning. For example, scadaops.home set to /opt/gw gives /opt/gw/alarms.
            if (dir != null) {
                data = Path.of(dir);
            } else if (System.getProperty("scadaops.home") != null) {
                data = Path.of(System.getProperty("scadaops.home"), "alarms");
            } else {
                data = Path.of(System.getProperty("java.io.tmpdir"), "scadaops-alarms");
                LOG.log(Level.WARNING,
                        "No alarm data directory configured; using " + data + " for the alarm state");
            }
            // Fixed defaults: a 100 ms evaluation tick, the UTC system clock, and the default
            // ticker, condition compiler and store limits. Only the package-private constructor
            // can supply other values.
            return new Environment(url, user, password, data, Duration.ofMillis(100), Clock.systemUTC(),
                    Ticker.SYSTEM, Condition.Compiler.DEFAULT, AlarmStore.Limits.DEFAULT);
        }

        /**
         * The system property wins unless it is null or blank, in which case the environment
         * variable is read. A blank result is turned into null, so callers only test for null: a
         * property of "  " with the variable unset gives null.
         */
        static String setting(String property, String variable) {
            String value = System.getProperty(property);
            if (value == null || value.isBlank()) {
                value = System.getenv(variable);
            }
            return value != null && !value.isBlank() ? value : null;
        }
    }

    /**
     * Resolved when the module is constructed, not at prepare. The field is package-visible and
     * mutable, so it can be replaced before start opens the store.
     */
    StateStore stateStore = StateStore.fromSystem();

    /**
     * Where the alarm state lives.
     *
     * <p>FILE is a database file in the data directory. DATABASE uses the gateway
     * history database instead. Without an explicit setting, a redundancy node gets
     * DATABASE and a standalone gateway FILE.
     */
    record StateStore(Kind kind, String schema) {
        /**
         * FILE opens state.db in the data directory; DATABASE opens the history database named by
         * the environment.
         */
        enum Kind {
            FILE,
            DATABASE
        }

        /**
         * An explicit value is trimmed and upper-cased with Locale.ROOT, so " database " selects
         * DATABASE; any other word makes Enum.valueOf throw IllegalArgumentException while the
         * module is being constructed. The schema setting is passed through and may be null.
         */
        static StateStore fromSystem() {
            String explicit = Environment.setting("scadaops.alarms.store", "SCADAOPS_ALARMS_STORE");
            String schema = Environment.setting("scadaops.alarms.schema", "SCADAOPS_ALARMS_SCHEMA");
            Kind kind;
            if (explicit != null) {
                kind = Kind.valueOf(explicit.trim().toUpperCase(Locale.ROOT));
            } else {
                // Without an explicit kind, the mere presence of a redundancy node setting selects
                // DATABASE, whatever its value.
                kind = Environment.setting("scadaops.redundancy.node", "SCADAOPS_REDUNDANCY_NODE") != null
                        ? Kind.DATABASE : Kind.FILE;
            }
            return new StateStore(kind, schema);
        }

        /**
         * The state.db path is computed in both branches: DATABASE still passes it to
         * openDatabase. DATABASE without a history JDBC URL fails with INVALID_CONFIGURATION
         * before any connection is tried.
         */
        AlarmStore open(Environment environment) {
            Path file = environment.dataDirectory().resolve("state.db");
            if (kind == Kind.FILE) {
                return AlarmStore.open(file, environment.limits());
            }
            if (environment.jdbcUrl() == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The alarm state store DATABASE needs the "
                        + "gateway database (scadaops.history.jdbcUrl)");
            }
            return AlarmStore.openDatabase(environment.jdbcUrl(), environment.user(), environment.password(),
                    schema, environment.limits(), file);
        }
    }

    /**
     * The environment injected by the package-private constructor, or null; prepare falls back to
     * Environment.fromSystem.
     */
    private final Environment configured;

    /**
     * When non-null, createJournal delegates every journal to this factory instead of building a
     * PostgresAlarmJournal.
     */
    private final JournalManager.Factory journalFactory;

    /**
     * Signal provider resources by id. providerWatcher writes them, and the SignalFeed reads them
     * through providers::get, so the feed always sees the latest revision of each provider.
     */
    private final Map<UUID, SignalProvider.Provider> providers = new ConcurrentHashMap<>();

    /**
     * Set by prepare. start, the watchers and every platform lookup dereference it, so they all
     * require prepare to have run.
     */
    private ModuleContext context;

    /** The functions registered as extensions right now; conditions recompile on a change. */
    private volatile java.util.List<com.rennerio.scadaops.sdk.expressions.FunctionType> functions = java.util.List.of();

    /**
     * Resolved once in prepare; start, createJournal and every service's invocation check read it.
     */
    private Environment environment;

    /** The SMTP channel's transport. */
    Mailer mailer = Mailer.SMTP;

    /** The alarm notification channels: the built-ins and those other modules register. */
    final ChannelRegistry channels = ChannelRegistry.withBuiltIns(() -> mailer);

    /** The notifier's tick. */
    Duration notifyTick = Duration.ofSeconds(1);

    /**
     * Null before start and after stop. Readers copy it into a local first, so a concurrent stop
     * cannot null it halfway through a call.
     */
    private volatile Runtime runtime;

    /**
     * True from start until quiesce or stop. A fallback invocation built by invocation() reports
     * itself cancelled once this turns false.
     */
    private volatile boolean running;

    /**
     * Cached by signals() once a provider is found; it is never reset afterwards.
     */
    private SignalProvider signals;

    /**
     * The module as the platform constructs it; settings come from system properties
     * and the environment at prepare.
     */
    public AlarmsModule() {
        // Passing nulls makes prepare read the environment from the system and makes createJournal
        // build database journals itself.
        this(null, null);
    }

    /** With injected settings and journal factory; null takes the defaults. */
    AlarmsModule(Environment environment, JournalManager.Factory journalFactory) {
        // Only stores the arguments; nothing is resolved until prepare.
        this.configured = environment;
        this.journalFactory = journalFactory;
    }

    /** Why live evaluation is refused, or null when it is entitled or entitlements are unsupported. */
    private String runtimeRefusal() {
        // The "scadaops:runtime" entitlement is evaluated on every call, because each loop pass
        // and the notifier ask afresh. An UNSUPPORTED failure counts as entitled; any other
        // failure propagates to the caller.
        try {
            var status = context.entitlements().evaluate("scadaops:runtime");
            return status.effective() ? null : status.reason();
        } catch (Failure failure) {
            if (failure.code() != Failure.Code.UNSUPPORTED) {
                throw failure;
            }
            return null;
        }
    }

    /**
     * context and environment are stored first, because the registrations below read channels,
     * environment.clock() and activeJournal through them. The services are registered before any
     * runtime exists, so until start they fail with UNAVAILABLE or answer empty.
     */
    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        this.environment = configured != null ? configured : Environment.fromSystem();
        context.register(new JournalType());
        // When a profile is validated it reports its secrets as its references. The validator
        // passes true as the last argument where the start-time watcher passes false.
        context.register(new NotificationType(PROFILE_TYPE, PROFILE_SCHEMA,
                body -> NotificationConfig.profile(body, NotificationConfig.allowHttp(), channels, true)
                        .secrets()));
        // Rosters report their calendar as a reference and, through the cross-check, require it to
        // be a holiday calendar.
        context.register(new NotificationType(ROSTER_TYPE, NotificationConfig.ROSTER_SCHEMA,
                AlarmsModule::rosterReferences, (self, body, lookup) -> checkRosterCalendar(body, lookup)));
        // A calendar is parsed only so that an invalid body is rejected; it references nothing.
        context.register(new NotificationType(CALENDAR_TYPE, CALENDAR_SCHEMA,
                body -> {
                    NotificationConfig.calendar(body);
                    return Set.of();
                }));
        // Pipelines report their references and have their graph targets checked against the other
        // resources.
        context.register(new NotificationType(PIPELINE_TYPE, PIPELINE_SCHEMA,
                AlarmsModule::pipelineReferences, AlarmsModule::checkPipelineReferences));
        context.register(SERVICE_KEY, new Service());
        context.register(STATUS_KEY, new Status());
        context.register(NOTIFICATIONS_KEY, new Notifications());
        context.register(OPERATIONS_KEY, new Operations());
        context.register(TEST_SEND_KEY, new TestSend());
        context.register(REVIEW_KEY, new Review());
        context.register(HEALTH_KEY, new Health());
        context.register(CHANNEL_EXTENSIONS_KEY, new ChannelExtensions(channels));
        // The import service receives a supplier rather than a journal, so each import resolves
        // the currently active journal, or null while the module is not running.
        context.register(IMPORT_KEY, new JournalImport(this::activeJournal, environment.clock()));
        // The journal digest is computed once and shared by both journal descriptors, which keeps
        // them identical.
        Digest schema = JournalConfig.sha256(JOURNAL_SCHEMA);
        context.register(new ExtensionDescriptor(JOURNAL_TYPE, AlarmService.FAMILY, "0.2", schema,
                Set.of()));
        context.register(new ExtensionDescriptor(JOURNAL_TYPE, ResourceStatusProvider.FAMILY, "0.2",
                schema, Set.of()));
        // Profiles and pipelines report their status too.
        for (NamespacedId type : List.of(PROFILE_TYPE, PIPELINE_TYPE)) {
            // The schema text is chosen per type, so each status descriptor carries the same
            // digest that NotificationType.schemaDigest reports for that type.
            Digest typeSchema = JournalConfig.sha256(
                    type.equals(PROFILE_TYPE) ? PROFILE_SCHEMA
                            : PIPELINE_SCHEMA);
            context.register(new ExtensionDescriptor(type, ResourceStatusProvider.FAMILY, "0.2",
                    typeSchema, Set.of()));
        }
    }

    /**
     * Requires prepare. If building the Runtime throws, the already opened store is closed and the
     * exception is rethrown with runtime still null. The watchers are attached only after runtime
     * is set, because they write into the runtime's journal manager and notifier maps.
     */
    @Override
    public void start() {
        if (context == null) {
            throw new IllegalStateException("Module not prepared");
        }
        running = true;
        AlarmStore store = stateStore.open(environment);
        // The epoch is logged only for a POSTGRES store, matching what metrics reports.
        LOG.log(Level.INFO, "Alarm state store: " + store.description()
                + (store.dialect() == AlarmStore.Dialect.POSTGRES ? " epoch " + store.epoch() : ""));
        try {
            runtime = new Runtime(store);
        } catch (RuntimeException e) {
            store.close();
            throw e;
        }
        // A refused watch is logged inside watch() and the rest of start continues, so one missing
        // resource type does not stop the module from starting.
        watch(JOURNAL_TYPE, runtime.journals.watcher());
        // At watch time the profile parser gets false as its last argument, where the validator
        // registered in prepare passes true.
        watch(PROFILE_TYPE, notificationWatcher(runtime.notifier.profiles,
                body -> NotificationConfig.profile(body, NotificationConfig.allowHttp(), channels, false)));
        watch(ROSTER_TYPE, notificationWatcher(runtime.notifier.rosters, NotificationConfig::roster));
        watch(CALENDAR_TYPE, notificationWatcher(runtime.notifier.calendars, NotificationConfig::calendar));
        watch(PIPELINE_TYPE, notificationWatcher(runtime.notifier.pipelines, NotificationConfig::pipeline));
        watch(TAG_PROVIDER_TYPE, providerWatcher());
        // Script blocks call the watched scripts.
        watch(SCRIPT_TYPE, scriptWatcher(runtime.notifier));
        // Schedules both loops and starts the notifier. The first evaluation pass runs at once on
        // the loop thread while start goes on to bind the function and routing services.
        runtime.start();
        bindExpressionFunctions();
        registerAlarmFunctions();
        bindAlarmRouting();
    }

    /**
     * The shadow routes from the host's alarm routing service: the engine asks for a
     * signal's route and reports each routed occurrence back to the host.
     *
     * <p>Without a routing service there are no routes.
     */
    private final ShadowRoutes shadowRoutes = new ShadowRoutes();

    /**
     * Adapts the host's routing service to the engine. The route lookups read a cached snapshot,
     * while routed reports call the host directly.
     */
    private final class ShadowRoutes implements AlarmEngine.Routing {

        /**
         * Replaced as a whole immutable map by refresh, so route() reads without locking and never
         * sees a partly built map.
         */
        private volatile Map<UUID, AlarmRouting.Route> routes = Map.of();

        /**
         * Null until bindAlarmRouting finds a routing service; while it is null, route reports and
         * refreshes do nothing.
         */
        private volatile ServiceHandle<AlarmRouting> handle;

        @Override
        public AlarmRouting.Route route(UUID signalId) {
            // A null signal id has no route instead of being looked up.
            return signalId == null ? null : routes.get(signalId);
        }

        @Override
        public void routed(AlarmRouting.Route route, UUID signalId, UUID occurrenceId) {
            // A report failure is logged, not thrown, so one host error does not abort the
            // engine's work on the occurrence.
            ServiceHandle<AlarmRouting> current = handle;
            if (current == null) {
                return;
            }
            try {
                Invocation invocation = invocation();
                // The service call takes a Function, so the report returns null as a placeholder
                // result.
                current.call(invocation, r -> {
                    r.routed(invocation, route.id(), signalId, occurrenceId);
                    return null;
                });
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Shadow alarm not reported to the host", e);
            }
        }

        /**
         * Copying the host's answer with Map.copyOf makes the snapshot immutable, and it throws if
         * the answer holds a null key or value. A failure propagates: bindAlarmRouting catches
         * Failure and the watch callback catches RuntimeException.
         */
        void refresh() {
            ServiceHandle<AlarmRouting> current = handle;
            if (current == null) {
                return;
            }
            Invocation invocation = invocation();
            routes = Map.copyOf(current.call(invocation, r -> r.shadowRoutes(invocation)));
        }
    }

    /**
     * Sets the handle, loads the routes once, and then subscribes a watch whose callback reloads
     * them. The subscription is handed to the context with own. A Failure anywhere leaves whatever
     * was already set and is logged at INFO level, because routing is optional.
     */
    private void bindAlarmRouting() {
        try {
            var found = context.find(AlarmService.FAMILY, AlarmRouting.SERVICE, AlarmRouting.class);
            if (found.isEmpty()) {
                return;
            }
            shadowRoutes.handle = found.get();
            shadowRoutes.refresh();
            Invocation invocation = invocation();
            Runnable refresh = () -> {
                try {
                    shadowRoutes.refresh();
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Shadow routes not refreshed", e);
                }
            };
            context.own(found.get().call(invocation, r -> r.watch(invocation, refresh)));
        } catch (Failure e) {
            LOG.log(Level.INFO, "Alarm routing unavailable to alarms: " + e.getMessage());
        }
    }

    /** The built-in alarm functions. */
    private final AlarmFunctions alarmFunctions = new AlarmFunctions();

    /** Register the built-in alarm functions as extensions when the expressions host is
     *  installed; a failure is logged. */
    private void registerAlarmFunctions() {
        // Each built-in function is registered separately, and each registration is handed to the
        // context with own. A Failure part-way through leaves the earlier registrations in place
        // and is logged.
        try {
            var found = context.find(com.rennerio.scadaops.sdk.expressions.ExpressionFunctions.FAMILY,
                    com.rennerio.scadaops.sdk.expressions.ExpressionExtensions.SERVICE,
                    com.rennerio.scadaops.sdk.expressions.ExpressionExtensions.class);
            if (found.isEmpty()) {
                return;
            }
            Invocation invocation = invocation();
            for (var function : alarmFunctions.functions()) {
                context.own(found.get().call(invocation, x -> x.register(invocation, function)));
            }
        } catch (Failure e) {
            LOG.log(Level.WARNING, "Alarm functions are not registered: " + e.getMessage(), e);
        }
    }

    /** Conditions compile against the registered functions. */
    private Condition.Compiler compiler() {
        // The configured compiler is wrapped, and functions is read at each compile rather than
        // captured here, so a recompile picks up the list current at that moment.
        Condition.Compiler configured = environment.compiler();
        return (source, options) -> configured.compile(source, options.withFunctions(functions));
    }

    /**
     * Discover the expressions function host, take its registered functions into the
     * conditions, and recompile when the function set changes. Without the host,
     * the binding is skipped.
     */
    private void bindExpressionFunctions() {
        // Loads the registered functions once and then watches for changes. Each change reloads
        // the list and, if a runtime exists, recompiles the engine's conditions. A Failure is
        // logged at INFO level and alarms run with only the built-in compiler options.
        try {
            var found = context.find(com.rennerio.scadaops.sdk.expressions.ExpressionFunctions.FAMILY,
                    com.rennerio.scadaops.sdk.expressions.ExpressionFunctions.SERVICE,
                    com.rennerio.scadaops.sdk.expressions.ExpressionFunctions.class);
            if (found.isEmpty()) {
                return;
            }
            var handle = found.get();
            // Each refresh builds a new invocation, because an invocation carries its own
            // deadline.
            Runnable refresh = () -> {
                Invocation refreshInvocation = invocation();
                functions = handle.call(refreshInvocation, f -> f.functions(refreshInvocation));
                Runtime current = runtime;
                if (current != null) {
                    current.engine.recompile();
                }
            };
            Invocation invocation = invocation();
            functions = handle.call(invocation, f -> f.functions(invocation));
            context.own(handle.call(invocation, f -> f.watch(invocation, refresh)));
        } catch (Failure e) {
            LOG.log(Level.INFO, "Registered expression functions unavailable to alarms: " + e.getMessage());
        }
    }

    /** Roster references: the holiday calendar. */
    static Set<UUID> rosterReferences(String body) {
        // A roster's only reference is its holiday calendar; a roster without a calendarId yields
        // an empty set.
        UUID calendarId = NotificationConfig.roster(body).calendarId();
        return calendarId == null ? Set.of() : Set.of(calendarId);
    }

    /** Pipeline references: the profile, the stage rosters, and a graph's references. */
    static Set<UUID> pipelineReferences(String body) {
        // Collects the pipeline's default profile, each stage's roster and, for a graph, the
        // graph's own references. The HashSet removes duplicates, so two stages sharing one roster
        // yield that id once, and Set.copyOf returns an immutable result.
        NotificationConfig.Pipeline pipeline = NotificationConfig.pipeline(body);
        Set<UUID> refs = new java.util.HashSet<>();
        if (pipeline.profileId() != null) {
            refs.add(pipeline.profileId());
        }
        pipeline.stages().forEach(stage -> refs.add(stage.rosterId()));
        if (pipeline.isGraph()) {
            refs.addAll(pipeline.graph().references());
        }
        return Set.copyOf(refs);
    }

    /** Graphs check their targets' types and the jump cycles. */
    static void checkPipelineReferences(UUID self, String body, com.rennerio.scadaops.sdk.ResourceLookup lookup) {
        // Stage pipelines skip these checks. Cycle checking needs the pipeline's own id, so it is
        // skipped when self is null. A jump to the pipeline itself is exempt from the type check;
        // every other jump must name a pipeline.
        NotificationConfig.Pipeline pipeline = NotificationConfig.pipeline(body);
        if (!pipeline.isGraph()) {
            return;
        }
        PipelineGraph graph = pipeline.graph();
        if (self != null) {
            graph.checkCycles(self);
        }
        for (UUID id : graph.rosters()) {
            requireType(lookup, id, ROSTER_TYPE, "rosterId", "a roster");
        }
        for (UUID id : graph.profiles()) {
            requireType(lookup, id, PROFILE_TYPE, "profileId", "a notification profile");
        }
        for (Map.Entry<NotificationConfig.Channel, UUID> pair : graph.preferenceProfiles()) {
            requireChannel(lookup, pair.getKey(), pair.getValue());
        }
        for (UUID id : graph.jumps()) {
            if (!id.equals(self)) {
                requireType(lookup, id, PIPELINE_TYPE, "pipelineId", "a notification pipeline");
            }
        }
        for (UUID id : graph.scripts()) {
            requireLibrary(lookup, id);
        }
    }

    /**
     * An absent id and an id of the wrong type fail alike, for example "The rosterId <id> must
     * name a roster".
     */
    private static void requireType(com.rennerio.scadaops.sdk.ResourceLookup lookup, UUID id, NamespacedId type,
            String field, String what) {
        boolean found = lookup.find(id).map(write -> type.equals(write.typeId())).orElse(false);
        if (!found) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The " + field + " " + id + " must name " + what);
        }
    }

    /** A preference binding must name a profile of the matching channel. */
    private static void requireChannel(com.rennerio.scadaops.sdk.ResourceLookup lookup,
            NotificationConfig.Channel channel, UUID id) {
        // The profile must exist, be a notification profile, and have a channel field equal to the
        // channel's name. A missing channel field counts as EMAIL, as in the schema default, so an
        // SMS binding to a profile without a channel field fails.
        Optional<com.rennerio.scadaops.sdk.ResourceWrite> write = lookup.find(id)
                .filter(found -> PROFILE_TYPE.equals(found.typeId()));
        boolean matches = write.map(found -> Json.object(found.bodyJson()).getOrDefault("channel", "EMAIL"))
                .map(value -> channel.name().equals(value)).orElse(false);
        if (!matches) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The " + channel
                    + " profile " + id + " must name a notification profile of channel " + channel);
        }
    }

    /**
     * The id must name a script whose body has kind exactly "LIBRARY"; a missing kind or any other
     * value fails.
     */
    private static void requireLibrary(com.rennerio.scadaops.sdk.ResourceLookup lookup, UUID id) {
        Optional<com.rennerio.scadaops.sdk.ResourceWrite> write = lookup.find(id)
                .filter(found -> SCRIPT_TYPE.equals(found.typeId()));
        boolean library = write.map(found -> "LIBRARY".equals(Json.object(found.bodyJson()).get("kind")))
                .orElse(false);
        if (!library) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The scriptId " + id
                    + " must name a LIBRARY script");
        }
    }

    /** A roster's calendarId must name a holiday calendar. */
    static void checkRosterCalendar(String body, com.rennerio.scadaops.sdk.ResourceLookup lookup) {
        // A roster without a calendarId passes. Otherwise the id must exist and be a holiday
        // calendar.
        UUID calendarId = NotificationConfig.roster(body).calendarId();
        if (calendarId == null) {
            return;
        }
        boolean calendar = lookup.find(calendarId).map(found -> CALENDAR_TYPE.equals(found.typeId()))
                .orElse(false);
        if (!calendar) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "calendarId must name a holiday calendar");
        }
    }

    /** Mirror one notification resource type into its map of parsed bodies by resource id. */
    private <T> ResourceWatcher notificationWatcher(Map<UUID, Notifier.Named<T>> target,
            java.util.function.Function<String, T> parse) {
        // A snapshot clears the map and replays every head through applied, so resources that
        // vanished while unwatched are dropped. Each applied revision replaces the entry for its
        // resource id.
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                target.clear();
                heads.forEach(this::applied);
            }

            @Override
            public void applied(ResourceRevision revision) {
                UUID id = revision.content().resourceId();
                if (revision.retired()) {
                    retired(id);
                    return;
                }
                try {
                    T body = parse.apply(revision.content().bodyJson());
                    // The display name is the body's name when it is a string; otherwise it is the
                    // resource id as text.
                    String name = Json.object(revision.content().bodyJson()).get("name") instanceof String n
                            ? n : id.toString();
                    target.put(id, new Notifier.Named<>(name, body));
                } catch (Failure e) {
                    // A body that no longer parses removes the existing entry, so the map never
                    // keeps an older version of a resource that is now invalid.
                    target.remove(id);
                    LOG.log(Level.WARNING, "Notification resource " + id + " ignored: " + e.getMessage());
                }
            }

            @Override
            public void retired(UUID resourceId) {
                target.remove(resourceId);
            }
        };
    }

    /** Watch one resource type; a refusal is logged, not thrown. */
    private void watch(NamespacedId type, ResourceWatcher watcher) {
        // A Failure from the platform is logged with its code and the caller carries on.
        try {
            context.watch(type, watcher);
        } catch (Failure refused) {
            LOG.log(Level.WARNING, "Alarms cannot watch " + type
                    + ": " + refused.code() + " " + refused.getMessage());
        }
    }

    /**
     * Mirrors script resources into the notifier's scripts map; a retired revision removes its
     * entry instead of parsing the body.
     */
    private static ResourceWatcher scriptWatcher(Notifier notifier) {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                notifier.scripts.clear();
                heads.forEach(this::applied);
                // scriptsKnown turns true only after the whole first snapshot has been replayed,
                // so the notifier can tell an empty script map apart from one that was never
                // loaded.
                notifier.scriptsKnown = true;
            }

            @Override
            public void applied(ResourceRevision revision) {
                UUID id = revision.content().resourceId();
                if (revision.retired()) {
                    retired(id);
                    return;
                }
                notifier.scripts.put(id, Notifier.ScriptRef.of(revision.content().bodyJson()));
            }

            @Override
            public void retired(UUID resourceId) {
                notifier.scripts.remove(resourceId);
            }
        };
    }

    /**
     * Keeps providers current and marks the feed dirty on every change, so its next poll
     * re-resolves the providers. Before start the runtime is null and only the map is updated.
     */
    private ResourceWatcher providerWatcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                providers.clear();
                heads.forEach(this::applied);
            }

            @Override
            public void applied(ResourceRevision revision) {
                // A retired revision goes through retired, which both removes the provider and
                // marks the feed dirty.
                if (revision.retired()) {
                    retired(revision.content().resourceId());
                    return;
                }
                UUID id = revision.content().resourceId();
                // The revision number is stored with the body, so the feed can tell an updated
                // provider from an unchanged one.
                providers.put(id, new SignalProvider.Provider(id, revision.revision(),
                        revision.content().bodyJson()));
                // the feed re-resolves its providers
                Runtime current = runtime;
                if (current != null) {
                    current.feed.markDirty();
                }
            }

            @Override
            public void retired(UUID resourceId) {
                providers.remove(resourceId);
                Runtime current = runtime;
                if (current != null) {
                    current.feed.markDirty();
                }
            }
        };
    }

    @Override
    public void quiesce() {
        running = false;
        // Stop the loops; the services stay callable.
        Runtime current = runtime;
        if (current != null) {
            current.stopLoops();
        }
    }

    @Override
    public void stop() {
        // runtime is set to null before the close, so calls that arrive during the shutdown fail
        // with UNAVAILABLE instead of reaching parts that are closing.
        running = false;
        Runtime current = runtime;
        runtime = null;
        if (current != null) {
            current.close();
        }
    }

    @Override
    public void dispose() {
        // The channel registry is built with the module, not with the runtime, so it outlives
        // every start and stop and closes only here.
        channels.close();
    }

    /**
     * Package-visible accessor; it may return null before start or after stop.
     */
    Runtime runtime() {
        return runtime;
    }

    /** An internal platform call; without platform support, the module acts under its own identity. */
    Invocation invocation() {
        // Asks the platform for an invocation with a 30 second budget. When the platform refuses,
        // one is built under the module's own SERVICE_ACTOR, with a random id, a deadline 30
        // seconds ahead on the module clock and a cancellation check tied to running.
        try {
            return context.invocation(Duration.ofSeconds(30));
        } catch (Failure unsupported) {
            return new Invocation(SERVICE_ACTOR, UUID.randomUUID(),
                    environment.clock().instant().plusSeconds(30), () -> !running);
        }
    }

    /** Invoke a script function; null when the platform has no scripts service. */
    private com.rennerio.scadaops.sdk.scripts.ScriptService.Receipt callScript(UUID scriptId, String function,
            String argsJson) {
        // The scripts service is looked up on every call rather than cached. A lookup failure is
        // logged at DEBUG level and returns null, as does a missing service; a failure of the
        // script call itself propagates to the notifier.
        Optional<ServiceHandle<com.rennerio.scadaops.sdk.scripts.ScriptService>> handle;
        try {
            handle = context.find(com.rennerio.scadaops.sdk.scripts.ScriptService.FAMILY,
                    SCRIPT_TYPE, com.rennerio.scadaops.sdk.scripts.ScriptService.class);
        } catch (Failure e) {
            LOG.log(Level.DEBUG, "No scripts service found", e);
            return null;
        }
        if (handle.isEmpty()) {
            return null;
        }
        Invocation invocation = invocation();
        return handle.get().call(invocation, s -> s.call(invocation, scriptId, function, argsJson));
    }

    /** The signal provider, kept once found; null while none is registered. */
    private SignalProvider signals() {
        // The lookup is repeated on each call until a provider is found. After that the
        // HandleSignals wrapper is reused and never re-resolved.
        if (signals != null) {
            return signals;
        }
        Optional<ServiceHandle<SignalProvider>> handle = context.find(SIGNALS_FAMILY, TAG_PROVIDER_TYPE,
                SignalProvider.class);
        if (handle.isPresent()) {
            signals = new HandleSignals(handle.get());
        }
        return signals;
    }

    /**
     * An injected factory bypasses everything below. Otherwise the journal's own jdbcUrl wins over
     * the environment's, and a missing URL fails with INVALID_CONFIGURATION.
     */
    private AlarmJournal createJournal(UUID journalId, JournalConfig config) {
        if (journalFactory != null) {
            return journalFactory.create(journalId, config);
        }
        String url = config.jdbcUrl() != null ? config.jdbcUrl() : environment.jdbcUrl();
        if (url == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The alarm journal has no database: set scadaops.history.jdbcUrl or the journal jdbcUrl");
        }
        String password = environment.password();
        if (config.passwordSecretId() != null) {
            // A password secret overrides the environment password, and a missing secret fails the
            // journal. The secret bytes are zeroed once they have been turned into text.
            byte[] secret = context.secrets().read(invocation(), config.passwordSecretId())
                    .orElseThrow(() -> new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "Alarm journal password secret missing"));
            password = new String(secret, java.nio.charset.StandardCharsets.UTF_8);
            java.util.Arrays.fill(secret, (byte) 0);
        }
        // Without an environment user the journal connects as "scadaops", and without any password
        // it passes an empty string.
        String user = environment.user() == null ? "scadaops" : environment.user();
        return new PostgresAlarmJournal(journalId, PostgresAlarmJournal.settings(config, url, user,
                password == null ? "" : password), environment.clock());
    }

    /** Everything the running module holds; created at start, closed at stop. */
    final class Runtime implements AutoCloseable {
        /**
         * Owned by the runtime and closed last in close.
         */
        final AlarmStore store;
        /**
         * Carries the alarm subscriptions; close ends them before the store closes, and metrics
         * reports their count.
         */
        final SubscriptionHub hub = new SubscriptionHub();
        final AlarmEngine engine;
        final JournalManager journals;
        final SignalFeed feed;
        final CatalogFeed catalog;
        final AlarmServiceImpl service;
        final Notifier notifier;

        /**
         * Single daemon thread that runs the evaluation pass.
         */
        private final java.util.concurrent.ScheduledExecutorService loop;

        /**
         * Single daemon thread that runs journal delivery and maintenance, separate from
         * evaluation, so slow journal writes do not hold up the evaluation loop.
         */
        private final java.util.concurrent.ScheduledExecutorService drainer;

        /**
         * Starting at the epoch makes the first drain run maintenance at once, and after that
         * about once an hour.
         */
        private Instant lastMaintain = Instant.EPOCH;

        /**
         * The engine is built first, because the feed, catalog, service and notifier all take it.
         * Routing and the signal change hook are attached before start schedules any pass. The
         * loop threads are daemon threads, so they do not keep the JVM alive.
         */
        Runtime(AlarmStore store) {
            this.store = store;
            this.engine = new AlarmEngine(store, environment.clock(), environment.ticker(), compiler(), hub);
            engine.routing(shadowRoutes);
            this.journals = new JournalManager(AlarmsModule.this::createJournal, store, environment.clock());
            // The feed gets suppliers rather than values, so each use reads the current signal
            // provider, provider resources and a fresh invocation.
            this.feed = new SignalFeed(engine, AlarmsModule.this::signals, providers::get,
                    AlarmsModule.this::invocation);
            // a change of the engine's signals re-syncs the feed
            engine.onSignalsChanged(feed::markDirty);
            // The model catalog service is looked up through a supplier each time the catalog feed
            // needs it.
            this.catalog = new CatalogFeed(engine, () -> context.find(
                    com.rennerio.scadaops.sdk.models.ModelCatalog.FAMILY, TAG_PROVIDER_TYPE,
                    com.rennerio.scadaops.sdk.models.ModelCatalog.class), AlarmsModule.this::invocation);
            this.service = new AlarmServiceImpl(engine, journals, store, environment.clock());
            // Notification times use the JVM's default zone, while all instants come from the
            // module clock.
            this.notifier = new Notifier(engine, store, environment.clock(), java.time.ZoneId.systemDefault(),
                    channels, links(store), AlarmsModule.this::secretText);
            notifier.scripts(AlarmsModule.this::callScript);
            notifier.runtimeRefusal(AlarmsModule.this::runtimeRefusal);
            this.loop = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                    r -> { Thread t = new Thread(r, "scadaops-alarms-loop"); t.setDaemon(true); return t; });
            this.drainer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                    r -> { Thread t = new Thread(r, "scadaops-alarms-journal"); t.setDaemon(true); return t; });
        }

        /** On a shared database the link key comes from the secrets, so links verify on either
         *  node; otherwise, or when that fails, from the data directory. */
        private NotificationLinks links(AlarmStore store) {
            // Only a POSTGRES store shares its link key through the secrets. A Failure there falls
            // back to a key in the local data directory and logs that links will not verify after
            // a failover.
            if (store.dialect() != AlarmStore.Dialect.POSTGRES) {
                return NotificationLinks.open(environment.dataDirectory());
            }
            try {
                return NotificationLinks.fromSecrets(context.secrets(), invocation(), environment.dataDirectory());
            } catch (Failure e) {
                LOG.log(Level.WARNING, "The notification link key is not shared (" + e.getMessage()
                        + "); links sent before a failover will not verify on the other node");
                return NotificationLinks.open(environment.dataDirectory());
            }
        }

        void start() {
            // With the default 100 ms tick, the evaluation pass runs at once and then 100 ms after
            // each pass ends, and the drainer starts after 100 ms and repeats every max(100, 250)
            // = 250 ms. Fixed delay means a slow pass postpones the next one and never overlaps
            // it.
            long tick = environment.tick().toMillis();
            loop.scheduleWithFixedDelay(this::pass, 0, tick, java.util.concurrent.TimeUnit.MILLISECONDS);
            drainer.scheduleWithFixedDelay(this::drain, tick, Math.max(tick, 250),
                    java.util.concurrent.TimeUnit.MILLISECONDS);
            notifier.start(notifyTick);
        }

        /**
         * Journals and the catalog are reconciled before the entitlement check, so they stay
         * current even while evaluation is refused. Signals are re-resolved only once the engine
         * has seen a catalog, and then polled before the engine ticks on them.
         */
        void pass() {
            try {
                journals.reconcile();
                catalog.ensure();
                // Without the runtime entitlement nothing is evaluated.
                if (runtimeRefusal() != null) {
                    return;
                }
                if (engine.catalogSeen()) {
                    feed.reconcile();
                }
                feed.poll();
                engine.tick();
                // the built-in functions read the engine's statuses
                alarmFunctions.refresh(engine.statuses());
            } catch (RuntimeException e) {
                // Every RuntimeException is caught because one that escapes a
                // scheduleWithFixedDelay task cancels all later runs of that task.
                LOG.log(Level.ERROR, "Alarm loop pass failed", e);
            }
        }

        void drain() {
            try {
                // Each run passes 10 to the journal manager's drain, then decides whether
                // maintenance is due.
                journals.drain(10);
                Instant now = environment.clock().instant();
                // Maintenance runs when at least an hour has passed since the last one: a drain at
                // 10:00:00 and then one at 11:00:00 both maintain, while one at 10:59:59 does not.
                if (Duration.between(lastMaintain, now).compareTo(Duration.ofHours(1)) >= 0) {
                    lastMaintain = now;
                    journals.maintain();
                }
            } catch (RuntimeException e) {
                // Caught for the same reason as in pass: an escaping exception would end the
                // drainer's schedule.
                LOG.log(Level.ERROR, "Alarm journal delivery failed", e);
            }
        }

        /** Runtime counters of this node and the state store's description. */
        Map<String, Object> metrics() {
            // A fresh mutable map per call. The notifier and hub counts are widened to long, and
            // stateEpoch is included only for a POSTGRES store.
            Map<String, Object> metrics = new java.util.HashMap<>();
            metrics.put("activeAlarms", engine.activeAlarms());
            metrics.put("unackedAlarms", engine.unackedAlarms());
            metrics.put("invalidDefinitions", engine.invalidDefinitions());
            metrics.put("unknownPipelineAssignments", (long) notifier.unknownAssignments().size());
            metrics.put("subscriptions", (long) hub.size());
            metrics.put("stateStore", store.description());
            if (store.dialect() == AlarmStore.Dialect.POSTGRES) {
                metrics.put("stateEpoch", store.epoch());
            }
            return metrics;
        }

        void stopLoops() {
            // Both loops are shut down first, so neither takes new runs, and then waited on: up to
            // 5 seconds for the evaluation loop and 15 seconds for the drainer. An interrupt while
            // waiting ends the wait and re-sets the thread's interrupt flag.
            loop.shutdown();
            drainer.shutdown();
            try {
                // wait out an in-flight pass
                loop.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
                drainer.awaitTermination(15, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void close() {
            // The notifier and the loops stop first, so nothing is producing work. The feeds and
            // journals close next, and the store closes last because the others may still touch it
            // while closing.
            notifier.close();
            stopLoops();
            // end the subscribers before the store closes
            hub.closeAll(Failure.Code.UNAVAILABLE);
            catalog.close();
            feed.close();
            journals.close();
            store.close();
        }
    }

    /** Read a notification secret as text; null when absent or unreadable. */
    private String secretText(UUID secretId) {
        // The secret bytes are zeroed after decoding. A Failure is logged with its code only and
        // yields null, the same as a missing secret, so callers treat both alike.
        try {
            Optional<byte[]> secret = context.secrets().read(invocation(), secretId);
            if (secret.isEmpty()) {
                return null;
            }
            byte[] bytes = secret.get();
            String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            Arrays.fill(bytes, (byte) 0);
            return text;
        } catch (Failure e) {
            LOG.log(Level.WARNING, "Notification password secret unavailable: " + e.code());
            return null;
        }
    }

    /** The notification-channel registration surface. */
    static final class ChannelExtensions implements NotificationExtensions {
        /**
         * Adds and lists channel kinds in the shared registry; the invocation is not checked or
         * used.
         */
        private final ChannelRegistry registry;

        ChannelExtensions(ChannelRegistry registry) {
            this.registry = registry;
        }

        @Override
        public AutoCloseable register(Invocation invocation, NotificationChannelType type) {
            // Returns the registry's AutoCloseable for the added channel type, to the registering
            // module.
            return registry.add(type);
        }

        @Override
        public List<NotificationChannelType.Descriptor> channels(Invocation invocation) {
            return registry.catalog();
        }
    }

    /** The notification service: delegation to the running notifier. */
    private final class Notifications implements AlarmNotifications {

        /**
         * Every call except channels first checks the invocation against the module clock, then
         * reaches the notifier through live(), so it fails with UNAVAILABLE while stopped.
         */
        @Override
        public List<NotificationChannelType.Descriptor> channels(Invocation invocation) {
            // The channel catalog comes from the registry, which exists before start, so this
            // works without a runtime.
            return channels.catalog();
        }

        @Override
        public LinkTarget inspect(Invocation invocation, String token) {
            invocation.check(environment.clock());
            return live().notifier.inspect(token);
        }

        @Override
        public AlarmAction.Result acknowledge(Invocation invocation, String token) {
            invocation.check(environment.clock());
            return live().notifier.acknowledge(token);
        }

        @Override
        public List<Delivery> deliveries(Invocation invocation, int limit) {
            invocation.check(environment.clock());
            return live().notifier.deliveries(limit);
        }

        @Override
        public Delivery test(Invocation invocation, UUID profileId, String to) {
            invocation.check(environment.clock());
            return live().notifier.test(profileId, to);
        }

        @Override
        public List<Delivery> notify(Invocation invocation, Notice notice) {
            invocation.check(environment.clock());
            return live().notifier.notify(Objects.requireNonNull(notice));
        }

        @Override
        public List<CoverageSegment> coverage(Invocation invocation, UUID rosterId, Instant from,
                Instant to) {
            invocation.check(environment.clock());
            return live().notifier.coverage(Objects.requireNonNull(rosterId), from, to);
        }

        @Override
        public DeliveryPage search(Invocation invocation, DeliveryQuery query) {
            invocation.check(environment.clock());
            return live().notifier.search(Objects.requireNonNull(query));
        }

        @Override
        public CallbackReply callback(Invocation invocation, Callback callback) {
            invocation.check(environment.clock());
            return live().notifier.callback(Objects.requireNonNull(callback));
        }
    }

    /** The notification operations views. */
    private final class Operations implements NotificationOperations {

        @Override
        public Inspection inspect(Invocation invocation, UUID occurrenceId, UUID deliveryId) {
            invocation.check(environment.clock());
            return live().notifier.inspector.inspect(occurrenceId, deliveryId);
        }

        @Override
        public List<ChannelHealth> channelHealth(Invocation invocation) {
            invocation.check(environment.clock());
            return live().notifier.ops.channelHealth();
        }

        @Override
        public List<Review> reviews(Invocation invocation, List<UUID> deliveryIds) {
            invocation.check(environment.clock());
            // At most 500 ids per call, so 501 fails with INVALID_CONFIGURATION. The list is
            // copied before it is handed on, so later changes by the caller do not reach the
            // notifier.
            if (deliveryIds.size() > 500) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many delivery ids");
            }
            return live().notifier.ops.reviews(List.copyOf(deliveryIds));
        }

        @Override
        public Queue queue(Invocation invocation) {
            invocation.check(environment.clock());
            return live().notifier.ops.queue();
        }
    }

    /** The health contribution: the notification queue; nothing while the module is not running. */
    private final class Health implements ServiceHealthContributor {
        /**
         * Returns an empty list while stopped instead of failing, so a health poll during shutdown
         * reports no notification service.
         */
        @Override
        public java.util.List<com.rennerio.scadaops.sdk.health.ContributedService> services(
                Invocation invocation) {
            invocation.check(environment.clock());
            Runtime current = runtime;
            if (current == null) {
                return java.util.List.of();
            }
            return java.util.List.of(notificationService(current.notifier.ops.queue()));
        }
    }

    /** The notification service's health: the pending work and the queue budget. */
    static com.rennerio.scadaops.sdk.health.ContributedService notificationService(
            NotificationOperations.Queue q) {
        // The detail adds up the queue's pipeline tokens, pending transitions, send attempts and
        // escalating occurrences. The budget compares waiting items with the queue limit, and the
        // state is always READY.
        String detail = q.tokens() + " pipeline token(s), " + q.entries() + " transition(s) to enter, "
                + q.attempts() + " send attempt(s) pending; " + q.tracked() + " occurrence(s) escalating";
        var budget = new com.rennerio.scadaops.sdk.health.ContributedService.Budget(
                "notifications.queue", "Notification queue", q.waiting(), q.limit(), "items");
        return new com.rennerio.scadaops.sdk.health.ContributedService("notifications", "Alarm notification",
                com.rennerio.scadaops.sdk.health.ContributedService.State.READY, detail, null,
                java.util.List.of(budget), null);
    }

    /** The delivery review: resend a delivery or close its review. */
    private final class Review implements NotificationReview {

        /**
         * Resends a delivery or closes its review through the live notifier's operations view; the
         * delivery id is required, while by and note are passed through unchecked.
         */
        @Override
        public AlarmNotifications.Delivery resend(Invocation invocation, UUID deliveryId, String by) {
            invocation.check(environment.clock());
            return live().notifier.ops.resend(Objects.requireNonNull(deliveryId), by);
        }

        @Override
        public NotificationOperations.Review close(Invocation invocation, UUID deliveryId,
                String by, String note) {
            invocation.check(environment.clock());
            return live().notifier.ops.close(Objects.requireNonNull(deliveryId), by, note);
        }
    }

    /** The test send to one roster contact. */
    private final class TestSend implements NotificationTestSend {

        /**
         * The profile, roster and contact are required, while the address may be null and is
         * passed through as given.
         */
        @Override
        public AlarmNotifications.Delivery send(Invocation invocation, UUID profileId, UUID rosterId, String contact,
                String address) {
            invocation.check(environment.clock());
            return live().notifier.ops.testContact(Objects.requireNonNull(profileId),
                    Objects.requireNonNull(rosterId), Objects.requireNonNull(contact), address);
        }
    }

    /** The active journal to import into; null while the module is not running. */
    private AlarmJournal activeJournal() {
        // Read through a local copy, so a concurrent stop yields null rather than a closing
        // journal manager.
        Runtime current = runtime;
        return current == null ? null : current.journals.active();
    }

    /**
     * The single gate for services that need a running module: it throws UNAVAILABLE while runtime
     * is null.
     */
    private Runtime live() {
        Runtime current = runtime;
        if (current == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Alarms are not running");
        }
        return current;
    }

    /** The alarm service: delegation to the current runtime. */
    private final class Service implements AlarmService {
        /**
         * Unlike the notification services, these pass the invocation on to AlarmServiceImpl
         * without checking it here.
         */
        @Override
        public StatusPage status(Invocation invocation, AlarmFilter filter, String cursor, int limit) {
            return live().service.status(invocation, filter, cursor, limit);
        }

        @Override
        public List<AlarmAction.Result> acknowledge(Invocation invocation, List<AlarmAction.Ack> items,
                AlarmAction.Context context) {
            return live().service.acknowledge(invocation, items, context);
        }

        @Override
        public List<AlarmAction.Result> shelve(Invocation invocation, List<UUID> alarmIds, Instant until,
                AlarmAction.Context context) {
            return live().service.shelve(invocation, alarmIds, until, context);
        }

        @Override
        public List<AlarmAction.Result> unshelve(Invocation invocation, List<UUID> alarmIds,
                AlarmAction.Context context) {
            return live().service.unshelve(invocation, alarmIds, context);
        }

        @Override
        public AlarmAction.Result addNote(Invocation invocation, UUID alarmId, UUID occurrenceId,
                AlarmAction.Context context) {
            return live().service.addNote(invocation, alarmId, occurrenceId, context);
        }

        @Override
        public JournalPage journal(Invocation invocation, JournalQuery query) {
            return live().service.journal(invocation, query);
        }

        @Override
        public AutoCloseable subscribe(Invocation invocation, AlarmFilter filter, Listener listener) {
            return live().service.subscribe(invocation, filter, listener);
        }
    }

    /** Resource status for the notification resources and the journals. */
    private final class Status implements ResourceStatusProvider {
        /**
         * At most 1024 ids per call. Each id is offered to the notifier first, and any id it does
         * not know is treated as a journal. For example, a profile id and a journal id give the
         * profile's status from the notifier and the journal's from one batched journal call. The
         * output lists notifier statuses first, not in input order.
         */
        @Override
        public List<ResourceStatus> status(Invocation invocation, List<UUID> resourceIds) {
            if (resourceIds.size() > 1024) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many resource ids");
            }
            Runtime current = runtime;
            if (current == null) {
                return List.of();
            }
            java.util.List<ResourceStatus> out = new ArrayList<>();
            java.util.List<UUID> journals = new ArrayList<>();
            for (UUID id : resourceIds) {
                ResourceStatus status = current.notifier.status(id);
                if (status != null) {
                    out.add(status);
                } else {
                    journals.add(id);
                }
            }
            if (!journals.isEmpty()) {
                // The runtime metrics are computed once per batch and passed to the journal
                // status.
                out.addAll(current.journals.status(journals, current.metrics()));
            }
            return out;
        }
    }

    /** A resource type's cross-resource rule, checked against the other resources. */
    @FunctionalInterface
    interface CrossCheck {
        /**
         * Runs during validation with the resource's own id, which may be null, and throws a
         * Failure to reject the body.
         */
        void check(UUID self, String body, com.rennerio.scadaops.sdk.ResourceLookup lookup);
    }

    /**
     * Generic resource type for the notification resources: a schema, a body validator that
     * returns references, and an optional cross-check.
     */
    static final class NotificationType implements ResourceType {

        private final NamespacedId typeId;
        private final String schema;
        private final java.util.function.Function<String, Set<UUID>> validator;
        private final CrossCheck crossCheck;

        NotificationType(NamespacedId typeId, String schema,
                java.util.function.Function<String, Set<UUID>> validator) {
            // Types without cross-resource rules get a check that accepts everything.
            this(typeId, schema, validator, (self, body, lookup) -> { });
        }

        NotificationType(NamespacedId typeId, String schema,
                java.util.function.Function<String, Set<UUID>> validator, CrossCheck crossCheck) {
            this.typeId = typeId;
            this.schema = schema;
            this.validator = validator;
            this.crossCheck = crossCheck;
        }

        /**
         * The validator runs first, so an unparsable body fails before the cross-check. Then the
         * resource's own id is removed from the references: a pipeline jumping to itself reports
         * its profile and rosters, but not itself.
         */
        @Override
        public Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
                com.rennerio.scadaops.sdk.ResourceLookup lookup) {
            // a resource naming itself is not its own reference
            Set<UUID> references = new java.util.HashSet<>(validator.apply(canonicalBodyJson));
            crossCheck.check(resourceId, canonicalBodyJson, lookup);
            references.remove(resourceId);
            return Set.copyOf(references);
        }

        @Override
        public NamespacedId typeId() {
            return typeId;
        }

        @Override
        public int schemaVersion() {
            // Fixed at 1 for every notification type.
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            // Recomputed from the schema text on each call, matching the digest prepare puts into
            // the status descriptors.
            return JournalConfig.sha256(schema);
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // The lookup-free form runs the validator only, with no cross-check and no
            // self-removal.
            return validator.apply(canonicalBodyJson);
        }

        @Override
        public Activation activation() {
            // LIVE for every notification type.
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            return schema;
        }
    }

    /** The alarm journal resource type: backend, retention, and the database it records into. */
    static final class JournalType implements ResourceType {

        /**
         * Journal resources validate by parsing their configuration; their schema and digest come
         * from JOURNAL_SCHEMA.
         */
        @Override
        public NamespacedId typeId() {
            return JOURNAL_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return JournalConfig.sha256(JOURNAL_SCHEMA);
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // the only reference is the password secret
            JournalConfig config = JournalConfig.parse(canonicalBodyJson);
            // A journal references only its password secret, if it names one.
            return config.passwordSecretId() == null ? Set.of() : Set.of(config.passwordSecretId());
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            return JOURNAL_SCHEMA;
        }
    }

    /** A signal provider that calls through its service handle. */
    private final class HandleSignals implements SignalProvider {
        /**
         * Wraps a service handle so the feed can use the platform's signal provider as a plain
         * SignalProvider.
         */
        private final ServiceHandle<SignalProvider> handle;

        HandleSignals(ServiceHandle<SignalProvider> handle) {
            this.handle = handle;
        }

        /**
         * Every forwarded call goes through the handle with the caller's invocation.
         */
        private <R> R call(Invocation invocation, Function<SignalProvider, R> action) {
            return handle.call(invocation, action);
        }

        @Override
        public UUID open(Invocation invocation, SignalProvider.Provider provider) {
            return call(invocation, p -> p.open(invocation, provider));
        }

        @Override
        public SignalProvider.BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
            return call(invocation, p -> p.browse(invocation, session, cursor, limit));
        }

        @Override
        public List<SignalProvider.ReadResult> read(Invocation invocation, UUID session,
                List<SignalProvider.SignalId> ids) {
            return call(invocation, p -> p.read(invocation, session, ids));
        }

        @Override
        public SignalProvider.Snapshot snapshotSubscribe(Invocation invocation, UUID session,
                List<SignalProvider.SignalId> ids, int capacity) {
            return call(invocation, p -> p.snapshotSubscribe(invocation, session, ids, capacity));
        }

        @Override
        public SignalProvider.Resume resume(Invocation invocation, UUID session, List<SignalProvider.SignalId> ids,
                SignalProvider.Cursor after, int capacity) {
            return call(invocation, p -> p.resume(invocation, session, ids, after, capacity));
        }

        @Override
        public SignalProvider.Batch poll(Invocation invocation, UUID session, UUID subscription,
                SignalProvider.Cursor after, int limit) {
            return call(invocation, p -> p.poll(invocation, session, subscription, after, limit));
        }

        @Override
        public AutoCloseable attach(Invocation invocation, UUID session, UUID subscription,
                SignalProvider.Cursor after, SignalProvider.Listener listener) {
            return call(invocation, p -> p.attach(invocation, session, subscription, after, listener));
        }

        /**
         * unsubscribe takes no invocation, so one is built with invocation(), with its 30 second
         * budget.
         */
        @Override
        public void unsubscribe(UUID session, UUID subscription) {
            call(invocation(), p -> {
                p.unsubscribe(session, subscription);
                return null;
            });
        }

        @Override
        public void close(UUID session) {
            // close(session) likewise builds its own invocation.
            call(invocation(), p -> {
                p.close(session);
                return null;
            });
        }

        /**
         * Closing the wrapper does nothing; the handle is left as it is.
         */
        public void close() { }
    }

}
