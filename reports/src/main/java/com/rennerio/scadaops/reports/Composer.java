/*
 * Builds a renderable ReportDocument from a report layout and its collected tables. compose first
 * makes one flat scope of parameters, the run instant and per-source count and first-row values.
 * It then turns the header, body and footer element lists into blocks, handling each element alone
 * so a failure becomes a red band plus an entry in the caller's problems list. Tables gain group
 * rows, subtotals and rule styles. Charts get one line per named column or, via splitColumn and
 * split, one line per distinct value of a split column. Displayed values pass through format or
 * zoned, which render offset-carrying instants in the construction-time zone.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.reports.ReportDocument;

/**
 * Turns a definition, its layout and the collected tables into one
 * {@link ReportDocument}: scope substitution, repeat groups with subtotals,
 * conditional rules, charts and the automatic-landscape decision.
 */
final class Composer {

    /**
     * Evaluator shared by when-conditions, text and chart-title expressions and row style rules.
     */
    private final Expr expr;
    /** sources that could not be read, id to reason */
    private final java.util.Map<String, String> failed;
    /** sources that were read only partially, id to details; the blocks
     *  showing them are marked as not complete. */
    private final java.util.Map<String, java.util.List<String>> partial;
    /** the zone displayed instants (in-text, table columns, chart axis
     *  labels) are rendered in; instants carrying an offset are converted
     *  into it. */
    private final java.time.ZoneId zone;

    /**
     * The shorter constructors chain down to the full one, defaulting to no failed or partial
     * sources and UTC.
     */
    Composer(Expr expr) {
        this(expr, java.util.Map.of());
    }

    Composer(Expr expr, java.util.Map<String, String> failed) {
        this(expr, failed, java.util.Map.of());
    }

    Composer(Expr expr, java.util.Map<String, String> failed,
             java.util.Map<String, java.util.List<String>> partial) {
        this(expr, failed, partial, java.time.ZoneOffset.UTC);
    }

    Composer(Expr expr, java.util.Map<String, String> failed,
             java.util.Map<String, java.util.List<String>> partial,
             java.time.ZoneId zone) {
        this.expr = expr;
        // Map.copyOf keeps immutable snapshots, so later changes to the caller's maps do not reach
        // this composer; it also rejects null keys or values with a NullPointerException.
        this.failed = java.util.Map.copyOf(failed);
        this.partial = java.util.Map.copyOf(partial);
        this.zone = zone;
    }

    /**
     * The scope is built once and shared by all three sections, and problems is only ever appended
     * to, never cleared.
     */
    ReportDocument compose(ReportDef def, ReportDef.Layout layout, java.util.Map<String, Object> parameters,
                           java.util.Map<String, Table> tables, java.time.Instant now, java.util.List<String> problems) {
        java.util.Map<String, Object> scope = scope(parameters, tables, now);
        java.util.List<ReportDocument.Block> header = blocks(layout.header(), scope, tables, now, problems);
        java.util.List<ReportDocument.Block> body = blocks(layout.body(), scope, tables, now, problems);
        java.util.List<ReportDocument.Block> footer = blocks(layout.footer(), scope, tables, now, problems);
        ReportDocument.Page page = layout.page();
        // Only a portrait page in an automatic layout can flip, and only when the body or header
        // is crowded; the footer is not consulted. Size and margin are kept.
        if (layout.automatic() && !page.landscape()
                && (PdfRenderer.crowded(page, body) || PdfRenderer.crowded(page, header))) {
            page = new ReportDocument.Page(page.size(), true, page.margin());
        }
        return new ReportDocument(page, header, body, footer, def.name());
    }

    /** Parameters, run facts and per-source views: {@code resultset.count}
     *  is the row count and {@code resultset.field} the first row's value. */
    static java.util.Map<String, Object> scope(java.util.Map<String, Object> parameters,
                                               java.util.Map<String, Table> tables, java.time.Instant now) {
        // The copy leaves the caller's parameters untouched; later puts win on a clash, so "now"
        // and source keys override any parameter of the same name. Example: source alarms with
        // columns id, site and two rows yields alarms.count = 2 plus alarms.id and alarms.site
        // from the first row; an empty table yields only alarms.count = 0.
        java.util.Map<String, Object> scope = new java.util.LinkedHashMap<>(parameters);
        scope.put("now", now);
        for (java.util.Map.Entry<String, Table> e : tables.entrySet()) {
            Table t = e.getValue();
            scope.put(e.getKey() + ".count", java.math.BigDecimal.valueOf(t.rows().size()));
            if (!t.rows().isEmpty()) {
                for (int i = 0; i < t.columns().size(); i++) {
                    scope.put(e.getKey() + "." + t.columns().get(i), t.rows().getFirst().get(i));
                }
            }
        }
        return scope;
    }

    /**
     * Turns elements into blocks in order, one or more blocks each. A false when skips the element
     * before any source notice is emitted, a failed source replaces the element entirely, and a
     * partial one only prepends its band. Only Failure is caught; other exceptions, such as the
     * IllegalArgumentException Base64 raises on malformed image data, propagate out of compose.
     */
    private java.util.List<ReportDocument.Block> blocks(java.util.List<ReportDef.Element> elements,
                                                        java.util.Map<String, Object> scope,
                                                        java.util.Map<String, Table> tables,
                                                        java.time.Instant now, java.util.List<String> problems) {
        java.util.List<ReportDocument.Block> out = new java.util.ArrayList<>();
        for (ReportDef.Element e : elements) {
            try {
                // An exception from evaluating the condition itself lands in the catch like any
                // other element failure.
                if (e.when() != null && !expr.truthy(e.when(), "when", scope, now)) {
                    continue;
                }
                // a table or chart over a failed source is replaced by a band
                // stating why it could not be read
                if ((e.kind() == ReportDef.ElementKind.TABLE || e.kind() == ReportDef.ElementKind.CHART)
                        && e.source() != null && failed.containsKey(e.source())) {
                    // Nothing else is emitted for this element, and the read failure is not added
                    // to problems.
                    out.add(new ReportDocument.Text("[" + e.source() + " could not be read: "
                            + failed.get(e.source()) + "]",
                            new ReportDocument.Style(8f, false, "#B00020", null, null)));
                    continue;
                }
                // a partially read source is still shown, preceded by a band
                // listing what is missing
                if ((e.kind() == ReportDef.ElementKind.TABLE || e.kind() == ReportDef.ElementKind.CHART)
                        && e.source() != null && partial.containsKey(e.source())) {
                    out.add(new ReportDocument.Text("[" + e.source() + " is not complete: "
                            + String.join("; ", partial.get(e.source())) + "]",
                            new ReportDocument.Style(8f, false, "#B00020", null, null)));
                }
                // keeps the band apart from the chart that follows it
                if (e.kind() == ReportDef.ElementKind.CHART && e.source() != null
                        && (partial.containsKey(e.source()) || failed.containsKey(e.source()))) {
                    out.add(new ReportDocument.Spacer(12));
                }
                switch (e.kind()) {
                    // ISO instants in the evaluated text are re-rendered in the composer's zone.
                    case TEXT -> out.add(new ReportDocument.Text(
                            zoned(Expr.text(expr.evaluate(e.text(), "text", scope, now)), zone), e.style()));
                    case TABLE -> out.add(table(e, tables, scope, now));
                    case CHART -> {
                        // the title is an expression; a failed title reaches
                        // the per-element catch below
                        if (e.text() != null && !e.text().isBlank()) {
                            out.add(new ReportDocument.Text(
                                    zoned(Expr.text(expr.evaluate(e.text(), "chart title", scope, now)), zone),
                                    new ReportDocument.Style(10f, true, null, null, null)));
                        }
                        // a gap between the title and the axis; an untitled
                        // chart gets none
                        if (e.text() != null && !e.text().isBlank()) {
                            out.add(new ReportDocument.Spacer(12));
                        }
                        out.add(chart(e, tables));
                    }
                    // e.data() carries the image bytes Base64-encoded; width and height are passed
                    // through as given.
                    case IMAGE -> out.add(new ReportDocument.Image(java.util.Base64.getDecoder().decode(e.data()),
                            e.width(), e.height()));
                    case SPACER -> out.add(new ReportDocument.Spacer(e.height()));
                    case PAGE_BREAK -> out.add(new ReportDocument.PageBreak());
                }
            } catch (Failure failure) {
                // one element never sinks the report: the reason goes both
                // into the band and into the problems list
                problems.add(e.kind() + ": " + failure.getMessage());
                out.add(new ReportDocument.Text("[" + e.kind() + " failed: " + failure.getMessage() + "]",
                        new ReportDocument.Style(8f, false, "#B00020", null, null)));
            }
        }
        return out;
    }

    private ReportDocument.Table table(ReportDef.Element e, java.util.Map<String, Table> tables,
                                       java.util.Map<String, Object> scope, java.time.Instant now) {
        // A missing source or a missing groupBy column fails the whole element, which blocks turns
        // into a band.
        Table t = tables.get(e.source());
        if (t == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No source " + e.source());
        }
        // With no configured columns, every table column is shown with its own name as label and
        // no width, format or alignment.
        java.util.List<ReportDef.Column> columns = e.columns().isEmpty()
                ? t.columns().stream().map(name -> new ReportDef.Column(name, name, null, null, null)).toList()
                : e.columns();
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<Float> widths = new java.util.ArrayList<>();
        java.util.List<String> aligns = new java.util.ArrayList<>();
        for (ReportDef.Column c : columns) {
            labels.add(c.label());
            widths.add(c.width());
            // An explicit alignment wins; otherwise columns that numeric() samples as numeric go
            // right, and everything else goes left.
            aligns.add(c.align() != null ? c.align()
                    : (numeric(t, c.field()) ? "right" : "left"));
        }
        java.util.List<ReportDocument.Row> rows = new java.util.ArrayList<>();
        rows.add(new ReportDocument.Row(labels, ReportDocument.RowKind.HEADER, ReportDocument.Style.NONE));

        // Sorting works on this copy, leaving t.rows() in its original order; the copy also feeds
        // the grand total.
        java.util.List<java.util.List<Object>> data = new java.util.ArrayList<>(t.rows());

        if (e.groupBy() != null) {
            int g = t.index(e.groupBy());
            if (g < 0) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "groupBy: no column " + e.groupBy());
            }
            // ArrayList.sort is stable, so rows sharing a key keep their source order within the
            // group.
            data.sort(java.util.Comparator.comparing(r -> r.get(g), Aggregation::compare));
            Object current = null;
            // The first flag, not a null check on current, marks the opening group, so a null key
            // in the first row still opens a group.
            boolean first = true;
            java.util.List<java.util.List<Object>> group = new java.util.ArrayList<>();
            for (java.util.List<Object> row : data) {
                Object key = row.get(g);
                // Example: site keys A, B, A with totals {kwh: sum} sort to A, A, B and emit GROUP
                // "site: A", two body rows, TOTAL "Total A", GROUP "site: B", one body row, TOTAL
                // "Total B", then the grand TOTAL "Total".
                if (first || !java.util.Objects.equals(key, current)) {
                    if (!first && !e.totals().isEmpty()) {
                        rows.add(totals(t, columns, group, e.totals(), ReportDocument.RowKind.TOTAL,
                                "Total " + Expr.text(current)));
                    }
                    group = new java.util.ArrayList<>();
                    // A group row holds a single cell, the groupBy column name followed by the
                    // key.
                    rows.add(new ReportDocument.Row(java.util.List.of(e.groupBy() + ": " + Expr.text(key)),
                            ReportDocument.RowKind.GROUP, ReportDocument.Style.NONE));
                    current = key;
                    first = false;
                }
                group.add(row);
                rows.add(body(t, columns, row, e, scope, now));
            }
            // Closes the last group, which no key change ever ends; skipped when data was empty.
            if (!first && !e.totals().isEmpty()) {
                rows.add(totals(t, columns, group, e.totals(), ReportDocument.RowKind.TOTAL,
                        "Total " + Expr.text(current)));
            }
        } else {
            for (java.util.List<Object> row : data) {
                rows.add(body(t, columns, row, e, scope, now));
            }
        }
        // The grand total runs over all rows, so a grouped table with totals ends with the last
        // subtotal directly followed by it.
        if (!e.totals().isEmpty()) {
            rows.add(totals(t, columns, data, e.totals(), ReportDocument.RowKind.TOTAL, "Total"));
        }
        return new ReportDocument.Table(e.source(), labels, widths, aligns, rows, e.repeatHeader());
    }

    /**
     * Cells are formatted per column through t.cell by field name; the first rule whose when is
     * truthy supplies the row's style, and later rules are not evaluated.
     */
    private ReportDocument.Row body(Table t, java.util.List<ReportDef.Column> columns, java.util.List<Object> row,
                                    ReportDef.Element e, java.util.Map<String, Object> scope, java.time.Instant now) {
        java.util.List<String> cells = new java.util.ArrayList<>();
        for (ReportDef.Column c : columns) {
            cells.add(format(t.cell(row, c.field()), c.format(), zone));
        }
        ReportDocument.Style style = ReportDocument.Style.NONE;
        if (!e.rules().isEmpty()) {
            // The row scope is built only when rules exist; the row's entries from t.rowMap
            // overlay the report scope, so a column named like a parameter shadows it inside
            // rules.
            java.util.Map<String, Object> rowScope = new java.util.LinkedHashMap<>(scope);
            rowScope.putAll(t.rowMap(row));
            for (ReportDef.Rule rule : e.rules()) {
                if (expr.truthy(rule.when(), "rule", rowScope, now)) {
                    style = rule.style();
                    break;
                }
            }
        }
        return new ReportDocument.Row(cells, ReportDocument.RowKind.BODY, style);
    }

    /**
     * The first column without an aggregation carries the label, and later unaggregated ones stay
     * blank. Example: columns site, kwh, peak with totals {kwh: sum} give [label, formatted sum,
     * ""]; if every column is aggregated, the label never appears. Each aggregate uses its
     * column's own format.
     */
    private ReportDocument.Row totals(Table t, java.util.List<ReportDef.Column> columns,
                                      java.util.List<java.util.List<Object>> rows,
                                      java.util.Map<String, String> totals, ReportDocument.RowKind kind, String label) {
        java.util.List<String> cells = new java.util.ArrayList<>();
        boolean labelled = false;
        for (ReportDef.Column c : columns) {
            String how = totals.get(c.field());
            if (how != null) {
                cells.add(format(Aggregation.aggregate(t, rows, c.field(), how), c.format(), zone));
            } else if (!labelled) {
                cells.add(label);
                labelled = true;
            } else {
                cells.add("");
            }
        }
        return new ReportDocument.Row(cells, kind, ReportDocument.Style.NONE);
    }

    private ReportDocument.Chart chart(ReportDef.Element e, java.util.Map<String, Table> tables) {
        Table t = tables.get(e.source());
        if (t == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No source " + e.source());
        }
        // x must name an existing column in both the split and default shapes.
        int x = t.index(e.x());
        if (x < 0) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "chart x: no column " + e.x());
        }
        // a split column turns each of its distinct values into its own line
        int by = splitColumn(e, t);
        if (by >= 0) {
            return split(e, t, x, by);
        }
        // Default shape: one series per named column, each aligned index for index with labels.
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.Map<String, java.util.List<Double>> series = new java.util.LinkedHashMap<>();
        for (String s : e.series()) {
            if (t.index(s) < 0) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "chart series: no column " + s);
            }
            series.put(s, new java.util.ArrayList<>());
        }
        int limit = 0;
        for (java.util.List<Object> row : t.rows()) {
            // The counter passes 2000 on the 2001st row, so at most the first 2000 rows in table
            // order are plotted.
            if (++limit > 2000) {
                break;
            }
            labels.add(format(row.get(x), null, zone));
            for (String s : e.series()) {
                java.math.BigDecimal v = Aggregation.number(t.cell(row, s));
                // A non-numeric or null cell becomes a null point rather than being dropped,
                // keeping every series the same length as labels.
                series.get(s).add(v == null ? null : v.doubleValue());
            }
        }
        return new ReportDocument.Chart(e.chart(), labels, series, e.height());
    }

    /** The column whose distinct values become the chart's lines, or -1 for
     *  the default shape (one series per named column). An explicit groupBy
     *  wins; otherwise a "path" column holding more than one value is used. */
    static int splitColumn(ReportDef.Element e, Table t) {
        if (e.groupBy() != null) {
            int g = t.index(e.groupBy());
            if (g < 0) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "chart groupBy: no column " + e.groupBy());
            }
            return g;
        }
        int p = t.index("path");
        // path is not used as a split when it is already plotted as a series or serves as the x
        // axis.
        if (p >= 0 && !e.series().contains("path") && !"path".equals(e.x())) {
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (java.util.List<Object> row : t.rows()) {
                // Set.add is true only for a new value, so this returns when the second distinct
                // value appears: path values a, a, b return at the third row, while a column
                // holding only a keeps the default shape. Values are compared by their Expr.text
                // form.
                if (seen.add(Expr.text(row.get(p))) && seen.size() > 1) {
                    return p;
                }
            }
        }
        return -1;
    }

    /** One line per distinct value in the split column, over the sorted union
     *  of x-values. With several series each split value contributes one line
     *  per series. */
    private ReportDocument.Chart split(ReportDef.Element e, Table t, int x, int by) {
        for (String s : e.series()) {
            if (t.index(s) < 0) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "chart series: no column " + s);
            }
        }
        // x-values are ordered by compareX; keys that compare as equal, such as BigDecimal 1 and
        // 1.0, merge into one point. Line names keep first-seen order.
        java.util.TreeMap<Object, java.util.Map<String, Double>> byX = new java.util.TreeMap<>(Composer::compareX);
        java.util.List<String> names = new java.util.ArrayList<>();
        int limit = 0;
        for (java.util.List<Object> row : t.rows()) {
            // Up to 20000 raw rows are read here, while the 2000 cap below applies to distinct
            // x-values.
            if (++limit > 20000) {
                break;
            }
            Object key = row.get(x);
            // Rows without an x value are dropped rather than plotted.
            if (key == null) {
                continue;
            }
            String group = Expr.text(row.get(by));
            for (String s : e.series()) {
                // With one series the line is named by the split value alone, otherwise by the
                // value followed by the series, e.g. "a kwh".
                String name = e.series().size() == 1 ? group : group + " " + s;
                if (!names.contains(name)) {
                    names.add(name);
                }
                java.math.BigDecimal v = Aggregation.number(t.cell(row, s));
                // A later row with the same x and line name overwrites the earlier value.
                byX.computeIfAbsent(key, k -> new java.util.LinkedHashMap<>())
                        .put(name, v == null ? null : v.doubleValue());
            }
        }
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.Map<String, java.util.List<Double>> series = new java.util.LinkedHashMap<>();
        for (String name : names) {
            series.put(name, new java.util.ArrayList<>());
        }
        int count = 0;
        // Example: series [v] and rows (x 1, path a, v 5), (x 2, path b, v 7) give names [a, b],
        // labels ["1", "2"], a = [5, null] and b = [null, 7]; absent combinations come back from
        // get as null.
        for (java.util.Map.Entry<Object, java.util.Map<String, Double>> entry : byX.entrySet()) {
            if (++count > 2000) {
                break;
            }
            labels.add(format(entry.getKey(), null, zone));
            for (String name : names) {
                series.get(name).add(entry.getValue().get(name));
            }
        }
        return new ReportDocument.Chart(e.chart(), labels, series, e.height());
    }

    /**
     * Two numeric values compare numerically, and anything else compares by its String.valueOf
     * text. So 9 sorts before 10 as numbers, but a number against text, or the strings "9" and
     * "10", compare as text, which puts "10" first.
     */
    private static int compareX(Object a, Object b) {
        var na = a instanceof Number || a instanceof java.math.BigDecimal ? Aggregation.number(a) : null;
        var nb = b instanceof Number || b instanceof java.math.BigDecimal ? Aggregation.number(b) : null;
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * A column counts as numeric only if it exists, holds at least one non-null value, and every
     * sampled non-null value is a BigDecimal or Number. Nulls are skipped, and sampling stops at
     * the 21st non-null value.
     */
    static boolean numeric(Table t, String field) {
        int i = t.index(field);
        if (i < 0) {
            return false;
        }
        int seen = 0;
        for (java.util.List<Object> row : t.rows()) {
            Object v = row.get(i);
            if (v == null) {
                continue;
            }
            if (!(v instanceof java.math.BigDecimal || v instanceof Number)) {
                return false;
            }
            if (++seen > 20) {
                break;
            }
        }
        return seen > 0;
    }

    /**
     * Both formatters use Locale.ROOT, so output does not vary with the default locale; the z in
     * SECONDS appends the zone's short name.
     */
    private static final java.time.format.DateTimeFormatter SECONDS =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", java.util.Locale.ROOT);
    private static final java.time.format.DateTimeFormatter DATE =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd", java.util.Locale.ROOT);

    /** An instant carrying an offset is rendered in the given zone; text
     *  without an offset returns null. */
    static String local(String text, java.time.ZoneId zone, java.time.format.DateTimeFormatter how) {
        try {
            // OffsetDateTime.parse needs an explicit Z or offset, so offset-free text fails to
            // parse and yields null rather than being read in any zone.
            return java.time.OffsetDateTime.parse(text).atZoneSameInstant(zone).format(how);
        } catch (java.time.format.DateTimeParseException noOffset) {
            return null;
        }
    }

    /** Free text carrying ISO instants renders each one in the given zone:
     *  the sequence is matched as a whole, so digits are never re-parsed
     *  piecewise. */
    static String zoned(String text, java.time.ZoneId zone) {
        // Each regex match is converted when it carries an offset; a match without one is written
        // back unchanged.
        java.util.regex.Matcher m = INSTANT.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String local = local(m.group(), zone, SECONDS);
            // quoteReplacement keeps any $ or backslash in the replacement from being read as a
            // group reference.
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(local == null ? m.group() : local));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Seconds, fraction and offset are each optional, so a timestamp given only to the minute
     * still matches; only matches ending in Z or an hh:mm offset get converted.
     */
    private static final java.util.regex.Pattern INSTANT = java.util.regex.Pattern
            .compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:\\d{2})?");

    /** Formats with instants rendered in UTC. */
    static String format(Object value, String format) {
        return format(value, format, java.time.ZoneOffset.UTC);
    }

    /**
     * null formats as an empty string under every format. Without a format, whole-string instants
     * are converted or tidied, and everything else goes through Expr.text. Named formats apply
     * only when the value yields a number or, for date and datetime, is a string of ten or more
     * characters; any other combination also falls back to Expr.text.
     */
    static String format(Object value, String format, java.time.ZoneId zone) {
        if (value == null) {
            return "";
        }
        if (format == null || format.isEmpty()) {
            if (value instanceof String s && INSTANT.matcher(s).matches()) {
                String local = local(s, zone, SECONDS);
                // Offset-free instants are tidied instead: T becomes a space and a trailing
                // fractional-seconds part is dropped.
                return local != null ? local : s.replace('T', ' ').replaceAll("\\.\\d+(?=Z|[+-]|$)", "");
            }
            return Expr.text(value);
        }
        java.math.BigDecimal n = Aggregation.number(value);
        if (format.matches("0(\\.0+)?") && n != null) {
            // The scale is the count of zeros after the point: "0.00" has length 4, giving scale
            // 2, and HALF_EVEN rounding makes 2.345 print 2.34; "0" gives scale 0.
            int scale = format.contains(".") ? format.length() - 2 : 0;
            return n.setScale(scale, java.math.RoundingMode.HALF_EVEN).toPlainString();
        }
        if (format.equals("percent") && n != null) {
            // Fractions become percentages with one decimal: 0.1234 prints 12.3%.
            return n.multiply(java.math.BigDecimal.valueOf(100)).setScale(1, java.math.RoundingMode.HALF_EVEN)
                    .toPlainString() + "%";
        }
        if (format.equals("int") && n != null) {
            // HALF_EVEN rounds ties to the even neighbour: 2.5 prints 2 and 3.5 prints 4.
            return n.setScale(0, java.math.RoundingMode.HALF_EVEN).toPlainString();
        }
        if ((format.equals("date") || format.equals("datetime")) && value instanceof String s
                && s.length() >= 10) {
            String local = local(s, zone, format.equals("date") ? DATE : SECONDS);
            if (local != null) {
                return local;
            }
            // Without an offset, date keeps the first ten characters, and datetime swaps T for a
            // space and strips a trailing fraction and Z.
            return format.equals("date") ? s.substring(0, 10) : s.replace('T', ' ').replaceAll("(\\.\\d+)?Z$", "");
        }
        return Expr.text(value);
    }

}
