/*
 * Serves the alarm.query, alarm.acknowledge, alarm.shelve and alarm.unshelve script calls. call
 * dispatches by name, each handler turns loose script arguments into filters, acks or id lists for
 * the AlarmService, and results come back as flat maps. Every read goes through rows, which pages
 * the store and, on a held run, drops alarms whose source signal the holder may not read. Actions
 * run mayAct before sending anything, so a refusal changes nothing. Under the Ignition model,
 * paths and wildcards are resolved to alarm ids from current alarms and catalog definitions;
 * otherwise ids come from the arguments.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmIds;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.StatusPage;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code alarm.*} system calls: query the alarm system and acknowledge or shelve alarms.
 *
 * <p>These go to the module's own {@code AlarmService} under the script's invocation and its actor.
 *
 * <p>Under Ignition's model ({@link TagPaths.Ignition}) paths are full alarm paths
 * ({@code prov:<label>:/tag:<source>:/alarm:<name>}) or tag paths, patterns may use {@code *}
 * wildcards, and when shelving, a wildcard-free path also addresses the alarms defined at that
 * signal ({@link #definedAt}). Under the native model ids do the addressing.
 */
final class AlarmCalls {

    /** Roughly the most alarms one read materializes. */
    static final int MAX_ROWS = 10_000;

    /** How long a shelve lasts under Ignition's model when the call gives no duration. */
    static final Duration DEFAULT_SHELVE = Duration.ofHours(1);

    /**
     * Splits a full alarm path into provider label, tag path and optional alarm name. The lazy tag
     * group stops at the first ':/alarm:', so prov:default:/tag:Area/Pump:/alarm:High gives
     * default, Area/Pump and High, while prov:default:/tag:Area/Pump leaves the alarm group null.
     */
    private static final Pattern QUALIFIED = Pattern.compile("prov:([^:]*):/tag:(.*?)(?::/alarm:(.*))?");

    /**
     * Supplies the alarm service, model catalog, provider map and the invocation every service
     * call runs under. The optional services are checked at each use, not at construction.
     */
    private final Services services;
    /**
     * Read only by shelve, once per call, to turn a shelve length into an end instant.
     */
    private final Clock clock;
    /**
     * Recorded as the actor on every acknowledge, shelve and unshelve, cut to 256 characters by
     * context.
     */
    private final String actor;

    /** Non-null exactly when the platform presents Ignition's alarm model. */
    private final TagPaths.Ignition ignition;

    /** {@link Held#NONE} unless the run is held. */
    private final Held held;

    /**
     * Builds an instance for an unheld run, so readable and mayAct pass everything through.
     */
    AlarmCalls(Services services, Clock clock, String scriptName, TagPaths.Ignition ignition) {
        this(services, clock, scriptName, ignition, Held.NONE);
    }

    AlarmCalls(Services services, Clock clock, String scriptName, TagPaths.Ignition ignition,
               Held held) {
        this.services = services;
        this.clock = clock;
        this.actor = "script " + scriptName;
        this.ignition = ignition;
        this.held = held;
    }

    /**
     * On a held run, keep only the rows whose source signal the holder may read; otherwise the rows
     * pass unchanged.
     */
    private List<AlarmStatus> readable(List<AlarmStatus> rows) {
        // An empty list needs no catalog lookup, so an unheld or empty read never requires the
        // catalog to be running.
        if (!held.held() || rows.isEmpty()) {
            return rows;
        }
        // A held run that has rows but no catalog fails outright rather than returning unfiltered
        // rows.
        ModelCatalog catalog = services.catalog().orElseThrow(() -> new Failure(
            Failure.Code.UNAVAILABLE, "No model catalog is running"));
        // Deduplicating describes each source signal once even when it raises several alarms; the
        // linked set keeps first-seen order for the batches.
        Set<UUID> sources = new LinkedHashSet<>();
        for (AlarmStatus row : rows) {
            sources.add(row.sourceSignalId());
        }
        List<UUID> sourceList = new ArrayList<>(sources);
        Set<UUID> readable = new HashSet<>();
        // Sources are described 1000 at a time. For example, 2,500 distinct sources make calls for
        // positions 0–999, 1000–1999 and 2000–2499.
        for (int start = 0; start < sourceList.size(); start += 1000) {
            List<UUID> batch = sourceList.subList(start,
                Math.min(sourceList.size(), start + 1000));
            // A source the catalog returns no descriptor for never enters readable, so its rows
            // are dropped too.
            for (SignalDescriptor descriptor : catalog.describe(services.invocation(), batch)) {
                if (held.mayRead(descriptor)) {
                    readable.add(descriptor.signalId());
                }
            }
        }
        // The second pass keeps rows in their original order and keeps every alarm of a readable
        // source.
        List<AlarmStatus> out = new ArrayList<>();
        for (AlarmStatus row : rows) {
            if (readable.contains(row.sourceSignalId())) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * On a held run, the holder must be allowed the action, and every alarm acted on must be among
     * the alarms the holder can see.
     */
    private void mayAct(String permission, String message, Collection<UUID> alarmIds) {
        // An unheld run skips both the permission check and the visibility check.
        if (!held.held()) {
            return;
        }
        // The permission check comes first, so a holder lacking the action is refused before any
        // alarm is read.
        held.requireAction(permission, message);
        Set<UUID> visible = new HashSet<>();
        // Visibility means the full alarm list, shelved alarms included, after the same readable
        // filter queries use. Each held action therefore rereads every page up to MAX_ROWS.
        for (AlarmStatus row : readable(rows(EVERY_ROW))) {
            visible.add(row.alarmId());
        }
        // One unseen id refuses the whole call; callers run this before any chunk is sent, so
        // nothing is partly applied.
        for (UUID alarmId : alarmIds) {
            if (!visible.contains(alarmId)) {
                throw Held.refused(
                    "refused: your role can't see an alarm this script acts on");
            }
        }
    }

    Object call(String service, Map<String, Object> args) {
        // Maps each system call name to its handler. The result is whatever that handler builds:
        // row maps, result maps or failed ids.
        return switch (service) {
            case "alarm.query" -> query(args);
            case "alarm.acknowledge" -> acknowledge(args);
            case "alarm.shelve" -> shelve(args);
            case "alarm.unshelve" -> unshelve(args);
            default -> throw new Failure(Failure.Code.UNSUPPORTED, "Unknown system call " + service);
        };
    }

    private AlarmService alarms() {
        // Looked up at each call site rather than cached; an absent module raises UNAVAILABLE.
        return services.alarms().orElseThrow(() -> new Failure(
            Failure.Code.UNAVAILABLE, "The alarms module is not running"));
    }

    private boolean ignition() {
        return ignition != null;
    }

    // --- query ---------------------------------------------------------------------------------

    /**
     * One alarm as a flat map in this system's own names; under Ignition's model the Ignition names
     * ({@code alarmPath}, {@code ignitionState}, …) are added beside them.
     */
    static Map<String, Object> row(AlarmStatus status, Map<UUID, SignalProvider.Provider> providers,
                                   TagPaths.Ignition ignition) {
        // A linked map keeps keys in insertion order, so every row lists its fields the same way.
        // Ids become text, and instants become ISO-8601 text or null.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("alarmId", status.alarmId().toString());
        m.put("occurrenceId", status.occurrenceId().toString());
        m.put("name", status.name());
        m.put("label", status.label());
        m.put("source", status.sourcePath());
        m.put("signal", status.sourceSignalId().toString());
        m.put("provider", status.providerId().toString());
        m.put("displayPath", status.displayPath());
        m.put("priority", status.priority().name());
        m.put("state", status.state().name());
        m.put("value", Values.json(status.value()));
        m.put("quality", Values.qualityCode(status.inputQuality()));
        m.put("activeTime", text(status.activeTime()));
        m.put("clearTime", text(status.clearTime()));
        m.put("ackTime", text(status.ackTime()));
        m.put("ackUser", status.ackActorLabel());
        m.put("shelved", status.shelved());
        m.put("shelvedUntil", text(status.shelvedUntil()));
        m.put("properties", properties(status.properties()));
        // The Ignition keys are added only when a model is present; the provider label comes from
        // the provider id through the providers map.
        if (ignition != null) {
            ignitionNames(status, TagPaths.label(status.providerId(), providers, ignition), m);
        }
        return m;
    }

    /** The Ignition shape: the names its system API speaks, beside this system's own. */
    private static void ignitionNames(AlarmStatus status, String label, Map<String, Object> m) {
        // Puts the provider label in brackets before the source path, e.g. [default]Area/Pump.
        m.put("tagPath", "[" + label + "]" + status.sourcePath());
        m.put("alarmPath", alarmPath(label, status));
        m.put("ignitionState", ignitionState(status.state()));
        m.put("ignitionPriority", ignitionPriority(status.priority()));
    }

    static String alarmPath(String label, AlarmStatus status) {
        // Builds the same form QUALIFIED parses, e.g. prov:default:/tag:Area/Pump:/alarm:High.
        return "prov:" + label + ":/tag:" + status.sourcePath() + ":/alarm:" + status.name();
    }

    static String ignitionState(AlarmState state) {
        // The switch covers all four states with no default, so a new AlarmState constant stops
        // this compiling until it is mapped.
        return switch (state) {
            case ACTIVE_UNACKED -> "ActiveUnacked";
            case ACTIVE_ACKED -> "ActiveAcked";
            case CLEAR_UNACKED -> "ClearUnacked";
            case CLEAR_ACKED -> "ClearAcked";
        };
    }

    static String ignitionPriority(AlarmPriority priority) {
        String name = priority.name();
        // Capitalizes only the first letter of the enum name, so HIGH becomes High. The root
        // locale keeps the result independent of the host's language.
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Sorted by name, so the order is the same wherever the alarms were listed. */
    private static Map<String, Object> properties(Map<String, TypedValue> properties) {
        Map<String, Object> out = new TreeMap<>();
        for (Map.Entry<String, TypedValue> e : properties.entrySet()) {
            // A null value stays null rather than going through Values.json.
            out.put(e.getKey(), e.getValue() == null ? null : Values.json(e.getValue()));
        }
        return out;
    }

    private static String text(Instant time) {
        return time == null ? null : time.toString();
    }

    private List<Object> query(Map<String, Object> args) {
        // Every argument is optional. Missing ones give empty sets, empty pattern lists or null,
        // which the filter and matchesAny treat as no restriction. Only a literal true includes
        // shelved alarms.
        Set<AlarmState> states = states(args.get("states"));
        AlarmPriority minPriority = priority(args.get("minPriority"));
        String pathPrefix = optionalText(args.get("pathPrefix"));
        boolean includeShelved = Boolean.TRUE.equals(args.get("includeShelved"));
        // the priority list and the patterns are matched here, after the store's filter
        Set<AlarmPriority> priorities = priorities(args.get("priorities"));
        List<Pattern> paths = patterns(args.get("paths"));
        List<Pattern> sources = patterns(args.get("sources"));
        List<Pattern> displayPaths = patterns(args.get("displayPaths"));
        // The store filters by state set, minimum priority, path prefix and shelved flag; the two
        // null slots are left unset here.
        AlarmFilter filter = new AlarmFilter(
            states, minPriority, null, pathPrefix, null, includeShelved);

        List<Object> out = new ArrayList<>();
        for (AlarmStatus status : rows(filter)) {
            // A row survives only if it passes every list given. Priorities are compared exactly,
            // on top of minPriority. Paths and sources are both tested against the same path
            // forms, and display paths against the display path or an empty string.
            if ((!priorities.isEmpty() && !priorities.contains(status.priority()))
                || !matchesAny(paths, pathCandidates(status))
                || !matchesAny(sources, pathCandidates(status))
                || !matchesAny(displayPaths, List.of(displayText(status)))) {
                continue;
            }
            out.add(row(status, services.providers(), ignition));
        }
        return out;
    }

    /**
     * Reads the filter's matches in pages of 1000, keeping the readable ones, and stops once
     * {@value #MAX_ROWS} or more have been read.
     */
    private List<AlarmStatus> rows(AlarmFilter filter) {
        // The service is fetched once per read, so all pages come from the same instance.
        AlarmService alarms = alarms();
        List<AlarmStatus> out = new ArrayList<>();
        String cursor = null;
        do {
            // A null cursor asks for the first page; each page's nextCursor feeds the next
            // request.
            StatusPage page = alarms.status(
                services.invocation(), filter, cursor, 1000);
            // Each page is filtered before counting, so a held run may read more pages before
            // reaching MAX_ROWS readable rows.
            out.addAll(readable(page.items()));
            cursor = page.nextCursor();
        } while (cursor != null && out.size() < MAX_ROWS);
        return out;
    }

    /** Every alarm, shelved ones included (an empty state set filters nothing). */
    private static final AlarmFilter EVERY_ROW = new AlarmFilter(
        Set.of(), null, null, null, null, true);

    private Set<AlarmState> states(Object value) {
        // Each name goes through state, so one unknown name fails the whole query.
        Set<AlarmState> out = EnumSet.noneOf(AlarmState.class);
        for (String name : texts(value, "state")) {
            out.add(state(name));
        }
        return out;
    }

    /** Ignition's names (ActiveUnacked, …) or this system's (ACTIVE_UNACKED), both tolerated. */
    static AlarmState state(String name) {
        // Underscores are removed and case is folded on both sides, so ActiveUnacked,
        // ACTIVE_UNACKED and active_unacked all become activeunacked.
        String key = name.replace("_", "").toLowerCase(Locale.ROOT);
        for (AlarmState state : AlarmState.values()) {
            if (state.name().replace("_", "").toLowerCase(Locale.ROOT).equals(key)) {
                return state;
            }
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown alarm state '" + name + "'");
    }

    private static AlarmPriority priority(Object value) {
        // Null means no minimum priority.
        return value == null ? null : priorityOf(value);
    }

    private static Set<AlarmPriority> priorities(Object value) {
        Set<AlarmPriority> out = EnumSet.noneOf(AlarmPriority.class);
        if (value == null) {
            return out;
        }
        // A single value is treated as a one-item list.
        for (Object item : value instanceof List<?> list ? list : List.of(value)) {
            out.add(priorityOf(item));
        }
        return out;
    }

    /** A priority name, or its ordinal as a number. */
    static AlarmPriority priorityOf(Object value) {
        // Numbers arrive as BigDecimal and intValue truncates them, so 2 and 2.7 both select the
        // third priority. An out-of-range number falls through to the name lookup and fails there.
        if (value instanceof BigDecimal number
            && number.intValue() >= 0 && number.intValue() < AlarmPriority.values().length) {
            return AlarmPriority.values()[number.intValue()];
        }
        // Anything else is matched by its text, stripped and upper-cased, against the enum names
        // exactly.
        String name = String.valueOf(value).strip().toUpperCase(Locale.ROOT);
        for (AlarmPriority priority : AlarmPriority.values()) {
            if (priority.name().equals(name)) {
                return priority;
            }
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown alarm priority '" + value + "'");
    }

    private List<Pattern> patterns(Object value) {
        List<Pattern> out = new ArrayList<>();
        // A single pattern may be given as plain text instead of a list.
        for (String text : texts(value, "path")) {
            out.add(wildcard(text));
        }
        return out;
    }

    /** {@code *} matches any run of characters; everything else is literal, and case is ignored. */
    static Pattern wildcard(String text) {
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty leading and trailing parts, so '*Pump' splits into '' and
        // 'Pump' and keeps its leading wildcard.
        for (String part : text.split("\\*", -1)) {
            // Pattern.quote never returns empty text, so once the first part is appended a
            // separator goes between every pair of parts. A lone '*' becomes a quoted empty part,
            // then '.*', then another quoted empty part, which matches anything.
            if (!regex.isEmpty()) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        // DOTALL lets a wildcard span line breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }

    /** True when there are no patterns, or when some pattern matches some candidate whole. */
    private static boolean matchesAny(List<Pattern> patterns, List<String> candidates) {
        if (patterns.isEmpty()) {
            return true;
        }
        for (Pattern pattern : patterns) {
            for (String candidate : candidates) {
                // matches requires the whole candidate, so 'Pump' does not match 'Area/Pump'
                // unless it has a leading '*'.
                if (pattern.matcher(candidate).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every form a pattern may be written in: the full alarm path, the bracketed tag path, the
     *  same with the alarm name appended, and the bare tag path with and without the alarm name. */
    private List<String> pathCandidates(AlarmStatus status) {
        // For label default, source Area/Pump and alarm High, the forms are
        // prov:default:/tag:Area/Pump:/alarm:High, [default]Area/Pump, [default]Area/Pump/High,
        // Area/Pump and Area/Pump/High.
        String label = TagPaths.label(status.providerId(), services.providers(), ignition);
        String tag = "[" + label + "]" + status.sourcePath();
        return List.of(
            alarmPath(label, status), tag, tag + "/" + status.name(),
            status.sourcePath(), status.sourcePath() + "/" + status.name());
    }

    private static String displayText(AlarmStatus status) {
        // An alarm without a display path matches only patterns that accept the empty string, such
        // as '*'.
        return status.displayPath() == null ? "" : status.displayPath();
    }

    // --- acknowledge ---------------------------------------------------------------------------

    /** Native: {@code {items: [{alarmId, occurrenceId}]}} → result dicts.
     *  Ignition: {@code {ids: [occurrenceId]}} → the ids that failed. */
    private Object acknowledge(Map<String, Object> args) {
        // The note passes through unchanged; context shortens only the actor.
        AlarmAction.Context context = context(optionalText(args.get("note")));
        if (ignition()) {
            // The two models return different shapes: a list of failed ids here, result maps
            // below.
            return acknowledgeIds(texts(args.get("ids"), "ids"), context);
        }
        return results(acknowledgeItems(acks(args.get("items")), context));
    }

    /** ids here are OCCURRENCE ids — the ids {@code alarm.query} returns: resolve each to its live
     *  occurrence, apply what can be applied, report the rest as failed. */
    private List<Object> acknowledgeIds(List<String> ids, AlarmAction.Context context) {
        Map<UUID, UUID> alarmOf = new LinkedHashMap<>();
        // The map is built from every current alarm, shelved ones included, and on a held run only
        // readable ones. An occurrence the holder can't see is therefore reported as failed.
        for (AlarmStatus status : rows(EVERY_ROW)) {
            alarmOf.put(status.occurrenceId(), status.alarmId());
        }
        List<Object> failed = new ArrayList<>();
        List<AlarmAction.Ack> acks = new ArrayList<>();
        for (String id : ids) {
            // Surrounding whitespace is ignored when parsing, but a failed id is reported exactly
            // as given.
            UUID occurrence = TagPaths.parseUuid(id.strip());
            UUID alarm = occurrence == null ? null : alarmOf.get(occurrence);
            if (alarm == null) {
                failed.add(id); // an id that is not a live occurrence id is a bad id
            } else {
                acks.add(new AlarmAction.Ack(alarm, occurrence));
            }
        }
        // Ids already counted as failed are never sent. Service failures are added after them, by
        // the occurrence id the service returns.
        for (AlarmAction.Result result : acknowledgeItems(acks, context)) {
            if (!result.ok()) {
                failed.add(String.valueOf(result.occurrenceId()));
            }
        }
        return failed;
    }

    /** Acknowledges in chunks of 256. */
    private List<AlarmAction.Result> acknowledgeItems(
        List<AlarmAction.Ack> acks, AlarmAction.Context context) {
        // The permission and visibility check covers the whole list before the first chunk, so a
        // refusal acknowledges nothing.
        mayAct("alarms.acknowledge", "refused: your role can't acknowledge alarms",
            acks.stream().map(AlarmAction.Ack::alarmId).toList());
        List<AlarmAction.Result> out = new ArrayList<>();
        // Sends chunks of 256: 600 acks go as 0–255, 256–511 and 512–599, and results stay in
        // request order.
        for (int start = 0; start < acks.size(); start += 256) {
            int end = Math.min(acks.size(), start + 256);
            out.addAll(alarms().acknowledge(services.invocation(), acks.subList(start, end), context));
        }
        return out;
    }

    private static List<AlarmAction.Ack> acks(Object value) {
        List<AlarmAction.Ack> out = new ArrayList<>();
        // A missing items argument acknowledges nothing. An item that isn't a map, or that lacks
        // either parsable id, fails the whole call before anything is sent.
        for (Object item : items(value)) {
            if (!(item instanceof Map<?, ?> map)) {
                throw invalid("items must be dicts with alarmId and occurrenceId");
            }
            UUID alarm = uuid(map.get("alarmId"));
            UUID occurrence = uuid(map.get("occurrenceId"));
            if (alarm == null || occurrence == null) {
                throw invalid("items must be dicts with alarmId and occurrenceId");
            }
            out.add(new AlarmAction.Ack(alarm, occurrence));
        }
        return out;
    }

    // --- shelve --------------------------------------------------------------------------------

    /**
     * Native: {@code {items: [{alarmId}], minutes (or seconds)}}. Ignition: {@code {paths, minutes
     * (or seconds)}}. Either way one result dict per shelved alarm. The clock is read once here and
     * the end time passed down.
     */
    private Object shelve(Map<String, Object> args) {
        // Reading the clock once gives every chunk the same end instant, the call's start plus the
        // requested length.
        Instant until = clock.instant().plus(shelveFor(args));
        // Under the Ignition model, paths are resolved against current alarms and catalog
        // definitions; otherwise ids come from items.
        List<UUID> alarmIds = ignition()
            ? alarmsAt(texts(args.get("paths"), "path"), false)
            : alarmIds(args.get("items"));
        // Checked before any chunk is sent, so a refusal shelves nothing.
        mayAct("alarms.shelve", "refused: your role can't shelve alarms", alarmIds);
        List<AlarmAction.Result> out = new ArrayList<>();
        AlarmAction.Context context = context(null);
        // Each chunk of at most 256 ids is a separate service call; results are joined in order.
        for (List<UUID> chunk : chunks(alarmIds)) {
            out.addAll(alarms().shelve(services.invocation(), chunk, until, context));
        }
        return results(out);
    }

    private Object unshelve(Map<String, Object> args) {
        // Under the Ignition model only currently shelved alarms are matched, and definitions are
        // not consulted.
        List<UUID> alarmIds = ignition()
            ? alarmsAt(texts(args.get("paths"), "path"), true)
            : alarmIds(args.get("items"));
        // Unshelving is gated by the same alarms.shelve permission as shelving, with its own
        // refusal message.
        mayAct("alarms.shelve", "refused: your role can't unshelve alarms", alarmIds);
        List<AlarmAction.Result> out = new ArrayList<>();
        AlarmAction.Context context = context(null);
        for (List<UUID> chunk : chunks(alarmIds)) {
            out.addAll(alarms().unshelve(services.invocation(), chunk, context));
        }
        return results(out);
    }

    private Duration shelveFor(Map<String, Object> args) {
        BigDecimal seconds = number(args.get("seconds"));
        BigDecimal minutes = number(args.get("minutes"));
        Duration duration;
        // seconds wins over minutes when both are given.
        if (seconds != null) {
            // movePointRight(3) turns seconds into milliseconds, and longValue drops any finer
            // fraction. For example, 1.5 gives 1500 ms and 0.0004 gives 0.
            duration = Duration.ofMillis(seconds.movePointRight(3).longValue());
        } else if (minutes != null) {
            // Minutes become thousandths and are then multiplied by 60 to give milliseconds. For
            // example, 2.5 gives 2500 × 60 = 150,000 ms.
            duration = Duration.ofMillis(minutes.movePointRight(3).longValue() * 60L);
        } else if (ignition()) {
            duration = DEFAULT_SHELVE;
        } else {
            throw invalid("minutes is required");
        }
        // Zero, negative and sub-second lengths are refused; 0.5 seconds gives 500 ms and fails
        // here.
        if (duration.compareTo(Duration.ofSeconds(1)) < 0) {
            throw invalid("a shelve lasts at least 1 s");
        }
        // The upper bound is the service's own MAX_SHELVE, reported in whole hours.
        if (duration.compareTo(AlarmService.MAX_SHELVE) > 0) {
            throw invalid("a shelve lasts at most "
                + AlarmService.MAX_SHELVE.toHours() + " hours");
        }
        return duration;
    }

    /**
     * The alarm ids a set of Ignition paths refers to: every current alarm matching a path, and,
     * when not limited to shelved alarms, for each wildcard-free path also the alarms defined at it.
     *
     * @param paths       the paths or patterns to match
     * @param shelvedOnly whether only currently shelved alarms count
     */
    private List<UUID> alarmsAt(List<String> paths, boolean shelvedOnly) {
        // Every path is compiled as a wildcard pattern, so a path without '*' must match one path
        // form exactly, ignoring case.
        List<Pattern> patterns = new ArrayList<>();
        for (String path : paths) {
            patterns.add(wildcard(path));
        }
        // A linked set drops alarms matched by several paths and keeps first-match order.
        Set<UUID> out = new LinkedHashSet<>();
        for (AlarmStatus status : rows(EVERY_ROW)) {
            if (shelvedOnly && !status.shelved()) {
                continue;
            }
            if (matchesAny(patterns, pathCandidates(status))) {
                out.add(status.alarmId());
            }
        }
        // Definitions are added only when shelving, so an exact path can reach alarms missing from
        // the current status list.
        if (!shelvedOnly) {
            for (String path : paths) {
                // Only literal paths are looked up in the catalog; wildcard paths reach only
                // current alarms.
                if (!path.contains("*")) {
                    out.addAll(definedAt(path));
                }
            }
        }
        return List.copyOf(out);
    }

    /**
     * The alarms defined at one path. A path with no alarm part addresses every definition at its
     * signal. Unknown paths and providers, or a missing catalog, yield nothing.
     */
    private List<UUID> definedAt(String path) {
        // An unparsable path addresses nothing rather than failing the call.
        Address address = address(path);
        if (address == null) {
            return List.of();
        }
        // A missing catalog yields nothing instead of UNAVAILABLE, so literal paths still match
        // current alarms.
        ModelCatalog catalog = services.catalog().orElse(null);
        if (catalog == null) {
            return List.of();
        }
        UUID provider;
        try {
            // An unknown provider label raises Failure, which is taken here as no definitions.
            provider = TagPaths.provider(address.provider(), services.providers(), ignition);
        } catch (Failure unknown) {
            return List.of();
        }
        List<UUID> found = alarmsOf(catalog, provider, address.tag(), address.alarm());
        // with no alarm part and nothing found, the last segment of the tag path may name the alarm
        if (found.isEmpty() && address.alarm() == null && address.tag().contains("/")) {
            int cut = address.tag().lastIndexOf('/');
            return alarmsOf(catalog, provider,
                address.tag().substring(0, cut), address.tag().substring(cut + 1));
        }
        return found;
    }

    private List<UUID> alarmsOf(ModelCatalog catalog, UUID provider, String tag, String alarm) {
        Map<String, SignalDescriptor> found;
        try {
            // Resolves one tag per call; any Failure from the catalog counts as no signal.
            found = catalog.resolve(services.invocation(), provider, List.of(tag));
        } catch (Failure failure) {
            return List.of(); // not in the catalog: nothing is defined there
        }
        SignalDescriptor descriptor = found.get(tag);
        if (descriptor == null || descriptor.alarms() == null) {
            return List.of(); // unknown signal or no alarm definitions
        }
        List<UUID> out = new ArrayList<>();
        for (AlarmDefinition definition : descriptor.alarms()) {
            if (alarm == null || alarm.equals(definition.name())) {
                // The alarm id is derived from the signal id and the definition id, not read from
                // a status row, so definitions without a current status are included.
                out.add(AlarmIds.alarmId(descriptor.signalId(), definition.id()));
            }
        }
        return out;
    }

    /**
     * A parsed path: provider label, tag path, and an alarm name that is null when the path has
     * none.
     */
    private record Address(String provider, String tag, String alarm) {
    }

    /** A full alarm path, or a tag path as {@link TagPaths#parse} reads it; null when neither. */
    private static Address address(String path) {
        // The full alarm form is tried first on the stripped path; anything else goes to
        // TagPaths.parse.
        Matcher qualified = QUALIFIED.matcher(path.strip());
        if (qualified.matches()) {
            return new Address(qualified.group(1), qualified.group(2), qualified.group(3));
        }
        try {
            TagPaths.Parsed parsed = TagPaths.parse(path);
            // A tag path with an empty path part addresses nothing.
            return parsed.path().isEmpty() ? null : new Address(parsed.provider(), parsed.path(), null);
        } catch (IllegalArgumentException invalid) {
            return null; // not a path: nothing is addressed
        }
    }

    /** Alarm ids given bare or as dicts with alarmId, without duplicates. */
    private static List<UUID> alarmIds(Object value) {
        // Duplicates are dropped in first-seen order, so an alarm named twice is acted on once.
        Set<UUID> out = new LinkedHashSet<>();
        for (Object item : items(value)) {
            // Each item may be a bare id or a map. A map without alarmId yields null and fails
            // below.
            Object id = item instanceof Map<?, ?> map ? map.get("alarmId") : item;
            UUID alarm = uuid(id);
            if (alarm == null) {
                throw invalid("items must be alarm ids or dicts with alarmId");
            }
            out.add(alarm);
        }
        return List.copyOf(out);
    }

    private static List<List<UUID>> chunks(List<UUID> ids) {
        List<List<UUID>> out = new ArrayList<>();
        for (int start = 0; start < ids.size(); start += 256) {
            // The chunks are subList views of the immutable id list, each holding at most 256 ids.
            out.add(ids.subList(start, Math.min(ids.size(), start + 256)));
        }
        return out;
    }

    // --- shared --------------------------------------------------------------------------------

    /** The script's identity, cut to 256 characters whatever the script is named. */
    private AlarmAction.Context context(String note) {
        // Only the actor is capped at 256 characters; the note passes unchanged.
        return new AlarmAction.Context(actor.length() > 256 ? actor.substring(0, 256) : actor, note);
    }

    /** Per-item results as the system sees them: one dict per result, success or failure. */
    private static List<Object> results(List<AlarmAction.Result> results) {
        List<Object> out = new ArrayList<>();
        for (AlarmAction.Result r : results) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Successes and failures carry the same keys. error holds the enum name or null, and
            // occurrenceId is null when the service gives none.
            m.put("alarmId", r.alarmId().toString());
            m.put("occurrenceId", r.occurrenceId() == null ? null : r.occurrenceId().toString());
            m.put("ok", r.ok());
            m.put("error", r.error() == null ? null : r.error().name());
            m.put("message", r.message());
            out.add(m);
        }
        return out;
    }

    private static List<?> items(Object value) {
        // Null means an empty list; any other non-list value fails.
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return list;
        }
        throw invalid("items must be a list");
    }

    private static List<String> texts(Object value, String what) {
        if (value == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // A scalar is wrapped as a one-item list. Null entries fail, naming the argument, and
        // other values are converted with String.valueOf.
        for (Object item : value instanceof List<?> list ? list : List.of(value)) {
            if (item == null) {
                throw invalid(what + " entries must be text");
            }
            out.add(String.valueOf(item));
        }
        return out;
    }

    private static String optionalText(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static BigDecimal number(Object value) {
        if (value == null) {
            return null;
        }
        // Only BigDecimal is accepted; any other type, including text such as '5', fails with the
        // timeouts message.
        if (value instanceof BigDecimal number) {
            return number;
        }
        throw invalid("timeouts must be numbers");
    }

    private static UUID uuid(Object value) {
        // Text is stripped before parsing; callers treat a null result as a missing or bad id.
        return value == null ? null : TagPaths.parseUuid(String.valueOf(value).strip());
    }

    private static Failure invalid(String message) {
        // Every argument error shares the INVALID_CONFIGURATION code.
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
