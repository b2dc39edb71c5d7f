/*
 * Holds the reports a gateway knows and carries each one from its parsed definition to a recorded
 * run and its queued deliveries. report and retired keep the shared maps (reports, reservations,
 * schedule slots) in step, while validate and status only read them. run checks the draft,
 * enabled, template, runtime and licence refusals and resolves parameters. It then calls render,
 * which fetches the sources, composes a document and hands it to the registered renderer, and
 * finally stores the run and queues deliveries in its format. tick, called by a scheduler, runs
 * due schedules and then deliverDue, which sends queued artifacts with bounded retries;
 * scheduleRefusal and overLimit apply the licensed cap on active schedules.
 */
package com.rennerio.scadaops.reports;

import static com.rennerio.scadaops.sdk.Failure.Code.CAPACITY_EXHAUSTED;
import static com.rennerio.scadaops.sdk.Failure.Code.CONFLICT;
import static com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION;
import static com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND;
import static com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED;
import static com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE;
import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.WARNING;

import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.Schedule;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.reports.ReportDocument;
import com.rennerio.scadaops.sdk.reports.ReportRendererType;
import com.rennerio.scadaops.sdk.reports.ReportSourceType;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Everything that turns a report's definition into data and a file: fetching its sources under one deadline, composing the document, rendering it, validating
 * it, and judging whether a run should happen.
 */
final class ReportEngine implements AutoCloseable {

	/**
	 * Used for failures that are logged rather than thrown: an unexpected run failure, a refused
	 * scheduled run and a failed delivery pass.
	 */
	private static final System.Logger LOG = System.getLogger(ReportEngine.class.getName());

	/**
	 * @param body
	 *            the JSON body the definition was parsed from
	 */
	record Report(UUID id, String revision, String body, ReportDef def, Instant since) {
	}

	/**
	 * A finished render: the bytes, their content type, the problems that did not fail it, the fetched sources and the page count.
	 */
	record Rendered(byte[] bytes, String contentType, List<String> problems, List<Sources.Fetched> sources, int pages) {
	}

	/**
	 * 32 × 1024 × 1024 = 33,554,432 bytes, the 32 MiB named in render's message; passed to the
	 * renderer in its context and checked again on the bytes it returns.
	 */
	static final int RUN_FORMAT_MAX_BYTES = 32 * 1024 * 1024;

	/** Delay before each retry of a failed delivery. */
	static final long[] BACKOFF_SECONDS = { 30, 120, 600 };

	/** Where runs, their artifacts and their deliveries are kept. */
	private final RunStore store;

	/**
	 * Supplies the expression functions, the format and source registry, the development flag and
	 * renderer invocations.
	 */
	private final Services services;
	/**
	 * Every timestamp here comes from this clock: since, reservations, run start and finish,
	 * schedule slots and delivery due times.
	 */
	private final Clock clock;
	/**
	 * Sends one artifact to one delivery target and answers an outcome whose state is DELIVERED,
	 * UNKNOWN or another value treated as a failure.
	 */
	private final Deliveries deliveries;

	/** The reports known to this engine, by id. */
	private final Map<UUID, Report> reports = new ConcurrentHashMap<>();

	/**
	 * Schedules granted a slot by {@link #scheduleRefusal} but not yet saved, and when granted.
	 *
	 * <p>
	 * The refusal check and the save that acts on it are two calls; the reservation holds the slot between them. It expires after {@link #RESERVATION}, so a
	 * writer that never saves does not hold a slot forever.
	 */
	private final Map<UUID, Instant> reserved = new ConcurrentHashMap<>();

	/** How long a reservation holds a slot. */
	static final Duration RESERVATION = Duration.ofSeconds(30);

	// This engine's view of each report's failed runs and schedule slots.
	private final Map<UUID, AtomicLong> failures = new ConcurrentHashMap<>();
	/**
	 * The slot tick last computed for each report, shown by status as nextRunAt; report clears it
	 * so an edited schedule does not show the old definition's slot.
	 */
	private final Map<UUID, Instant> nextRun = new ConcurrentHashMap<>();
	/**
	 * The slot each schedule last fired on, the anchor for its next slot; filled from the store's
	 * last scheduled run the first time tick sees a report, then kept only in memory.
	 */
	private final Map<UUID, Instant> lastSlot = new ConcurrentHashMap<>();

	/** Why the licence refuses runs, or {@code null} when they are admitted. */
	private volatile Supplier<String> admission = () -> null;

	/** Why nothing may run or deliver right now, or {@code null}. */
	private volatile Supplier<String> runtimeRefusal = () -> null;

	/** The licensed cap on active schedules: {@code empty} when nothing constrains it. */
	private volatile Supplier<OptionalLong> scheduleLimit = () -> OptionalLong.empty();

	/**
	 * The collaborators are kept as given; the report map starts empty and fills only through
	 * report.
	 */
	ReportEngine(RunStore store, Services services, Clock clock, Deliveries deliveries) {
		this.store = store;
		this.services = services;
		this.clock = clock;
		this.deliveries = deliveries;
	}

	/**
	 * Adds or replaces a report, parsing its body; a replaced report keeps its original {@code since}.
	 */
	void report(UUID id, String revision, String body) {
		// A replaced report keeps its first since because activeSchedules orders by since and
		// overLimit picks the schedules beyond the cap from that order; resetting it would move an
		// edited schedule to the end.
		Instant since = reports.containsKey(id) ? reports.get(id).since : clock.instant();
		// ReportDef.parse runs before anything is stored, so a body that fails to parse leaves the
		// earlier definition, its reservation and its nextRun in place.
		reports.put(id, new Report(id, revision, body, ReportDef.parse(body), since));
		// The save settles its pending reservation.
		reserved.remove(id);
		nextRun.remove(id); // a revised schedule owes its next slot to the new definition, not the old one's
	}

	/** Forgets a report and its scheduling state. */
	void retired(UUID id) {
		// All four scheduling maps drop the id, so a retired report neither counts toward the
		// schedule cap nor keeps a reservation or anchor.
		reports.remove(id);
		reserved.remove(id);
		nextRun.remove(id);
		lastSlot.remove(id);
	}


	/** A snapshot of every report. */
	Map<UUID, Report> reports() {
		// An immutable copy, so callers can iterate it while reports are added or retired.
		return Map.copyOf(reports);
	}

	/** One report, or NOT_FOUND. */
	Report report(UUID id) {
		Report r = reports.get(id);
		// A missing id becomes a NOT_FOUND Failure rather than null, so callers such as run need
		// no null check.
		if (r == null) {
			throw new Failure(NOT_FOUND, "No report " + id);
		}
		return r;
	}

	/**
	 * Built anew on every call from the function set services answers at that moment; render and
	 * previewSource each take one and share it between their sources and composer.
	 */
	private Expr expr() {
		return new Expr(services.functions());
	}

	/** Why a folder cannot take file deliveries, or {@code null} when it can. */
	static String folderProblem(String directory) {
		java.nio.file.Path path;
		try {
			// Path.of throws InvalidPathException on text the platform cannot parse; it is turned
			// into a sentence instead of escaping validate.
			path = java.nio.file.Path.of(directory);
		} catch (java.nio.file.InvalidPathException bad) {
			return "the folder " + directory + " is not a valid path";
		}
		if (!path.isAbsolute()) {
			// A relative path resolves against the gateway's working directory: not a place anyone chose on purpose.
			return "the folder " + directory + " is not a full path (start it with / or a drive)";
		}
		// The checks go from coarse to fine and each returns, so a folder gets one message: a
		// missing folder is reported as missing, not also as unwritable.
		if (!java.nio.file.Files.exists(path)) {
			return "the folder " + directory + " does not exist on the gateway; create it, or choose one that does";
		}
		if (!java.nio.file.Files.isDirectory(path)) {
			return directory + " on the gateway is a file, not a folder";
		}
		// isWritable answers for the gateway process's own account, which is why the message
		// points at the service account.
		if (!java.nio.file.Files.isWritable(path)) {
			return "the gateway may not write to the folder " + directory
					+ " (give its service account write access, or choose another folder)";
		}
		return null;
	}

	/**
	 * Everything wrong with a definition, each as a sentence an operator can act on: an expression that does not parse, a reference to nothing, a format or
	 * source kind no module registers, settings a source refuses.
	 */
	List<String> validate(UUID id, ReportDef def) {
		// Every check adds to this list rather than stopping at the first problem; an empty list
		// means the definition passed them all.
		List<String> out = new ArrayList<>();

		// An unknown id, a report not marked as a template and self-reference each give one
		// message; only the first that applies is added.
		if (def.templateId() != null) {
			Report template = reports.get(def.templateId());
			if (template == null) {
				out.add("templateId: no such report");
			} else if (!template.def.template()) {
				out.add("templateId: that report is not a template");
			} else if (template.id.equals(id)) {
				out.add("templateId: a report cannot be its own template");
			}
		}

		// This report's own source names, against which each element's source reference is
		// checked.
		Set<String> sources = new HashSet<>();
		for (ReportDef.Source s : def.sources()) {
			sources.add(s.name());
		}
		// A report whose template is known is checked against the template's layout, because that
		// is the layout render uses; with an unknown template its own layout is checked and the
		// templateId message above already reports it.
		ReportDef.Layout layout = def.templateId() != null && reports.containsKey(def.templateId())
				? reports.get(def.templateId()).def.layout()
				: def.layout();
		// Header, body and footer are walked in that order; each message is labelled with the
		// element's kind and the field that failed.
		for (List<ReportDef.Element> band : List.of(layout.header(), layout.body(), layout.footer())) {
			for (ReportDef.Element e : band) {
				if (e.text() != null) {
					diagnose(e.text(), e.kind() + ".text", out);
				}
				if (e.when() != null) {
					diagnose(e.when(), e.kind() + ".when", out);
				}
				for (ReportDef.Rule r : e.rules()) {
					diagnose(r.when(), e.kind() + ".rules", out);
				}
				// An element naming a source that this report does not define would render with no
				// table behind it.
				if (e.source() != null && !sources.contains(e.source())) {
					out.add(e.kind() + ": no source '" + e.source() + "'");
				}
			}
		}
		// Source settings may carry expressions too: from, to, filter and params.
		for (ReportDef.Source s : def.sources()) {
			Json.Obj settings = Json.Obj.parse("settings", s.settingsJson());
			// Only string values are diagnosed; a number or object under from, to or filter is
			// passed over here.
			for (String key : List.of("from", "to", "filter")) {
				Object v = settings.raw(key);
				if (v instanceof String text) {
					diagnose(text, "source " + s.name() + "." + key, out);
				}
			}
			Json.Obj params = settings.object("params");
			if (params != null) {
				for (String k : params.keys()) {
					// Every param value is diagnosed as an expression, labelled with its key.
					diagnose(params.required(k, 4096), "source " + s.name() + ".params." + k, out);
				}
			}
		}

		// A delivery must use one of the report's formats, because run queues only the deliveries
		// whose format it rendered.
		for (ReportDef.Delivery d : def.deliveries()) {
			if (!def.formats().contains(d.format())) {
				out.add("deliveries: format " + d.format() + " is not among the report's formats");
			}
			// A file delivery needs a folder it can write into.
			if (d.kind() == ReportDef.DeliveryKind.FILE) {
				String folder = folderProblem(d.directory());
				if (folder != null) {
					out.add("deliveries: " + folder);
				}
			}
		}

		// Registration is checked against the registry services answers now, so a module that is
		// not loaded makes a saved report invalid until it returns.
		ReportRegistry registry = services.registry();
		for (String format : def.formats()) {
			if (!registry.hasFormat(format)) {
				out.add("formats: " + format + " is not registered by any module");
			}
		}
		// Each non-builtin source is created once with its settings and closed, so its module can refuse them.
		for (ReportDef.Source s : def.sources()) {
			if (Sources.isBuiltIn(s.kind())) {
				continue;
			}
			ReportSourceType type = registry.source(s.kind());
			if (type == null) {
				out.add("source " + s.name() + ": kind " + s.kind() + " is not registered by any module");
				continue;
			}
			try {
				// The created source is closed at once, since only a refusal matters; a Failure
				// keeps its own message, while any other exception is prefixed with "settings
				// refused".
				type.create(s.settingsJson(),
						new ReportSourceType.Host(id, def.name(), services.development())).close();
			} catch (Failure failure) {
				out.add("source " + s.name() + ": " + failure.getMessage());
			} catch (Exception failure) {
				out.add("source " + s.name() + ": settings refused: " + failure.getMessage());
			}
		}
		return out;
	}

	private void diagnose(String text, String what, List<String> out) {
		// Only diagnostics marked as errors become problems; warnings from Expr.diagnose are
		// dropped here.
		for (Diagnostic d : Expr.diagnose(text, services.functions())) {
			if (d.error()) {
				out.add(what + ": " + d.message());
			}
		}
	}

	/**
	 * The parameters a run uses: every declared one takes its given value or, when absent, its default, checked against its declared type. Undeclared
	 * parameters are refused.
	 */
	Map<String, Object> parameters(ReportDef def, String parametersJson) {
		// A null or blank body counts as {}, so a run with no parameters still gets every default.
		Object parsed = Json.parse(parametersJson == null || parametersJson.isBlank() ? "{}" : parametersJson);
		// Any JSON other than an object, an array for example, is refused.
		if (!(parsed instanceof Map<?, ?> given)) {
			throw new Failure(INVALID_CONFIGURATION, "parameters must be a JSON object");
		}
		Map<String, Object> out = new LinkedHashMap<>();
		// Declared parameters are walked in the definition's order, and the LinkedHashMap keeps
		// that order in the result.
		for (var e : def.parameters().entrySet()) {
			Object value = given.get(e.getKey());
			// A missing key, or a value that parsed to null, falls back to the declared default.
			if (value == null) {
				value = e.getValue().defaultJson();
			}
			// With neither a value nor a default, a required parameter fails and an optional one
			// is kept as a null entry, so its key is still present.
			if (value == null) {
				if (e.getValue().required()) {
					throw new Failure(INVALID_CONFIGURATION, "parameters." + e.getKey() + " is required");
				}
				out.put(e.getKey(), null);
				continue;
			}
			// Converting to the declared type is the type check.
			TypedValue typed;
			try {
				typed = Values.typed(value, e.getValue().type());
			} catch (Failure failure) {
				throw new Failure(INVALID_CONFIGURATION, "parameters." + e.getKey() + ": " + failure.getMessage());
			}
			// The converted value is stored in its typed JSON form, not as given, so later stages
			// all see the declared type's form.
			out.put(e.getKey(), Values.json(typed));
		}
		// Undeclared keys are checked after the declared ones, so a missing required parameter is
		// reported before an unknown one.
		for (Object key : given.keySet()) {
			if (!def.parameters().containsKey(key.toString())) {
				throw new Failure(INVALID_CONFIGURATION, "parameters." + key + " is not declared by the report");
			}
		}
		return out;
	}

	/** The tag access of the actor a run runs as. */
	TagAccess access(UUID actor) {
		return TagAccess.of(services, actor);
	}

	/**
	 * A run in memory: fetch, compose, render. Touches no store and no destination; whatever could not be reached is in the problems list.
	 *
	 * <p>
	 * Fails when the format is not offered or not registered, when the template is missing, when every source failed, or when the renderer answers nothing or
	 * too much.
	 */
	Rendered render(UUID id, ReportDef def, Map<String, Object> parameters, String format, Instant now,
			TagAccess access) {
		// The format is checked against the definition first, then against the registry: an
		// offered but unregistered format is UNAVAILABLE, not a configuration error.
		if (!def.formats().contains(format)) {
			throw new Failure(INVALID_CONFIGURATION, "The report does not offer " + format);
		}
		ReportRendererType renderer = services.registry().renderer(format);
		if (renderer == null) {
			throw new Failure(UNAVAILABLE, "The format " + format + " is not registered by any module");
		}
		// A template supplies only the layout; sources, parameters, formats and timeout stay the
		// report's own.
		ReportDef.Layout layout = def.layout();
		if (def.templateId() != null) {
			Report template = reports.get(def.templateId());
			// Beyond validate's checks, a template that exists but is no longer marked as one
			// fails the render here.
			if (template == null || !template.def.template()) {
				throw new Failure(INVALID_CONFIGURATION, "The report's template is missing");
			}
			layout = template.def.layout();
		}
		//
		// A source that fails leaves its section empty and the run still answers.
		//
		Expr expr = expr();
		// All sources get the report's timeoutMs and the same now, so every source and expression
		// evaluates against one run time.
		List<Sources.Fetched> fetched = new Sources(services, expr, id, def.name(), access).fetchAll(def,
				parameters, now, Duration.ofMillis(def.timeoutMs()));
		Map<String, Table> tables = new LinkedHashMap<>();
		List<String> problems = new ArrayList<>();
		// The error of each failed source, by source name.
		Map<String, String> failed = new LinkedHashMap<>();
		// The warnings of each source that returned with problems, by source name.
		Map<String, List<String>> partial = new LinkedHashMap<>();
		// Counts failed sources; a source with both an error and warnings counts once but adds a
		// problem line for each.
		int failures = 0;
		for (Sources.Fetched f : fetched) {
			tables.put(f.name(), f.table());
			if (f.error() != null) {
				problems.add("source " + f.name() + ": " + f.error());
				failed.put(f.name(), f.error());
				failures++;
			}
			for (String warning : f.warnings()) {
				problems.add("source " + f.name() + ": " + warning);
			}
			if (!f.warnings().isEmpty()) {
				partial.put(f.name(), f.warnings());
			}
		}
		//
		// When every source failed there is nothing to report, so the render fails.
		//
		if (!fetched.isEmpty() && failures == fetched.size()) {
			throw new Failure(allFailed(fetched),
					(fetched.size() == 1 ? "Its source failed: " : "Every source failed: ") + String.join("; ", problems));
		}

		// The composer gets the failed and partial maps by source name, so a section can tell an
		// empty table from a failed or incomplete source.
		ReportDocument doc = new Composer(expr, failed, partial, def.zone()).compose(def, layout, parameters, tables, now,
				problems);

		// The renderer gets the report's timeout and the size cap.
		byte[] bytes = renderer.render(
				services.invocation(java.time.Duration.ofMillis(def.timeoutMs())), doc,
				new ReportRendererType.RenderContext(id, def.name(), Json.render(parameters), now,
						RUN_FORMAT_MAX_BYTES));
		// The cap passed in the context is checked again on the answer, so nothing larger than
		// RUN_FORMAT_MAX_BYTES is stored or delivered.
		if (bytes == null) {
			throw new Failure(UNAVAILABLE, "The renderer answered nothing");
		}
		if (bytes.length > RUN_FORMAT_MAX_BYTES) {
			throw new Failure(CAPACITY_EXHAUSTED, "The rendered report exceeds 32 MiB");
		}
		// Only the PDF format is counted, by loading the bytes; every other format reports one
		// page, and an unreadable PDF reports 0.
		int pages = format.equals("PDF") ? pages(bytes) : 1;
		return new Rendered(bytes, renderer.descriptor().contentType(), problems, fetched, pages);
	}

	/**
	 * The codes a caller can do something about: a grant it was not given, an id it may not know, a definition it can fix.
	 */
	private static final java.util.Set<Failure.Code> ASKED = java.util.EnumSet.of(PERMISSION_DENIED, NOT_FOUND,
			INVALID_CONFIGURATION);

	/**
	 * The code of a render whose every source failed: the code they share when all are among {@link #ASKED}, INVALID_CONFIGURATION when those differ, and
	 * UNAVAILABLE when any failed otherwise.
	 */
	static Failure.Code allFailed(List<Sources.Fetched> fetched) {
		Failure.Code common = null;
		for (Sources.Fetched f : fetched) {
			// A source with no code, or with any code outside ASKED, makes the whole answer
			// UNAVAILABLE at once.
			if (f.code() != null && ASKED.contains(f.code())) {
				// E.g. two sources failing with NOT_FOUND give NOT_FOUND; one NOT_FOUND and one
				// PERMISSION_DENIED give INVALID_CONFIGURATION.
				common = common == null || common == f.code() ? f.code() : INVALID_CONFIGURATION;
			} else {
				return UNAVAILABLE;
			}
		}
		// common stays null only for an empty list, which render never passes; UNAVAILABLE is
		// answered then.
		return common == null ? UNAVAILABLE : common;
	}

	/** How many pages a rendered PDF has, or 0 when it cannot be read. */
	private static int pages(byte[] pdf) {
		// The whole document is parsed just to count its pages; try-with-resources closes it, and
		// an IOException gives 0 pages rather than failing the run.
		try (PDDocument d = Loader.loadPDF(pdf)) {
			return d.getNumberOfPages();
		} catch (IOException failure) {
			return 0;
		}
	}

	/** Sets the licence check asked before each run. */
	void admission(Supplier<String> check) {
		// Null is refused; the supplier is asked on every run, so a changed licence takes effect
		// on the next run.
		admission = Objects.requireNonNull(check);
	}

	/**
	 * Asked before each run, at the start of each tick and around each delivery; any non-null
	 * answer refuses them.
	 */
	void runtimeRefusal(Supplier<String> supplier) {
		runtimeRefusal = supplier;
	}

	/** The licensed cap on active schedules: empty when unlimited or no licence is installed. */
	void scheduleLimit(Supplier<OptionalLong> limit) {
		scheduleLimit = Objects.requireNonNull(limit);
	}

	/** A schedule that runs on its own: configured, enabled, and neither a draft nor a template. */
	static boolean activeSchedule(ReportDef def) {
		// The same four conditions tick applies inline before computing a slot.
		return def.schedule() != null && def.enabled() && !def.template() && !def.draft();
	}

	/**
	 * Why enabling this schedule would exceed the licence, or {@code null} if it fits, is already active, or nothing constrains it. Counts the other active
	 * schedules and the pending reservations; a granted slot is reserved until the save arrives. {@link #overLimit} covers schedules already enabled.
	 */
	synchronized String scheduleRefusal(UUID id, ReportDef def) {
		// A definition that would not be active needs no slot, whatever the licence says.
		if (!activeSchedule(def)) {
			return null;
		}
		// A schedule that is already active owes no new slot.
		Report current = id == null ? null : reports.get(id);
		if (current != null && activeSchedule(current.def)) {
			return null;
		}
		// E.g. limit 3 with two other active schedules and no reservations: 2 < 3, so the slot is
		// granted and reserved; a second caller within 30 seconds counts 2 + 1 = 3 and is refused.
		OptionalLong limit = scheduleLimit.get();
		if (limit.isEmpty()) {
			return null;
		}
		// Other active schedules and other reservations: our own reservation is not competing with us.
		long enabled = activeSchedules().stream().filter(r -> !r.id.equals(id)).count();
		enabled += pendingReservations(id);
		if (enabled < limit.getAsLong()) {
			// Hold the slot until the save arrives.
			if (id != null) {
				reserved.put(id, clock.instant());
			}
			return null;
		}
		return "Entitlement limit reached: the licence allows " + limit.getAsLong() + " enabled report schedule(s)"
				+ " (limit 'schedules') and " + enabled + " are enabled; disable another schedule or install a grant"
				+ " with a higher limit";
	}

	/**
	 * The active schedules beyond the licensed limit, in creation order: they keep running, but no further schedule can be enabled. Empty when unlimited or
	 * within limit.
	 */
	Set<UUID> overLimit() {
		// With no limit, nothing is over it.
		OptionalLong limit = scheduleLimit.get();
		if (limit.isEmpty()) {
			return Set.of();
		}
		List<Report> active = activeSchedules();
		Set<UUID> out = new HashSet<>();
		// Schedules after the first limit in creation order; e.g. limit 2 with five active gives
		// the third to fifth. The int cast comes after min with the list size, so a very large
		// limit cannot overflow it.
		for (int i = (int) Math.min(limit.getAsLong(), active.size()); i < active.size(); i++) {
			out.add(active.get(i).id);
		}
		return out;
	}

	/** Reservations still inside their window, excluding the caller's own: each is a slot not yet spoken for in storage but not free either. */
	private long pendingReservations(UUID id) {
		// Expired reservations are pruned before counting, so entries left by writers that never
		// saved do not pile up.
		Instant oldest = clock.instant().minus(RESERVATION);
		reserved.values().removeIf(at -> at.isBefore(oldest));
		// The caller's own reservation is left out so a repeated check for one report does not
		// compete with itself.
		return reserved.keySet().stream().filter(other -> !other.equals(id)).count();
	}

	/** The active schedules, in a stable order. */
	private List<Report> activeSchedules() {
		List<Report> out = new ArrayList<>();
		for (Report r : reports.values()) {
			if (activeSchedule(r.def)) {
				out.add(r);
			}
		}
		// Creation order, then id.
		out.sort(Comparator.comparing((Report r) -> r.since).thenComparing(r -> r.id.toString()));
		// The id tiebreak keeps the order total when two reports share a since, so overLimit picks
		// the same schedules on every call.
		return out;
	}

	/**
	 * Runs a report and records the run, successful or failed. A run that is refused (draft, disabled, template, runtime, licence, format, hidden tags)
	 * throws instead of being recorded.
	 *
	 * @param deliver
	 *            whether a successful run queues the report's deliveries in its format
	 */
	RunStore.Run run(UUID id, String parametersJson, String format, UUID startedBy, String trigger,
			boolean deliver) {
		Report report = report(id);
		ReportDef def = report.def;
		// Refusals come in a fixed order: draft, disabled, template, then runtime and licence,
		// then format; each throws before anything is stored or counted as a failure.
		if (def.draft()) {
			throw new Failure(INVALID_CONFIGURATION,
					"The report is a draft; finish it and save it without the draft mark to run it");
		}
		if (!def.enabled()) {
			throw new Failure(UNAVAILABLE, "The report is disabled");
		}
		if (def.template()) {
			throw new Failure(INVALID_CONFIGURATION, "A template is not run; run a report that uses it");
		}
		// The runtime and the licence are asked on every run.
		String refused = runtimeRefusal.get();
		// The runtime refusal is asked first and wins; the licence is asked only when the runtime
		// admits runs.
		if (refused == null) {
			refused = admission.get();
		}
		if (refused != null) {
			throw new Failure(PERMISSION_DENIED, refused);
		}
		if (!def.formats().contains(format)) {
			throw new Failure(INVALID_CONFIGURATION, "The report does not offer " + format);
		}
		// started is both the run's recorded start and the now every source and expression is
		// evaluated against.
		Instant started = clock.instant();
		UUID runId = UUID.randomUUID();
		// Parameter errors throw here, outside the try below, so a bad parameter body is never
		// recorded as a failed run.
		Map<String, Object> parameters = parameters(def, parametersJson);
		TagAccess access = access(startedBy);
		// Stays null on failure, and the store is then given no artifact.
		byte[] bytes = null;
		RunStore.Run run;
		try {
			Rendered rendered = render(id, def, parameters, format, started, access);
			//
			// A run that left out tags the caller cannot see is refused rather than recorded.
			//
			if (access.concealsAbsence() && access.leftSomethingOut()) {
				throw new Failure(NOT_FOUND, RUN_REFUSED_HIDDEN);
			}
			if (access.refused() != null) {
				throw new Failure(PERMISSION_DENIED, access.refused());
			}
			bytes = rendered.bytes();
			// The recorded run carries the revision that ran, the SHA-256 of the bytes and the
			// signal ids the run read.
			run = new RunStore.Run(runId, id, def.name(), report.revision(), startedBy, trigger, started,
					clock.instant(), format, Json.render(parameters), Json.render(sourcesJson(rendered.sources())),
					Json.render(rendered.problems()), sha256(bytes), bytes.length, rendered.pages(), null,
					RunStore.Run.signals(access.read()));
		} catch (Failure failure) {
			//
			// Hidden tags or refused access throw; any other failure is recorded without an artifact.
			//
			if (access.concealsAbsence() && access.leftSomethingOut()) {
				throw new Failure(failure.code(), refusedHidden(failure.getMessage()));
			}
			if (access.refused() != null) {
				throw new Failure(PERMISSION_DENIED, access.refused());
			}
			// Only recorded failures are counted; refusals thrown above leave the counter
			// untouched.
			failures.computeIfAbsent(id, k -> new AtomicLong()).incrementAndGet();
			run = new RunStore.Run(runId, id, def.name(), report.revision(), startedBy, trigger, started,
					clock.instant(), format, Json.render(parameters), "[]", "[]", null, 0, 0,
					failure.code() + ": " + failure.getMessage(), RunStore.Run.signals(access.read()));
		} catch (RuntimeException failure) {
			//
			// An unexpected failure is recorded too, unless tags were left out.
			//
			if (access.concealsAbsence() && access.leftSomethingOut()) {
				throw new Failure(NOT_FOUND, refusedHidden("Run failed: " + failure.getMessage()));
			}
			// Logged with its stack trace, since the recorded run keeps only the message.
			LOG.log(WARNING, "Report " + id + " run failed", failure);
			failures.computeIfAbsent(id, k -> new AtomicLong()).incrementAndGet();
			run = new RunStore.Run(runId, id, def.name(), report.revision(), startedBy, trigger, started,
					clock.instant(), format, Json.render(parameters), "[]", "[]", null, 0, 0,
					"Run failed: " + failure.getMessage(), RunStore.Run.signals(access.read()));
		}
		// Successes and recorded failures alike are inserted, together with the format's file
		// extension and keepRuns.
		store.insert(run, bytes, services.registry().extension(format), def.keepRuns());
		// Only deliveries whose format matches the one rendered are queued; i is the delivery's
		// position in the definition, which deliverDue uses to find it again.
		if (run.succeeded() && deliver) {
			List<RunStore.Delivery> queued = new ArrayList<>();
			for (int i = 0; i < def.deliveries().size(); i++) {
				ReportDef.Delivery d = def.deliveries().get(i);
				if (d.format().equals(format)) {
					// Each is queued as PENDING with zero attempts.
					queued.add(new RunStore.Delivery(0, runId, i, d.kind().name(), Deliveries.target(d), 0, "PENDING",
							null, null, started));
				}
			}
			// Deliveries are queued only for a run that produced an artifact.
			if (!queued.isEmpty()) {
				store.deliveries(runId, queued);
			}
		}
		return run;
	}

	/**
	 * What a run records of each source: name, row count, columns, duration, and its error or, failing that, its warnings.
	 */
	static List<Object> sourcesJson(List<Sources.Fetched> fetched) {
		List<Object> out = new ArrayList<>();
		for (Sources.Fetched f : fetched) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("name", f.name());
			// Counts are wrapped as BigDecimal before Json.render.
			m.put("rows", BigDecimal.valueOf(f.table().rows().size()));
			m.put("columns", f.table().columns());
			m.put("durationMs", BigDecimal.valueOf(f.durationMs()));
			// A failed source records its error; otherwise its warnings joined with "; ", or null
			// when it had none.
			m.put("error",
					f.error() != null ? f.error()
							: f.warnings().isEmpty() ? null : String.join("; ", f.warnings()));
			out.add(m);
		}
		return out;
	}

	/** One source's table for a preview, at most 100 rows; the sources before it are fetched first, at most 1000 rows each. */
	Table previewSource(ReportDef def, String name, String parametersJson, TagAccess access) {
		Map<String, Object> parameters = parameters(def, parametersJson);
		Expr expr = expr();
		// No report id is given to Sources here.
		Sources sources = new Sources(services, expr, null, def.name(), access);
		Map<String, Table> tables = new LinkedHashMap<>();
		Instant now = clock.instant();
		// Sources are fetched in definition order and fetching stops at the named one, so later
		// sources are never touched.
		for (ReportDef.Source s : def.sources()) {
			// Sources may reference earlier sources.
			Table t = sources.fetch(s, parameters, tables, now, Math.min(def.maxRows(), 1000),
					Duration.ofMillis(def.timeoutMs()));
			tables.put(s.name(), t);
			if (s.name().equals(name)) {
				// E.g. maxRows 5000 caps each source fetched at 1000 rows, and the named one is
				// then cut to 100 for the preview.
				return t.limit(100);
			}
		}
		// An unknown name is found out only after every source has been fetched.
		throw new Failure(NOT_FOUND, "No source " + name);
	}

	/**
	 * Attempts up to 50 due deliveries. A failed one is retried after {@link #BACKOFF_SECONDS} until its third attempt; an UNKNOWN outcome is not retried.
	 * Stops as soon as runs are refused; {@link #retryDelivery} re-sends by hand.
	 */
	void deliverDue() {
		Instant now = clock.instant();
		// At most 50 per call; the rest wait for the next tick.
		for (RunStore.Delivery d : store.dueDeliveries(now, 50)) {
			// Stop as soon as runs are refused.
			if (runtimeRefusal.get() != null) {
				break;
			}
			RunStore.Run run = store.find(d.runId());
			Report report = run == null ? null : reports.get(run.reportId());
			// A missing run, a retired report or an index past the current delivery list fails the
			// delivery for good; an edited list is matched by position only.
			if (run == null || report == null || d.index() >= report.def.deliveries().size()) {
				store.delivery(d.id(), d.attempts(), "FAILED", "The run or its report no longer exists", now,
						null);
				continue;
			}
			ReportDef.Delivery target = report.def.deliveries().get(d.index());
			byte[] artifact;
			try {
				// An artifact that cannot be read fails the delivery without counting an attempt.
				artifact = store.artifact(run);
			} catch (Failure failure) {
				store.delivery(d.id(), d.attempts(), "FAILED", failure.getMessage(), now, null);
				continue;
			}
			// Checked again right before the destination is touched.
			if (runtimeRefusal.get() != null) {
				break;
			}
			// The target comes from the report's current definition, not from the revision that
			// ran.
			Deliveries.Outcome outcome = deliveries.deliver(target, run.reportName(), run.id(),
					run.startedAt(), artifact, report.def.zone());
			int attempts = d.attempts() + 1;
			switch (outcome.state()) {
				case "DELIVERED" -> store.delivery(d.id(), attempts, "DELIVERED", null, now, null);
				case "UNKNOWN" ->
					// The artifact may have arrived: an unknown outcome is not retried automatically.
					store.delivery(d.id(), attempts, "UNKNOWN", outcome.error(), now, null);
				default -> {
					// E.g. first failure: attempts 1, retry in 30 s; second failure: attempts 2,
					// retry in 120 s; third failure: FAILED.
					if (attempts < 3) {
						store.delivery(d.id(), attempts, "RETRY", outcome.error(), now,
								now.plusSeconds(BACKOFF_SECONDS[Math.min(attempts - 1, BACKOFF_SECONDS.length - 1)]));
					} else {
						store.delivery(d.id(), attempts, "FAILED", outcome.error(), now, null);
					}
				}
			}
		}
	}

	/** A manual redelivery, due now; a delivered copy is never sent twice. */
	void retryDelivery(UUID runId, int index) {
		RunStore.Delivery d = store.deliveryOf(runId, index);
		if (d == null) {
			throw new Failure(NOT_FOUND, "No delivery " + index + " of run " + runId);
		}
		// Any other state, FAILED and UNKNOWN included, is made due now; its attempts and last
		// error are kept.
		if (d.state().equals("DELIVERED")) {
			throw new Failure(CONFLICT, "Already delivered");
		}
		store.delivery(d.id(), d.attempts(), "RETRY", d.error(), d.lastAt(), clock.instant());
	}

	/** The scheduler body: runs due schedules, then due deliveries. */
	void tick() {
		// Nothing starts while runs are refused.
		if (runtimeRefusal.get() != null) {
			return;
		}
		// One instant is used for every schedule in this pass.
		Instant now = clock.instant();
		for (Report r : reports.values()) {
			ReportDef def = r.def;
			if (def.schedule() == null || !def.enabled() || def.template() || def.draft()) {
				continue;
			}
			Schedule schedule = def.schedule();
			// Anchored on the last scheduled run in the store, or on now.
			Instant anchor = lastSlot.get(r.id);
			if (anchor == null) {
				RunStore.Run last = store.lastRun(r.id);
				// Only a SCHEDULE run anchors the schedule, so a manual run does not shift it;
				// with none, now anchors it and a new schedule waits for its first slot after now
				// rather than catching up.
				anchor = last != null && last.trigger().equals("SCHEDULE") ? last.startedAt() : now;
				lastSlot.put(r.id, anchor);
			}
			// A schedule with no next slot shows now as nextRunAt and never fires.
			Instant slot = schedule.next(anchor).orElse(null);
			nextRun.put(r.id, slot == null ? now : slot);
			// Only the slot that next(anchor) answers fires in a tick, and it becomes the new
			// anchor, so slots that passed unfired are run one per tick.
			if (slot != null && !slot.isAfter(now)) {
				// The anchor moves before running, so a run that throws does not fire the same
				// slot again.
				lastSlot.put(r.id, slot);
				//
				// One run per delivery format, or the report's first format when it has no deliveries.
				//
				Set<String> formats = new java.util.LinkedHashSet<>();
				for (ReportDef.Delivery d : def.deliveries()) {
					formats.add(d.format());
				}
				if (formats.isEmpty()) {
					formats.add(def.formats().getFirst());
				}
				for (String format : formats) {
					try {
						// Scheduled runs use the module actor and an empty parameter body so
						// defaults apply, and they queue their deliveries.
						run(r.id, "{}", format, ReportsModule.MODULE_ACTOR, "SCHEDULE", true);
					} catch (Failure failure) {
						// One broken schedule never takes the loop down.
						LOG.log(WARNING, "Scheduled report " + r.id + " not run: " + failure.getMessage());
					}
				}
			}
		}
		try {
			// Deliveries follow the schedules in the same tick, so deliveries queued just now can
			// go out at once.
			deliverDue();
		} catch (RuntimeException failure) {
			LOG.log(ERROR, "Report deliveries failed", failure);
		}
	}

	/** The status of one report. */
	ResourceStatus status(Report r) {
		// A TreeMap keeps the metric keys sorted.
		Map<String, Object> metrics = new TreeMap<>();
		RunStore.Run last = store.lastRun(r.id);
		// The failure count lives only in memory, so it starts at 0 for every engine.
		metrics.put("failures", failures.getOrDefault(r.id, new AtomicLong()).get());
		// The last error shows only when every tag its run read is readable without any role.
		String lastError = last != null && last.error() != null && open(last) ? last.error() : null;
		if (last != null) {
			metrics.put("lastRunAt", last.startedAt());
			metrics.put("lastRunOk", last.succeeded());
			if (lastError != null) {
				metrics.put("lastError", lastError);
			}
		}
		Instant next = nextRun.get(r.id);
		if (next != null) {
			metrics.put("nextRunAt", next);
		}
		if (r.def.schedule() != null) {
			metrics.put("schedule", r.def.schedule().kind().name());
		}
		metrics.put("deliveries", (long) r.def.deliveries().size());
		// validate runs on every status call, source creation included, so status costs as much as
		// a validation.
		List<String> problems = validate(r.id, r.def);
		String overLimit = overLimitMessage(r);
		if (overLimit != null) {
			metrics.put("overLimit", true);
		}
		if (r.def.draft()) {
			metrics.put("draft", true);
		}
		// E.g. an enabled report with no problems whose last run failed is DEGRADED; being over
		// the limit never changes the state, only the message.
		ResourceStatus.State state = !r.def.enabled() || r.def.draft() ? ResourceStatus.State.DISABLED
				: !problems.isEmpty() ? ResourceStatus.State.DEGRADED
				: last != null && !last.succeeded() ? ResourceStatus.State.DEGRADED
				: ResourceStatus.State.RUNNING;
		// Problems come first, then a failed last run, then the over-limit note; null when none
		// apply.
		String message = !problems.isEmpty() ? problems.getFirst()
				: last != null && !last.succeeded() ? (lastError == null ? "The last run failed; its run says why" : lastError)
				: overLimit;
		return new ResourceStatus(r.id, state, message, r.since, metrics);
	}

	/**
	 * Whether every tag the run read may be read without any role; false when the run recorded no tags or the check fails.
	 */
	private boolean open(RunStore.Run run) {
		if (run.signalIds() == null) {
			return false;
		}
		try {
			// Asked as nobody with a 10-second bound; any Failure keeps the error hidden.
			return TagAccess.nobody(services).mayReadAll(run.signalIds(), Duration.ofSeconds(10));
		} catch (Failure failure) {
			return false;
		}
	}

	/**
	 * The status message for a schedule beyond the licensed limit, or {@code null} when it is within it.
	 */
	private String overLimitMessage(Report r) {
		// overLimit is recomputed for each report asked about.
		if (!activeSchedule(r.def) || !overLimit().contains(r.id)) {
			return null;
		}
		// Reached only when a limit exists, since overLimit is empty otherwise.
		return "Schedule beyond the licensed limit of " + scheduleLimit.get().orElse(0L) + " enabled report schedule(s);"
				+ " it keeps running, but no further schedule can be enabled";
	}

	RunStore store() {
		return store;
	}

	static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) {
			// SHA-256 is a standard MessageDigest algorithm, so this branch is not expected to
			// run.
			throw new IllegalStateException(impossible);
		}
	}

	@Override
	public void close() {
		// Empties the report map, so a later tick finds nothing to schedule.
		reports.clear();
	}

	/**
	 * The refusal for a run that left out tags the caller cannot see, naming the other cause when that cause is not itself about hidden tags.
	 */
	static String refusedHidden(String cause) {
		// Either wording of a hidden-tag source error, or the refusal itself, collapses to
		// RUN_REFUSED_HIDDEN alone; e.g. a timeout cause gives the refusal followed by "Another
		// source failed too:" and the timeout's message.
		if (cause == null
				|| cause.contains("a tag your role can't see, or one that does not exist, is left out of this source")
				|| cause.contains("a tag your role can't see is left out of this source")
				|| cause.equals(RUN_REFUSED_HIDDEN)) {
			return RUN_REFUSED_HIDDEN;
		}
		return RUN_REFUSED_HIDDEN + ". Another source failed too: " + cause;
	}

	/** The refusal of a run that reads a tag the caller cannot see, or one that does not exist. */
	static final String RUN_REFUSED_HIDDEN = "This report reads a tag your role can't see, or one that does not exist: an engineer or an administrator can run it";

	/** The status message of a failed last run whose error is not shown. */
	static final String HIDDEN_FAILURE = "The last run failed; its run says why";
}
