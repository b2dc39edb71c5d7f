/*
 * Runs the pre-flight checks for a validated installation proposal and returns them as a list of
 * Check records, each with an id, a field, a status and one operator sentence. run parses the HTTP
 * settings once. It then calls bind, tls, database, redundancy, disk and logs only for the fields
 * or sections the validation reports as changed, so unchanged sections add no entry. The live
 * listener, the database ping and the disk figures come from Probes, while the bind probe, the key
 * store and the password and log paths are examined directly. Errors become FAILED, WARNING or
 * SKIPPED checks instead of escaping to the caller.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.GatewayTls;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The pre-flight checks of a validated installation proposal: bindability of
 * the address and port ({@link #bind}), readability and certificate validity of
 * the key store ({@link #tls}), the configuration database, the redundancy
 * sanity, the disk thresholds against the home volume, and the log directory.
 * Only the sections the proposal CHANGES are checked.
 *
 * <p>The probes that touch the environment outside the proposal (the listening
 * gateway, the database, the file system) stay behind {@link Probes}.
 */
public final class InstallationPreflight {

  private static final System.Logger LOG = System.getLogger(InstallationPreflight.class.getName());

  /** The severity scale of a pre-flight check. */
  enum Status { OK, WARNING, FAILED, SKIPPED }

  /**
   * One check of the report.
   *
   * @param id stable id of the check ({@code listener.bind}, ...)
   * @param field the proposal field the result is about; {@code null} when it
   *        covers the whole section
   * @param status the result
   * @param message one operator-readable sentence
   */
  record Check(String id, String field, Status status, String message) {
    /**
     * The field is written exactly as held, including null for a check that covers a whole
     * section.
     */
    ObjectNode toJson() {
      var node = WireJson.object();
      node.put("id", id);
      node.put("field", field);
      node.put("status", status.name());
      node.put("message", message);
      return node;
    }
  }

  /**
   * The gateway listener as the running process holds it. When it already owns
   * the proposed port, the port is not reported as in use.
   *
   * @param host the address the listener is bound to
   * @param port the port the listener is bound to
   */
  public record Listener(String host, int port) {}

  /** The probes touching the live environment. */
  public interface Probes {

    /** The current listener, or {@code null} when there is none. */
    Listener listener();

    /** A PING of the configuration database. */
    void pingDatabase() throws Exception;

    /** {@code [usable, total]} bytes of the volume holding the home; throws when unknown. */
    long[] disk() throws IOException;
  }

  private InstallationPreflight() {}

  /** The checks for every section the proposal changes, in a stable order. */
  static List<Check> run(InstallationValidation validation, Probes probes) {
    // Checks are appended in the order of the branches below (bind, TLS, database, redundancy,
    // disk, logs), which keeps the report order stable.
    var checks = new ArrayList<Check>();
    HttpConfig http;
    try {
      // If the HTTP settings cannot be parsed, the empty list is returned at once, so no section
      // is checked, not even the database or disk sections that do not use http.
      http = validation.http();
    } catch (IOException | RuntimeException ex) {
      // The HTTP settings do not parse: no check is run.
      return checks;
    }
    // The probe's listener may be null when nothing is running, and bind accepts that.
    if (bindChanged(validation)) {
      checks.add(bind(http, probes.listener()));
    }
    if (tlsChanged(validation)) {
      checks.add(tls(validation, http));
    }
    if (validation.changedSection("database")) {
      checks.add(database(probes));
    }
    if (validation.changedSection("redundancy")) {
      // redundancy can produce several findings, so its list is merged rather than added as one
      // entry.
      checks.addAll(redundancy(validation, http));
    }
    if (validation.changedSection("health")) {
      checks.add(disk(validation, probes));
    }
    // Only a change to logging.file triggers the log-directory check; other logging fields do not.
    if (validation.changed("logging.file")) {
      checks.add(logs(validation));
    }
    return checks;
  }

  private static boolean bindChanged(InstallationValidation v) {
    return v.changed("http.host") || v.changed("http.port") || v.changed("http.enabled");
  }

  private static boolean tlsChanged(InstallationValidation v) {
    // Any changed key under http.tls. is enough; for example a change to http.tls.keyStore alone
    // returns true here.
    for (String key : v.changedFields()) {
      if (key.startsWith("http.tls.")) {
        return true;
      }
    }
    // A new host or enabled flag changes the loopback verdict in plain and the SKIPPED branch in
    // tls, so the TLS check also follows every bind change.
    return bindChanged(v) || v.changed("http.allowInsecure");
  }

  /**
   * The bind check: may the proposed address and port be bound here?
   * Package-visible so it can be checked on its own.
   */
  static Check bind(HttpConfig http, Listener current) {
    String id = "listener.bind";
    // A disabled listener yields a warning and no socket is opened.
    if (!http.enabled()) {
      return new Check(id, "http.enabled", Status.WARNING,
        "The HTTP listener is turned off: after the restart the console and the API are unreachable, "
          + "and only the local administration socket remains.");
    }
    String address = http.host() + ":" + http.port();
    if (current != null && current.port() == http.port() && http.port() != 0) {
      // The running listener owns the port: binding it again is impossible by
      // definition, and it must not be reported as a conflict.
      String message = current.host().equals(http.host())
        ? "The current listener's address."
        : "Port " + http.port() + " is the current listener's; it is released at the restart.";
      return new Check(id, "http.port", Status.OK, message);
    }
    if (http.port() == 0) {
      return new Check(id, "http.port", Status.OK, "Port 0: a free port is picked at each start.");
    }
    // try-with-resources closes the probe socket right after the bind, so the port is never held.
    // A host that does not resolve (an IOException) or a port out of range (an
    // IllegalArgumentException from InetSocketAddress) ends in FAILED.
    try (var socket = new ServerSocket()) {
      socket.bind(new InetSocketAddress(InetAddress.getByName(http.host()), http.port()));
      return new Check(id, "http.port", Status.OK, address + " is free.");
    } catch (IOException | RuntimeException ex) {
      return new Check(id, "http.port", Status.FAILED,
        address + " cannot be bound on this host: " + InstallationSettings.message(ex));
    }
  }

  /** The TLS check: plain-text posture, then the key store reachability/validity. */
  private static Check tls(InstallationValidation v, HttpConfig http) {
    String id = "listener.tls";
    // The listener-off case is SKIPPED here because bind already reports it as a warning.
    if (!http.enabled()) {
      return new Check(id, "http.enabled", Status.SKIPPED, "The listener is off.");
    }
    if (!http.tls()) {
      return plain(http);
    }
    Path home = v.settings().home();
    Path store = http.keyStore();
    String password;
    // For a self-signed setup, a missing store is fine because it is created at the next start. An
    // existing store is opened with the password kept under HOME/tls/gateway.p12.password.
    if (http.selfSigned()) {
      if (!Files.isRegularFile(store, LinkOption.NOFOLLOW_LINKS)) {
        return new Check(id, "http.tls.selfSigned", Status.OK,
          "A self-signed certificate for " + String.join(", ", http.hostnames())
            + " is created at the next start.");
      }
      password = read(home.resolve("tls").resolve("gateway.p12.password"));
    } else {
      // The secret given in the proposal wins over the password file.
      password = v.secret("http.tls.keyStorePassword").orElse(null);
      if (password == null) {
        password = passwordFile(v);
      }
    }
    // A self-signed store only reaches this line when it exists, so this failure concerns a store
    // named by the proposal.
    if (!Files.isRegularFile(store, LinkOption.NOFOLLOW_LINKS)) {
      return new Check(id, "http.tls.keyStore", Status.FAILED,
        "The key store " + store + " does not exist.");
    }
    // A null password means no secret was given and the password file was missing, oversized, a
    // link or unreadable.
    if (password == null) {
      return new Check(id, "http.tls.keyStorePassword", Status.FAILED,
        "The key store password file cannot be read; give the key store password.");
    }
    return keyStore(store, password, http, v);
  }

  /** The plain-text posture as a finding: allowed on loopback, a warning off it. */
  private static Check plain(HttpConfig http) {
    String id = "listener.tls";
    // A warning is raised only when allowInsecure is set and the host is not loopback; every other
    // plain-text combination returns OK.
    if (http.allowInsecure() && !loopback(http.host())) {
      return new Check(id, "http.allowInsecure", Status.WARNING,
        "Plain HTTP on " + http.host()
          + ": sign-in passwords and session cookies cross the network in clear.");
    }
    return new Check(id, "http.tls.keyStore", Status.OK, "Plain HTTP on a loopback address.");
  }

  private static Check keyStore(Path store, String password, HttpConfig http,
                                InstallationValidation v) {
    String id = "listener.tls";
    // Findings are attached to the field the operator actually controls: selfSigned for a
    // generated store, keyStore otherwise.
    String field = http.selfSigned() ? "http.tls.selfSigned" : "http.tls.keyStore";
    try {
      // Validity is judged at the settings clock's instant. A non-empty warning list is joined
      // with "; " into one WARNING, and a Failure becomes FAILED carrying its message.
      List<String> warnings = GatewayTls.preflight(
        store, password.toCharArray(), http.hostnames(), v.settings().clock().instant());
      if (!warnings.isEmpty()) {
        return new Check(id, field, Status.WARNING, String.join("; ", warnings) + ".");
      }
      return new Check(id, field, Status.OK,
        "The key store opens and its certificate covers " + String.join(", ", http.hostnames()) + ".");
    } catch (Failure ex) {
      return new Check(id, field, Status.FAILED, ex.getMessage());
    }
  }

  /** The key store password from the password file of the proposed settings, if readable. */
  private static String passwordFile(InstallationValidation v) {
    // When the settings name no password file, or read returns null, the result is null.
    return v.settings().passwordFile(v.proposedCurrent()).map(InstallationPreflight::read).orElse(null);
  }

  private static String read(Path file) {
    try {
      // Symbolic links, non-regular files and files over 4096 bytes are refused the same way as an
      // I/O error. The content is stripped so that a trailing newline is not taken as part of the
      // password.
      if (Files.isSymbolicLink(file) || !Files.isRegularFile(file) || Files.size(file) > 4096) {
        return null;
      }
      return Files.readString(file, StandardCharsets.UTF_8).strip();
    } catch (IOException ex) {
      // This is logged only at DEBUG, because the caller turns the null into the operator-facing
      // FAILED check.
      LOG.log(System.Logger.Level.DEBUG, "Key store password file unreadable", ex);
      return null;
    }
  }

  /** Whether the address is a loopback one ({@code localhost} or a loopback address). */
  static boolean loopback(String host) {
    try {
      // The literal "localhost" is accepted without a lookup. Any other name is resolved, and a
      // lookup failure counts as not loopback, so plain() warns for an unresolvable host when
      // insecure mode is allowed.
      return host.equals("localhost") || InetAddress.getByName(host).isLoopbackAddress();
    } catch (IOException ex) {
      return false;
    }
  }

  /** The database check; a failure is a WARNING. */
  private static Check database(Probes probes) {
    String id = "database.reachable";
    try {
      // Any exception from the probe yields a WARNING rather than FAILED, reported against
      // database.poolSize.
      probes.pingDatabase();
      return new Check(id, "database.poolSize", Status.OK, "The configuration database answers.");
    } catch (Exception ex) {
      LOG.log(System.Logger.Level.WARNING, "Configuration database pre-flight failed", ex);
      return new Check(id, "database.poolSize", Status.WARNING,
        "The configuration database did not answer within 3 seconds; "
          + "the gateway cannot start until it does.");
    }
  }

  /** The redundancy checks: role changes, and the public URL against the TLS posture. */
  private static List<Check> redundancy(InstallationValidation v, HttpConfig http) {
    String id = "redundancy.sanity";
    var checks = new ArrayList<Check>();
    // The proposed and current redundancy sections are both interpreted with the same env, so the
    // on/off comparison below is like for like.
    RedundancyConfig next = RedundancyConfig.from(v.redundancy(), v.settings().env());
    RedundancyConfig before = before(v);
    // Only a transition between on and off warns; a node that stays enabled gets just the
    // public-URL checks.
    if (next.enabled() && !before.enabled()) {
      checks.add(new Check(id, "redundancy.preferredRole", Status.WARNING,
        "This gateway becomes a node of a redundant pair: it starts as the standby until it holds the lease, "
          + "and both nodes must share this installation and its configuration database."));
    }
    if (!next.enabled() && before.enabled()) {
      checks.add(new Check(id, "redundancy.preferredRole", Status.WARNING,
        "Redundancy is turned off: this node runs alone after the restart; stop the other node first, "
          + "or both may run modules."));
    }
    if (next.enabled()) {
      checks.addAll(publicUrl(next, http));
    }
    // The OK entry is added only when no warning was produced, so the section always contributes
    // at least one check.
    if (checks.isEmpty()) {
      checks.add(new Check(id, null, Status.OK, "The redundancy settings are consistent."));
    }
    return checks;
  }

  private static RedundancyConfig before(InstallationValidation v) {
    try {
      // Because a current config that fails to parse counts as disabled, an enabled proposal then
      // reports "becomes a node of a redundant pair".
      return RedundancyConfig.from(v.current().redundancy(), v.settings().env());
    } catch (RuntimeException ex) {
      // A current config that does not parse counts as redundancy turned off.
      return RedundancyConfig.disabled();
    }
  }

  /** The console-link scheme must agree with the listener's scheme. */
  private static List<Check> publicUrl(RedundancyConfig next, HttpConfig http) {
    String id = "redundancy.sanity";
    if (next.publicUrl() == null) {
      return List.of(new Check(id, "redundancy.publicUrl", Status.WARNING,
        "No public URL: the other node and the console link reach this node at the listener's address, "
          + "which may be a loopback or wildcard address."));
    }
    boolean https = next.publicUrl().toLowerCase(java.util.Locale.ROOT).startsWith("https://");
    if (https != http.tls()) {
      return List.of(new Check(id, "redundancy.publicUrl", Status.WARNING,
        "The public URL uses " + (https ? "https" : "http")
          + " but the listener serves " + (http.tls() ? "TLS" : "plain HTTP") + "."));
    }
    return List.of();
  }

  /** The disk check: the proposed free-space thresholds against the home volume. */
  private static Check disk(InstallationValidation v, Probes probes) {
    String id = "health.disk";
    // The thresholds come from the proposed health section, not the running one, so the check
    // previews the new settings.
    var thresholds = HealthMonitor.DiskThresholds.from(
      GatewayJson.section(v.gateway(), "health"), v.settings().env());
    long[] space;
    try {
      space = probes.disk();
    } catch (IOException ex) {
      // An unknown disk size skips the check instead of failing the proposal.
      return new Check(id, null, Status.SKIPPED, "The home volume's free space is unknown.");
    }
    long usable = space[0];
    // A total of zero or less is treated as 100 %, avoiding a division by zero, so only the byte
    // threshold can trip. Example: 5 GiB usable of 100 GiB gives 5.0 %, and a minFreePercent of 10
    // leads to the WARNING below.
    double percent = space[1] <= 0 ? 100.0 : usable * 100.0 / space[1];
    String free = gib(usable) + " free (" + String.format(java.util.Locale.ROOT, "%.1f", percent) + " %)";
    if (usable < thresholds.minFreeBytes() || percent < thresholds.minFreePercent()) {
      return new Check(id, "health.diskMinFreeBytes", Status.WARNING,
        "With these thresholds the home volume, " + free + ", is in ERROR at once "
          + "and the storage service is not ready.");
    }
    // Falling below a warn threshold still returns Status OK; the WARNING level appears only in
    // the message.
    String level = usable < thresholds.warnFreeBytes() || percent < thresholds.warnPercent()
      ? "WARNING" : "OK";
    return new Check(id, null, Status.OK,
      "The home volume has " + free + " and is " + level + " with these thresholds.");
  }

  private static String gib(long bytes) {
    // A GiB is 1L << 30 bytes, so 1610612736 bytes formats as "1.5 GiB". Locale.ROOT keeps the
    // decimal point independent of the host locale.
    return String.format(java.util.Locale.ROOT, "%.1f GiB", bytes / (double) (1L << 30));
  }

  /** The file-log directory: missing is fine, anything but a directory is not. */
  private static Check logs(InstallationValidation v) {
    String id = "logging.file";
    Path logs = v.settings().home().resolve("logs");
    // A symlink at HOME/logs fails even when it points to a directory. Otherwise, a missing path
    // or a real directory passes.
    if (!Files.isSymbolicLink(logs)
        && (!Files.exists(logs, LinkOption.NOFOLLOW_LINKS) || Files.isDirectory(logs, LinkOption.NOFOLLOW_LINKS))) {
      return new Check(id, "logging.file", Status.OK, "The file log is written under HOME/logs after the restart.");
    }
    return new Check(id, "logging.file", Status.FAILED, "HOME/logs exists and is not a directory.");
  }
}
