/*
 * Turns a report record in JSON into an immutable ReportDef. The record ties together a named
 * query, a fixed parameter map, an optional schedule, a CSV or PDF format, an optional template
 * and exactly one delivery destination. parse reads the top-level fields and hands the nested
 * parts to schedule(), template() and destination(); destination() runs after the format is known,
 * because the default file names take the format's extension. Any IllegalArgumentException raised
 * while reading becomes an INVALID_CONFIGURATION Failure. SCHEMA repeats the rules as JSON Schema
 * with the schedule sub-schema spliced in, and schemaDigest derives a digest from that text.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Schedule;

import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A scheduled report: a named query run on its schedule with a fixed
 * parameter map, rendered as CSV or PDF, delivered to a file, an HTTP
 * endpoint or by email. Every setting is checked in parse().
 */
record ReportDef(
        UUID projectId,
        UUID queryId,
        String name,
        boolean enabled,
        Map<String, Object> params,
        Schedule schedule,
        Format format,
        Template template,
        Destination destination,
        String description) {

    /** The document format. */
    enum Format {
        CSV,
        PDF;

        /**
         * Gives the extension without a dot, "csv" or "pdf", which is appended to the default FILE
         * and EMAIL file names.
         */
        String extension() {
            return name().toLowerCase();
        }

        /**
         * Every format other than CSV is reported as PDF, and only the CSV type declares UTF-8.
         */
        String contentType() {
            return this == CSV ? "text/csv; charset=utf-8" : "application/pdf";
        }
    }

    /** One selected column and its optional label. */
    record Column(String name, String label) {
    }

    /**
     * Caps the template's columns list; the schema's maxItems 256 repeats this number, so the two
     * must change together.
     */
    static final int MAX_COLUMNS = 256;
    /**
     * Caps the EMAIL to list; the schema's maxItems 32 for to repeats this number.
     */
    static final int MAX_RECIPIENTS = 32;

    /** A report delivery destination: FILE writes the artifact to a
     *  gateway directory; HTTP sends it to an endpoint; EMAIL sends it
     *  via SMTP. */
    enum Kind {
        FILE,
        HTTP,
        EMAIL
    }

    /** The SMTP transport security: plain SMTP, STARTTLS, or implicit TLS. */
    enum Security {
        NONE,
        STARTTLS,
        TLS
    }

    /** Where and how a report is delivered; fields not used by the kind are null. */
    record Destination(Kind kind, String directory, String fileName, // FILE
            String url, String method, UUID bearerSecretId, // HTTP
            long timeoutMs, // HTTP / EMAIL
            Email email) { // EMAIL
    }

    /** SMTP account and message content for an EMAIL delivery; the password
     *  is a secret reference, never a literal. */
    record Email(String host, int port, Security security, String username, // null, anonymous
            UUID passwordSecretId, String from, List<String> to, String subject, String body) { // {name}{timestamp}
    }

    /**
     * Optional document formatting: a title, an optional subtitle, a
     * landscape flag, and the selected columns with optional labels;
     * an empty list selects every column.
     */
    record Template(String title, String subtitle, List<Column> columns, boolean landscape) {
        /**
         * Used when the report has no template: no title or subtitle, portrait, and an empty
         * columns list, which selects every column.
         */
        static final Template DEFAULT = new Template(null, null, List.of(), false);
    }

    /**
     * Reads the report fields and returns the record, or throws a Failure with
     * INVALID_CONFIGURATION.
     */
    static ReportDef parse(String json) {
        try {
            Json.Obj b = Json.Obj.parse("report", json);
            UUID projectId = b.uuid("projectId");
            UUID queryId = b.uuid("queryId");
            // Only the presence of queryId is checked here, not whether it names an existing
            // query.
            if (queryId == null) throw b.bad("queryId", "is required");
            String name = b.required("name", 128);
            boolean enabled = b.bool("enabled", true);
            Map<String, Object> params = new LinkedHashMap<>();
            Object rawParams = b.raw("params");
            if (rawParams != null) {
                // params must be a JSON object. Its keys are stringified and its values are copied
                // as given, without being checked against the query's declared parameters here.
                if (!(rawParams instanceof Map<?, ?> map))
                    throw b.bad("params", "must be an object");
                for (Map.Entry<?, ?> e : map.entrySet())
                    params.put(e.getKey().toString(), e.getValue());
            }
            // The schedule is read before format and destination. A null result leaves the report
            // runnable on demand only.
            Schedule every = schedule(b);
            Format format = b.enumeration("format", Format.class, Format.CSV);
            // template() treats a null reader as an absent template.
            Template template = template(b.object("template"));
            // Passing the format lets a FILE or EMAIL default name end in .csv or .pdf.
            Destination destination = destination(b.object("destination"), format);
            String description = b.string("description", null, 4096);
            b.done();
            // The params view is unmodifiable and keeps a null value, which binds SQL NULL over the
            // parameter's default.
            return new ReportDef(projectId, queryId, name, enabled,
                    Collections.unmodifiableMap(params), every, format, template, destination, description);
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.getMessage());
        }
    }

    /**
     * Reads the optional template; a null reader means no template and yields DEFAULT.
     */
    private static Template template(Json.Obj t) {
        if (t == null) return Template.DEFAULT;
        String title = t.string("title", null, 256);
        String subtitle = t.string("subtitle", null, 512);
        boolean landscape = t.bool("landscape", false);
        List<Column> columns = new ArrayList<>();
        Object raw = t.raw("columns");
        if (raw != null) {
            if (!(raw instanceof List<?> list)) throw t.bad("columns", "must be an array");
            // More than MAX_COLUMNS entries (256) is rejected before any entry is read.
            if (list.size() > MAX_COLUMNS) throw t.bad("columns", "has more than " + MAX_COLUMNS + " entries");
            for (int i = 0; i < list.size(); i++) {
                // Each column gets a reader labelled with its index under the template's path, so
                // errors name columns[i].
                Json.Obj c = new Json.Obj(t.where() + ".columns[" + i + "]", list.get(i));
                // A column needs a name; its label stays null when absent.
                String name = c.required("name", 256);
                String label = c.string("label", null, 256);
                c.done();
                columns.add(new Column(name, label));
            }
        }
        t.done();
        // The columns are copied into an unmodifiable list. An empty list means every column, as
        // the Template comment states.
        return new Template(title, subtitle, List.copyOf(columns), landscape);
    }

    /**
     * Builds the single destination. The kind decides which fields are read, and every field the
     * kind does not use is null, or 0 for timeoutMs.
     */
    private static Destination destination(Json.Obj d, Format format) {
        // There is no destination reader to call bad() on, so this throws IllegalArgumentException
        // directly, and parse turns it into a Failure.
        if (d == null) throw new IllegalArgumentException("report.destination is required");
        // A null default makes an absent kind come back as null, so the next line can reject it
        // with the list of allowed kinds.
        Kind kind = d.enumeration("kind", Kind.class, null);
        if (kind == null) throw d.bad("kind", "must be FILE, HTTP or EMAIL");
        Destination out;
        if (kind == Kind.FILE) {
                String directory = d.required("directory", 1024);
                // the default keeps the artifact's real extension
                // ("default {name}-{timestamp}.<csv|pdf>")
                String fileName = d.string("fileName", "{name}-{timestamp}." + format.extension(), 256);
                // The test is a plain substring match on separators and "..". So "../out.csv" and
                // "a/b.csv" fail, and so does "q1..final.csv"; names with {name} or {timestamp}
                // placeholders pass.
                if (fileName.contains("/") || fileName.contains("\\") || fileName.contains(".."))
                    throw d.bad("fileName", "must be a plain file name");
                out = new Destination(kind, directory, fileName, null, null, null, 0, null);
        } else if (kind == Kind.HTTP) {
            String url = d.required("url", 2048);
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                throw d.bad("url", "must be an http(s) URL");
            String method = d.string("method", "POST", 8);
            // Only the exact uppercase strings pass, so "post" is rejected.
            if (!method.equals("POST") && !method.equals("PUT"))
                throw d.bad("method", "must be POST or PUT");
            // bearerSecretId is optional; when absent it stays null in the Destination.
            UUID bearer = d.uuid("bearerSecretId");
            // The timeout defaults to 30 s and is accepted between 1 s and 10 min; EMAIL uses the
            // same default and range.
            long timeout = d.integer("timeoutMs", 30_000, 1_000, 600_000);
            out = new Destination(kind, null, null, url, method, bearer, timeout, null);
        } else {
            String host = d.required("host", 256);
            // The int cast cannot overflow because the port is limited to 1..65535; the default is
            // 587.
            int port = (int) d.integer("port", 587, 1, 65535);
            Security security = d.enumeration("security", Security.class, Security.STARTTLS);
            String username = d.string("username", null, 256);
            UUID password = d.uuid("passwordSecretId");
            // A username needs a password secret, but a password secret without a username is
            // accepted. With neither, the account is anonymous, as the Email record notes.
            if (username != null && password == null)
                throw d.bad("passwordSecretId", "is required with a username");
            String from = d.required("from", 256);
            List<String> to = d.strings("to", List.of(), MAX_RECIPIENTS, 256);
            // An absent to list defaults to empty and is then rejected, so a report needs between
            // 1 and MAX_RECIPIENTS addresses.
            if (to.isEmpty()) throw d.bad("to", "must list at least one recipient");
            // The only address check is for "@": "ops@plant" passes and "ops" fails.
            for (String address : to)
                if (!address.contains("@"))
                    throw d.bad("to", "'" + address + "' is not an address");
            // The subject and body defaults use the {name} and {timestamp} placeholders noted on
            // Email.
            String subject = d.string("subject", "{name} {timestamp}", 256);
            String body = d.string("body",
                    "Report {name} generated at {timestamp} is attached.", 4096);
            long timeout = d.integer("timeoutMs", 30_000, 1_000, 600_000);
            // EMAIL reads no fileName field, so its stored file name is always the default with
            // the format's extension; for example, a PDF report gets {name}-{timestamp}.pdf.
            out = new Destination(kind, null, "{name}-{timestamp}." + format.extension(),
                    null, null, null, timeout,
                    new Email(host, port, security, username, password, from, to, subject, body));
        }
        d.done();
        return out;
    }

    /** The digest of the report schema (com.rennerio.scadaops.sql/report). */
    static Digest schemaDigest() {
        // Uses the same digest helper as the query schema on the formatted text, so the spliced
        // schedule sub-schema is part of the digest.
        return DatasourceDef.digest(SCHEMA);
    }

    // Either everyMs or a schedule object, never both; neither means the
    // report runs on demand only.
    private static Schedule schedule(Json.Obj b) {
        Object raw = b.raw("schedule");
        // With no schedule object, everyMs may still be given as an optional integer from 1_000 to
        // 604_800_000 (1 s to 7 days). If it is absent, the result is null; for example, everyMs
        // 3600000 gives an hourly Schedule.interval.
        if (raw == null) {
            Long every = b.optionalInteger("everyMs", 1_000, 604_800_000);
            return every == null ? null : Schedule.interval(Duration.ofMillis(every));
        }
        // has() is checked rather than the value, so any everyMs key next to a schedule object is
        // an error, whatever its value.
        if (b.has("everyMs")) throw b.bad("everyMs", "cannot be combined with schedule");
        if (!(raw instanceof Map<?, ?> map)) throw b.bad("schedule", "must be an object");
        Map<String, Object> fields = new LinkedHashMap<>();
        // Keys are turned into strings with String.valueOf before Schedule.fromMap reads the map.
        for (Map.Entry<?, ?> e : map.entrySet()) fields.put(String.valueOf(e.getKey()), e.getValue());
        // The system default zone is passed in; the schema describes an absent zone as the
        // gateway's.
        return Schedule.fromMap(fields, ZoneId.systemDefault());
    }

    /**
     * formatted() splices the schedule sub-schema in at %s, so any other literal percent sign
     * added to the outer text must be written as %%.
     */
    static final String SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"com.rennerio.scadaops.sql/report",
             "type":"object","required":["queryId","name","destination"],"additionalProperties":false,
             "properties":{
              "projectId":{"type":"string","format":"uuid"},
              "queryId":{"type":"string","format":"uuid"},
              "name":{"type":"string","maxLength":128},
              "enabled":{"type":"boolean","default":true},
              "params":{"type":"object","description":"Fixed parameter values of the named query"},
              "everyMs":{"type":"integer","minimum":1000,"maximum":604800000,"description":"Absent with no schedule: runs on demand only"},
              "schedule":%s,
              "format":{"enum":["CSV","PDF"],"default":"CSV"},
              "template":{"type":"object","additionalProperties":false,"properties":{
                "title":{"type":"string","maxLength":256},
                "subtitle":{"type":"string","maxLength":512},
                "landscape":{"type":"boolean","default":false},
                "columns":{"type":"array","maxItems":256,"items":{"type":"object","required":["name"],"additionalProperties":false,
                  "properties":{"name":{"type":"string","maxLength":256},"label":{"type":"string","maxLength":256}}}}}},
              "destination":{"type":"object","required":["kind"],"additionalProperties":false,"properties":{
                "kind":{"enum":["FILE","HTTP","EMAIL"]},
                "directory":{"type":"string","maxLength":1024},
                "fileName":{"type":"string","maxLength":256,"description":"Default {name}-{timestamp}.<csv|pdf>; placeholders {name}, {timestamp}, {runId}"},
                "url":{"type":"string","maxLength":2048},
                "method":{"enum":["POST","PUT"],"default":"POST"},
                "bearerSecretId":{"type":"string","format":"uuid"},
                "timeoutMs":{"type":"integer","minimum":1000,"maximum":600000,"default":30000},
                "host":{"type":"string","maxLength":256},
                "port":{"type":"integer","minimum":1,"maximum":65535,"default":587},
                "security":{"enum":["NONE","STARTTLS","TLS"],"default":"STARTTLS"},
                "username":{"type":"string","maxLength":256},
                "passwordSecretId":{"type":"string","format":"uuid"},
                "from":{"type":"string","maxLength":256},
                "to":{"type":"array","maxItems":32,"items":{"type":"string","maxLength":256}},
                "subject":{"type":"string","maxLength":256,"default":"{name} {timestamp}"},
                "body":{"type":"string","maxLength":4096}}},
              "description":{"type":"string","maxLength":4096}}}
            """.formatted("""
            {"type":"object","required":["kind"],"oneOf":[
              {"additionalProperties":false,"required":["kind","everyMs"],"properties":{
                "kind":{"const":"INTERVAL"},"everyMs":{"type":"integer","minimum":1000}}},
              {"additionalProperties":false,"required":["kind","times"],"properties":{
                "kind":{"const":"CALENDAR"},
                "days":{"type":"array","uniqueItems":true,"minItems":1,"items":{"enum":["MON","TUE","WED","THU","FRI","SAT","SUN"]},"description":"Absent: every day"},
                "times":{"type":"array","minItems":1,"maxItems":24,"items":{"type":"string","pattern":"^[0-2][0-9]:[0-5][0-9]$"}},
                "zone":{"type":"string","description":"IANA time zone; absent: the gateway's"}}},
              {"additionalProperties":false,"required":["kind","expression"],"properties":{
                "kind":{"const":"CRON"},
                "expression":{"type":"string","description":"minute hour day-of-month month day-of-week"},
                "zone":{"type":"string","description":"IANA time zone; absent: the gateway's"}}}]}""");
}
