/*
 * Runs Python workers both directly through WorkerProtocol and through the WorkerJobs supervisor.
 * The first test starts bootstrap.py with python3 and checks a good result and a refused input.
 * The second test creates a fresh PostgreSQL database, provisions a gateway home and packs a
 * worker package and a non-worker package. It checks that the service refuses worker jobs without
 * a profile. It then builds WorkerJobs over the service's own journal, audit, authority and
 * ownership with a sandbox that runs python3 directly, and checks the input bounds, the package
 * type, capacity, cancellation and success.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.DriverManager;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Python workers: the gateway side of WorkerProtocol with the distribution's scadaops_worker.py,
 * and the refusals of WorkerJobs on a worker package made by {@code module package}. The Linux
 * profile needs a delegated cgroup v2 root these machines lack, so the jobs here run the worker
 * with python3 directly. The second test needs the PostgreSQL 18 of tools/postgres18.
 */
class WorkerJobsTest {

    /**
     * Both paths are resolved against the working directory and made absolute so the child process
     * gets full paths.
     */
    private static final Path SDK = Path.of("src/dist/workers/linux/sdk").toAbsolutePath();
    private static final Path WORKER = Path.of("src/test/resources/worker").toAbsolutePath();

    @TempDir Path dir;

    private static Process python(Path directory, String entrypoint) throws Exception {
        // -I runs Python in isolated mode and -B stops it from writing bytecode files;
        // bootstrap.py receives the package directory and the entrypoint.
        return new ProcessBuilder("python3", "-I", "-B", SDK.resolve("bootstrap.py").toString(),
                directory.toString(), entrypoint).start();
    }

    @Test
    void aJobIsExchangedWithScadaopsWorkerAndItsFailureCodeComesBack() throws Exception {
        UUID operation = UUID.randomUUID();
        // The digest is 64 hex characters, the timeout is 5000 ms, and the callback and cancel
        // flag do nothing; the worker answers with the sum 1+2+39=42 and echoes the operation id.
        String result = WorkerProtocol.invoke(python(WORKER.resolve("sum"), "worker.py"), operation,
                new Digest("ab".repeat(32)), "{\"values\":[1,2,39]}", 5_000, () -> { }, new AtomicBoolean());
        // Both sides are parsed into JSON trees, so the key order does not matter.
        assertEquals(CanonicalJson.object(CanonicalJson.encode(Map.of("operationId", operation.toString(), "sum", 42))),
                CanonicalJson.object(result));
        // Input without a values array comes back from the worker as INVALID_CONFIGURATION.
        Failure refused = assertThrows(Failure.class, () -> WorkerProtocol.invoke(
                python(WORKER.resolve("sum"), "worker.py"), operation, new Digest("ab".repeat(32)),
                "{\"value\":1}", 5_000, () -> { }, new AtomicBoolean()));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, refused.code());
    }

    @Test
    void submitWorkerRefusesWithoutAProfileAndAJobOutsideItsBounds() throws Exception {
        // The server port comes from SCADAOPS_PG18_PORT and defaults to 55432.
        String server = "jdbc:postgresql://127.0.0.1:"
                + System.getenv().getOrDefault("SCADAOPS_PG18_PORT", "55432") + "/";
        // A UUID without hyphens gives each run its own database under a name that is a valid
        // unquoted SQL identifier.
        String database = "workers_" + UUID.randomUUID().toString().replace("-", "");
        try (var connection = DriverManager.getConnection(server + "postgres", "postgres", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + database);
        }
        Path home = dir.resolve("home");
        DevBootstrap.initialize(home, Map.of(DevBootstrap.JDBC_URL, server + database));
        InstallationFiles files = InstallationFiles.open(home);
        GatewayService.provision(files);
        // A worker package and a package that has a resource type, so is no worker.
        Path bundle = Files.createDirectories(dir.resolve("bundle"));
        Path notWorker = dir.resolve("thing.json");
        // The non-worker manifest is made by text replacement on module.json, so it depends on the
        // exact "resourceTypes": [] spelling there.
        Files.writeString(notWorker, Files.readString(WORKER.resolve("module.json"))
                .replace("sumworker", "thingworker").replace("\"resourceTypes\": []",
                        "\"resourceTypes\": [\"com.rennerio.scadaops.thingworker/thing\"]"));
        Digest sum = new Digest((String) ModuleCli.pack(WORKER.resolve("module.json"), WORKER.resolve("sum"),
                bundle, bundle.resolve("sum.scadaopsmodule")).get("digest"));
        Digest thing = new Digest((String) ModuleCli.pack(notWorker, WORKER.resolve("sum"),
                bundle, bundle.resolve("thing.scadaopsmodule")).get("digest"));
        // The admin session is signed in with the Ed25519 PKCS#8 key that provisioning left in
        // secrets/admin.pk8, and the call is bound with a 120 s deadline and a cancel check that
        // is always false.
        try (GatewayService service = new GatewayService(files, Clock.systemUTC());
                var session = GatewayService.login(service.authority, files.admin, KeyFactory.getInstance("Ed25519")
                        .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(home.resolve("secrets/admin.pk8")))));
                var call = session.bind(UUID.randomUUID(), Instant.now().plusSeconds(120), () -> false)) {
            Invocation admin = call.invocation();
            // The bundled publisher is enrolled first, so the two uploads can then be staged under
            // it.
            service.enrollBundledPublisher(BundledModules.load(bundle).orElseThrow());
            service.stageUpload(admin, bundle.resolve("sum.scadaopsmodule"), sum);
            service.stageUpload(admin, bundle.resolve("thing.scadaopsmodule"), thing);
            // As joined: no SCADAOPS_WORKER_PROFILE, no sandbox.
            assertEquals(Failure.Code.UNSUPPORTED, assertThrows(Failure.class, () -> service.execute(admin,
                    submit(UUID.randomUUID(), sum, "{}", 1_000))).code());

            // The same supervisor over the service's journal, audit and trust, with python3 unconfined.
            var ownership = GatewayService.class.getDeclaredField("ownership");
            ownership.setAccessible(true);
            // A sandbox with no confinement: launch starts python3 on the verified artifact, and
            // close kills the process forcibly.
            WorkerSandbox direct = new WorkerSandbox() {
                @Override public String profileId() {
                    return "python3-unconfined";
                }

                @Override public Capsule launch(ProductionPackageVerifier.VerifiedPackage.WorkerArtifact artifact)
                        throws java.io.IOException {
                    Process process;
                    try {
                        process = python(artifact.directory(), artifact.entrypoint());
                    } catch (Exception ex) {
                        // launch may throw only IOException, so any failure to start python3 is
                        // wrapped in one.
                        throw new java.io.IOException(ex);
                    }
                    return new Capsule() {
                        @Override public Process process() {
                            return process;
                        }

                        @Override public void close() {
                            process.destroyForcibly();
                        }
                    };
                }
            };
            try (WorkerJobs jobs = new WorkerJobs(service.journal(), service.audit(), service.authority,
                    (StandaloneOwnership) ownership.get(service), service.token(), service.modules(), direct, false)) {
                // Each refusal submits under a fresh id: a 99 ms timeout, input padded past 60000
                // characters, and a package that declares a resource type.
                assertEquals(Failure.Code.INVALID_CONFIGURATION, refusal(jobs, admin, sum, "{}", 99));
                assertEquals(Failure.Code.INVALID_CONFIGURATION,
                        refusal(jobs, admin, sum, "{\"values\":[],\"pad\":\"" + "x".repeat(60_000) + "\"}", 1_000));
                assertEquals(Failure.Code.UNSUPPORTED, refusal(jobs, admin, thing, "{}", 1_000));
                UUID first = UUID.randomUUID();
                UUID second = UUID.randomUUID();
                // Each job sleeps for 1500 ms within a 10 s timeout, so both are still running
                // when the third submit is refused with CAPACITY_EXHAUSTED.
                jobs.submit(admin, first, sum, "{\"values\":[1,2],\"sleepMs\":1500}", 10_000);
                jobs.submit(admin, second, sum, "{\"values\":[3],\"sleepMs\":1500}", 10_000);
                assertEquals(Failure.Code.CAPACITY_EXHAUSTED,
                        refusal(jobs, admin, sum, "{\"values\":[]}", 1_000));
                // The canceled job settles as CANCELED, while the other finishes with the sum
                // 1+2=3.
                jobs.cancel(admin, second);
                assertEquals("CANCELED", settled(jobs, admin, second).path("state").asText());
                JsonNode done = settled(jobs, admin, first);
                assertEquals("SUCCEEDED", done.path("state").asText());
                assertEquals(3, done.path("result").path("value").path("sum").asInt());
            }
        }
    }

    /**
     * The input is inserted as raw JSON, not quoted, so callers must pass a valid JSON value.
     */
    private static String submit(UUID operation, Digest digest, String input, long timeoutMs) {
        return "{\"action\":\"submitWorker\",\"operationId\":\"" + operation + "\",\"digest\":\"" + digest.hex()
                + "\",\"input\":" + input + ",\"timeoutMs\":" + timeoutMs + "}";
    }

    private static Failure.Code refusal(WorkerJobs jobs, Invocation admin, Digest digest, String input, long timeout) {
        return assertThrows(Failure.class, () -> jobs.submit(admin, UUID.randomUUID(), digest, input, timeout)).code();
    }

    /**
     * Polls the receipt up to 100 times, 100 ms apart (about 10 s), and returns the first one
     * whose state is no longer RUNNING.
     */
    private static JsonNode settled(WorkerJobs jobs, Invocation admin, UUID operation) throws Exception {
        for (int i = 0; i < 100; i++) {
            JsonNode receipt = CanonicalJson.object(jobs.receipt(admin, operation));
            if (!receipt.path("state").asText().equals("RUNNING")) {
                return receipt;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The job did not settle");
    }
}
