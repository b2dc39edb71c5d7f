/*
 * Turns JSON request bodies for notification profiles, rosters, holiday calendars and pipelines
 * into immutable records, and refuses unknown fields, wrong types and out-of-range values with
 * Json.invalid failures. Each entry point (profile, roster, calendar, pipeline) parses the body
 * with Json.object and checks its allowed keys with fields. It then reads every value through the
 * shared text, bool, integer, uuid and list helpers, which hold the length and range limits. The
 * resulting records answer runtime questions: which vault secrets a profile reads, whether an
 * on-call window covers a local time, and whether a pipeline applies to an alarm's priority and
 * source path. The schema strings describe the same bodies for clients, and the parsers repeat
 * their bounds as literals.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Wire schemas, validation and matching of notification configuration. */
final class NotificationConfig {
    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private NotificationConfig() {}

    /** A loose e-mail address pattern. */
    static final Pattern EMAIL = Pattern.compile("[^@\\s<>,;\"]{1,64}@[^@\\s<>,;\"]{1,253}");
    /** E.164: a '+', a non-zero digit, 7 to 15 digits in total. */
    static final Pattern PHONE = Pattern.compile("^\\+[1-9][0-9]{6,14}$");
    /**
     * A Twilio account SID: AC followed by 32 alphanumeric characters. The auth token
     * never appears in configuration — it is a vault secret referenced by id.
     */
    static final Pattern ACCOUNT_SID = Pattern.compile("^AC[0-9A-Za-z]{32}$");
    /** Development mode (SCADAOPS_DEV=1), which allows plain http next to https. */
    static final boolean DEVELOPMENT = "1".equals(System.getenv("SCADAOPS_DEV"));

    /** System property that also allows plain http. */
    static final String PLAIN_PROPERTY = "scadaops.transport.plainNotify";
    /**
     * provider() falls back to the same address, written there as a literal, when baseUrl is
     * absent.
     */
    static final String TWILIO_BASE_URL = "https://api.twilio.com";
    /**
     * These bounds are repeated as literals in the schema strings, so a change here must be
     * carried there too.
     */
    static final int MAX_CONTACTS = 100;
    static final int MAX_WINDOWS = 14;
    static final int MAX_STAGES = 5;
    static final int MAX_DELAY_SECONDS = 604800;
    static final int MAX_OVERRIDES = 100;
    static final int MAX_HOLIDAYS = 400;
    static final int MAX_SHIFT_HOURS = 336;

    /** Whether profiles may use plain http addresses. */
    static boolean allowHttp() {
        // True when either the development flag or the system property is set; Boolean.getBoolean
        // is false when the property is absent and true only for "true" in any case.
        return DEVELOPMENT || Boolean.getBoolean(PLAIN_PROPERTY);
    }

    /**
     * security() maps an absent value to STARTTLS and refuses any other spelling or letter case.
     */
    enum Security { NONE, STARTTLS, TLS }

    /** The notification channel a profile speaks. */
    enum Channel {
        /**
         * A body can never name EXTERNAL: channel() refuses it, and an external profile is
         * recognised instead by a '/' in its channel text.
         */
        EMAIL, WEBHOOK, SMS, VOICE,
        /** A registered channel type, reached by the profile's channel plug-in. */
        EXTERNAL;

        /**
         * Lower-casing with Locale.ROOT keeps the result independent of the default locale; SMS
         * gives "sms".
         */
        String label() { return name().toLowerCase(Locale.ROOT); }

        /** The kind a built-in channel is recorded as. */
        String kind() { return "com.rennerio.scadaops/" + label(); }
    }

    /**
     * The transport fields copied into a built-in profile's settingsJson. The shared envelope
     * (name, enabled, channel, linkBaseUrl, timeoutMs, linkTtlHours, templates) is left out, and
     * keys that are absent or null in the body are skipped.
     */
    private static final Set<String> SETTINGS_KEYS = Set.of(
            "host", "port", "security", "username", "passwordSecretId", "from", "url",
            "secretId", "provider", "baseUrl", "accountSid", "authTokenSecretId",
            "fromNumber", "callbackBaseUrl", "http");

    /** JSON schema of a profile body. */
    static final String PROFILE_SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"Alarm notification profile",\
            "type":"object","additionalProperties":false,"required":["name"],"properties":{\
            "name":{"type":"string","minLength":1,"maxLength":256},"enabled":{"type":"boolean","default":true},\
            "channel":{"type":"string","default":"EMAIL","maxLength":160,\
            "description":"EMAIL, WEBHOOK, SMS, VOICE, or a registered channel kind <publisher>/<name> (Phase 6am)"},\
            "settings":{"type":"object","description":"The settings of a registered channel kind, validated by the kind"},\
            "host":{"type":"string","minLength":1,"maxLength":253,"description":"EMAIL: the SMTP host (required)"},\
            "port":{"type":"integer","minimum":1,"maximum":65535,"default":587},\
            "security":{"enum":["NONE","STARTTLS","TLS"],"default":"STARTTLS"},\
            "username":{"type":"string","maxLength":256},\
            "passwordSecretId":{"type":"string","format":"uuid"},\
            "from":{"type":"string","format":"email","description":"EMAIL: the sender (required)"},\
            "linkBaseUrl":{"type":"string","description":"Gateway address that acknowledgement links point to, e.g. https://gateway:8088"},\
            "timeoutMs":{"type":"integer","minimum":1000,"maximum":120000,"default":10000},\
            "linkTtlHours":{"type":"integer","minimum":1,"maximum":168,"default":24,\
            "description":"Lifetime of links, SMS reply codes and keypad acknowledgements"},\
            "url":{"type":"string","maxLength":2048,"description":"WEBHOOK: https address (http on a development gateway)"},\
            "secretId":{"type":"string","format":"uuid","description":"WEBHOOK: the secret that signs requests"},\
            "provider":{"enum":["TWILIO","HTTP"],"default":"TWILIO",\
            "description":"SMS and VOICE: the provider wire; HTTP (SMS only, issue #2) is any provider's HTTP API, described in http"},\
            "http":{"type":"object","description":"SMS with provider HTTP: method, url (template), headers, body (JSON template or form fields), auth (NONE, BASIC, BEARER, API_KEY with secret ids), success (status range, messageIdJsonPath or messageIdRegex), sms (maxLength, overflow TRUNCATE or SPLIT, maxParts), atMostOnce"},\
            "baseUrl":{"type":"string","maxLength":512,"default":"https://api.twilio.com"},\
            "accountSid":{"type":"string","pattern":"^AC[0-9A-Za-z]{32}$"},\
            "authTokenSecretId":{"type":"string","format":"uuid"},\
            "fromNumber":{"type":"string","pattern":"^\\\\+[1-9][0-9]{6,14}$"},\
            "callbackBaseUrl":{"type":"string","maxLength":512,\
            "description":"SMS and VOICE: the gateway's address as the provider reaches it"},\
            "templates":{"type":"object","additionalProperties":false,"properties":{\
            "subject":{"type":"string","maxLength":256},"text":{"type":"string","maxLength":4096}}}}}""";

    /** Shape of a local date-time in the schemas; real calendar fields are checked when parsed. */
    private static final String LOCAL_DATE_TIME = "^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-2][0-9]:[0-5][0-9](:[0-5][0-9])?$";

    /**
     * Built only by webhook(), which requires both the url and the signing secret id.
     */
    record WebhookSettings(String url, UUID secretId) {}

    /**
     * baseUrl holds the default provider address when the body gives none; callbackBaseUrl is
     * always set, because provider() requires it.
     */
    record ProviderSettings(String baseUrl, String accountSid, UUID authTokenSecretId, String fromNumber,
            String callbackBaseUrl) {}

    record Templates(String subject, String text) {
        /**
         * Shared instance for a body without templates. A null subject or text means none was set,
         * because templates() turns empty strings into null.
         */
        static final Templates NONE = new Templates(null, null);
    }

    /**
     * A profile. The built-in shapes (EMAIL with SMTP transport settings, WEBHOOK,
     * and phone SMS/VOICE with Twilio) fill the typed fields; an EXTERNAL profile fills
     * kind + settingsJson instead, its settings validated by the registered channel kind.
     */
    record Profile(String name, boolean enabled, Channel channel,
            String host, int port, Security security, String username, UUID passwordSecretId,
            String from, String linkBaseUrl, int timeoutMs, int linkTtlHours,
            WebhookSettings webhook, ProviderSettings provider, Templates templates,
            String kind, String settingsJson, Set<UUID> externalSecrets, boolean allowHttp) {
        Profile {
            // Copying into an unmodifiable set keeps later changes to the caller's set out of the
            // record. A null becomes empty, so secrets() can start from it without a check.
            externalSecrets = externalSecrets == null ? Set.of() : Set.copyOf(externalSecrets);
        }

        /** Every vault secret the profile reads. */
        Set<UUID> secrets() {
            // Collects the external secrets plus whichever of the SMTP password, webhook signing
            // secret and provider auth token are set. A WEBHOOK profile yields just its secretId;
            // an HTTP SMS profile yields just the ids from its http settings.
            Set<UUID> ids = new HashSet<>(externalSecrets);
            if (passwordSecretId != null) ids.add(passwordSecretId);
            if (webhook != null) ids.add(webhook.secretId());
            if (provider != null) ids.add(provider.authTokenSecretId());
            return Set.copyOf(ids);
        }

        /** The channel label for history rows; externals record their registered kind. */
        String channelLabel() { return channel == Channel.EXTERNAL ? kind : channel.label(); }
    }

    /** How daily time windows treat the calendar. */
    enum HolidayRule { INCLUDE, EXCLUDE, ONLY }

    /** A window of the day; a contact's windows are a union, no window is always. */
    record Window(Set<DayOfWeek> days, LocalTime from, LocalTime to, HolidayRule holidays) {
        /**
         * Defaults the holiday rule to INCLUDE, so the calendar has no effect on the window.
         */
        Window(Set<DayOfWeek> days, LocalTime from, LocalTime to) { this(days, from, to, HolidayRule.INCLUDE); }

        /**
         * Covers a local instant. A wrapping window (22:00 to 06:00) belongs to the day
         * it starts; equal from and to cover the whole day.
         */
        boolean covers(LocalDateTime local, Set<LocalDate> holidayDates) {
            LocalDate date = local.toLocalDate();
            LocalTime time = local.toLocalTime();
            // A plain window from 08:00 to 17:00 covers 08:00 itself but not 17:00, because from
            // is inclusive and to is exclusive.
            if (to.isAfter(from))
                return applies(date, holidayDates) && !time.isBefore(from) && time.isBefore(to);
            // Equal bounds mean the whole of each day that applies.
            if (to.equals(from)) return applies(date, holidayDates);
            // A wrapping window tests today for its evening part and yesterday for its
            // early-morning part. With FRI 22:00 to 06:00, Saturday 03:00 fails the first test
            // because Saturday is not listed. It passes the second, because Friday applies and
            // 03:00 is before 06:00. The holiday rule is also checked against Friday.
            return (applies(date, holidayDates) && !time.isBefore(from))
                    || (applies(date.minusDays(1), holidayDates) && time.isBefore(to));
        }

        private boolean applies(LocalDate date, Set<LocalDate> holidayDates) {
            // A date applies only if its weekday is listed. INCLUDE then ignores the calendar,
            // EXCLUDE drops holiday dates and ONLY keeps just holiday dates, so with an empty
            // holiday set an ONLY window never applies.
            if (!days.contains(date.getDayOfWeek())) return false;
            return switch (holidays) {
                case INCLUDE -> true;
                case EXCLUDE -> !holidayDates.contains(date);
                case ONLY -> holidayDates.contains(date);
            };
        }

        /** Covers a day of the week and a clock time, without holidays. */
        boolean covers(DayOfWeek day, LocalTime time) {
            // Mirrors the calendar-aware covers, without holidays. day.minus(1) wraps the week, so
            // a SUN 22:00 to 06:00 window covers Monday 03:00.
            if (to.isBefore(from) || to.equals(from)) {
                return to.equals(from)
                        ? days.contains(day)
                        : (days.contains(day) && !time.isBefore(from)) || (days.contains(day.minus(1)) && time.isBefore(to));
            }
            return days.contains(day) && !time.isBefore(from) && time.isBefore(to);
        }
    }

    /** A contact; an empty channel list means the default order of preference. */
    record Contact(String name, String email, String phone, List<Window> onCall,
                   List<Channel> channels) {
        /**
         * Used whenever a contact lists no channels: EMAIL first, then SMS and VOICE, and WEBHOOK
         * last.
         */
        static final List<Channel> DEFAULT_PREFERENCE =
                List.of(Channel.EMAIL, Channel.SMS, Channel.VOICE, Channel.WEBHOOK);

        /** A contact without channel preferences keeps the default order. */
        Contact(String name, String email, String phone, List<Window> onCall) {
            // An empty channels list makes preference() fall back to DEFAULT_PREFERENCE.
            this(name, email, phone, onCall, List.of());
        }

        /**
         * Returns the contact's own list, which preference() already deduplicated during parsing.
         */
        List<Channel> preference() { return channels.isEmpty() ? DEFAULT_PREFERENCE : channels; }

        /** The address a channel reaches this contact at; null when there is none. */
        String address(Channel channel) {
            // WEBHOOK gives an empty string rather than null, so it never counts as missing,
            // because the webhook url lives on the profile. EXTERNAL gives null. email or phone
            // may itself be null, because a contact needs only one of them.
            return switch (channel) {
                case EMAIL -> email;
                case WEBHOOK -> "";
                case SMS, VOICE -> phone;
                case EXTERNAL -> null;
            };
        }

        boolean onCall(DayOfWeek day, LocalTime time) {
            // No windows means always on call. This uses the calendar-free covers, so a window's
            // holiday rule has no effect here.
            return onCall.isEmpty() || onCall.stream().anyMatch(w -> w.covers(day, time));
        }
    }

    /** A rotation of members through shifts of shiftHours from start. */
    record Rotation(List<String> members, LocalDateTime start, int shiftHours, int onCallCount) {
        Rotation(List<String> members, LocalDateTime start, int shiftHours) {
            // Defaults onCallCount to 1, one member per shift.
            this(members, start, shiftHours, 1);
        }
    }

    /**
     * override() treats an absent mode as REPLACE and requires at least one contact for ADD; a
     * REPLACE override may list none.
     */
    enum OverrideMode { REPLACE, ADD }

    /** A change to the on-call set from one local time to another. */
    record RosterOverride(LocalDateTime from, LocalDateTime to, List<String> contacts,
                          OverrideMode mode) {}

    /**
     * calendar() keeps at most one holiday per date.
     */
    record Holiday(LocalDate date, String name) {}

    record Calendar(String name, List<Holiday> holidays) {
        /**
         * Returns an unmodifiable set of the dates, as Window.covers takes them; the holiday names
         * are dropped.
         */
        Set<LocalDate> dates() {
            Set<LocalDate> dates = new HashSet<>();
            for (Holiday holiday : holidays) dates.add(holiday.date());
            return Set.copyOf(dates);
        }
    }

    /** A roster of named contacts, with an optional time zone, calendar, rotation and overrides. */
    record Roster(String name, List<Contact> contacts, ZoneId timeZone, UUID calendarId,
                  Rotation rotation, List<RosterOverride> overrides) {
        /**
         * A roster with no time zone, calendar or rotation, and no overrides.
         */
        Roster(String name, List<Contact> contacts) { this(name, contacts, null, null, null, List.of()); }
    }

    /** One pipeline stage: reach a roster after the wait. */
    record Stage(UUID rosterId, int delaySeconds) {}

    /**
     * A pipeline of stages or of blocks; a pipeline of blocks carries its runnable body
     * in graph. minPriority, pathPrefix and assignedOnly bind either shape.
     */
    record Pipeline(String name, boolean enabled, UUID profileId, AlarmPriority minPriority,
                    String pathPrefix, List<Stage> stages, boolean assignedOnly,
                    PipelineGraph graph) {
        Pipeline(String name, boolean enabled, UUID profileId, AlarmPriority minPriority,
                 String pathPrefix, List<Stage> stages, boolean assignedOnly) {
            // A stage pipeline: graph is null, so isGraph() is false and runnable() builds the
            // graph from the stages.
            this(name, enabled, profileId, minPriority, pathPrefix, stages, assignedOnly, null);
        }

        boolean matches(AlarmStatus status) {
            return matches(status.priority(), status.sourcePath());
        }

        boolean matches(AlarmPriority priority, String sourcePath) {
            // Compares by the declaration order of AlarmPriority: an alarm whose priority is
            // declared before minPriority is skipped.
            if (priority.ordinal() < minPriority.ordinal()) return false;
            // A null or empty prefix matches every source path.
            if (pathPrefix == null || pathPrefix.isEmpty()) return true;
            // Matches the prefix itself or anything below it on a '/' boundary. "plant/line1"
            // matches "plant/line1" and "plant/line1/pump" but not "plant/line10". A prefix with a
            // trailing slash, "plant/", matches "plant/x" but not "plant".
            return sourcePath.equals(pathPrefix)
                    || sourcePath.startsWith(pathPrefix.endsWith("/") ? pathPrefix : pathPrefix + "/");
        }

        boolean isGraph() { return graph != null; }

        /** The pipeline as the executor runs it; a stage list is the same pipeline. */
        PipelineGraph runnable() { return graph != null ? graph : PipelineGraph.ofStages(stages); }

        /** The rosters the pipeline reaches. */
        Set<UUID> rosters() {
            // A graph answers for its own blocks. A stage list yields each stage's roster once, so
            // two stages on one roster give a single id.
            if (graph != null) return graph.rosters();
            Set<UUID> ids = new HashSet<>();
            for (Stage stage : stages) ids.add(stage.rosterId());
            return ids;
        }
    }

    /**
     * formatted() replaces each %1$s with LOCAL_DATE_TIME, so any literal percent sign added to
     * this text must be written as %%. The rule that a contact needs an email or a phone sits only
     * in a description here; roster() enforces it.
     */
    static final String ROSTER_SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"Alarm notification roster",\
            "type":"object","additionalProperties":false,"required":["name","contacts"],"properties":{\
            "name":{"type":"string","minLength":1,"maxLength":256},\
            "contacts":{"type":"array","maxItems":100,"items":{"type":"object",\
            "additionalProperties":false,"required":["name"],\
            "description":"At least one of email and phone","properties":{\
            "name":{"type":"string","minLength":1,"maxLength":256},\
            "email":{"type":"string","format":"email"},\
            "phone":{"type":"string","pattern":"^\\\\+[1-9][0-9]{6,14}$","description":"E.164"},\
            "channels":{"type":"array","maxItems":4,"uniqueItems":true,\
            "description":"Channels in order of preference, for NOTIFY blocks that notify by contact preference",\
            "items":{"enum":["EMAIL","SMS","VOICE","WEBHOOK"]}},\
            "onCall":{"type":"array","maxItems":14,\
            "description":"No windows means always on call",\
            "items":{"type":"object",\
            "additionalProperties":false,"required":["days","from","to"],"properties":{\
            "days":{"type":"array","items":{"enum":["MON","TUE","WED","THU","FRI","SAT","SUN"]}},\
            "from":{"type":"string","pattern":"^[0-2][0-9]:[0-5][0-9]$"},\
            "to":{"type":"string","pattern":"^[0-2][0-9]:[0-5][0-9]$"},\
            "holidays":{"enum":["INCLUDE","EXCLUDE","ONLY"],"default":"INCLUDE"}}}}}}},\
            "timeZone":{"type":"string","maxLength":64,\
            "description":"IANA time zone; default the gateway's"},\
            "calendarId":{"type":"string","format":"uuid"},\
            "rotation":{"type":"object","additionalProperties":false,\
            "required":["members","start","shiftHours"],"properties":{\
            "members":{"type":"array","minItems":1,"maxItems":100,\
            "uniqueItems":true,"items":{"type":"string","minLength":1,"maxLength":256}},\
            "start":{"type":"string","pattern":"%1$s"},\
            "shiftHours":{"type":"integer","minimum":1,"maximum":336},\
            "onCallCount":{"type":"integer","minimum":1,"maximum":100,"default":1,\
            "description":"Members on call at once in each shift"}}},\
            "overrides":{"type":"array","maxItems":100,"items":{"type":"object",\
            "additionalProperties":false,"required":["from","to","contacts"],"properties":{\
            "from":{"type":"string","pattern":"%1$s"},\
            "to":{"type":"string","pattern":"%1$s"},\
            "contacts":{"type":"array","maxItems":100,"items":{"type":"string","minLength":1,"maxLength":256}},\
            "mode":{"enum":["REPLACE","ADD"],"default":"REPLACE"}}}}}}""".formatted(LOCAL_DATE_TIME);
    /**
     * The date pattern only fixes the shape. date() also rejects impossible dates such as the
     * thirtieth of February, and calendar() rejects a date listed twice.
     */
    static final String CALENDAR_SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"Holiday calendar",\
            "type":"object","additionalProperties":false,"required":["name"],\
            "properties":{"name":{"type":"string","minLength":1,"maxLength":256},\
            "holidays":{"type":"array","maxItems":400,"items":{"type":"object",\
            "additionalProperties":false,"required":["date","name"],"properties":{\
            "date":{"type":"string","pattern":"^[0-9]{4}-[0-9]{2}-[0-9]{2}$"},\
            "name":{"type":"string","minLength":1,"maxLength":256}}}}}}""";
    /**
     * Block fields are described here but parsed by PipelineGraph.parse. pipeline() itself checks
     * only the envelope, the rule of stages or blocks, and the stage list.
     */
    static final String PIPELINE_SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"Alarm notification pipeline",\
            "type":"object","additionalProperties":false,"required":["name"],\
            "description":"Exactly one of stages and blocks; profileId is required unless every NOTIFY block names its own","properties":{\
            "name":{"type":"string","minLength":1,"maxLength":256},\
            "enabled":{"type":"boolean","default":true},\
            "profileId":{"type":"string","format":"uuid"},\
            "minPriority":{"enum":["DIAGNOSTIC","LOW","MEDIUM","HIGH","CRITICAL"],"default":"LOW"},\
            "pathPrefix":{"type":"string","maxLength":1024},\
            "assignedOnly":{"type":"boolean","default":false,\
            "description":"Only alarms that name this pipeline in pipelineIds"},\
            "stages":{"type":"array","minItems":1,"maxItems":5,"items":{"type":"object",\
            "additionalProperties":false,"required":["rosterId"],"properties":{\
            "rosterId":{"type":"string","format":"uuid"},\
            "delaySeconds":{"type":"integer","minimum":0,"maximum":604800,"default":0}}}},\
            "start":{"type":"string","pattern":"^[A-Za-z0-9_.-]{1,64}$",\
            "description":"The first block; default the first in the list"},\
            "dropout":{"type":"object","additionalProperties":false,\
            "properties":{"acknowledged":{"type":"boolean","default":true},\
            "cleared":{"type":"boolean","default":false},\
            "shelved":{"type":"boolean","default":true}}},\
            "blocks":{"type":"array","minItems":1,"maxItems":64,"items":{"type":"object",\
            "required":["id","type"],"properties":{\
            "id":{"type":"string","pattern":"^[A-Za-z0-9_.-]{1,64}$"},\
            "type":{"enum":["NOTIFY","DELAY","SPLIT","SWITCH","CONDITION","SET","JUMP","SCRIPT"]},\
            "rosterId":{"type":"string","format":"uuid","description":"NOTIFY"},\
            "profileId":{"type":"string","format":"uuid","description":"NOTIFY: default the pipeline's"},\
            "profiles":{"type":"object","additionalProperties":false,\
            "description":"NOTIFY: notify each contact by their channel preference through the profile named per channel",\
            "properties":{"EMAIL":{"type":"string","format":"uuid"},\
            "SMS":{"type":"string","format":"uuid"},\
            "VOICE":{"type":"string","format":"uuid"},\
            "WEBHOOK":{"type":"string","format":"uuid"}}},\
            "seconds":{"type":"integer","minimum":1,"maximum":604800,"description":"DELAY"},\
            "next":{"description":"The next block id; SPLIT: 2 to 8 block ids",\
            "oneOf":[{"type":"string"},{"type":"array","minItems":2,"maxItems":8,\
            "items":{"type":"string"}}]},\
            "expression":{"type":"string","maxLength":4096,\
            "description":"SWITCH, CONDITION, SET"},\
            "cases":{"type":"array","maxItems":32,"items":{"type":"object",\
            "additionalProperties":false,"required":["value","next"],"properties":{\
            "value":{"type":["number","string","boolean"]},"next":{"type":"string"}}}},\
            "otherwise":{"type":"string","description":"SWITCH"},\
            "then":{"type":"string","description":"CONDITION"},\
            "else":{"type":"string","description":"CONDITION"},\
            "property":{"type":"string","pattern":"^[A-Za-z_][A-Za-z0-9_]{0,63}$","description":"SET"},\
            "pipelineId":{"type":"string","format":"uuid","description":"JUMP"},\
            "scriptId":{"type":"string","format":"uuid","description":"SCRIPT: a LIBRARY script"},\
            "function":{"type":"string","maxLength":128,"description":"SCRIPT"}}}}}}""";

    /**
     * Limit, in characters, on an external profile's rendered settings JSON: 16 * 1024 = 16384.
     */
    static final int MAX_SETTINGS = 16 * 1024;

    /**
     * Port used when an EMAIL body gives none; it is also left on profiles of other channels,
     * which may not set port.
     */
    static final int SMTP_PORT = 587;

    /** Parses a channel profile body into a resolved profile, refusing foreign fields. */
    static Profile profile(String body) {
        // Passes the DEVELOPMENT flag as allowHttp and no registry, so a body that names an
        // external kind is refused by external().
        return profile(body, DEVELOPMENT);
    }

    static Profile profile(String body, boolean allowHttp) {
        // With no registry, any external kind is refused.
        return profile(body, allowHttp, null);
    }

    /** Parses a profile, validating an extension channel's settings with the registry. */
    static Profile profile(String body, boolean allowHttp, ChannelRegistry registry) {
        // With requireKind true, registry.validate always runs for an external kind and decides
        // whether the kind is acceptable.
        return profile(body, allowHttp, registry, true);
    }

    static Profile profile(String body, boolean allowHttp, ChannelRegistry registry, boolean requireKind) {
        // integer() expects numbers from this map as BigDecimal, and nested objects and arrays as
        // maps and lists.
        Map<String, Object> json = Json.object(body);
        // The channel field alone decides the family: an EXTERNAL profile names a
        // registered channel kind (contains '/'), a built-in names its enum value.
        String kind = text(json, "channel", false, 160);
        if (kind != null && kind.contains("/"))
            return external(json, kind, allowHttp, registry, requireKind);
        // The allowed set is checked before the channel rules, so an unknown key is reported
        // before a misplaced one.
        fields(json, "profile", "name", "enabled", "channel",
                "host", "port", "security", "username", "passwordSecretId", "from",
                "linkBaseUrl", "timeoutMs", "linkTtlHours",
                "url", "secretId",
                "provider", "baseUrl", "accountSid", "authTokenSecretId", "fromNumber", "callbackBaseUrl",
                "templates", "http");
        // An absent channel means EMAIL.
        Channel channel = channel(json);
        boolean email = channel == Channel.EMAIL;
        // refuse() tests containsKey, so a field of another channel is rejected even when its
        // value is null.
        if (!email) refuse(json, channel, "host", "port", "security", "username", "from");
        if (!email) refuse(json, channel, "passwordSecretId");
        if (channel != Channel.WEBHOOK) refuse(json, channel, "url", "secretId");
        boolean phone = channel == Channel.SMS || channel == Channel.VOICE;
        if (!phone) refuse(json, channel, "provider", "baseUrl", "accountSid",
                "authTokenSecretId", "fromNumber", "callbackBaseUrl");
        // Compares the raw value, so provider must be exactly the string "HTTP". Any other value
        // takes the provider path, where provider() validates it.
        boolean httpSms = phone && "HTTP".equals(json.get("provider"));
        if (httpSms && channel == Channel.VOICE)
            throw Json.invalid("provider HTTP is for SMS; voice calls use the TWILIO provider");
        // An HTTP SMS profile carries its provider settings inside the http object, so the
        // top-level provider fields are refused; every other profile must leave http out.
        if (httpSms)
            refuse(json, channel, "baseUrl", "accountSid", "authTokenSecretId", "fromNumber", "callbackBaseUrl");
        else if (json.get("http") != null)
            throw Json.invalid("http is for an SMS profile with provider HTTP");
        // HttpSms.settings validates the http object, and its secret ids become the profile's
        // externalSecrets below.
        HttpSms.Settings http = httpSms ? HttpSms.settings(json.get("http"), allowHttp) : null;

        // host and from are required only for EMAIL; other channels leave them null.
        String host = email ? smtpHost(json) : null;
        String from = email ? sender(json) : null;
        // username is read for every channel, but refuse() has already rejected it outside EMAIL;
        // an empty string is stored as null.
        String username = text(json, "username", false, 256);
        // Keeps the transport fields as given in the body, to be rendered below into settingsJson;
        // http is included when present.
        Map<String, Object> settings = new LinkedHashMap<>();
        for (String key : SETTINGS_KEYS)
            if (json.get(key) != null) settings.put(key, json.get(key));
        // Settings that do not apply keep their defaults: non-EMAIL profiles get port 587 and
        // STARTTLS, because refuse() made those keys absent. webhook() and provider() run only for
        // their channels, and kind is the built-in prefixed kind.
        return new Profile(
                name(json), bool(json, "enabled", true), channel,
                host, integer(json, "port", SMTP_PORT, 1, 65535), security(json),
                username == null || username.isEmpty() ? null : username,
                uuid(json, "passwordSecretId", false),
                from,
                baseAddress(json, "linkBaseUrl", true), integer(json, "timeoutMs", 10_000, 1_000, 120_000),
                integer(json, "linkTtlHours", 24, 1, 168),
                channel == Channel.WEBHOOK ? webhook(json, allowHttp) : null,
                phone && !httpSms ? provider(json, allowHttp) : null,
                templates(json), channel.kind(), render(settings), http == null ? Set.of() : http.secrets(), allowHttp);
    }

    /** A profile of an extension kind: kind, opaque settings, and the shared envelope. */
    private static Profile external(Map<String, Object> json, String kind,
                                    boolean allowHttp, ChannelRegistry registry, boolean requireKind) {
        // An external profile allows only the shared envelope and an opaque settings object; SMTP,
        // webhook and provider fields count as unknown here.
        fields(json, "profile", "name", "enabled", "channel", "settings",
                "linkBaseUrl", "timeoutMs", "linkTtlHours", "templates");
        // A '/' alone is not enough: the whole kind must match the SDK's KIND_PATTERN.
        if (!NotificationChannelType.KIND_PATTERN.matcher(kind).matches())
            throw Json.invalid("channel must be EMAIL, WEBHOOK, SMS, VOICE or a registered kind");
        if (kind.startsWith("com.rennerio.scadaops/"))
            throw Json.invalid("channel names a built-in channel by its enum name (EMAIL, WEBHOOK, ...)");
        // Absent settings become an empty object, which renders as {}.
        Object settings = json.getOrDefault("settings", Map.of());
        if (!(settings instanceof Map)) throw Json.invalid("settings is an object");
        String settingsJson = render(settings);
        // The size is measured on the re-rendered text, not on the request body, so whitespace in
        // the body does not count.
        if (settingsJson.length() > MAX_SETTINGS)
            throw Json.invalid("settings is larger than " + MAX_SETTINGS + " characters");
        // name, timeoutMs and linkTtlHours are checked before the registry, so their errors come
        // first and the registry receives parsed values.
        String name = name(json);
        int timeoutMs = integer(json, "timeoutMs", 10_000, 1_000, 120_000);
        int ttl = integer(json, "linkTtlHours", 24, 1, 168);
        // With no registry nothing can check the settings, so the profile is refused rather than
        // stored unchecked.
        if (registry == null)
            throw Json.invalid("The channel kind " + kind + " cannot be validated here");
        // Without requireKind a profile may name a kind that is not registered yet;
        // its settings then go unvalidated and it reads no secrets.
        Set<UUID> secrets = !requireKind && registry.type(kind) == null ? Set.of()
                : registry.validate(kind, settingsJson, name, timeoutMs, ttl, allowHttp);
        // The SMTP fields hold fixed placeholders (port 25, Security NONE), and webhook and
        // provider stay null; kind and settingsJson carry the channel's configuration.
        return new Profile(name, bool(json, "enabled", true), Channel.EXTERNAL,
                null, 25, Security.NONE, null, null, null,
                baseAddress(json, "linkBaseUrl", true), timeoutMs, ttl,
                null, null, templates(json), kind, settingsJson, secrets, allowHttp);
    }

    /** Renders a parsed JSON value back to JSON; keys in map order. */
    static String render(Object value) {
        // Produces compact JSON with no whitespace; for example, a list holding true and 1 becomes
        // [true,1].
        StringBuilder out = new StringBuilder();
        render(out, value);
        return out.toString();
    }

    private static void render(StringBuilder out, Object value) {
        // null becomes the JSON literal and strings go through Json.quote. BigDecimal uses
        // toPlainString, so 1E+3 is written 1000 rather than in exponent form. Any type not
        // handled here is written as its quoted String.valueOf.
        if (value == null) out.append("null");
        else if (value instanceof String text) out.append(Json.quote(text));
        else if (value instanceof BigDecimal decimal) out.append(decimal.toPlainString());
        else if (value instanceof Number numeric) out.append(numeric);
        else if (value instanceof Boolean flag) out.append(flag);
        else if (value instanceof List<?> items) {
            out.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) out.append(',');
                render(out, items.get(i));
            }
            out.append(']');
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            // Entries are written in the map's iteration order, with each key passed through
            // String.valueOf and quoted.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(Json.quote(String.valueOf(entry.getKey()))).append(':');
                render(out, entry.getValue());
            }
            out.append('}');
        } else {
            out.append(Json.quote(String.valueOf(value)));
        }
    }

    private static Channel channel(Map<String, Object> json) {
        // Reads the same key that profile() branched on; only values without a '/' reach this
        // point.
        String value = text(json, "channel", false, 160);
        if (value == null) return Channel.EMAIL;
        try {
            // valueOf is case-sensitive, so "email" is refused. "EXTERNAL" is turned into the same
            // failure, because an external profile names its kind instead.
            Channel channel = Channel.valueOf(value);
            if (channel == Channel.EXTERNAL) throw new IllegalArgumentException();
            return channel;
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("channel must be EMAIL, WEBHOOK, SMS, VOICE or a registered kind");
        }
    }

    private static void refuse(Map<String, Object> json, Channel channel, String... keys) {
        // Fails on the first listed key that is present, naming both the key and the channel.
        for (String key : keys)
            if (json.containsKey(key))
                throw Json.invalid("Field " + key + " does not apply to the " + channel + " channel");
    }

    /** The SMTP host: not blank and without line breaks. */
    static String smtpHost(Map<String, Object> json) {
        // A blank host such as "  " passes text() and is caught here; line breaks are refused so
        // the host stays a single line.
        String host = text(json, "host", true, 253);
        if (host.isBlank() || host.contains("\n") || host.contains("\r"))
            throw Json.invalid("Invalid SMTP host");
        return host;
    }

    static String sender(Map<String, Object> json) {
        // 320 characters is more than EMAIL can match (64 + 1 + 253 = 318), so the pattern decides
        // the real bound.
        String from = text(json, "from", true, 320);
        if (!EMAIL.matcher(from).matches()) throw Json.invalid("from must be an e-mail address");
        return from;
    }

    static Security security(Map<String, Object> json) {
        try {
            String value = text(json, "security", false, 16);
            // An absent value means STARTTLS.
            return value == null ? Security.STARTTLS : Security.valueOf(value);
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("security must be NONE, STARTTLS or TLS");
        }
    }

    /** An http(s) address without query or fragment; returns it with any trailing slash dropped. */
    private static String baseAddress(Map<String, Object> json, String key, boolean allowHttp) {
        String value = text(json, key, false, 512);
        if (value == null || value.isEmpty()) return null;
        if (!value.matches("https?://[^\\s/?#]+(/[^\\s?#]*)?"))
            throw Json.invalid(key + " must be an http(s) address without a query");
        // The https check is kept apart from the shape check so that an http address gets its own
        // message.
        if (!allowHttp && !value.startsWith("https://"))
            throw Json.invalid(key + " must be an https address");
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    static WebhookSettings webhook(Map<String, Object> json, boolean allowHttp) {
        // Unlike baseAddress, the path may carry a query such as ?id=7, but a fragment is refused;
        // the url is kept as given, trailing slash included.
        String url = text(json, "url", true, 2048);
        if (!url.matches("https?://[^\\s/?#]+(/[^\\s#]*)?"))
            throw Json.invalid("url must be an http(s) address");
        if (!allowHttp && !url.startsWith("https://"))
            throw Json.invalid("url must be an https address (http only on a development gateway)");
        return new WebhookSettings(url, uuid(json, "secretId", true));
    }

    static ProviderSettings provider(Map<String, Object> json, boolean allowHttp) {
        // An absent provider means the default provider; any value other than TWILIO or HTTP is
        // refused.
        String provider = text(json, "provider", false, 16);
        if (provider != null && !provider.equals("TWILIO") && !provider.equals("HTTP"))
            throw Json.invalid("provider must be TWILIO or HTTP");
        // baseUrl respects allowHttp; when it is absent, the settings below use the default
        // address.
        String base = baseAddress(json, "baseUrl", allowHttp);
        // The 34-character limit equals "AC" plus 32 characters, so an overlong value fails in
        // text() before the pattern runs.
        String sid = text(json, "accountSid", true, 34);
        if (!ACCOUNT_SID.matcher(sid).matches())
            throw Json.invalid("accountSid must be AC followed by 32 letters or digits");
        // 16 characters is the '+' plus the 15 digits that PHONE allows.
        String from = text(json, "fromNumber", true, 16);
        if (!PHONE.matcher(from).matches())
            throw Json.invalid("fromNumber must be an E.164 number");
        // callbackBaseUrl is required: an absent or empty value fails here.
        String callbacks = baseAddress(json, "callbackBaseUrl", true);
        if (callbacks == null) throw Json.invalid("Field callbackBaseUrl required");
        return new ProviderSettings(base == null ? "https://api.twilio.com" : base, sid,
                uuid(json, "authTokenSecretId", true), from, callbacks);
    }

    private static Templates templates(Map<String, Object> json) {
        Object value = json.get("templates");
        // No templates key gives the shared NONE instance.
        if (value == null) return Templates.NONE;
        if (!(value instanceof Map<?, ?> raw)) throw Json.invalid("templates is an object");
        @SuppressWarnings("unchecked") Map<String, Object> t = (Map<String, Object>) raw;
        // Only subject and text are allowed inside templates.
        fields(t, "template", "subject", "text");
        String subject = text(t, "subject", false, 256);
        String text = text(t, "text", false, 4096);
        // MessageTemplates.validate runs on the raw values, which may be null or empty, before
        // empty strings are turned into null below.
        MessageTemplates.validate(subject, "subject");
        MessageTemplates.validate(text, "text");
        return new Templates(
                subject == null || subject.isEmpty() ? null : subject,
                text == null || text.isEmpty() ? null : text);
    }

    /** The e-mail address when present and well formed. */
    private static String contactEmail(Map<String, Object> c) {
        String email = text(c, "email", false, 320);
        // An empty string counts as absent; an address that is given must match EMAIL.
        if (email == null || email.isEmpty()) return null;
        if (!EMAIL.matcher(email).matches())
            throw Json.invalid("Invalid e-mail address " + email);
        return email;
    }

    private static String contactPhone(Map<String, Object> c) {
        String phone = text(c, "phone", false, 16);
        // An empty string counts as absent; a given phone must match PHONE, which the 16-character
        // limit already fits.
        if (phone == null || phone.isEmpty()) return null;
        if (!PHONE.matcher(phone).matches())
            throw Json.invalid("Phones are E.164 numbers such as +15551234567");
        return phone;
    }

    static Roster roster(String body) {
        Map<String, Object> json = Json.object(body);
        fields(json, "roster", "name", "contacts",
                "timeZone", "calendarId", "rotation", "overrides");
        List<Contact> contacts = new ArrayList<>();
        // At most 100 contacts; each must be an object holding only the listed fields.
        for (Object item : list(json, "contacts", true, MAX_CONTACTS)) {
            if (!(item instanceof Map<?, ?> raw)) throw Json.invalid("Each contact is an object");
            @SuppressWarnings("unchecked") Map<String, Object> c = (Map<String, Object>) raw;
            fields(c, "contact", "name", "email", "phone", "onCall", "channels");
            String email = contactEmail(c);
            String phone = contactPhone(c);
            // Checked after both values are validated: a contact must be reachable by email, by
            // phone, or by both.
            if (email == null && phone == null)
                throw Json.invalid("A contact needs an e-mail address or a phone");
            List<Window> windows = new ArrayList<>();
            // At most 14 windows; none means always on call.
            for (Object w : list(c, "onCall", false, MAX_WINDOWS)) windows.add(window(w));
            // The windows are frozen with List.copyOf, so the record cannot change after parsing.
            contacts.add(new Contact(name(c), email, phone, List.copyOf(windows), preference(c)));
        }
        // rosterOf needs the complete contact list first, because rotation members and override
        // contacts must name these contacts.
        return rosterOf(json, name(json), List.copyOf(contacts));
    }

    /** The roster with its time zone, calendar, rotation and overrides; these name its contacts. */
    private static Roster rosterOf(Map<String, Object> json, String name, List<Contact> contacts) {
        // The names that rotation() and overrides() check against; duplicate contact names
        // collapse into one entry.
        Set<String> names = new HashSet<>();
        for (Contact contact : contacts) names.add(contact.name());
        // timeZone, calendarId, rotation and overrides are all optional; calendarId is only parsed
        // as a UUID, not looked up.
        return new Roster(name, contacts, zone(text(json, "timeZone", false, 64)),
                uuid(json, "calendarId", false), rotation(json.get("rotation"), names),
                overrides(list(json, "overrides", false, MAX_OVERRIDES), names));
    }

    static Calendar calendar(String body) {
        Map<String, Object> json = Json.object(body);
        fields(json, "calendar", "name", "holidays");
        List<Holiday> holidays = new ArrayList<>();
        Set<LocalDate> seen = new HashSet<>();
        // Up to 400 holidays; the seen set refuses a date listed twice, whatever the names.
        for (Object item : list(json, "holidays", false, MAX_HOLIDAYS)) {
            Map<String, Object> h = object(item, "holiday");
            fields(h, "holiday", "date", "name");
            LocalDate date = date(text(h, "date", true, 10));
            if (!seen.add(date)) throw Json.invalid("Holiday " + date + " is listed twice");
            holidays.add(new Holiday(date, name(h)));
        }
        // Sorting puts the stored calendar in date order, whatever order the body used.
        holidays.sort(Comparator.comparing(Holiday::date));
        return new Calendar(name(json), List.copyOf(holidays));
    }

    /** The time zone when present; it must be a known IANA zone. */
    private static ZoneId zone(String text) {
        // Only region IDs known to the JVM are accepted, so a fixed offset such as "+02:00", which
        // ZoneId.of would parse, is refused here.
        if (text == null || text.isEmpty()) return null;
        if (!ZoneId.getAvailableZoneIds().contains(text))
            throw Json.invalid("timeZone must be an IANA time zone such as Europe/London");
        return ZoneId.of(text);
    }

    /** The channels a contact lists in order of preference, each at most once. */
    private static List<Channel> preference(Map<String, Object> c) {
        List<Channel> channels = new ArrayList<>();
        // At most four items, one per channel that can be preferred; a fifth item would have to be
        // a repeat or an unknown name anyway.
        for (Object item : list(c, "channels", false, PREFERRED_CHANNELS.size())) {
            Channel channel = preferredChannel(item);
            if (channels.contains(channel))
                throw Json.invalid("A contact lists the channel " + channel + " once");
            channels.add(channel);
        }
        return List.copyOf(channels);
    }

    /** The channels a contact may list as preferences. */
    static final List<Channel> PREFERRED_CHANNELS = List.of(
            Channel.EMAIL, Channel.SMS, Channel.VOICE, Channel.WEBHOOK);

    static Channel preferredChannel(Object item) {
        // Matching is exact and case-sensitive against the four names; EXTERNAL and items that are
        // not strings are refused.
        if (item instanceof String text)
            for (Channel channel : PREFERRED_CHANNELS)
                if (channel.name().equals(text)) return channel;
        throw Json.invalid("Preferred channels are EMAIL, SMS, VOICE or WEBHOOK");
    }

    private static Rotation rotation(Object value, Set<String> contactNames) {
        // An absent rotation gives null, a roster without one.
        if (value == null) return null;
        Map<String, Object> r = object(value, "rotation");
        fields(r, "rotation", "members", "start", "shiftHours", "onCallCount");
        // Members must be strings that name contacts of this roster; the list is required and may
        // hold up to 100.
        List<String> members = names(list(r, "members", true, 100), contactNames, "rotation");
        if (members.isEmpty()) throw Json.invalid("A rotation needs at least one member");
        if (new HashSet<>(members).size() != members.size())
            throw Json.invalid("A rotation lists each member once");
        LocalDateTime start = localDateTime(text(r, "start", true, 19), "rotation start");
        // This check is needed because integer() returns its fallback without a range check:
        // without it, an absent shiftHours would yield 0, outside the range of 1 to 336.
        if (r.get("shiftHours") == null) throw Json.invalid("Field shiftHours required");
        int shiftHours = integer(r, "shiftHours", 0, 1, MAX_SHIFT_HOURS);
        int onCallCount = integer(r, "onCallCount", 1, 1, 100);
        // For example, three members with onCallCount 4 are refused, while an onCallCount equal to
        // the member count is allowed.
        if (onCallCount > members.size())
            throw Json.invalid("A rotation cannot put more members on call than it has");
        return new Rotation(members, start, shiftHours, onCallCount);
    }

    private static List<RosterOverride> overrides(List<?> items, Set<String> contactNames) {
        List<RosterOverride> overrides = new ArrayList<>();
        // Overrides keep the order of the body.
        for (Object item : items) overrides.add(override(item, contactNames));
        return List.copyOf(overrides);
    }

    private static RosterOverride override(Object item, Set<String> contactNames) {
        Map<String, Object> o = object(item, "override");
        fields(o, "override", "from", "to", "contacts", "mode");
        LocalDateTime from = localDateTime(text(o, "from", true, 19), "override from");
        LocalDateTime to = localDateTime(text(o, "to", true, 19), "override to");
        // to must be strictly after from, so equal times, an empty interval, are refused.
        if (!to.isAfter(from)) throw Json.invalid("An override must end after it starts");
        List<String> contacts = names(list(o, "contacts", true, 100), contactNames, "override");
        // An absent mode means REPLACE.
        OverrideMode mode = overrideMode(text(o, "mode", false, 8));
        if (mode == OverrideMode.ADD && contacts.isEmpty())
            throw Json.invalid("An ADD override needs at least one contact");
        return new RosterOverride(from, to, contacts, mode);
    }

    private static OverrideMode overrideMode(String value) {
        if (value == null) return OverrideMode.REPLACE;
        try {
            return OverrideMode.valueOf(value);
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("Override mode must be REPLACE or ADD");
        }
    }

    private static List<String> names(List<?> items, Set<String> contactNames, String what) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            // Each item must be a string already in contactNames, and the message names the
            // offending item; order is kept and repeats are not refused.
            if (!(item instanceof String name) || !contactNames.contains(name))
                throw Json.invalid("The " + what + " names " + item + ", who is not a contact of the roster");
            names.add(name);
        }
        return List.copyOf(names);
    }

    private static LocalDateTime localDateTime(String text, String what) {
        try {
            // The regex fixes the shape YYYY-MM-DDTHH:MM with optional seconds. A mismatch is
            // thrown as DateTimeParseException so both failures share one message.
            // LocalDateTime.parse then rejects impossible values such as a thirtieth of February
            // or an hour of 24.
            if (!text.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(:\\d\\d)?"))
                throw new DateTimeParseException("", text, 0);
            return LocalDateTime.parse(text);
        } catch (DateTimeParseException failure) {
            throw Json.invalid("The " + what + " must be a local date and time YYYY-MM-DDTHH:MM");
        }
    }

    private static LocalDate date(String text) {
        try {
            // Same two-step check as localDateTime: the regex fixes the shape, and LocalDate.parse
            // rejects impossible calendar days.
            if (!text.matches("\\d{4}-\\d\\d-\\d\\d"))
                throw new DateTimeParseException("", text, 0);
            return LocalDate.parse(text);
        } catch (DateTimeParseException failure) {
            throw Json.invalid("Holiday dates are YYYY-MM-DD");
        }
    }

    static Map<String, Object> object(Object item, String what) {
        // The cast is unchecked, and the map is returned as given, not copied.
        if (item instanceof Map<?, ?> raw) {
            @SuppressWarnings("unchecked") Map<String, Object> object = (Map<String, Object>) raw;
            return object;
        }
        throw Json.invalid("Each " + what + " is an object");
    }

    static Pipeline pipeline(String body) {
        // Uses the default condition compiler for the expressions in blocks.
        return pipeline(body, Condition.Compiler.DEFAULT);
    }

    static Pipeline pipeline(String body, Condition.Compiler compiler) {
        Map<String, Object> json = Json.object(body);
        fields(json, "pipeline", "name", "enabled", "profileId",
                "minPriority", "pathPrefix", "stages", "assignedOnly", "blocks", "start", "dropout");
        // blocks counts as given when its key is present, even with a null value.
        boolean graph = json.containsKey("blocks");
        // Equal flags mean both or neither was given, and either case is refused.
        if (graph == json.containsKey("stages"))
            throw Json.invalid("A pipeline has either stages or blocks");
        // start and dropout are read by PipelineGraph.parse, so a stage pipeline must not carry
        // them.
        if (!graph && (json.containsKey("start") || json.containsKey("dropout")))
            throw Json.invalid("start and dropout belong to pipelines of blocks");
        AlarmPriority min;
        try {
            String value = text(json, "minPriority", false, 16);
            // An absent minPriority means LOW; the names are case-sensitive.
            min = value == null ? AlarmPriority.LOW : AlarmPriority.valueOf(value);
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("Unknown minPriority");
        }
        List<Stage> stages = graph ? List.of() : stages(json);
        String prefix = text(json, "pathPrefix", false, 1024);
        // A stage pipeline requires profileId. A block pipeline may omit it, which is checked
        // below once its blocks are known.
        UUID profileId = uuid(json, "profileId", !graph);
        PipelineGraph blocks = graph ? PipelineGraph.parse(json, compiler) : null;
        // needsDefaultProfile reports a NOTIFY block that names no profile of its own, which then
        // needs the pipeline's profile.
        if (profileId == null && blocks != null && blocks.needsDefaultProfile())
            throw Json.invalid("profileId is required when a NOTIFY block names no profile");
        // A blank pathPrefix is stored as null and matches everything; otherwise surrounding
        // whitespace is stripped, so " plant " becomes "plant".
        return new Pipeline(name(json), bool(json, "enabled", true), profileId,
                min, prefix == null || prefix.isBlank() ? null : prefix.strip(),
                stages, bool(json, "assignedOnly", false), blocks);
    }

    private static List<Stage> stages(Map<String, Object> json) {
        List<Stage> stages = new ArrayList<>();
        // previous starts at -1, so any first delay from 0 passes. Each later delay must be at
        // least the one before: 0, 300, 300 passes, while 600 then 300 fails.
        int previous = -1;
        for (Object item : list(json, "stages", true, MAX_STAGES)) {
            if (!(item instanceof Map<?, ?> raw)) throw Json.invalid("Each stage is an object");
            @SuppressWarnings("unchecked") Map<String, Object> s = (Map<String, Object>) raw;
            fields(s, "stage", "rosterId", "delaySeconds");
            // delaySeconds defaults to 0 and may be at most 604800, seven days.
            int delay = integer(s, "delaySeconds", 0, 0, MAX_DELAY_SECONDS);
            if (delay < previous) throw Json.invalid("Stage delays must not decrease");
            previous = delay;
            stages.add(new Stage(uuid(s, "rosterId", true), delay));
        }
        // list() returns an empty array as given, so a stage list of [] is refused here.
        if (stages.isEmpty()) throw Json.invalid("A pipeline needs at least one stage");
        return List.copyOf(stages);
    }

    private static Window window(Object item) {
        if (!(item instanceof Map<?, ?> raw)) throw Json.invalid("Each on-call window is an object");
        @SuppressWarnings("unchecked") Map<String, Object> w = (Map<String, Object>) raw;
        fields(w, "on-call window", "days", "from", "to", "holidays");
        // The EnumSet collapses repeated days, so ["MON","MON"] gives one day; the list itself may
        // hold up to 7 items.
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (Object d : list(w, "days", true, 7)) {
            if (!(d instanceof String text)) throw Json.invalid("Days are MON to SUN");
            days.add(day(text));
        }
        if (days.isEmpty()) throw Json.invalid("An on-call window needs at least one day");
        // from and to must be HH:MM. Nothing requires from to come before to, because a later from
        // makes a wrapping window.
        return new Window(Set.copyOf(days), time(text(w, "from", true, 5)), time(text(w, "to", true, 5)),
                holidayRule(text(w, "holidays", false, 8)));
    }

    private static HolidayRule holidayRule(String value) {
        // An absent rule means INCLUDE, so the calendar is ignored.
        if (value == null) return HolidayRule.INCLUDE;
        try {
            return HolidayRule.valueOf(value);
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("Window holidays must be INCLUDE, EXCLUDE or ONLY");
        }
    }

    private static DayOfWeek day(String text) {
        // Only the three-letter upper-case names are accepted; "Mon" or "MONDAY" fail.
        return switch (text) {
            case "MON" -> DayOfWeek.MONDAY;
            case "TUE" -> DayOfWeek.TUESDAY;
            case "WED" -> DayOfWeek.WEDNESDAY;
            case "THU" -> DayOfWeek.THURSDAY;
            case "FRI" -> DayOfWeek.FRIDAY;
            case "SAT" -> DayOfWeek.SATURDAY;
            case "SUN" -> DayOfWeek.SUNDAY;
            default -> throw Json.invalid("Days are MON to SUN");
        };
    }

    private static LocalTime time(String text) {
        try {
            // The regex requires two-digit hours and minutes. LocalTime.parse then rejects values
            // such as 24:00 or 29:00, which the schema pattern lets through.
            if (!text.matches("\\d\\d:\\d\\d"))
                throw new DateTimeParseException("", text, 0);
            return LocalTime.parse(text);
        } catch (DateTimeParseException failure) {
            throw Json.invalid("Times are HH:MM");
        }
    }

    /** Rejects fields outside the allowed set for the named object. */
    static void fields(Map<String, Object> json, String what, String... allowed) {
        // Checks only for unknown keys, reporting the first in the map's iteration order; required
        // keys are enforced by the readers.
        Set<String> known = Set.of(allowed);
        for (String key : json.keySet())
            if (!known.contains(key)) throw Json.invalid("Unknown " + what + " field " + key);
    }

    private static String name(Map<String, Object> json) {
        // The name is required, at most 256 characters and not blank; it is stored unstripped.
        String name = text(json, "name", true, 256);
        if (name.isBlank()) throw Json.invalid("Name required");
        return name;
    }

    static String text(Map<String, Object> json, String key, boolean required, int max) {
        // An absent key and a key mapped to null read the same. An empty string is returned as is,
        // and callers that treat it as absent check for it themselves.
        Object value = json.get(key);
        if (value == null) {
            if (required) throw Json.invalid("Field " + key + " required");
            return null;
        }
        if (!(value instanceof String text) || text.length() > max)
            throw Json.invalid("Field " + key + " must be a string of at most " + max + " characters");
        return text;
    }

    static boolean bool(Map<String, Object> json, String key, boolean fallback) {
        Object value = json.get(key);
        if (value == null) return fallback;
        if (value instanceof Boolean b) return b;
        throw Json.invalid("Field " + key + " must be a boolean");
    }

    static int integer(Map<String, Object> json, String key, int fallback, int min, int max) {
        Object value = json.get(key);
        // The fallback is returned without a range check, so callers must pass one inside min to
        // max or test for absence first.
        if (value == null) return fallback;
        int number;
        try {
            // Numbers must arrive as BigDecimal; a string or boolean raises ClassCastException.
            // intValueExact refuses fractions and values beyond int, such as 1.5 or 3000000000,
            // but accepts 10.0 as 10. An out-of-range value goes through the same catch to share
            // the message.
            number = ((BigDecimal) value).intValueExact();
            if (number < min || number > max) throw new ArithmeticException();
        } catch (ClassCastException | ArithmeticException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Field " + key + " must be an integer from " + min + " to " + max);
        }
        return number;
    }

    static UUID uuid(Map<String, Object> json, String key, boolean required) {
        // At most 36 characters, the length of the canonical form, before UUID.fromString parses
        // it.
        String text = text(json, key, required, 36);
        if (text == null) return null;
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("Field " + key + " must be a UUID");
        }
    }

    static List<?> list(Map<String, Object> json, String key, boolean required, int max) {
        // When the list is not required, an absent or null value gives an empty immutable list. A
        // present list is returned itself, not copied.
        Object value = json.get(key);
        if (value == null) {
            if (required) throw Json.invalid("Field " + key + " required");
            return List.of();
        }
        if (!(value instanceof List<?> items) || items.size() > max)
            throw Json.invalid("Field " + key + " must be a list of at most " + max + " items");
        return items;
    }
}
