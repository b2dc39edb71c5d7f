/*
 * The runtime of transaction groups, migrations and reports. Watchers upsert and remove their
 * definitions; tick, called by the module's loop, applies migrations that have not run, ticks each
 * enabled group whose period has come round and runs each scheduled report that is due, all only
 * while the engine's runtime gate allows. A report runs its named query through the engine,
 * renders the rows as CSV or PDF and delivers the document to a file, an HTTP receiver or by
 * SMTP. The static helpers convert between wire TypedValues and JDBC values for the groups.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Transaction groups, migrations and reports over the engine's datasources. */
final class SqlRuntime {

    private static final System.Logger LOG = System.getLogger(SqlRuntime.class.getName());

    /** What the runtime needs from the host module. */
    interface Host {
        Optional<SignalProvider> signals();

        Map<UUID, SignalProvider.Provider> providers();

        Invocation invocation();

        /**
         * An empty answer makes the HTTP and e-mail deliveries fail with UNAVAILABLE before
         * anything is sent.
         */
        Optional<String> secret(UUID secretId);
    }

    /** One sampled row of a group: its time and its values in JDBC form. */
    record Row(Instant time, List<Object> values) {
    }

    /** A report's rows under their column headers. */
    record Table(List<String> headers, List<List<Object>> rows) {
    }

    /** A migration step that failed is tried again after this long; an unreachable database sooner. */
    static final Duration MIGRATION_RETRY = Duration.ofSeconds(60);
    /**
     * migrate pushes nextTry this far ahead before every attempt, so an attempt that throws, such
     * as a read-only or unreachable datasource, is retried 5 s later, while an attempt that
     * returns an outcome that is not done is retried after MIGRATION_RETRY, 60 s.
     */
    static final Duration MIGRATION_RECONNECT = Duration.ofSeconds(5);

    /** File names carry the run's time in this form. */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /**
     * The three maps below are concurrent, so tick can iterate them while upserts and removals
     * change them without a ConcurrentModificationException.
     */
    private final SqlEngine engine;
    private final Host host;
    private final Clock clock;
    private final HttpClient http;
    private final GroupQueue queue;
    /**
     * Built once in the constructor and handed to every GroupRunner, so all groups share the
     * engine, host, clock, queue and one GroupRecords.
     */
    private final GroupRunner.Deps deps;
    private final Map<UUID, GroupRunner> groups = new ConcurrentHashMap<>();
    private final Map<UUID, Migration> migrations = new ConcurrentHashMap<>();
    private final Map<UUID, Report> reports = new ConcurrentHashMap<>();

    /**
     * Per-migration state: since is the install time reported in the status, outcome stays null
     * until the first attempt returns one, and nextTry starts at since so the first tick after
     * install runs it.
     */
    private static final class Migration {
        final MigrationDef def;
        final Instant since;
        volatile MigrationDef.Outcome outcome;
        volatile String error;
        volatile Instant nextTry;

        Migration(MigrationDef def, Instant since) {
            this.def = def;
            this.since = since;
            this.nextTry = since;
        }
    }

    /**
     * Per-report state: runs and failures are atomic counters so runs started by tick and by
     * runReport both count, last is the newest receipt and next the next due time.
     */
    private static final class Report {
        final ReportDef def;
        final Instant since;
        final AtomicLong runs = new AtomicLong();
        final AtomicLong failures = new AtomicLong();
        volatile Instant next;
        volatile SqlService.ReportReceipt last;

        Report(ReportDef def, Instant since) {
            this.def = def;
            this.since = since;
            // A report without a schedule has next null, so tick never runs it and only runReport
            // can.
            this.next = def.schedule() == null ? null : def.schedule().next(since).orElse(null);
        }
    }

    SqlRuntime(SqlEngine engine, Host host, Clock clock, HttpClient http, GroupQueue queue) {
        this.engine = engine;
        this.host = host;
        this.clock = clock;
        this.http = http;
        this.queue = queue;
        this.deps = new GroupRunner.Deps(engine, host, clock, queue, new GroupRecords(queue), Procedures.JDBC);
    }

    void upsertGroup(UUID id, TransactionGroupDef def) {
        GroupRunner old = groups.get(id);
        // A runner is replaced only when the definition differs; an equal definition keeps the
        // running runner with its nextRun and history.
        if (old == null || !old.def.equals(def)) groups.put(id, new GroupRunner(id, def, deps));
    }

    /** A removed group leaves nothing queued or recorded behind. */
    void removeGroup(UUID id) {
        // queue.forget is called only when a runner was actually removed.
        if (groups.remove(id) != null) queue.forget(id);
    }

    void upsertMigration(UUID id, MigrationDef def) {
        Migration old = migrations.get(id);
        // A changed definition gets a new Migration with no outcome and nextTry now, so it is
        // attempted again on the next tick.
        if (old == null || !old.def.equals(def)) migrations.put(id, new Migration(def, clock.instant()));
    }

    void removeMigration(UUID id) {
        migrations.remove(id);
    }

    void upsertReport(UUID id, ReportDef def) {
        Report old = reports.get(id);
        // A changed definition re-arms the schedule from the current instant, dropping the old
        // next time and counters.
        if (old == null || !old.def.equals(def)) reports.put(id, new Report(def, clock.instant()));
    }

    void removeReport(UUID id) {
        reports.remove(id);
    }

    /** One pass: migrations first, so groups find their tables, then groups, then due reports. */
    void tick() {
        // Nothing runs while the runtime entitlement is not effective.
        if (engine.runtimeRefusal() != null) return;
        // One instant for the whole pass, so every migration, group and report is judged against
        // the same time.
        Instant now = clock.instant();
        migrations.forEach((id, m) -> {
            // A migration runs while enabled, not yet done and past nextTry; once an outcome
            // reports done it is never attempted again until its definition changes.
            if (m.def.enabled() && (m.outcome == null || !m.outcome.done()) && !now.isBefore(m.nextTry)) {
                migrate(id, m, now);
            }
        });
        for (GroupRunner runner : groups.values()) {
            if (!runner.def.enabled() || now.isBefore(runner.nextRun)) continue;
            // nextRun moves before tick runs, measured from this pass rather than from the old
            // nextRun: with everyMs 1000 and a pass at 10.3 s the next run is at 11.3 s, and a
            // failing tick waits its period instead of repeating at once.
            runner.nextRun = now.plusMillis(runner.def.everyMs());
            try {
                runner.tick();
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.WARNING, "Transaction group " + runner.id + " tick failed", e);
            }
        }
        reports.forEach((id, r) -> {
            // next is volatile, so it is read once and the same value is checked and used.
            Instant due = r.next;
            if (r.def.enabled() && due != null && !now.isBefore(due)) {
                // next is advanced before the run, so a slow or failing run does not make the
                // report due again on the next pass; an empty answer from the schedule leaves next
                // null and the report is never due again.
                r.next = r.def.schedule().next(now).orElse(null);
                run(id, r);
            }
        });
    }

    private void migrate(UUID id, Migration m, Instant now) {
        // Set first so every path through the catches below already has the short retry; only a
        // returned outcome that is not done lengthens it.
        m.nextTry = now.plus(MIGRATION_RECONNECT);
        try {
            if (engine.readOnly(m.def.datasourceId())) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "Datasource is read-only");
            }
            try (Connection c = engine.pool(m.def.datasourceId()).connection()) {
                // The outcome's own reason becomes the error, so a successful attempt with no
                // reason clears an earlier error.
                MigrationDef.Outcome outcome = m.def.apply(c, id, now);
                m.outcome = outcome;
                m.error = outcome.why();
                if (!outcome.done()) m.nextTry = now.plus(MIGRATION_RETRY);
            }
        } catch (Failure e) {
            m.error = e.getMessage();
        } catch (SQLException e) {
            // SQL errors are passed through Errors.sanitize before they are stored and shown in
            // the status.
            m.error = Errors.sanitize(e);
        }
        if (m.error != null) LOG.log(System.Logger.Level.WARNING, "Migration " + id + ": " + m.error);
    }

    /**
     * Ids are looked up as group, then migration, then report; unknown ids are skipped, so the
     * list can be shorter than ids.
     */
    List<ResourceStatus> status(List<UUID> ids) {
        List<ResourceStatus> out = new ArrayList<>();
        for (UUID id : ids) {
            GroupRunner runner = groups.get(id);
            Migration m = migrations.get(id);
            Report r = reports.get(id);
            if (runner != null) out.add(runner.status());
            else if (m != null) out.add(migrationStatus(id, m));
            else if (r != null) out.add(reportStatus(id, r));
        }
        return out;
    }

    private static ResourceStatus migrationStatus(UUID id, Migration m) {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("steps", (long) m.def.steps().size());
        MigrationDef.Outcome outcome = m.outcome;
        if (outcome != null) {
            metrics.put("applied", (long) outcome.applied());
            metrics.put("before", (long) outcome.before());
            if (outcome.stoppedAt() != null) metrics.put("stoppedAt", outcome.stoppedAt());
        }
        // Precedence: DISABLED, then DEGRADED when the latest attempt left an error, STARTING
        // before any outcome, otherwise RUNNING.
        ResourceStatus.State state = !m.def.enabled() ? ResourceStatus.State.DISABLED
                : m.error != null ? ResourceStatus.State.DEGRADED
                : outcome == null ? ResourceStatus.State.STARTING : ResourceStatus.State.RUNNING;
        return new ResourceStatus(id, state, m.error, m.since, metrics);
    }

    private static ResourceStatus reportStatus(UUID id, Report r) {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("runs", r.runs.get());
        metrics.put("failures", r.failures.get());
        metrics.put("format", r.def.format().name());
        if (r.next != null) metrics.put("nextRunAt", r.next);
        SqlService.ReportReceipt last = r.last;
        if (last != null) metrics.put("lastRunAt", last.startedAt());
        // Only the last receipt counts, so one successful run after failures clears DEGRADED.
        String message = last == null || last.succeeded() ? null : last.error();
        ResourceStatus.State state = !r.def.enabled() ? ResourceStatus.State.DISABLED
                : message != null ? ResourceStatus.State.DEGRADED : ResourceStatus.State.RUNNING;
        return new ResourceStatus(id, state, message, r.since, metrics);
    }

    List<SqlService.GroupExecution> executions(UUID groupId) {
        GroupRunner runner = groups.get(groupId);
        // An id that is a migration or report, not a group, is also NOT_FOUND here.
        if (runner == null) throw new Failure(Failure.Code.NOT_FOUND, "No such transaction group");
        return runner.executionList();
    }

    int commandsSettled(Map<UUID, Boolean> tookEffect) {
        int settled = 0;
        // Every runner sees the same map, and the result is the sum of their counts.
        for (GroupRunner runner : groups.values()) settled += runner.settle(tookEffect);
        return settled;
    }

    // ── Reports ────────────────────────────────────────────────────────────────

    /** Runs a report now; a failure after the lookup is reported in the receipt. */
    SqlService.ReportReceipt runReport(UUID reportId) {
        Report r = reports.get(reportId);
        if (r == null) throw new Failure(Failure.Code.NOT_FOUND, "No such report");
        // The lookup, disabled check and runtime gate throw to the caller; from run onward a
        // failure is returned in the receipt instead.
        if (!r.def.enabled()) throw new Failure(Failure.Code.CONFLICT, "Report is disabled");
        engine.requireRuntime();
        return run(reportId, r);
    }

    /**
     * rows, bytes and where keep what was reached before a failure: a query of 12 rows whose
     * delivery fails gives a receipt with 12 rows, the body's size, where null and succeeded
     * false.
     */
    private SqlService.ReportReceipt run(UUID id, Report r) {
        ReportDef def = r.def;
        UUID runId = UUID.randomUUID();
        Instant started = clock.instant();
        int rows = 0;
        long bytes = 0;
        String where = null;
        String error = null;
        try {
            Table table = table(def.template(), engine.run(def.queryId(), def.params()));
            rows = table.rows().size();
            // Any format other than CSV is rendered as PDF with the report name, template, table
            // and start time.
            byte[] body = def.format() == ReportDef.Format.CSV ? csv(table)
                    : PdfReport.render(def.name(), def.template(), table, started);
            bytes = body.length;
            // Without a configured fileName the pattern is {name}-{timestamp} plus the format's
            // extension.
            String name = def.destination().fileName() == null
                    ? "{name}-{timestamp}." + def.format().extension() : def.destination().fileName();
            String file = name.replace("{name}", def.name().replaceAll("[^A-Za-z0-9._-]", "_"))
                    .replace("{timestamp}", STAMP.format(started)).replace("{runId}", runId.toString());
            where = deliver(def, file, body, started);
        } catch (Failure e) {
            // A Failure already carries a message meant for the caller, so only that is kept and
            // logged without a stack trace.
            error = e.getMessage();
            LOG.log(System.Logger.Level.WARNING, "Report " + id + " failed: " + error);
        } catch (RuntimeException e) {
            // Any other runtime error keeps its class and message via toString and is logged with
            // its stack trace.
            error = e.toString();
            LOG.log(System.Logger.Level.WARNING, "Report " + id + " failed", e);
        }
        // runs counts every run, scheduled or manual; failures only those with an error.
        r.runs.incrementAndGet();
        if (error != null) r.failures.incrementAndGet();
        SqlService.ReportReceipt receipt = new SqlService.ReportReceipt(id, runId, started, clock.instant(),
                rows, bytes, where, error == null, error);
        r.last = receipt;
        return receipt;
    }

    /** The query's rows under the template's columns, or all of them. */
    static Table table(ReportDef.Template template, SqlService.QueryResult result) {
        // A SCALAR result becomes one row of one cell; singletonList is used because it accepts a
        // null scalar where List.of would throw.
        List<List<Object>> rows = "SCALAR".equals(result.kind())
                ? List.of(java.util.Collections.singletonList(result.scalar())) : result.rows();
        List<String> names = result.columns().stream().map(SqlService.Column::name).toList();
        // An empty template column list keeps every column with its query name as header.
        if (template.columns().isEmpty()) return new Table(names, rows);
        List<String> headers = new ArrayList<>();
        List<Integer> picked = new ArrayList<>();
        for (ReportDef.Column column : template.columns()) {
            // indexOf picks the first column of that name, and one template column may be picked
            // more than once.
            int index = names.indexOf(column.name());
            if (index < 0) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "The query returns no column " + column.name());
            }
            picked.add(index);
            // A column without a label is headed by its query name.
            headers.add(column.label() == null ? column.name() : column.label());
        }
        List<List<Object>> out = new ArrayList<>(rows.size());
        for (List<Object> row : rows) {
            List<Object> cells = new ArrayList<>(picked.size());
            for (int index : picked) cells.add(row.get(index));
            out.add(cells);
        }
        return new Table(headers, out);
    }

    /** RFC 4180 text in UTF-8: a header line, then one line per row, each ended by CRLF. */
    static byte[] csv(Table table) {
        StringBuilder out = new StringBuilder();
        // The headers are copied into a List<Object> so line can take both headers and rows.
        line(out, new ArrayList<>(table.headers()));
        for (List<Object> row : table.rows()) line(out, row);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void line(StringBuilder out, List<Object> cells) {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) out.append(',');
            Object v = cells.get(i);
            // null becomes an empty cell and a BigDecimal is written without exponent, so 1E+3 is
            // written 1000.
            String text = v == null ? "" : v instanceof BigDecimal d ? d.toPlainString() : String.valueOf(v);
            // A cell with a comma, quote, CR or LF is quoted and its quotes doubled: a"b becomes
            // "a""b".
            if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
                text = '"' + text.replace("\"", "\"\"") + '"';
            }
            out.append(text);
        }
        out.append("\r\n");
    }

    /** Delivers the document and names where it went. */
    private String deliver(ReportDef def, String file, byte[] body, Instant started) {
        ReportDef.Destination d = def.destination();
        // The switch covers each destination kind; each branch returns a description of where the
        // document went, used as the receipt's where.
        return switch (d.kind()) {
            case FILE -> toFile(Path.of(d.directory()), file, body);
            case HTTP -> toHttp(def, d, file, body);
            case EMAIL -> toMail(def, d.email(), d.timeoutMs(), file, body, started);
        };
    }

    private static String toFile(Path directory, String file, byte[] body) {
        try {
            Files.createDirectories(directory);
            Path target = directory.resolve(file);
            // Written beside the target and moved over it, so a reader never sees half a report.
            Path part = directory.resolve("." + file + ".part");
            Files.write(part, body);
            // A failure here, including a file system that cannot move atomically, surfaces as an
            // IOException and so as UNAVAILABLE.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return target.toString();
        } catch (IOException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "File delivery failed: " + Errors.describe(e));
        }
    }

    private String toHttp(ReportDef def, ReportDef.Destination d, String file, byte[] body) {
        // The destination's timeout bounds the request, the format sets Content-Type and the file
        // name is offered as the attachment's name.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(d.url()))
                .timeout(Duration.ofMillis(d.timeoutMs()))
                .header("Content-Type", def.format().contentType())
                .header("Content-Disposition", "attachment; filename=\"" + file + "\"")
                .method(d.method(), HttpRequest.BodyPublishers.ofByteArray(body));
        if (d.bearerSecretId() != null) {
            // A configured bearer secret that the host cannot find stops the delivery before any
            // request is sent.
            request.header("Authorization", "Bearer " + host.secret(d.bearerSecretId())
                    .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "Bearer secret not found")));
        }
        try {
            int status = http.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
            // Any status outside 200 to 299 fails: 302 gives 3, 404 gives 4, both UNAVAILABLE.
            if (status / 100 != 2) {
                throw new Failure(Failure.Code.UNAVAILABLE, "The HTTP receiver answered " + status);
            }
        } catch (IOException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "HTTP delivery failed: " + e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the run is reported as CANCELED, so the
            // calling thread still sees it.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "HTTP delivery interrupted");
        }
        // The receipt records the method and URL, for example "POST " followed by the URL.
        return d.method() + " " + d.url();
    }

    private String toMail(ReportDef def, ReportDef.Email email, long timeoutMs, String file, byte[] body,
            Instant started) {
        String password = email.passwordSecretId() == null ? null : host.secret(email.passwordSecretId())
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "SMTP password secret not found"));
        // TLS uses the smtps transport, encrypted from the start; STARTTLS and plain connections
        // use smtp.
        String protocol = email.security() == ReportDef.Security.TLS ? "smtps" : "smtp";
        Properties props = new Properties();
        // The property names follow the protocol: with TLS the read timeout is mail.smtps.timeout,
        // otherwise mail.smtp.timeout.
        String prefix = "mail." + protocol + ".";
        props.setProperty(prefix + "connectiontimeout", Long.toString(timeoutMs));
        props.setProperty(prefix + "timeout", Long.toString(timeoutMs));
        props.setProperty(prefix + "writetimeout", Long.toString(timeoutMs));
        // Authentication is switched on only when a username is configured.
        props.setProperty(prefix + "auth", Boolean.toString(email.username() != null));
        if (email.security() == ReportDef.Security.STARTTLS) {
            props.setProperty("mail.smtp.starttls.enable", "true");
            // With starttls.required the connection fails rather than carrying on unencrypted when
            // the server does not offer STARTTLS.
            props.setProperty("mail.smtp.starttls.required", "true");
        }
        // {name} and {timestamp} in subject and body take the report name and the start instant in
        // ISO-8601 text.
        String when = started.toString();
        try {
            Session session = Session.getInstance(props);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(email.from()));
            // The recipients are joined with commas and parsed as one address list.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", email.to())));
            message.setSubject(email.subject().replace("{name}", def.name()).replace("{timestamp}", when), "UTF-8");
            message.setSentDate(java.util.Date.from(started));
            MimeBodyPart text = new MimeBodyPart();
            text.setText(email.body().replace("{name}", def.name()).replace("{timestamp}", when), "UTF-8");
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(body, def.format().contentType())));
            attachment.setFileName(file);
            // A two-part message: the text body first, then the document as an attachment.
            message.setContent(new MimeMultipart(text, attachment));
            // try-with-resources closes the transport after sending, also when sending fails.
            try (Transport transport = session.getTransport(protocol)) {
                transport.connect(email.host(), email.port(), email.username(), password);
                transport.sendMessage(message, message.getAllRecipients());
            }
        } catch (MessagingException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "E-mail delivery failed: " + e.getMessage());
        }
        // The receipt names the recipients, for example EMAIL followed by the comma-separated
        // addresses.
        return "EMAIL " + String.join(",", email.to());
    }

    // ── Tag values and JDBC values ───────────────────────────────────────────────

    /** A JDBC or JSON value as the TypedValue of its own natural kind; null is NULL. */
    static TypedValue typedValue(Object v) {
        // The checks run in order: Boolean, String, Timestamp, Instant and byte arrays before the
        // general Number case, and Double or Float before other numbers.
        if (v == null) return new TypedValue(TypedValue.Kind.NULL, null);
        if (v instanceof Boolean b) return new TypedValue(TypedValue.Kind.BOOLEAN, b);
        if (v instanceof String s) return new TypedValue(TypedValue.Kind.STRING, s);
        if (v instanceof Timestamp t) return new TypedValue(TypedValue.Kind.TIMESTAMP, t.toInstant());
        if (v instanceof Instant i) return new TypedValue(TypedValue.Kind.TIMESTAMP, i);
        // Bytes travel as Base64 text; jdbcData decodes them back.
        if (v instanceof byte[] b) return new TypedValue(TypedValue.Kind.BYTES, Base64.getEncoder().encodeToString(b));
        if (v instanceof Double || v instanceof Float) return new TypedValue(TypedValue.Kind.FLOAT64, ((Number) v).doubleValue());
        // Other numbers go through TagIo.number to a BigDecimal: 5.0 has no fractional part and
        // becomes INT64 5, while 2.5 or a value beyond the long range, such as 1E20, becomes
        // FLOAT64.
        if (v instanceof Number n) {
            BigDecimal d = TagIo.number(n);
            try {
                return new TypedValue(TypedValue.Kind.INT64, BigInteger.valueOf(d.longValueExact()));
            } catch (ArithmeticException fractional) {
                return new TypedValue(TypedValue.Kind.FLOAT64, d.doubleValue());
            }
        }
        // Any other type becomes STRING through its toString.
        return new TypedValue(TypedValue.Kind.STRING, v.toString());
    }

    /** The JDBC value of a tag read; a value of bad quality is stored as NULL. */
    static Object jdbcValue(TypedValue value, Quality quality) {
        // A null quality is not treated as bad, so the value is stored.
        if (quality != null && quality.severity() == Quality.Severity.BAD) return null;
        return jdbcData(value);
    }

    /** The JDBC value of a TypedValue, whatever its quality. */
    static Object jdbcData(TypedValue value) {
        if (value == null) return null;
        Object data = value.data();
        return switch (value.type()) {
            case MISSING, NULL -> null;
            case BOOLEAN, STRING, ENUM, DECIMAL, FLOAT64 -> data;
            // Inverse of typedValue's BYTES case: the Base64 text is decoded back to bytes.
            case BYTES -> Base64.getDecoder().decode((String) data);
            case TIMESTAMP -> Timestamp.from((Instant) data);
            // A float keeps its decimal text: 0.1f is 0.1, not 0.10000000149011612.
            case FLOAT32 -> Double.parseDouble(data.toString());
            case DURATION, INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> {
                BigInteger i = (BigInteger) data;
                // A bit length under 64 fits a long: 2^63 - 1 has 63 bits and becomes a long,
                // while a UINT64 of 2^63 has 64 bits and is stored as a BigDecimal.
                yield i.bitLength() < Long.SIZE ? (Object) i.longValue() : new BigDecimal(i);
            }
            // ARRAY and STRUCT values are stored as JSON text built by plain.
            case ARRAY, STRUCT -> Json.render(plain(value));
        };
    }

    /** An ARRAY or STRUCT as plain JSON values. */
    private static Object plain(TypedValue value) {
        if (value.type() == TypedValue.Kind.ARRAY) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value.data()) out.add(plain((TypedValue) item));
            return out;
        }
        if (value.type() == TypedValue.Kind.STRUCT) {
            Map<String, Object> out = new java.util.TreeMap<>();
            ((Map<?, ?>) value.data()).forEach((k, v) -> out.put((String) k, plain((TypedValue) v)));
            return out;
        }
        Object data = jdbcData(value);
        if (data instanceof Timestamp t) return t.toInstant().toString();
        if (data instanceof byte[]) return value.data();
        return data;
    }
}
