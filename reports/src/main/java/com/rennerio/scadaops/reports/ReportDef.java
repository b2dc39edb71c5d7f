/*
 * Turns a report definition's JSON body into an immutable ReportDef. parse tries parseStrict,
 * which reads each top-level field through Json.Obj and hands nested blocks to helpers:
 * parameters, sources, layout (with elements, style, columns and rules), formats, zone, schedule
 * and deliveries. Each helper throws IllegalArgumentException with a path such as
 * report.sources[2].name, and parseStrict wraps these in a Failure with INVALID_CONFIGURATION.
 * parse falls back to a bare disabled draft only when the body itself sets draft to true. The time
 * zone must be read before the schedule because the schedule is built in it, and SCHEMA publishes
 * the body's shape with schemaDigest hashing it.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Schedule;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.reports.ReportDocument;
import com.rennerio.scadaops.sdk.reports.ReportRendererType;
import com.rennerio.scadaops.sdk.reports.ReportSourceType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * One report's authored definition, parsed strictly: unknown fields are rejected, sources and
 * parameters are named, and the bounds are checked before the report is kept: layout elements
 * <= 200, sources <= 32, columns <= 64 per table, deliveries <= 8, expressions <= 4096 chars.
 * {@link #SCHEMA} is the JSON Schema of the definition's body.
 */
record ReportDef(String name, String description, boolean enabled, UUID projectId,
                 boolean template, UUID templateId,
                 Map<String, Parameter> parameters,
                 List<Source> sources,
                 Layout layout,
                 List<String> formats,
                 Schedule schedule,
                 List<Delivery> deliveries,
                 int maxRows, long timeoutMs, int keepRuns, ZoneId zone,
                 boolean draft) {

    /**
     * Shared by parameter and source names: a letter or underscore, then up to 63 letters, digits
     * or underscores, so 1 to 64 characters in all. For example "_t1" matches, while "2cold" and
     * "a-b" do not.
     */
    static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");
    /**
     * Element, column and delivery counts are checked by list size before or after the items are
     * read. Expression length is the maximum string length passed to the reader for each when
     * field.
     */
    static final int MAX_SOURCES = 32;
    static final int MAX_ELEMENTS = 200;
    static final int MAX_COLUMNS = 64;
    static final int MAX_DELIVERIES = 8;
    static final int MAX_EXPRESSION = 4096;
    static final int MAX_STATIC_ROWS = 1000;
    /**
     * Used when maxRows is absent and in the draft fallback; an explicit maxRows must lie in
     * 1..HARD_MAX_ROWS, so the int cast in parseStrict cannot overflow.
     */
    static final int DEFAULT_MAX_ROWS = 10_000;
    static final int HARD_MAX_ROWS = 100_000;
    /**
     * Used when timeoutMs is absent and in the draft fallback; explicit values must lie in
     * 1000..600000.
     */
    static final long DEFAULT_TIMEOUT_MS = 60_000;

    /**
     * Formats accepted as plain names; any other format must match
     * ReportRendererType.FORMAT_PATTERN. The default list used when formats is absent leaves out
     * PNG.
     */
    static final List<String> BUILT_IN_FORMATS = List.of("PDF", "HTML", "CSV", "PNG");

    /** Declared run-time {@code params} value; {@code defaultJson} is the raw JSON default, checked against the type. */
    record Parameter(TypedValue.Kind type, Object defaultJson, boolean required, String label) {
    }

    /**
     * settingsJson is the settings object re-rendered by Json.render; it is an empty object when
     * settings was absent, and name is unique within the report.
     */
    record Source(String name, String kind, String settingsJson) {
    }

    /**
     * A bare string in columns gives field and label the same value with no format, align or
     * width. width is 1..100, stored as a float, and null when not given.
     */
    record Column(String field, String label, String format, String align, Float width) {
    }

    /** A table rule: a {@code when} expression and the style that goes with it. */
    record Rule(String when, ReportDocument.Style style) {
    }

    /**
     * parse enforces that TEXT needs text, TABLE and CHART need source, CHART also needs x and at
     * least one series, and IMAGE needs base64 data. SPACER and PAGE_BREAK need nothing.
     */
    enum ElementKind {TEXT, TABLE, CHART, IMAGE, SPACER, PAGE_BREAK}

    /**
     * One flat record for every kind: fields a kind does not use keep their defaults, such as
     * chart "LINE", repeatHeader true, width 0 and height chosen by kind. totals maps a field to
     * one of SUM, AVG, MIN, MAX or COUNT.
     */
    record Element(ElementKind kind, String text, ReportDocument.Style style,
                   String source, List<Column> columns, String groupBy,
                   Map<String, String> totals, List<Rule> rules, boolean repeatHeader,
                   String chart, String x, List<String> series, float height, float width,
                   String data, String when) {
    }

    /**
     * Where the elements live. {@code automatic} marks a layout whose page orientation was not
     * given: there was no layout, no page block, or a page block without {@code landscape}.
     */
    record Layout(ReportDocument.Page page, List<Element> header, List<Element> body,
                  List<Element> footer, boolean automatic) {

        /**
         * The four-argument form records that the orientation was given, so automatic is false.
         */
        Layout(ReportDocument.Page page, List<Element> header, List<Element> body,
               List<Element> footer) {
            this(page, header, body, footer, false);
        }

        /**
         * A4 portrait with a 36 margin and no elements, marked automatic. It is returned when the
         * body has no layout and is used by the draft fallback; its lists come from List.of and
         * cannot be changed.
         */
        static final Layout EMPTY = new Layout(
            new ReportDocument.Page("A4", false, 36), List.of(), List.of(), List.of(), true);
    }

    // ---------- deliveries ----------

    enum DeliveryKind {FILE, HTTP, EMAIL}

    /**
     * STARTTLS is used when email.security is absent.
     */
    enum Security {NONE, STARTTLS, TLS}

    /**
     * port is 1..65535 and defaults to 587. passwordSecretId is required whenever a username is
     * set, to holds 1 to 32 addresses, and subject and body default to texts with {name} and
     * {timestamp} placeholders.
     */
    record Email(String host, int port, Security security, String username,
                 UUID passwordSecretId, String from, List<String> to,
                 String subject, String body) {
    }

    /**
     * One delivery target: FILE uses {@code directory}, HTTP uses {@code url}, {@code method} and
     * an optional bearer secret, EMAIL uses {@code email}; {@code fileName} names the output.
     */
    record Delivery(DeliveryKind kind, String format, String directory, String fileName,
                    String url, String method, UUID bearerSecretId, long timeoutMs,
                    Email email) {
    }

    /**
     * The copies are unmodifiable and reject null entries. Map.copyOf has no defined iteration
     * order, so the order built in the LinkedHashMap of parameters is not carried into the record.
     */
    ReportDef {
        parameters = Map.copyOf(parameters);
        sources = List.copyOf(sources);
        formats = List.copyOf(formats);
        deliveries = List.copyOf(deliveries);
    }

    /**
     * A linear scan by exact, case-sensitive name that returns null when no source matches; there
     * are at most 32 sources.
     */
    Source source(String name) {
        for (Source s : sources) if (s.name().equals(name)) return s;
        return null;
    }

    // ---------- parse + validate ----------

    /**
     * Parses strictly. A body with {@code "draft": true} that fails is still kept, as a disabled
     * draft with only its name and description.
     */
    static ReportDef parse(String bodyJson) {
        // Every strict parse error surfaces as a Failure, which is what triggers the draft check
        // below.
        try {
            return parseStrict(bodyJson);
        } catch (Failure failure) {
            // The body is read a second time, without the strict rules, only to learn whether it
            // is marked as a draft.
            Map<String, Object> raw = draftBody(bodyJson);
            // Rethrows the strict failure unchanged, so a non-draft body reports the exact field
            // that was wrong.
            if (raw == null) throw failure;
            Object n = raw.get("name");
            Object d = raw.get("description");
            // The name is kept only if it is a non-blank string, else "Untitled report"; the
            // description is kept only if it is a string. Everything else takes a default:
            // disabled, PDF only, no schedule, system zone, keepRuns 100.
            return new ReportDef(n instanceof String s && !s.isBlank() ? s : "Untitled report",
                d instanceof String s ? s : "", /*enabled*/ false, /*projectId*/ null,
                /*template*/ false, /*templateId*/ null, /*parameters*/ Map.of(), /*sources*/ List.of(),
                Layout.EMPTY, /*formats*/ List.of("PDF"), null, /*deliveries*/ List.of(),
                DEFAULT_MAX_ROWS, DEFAULT_TIMEOUT_MS, /*keepRuns*/ 100, ZoneId.systemDefault(),
                /*draft*/ true);
        }
    }

    /**
     * Returns null when the text is not JSON, not an object, or its draft value is not exactly
     * Boolean true. For example, "draft":"true" as a string does not count.
     */
    static Map<String, Object> draftBody(String bodyJson) {
        try {
            return Json.parse(bodyJson) instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("draft"))
                ? (Map<String, Object>) m : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    /**
     * Fields are read in a fixed order; the order matters only where one value feeds another, as
     * the zone does for the schedule.
     */
    static ReportDef parseStrict(String bodyJson) {
        try {
            Json.Obj o = Json.Obj.parse("report", bodyJson);
            String name = o.required("name", 256);
            String description = o.string("description", "", 4096);
            boolean enabled = o.bool("enabled", true);
            UUID projectId = o.uuid("projectId");
            boolean template = o.bool("template", false);
            UUID templateId = o.uuid("templateId");
            Map<String, Parameter> parameters = parameters(o.object("parameters"));
            List<Source> sources = sources(o.raw("sources"));
            Layout layout = layout(o.object("layout"));
            List<String> formats = formats(o.raw("formats"));
            // Must run before schedule, which is built in this zone; an absent or blank timeZone
            // means the system default.
            ZoneId zone = zone(o.string("timeZone", null, 64));
            Schedule schedule = schedule(o.raw("schedule"), zone);
            List<Delivery> deliveries = deliveries(o.raw("deliveries"));
            // The int cast cannot overflow because integer is bounded here by HARD_MAX_ROWS.
            int maxRows = (int) o.integer("maxRows", DEFAULT_MAX_ROWS, 1, HARD_MAX_ROWS);
            long timeout = o.integer("timeoutMs", DEFAULT_TIMEOUT_MS, 1000, 600_000);
            int keep = (int) o.integer("keepRuns", 100, 1, 1000);
            boolean draft = o.bool("draft", false);
            // Runs only after every top-level field has been read from o.
            o.done();

            // Template chains are refused: a report marked as a template cannot itself point at a
            // template.
            if (template && templateId != null)
                throw new IllegalArgumentException("report.templateId: a template cannot use another template");
            // A non-template without a templateId needs an element in its header or body. A
            // footer-only layout fails, while templates and template users may have none.
            if (!template && templateId == null && layout.body().isEmpty() && layout.header().isEmpty())
                throw new IllegalArgumentException("report.layout: a report needs at least one element (or a templateId)");
            return new ReportDef(name, description, enabled, projectId, template, templateId,
                parameters, sources, layout, formats, schedule, deliveries,
                maxRows, timeout, keep, zone, draft);
        } catch (IllegalArgumentException | ClassCastException | NullPointerException failure) {
            // IllegalArgumentException, ClassCastException and NullPointerException from any step
            // all become the same INVALID_CONFIGURATION failure, carrying the original message as
            // it stands.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
    }

    private static Map<String, Parameter> parameters(Json.Obj o) {
        Map<String, Parameter> out = new LinkedHashMap<>();
        if (o == null) return out;
        for (String name : o.keys()) {
            // The name is checked before the count, so a bad name is reported even past the limit.
            if (!NAME.matcher(name).matches())
                throw new IllegalArgumentException("report.parameters: '" + name + "' is not a valid name");
            // Exactly 64 parameters are allowed: the check fires only when a 65th name arrives and
            // out already holds 64.
            if (out.size() >= 64)
                throw new IllegalArgumentException("report.parameters has more than 64");
            Json.Obj p = o.object(name);
            if (p == null) throw new IllegalArgumentException("report.parameters." + name + " must be an object");
            // type defaults to STRING when absent.
            TypedValue.Kind type = p.enumeration(
                "type", TypedValue.Kind.class, TypedValue.Kind.STRING);
            // Only these six kinds pass; any other TypedValue.Kind is refused here even though the
            // enum reader accepts it.
            switch (type) {
                case STRING, BOOLEAN, INT64, FLOAT64, TIMESTAMP, DURATION -> { }
                default -> throw new IllegalArgumentException(
                    "report.parameters." + name + ".type " + type + " is not supported");
            }
            Object fallback = p.raw("default");
            // Values.typed is called only so that it throws on a default that does not fit the
            // type. Its result is discarded and the raw JSON value is what gets stored.
            if (fallback != null) Values.typed(fallback, type);   // a matching default only
            boolean required = p.bool("required", false);
            // The label defaults to the parameter's own name.
            String label = p.string("label", name, 128);
            p.done();
            out.put(name, new Parameter(type, fallback, required, label));
        }
        return out;
    }

    private static List<Source> sources(Object raw) {
        List<Source> out = new ArrayList<>();
        if (raw == null) return out;
        if (!(raw instanceof List<?> list))
            throw new IllegalArgumentException("report.sources must be an array");
        if (list.size() > MAX_SOURCES)
            throw new IllegalArgumentException("report.sources has more than " + MAX_SOURCES);
        // Holds the names seen so far, so the set passed to Sources.validate contains this
        // source's name and those of earlier sources only.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            Json.Obj s = new Json.Obj("report.sources[" + i + "]", list.get(i));
            String name = s.required("name", 64);
            if (!NAME.matcher(name).matches())
                throw new IllegalArgumentException(s.where() + ".name must match " + NAME.pattern());
            if (!names.add(name))
                throw new IllegalArgumentException(s.where() + ".name '" + name + "' repeats");
            String kind = s.required("kind", 128);
            // Built-in kinds are taken as they are; any other kind must match
            // ReportSourceType.KIND_PATTERN.
            if (!Sources.isBuiltIn(kind) && !ReportSourceType.KIND_PATTERN.matcher(kind).matches())
                throw new IllegalArgumentException(s.where() + ".kind must be a built-in kind"
                    + " or <publisher>/<name>");
            Object settings = s.raw("settings");
            // An absent settings becomes an empty map, so settingsJson always holds an object.
            if (settings == null) settings = Map.of();
            if (!(settings instanceof Map))
                throw new IllegalArgumentException(s.where() + ".settings must be an object");
            s.done();
            // The Source is built before validation because Sources.validate takes the finished
            // record; only built-in kinds are validated here.
            Source source = new Source(name, kind, Json.render(settings));
            if (Sources.isBuiltIn(kind)) Sources.validate(source, names);
            out.add(source);
        }
        return out;
    }

    private static Layout layout(Json.Obj o) {
        if (o == null) return Layout.EMPTY;
        Json.Obj p = o.object("page");
        ReportDocument.Page page = new ReportDocument.Page("A4", false, 36);
        // Without a page block, or without landscape in it, the orientation was not chosen.
        boolean automatic = p == null || !p.has("landscape");
        if (p != null) {
            String size = p.string("size", "A4", 16);
            if (!size.equals("A4") && !size.equals("LETTER"))
                throw p.bad("size", "must be A4 or LETTER");
            page = new ReportDocument.Page(size, p.bool("landscape", false),
                p.integer("margin", 36, 12, 144));
            p.done();
        }
        List<Element> header = elements(o.raw("header"), o.where() + ".header");
        List<Element> body = elements(o.raw("body"), o.where() + ".body");
        List<Element> footer = elements(o.raw("footer"), o.where() + ".footer");
        o.done();
        // The limit covers all three sections together and is checked only after they are parsed;
        // 150 body, 40 header and 11 footer elements (201 in all) fail.
        if (header.size() + body.size() + footer.size() > MAX_ELEMENTS)
            throw new IllegalArgumentException("report.layout has more than " + MAX_ELEMENTS + " elements");
        return new Layout(page, header, body, footer, automatic);
    }

    private static List<Element> elements(Object raw, String where) {
        List<Element> out = new ArrayList<>();
        if (raw == null) return out;
        if (!(raw instanceof List<?> list))
            throw new IllegalArgumentException(where + " must be an array");
        for (int i = 0; i < list.size(); i++) {
            Json.Obj e = new Json.Obj(where + "[" + i + "]", list.get(i));
            // A null default means an absent kind reads as null, which the next line rejects.
            ElementKind kind = e.enumeration("kind", ElementKind.class, null);
            if (kind == null) throw new IllegalArgumentException(e.where() + ".kind is required");
            String text = e.string("text", null, 4096);
            ReportDocument.Style style = style(e.object("style"));
            String source = e.string("source", null, 64);
            List<Column> columns = columns(e.raw("columns"), e.where());
            String groupBy = e.string("groupBy", null, 64);
            Map<String, String> totals = new LinkedHashMap<>();
            Json.Obj t = e.object("totals");
            if (t != null) {
                for (String field : t.keys()) {
                    // Each totals value must be a string of at most 8 characters naming an
                    // aggregate; the field keys themselves are not checked here.
                    String agg = t.required(field, 8);
                    if (!Set.of("SUM", "AVG", "MIN", "MAX", "COUNT").contains(agg))
                        throw t.bad(field, "must be SUM, AVG, MIN, MAX or COUNT");
                    totals.put(field, agg);
                }
            }
            List<Rule> rules = rules(e.raw("rules"), e.where());
            boolean repeatHeader = e.bool("repeatHeader", true);
            // chart is read and checked for every kind, so even a TEXT element with "chart":"PIE"
            // fails.
            String chart = e.string("chart", "LINE", 8);
            if (!chart.equals("LINE") && !chart.equals("BAR"))
                throw e.bad("chart", "must be LINE or BAR");
            String x = e.string("x", null, 64);
            List<String> series = e.strings("series", List.of(), 16, 64);
            // The default height is 180 for CHART, 120 for IMAGE and 12 otherwise, and explicit
            // heights lie in 0..2000. Both height and width are stored as floats.
            float height = e.integer("height",
                kind == ElementKind.CHART ? 180 : (kind == ElementKind.IMAGE ? 120 : 12),
                0, 2000);
            float width = e.integer("width", 0, 0, 2000);
            String data = e.string("data", null, 2_000_000);
            String when = e.string("when", null, MAX_EXPRESSION);
            // Runs before the kind-specific checks below, so every field has been read before
            // those checks start.
            e.done();
            switch (kind) {
                case TEXT -> { if (text == null) throw new IllegalArgumentException(e.where() + ".text is required"); }
                case TABLE, CHART -> {
                    if (source == null) throw new IllegalArgumentException(e.where() + ".source is required");
                    if (kind == ElementKind.CHART && (x == null || series.isEmpty()))
                        throw new IllegalArgumentException(e.where() + ": a chart needs x and series");
                }
                case IMAGE -> {
                    if (data == null) throw new IllegalArgumentException(e.where() + ".data (base64) is required");
                    // The decoded bytes are discarded; this only proves the text is base64. The
                    // basic decoder also refuses line breaks inside the data.
                    try { Base64.getDecoder().decode(data); }
                    catch (IllegalArgumentException bad) { throw new IllegalArgumentException(e.where() + ".data is not base64"); }
                }
                default -> { }
            }
            out.add(new Element(kind, text, style, source, columns, groupBy, totals, rules,
                repeatHeader, chart, x, series, height, width, data, when));
        }
        return out;
    }

    private static ReportDocument.Style style(Json.Obj s) {
        if (s == null) return ReportDocument.Style.NONE;
        // fontSize is optional in 6..72; null means the size is left unset rather than defaulted.
        Long size = s.optionalInteger("fontSize", 6, 72);
        boolean bold = s.bool("bold", false);
        String color = s.string("color", null, 16);
        String background = s.string("background", null, 16);
        String align = s.string("align", null, 8);
        if (align != null && !Set.of("left", "center", "right").contains(align))
            throw s.bad("align", "must be left, center or right");
        // color and background both need exactly six hex digits after '#': "#1a2B3c" passes and
        // "#fff" fails.
        for (String c : new String[]{color, background})
            if (c != null && !c.matches("#[0-9A-Fa-f]{6}"))
                throw s.bad("color", "must be #rrggbb");
        s.done();
        return new ReportDocument.Style(size == null ? null : (float) size, bold, color, background, align);
    }

    private static List<Column> columns(Object raw, String where) {
        List<Column> out = new ArrayList<>();
        if (raw == null) return out;
        if (!(raw instanceof List<?> list))
            throw new IllegalArgumentException(where + ".columns must be an array");
        if (list.size() > MAX_COLUMNS)
            throw new IllegalArgumentException(where + ".columns has more than " + MAX_COLUMNS);
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            // The string shorthand skips the object reader entirely.
            if (item instanceof String field) {
                out.add(new Column(field, field, null, null, null));
                continue;
            }
            Json.Obj c = new Json.Obj(where + ".columns[" + i + "]", item);
            String field = c.required("field", 128);
            String label = c.string("label", field, 128);
            String format = c.string("format", null, 64);
            String align = c.string("align", null, 8);
            // width is optional and must lie in 1..100 when given.
            Long width = c.optionalInteger("width", 1, 100);
            c.done();
            out.add(new Column(field, label, format, align, width == null ? null : (float) width));
        }
        return out;
    }

    private static List<Rule> rules(Object raw, String where) {
        List<Rule> out = new ArrayList<>();
        if (raw == null) return out;
        if (!(raw instanceof List<?> list))
            throw new IllegalArgumentException(where + ".rules must be an array");
        for (int i = 0; i < list.size(); i++) {
            Json.Obj r = new Json.Obj(where + ".rules[" + i + "]", list.get(i));
            // Every rule needs a when expression of at most MAX_EXPRESSION characters, and its
            // style goes through the same parser as an element style.
            String when = r.required("when", MAX_EXPRESSION);
            ReportDocument.Style style = style(r.object("style"));
            r.done();
            out.add(new Rule(when, style));
        }
        return out;
    }

    private static List<String> formats(Object raw) {
        // Absent means PDF, HTML and CSV, whereas an empty array is refused below.
        if (raw == null) return List.of("PDF", "HTML", "CSV");
        if (!(raw instanceof List<?> list))
            throw new IllegalArgumentException("report.formats must be an array");
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            String format = format(o, "report.formats");
            // Duplicates are dropped and first-seen order is kept: ["CSV","PDF","CSV"] becomes
            // [CSV, PDF].
            if (!out.contains(format)) out.add(format);
        }
        if (out.isEmpty()) throw new IllegalArgumentException("report.formats must not be empty");
        return out;
    }

    /** A built-in format or a {@code <publisher>/<name>} renderer format. */
    static String format(Object raw, String where) {
        // Also used for each delivery's format, with where naming the field for the error.
        if (!(raw instanceof String format) || format.isBlank())
            throw new IllegalArgumentException(where + ": a format is a name");
        if (BUILT_IN_FORMATS.contains(format)) return format;
        if (ReportRendererType.FORMAT_PATTERN
            .matcher(format).matches()) return format;
        throw new IllegalArgumentException(where + ": unsupported format " + format);
    }

    /** The report's time zone: its own, else the system default. */
    static ZoneId zone(String name) {
        // A blank or absent name falls back to the system zone, and the name is stripped before
        // lookup. ZoneId.of accepts region ids and also fixed offsets such as "+02:00".
        if (name == null || name.isBlank()) return ZoneId.systemDefault();
        try {
            return ZoneId.of(name.strip());
        } catch (DateTimeException unknown) {
            throw new IllegalArgumentException("report.timeZone: " + name
                + " is not a time zone (use a name such as Europe/London)");
        }
    }

    /** The schedule object, read by the SDK's {@link Schedule#fromMap} in the report's zone. */
    private static Schedule schedule(Object raw, ZoneId zone) {
        if (raw == null) return null;
        if (!(raw instanceof Map<?, ?>))
            throw new IllegalArgumentException("report.schedule must be an object");
        try {
            // JSON object keys are strings, so the unchecked cast holds for parsed bodies. Errors
            // from Schedule.fromMap are re-thrown with a "report.schedule" prefix.
            return Schedule.fromMap((Map<String, Object>) raw, zone);
        } catch (IllegalArgumentException | NullPointerException failure) {
            throw new IllegalArgumentException("report.schedule " + failure.getMessage());
        }
    }

    private static List<Delivery> deliveries(Object raw) {
        List<Delivery> out = new ArrayList<>();
        if (raw == null) return out;
        if (!(raw instanceof List<?> list))
            throw new IllegalArgumentException("report.deliveries must be an array");
        if (list.size() > MAX_DELIVERIES)
            throw new IllegalArgumentException("report.deliveries has more than " + MAX_DELIVERIES);
        for (int i = 0; i < list.size(); i++) {
            Json.Obj d = new Json.Obj("report.deliveries[" + i + "]", list.get(i));
            DeliveryKind kind = d.enumeration("kind", DeliveryKind.class, null);
            if (kind == null) throw d.bad("kind", "must be FILE, HTTP or EMAIL");
            Object rawFormat = d.raw("format");
            // An absent format means PDF; this format is not checked against the report's own
            // formats list.
            String format = rawFormat == null ? "PDF"
                : format(rawFormat, d.where() + ".format");
            String fileName = d.string("fileName", "{name}-{timestamp}.{ext}", 256);
            // Path separators and ".." are refused anywhere in the name, so even "a..b.pdf" fails.
            // The default is "{name}-{timestamp}.{ext}".
            if (fileName.contains("/") || fileName.contains("\\") || fileName.contains(".."))
                throw d.bad("fileName", "must be a plain file name");
            // The per-delivery timeout lies in 1000..600000 and defaults to 30000.
            long timeout = d.integer("timeoutMs", 30_000, 1000, 600_000);
            Delivery delivery = switch (kind) {
                case FILE -> {
                    // The directory is required, up to 1024 characters, and is not otherwise
                    // checked here.
                    String directory = d.required("directory", 1024);
                    yield new Delivery(kind, format, directory, fileName, null, null, null,
                        timeout, null);
                }
                case HTTP -> {
                    String url = d.required("url", 2048);
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        throw d.bad("url", "must be an http(s) URL");
                    String method = d.string("method", "POST", 8);
                    if (!method.equals("POST") && !method.equals("PUT"))
                        throw d.bad("method", "must be POST or PUT");
                    yield new Delivery(kind, format, null, fileName, url, method,
                        d.uuid("bearerSecretId"), timeout, null);
                }
                case EMAIL -> {
                    Json.Obj e = d.object("email");
                    if (e == null) throw d.bad("email", "is required");
                    String host = e.required("host", 256);
                    int port = (int) e.integer("port", 587, 1, 65535);
                    Security security = e.enumeration("security", Security.class, Security.STARTTLS);
                    String username = e.string("username", null, 256);
                    UUID password = e.uuid("passwordSecretId");
                    // A username needs a password secret, but a secret without a username is
                    // accepted.
                    if (username != null && password == null)
                        throw e.bad("passwordSecretId", "is required with a username");
                    String from = e.required("from", 256);
                    List<String> to = e.strings("to", List.of(), 32, 256);
                    // to defaults to empty only so that an absent list is reported as missing
                    // recipients.
                    if (to.isEmpty()) throw e.bad("to", "needs at least one recipient");
                    String subject = e.string("subject", "{name} {timestamp}", 256);
                    String body = e.string("body", "Report {name} generated {timestamp}.", 4096);
                    e.done();
                    yield new Delivery(kind, format, null, fileName, null, null, null,
                        timeout, new Email(host, port, security, username, password, from,
                            to, subject, body));
                }
            };
            // Runs after the kind-specific fields are read, so that every field has been read
            // before the delivery object is closed.
            d.done();
            out.add(delivery);
        }
        return out;
    }

    // ---------- the published schema ----------

    /** The SHA-256 of {@link #SCHEMA}, in hex. */
    static Digest schemaDigest() {
        try {
            // The hash covers the exact UTF-8 bytes of SCHEMA, so any change to that text, even
            // whitespace, changes the digest.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(SCHEMA.getBytes(StandardCharsets.UTF_8));
            return new Digest(HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this exception is not expected in
            // practice.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Some limits live only in the parser and not here, such as at most 64 parameters, 200
     * elements in all, the kind-specific required fields, base64 image data and #rrggbb colours.
     */
    static final String SCHEMA = """
        {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"Report","type":"object",
         "required":["name"],"additionalProperties":false,"properties":{
          "name":{"type":"string","minLength":1,"maxLength":256},
          "description":{"type":"string","maxLength":4096},
          "enabled":{"type":"boolean","default":true},
          "projectId":{"type":["string","null"],"format":"uuid"},
          "template":{"type":"boolean","default":false,"description":"This report lends its layout to others"},
          "templateId":{"type":["string","null"],"format":"uuid","description":"Use the layout of that template report"},
          "parameters":{"type":"object","additionalProperties":{"type":"object","additionalProperties":false,"properties":{
            "type":{"enum":["STRING","INT64","FLOAT64","BOOLEAN","TIMESTAMP","DURATION"]},"default":{},"required":{"type":"boolean"},"label":{"type":"string"}}}},
          "sources":{"type":"array","maxItems":32,"items":{"type":"object","required":["name","kind"],"additionalProperties":false,"properties":{
            "name":{"type":"string","pattern":"^[A-Za-z_][A-Za-z0-9_]{0,63}$"},
            "kind":{"type":"string","description":"STATIC, QUERY, HISTORY, ALARMS, CALCULATION, SCRIPT or a module's <publisher>/<name>"},
            "settings":{"type":"object"}}}},
          "layout":{"type":"object","additionalProperties":false,"properties":{
            "page":{"type":"object","additionalProperties":false,"properties":{"size":{"enum":["A4","LETTER"]},"landscape":{"type":"boolean"},"margin":{"type":"integer","minimum":12,"maximum":144}}},
            "header":{"$ref":"#/$defs/elements"},"body":{"$ref":"#/$defs/elements"},"footer":{"$ref":"#/$defs/elements"}}},
          "formats":{"type":"array","items":{"type":"string","description":"PDF, HTML, CSV, PNG or a module's <publisher>/<name>"}},
          "schedule":{"type":["object","null"]},
          "deliveries":{"type":"array","maxItems":8,"items":{"type":"object","required":["kind"],"properties":{
            "kind":{"enum":["FILE","HTTP","EMAIL"]},"format":{"type":"string"},"fileName":{"type":"string"},
            "directory":{"type":"string"},"url":{"type":"string"},"method":{"enum":["POST","PUT"]},"bearerSecretId":{"type":"string"},"timeoutMs":{"type":"integer"},
            "email":{"type":"object"}}}},
          "maxRows":{"type":"integer","minimum":1,"maximum":100000,"default":10000},
          "timeoutMs":{"type":"integer","minimum":1000,"maximum":600000,"default":60000},
          "draft":{"type":"boolean"},
          "keepRuns":{"type":"integer","minimum":1,"maximum":1000,"default":100},
          "timeZone":{"type":"string","maxLength":64,"description":"IANA time zone of the report's times and schedule; absent: the gateway's"}},
         "$defs":{"elements":{"type":"array","items":{"type":"object","required":["kind"],"properties":{
            "kind":{"enum":["TEXT","TABLE","CHART","IMAGE","SPACER","PAGE_BREAK"]},"text":{"type":"string"},"style":{"type":"object"},
            "source":{"type":"string"},"columns":{"type":"array"},"groupBy":{"type":"string"},"totals":{"type":"object"},"rules":{"type":"array"},
            "repeatHeader":{"type":"boolean"},"chart":{"enum":["LINE","BAR"]},"x":{"type":"string"},"series":{"type":"array","items":{"type":"string"}},
            "height":{"type":"integer"},"width":{"type":"integer"},"data":{"type":"string"},"when":{"type":"string"}}}}}}""";
}
