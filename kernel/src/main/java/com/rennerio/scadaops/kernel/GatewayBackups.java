/*
 * Supplies the tables, sealed secrets and installation settings that RolloutBackups packs into an
 * operational backup, and takes those backups on a cron schedule. The settings live as one JSON
 * document under SETTING in SystemSettings, and current() decodes it on every call, so an update()
 * takes effect on the next read with no cache to refresh. start() launches one daemon thread whose
 * tick() compares the stored schedule with the one it last armed for, and calls runScheduled()
 * once the due instant has passed. A run needs attach() to have been called first, and may write a
 * copy through writeFile(), which then prunes older copies down to the keep limit.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.fleet.BackupSecrets;
import com.rennerio.scadaops.kernel.fleet.RolloutBackups;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.Schedule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.sql.DataSource;

/**
 * Operational backups: the contents a backup carries, the user's backup settings, a scheduler that
 * takes backups on a cron schedule and the optional copy of each backup into a gateway directory.
 */
public final class GatewayBackups implements RolloutBackups.Contents {
  private static final System.Logger LOG = System.getLogger(GatewayBackups.class.getName());

  /** The key the settings are stored under. */
  public static final String SETTING = "backup";

  /**
   * The purpose label and scope under which the passphrase is stored in SecretStore; passphrase()
   * reads it back with the same scope.
   */
  static final String PASSPHRASE_PURPOSE = "Backup passphrase";
  static final String PASSPHRASE_SCOPE = "scadaops.backup";
  /**
   * Every backup file name is framed by this prefix and suffix, and prune() matches only names
   * between them, so other files in the folder are never deleted.
   */
  static final String FILE_PREFIX = "scadaops-backup-";
  static final String FILE_SUFFIX = ".json.gz";
  /**
   * UTC, fixed width, most significant field first, so comparing two names as strings orders them
   * by time.
   */
  private static final DateTimeFormatter FILE_TIME =
      DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
  /** How often the scheduler looks at the clock. */
  private static final long TICK_SECONDS = 20;

  private final SystemSettings settings;
  private final Supplier<InstallationSettings> installation;
  /**
   * May be null: secrets() then claims nothing and update() refuses a new passphrase.
   */
  private final SecretStore secrets;
  /**
   * May be null, in which case tables() exports an empty object.
   */
  private final DataSource database;
  private final Clock clock;

  /**
   * Set by attach() and read on the scheduler thread; volatile so that thread sees them once they
   * are wired, and a tick before wiring does nothing.
   */
  private volatile RolloutBackups backups;
  private volatile Supplier<Invocation> scheduler;
  /** The most recent run, kept in memory for display. */
  private volatile Run last;

  /**
   * The instant the next scheduled run is due, or null when nothing is scheduled; tick()
   * recomputes it whenever armedFor no longer matches the settings.
   */
  private volatile Instant due;
  /**
   * The enabled|expression|zone key that due was computed for; update() sets it to null to force
   * tick() to recompute.
   */
  private volatile String armedFor;
  /**
   * Guarded by the synchronized start() and close(); null while no scheduler is running.
   */
  private ScheduledExecutorService executor;

  /** What the user can configure. */
  public record Settings(
      boolean enabled, String expression, String zone, int keep, String directory, UUID passphrase) {

    /**
     * Disabled, no expression, keep 10, no folder and no passphrase; returned whenever stored
     * settings are absent or unusable.
     */
    static final Settings DEFAULT = new Settings(false, null, null, RolloutBackups.KEEP, null, null);

    /**
     * Empty when disabled or when no expression is set; a null zone means the server's zone. An
     * unknown stored zone or a bad expression throws here, and next() turns that into nothing
     * being due.
     */
    Optional<Schedule> schedule() {
      if (!enabled || expression == null) {
        return Optional.empty();
      }
      var zoneId = zone == null ? ZoneId.systemDefault() : ZoneId.of(zone);
      return Optional.of(Schedule.cron(expression, zoneId));
    }
  }

  /** The most recent scheduled run, in memory. */
  public record Run(Instant at, boolean ok, String message, UUID backupId, String file) {}

  GatewayBackups(
      SystemSettings settings, SecretStore secrets, DataSource database, Clock clock) {
    // With no supplier of installation settings, installation() always returns null.
    this(settings, secrets, database, clock, () -> null);
  }

  GatewayBackups(
      SystemSettings settings,
      SecretStore secrets,
      DataSource database,
      Clock clock,
      Supplier<InstallationSettings> installation) {
    this.installation = Objects.requireNonNull(installation);
    this.settings = Objects.requireNonNull(settings);
    this.secrets = secrets;
    this.database = database;
    this.clock = Objects.requireNonNull(clock);
  }

  /** Late wiring of the backup service and the invocation scheduled runs act under. */
  void attach(RolloutBackups backups, Supplier<Invocation> scheduler) {
    // Both are required before any scheduled run can happen; runScheduled() skips silently while
    // either is unset.
    this.backups = Objects.requireNonNull(backups);
    this.scheduler = Objects.requireNonNull(scheduler);
  }

  // ---- the Contents contract: what an operational backup carries -------------------------------

  @Override
  public ObjectNode tables() {
    return database == null ? WireJson.object() : ConfigurationTables.export(database);
  }

  @Override
  public ObjectNode secrets() {
    var passphrase = passphrase();
    if (passphrase == null || secrets == null) {
      return null; // nothing can be encrypted, so nothing is claimed
    }
    return BackupSecrets.seal(secrets.exportAll(), passphrase);
  }

  /** The installation settings, or {@code null} when none are available. */
  @Override
  public ObjectNode installation() {
    // The supplier is asked again on each backup, so every backup reflects the settings at that
    // moment.
    var here = installation.get();
    return here == null ? null : InstallationBackup.export(here);
  }

  // ---- the passphrase ---------------------------------------------------------------------------

  /** The passphrase the sealed section is encrypted with, or {@code null} when none is configured. */
  public String passphrase() {
    // Resolved from the stored settings on every call; the UUID names a secret in SecretStore, not
    // the passphrase itself.
    var id = current().passphrase();
    if (id == null || secrets == null) {
      return null;
    }
    // A failed read is logged and treated as no passphrase, so view() reports none set and
    // secrets() leaves out the sealed section.
    try {
      return secrets
          .read(id, PASSPHRASE_SCOPE)
          .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
          .orElse(null);
    } catch (RuntimeException ex) {
      LOG.log(System.Logger.Level.WARNING, "The backup passphrase cannot be read", ex);
      return null;
    }
  }

  // ---- the settings ------------------------------------------------------------------------------

  /** The configured settings; unset, broken or erroring storage means {@link Settings#DEFAULT}. */
  public Settings current() {
    Optional<String> json;
    try {
      json = settings.get(SETTING);
    } catch (RuntimeException ex) {
      LOG.log(System.Logger.Level.WARNING, "Backup settings unavailable", ex);
      return Settings.DEFAULT;
    }
    if (json.isEmpty()) {
      return Settings.DEFAULT;
    }
    try {
      // Any parse failure, including a malformed passphraseSecretId UUID, falls back to the
      // defaults rather than failing the caller.
      return parse(WireJson.MAPPER.readTree(json.get()));
    } catch (IOException | RuntimeException ex) {
      LOG.log(System.Logger.Level.WARNING, "Backup settings unreadable; using the defaults", ex);
      return Settings.DEFAULT;
    }
  }

  /**
   * Reads the stored JSON leniently: missing fields take their defaults and keep is clamped to
   * 1..100, so a stored 0 becomes 1, 500 becomes 100 and an absent keep becomes 10.
   */
  private static Settings parse(JsonNode n) {
    var schedule = n.path("schedule");
    var secretId = n.path("passphraseSecretId").asText(null);
    return new Settings(
        schedule.path("enabled").asBoolean(false),
        text(schedule.path("expression")),
        text(schedule.path("zone")),
        Math.max(1, Math.min(RolloutBackups.MAX_KEEP, n.path("keep").asInt(RolloutBackups.KEEP))),
        text(n.path("directory")),
        secretId == null ? null : UUID.fromString(secretId));
  }

  /**
   * Values that are not text, or are blank, become null and the rest is stripped, so "  0 2 * * *
   * " comes back as "0 2 * * *".
   */
  private static String text(JsonNode node) {
    return node.isTextual() && !node.textValue().isBlank() ? node.textValue().strip() : null;
  }

  /** The page: settings, whether a passphrase is set, the next run and the last run. */
  public ObjectNode view() {
    var s = current();
    var node = WireJson.object();
    var schedule = node.putObject("schedule");
    schedule.put("enabled", s.enabled());
    schedule.put("expression", s.expression());
    schedule.put("zone", s.zone());
    node.put("keep", s.keep());
    node.put("directory", s.directory());
    // True only when the secret can actually be read, not merely when an id is stored.
    node.put("passphraseSet", passphrase() != null);
    node.put("serverZone", ZoneId.systemDefault().getId());

    // Computed from the stored settings and the current time rather than from the scheduler's due
    // field, so a time shows even when the scheduler is not started.
    var next = next(s, clock.instant());
    node.put("nextRunAt", next == null ? null : next.toString());

    var run = last;
    if (run == null) {
      node.putNull("lastRun");
    } else {
      var r = node.putObject("lastRun");
      r.put("at", run.at().toString());
      r.put("ok", run.ok());
      r.put("message", run.message());
      r.put("backupId", run.backupId() == null ? null : run.backupId().toString());
      r.put("file", run.file());
    }
    return node;
  }

  /**
   * Validate and store the settings. An omitted field keeps its value, {@code clearPassphrase}
   * clears the passphrase, a new one replaces the old. The settings are checked before they are
   * written, so a bad request leaves the stored settings untouched.
   */
  public ObjectNode update(Invocation invocation, JsonNode body) {
    Objects.requireNonNull(invocation);
    if (body == null || !body.isObject()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Backup settings must be an object");
    }
    // Each field falls back to its current value when omitted; an absent schedule.enabled keeps
    // the current setting through asBoolean's default.
    var now = current();
    var schedule = body.path("schedule");
    var enabled = schedule.path("enabled").asBoolean(now.enabled());
    var expression = schedule.has("expression") ? text(schedule.path("expression")) : now.expression();
    var zone = schedule.has("zone") ? text(schedule.path("zone")) : now.zone();
    // A keep that cannot be read as an int becomes -1 and is refused below, just as 0 or 101 would
    // be.
    var keep = body.has("keep") ? body.path("keep").asInt(-1) : now.keep();
    var directory = body.has("directory") ? text(body.path("directory")) : now.directory();
    if (keep < 1 || keep > RolloutBackups.MAX_KEEP) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Keep must be 1 to 100 backups");
    }
    // All validation runs before anything is written; checkDirectory may create the folder as part
    // of its check.
    checkSchedule(enabled, expression, zone);
    if (directory != null) {
      checkDirectory(directory);
    }

    var passphrase = now.passphrase();
    // Clearing is applied first, so a request that both clears and sends a new passphrase ends up
    // with the new one.
    if (body.path("clearPassphrase").asBoolean(false)) {
      passphrase = null;
    }
    if (body.path("passphrase").isTextual()) {
      var value = body.path("passphrase").textValue();
      // Checked before storing, so an unacceptable passphrase leaves no new secret behind.
      BackupSecrets.checkPassphrase(value);
      if (secrets == null) {
        throw new Failure(Failure.Code.UNAVAILABLE, "This gateway cannot keep a passphrase");
      }
      // The passphrase is stored as a new secret under the caller's actor id, and only the
      // returned id goes into the settings.
      passphrase =
          secrets.store(
              invocation.actorId(), PASSPHRASE_PURPOSE, PASSPHRASE_SCOPE,
              value.getBytes(StandardCharsets.UTF_8));
    }

    var next = new Settings(enabled, expression, zone, keep, directory, passphrase);
    settings.put(SETTING, encode(next));
    armedFor = null; // the next tick recomputes from the new settings
    // Re-reads from storage, so the response shows what was actually saved.
    return view();
  }

  private void checkSchedule(boolean enabled, String expression, String zone) {
    // The zone is checked first, so a bad zone gets its own message instead of a cron error.
    if (zone != null) {
      try {
        ZoneId.of(zone);
      } catch (RuntimeException ex) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown time zone " + zone);
      }
    }
    // A missing expression is accepted only while backups are disabled.
    if (expression == null) {
      if (enabled) {
        throw new Failure(
            Failure.Code.INVALID_CONFIGURATION, "Enter when automatic backups run (a cron schedule)");
      }
      return;
    }
    Schedule parsed;
    try {
      parsed = Schedule.cron(expression, zone == null ? ZoneId.systemDefault() : ZoneId.of(zone));
    } catch (Failure | IllegalArgumentException ex) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION,
          "The schedule is not a five-field cron expression: " + ex.getMessage());
    }
    // An expression that parses but has no future time after now is refused.
    if (parsed.next(clock.instant()).isEmpty()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The schedule never runs");
    }
  }

  /**
   * A configuration-time mistake, refused before it can fail forever: the folder must exist (or be
   * creatable) and be writable by this process.
   */
  private static void checkDirectory(String directory) {
    var path = Path.of(directory);
    // Relative paths are refused because they would resolve against the process's working
    // directory.
    if (!path.isAbsolute()) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION, "The backup folder must be an absolute path");
    }
    // Creating the folder here means a usable folder exists once the settings are accepted.
    if (!Files.exists(path)) {
      try {
        Files.createDirectories(path);
      } catch (IOException | SecurityException ex) {
        throw new Failure(
            Failure.Code.INVALID_CONFIGURATION,
            "The backup folder " + directory + " does not exist and the gateway cannot create it");
      }
    }
    if (!Files.isDirectory(path)) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION, "The backup folder " + directory + " is not a folder");
    }
    // Checked only at configuration time; a later change in permissions shows up as a failed run
    // from writeFile().
    if (!Files.isWritable(path)) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION,
          "The gateway cannot write to the backup folder " + directory);
    }
  }

  /**
   * Writes the same layout that parse() reads, keeping unset values as JSON null.
   */
  private static String encode(Settings s) {
    var node = WireJson.object();
    var schedule = node.putObject("schedule");
    schedule.put("enabled", s.enabled());
    schedule.put("expression", s.expression());
    schedule.put("zone", s.zone());
    node.put("keep", s.keep());
    node.put("directory", s.directory());
    node.put("passphraseSecretId", s.passphrase() == null ? null : s.passphrase().toString());
    return node.toString();
  }

  /**
   * Returns null when nothing is scheduled or when the settings cannot form a schedule, so callers
   * never see an exception.
   */
  private static Instant next(Settings s, Instant after) {
    try {
      return s.schedule().flatMap(schedule -> schedule.next(after)).orElse(null);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  // ---- the scheduler ----------------------------------------------------------------------------

  /** Start the daemon thread. Idempotent. Without a configured schedule it simply idles. */
  public synchronized void start() {
    if (executor != null) {
      return;
    }
    // A single thread means ticks never overlap; making it a daemon means it does not keep the JVM
    // alive.
    executor =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              var t = new Thread(r, "scadaops-backup-scheduler");
              t.setDaemon(true);
              return t;
            });
    // The first tick comes after 5 seconds, then each one 20 seconds after the previous finishes,
    // so a slow backup delays the next tick instead of stacking them; a run can start up to about
    // 20 seconds after its slot.
    executor.scheduleWithFixedDelay(this::tickQuietly, 5, TICK_SECONDS, TimeUnit.SECONDS);
  }

  /** Stop scheduling. */
  public synchronized void close() {
    if (executor != null) {
      // shutdownNow interrupts any run in progress; resetting executor to null lets start() create
      // a new one.
      executor.shutdownNow();
    }
    executor = null;
  }

  private void tickQuietly() {
    // An exception escaping a scheduleWithFixedDelay task would cancel every later tick, so it is
    // logged here instead.
    try {
      tick();
    } catch (RuntimeException ex) {
      LOG.log(System.Logger.Level.WARNING, "Backup scheduler tick failed", ex);
    }
  }

  /**
   * One look at the clock. The next run is computed from the current time whenever the schedule
   * changes, so missed runs are never back-filled.
   */
  void tick() {
    var s = current();
    var now = clock.instant();
    // Only the fields that decide timing form the key, so a change to keep or directory does not
    // re-arm the schedule.
    var key = s.enabled() + "|" + s.expression() + "|" + s.zone();
    if (!key.equals(armedFor)) {
      armedFor = key;
      due = next(s, now); // disabled or broken settings leave nothing due
    }
    var slot = due;
    // Example: with "0 2 * * *", a tick at 10:00 arms due for 02:00 the next day, and later ticks
    // return here until one falls at or after 02:00.
    if (slot == null || now.isBefore(slot)) {
      return;
    }
    // The next slot is computed from now before the run starts, so a failed run is not retried
    // until the following slot, and slots that passed during a delay collapse into one run.
    due = next(s, now);
    runScheduled(s);
  }

  private void runScheduled(Settings s) {
    // Copied to locals once, so a concurrent attach() cannot swap them partway through a run.
    var current = backups;
    var invocations = scheduler;
    if (current == null || invocations == null) {
      return;
    }
    var at = clock.instant();
    try {
      // The invocation supplier is called separately for the take and for the download.
      RolloutBackups.Backup backup = current.take(invocations.get(), "Scheduled");
      String file = null;
      // The stored backup is downloaded back and copied out only when a folder is configured.
      if (s.directory() != null) {
        file = writeFile(s, backup, current.download(invocations.get(), backup.id()));
      }
      last =
          new Run(
              at,
              true,
              file == null ? "Backup taken" : "Backup taken and written to " + file,
              backup.id(),
              file);
    } catch (RuntimeException ex) {
      // Any failure, whether in taking the backup or writing the copy, is logged and recorded as a
      // failed Run; when only the copy failed, the message from writeFile says the backup was
      // taken.
      LOG.log(System.Logger.Level.WARNING, "Scheduled backup failed", ex);
      last = new Run(at, false, message(ex), null, null);
    }
  }

  /**
   * Falls back to the exception's class name when it has no message, for example
   * "NullPointerException".
   */
  private static String message(RuntimeException ex) {
    var text = ex.getMessage();
    return text == null || text.isBlank() ? ex.getClass().getSimpleName() : text;
  }

  // ---- file transport ---------------------------------------------------------------------------

  /**
   * Write the backup into the configured directory and keep the newest {@code keep} files. The file
   * name carries the backup's creation time, so ordering by name is ordering by age. Written through a
   * partial file then renamed: an interrupted run never leaves a truncated backup looking complete.
   */
  String writeFile(Settings s, RolloutBackups.Backup backup, byte[] data) {
    var directory = Path.of(s.directory());
    // Built the same way as filename(), so a folder copy and a download share a name; two backups
    // taken in the same second share one, and the later replaces the earlier.
    var name = FILE_PREFIX + FILE_TIME.format(backup.takenAt()) + FILE_SUFFIX;
    var target = directory.resolve(name);
    // The .partial suffix keeps in-progress files out of prune()'s pattern.
    var partial = directory.resolve(name + ".partial");
    try {
      Files.write(partial, data);
      // If the filesystem cannot move atomically, the resulting IOException reaches the catch
      // below and the partial file is removed.
      Files.move(
          partial, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      // Pruning runs after the new file is in place, so the new file counts toward keep.
      prune(directory, s.keep());
    } catch (IOException ex) {
      // This catch covers the write, the move and the pruning alike.
      try {
        Files.deleteIfExists(partial);
      } catch (IOException ignored) {
        // the original write failure is the one reported
      }
      throw new Failure(
          Failure.Code.UNAVAILABLE,
          "The backup was taken but not written to " + directory + ": " + ex.getMessage());
    }
    return target.toString();
  }

  /** Leave only the newest {@code keep} files this component wrote; other files are not ours to delete. */
  private static void prune(Path directory, int keep) throws IOException {
    var files = new ArrayList<Path>();
    try (DirectoryStream<Path> stream =
        Files.newDirectoryStream(directory, FILE_PREFIX + "*" + FILE_SUFFIX)) {
      for (Path p : stream) {
        // Skips entries such as folders whose names happen to match the pattern.
        if (Files.isRegularFile(p)) {
          files.add(p);
        }
      }
    }
    // Newest first by the timestamp in the name, which is the time the backup was taken.
    files.sort((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()));
    // Example: keep 3 with 5 files deletes the two oldest; keep 10 with 4 files gives an empty
    // sublist and deletes nothing.
    for (Path old : files.subList(Math.min(keep, files.size()), files.size())) {
      Files.deleteIfExists(old);
    }
  }

  /** The file name a backup downloads as. */
  public static String filename(RolloutBackups.Backup backup) {
    return FILE_PREFIX + FILE_TIME.format(backup.takenAt()) + FILE_SUFFIX;
  }
}
