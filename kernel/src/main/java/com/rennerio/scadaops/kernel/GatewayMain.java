/*
 * Command-line entry point for the gateway. main sets up logging, verifies and pins the running
 * distribution unless the command is the module CLI or an allowed command run with SCADAOPS_DEV=1,
 * requires Java 21, and hands off to run. run picks exactly one branch by first argument and exact
 * argument count: offline cutover, release staging, signing and inspection, approver keys,
 * installation setup, provisioning, secrets, local admin requests, or serving. Serving runs inside
 * a settings guard and opens the service and the admin socket, optionally HTTP and the redundancy
 * Pair. It then blocks until the admin server returns, and a shutdown hook or a stdin stop closes
 * everything through the shared shutdown methods.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.HttpServer;
import com.rennerio.scadaops.kernel.ops.ReleaseInstaller;
import com.rennerio.scadaops.kernel.ops.ServiceCutover;
import com.rennerio.scadaops.sdk.Failure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class GatewayMain {
  private static final System.Logger LOG = System.getLogger(GatewayMain.class.getName());
  /** Exit code of a node that left the pair and should be restarted to rejoin. */
  static final int EXIT_REJOIN = 75;

  private GatewayMain() {}

  /**
   * Any exception from verification, the version check or run ends in the single catch below with
   * exit status 1. Branches that call System.exit with their own status end the process before
   * that catch is reached.
   */
  public static void main(String[] args) {
    // Logging defaults first, so a service that fails on startup still
    // leaves a diagnostic.
    try {
      LoggingDefaults.apply();
    } catch (Exception ex) {
      System.err.println("SCADAOps logging defaults not applied: " + ex.getClass().getSimpleName());
    }
    LogBuffer.shared(); // create the shared log buffer early
    try {
      // The module CLI is matched before the dev check, so it never runs integrity verification,
      // with or without SCADAOPS_DEV. A zero status returns normally; any other status becomes the
      // exit code.
      if (args.length > 0 && args[0].equals("module")) {
        // The module CLI runs without distribution integrity verification.
        int status = ModuleCli.run(java.util.Arrays.copyOfRange(args, 1, args.length),
            System.out, System.err);
        if (status != 0) {
          System.exit(status);
        }
        return;
      }
      // These commands skip integrity verification only with the explicit
      // non-production signal SCADAOPS_DEV=1.
      boolean dev = args.length > 0
          && (args[0].equals("dev") || args[0].equals("admin")
              || args[0].equals("sign-approval")
              || args[0].equals("create-approver-key")
              || args[0].equals("secrets"))
          && "1".equals(System.getenv("SCADAOPS_DEV"));
      // dev is true only when both conditions hold. For example, "admin" without SCADAOPS_DEV=1,
      // or "run" with it, still goes through full verification.
      if (!dev) {
        // A distribution that fails integrity verification never starts.
        DistributionIntegrity.verify();
        // The property and the pin are set only after verify returns, so later code sees the root
        // of a distribution that passed.
        System.setProperty("scadaops.distribution",
            DistributionIntegrity.currentRoot().toString());
        // Pin the verified running distribution.
        ReleaseInstaller.pin(DistributionIntegrity.currentRoot());
      }
      // The version check comes after verification, and it requires exactly feature release 21, so
      // newer runtimes are rejected too.
      if (Runtime.version().feature() != 21) {
        throw new IllegalStateException("Java 21 required");
      }
      run(args);
    } catch (Exception ex) {
      // Only the command name is logged, not the other arguments. The console gets the Failure
      // code name when the exception is a Failure, and otherwise just the exception's simple class
      // name.
      LOG.log(System.Logger.Level.ERROR,
          "SCADAOps command failed: command=" + (args.length > 0 ? args[0] : "<none>"), ex);
      System.err.println("SCADAOps command failed: "
          + (ex instanceof Failure f ? f.code().name() : ex.getClass().getSimpleName()));
      System.exit(1);
    }
  }

  private static void run(String[] args) throws Exception {
    // Branches are tried in order and argument counts must match exactly, so "run HOME extra"
    // falls through to the usage error. The whole args array, including the command word, goes to
    // ServiceCutover.offline. For example, prepare-cutover needs the command plus five values.
    if ((args.length == 6 && args[0].equals("prepare-cutover"))
        || (args.length == 3
            && Set.of("select-cutover", "abort-cutover", "retry-cutover").contains(args[0]))
        || (args.length == 2
            && Set.of("cutover-status", "selected-release").contains(args[0]))) {
      // Offline cutover commands.
      System.out.println(ServiceCutover.offline(args));
      return;
    }
    if (args.length == 6 && args[0].equals("stage-release")) {
      // pinned() is asked again here, and a null result stops the command rather than staging
      // without distribution trust.
      ReleaseInstaller.Pinned pins = ReleaseInstaller.pinned();
      if (pins == null) {
        throw new IllegalStateException("Run stage-release from a distribution");
      }
      // The argument is a trust key file, or the literal word "pinned" to
      // rely on the distribution's pinned trust alone.
      if (!args[4].equals("pinned")) {
        // The trust key file is read with a 4096-byte limit and passed to the pinned trust's
        // require. The literal word "pinned" skips this step entirely.
        pins.trust().require(InstallationFiles.readBytes(Path.of(args[4]), 4096));
      }
      // The arguments map to ZIP, MANIFEST, SIGNATURE and the RELEASES directory; only the staged
      // path's final name is reported.
      Path staged = ReleaseInstaller.stagePinned(Path.of(args[1]), Path.of(args[2]),
          Path.of(args[3]), pins, Path.of(args[5]));
      System.out.println(CanonicalJson.encode(Map.of(
          "state", "STAGED", "release", staged.getFileName().toString())));
      return;
    }
    if (args.length == 6 && args[0].equals("sign-release")) {
      // The arguments are ZIP, VERSION, PRIVATE_KEY, MANIFEST and SIGNATURE, in that order.
      ReleaseInstaller.sign(Path.of(args[1]), args[2], Path.of(args[3]), Path.of(args[4]), Path.of(args[5]));
      System.out.println("{\"state\":\"SIGNED\"}");
      return;
    }
    if (args.length == 3 && args[0].equals("create-approver-key")) {
      // Ed25519 getEncoded yields PKCS#8 for the private key and X.509 for the public key, the
      // same formats sign-approval and admin parse back.
      KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
      InstallationFiles.write(Path.of(args[1]), pair.getPrivate().getEncoded());
      // The private key is written first. CREATE_NEW makes the public write throw if that file
      // already exists, and main reports this as exit 1.
      Files.write(Path.of(args[2]), pair.getPublic().getEncoded(),
          StandardOpenOption.CREATE_NEW);
      System.out.println(CanonicalJson.encode(Map.of("keyId", PublisherApprovals.keyId(pair.getPublic()),
          "key", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))));
      return;
    }
    if (args.length == 5 && args[0].equals("sign-approval")) {
      KeyFactory factory = KeyFactory.getInstance("Ed25519");
      // Both key files are capped at 4096 bytes and the request at 1 MiB. A malformed installation
      // id in args[3] makes UUID.fromString throw before any signing.
      PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(
          InstallationFiles.readBytes(Path.of(args[1]), 4096)));
      PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(
          InstallationFiles.readBytes(Path.of(args[2]), 4096)));
      JsonNode request = CanonicalJson.object(InstallationFiles.read(Path.of(args[4]), 1_048_576));
      PublisherApprovals.Approval approval = PublisherApprovals.sign(privateKey, publicKey,
          java.util.UUID.fromString(args[3]), request);
      System.out.println(CanonicalJson.encode(Map.of("keyId", approval.keyId(),
          "signature", Base64.getEncoder().encodeToString(approval.signature()))));
      return;
    }
    if (args.length == 3 && args[0].equals("inspect-release")) {
      ReleaseInstaller.Pinned pins = ReleaseInstaller.pinned();
      if (pins == null) {
        throw new IllegalStateException("Run inspect-release from a distribution");
      }
      if (!args[2].equals("pinned")) {
        // Unlike stage-release, the trust is first combined with the release path through with()
        // before require checks the key file.
        pins.trust().with(Path.of(args[1])).require(InstallationFiles.readBytes(Path.of(args[2]), 4096));
      }
      String version = ReleaseInstaller.inspectPinned(Path.of(args[1]), pins);
      System.out.println(CanonicalJson.encode(Map.of("state", "VERIFIED_RUNTIME", "hostVersion", version)));
      return;
    }
    // This branch matches only when WindowsNative is enabled; otherwise the command falls through
    // to the usage error. A source directory containing setup.json takes the pilot setup path, and
    // otherwise fixed file names feed initialize and then provision.
    if (args.length == 3 && args[0].equals("bootstrap-service") && WindowsNative.enabled()) {
      Path source = Path.of(args[2]);
      if (java.nio.file.Files.exists(source.resolve("setup.json"))) {
        PilotSetup.command(Path.of(args[1]), source.resolve("setup.json"),
            source.resolve("operator"));
        return;
      }
      InstallationFiles.initialize(Path.of(args[1]), source.resolve("config.json"),
          source.resolve("owner.pk8"), source.resolve("owner.der"),
          source.resolve("admin.der"), source.resolve("password"));
      GatewayService.provision(InstallationFiles.open(Path.of(args[1])));
      return;
    }
    if (args.length == 7 && args[0].equals("initialize")) {
      // The arguments are HOME, CONFIG, OWNER_PRIVATE, OWNER_PUBLIC, ADMIN_PUBLIC and PASSWORD.
      InstallationFiles.initialize(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]),
          Path.of(args[4]), Path.of(args[5]), Path.of(args[6]));
      System.out.println("{\"state\":\"INITIALIZED\"}");
      return;
    }
    if (args.length == 4 && args[0].equals("setup")) {
      PilotSetup.command(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
      return;
    }
    if (args.length == 4 && args[0].equals("check-controllers")) {
      // Only the three values after the command are passed on, and a non-zero result becomes the
      // exit code.
      int status = ControllerCheck.command(java.util.Arrays.copyOfRange(args, 1, 4));
      if (status != 0) {
        System.exit(status);
      }
      return;
    }
    if (args.length == 2 && args[0].equals("provision")) {
      GatewayService.provision(InstallationFiles.open(Path.of(args[1])));
      System.out.println("{\"state\":\"PROVISIONED\"}");
      return;
    }
    if (args.length == 2 && args[0].equals("dev")) {
      // Development lifecycle (SCADAOPS_DEV=1): initialize, provision, then
      // serve.
      if (!"1".equals(System.getenv("SCADAOPS_DEV"))) {
        throw new IllegalArgumentException("dev requires SCADAOPS_DEV=1");
      }
      Path home = Path.of(args[1]).toAbsolutePath().normalize();
      DevBootstrap.initialize(home, System.getenv());
      InstallationFiles files = InstallationFiles.open(home);
      GatewayService.provision(files);
      serve(files, "run", true);
      return;
    }
    if ((args.length == 2
        && (args[0].equals("run") || args[0].equals("run-service") || args[0].equals("run-recovery")))) {
      // run, run-service and run-recovery share serve; the command string later decides recovery
      // mode and the stdin stop watcher.
      serve(InstallationFiles.open(Path.of(args[1])), args[0], false);
      return;
    }
    if (args.length >= 3 && args[0].equals("secrets")) {
      // Database-credential commands; a non-zero status becomes the exit code.
      int status = SecretsKeyCli.run(java.util.Arrays.copyOfRange(args, 1, args.length),
          System.getenv(), System.in, System.out);
      if (status != 0) {
        System.exit(status);
      }
      return;
    }
    if (args.length == 5 && args[0].equals("admin")) {
      Path home = Path.of(args[1]).toAbsolutePath().normalize();
      // The installation id comes from installation.json, read with a 16 KiB limit. The principal
      // UUID, key file and request file come from args[2] to args[4].
      JsonNode config = CanonicalJson.object(InstallationFiles.read(
          home.resolve("installation.json"), 16_384));
      PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(
          new PKCS8EncodedKeySpec(InstallationFiles.readBytes(Path.of(args[3]), 4_096)));
      String response = LocalAdministration.request(home.resolve("admin.sock"),
          java.util.UUID.fromString(config.path("installationId").asText()),
          java.util.UUID.fromString(args[2]), key,
          InstallationFiles.read(Path.of(args[4]), 1_048_576));
      System.out.println(response);
      // A response without an ok field yields a missing node whose asBoolean is false, so it also
      // exits with status 2 after the response is printed.
      if (!CanonicalJson.object(response).path("ok").asBoolean()) {
        System.exit(2);
      }
      return;
    }
    // Reached when no branch matched both the command word and its exact argument count.
    throw new IllegalArgumentException(
        "Usage: dev HOME (SCADAOPS_DEV=1); setup HOME SETUP_JSON OPERATOR_DIR; check-controllers URL SITE_JSON RECEIPT_JSON; initialize HOME CONFIG OWNER_PRIVATE OWNER_PUBLIC ADMIN_PUBLIC PASSWORD; provision HOME; run HOME; admin HOME PRINCIPAL PRIVATE_KEY REQUEST; create-approver-key PRIVATE_OUT PUBLIC_OUT; sign-approval APPROVER_PRIVATE APPROVER_PUBLIC INSTALLATION_ID REQUEST; stage-release ZIP MANIFEST SIGNATURE pinned|TRUST_KEY RELEASES; sign-release ZIP VERSION PRIVATE_KEY MANIFEST SIGNATURE; inspect-release RELEASE pinned|TRUST_KEY; prepare-cutover HOME RELEASE TRUST_KEY OPERATION EXPECTED_REVISION; select-cutover HOME OPERATION; abort-cutover HOME OPERATION; retry-cutover HOME OPERATION; cutover-status HOME; selected-release HOME; run-recovery HOME; "
            + "Usage: secrets status HOME | secrets seal HOME [--protector P] [--credential PATH] "
            + "[--unit NAME] [--dropin-dir DIR] | secrets unseal HOME [--credential PATH] "
            + "[--unit NAME] [--dropin-dir DIR] | secrets rotate HOME [--credential PATH] "
            + "| secrets recovery-key HOME OUT_FILE [--replace] [--credential PATH] | "
            + "secrets recover HOME RECOVERY_KEY_FILE|- "
            + "[--protector P] [--credential PATH] [--unit NAME] [--dropin-dir DIR]");
  }

  /** An embedded history uplink settles into the installation's own outbox —
   *  never the developer's working directory. A system property or
   *  environment variable always wins. */
  static void historyDefaults(InstallationFiles files) throws java.io.IOException {
    // Each default applies only when its environment variable is unset and no system property is
    // already set. A config field that is missing reads as an empty string, and setDefault skips
    // it.
    JsonNode config = CanonicalJson.object(files.canonical);
    setDefault("scadaops.home", files.home.toString());
    if (System.getenv("SCADAOPS_HISTORY_JDBC_URL") == null) {
      setDefault("scadaops.history.jdbcUrl", config.path("jdbcUrl").asText());
    }
    if (System.getenv("SCADAOPS_HISTORY_USER") == null) {
      setDefault("scadaops.history.user", config.path("databaseUser").asText());
    }
    // Setting either password variable suppresses the file default. For example,
    // SCADAOPS_HISTORY_PASSWORD alone leaves scadaops.history.passwordFile unset.
    if (System.getenv("SCADAOPS_HISTORY_PASSWORD_FILE") == null
        && System.getenv("SCADAOPS_HISTORY_PASSWORD") == null) {
      setDefault("scadaops.history.passwordFile",
          files.home.resolve("secrets/database.password").toString());
    }
    if (System.getenv("SCADAOPS_HISTORY_DATA_DIR") == null) {
      Path outbox = files.home.resolve("history-outbox");
      // The outbox directory is created only when missing, and only when no data-dir variable
      // overrides it.
      if (!Files.exists(outbox)) {
        InstallationFiles.directory(outbox);
      }
      setDefault("scadaops.history.dataDir", outbox.toString());
    }
  }

  private static void setDefault(String property, String value) {
    // An existing property always wins, and null or empty values are never written.
    if (System.getProperty(property) == null && value != null && !value.isEmpty()) {
      System.setProperty(property, value);
    }
  }

  private static void serve(InstallationFiles files, String command, boolean dev) throws Exception {
    // The guard wraps the whole runtime. When revert returns true, the reason is printed and the
    // process exits with 75, the same status as EXIT_REJOIN. Otherwise the exception reaches main
    // and exit 1.
    InstallationChanges.Guard guard = InstallationChanges.guard(files.home, java.time.Clock.systemUTC());
    try {
      serve(files, command, dev, guard);
    } catch (Exception ex) {
      if (!guard.revert(ex)) {
        throw ex;
      }
      System.out.println(CanonicalJson.encode(Map.of("state", "SETTINGS_REVERTED",
          "reason", InstallationChanges.reason(ex))));
      System.out.flush();
      System.exit(75);
    }
  }

  private static void serve(InstallationFiles files, String command, boolean dev,
      InstallationChanges.Guard guard) throws Exception {
    // File logging and the history properties are set before GatewayService is constructed, so
    // they are in place for everything that follows.
    LoggingDefaults.enableFile(files.home, System.getProperty("scadaops.logFile"),
        System.getenv(), java.util.logging.LogManager.getLogManager());
    historyDefaults(files);
    boolean recovery = command.equals("run-recovery");
    // Recovery runs without redundancy; otherwise it is loaded from the home
    // and the environment.
    RedundancyConfig redundancy = recovery ? RedundancyConfig.disabled()
        : RedundancyConfig.load(files.home, System.getenv());
    boolean paired = redundancy.enabled();
    if (paired) {
      setDefault("scadaops.redundancy.node", redundancy.nodeName());
    }
    // The Pair exists even when unpaired, so shutdown can always close it; close does nothing
    // while node is null.
    Pair pair = new Pair();
    // Try-with-resources closes the admin server and then the service, in reverse order of
    // opening, once serve returns or throws.
    try (GatewayService service = new GatewayService(files, Clock.systemUTC(), recovery, paired);
        LocalAdministration server = new LocalAdministration(service,
            files.home.resolve("admin.sock"))) {
      // A healthy boot confirms any pending cutover.
      service.confirmCutover();
      WebBackend backend = WebBackend.of(service);
      // Module writes go through the backend's governance.
      backend.governModuleWrites();
      // Recovery skips identity setup. A paired node only enrolls the publisher, and its bundled
      // modules are installed on promotion, and only in dev.
      if (!recovery) {
        // Governed identities exist before the first query: the bundled plane
        // only in development, the enrolled publisher plane in production.
        if (paired) {
          standby(service, dev);
        } else {
          bundled(service, dev);
        }
      }
      HttpConfig config = HttpConfig.load(files.home, System.getenv());
      backend.serviceRestart(ServiceRestart.forProcess(command, System.getenv()));
      if (paired) {
        // The fence, mirror and backend redundancy view are installed before the HTTP server
        // starts, so no request arrives without them.
        pair.prepare(redundancy, files, service, backend);
      }
      HttpServer http = null;
      String url = null;
      if (config.enabled()) {
        http = new HttpServer(backend, config);
        int port;
        try {
          port = http.start();
        } catch (RuntimeException ex) {
          // Report the failed start before rethrowing.
          service.websiteLicense().reportStartup(false);
          throw ex;
        }
        // The URL uses the port returned by start, not necessarily the configured one, and the
        // scheme follows the TLS setting.
        url = (config.tls() ? "https://" : "http://") + config.host() + ":" + port;
        System.out.println(CanonicalJson.encode(Map.of("state", "HTTP_READY", "url", url)));
      }
      final HttpServer web = http;
      if (paired) {
        // The HTTP scheduler starts only when this node is promoted.
        pair.start(redundancy.publicUrl() != null ? redundancy.publicUrl() : url, web, dev);
      }
      if (command.equals("run-service")) {
        if (!WindowsNative.enabled()) {
          throw new IllegalArgumentException("Windows service transport required");
        }
        // The watcher is a daemon and reads only the first stdin line. "stop", end of input or a
        // read error all trigger shutdown, and any other line is ignored and the thread ends.
        Thread.ofPlatform().daemon().start(() -> {
          try {
            String line = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                .readLine();
            if ("stop".equals(line) || line == null) {
              shutdown(web, server, service, pair);
            }
          } catch (IOException ex) {
            shutdown(web, server, service, pair);
          }
        });
      }
      // The hook covers termination by signal or System.exit. Because shutdown can then run twice,
      // once from the hook and once from a watcher, Pair.close is guarded against repeats.
      Thread shutdown = new Thread(
          () -> shutdown(web, server, service, pair), "scadaops-shutdown");
      Runtime.getRuntime().addShutdownHook(shutdown);
      // Tell the settings guard that the runtime has started.
      guard.started();
      service.websiteLicense().reportStartup(true);
      try {
        System.out.println("{\"state\":\"ADMIN_READY\"}");
        System.out.flush();
        // serve blocks. When it returns, the finally block closes HTTP and the pair, then
        // try-with-resources closes the admin server and the service.
        server.serve();
      } finally {
        if (web != null) {
          web.close();
        }
        pair.close();
        try {
          Runtime.getRuntime().removeShutdownHook(shutdown);
        } catch (IllegalStateException ignored) {
          // JVM shutdown is already in progress.
        }
      }
    }
  }

  /** Live redundancy wiring for one process, built before the engine can be
   *  reached. The HTTP scheduler stays off until promotion. */
  private static final class Pair implements AutoCloseable {
    /**
     * These fields are set only by prepare and stay null for an unpaired process.
     */
    private RedundancyStore store;
    private RedundancyNode node;
    private RedundancyMirror mirror;
    private GatewayService service;
    /**
     * The node reads the URL through this supplier; it stays null until start sets it.
     */
    private final AtomicReference<String> url = new AtomicReference<>();
    /**
     * The volatile flag plus synchronized close ensure the mirror and node are closed at most
     * once.
     */
    private volatile boolean closed;

    /** Before serving: the actuation fence, the checkpoint mirror and the
     *  backend's redundancy view. */
    void prepare(RedundancyConfig config, InstallationFiles files, GatewayService service,
        WebBackend backend) throws IOException {
      this.service = service;
      // The node id is derived from the home directory, and System::nanoTime gives the node a
      // monotonic time source next to the UTC clock.
      store = new RedundancyStore(RedundancyStore.leaseSource(files.database));
      node = new RedundancyNode(config, store, RedundancyNode.nodeId(files.home),
          GatewayVersion.HOST.toString(), url::get, null, Clock.systemUTC(), System::nanoTime);
      mirror = new RedundancyMirror(store, node);
      // Every checkpoint the coordinator writes is forwarded to the mirror.
      service.coordinator().onCheckpointWritten(mirror::written);
      // Actuation permission is delegated to the node's permits check.
      ActuationFence.install(node::permits);
      backend.redundancy(new WebBackend.Redundancy(node, store, mirror));
    }

    /** After the URL is final: start serving the pair. */
    void start(String publicUrl, HttpServer http, boolean dev) {
      // The URL is set before node.start so the supplier already returns it when the node begins.
      url.set(publicUrl);
      node.runtime(new RedundancyNode.Runtime() {
        @Override
        public void promote(long epoch) throws Exception {
          // Promotion first activates deferred state from the store, then installs bundled modules
          // in dev, then starts the HTTP scheduler, which was held back until now.
          Pair.this.service.activateDeferred(Pair.this.store);
          if (dev) {
            bundled(Pair.this.service, true);
          }
          if (http != null) {
            http.startScheduler();
          }
        }

        @Override
        public void stop(String reason) {
          // Leave the process and rejoin as standby.
          rejoin(Pair.this.node.config().fenceAfter(),
              Pair.this.node.role() == RedundancyNode.Role.STOPPING);
        }
      });
      node.start();
      System.out.println(CanonicalJson.encode(Map.of(
          "state", "REDUNDANCY_STANDBY", "node", node.config().nodeName())));
    }

    @Override
    public synchronized void close() {
      if (!closed && node != null) {
        closed = true;
        mirror.close();
        node.close();
      }
    }
  }

  /** Exits with the rejoin code; a process that cannot exit cleanly in time
   *  is halted before the fence window ends. */
  private static void rejoin(java.time.Duration limit, boolean graceful) {
    // The halt deadline is one second before the fence window ends, with a floor of one second.
    // For example, 10 s gives 9000 ms, and 1.5 s gives 500 ms, which is raised to 1000 ms.
    long halt = Math.max(1_000L, limit.toMillis() - 1_000L);
    // The daemon watchdog halts with EXIT_REJOIN, skipping shutdown hooks, if the normal exit has
    // not finished by the deadline.
    Thread.ofPlatform().daemon().start(() -> {
      try {
        Thread.sleep(halt);
      } catch (InterruptedException ignored) {
        // Halt immediately.
      }
      Runtime.getRuntime().halt(EXIT_REJOIN);
    });
    // A separate non-daemon thread calls System.exit so the caller is not blocked. The shutdown
    // hook runs, and if the exit finishes first the watchdog dies with the JVM.
    Thread.ofPlatform().start(() -> {
      if (graceful) {
        // An instant close joins the very thread requesting it; let the
        // listener-notification frame unwind first.
        try {
          Thread.sleep(500);
        } catch (InterruptedException ignored) {
          // Proceed immediately.
        }
      }
      System.exit(EXIT_REJOIN);
    });
  }

  /**
   * The standby path only enrolls the bundled publisher, even in dev, and never installs modules.
   * It still ensures a development administrator.
   */
  private static void standby(GatewayService service, boolean dev) throws Exception {
    Optional<BundledModules> bundle = BundledModules.forRun(dev);
    if (bundle.isPresent()) {
      service.enrollBundledPublisher(bundle.get());
    }
    if (dev) {
      administrator(service);
    }
  }

  private static void bundled(GatewayService service, boolean dev) throws Exception {
    // Development installs and activates the bundled modules; otherwise only
    // their publisher is enrolled. No bundle means a plain host.
    Optional<BundledModules> bundle = BundledModules.forRun(dev);
    if (bundle.isPresent()) {
      if (dev) {
        // The names of the activated modules are printed as a list in the order the returned set
        // yields them.
        Set<String> activated = DevBootstrap.installBundled(service, bundle.get());
        System.out.println(CanonicalJson.encode(Map.of(
            "state", "MODULES_ACTIVE", "modules", List.copyOf(activated))));
      } else {
        service.enrollBundledPublisher(bundle.get());
      }
    } else if (dev) {
      System.out.println("{\"state\":\"NO_BUNDLED_MODULES\"}");
    }
    // In development an administrator is ensured; a generated credential is
    // persisted in the home directory and announced on the console.
    if (dev) {
      administrator(service);
    }
  }

  private static void administrator(GatewayService service) throws Exception {
    // Nothing is written when no password was generated, for example when SCADAOPS_ADMIN_PASSWORD
    // is supplied.
    Optional<String> generated = DevBootstrap.ensureAdministrator(service,
        System.getenv("SCADAOPS_ADMIN_PASSWORD"));
    if (generated.isEmpty()) {
      return;
    }
    Path file = service.files().home.resolve("web-admin.password");
    // Any old file is deleted first so the new password replaces it, and the password is also
    // printed in plain text on the console.
    Files.deleteIfExists(file);
    InstallationFiles.write(file, (generated.get() + "\n").getBytes(StandardCharsets.UTF_8));
    System.out.println("Development web administrator created: username=admin password="
        + generated.get() + " (also in " + file + ")");
  }

  /**
   * Shutdown order is HTTP, then the admin server and service, then the pair. Each failure is
   * logged, so later steps still run.
   */
  private static void shutdown(HttpServer http, LocalAdministration server, GatewayService service, Pair pair) {
    if (http != null) {
      try {
        http.close();
      } catch (RuntimeException ex) {
        LOG.log(System.Logger.Level.WARNING, "HTTP shutdown failed", ex);
      }
    }
    shutdown(server, service);
    try {
      pair.close();
    } catch (RuntimeException ex) {
      // Shutdown stays non-throwing.
      LOG.log(System.Logger.Level.WARNING, "Redundancy shutdown failed", ex);
    }
  }

  /**
   * The nested finally closes the service even when closing the server throws; a failure in either
   * is logged and reported on stderr, not rethrown.
   */
  private static void shutdown(LocalAdministration server, GatewayService service) {
    try {
      try {
        server.close();
      } finally {
        service.close();
      }
    } catch (Exception ex) {
      LOG.log(System.Logger.Level.ERROR, "SCADAOps shutdown failed", ex);
      System.err.println("SCADAOps shutdown requires inspection");
    }
  }
}
