/*
 * Lands installation settings files under a gateway home with staged rollback copies, and keeps
 * two JSON records beside them: a pending marker and a last-outcome record. The pending marker
 * lists the files touched since the last start and whether each existed before. apply copies each
 * target's current bytes to a sibling '.previous' file before any write, then writes or extends the
 * marker when a restart is involved and replaces the targets. At gateway start, guard reads the
 * marker once; the Guard then either records APPLIED through started, or moves the '.previous'
 * copies back and records REVERTED. Every path is confined to the home, and symbolic links are
 * refused.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Applies installation settings files and records the pending and last outcome on disk. */
public final class InstallationChanges {
  private static final System.Logger LOG = System.getLogger(InstallationChanges.class.getName());
  /**
   * Marker file name, resolved against the home; its presence means a change is waiting for a
   * restart.
   */
  public static final String PENDING = "installation-settings.pending.json";
  /**
   * Outcome record name, rewritten by every apply, started and successful revert.
   */
  public static final String LAST = "installation-settings.last.json";
  /**
   * Appended to a target's file name for its rollback copy, e.g. 'a.json' becomes
   * 'a.json.previous' in the same directory.
   */
  static final String PREVIOUS = ".previous";
  /**
   * Cap of 65536 bytes on every file read or written through this class, records included.
   */
  static final int MAX_BYTES = 64 * 1024;

  /** One installation file to land on disk; null bytes remove the file. */
  public record Write(String path, byte[] bytes) {}

  /** The bytes a file had before the operation staged its rollback copy. */
  public record Original(boolean existed, byte[] bytes) {}

  private InstallationChanges() {}

  /**
   * Applies one settings write. Rollback copies are staged before any file becomes current; when
   * a restart is needed a pending marker records which files to restore.
   */
  public static synchronized ObjectNode apply(Path home, List<Write> writes, Change change,
      boolean pendingRequest, Instant now) throws IOException {
    // An existing marker means an earlier change is still awaiting restart, and its recorded files
    // already hold their original rollback copies.
    Optional<ObjectNode> current = pending(home);
    Map<String, Boolean> record = pendingFiles(current);
    Map<String, Boolean> merged = new LinkedHashMap<>();
    for (Write write : writes) {
      Path target = target(home, write.path());
      // Only paths not already in the marker get a fresh '.previous' copy, so after two pending
      // edits of one file the copy still holds the bytes from before the first edit. All copies
      // are taken before the first replace, so a failure while copying leaves every target
      // untouched.
      if (!record.containsKey(write.path())) merged.put(write.path(), keepPrevious(target));
    }
    // Marker entries stay first and new paths are appended, so each path records whether it
    // existed before the oldest pending change.
    record.putAll(merged);
    // A leftover marker forces restart handling even when this request needs no restart, so the
    // combined change is still reported as pending.
    boolean restart = pendingRequest || current.isPresent();
    // With a restart involved the marker is written before any target is replaced, so a write
    // that fails part way still leaves every touched file recorded for revert.
    if (restart) writeJson(home.resolve(PENDING), marker(change.merge(current), record, now));
    // Second pass: null bytes delete the target, other writes go through writeAtomically, in list
    // order.
    for (Write write : writes) replace(target(home, write.path()), write.bytes());
    // When every recorded file matches its pre-change state again (same existence, same bytes as
    // its '.previous' copy), the pending edits cancel out. The marker is dropped and the outcome
    // is APPLIED with the merged fields; for example, a value is set and then set back before a
    // restart.
    if (restart && unchanged(home, record)) {
      Files.deleteIfExists(home.resolve(PENDING));
      return last(home, "APPLIED", change.merge(current), now, null);
    }
    // No restart and no earlier marker: only the outcome record is written and no marker is
    // created.
    if (!restart) return last(home, "APPLIED", change, now, null);

    // Marker fields come first, then this change's fields, duplicates dropped.
    Change recorded = change.merge(current);
    writeJson(home.resolve(PENDING), marker(recorded, record, now));
    return last(home, "PENDING_RESTART", recorded, now, null);
  }

  /**
   * Fields named by a change plus who made it and when; actor, actorName and at may each be null
   * and are then written as JSON null or replaced by now.
   */
  public record Change(List<String> fields, UUID actor, String actorName, Instant at) {
    public Change {
      // Duplicates are removed keeping first-occurrence order, and the result is an unmodifiable
      // list; a null list or null element throws.
      fields = List.copyOf(new LinkedHashSet<>(fields));
    }

    /**
     * Unions the marker's 'fields' array with this change's fields, marker entries first, keeping
     * this change's actor and time; e.g. marker [a, b] merged with change [b, c] gives [a, b, c].
     */
    Change merge(Optional<ObjectNode> marker) {
      if (marker.isEmpty()) return this;
      Set<String> all = new LinkedHashSet<>();
      for (JsonNode field : marker.get().path("fields")) all.add(field.asText());
      all.addAll(fields);
      return new Change(new ArrayList<>(all), actor, actorName, at);
    }
  }

  /** Bytes a file had before the pending change, or empty when the file is not part of it. */
  public static Optional<Original> original(Path home, String path) throws IOException {
    // A path recorded as absent before the change yields existed false with null bytes. Otherwise
    // the bytes come from its '.previous' copy, and read throws if that copy is gone.
    Map<String, Boolean> record = pendingFiles(pending(home));
    if (!record.containsKey(path)) return Optional.empty();
    if (!record.get(path)) return Optional.of(new Original(false, null));
    Path previous = previous(target(home, path));
    return Optional.of(new Original(true, read(previous)));
  }

  /**
   * No marker file gives empty; a malformed or non-object marker throws IOException.
   */
  public static Optional<ObjectNode> pending(Path home) throws IOException {
    return readJson(home.resolve(PENDING));
  }

  /**
   * Same rules as pending, for the outcome record.
   */
  public static Optional<ObjectNode> last(Path home) throws IOException {
    return readJson(home.resolve(LAST));
  }

  /**
   * Turns the marker's 'files' array into path to existed, in file order; a missing 'existed'
   * reads as false.
   */
  private static Map<String, Boolean> pendingFiles(Optional<ObjectNode> marker) {
    Map<String, Boolean> files = new LinkedHashMap<>();
    if (marker.isEmpty()) return files;
    for (JsonNode file : marker.get().path("files")) {
      files.put(file.path("path").asText(), file.path("existed").asBoolean());
    }
    return files;
  }

  /**
   * Stages one rollback copy and reports whether the target existed. For an absent target, any
   * stale '.previous' is deleted so it cannot later be moved back as if it were an original.
   */
  private static boolean keepPrevious(Path target) throws IOException {
    Path previous = previous(target);
    refuseLink(previous);
    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      Files.deleteIfExists(previous);
      return false;
    }
    writeAtomically(previous, read(target));
    return true;
  }

  /**
   * True only when every recorded file is back to its pre-change state: existence equals the
   * recorded flag and existing files equal their '.previous' bytes. An empty map yields true.
   */
  private static boolean unchanged(Path home, Map<String, Boolean> files) throws IOException {
    for (var file : files.entrySet()) {
      Path target = target(home, file.getKey());
      boolean exists = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
      if (exists != file.getValue()) return false;
      if (exists && !Arrays.equals(read(target), read(previous(target)))) return false;
    }
    return true;
  }

  /**
   * 'at' falls back to now when the change has no time, while 'updatedAt' is always now, so it
   * shows when the marker was last extended.
   */
  private static ObjectNode marker(Change change, Map<String, Boolean> files, Instant now) {
    ObjectNode value = WireJson.object();
    value.put("state", "PENDING_RESTART");
    value.put("at", change.at() == null ? now.toString() : change.at().toString());
    value.put("updatedAt", now.toString());
    actor(value, change);
    ArrayNode fields = value.putArray("fields");
    change.fields().forEach(fields::add);
    ArrayNode records = value.putArray("files");
    for (var file : files.entrySet()) {
      records.addObject().put("path", file.getKey()).put("existed", file.getValue());
    }
    return value;
  }

  /**
   * Writes explicit JSON nulls instead of omitting keys, so readers always find both actorId and
   * actorName.
   */
  private static void actor(ObjectNode value, Change change) {
    if (change.actor() == null) value.putNull("actorId");
    else value.put("actorId", change.actor().toString());
    if (change.actorName() == null) value.putNull("actorName");
    else value.put("actorName", change.actorName());
  }

  /**
   * Writes and returns the outcome record: 'completedAt' is null for PENDING_RESTART and now
   * otherwise, and 'reason' is null unless a reason is passed, which only revert does.
   */
  private static ObjectNode last(
      Path home, String state, Change change, Instant now, String reason) throws IOException {
    ObjectNode value = WireJson.object();
    value.put("state", state);
    value.put("at", change.at() == null ? now.toString() : change.at().toString());
    value.put("completedAt", state.equals("PENDING_RESTART") ? null : now.toString());
    actor(value, change);
    ArrayNode fields = value.putArray("fields");
    change.fields().forEach(fields::add);
    if (reason == null) value.putNull("reason");
    else value.put("reason", reason);
    writeJson(home.resolve(LAST), value);
    return value;
  }

  /** Turns a pending marker into the outcome of the gateway's first start. */
  public static final class Guard {
    private final Path home;
    private final Clock clock;
    private final ObjectNode marker;
    private boolean finished;

    private Guard(Path home, Clock clock, ObjectNode marker) {
      this.home = home;
      this.clock = clock;
      this.marker = marker;
    }

    public boolean pending() {
      return marker != null;
    }

    /**
     * Deletes the marker before writing APPLIED, leaving the '.previous' copies on disk but no
     * longer referenced. The recorded fields and actor come from the marker, not from any later
     * request.
     */
    public void started() throws IOException {
      if (marker == null || finished) return;
      finished = true;
      Files.deleteIfExists(home.resolve(PENDING));
      last(home, "APPLIED", change(), clock.instant(), null);
      LOG.log(
          System.Logger.Level.INFO,
          "Installation settings applied at start: fields=" + change().fields());
    }

    /**
     * Returns true only when the files were restored, the marker deleted and REVERTED recorded.
     * Any IO or runtime failure is logged and returns false, and because 'finished' is already
     * set, a second call does nothing.
     */
    public boolean revert(Exception cause) {
      if (marker == null || finished) return false;
      finished = true;
      String reason = InstallationChanges.reason(cause);
      LOG.log(
          System.Logger.Level.ERROR,
          "Gateway did not start with the changed installation settings; "
              + "restoring the previous ones: reason="
              + reason,
          cause);
      try {
        restore();
        Files.deleteIfExists(home.resolve(PENDING));
        last(home, "REVERTED", change(), clock.instant(), reason);
        return true;
      } catch (IOException | RuntimeException ex) {
        LOG.log(System.Logger.Level.ERROR, "Installation settings not restored", ex);
        return false;
      }
    }

    /**
     * Files absent before the change are deleted. The others get their '.previous' copy moved over
     * them, which consumes the copy. Paths pass through target again, so a marker naming a path
     * outside the home throws Failure.
     */
    private void restore() throws IOException {
      for (var file : pendingFiles(Optional.of(marker)).entrySet()) {
        Path target = target(home, file.getKey());
        if (!file.getValue()) {
          Files.deleteIfExists(target);
          continue;
        }
        Path previous = previous(target);
        refuseLink(previous);
        move(previous, target);
      }
    }

    /**
     * Rebuilds the stored Change. Missing actorId or at become null, but a malformed UUID or
     * instant throws; revert catches that as a RuntimeException, while started lets it propagate.
     */
    private Change change() {
      List<String> fields = new ArrayList<>();
      for (JsonNode field : marker.path("fields")) fields.add(field.asText());
      String actor = marker.path("actorId").asText(null);
      String at = marker.path("at").asText(null);
      return new Change(
          fields,
          actor == null ? null : UUID.fromString(actor),
          marker.path("actorName").asText(null),
          at == null ? null : Instant.parse(at));
    }
  }

  /**
   * An unreadable or malformed marker is logged and treated as nothing pending, so neither started
   * nor revert will touch any files.
   */
  public static Guard guard(Path home, Clock clock) {
    try {
      return new Guard(home, clock, pending(home).orElse(null));
    } catch (IOException | RuntimeException ex) {
      LOG.log(System.Logger.Level.WARNING, "Pending installation settings marker unreadable", ex);
      return new Guard(home, clock, null);
    }
  }

  /** A short operator sentence describing why the start failed. */
  static String reason(Throwable cause) {
    // Walks the cause chain outermost first: the first Failure carrying a message wins, then the
    // first BindException. Otherwise only the outer exception's simple class name is used; e.g. a
    // BindException wrapped in a RuntimeException yields the listener sentence.
    for (Throwable t = cause; t != null; t = t.getCause()) {
      if (t instanceof Failure failure && failure.getMessage() != null) {
        return trim(failure.code().name() + ": " + failure.getMessage());
      }
      if (t instanceof BindException) {
        return "The HTTP listener could not bind its address (" + t.getMessage() + ")";
      }
    }
    return trim("Startup failed: " + cause.getClass().getSimpleName());
  }

  private static String trim(String value) {
    // Control characters, newlines included, become spaces and outer whitespace is stripped, so
    // the reason stays on one line of at most 300 chars.
    String line = value.replaceAll("\\p{Cntrl}", " ").strip();
    return line.length() > 300 ? line.substring(0, 300) : line;
  }

  /**
   * Resolves against the absolute normalized home and rejects anything outside it, or the home
   * itself, with INVALID_CONFIGURATION. For example, with home /g, 'conf/../../x' normalizes to /x
   * and throws. Each component from the file up to, but not including, the home must not be a
   * symbolic link.
   */
  static Path target(Path home, String relative) throws IOException {
    Path base = home.toAbsolutePath().normalize();
    Path path = base.resolve(relative).normalize();
    if (!path.startsWith(base) || path.equals(base)) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION, "Settings files must be inside the gateway home");
    }
    for (Path item = path; item != null && !item.equals(base); item = item.getParent()) {
      refuseLink(item);
    }
    return path;
  }

  static Path previous(Path target) {
    return target.resolveSibling(target.getFileName() + PREVIOUS);
  }

  private static void refuseLink(Path path) throws IOException {
    if (Files.isSymbolicLink(path)) throw new IOException("Settings file link refused: " + path);
  }

  private static void replace(Path target, byte[] bytes) throws IOException {
    if (bytes == null) Files.deleteIfExists(target);
    else writeAtomically(target, bytes);
  }

  /**
   * Writes a hidden temporary file in the same directory and renames it over the target, so
   * readers see either the old or the new bytes. A missing parent directory throws rather than
   * being created.
   */
  static void writeAtomically(Path target, byte[] bytes) throws IOException {
    refuseLink(target);
    if (bytes.length > MAX_BYTES) throw new IOException("Settings file over 64 KiB: " + target);
    Path parent = target.getParent();
    if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Settings directory missing: " + parent);
    }
    // E.g. target 'a.json' gives '.a.json.<random UUID>.tmp'; InstallationFiles.write uses
    // create-new, so the unique name is required.
    Path temporary = parent.resolve("." + target.getFileName() + "." + UUID.randomUUID() + ".tmp");
    try {
      InstallationFiles.write(temporary, bytes);
      move(temporary, target);
    } finally {
      // Removes the temporary file when the write or move failed; after a successful move it no
      // longer exists.
      Files.deleteIfExists(temporary);
    }
    try {
      // Directory sync is best effort: a failure is logged at debug and the write still counts as
      // done.
      InstallationFiles.sync(parent);
    } catch (IOException ex) {
      LOG.log(System.Logger.Level.DEBUG, "Settings directory not synced: " + parent, ex);
    }
  }

  private static void move(Path from, Path to) throws IOException {
    try {
      Files.move(
          from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException ex) {
      Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * A missing file throws instead of giving empty; links, non-regular files and anything over
   * MAX_BYTES are refused before reading.
   */
  private static byte[] read(Path path) throws IOException {
    refuseLink(path);
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Settings file missing: " + path);
    }
    if (Files.size(path) > MAX_BYTES) {
      throw new IOException("Settings file over 64 KiB: " + path);
    }
    return Files.readAllBytes(path);
  }

  private static Optional<ObjectNode> readJson(Path path) throws IOException {
    // Absence is the only case mapped to empty; an empty document, array or scalar throws.
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
    JsonNode value = WireJson.MAPPER.readTree(new String(read(path), StandardCharsets.UTF_8));
    if (value == null || !value.isObject()) throw new IOException("Settings record malformed");
    return Optional.of((ObjectNode) value);
  }

  private static void writeJson(Path path, ObjectNode value) throws IOException {
    writeAtomically(path, pretty(value));
  }

  /**
   * Pretty-printed UTF-8 with a trailing newline, for every record this class writes.
   */
  static byte[] pretty(JsonNode value) throws IOException {
    String text =
        WireJson.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    return (text + "\n").getBytes(StandardCharsets.UTF_8);
  }
}
