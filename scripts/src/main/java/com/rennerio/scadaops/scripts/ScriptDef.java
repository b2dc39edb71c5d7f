/*
 * Turns one JSON authoring document into an immutable script definition, and rejects any document
 * that breaks a rule. parse reads the top-level fields through Json.Obj and then calls entry,
 * trigger, checkEntryEvents and jobs in that order, because each later check needs the kind,
 * dialect or entry already read. Each nested object calls done() after its own fields are read.
 * Any IllegalArgumentException that escapes these steps becomes a Failure with code
 * INVALID_CONFIGURATION. SCHEMA states the same limits for editors, and schemaDigest hashes that
 * text.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Schedule;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A script definition: its kind, dialect, source, trigger and job policy, parsed and
 * validated from an authoring document.
 *
 * A LIBRARY is an importable module; the event kinds are TAG_CHANGE, TIMER (everyMs
 * or a cron schedule), STARTUP, SHUTDOWN and ALARM. IGNITION-dialect TAG_CHANGE and
 * ALARM scripts may name their hook (entry).
 */
record ScriptDef(UUID projectId, String name, ScriptDef.Kind kind, boolean enabled, String description, String source,
                 ScriptDef.Trigger trigger, long timeoutMs, ScriptDef.Dialect dialect, ScriptDef.Entry entry,
                 ScriptDef.Jobs jobs, Set<String> gatewayRights) {

    /** LIBRARY functions in gatewayRights per definition. */
    static final int MAX_GATEWAY_RIGHTS = 100;
    /** Script source characters. */
    static final int MAX_SOURCE = 256 * 1024;
    /**
     * Applies to every kind through b.required, and matches the schema's maxLength of 128.
     */
    static final int MAX_NAME = 128;
    /**
     * Each signal entry is also read as at most 36 characters, the length of a canonical UUID
     * string.
     */
    static final int MAX_SIGNALS = 256;
    /** Trigger paths per definition. */
    static final int MAX_PATHS = 256;
    /**
     * The character limit for each trigger path, checked before checkPath parses the path.
     */
    static final int MAX_PATH = 1024;
    /** Dotted segments a LIBRARY name may have. */
    static final int MAX_LIBRARY_SEGMENTS = 8;
    /**
     * The smallest everyMs an interval TIMER accepts. An absent everyMs reads as 0, so it fails
     * this check unless trigger.cron is set.
     */
    static final long MIN_TIMER_MS = 100;
    /** A day between timer fires. */
    static final long MAX_TIMER_MS = 86_400_000;
    /**
     * Used when timeoutMs is absent. A given timeoutMs must fall between 100 and MAX_TIMEOUT_MS
     * inclusive.
     */
    static final long DEFAULT_TIMEOUT_MS = 30_000;
    static final long MAX_TIMEOUT_MS = 600_000;

    /**
     * Only TAG_CHANGE and TIMER must have a trigger object. LIBRARY, STARTUP and SHUTDOWN share
     * the default branch of trigger, which rejects any subscription.
     */
    enum Kind { LIBRARY, TAG_CHANGE, TIMER, STARTUP, SHUTDOWN, ALARM }

    /**
     * The alarm transition an ALARM entry or the trigger.alarmEvents filter names—all
     * three when absent.
     */
    enum AlarmEvent {ACTIVE, CLEAR, ACK}

    /**
     * The authoring surface: PYTHON and IGNITION (the Ignition scripting language).
     */
    enum Dialect { PYTHON, IGNITION }

    /**
     * An IGNITION-dialect event hook, tied to its script kind and, for the alarm
     * entries, to one transition.
     */
    enum Entry {
        /**
         * The entry that entry() returns for an IGNITION TAG_CHANGE script that names none.
         */
        GATEWAY_TAG_CHANGE(Kind.TAG_CHANGE, null),
        TAG_VALUE_CHANGED(Kind.TAG_CHANGE, null),
        TAG_QUALITY_CHANGED(Kind.TAG_CHANGE, null),
        /**
         * Each alarm entry fixes one transition, so alarmEvents() returns only that transition and
         * checkEntryEvents holds trigger.alarmEvents to it.
         */
        TAG_ALARM_ACTIVE(Kind.ALARM, AlarmEvent.ACTIVE),
        TAG_ALARM_CLEARED(Kind.ALARM, AlarmEvent.CLEAR),
        TAG_ALARM_ACKED(Kind.ALARM, AlarmEvent.ACK);

        /**
         * The script kind the entry belongs to.
         */
        final Kind kind;

        /**
         * Null for the value and quality entries, which carry no transition.
         */
        final AlarmEvent alarmEvent;

        Entry(Kind kind, AlarmEvent alarmEvent) {
            this.kind = kind;
            this.alarmEvent = alarmEvent;
        }
    }

    /**
     * The rule chosen under jobs.queue.overflow. DROP_NEWEST applies when the queue object or its
     * overflow field is absent.
     */
    enum Overflow { DROP_NEWEST, DROP_OLDEST, COALESCE }

    /**
     * The job policy of an event script: the queue's limit and overflow rule and the
     * deadline a queued run may wait (0 for none).
     */
    record Jobs(int queueLimit, Overflow overflow, long deadlineMs) {
        static final int DEFAULT_LIMIT = 1_000;
        static final int MAX_LIMIT = 10_000;
        static final long MAX_DEADLINE_MS = 86_400_000; // a day
        /**
         * Returned whenever the jobs object is absent, LIBRARY scripts included, because they may
         * not declare a policy of their own.
         */
        static final Jobs DEFAULT = new Jobs(DEFAULT_LIMIT, Overflow.DROP_NEWEST, 0);
    }

    /**
     * The subscription of an event script; NONE for scripts without a trigger.
     */
    record Trigger(List<UUID> signals, UUID typeId, String member, UUID providerId, String pathPrefix, long everyMs,
                   boolean onQualityChange, List<String> paths, boolean fixedRate, boolean onTimestampChange,
                   List<AlarmEvent> alarmEvents, AlarmPriority minPriority, Schedule cron) {
        /**
         * The trigger for ALARM, LIBRARY, STARTUP and SHUTDOWN scripts that have no trigger
         * object. Its lists are empty and immutable, everyMs is 0, and its references are null.
         */
        static final Trigger NONE = new Trigger(List.of(), null, null, null, null, 0L, false,
                List.of(), false, false, List.of(), null, null);

        /**
         * After parse, this can be true only for TAG_CHANGE scripts, and member is then non-blank,
         * because every other kind rejects typeId.
         */
        boolean byModel() {
            return typeId != null;
        }
    }

    /**
     * Whether the definition uses the Ignition scripting surface.
     */
    boolean ignition() {
        return dialect == Dialect.IGNITION;
    }

    /**
     * An ASCII identifier in the Python style. It checks LIBRARY name segments and gatewayRights
     * function names.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Top-level module names a LIBRARY may not take.
     */
    private static final Set<String> RESERVED_MODULES = Set.of("system", "sys", "os", "json", "time", "types", "struct",
            "io", "traceback", "builtins");
    /**
     * Python keywords. A LIBRARY name segment equal to one of these is rejected, because it could
     * not appear as a name in an import statement.
     */
    private static final Set<String> KEYWORDS = Set.of("False", "None", "True", "and", "as", "assert", "async", "await",
            "break", "class", "continue", "def", "del", "elif", "else", "except", "finally", "for", "from", "global",
            "if", "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while",
            "with", "yield");

    /**
     * The editor-facing JSON Schema of a script definition, digested by schemaDigest().
     */
    static final String SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"com.rennerio.scadaops.scripts/script",
             "type":"object","required":["projectId","name","kind"],"additionalProperties":false,
             "properties":{
              "projectId":{"type":"string","format":"uuid"},
              "name":{"type":"string","maxLength":128},
              "kind":{"enum":["LIBRARY","TAG_CHANGE","TIMER","STARTUP","SHUTDOWN","ALARM"]},
              "dialect":{"enum":["PYTHON","IGNITION"],"default":"PYTHON"},
              "entry":{"enum":["GATEWAY_TAG_CHANGE","TAG_VALUE_CHANGED","TAG_QUALITY_CHANGED","TAG_ALARM_ACTIVE","TAG_ALARM_CLEARED","TAG_ALARM_ACKED"],"description":"IGNITION TAG_CHANGE scripts (GATEWAY_TAG_CHANGE by default) and IGNITION ALARM scripts (TAG_ALARM_* entries, optional)"},
              "enabled":{"type":"boolean","default":true},
              "description":{"type":"string","maxLength":4096},
              "source":{"type":"string","maxLength":262144},
              "gatewayRights":{"type":"array","maxItems":100,"uniqueItems":true,"items":{"type":"string","maxLength":128},"description":"LIBRARY scripts: functions that run with the gateway's own rights when a person calls them, instead of that person's tag roles"},
              "timeoutMs":{"type":"integer","minimum":100,"maximum":600000,"default":30000},
              "trigger":{"type":"object","additionalProperties":false,"properties":{
                "signals":{"type":"array","maxItems":256,"items":{"type":"string","format":"uuid"}},
                "typeId":{"type":"string","format":"uuid"},
                "member":{"type":"string","maxLength":256},
                "providerId":{"type":"string","format":"uuid"},
                "pathPrefix":{"type":"string","maxLength":1024},
                "everyMs":{"type":"integer","minimum":0,"maximum":86400000},
                "onQualityChange":{"type":"boolean","default":false},
                "paths":{"type":"array","maxItems":256,"items":{"type":"string","minLength":1,"maxLength":1024},"description":"[provider]path; a last segment * is every tag directly in that folder"},
                "fixedRate":{"type":"boolean","default":false},
                "onTimestampChange":{"type":"boolean","default":false},
                "alarmEvents":{"type":"array","minItems":1,"maxItems":3,"uniqueItems":true,"items":{"enum":["ACTIVE","CLEAR","ACK"]},"description":"ALARM scripts only; all by default"},
                "minPriority":{"enum":["DIAGNOSTIC","LOW","MEDIUM","HIGH","CRITICAL"],"description":"ALARM scripts only"},
                "cron":{"type":"string","maxLength":256,"description":"TIMER scripts: a five-field cron expression instead of everyMs"},
                "timeZone":{"type":"string","maxLength":64,"description":"The time zone of trigger.cron (UTC by default)"}}},
              "jobs":{"type":"object","additionalProperties":false,"description":"Phase 6cb: the job policy of an event script","properties":{
                "queue":{"type":"object","additionalProperties":false,"properties":{
                  "limit":{"type":"integer","minimum":1,"maximum":10000,"default":1000},
                  "overflow":{"enum":["DROP_NEWEST","DROP_OLDEST","COALESCE"],"default":"DROP_NEWEST"}}},
                "deadlineMs":{"type":"integer","minimum":0,"maximum":86400000,"description":"How long a run may wait in the queue before it expires unrun; 0 for no deadline"}}}}}
            """;

    /**
     * Parse and validate one authoring document.
     */
    static ScriptDef parse(String json) {
        try {
            // The nested parsers below take objects from b, so every field error comes from the
            // same document.
            Json.Obj b = Json.Obj.parse("script", json);
            UUID projectId = b.uuid("projectId");
            if (projectId == null) {
                throw b.bad("projectId", "is required");
            }
            String name = b.required("name", MAX_NAME);
            Kind kind = b.enumeration("kind", Kind.class, null);
            if (kind == null) {
                throw b.bad("kind", "is required");
            }
            // The name rules depend on the kind, so the kind has to be read first. For non-LIBRARY
            // kinds, "Pump 1/start-up" passes, but "-start" fails on its leading hyphen.
            if (kind == Kind.LIBRARY) {
                if (!libraryName(name)) {
                    throw b.bad("name",
                            "must be a Python module name or a dotted package path of at most " + MAX_LIBRARY_SEGMENTS
                                    + " identifiers that are not reserved");
                }
            } else if (!name.matches("[A-Za-z0-9_][A-Za-z0-9_ ./-]*")) {
                throw b.bad("name", "has unsupported characters");
            }
            boolean enabled = b.bool("enabled", true);
            String description = b.string("description", null, 4096);
            String source = b.string("source", "", MAX_SOURCE);
            // Range-checked between 100 and MAX_TIMEOUT_MS, with DEFAULT_TIMEOUT_MS when the field
            // is absent.
            long timeout = b.integer("timeoutMs", DEFAULT_TIMEOUT_MS, 100, MAX_TIMEOUT_MS);
            Dialect dialect = b.enumeration("dialect", Dialect.class, Dialect.PYTHON);
            // Read before the trigger, because checkEntryEvents compares the entry's transition
            // with trigger.alarmEvents.
            Entry entry = entry(b, kind, dialect);
            // When the trigger object is absent, the kind alone decides whether that is an error
            // or Trigger.NONE.
            Trigger trigger = trigger(b.object("trigger"), kind);
            // Runs only once both the entry and the trigger exist.
            checkEntryEvents(b, entry, trigger);
            Jobs jobs = jobs(b.object("jobs"), kind);
            // Up to 100 names of at most 128 characters each. When the field is absent, the empty
            // default passes the LIBRARY-only check below.
            List<String> marked = b.strings("gatewayRights", List.of(), MAX_GATEWAY_RIGHTS, 128);
            if (!marked.isEmpty() && kind != Kind.LIBRARY) {
                throw b.bad("gatewayRights", "is for LIBRARY scripts: their functions are what people call");
            }
            // Each name must be an identifier. For example, "read_tags" passes, but "read.tags"
            // fails.
            for (String function : marked) {
                if (!IDENTIFIER.matcher(function).matches()) {
                    throw b.bad("gatewayRights",
                            "must name functions ('" + function + "' is not a name)");
                }
            }
            // The top-level object is closed only after every field, nested objects included, has
            // been read.
            b.done();
            // Set.copyOf collapses repeated function names into one entry.
            return new ScriptDef(projectId, name, kind, enabled, description, source, trigger, timeout, dialect, entry,
                    jobs, Set.copyOf(marked));
        } catch (IllegalArgumentException failure) {
            // Keeps the message of whichever check failed first, so the caller sees which field
            // was at fault.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
    }

    /**
     * A LIBRARY name→a valid Python module name or a dotted package path. Segments
     * are bounded in number, identifiers, and not keywords, and the first is not a
     * reserved module.
     */
    static boolean libraryName(String name) {
        // The -1 limit keeps trailing empty segments, so "app." or "app..x" produces an empty
        // segment that fails IDENTIFIER. With the default limit, "app." would split to ["app"] and
        // pass.
        String[] segments = name.split("\\.", -1);
        // Eight segments such as "a.b.c.d.e.f.g.h" pass, and a ninth fails.
        if (segments.length > MAX_LIBRARY_SEGMENTS) {
            return false;
        }
        // Only the top-level segment is checked against RESERVED_MODULES. "plant.json" passes, but
        // "json.plant" fails.
        if (RESERVED_MODULES.contains(segments[0])) {
            return false;
        }
        for (String segment : segments) {
            if (!IDENTIFIER.matcher(segment).matches()) {
                return false;
            }
            if (KEYWORDS.contains(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * entry belongs to IGNITION event scripts of its kind (TAG_CHANGE takes the value
     * and quality entries, ALARM the alarm entries).
     */
    private static Entry entry(Json.Obj b, Kind kind, Dialect dialect) {
        // The entry is read for every kind and dialect, so a misplaced entry is reported instead
        // of ignored.
        Entry entry = b.enumeration("entry", Entry.class, null);
        boolean ignitionEvent = dialect == Dialect.IGNITION
                && (kind == Kind.TAG_CHANGE || kind == Kind.ALARM);
        // Two checks run in order: first the dialect and kind, then whether the entry belongs to
        // the kind. For example, TAG_ALARM_ACTIVE on an IGNITION TAG_CHANGE script passes the
        // first check and fails the second.
        if (entry != null && !ignitionEvent) {
            throw b.bad("entry",
                    "applies to IGNITION-dialect TAG_CHANGE and ALARM scripts only");
        }
        if (entry != null && entry.kind != kind) {
            throw b.bad("entry", entry + " does not apply to " + kind + " scripts");
        }
        // A bare IGNITION TAG_CHANGE defaults to the gateway tag-change entry.
        if (entry == null && ignitionEvent && kind == Kind.TAG_CHANGE) {
            return Entry.GATEWAY_TAG_CHANGE;
        }
        // An IGNITION ALARM script without an entry returns null here, so its transitions come
        // from trigger.alarmEvents.
        return entry;
    }

    /**
     * The alarm transitions this script reacts to: only its entry's transition when
     * the entry has one, otherwise trigger.alarmEvents, or all of them when that is
     * empty.
     */
    List<AlarmEvent> alarmEvents() {
        // Entry TAG_ALARM_CLEARED gives [CLEAR] whatever the trigger says. An ALARM script without
        // such an entry and with alarmEvents [ACK] gives [ACK]. With neither, the result is
        // [ACTIVE, CLEAR, ACK] in declaration order.
        if (entry != null && entry.alarmEvent != null) {
            return List.of(entry.alarmEvent);
        }
        return trigger.alarmEvents().isEmpty() ? List.of(AlarmEvent.values()) : trigger.alarmEvents();
    }

    /**
     * An alarm entry fixes the transition: trigger.alarmEvents must then be absent or
     * name exactly that transition.
     */
    private static void checkEntryEvents(Json.Obj b, Entry entry, Trigger trigger) {
        // Value and quality entries carry no transition, so only the alarm entries constrain the
        // list.
        if (entry == null || entry.alarmEvent == null) {
            return;
        }
        List<AlarmEvent> events = trigger.alarmEvents();
        // This is a whole-list equality. With entry TAG_ALARM_CLEARED, [CLEAR] passes, but [CLEAR,
        // ACK] fails even though it contains CLEAR.
        if (!events.isEmpty() && !events.equals(List.of(entry.alarmEvent))) {
            throw b.bad("trigger.alarmEvents", "must be [" + entry.alarmEvent + "] or absent with the entry " + entry);
        }
    }

    /**
     * A LIBRARY takes no job policy.
     */
    private static Jobs jobs(Json.Obj j, Kind kind) {
        // Only an explicit jobs object is checked, so a LIBRARY without one still gets DEFAULT.
        if (j == null) {
            return Jobs.DEFAULT;
        }
        // The error names queue even when the object holds only deadlineMs.
        if (kind == Kind.LIBRARY) {
            throw j.bad("queue", "LIBRARY scripts take no job policy");
        }
        Json.Obj queue = j.object("queue");
        int limit = Jobs.DEFAULT_LIMIT;
        Overflow overflow = Overflow.DROP_NEWEST;
        if (queue != null) {
            // The cast cannot overflow, because the value is already bounded by MAX_LIMIT.
            limit = (int) queue.integer("limit", Jobs.DEFAULT_LIMIT, 1, Jobs.MAX_LIMIT);
            overflow = queue.enumeration("overflow", Overflow.class, Overflow.DROP_NEWEST);
            queue.done();
        }
        // The first bound allows 0 up to a day. The next check then rejects 1 through 9: a value
        // of 5 fails, while 0 and 10 pass.
        long deadline = j.integer("deadlineMs", 0, 0, Jobs.MAX_DEADLINE_MS);
        if (deadline != 0 && deadline < 10) {
            throw j.bad("deadlineMs", "must be 0 or at least 10");
        }
        // The queue object is closed above, before its parent jobs object is closed here.
        j.done();
        return new Jobs(limit, overflow, deadline);
    }

    /**
     * A TIMER's trigger.cron and timeZone are the calendar firing mode.
     */
    private static Schedule cron(Json.Obj t) {
        // Both fields are read before either is judged, so a timeZone without a cron is reported.
        String expression = t.string("cron", null, 256);
        String zone = t.string("timeZone", null, 64);
        if (expression == null) {
            if (zone != null) {
                throw t.bad("timeZone", "applies with trigger.cron only");
            }
            return null;
        }
        ZoneId zoneId;
        try {
            // UTC applies when timeZone is absent. ZoneId.of accepts region ids and offset ids,
            // and throws DateTimeException for the rest.
            zoneId = zone == null ? ZoneOffset.UTC : ZoneId.of(zone);
        } catch (DateTimeException invalid) {
            throw t.bad("timeZone", "is not a known time zone");
        }
        try {
            // A failure from Schedule.cron is reported against the cron field with its own
            // message.
            return Schedule.cron(expression, zoneId);
        } catch (IllegalArgumentException invalid) {
            throw t.bad("cron", invalid.getMessage());
        }
    }

    /**
     * Reads every trigger field and closes the object, and only then runs the checks by kind.
     * Unknown-field errors from done() therefore come before kind errors.
     */
    private static Trigger trigger(Json.Obj t, Kind kind) {
        // These two kinds cannot run without a subscription, so an absent trigger is an error for
        // them. Every other kind gets NONE.
        if (t == null) {
            if (kind == Kind.TAG_CHANGE) {
                throw new IllegalArgumentException("script.trigger is required for TAG_CHANGE scripts");
            }
            if (kind == Kind.TIMER) {
                throw new IllegalArgumentException(
                        "script.trigger.everyMs or trigger.cron is required for TIMER scripts");
            }
            return Trigger.NONE;
        }
        // One bad entry anywhere in the list gives a single "must hold UUIDs" error for the whole
        // field.
        List<String> signalText = t.strings("signals", List.of(), MAX_SIGNALS, 36);
        List<UUID> signals;
        try {
            signals = signalText.stream().map(UUID::fromString).toList();
        } catch (IllegalArgumentException failure) {
            throw t.bad("signals", "must hold UUIDs");
        }
        UUID typeId = t.uuid("typeId");
        String member = t.string("member", null, 256);
        UUID providerId = t.uuid("providerId");
        String pathPrefix = t.string("pathPrefix", null, 1024);
        // Here 0 means not set, and the upper bound is one day. TIMER scripts apply a minimum
        // later.
        long everyMs = t.integer("everyMs", 0, 0, MAX_TIMER_MS);
        boolean onQuality = t.bool("onQualityChange", false);
        List<String> paths = t.strings("paths", List.of(), MAX_PATHS, MAX_PATH);
        // The index is passed along so that errors name paths[i].
        for (int i = 0; i < paths.size(); i++) {
            checkPath(t, i, paths.get(i));
        }
        boolean fixedRate = t.bool("fixedRate", false);
        boolean onTimestamp = t.bool("onTimestampChange", false);
        // The alarm and cron fields are parsed for every kind. Whether they are allowed is decided
        // just below.
        List<AlarmEvent> alarmEvents = alarmEvents(t);
        AlarmPriority minPriority = t.enumeration("minPriority", AlarmPriority.class, null);
        Schedule cron = cron(t);
        t.done();
        // These two checks run for every kind, ahead of the kind-specific switch.
        if (kind != Kind.TIMER && cron != null) {
            throw t.bad("cron", "applies to TIMER scripts only");
        }
        if (kind != Kind.ALARM && (!alarmEvents.isEmpty() || minPriority != null)) {
            throw t.bad("alarmEvents", "and trigger.minPriority apply to ALARM scripts only");
        }
        switch (kind) {
            case TAG_CHANGE -> {
                // At least one subscription source is needed, and signals, typeId and paths may be
                // combined.
                if (signals.isEmpty() && typeId == null && paths.isEmpty()) {
                    throw t.bad("signals", "or trigger.typeId or trigger.paths is required for TAG_CHANGE scripts");
                }
                // A blank member fails just like an absent one, but a member without typeId is not
                // rejected for TAG_CHANGE.
                if (typeId != null && (member == null || member.isBlank())) {
                    throw t.bad("member", "is required with trigger.typeId");
                }
                if (everyMs != 0) {
                    throw t.bad("everyMs", "does not apply to TAG_CHANGE scripts");
                }
                if (fixedRate) {
                    throw t.bad("fixedRate", "applies to TIMER scripts only");
                }
            }
            case ALARM -> {
                // Subscriptions: exact signals or path selections, no model members.
                if (typeId != null || member != null) {
                    // A member given without typeId is rejected here too.
                    throw t.bad("typeId", "does not apply to ALARM scripts; use trigger.signals or paths");
                }
                if (everyMs != 0 || fixedRate) {
                    throw t.bad("everyMs", "and trigger.fixedRate do not apply to ALARM scripts");
                }
                // These flags only refine tag-change subscriptions, so ALARM scripts reject them.
                if (onQuality || onTimestamp) {
                    throw t.bad("onQualityChange", "and trigger.onTimestampChange apply to TAG_CHANGE scripts only");
                }
            }
            case TIMER -> {
                // A cron timer carries no everyMs and no fixedRate.
                if (cron != null && (everyMs != 0 || fixedRate)) {
                    throw t.bad("cron", "replaces trigger.everyMs and trigger.fixedRate");
                }
                // An interval timer needs everyMs of at least 100, so 50 fails, and so does an
                // absent everyMs, which reads as 0. fixedRate is accepted with an interval.
                if (cron == null && everyMs < MIN_TIMER_MS) {
                    throw t.bad("everyMs", "must be at least " + MIN_TIMER_MS + " for TIMER scripts");
                }
                // A timer fires on its schedule alone, so tag subscriptions are rejected.
                if (!(signals.isEmpty() && typeId == null && paths.isEmpty())) {
                    throw t.bad("signals", "do not apply to TIMER scripts");
                }
                if (onQuality) {
                    throw t.bad("onQualityChange", "applies to TAG_CHANGE scripts only");
                }
                if (onTimestamp) {
                    throw t.bad("onTimestampChange", "applies to TAG_CHANGE scripts only");
                }
            }
            default -> {
                // LIBRARY, STARTUP and SHUTDOWN take no subscription.
                if (!signals.isEmpty() || typeId != null || everyMs != 0 || !paths.isEmpty()) {
                    throw t.bad("kind", "LIBRARY, STARTUP and SHUTDOWN scripts take no trigger");
                }
                if (fixedRate) {
                    throw t.bad("fixedRate", "applies to TIMER scripts only");
                }
                if (onTimestamp) {
                    throw t.bad("onTimestampChange", "applies to TAG_CHANGE scripts only");
                }
            }
        }
        return new Trigger(signals, typeId, member, providerId, pathPrefix, everyMs, onQuality, paths, fixedRate,
                onTimestamp, alarmEvents, minPriority, cron);
    }

    /**
     * trigger.alarmEvents—the transitions an ALARM script reacts to: a subset of
     * ACTIVE, CLEAR, ACK, absent meaning all. An empty list is a document error, and
     * so is a repeat.
     */
    private static List<AlarmEvent> alarmEvents(Json.Obj t) {
        // At most three names of up to 16 characters each.
        List<String> names = t.strings("alarmEvents", List.of(), AlarmEvent.values().length, 16);
        List<AlarmEvent> out = new ArrayList<>();
        for (String name : names) {
            AlarmEvent event = alarmEvent(t, name);
            // Checking each name against the events already collected catches a repeat such as
            // ["ACK","ACK"].
            if (out.contains(event)) {
                throw t.bad("alarmEvents", "repeats " + name);
            }
            out.add(event);
        }
        // has() separates an absent field, which means all transitions, from an explicit [], which
        // is rejected.
        if (t.has("alarmEvents") && out.isEmpty()) {
            throw t.bad("alarmEvents", "needs at least one of ACTIVE, CLEAR and ACK");
        }
        // The returned list is immutable, just like NONE's.
        return List.copyOf(out);
    }

    private static AlarmEvent alarmEvent(Json.Obj t, String name) {
        // The match is exact and case-sensitive, so "active" fails with a field error instead of
        // an enum lookup exception.
        for (AlarmEvent event : AlarmEvent.values()) {
            if (event.name().equals(name)) {
                return event;
            }
        }
        throw t.bad("alarmEvents", "has unsupported value '" + name + "'");
    }

    private static void checkPath(Json.Obj t, int index, String path) {
        // Trigger paths: an absolute [provider]path reference with an optional
        // trailing "/*"; the structural rules are TagPaths'.
        String where = "paths[" + index + "]";
        TagPaths.Parsed parsed;
        try {
            // TagPaths.parse splits the text into a provider and a relative path, and its
            // structural errors are reported against paths[i].
            parsed = TagPaths.parse(path);
        } catch (IllegalArgumentException invalid) {
            throw t.bad(where, invalid.getMessage());
        }
        // A trigger needs an absolute provider, so the relative "[.]" form is rejected.
        if (".".equals(parsed.provider())) {
            throw t.bad(where, "cannot be relative ([.]) in a trigger");
        }
        String relative = parsed.path();
        if (relative.isEmpty()) {
            throw t.bad(where, "needs a tag path after the provider");
        }
        int star = relative.indexOf('*');
        boolean wildcard = relative.equals("*") || relative.endsWith("/*");
        if (star >= 0 && (!wildcard || star != relative.length() - 1)) {
            throw t.bad(where, "may use * only as its whole last segment");
        }
    }

    /**
     * The SHA-256 digest of SCHEMA, in hex.
     */
    static Digest schemaDigest() {
        try {
            // The digest covers the UTF-8 bytes of the exact SCHEMA text, so any edit to it, even
            // to whitespace, changes the digest.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(SCHEMA.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() produces lowercase hex without separators: 64 characters for the
            // 32-byte hash.
            return new Digest(HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this exception cannot occur
            // in practice.
            throw new IllegalStateException(impossible);
        }
    }
}
