package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.objects.ObjectStoreService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The objects module as the kernel joins it, against s3rver and Azurite started on loopback from
 * stubs/object-stores (npm ci there first; without it these tests are skipped).
 */
class ObjectsModuleTest {
    /**
     * Relative to the working directory, so the tests expect to run from this module's directory,
     * beside stubs.
     */
    static final File BIN = new File("../stubs/object-stores/node_modules/.bin");
    /**
     * Each started store process, kept so stop can destroy every one.
     */
    static final List<Process> servers = new ArrayList<>();
    static String s3;
    static String azure;
    static final String ACCOUNT = "plant01";
    /**
     * A fresh random account key each run; Azurite gets it through AZURITE_ACCOUNTS, and
     * createContainer and the Azure resource sign with it.
     */
    static final String KEY = Base64.getEncoder().encodeToString(SecureRandom.getSeed(32));
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // An assumption failing in @BeforeAll aborts the class, so the tests are reported as
        // skipped rather than failed.
        assumeTrue(new File(BIN, "s3rver").exists(), "npm ci in stubs/object-stores first");
        // Each port is found by binding port 0 and closing the socket, then handed to the server
        // on its command line.
        int s3Port = port();
        int azurePort = port();
        String data = Files.createTempDirectory("s3rver").toString();
        // --configure-bucket creates the bucket "plant" that the s3 settings and
        // settingsAreRefusedFieldByField name.
        var s3rver = new ProcessBuilder(new File(BIN, "s3rver").getPath(), "-a", "127.0.0.1", "-p", "" + s3Port,
                "-d", data, "-s", "--configure-bucket", "plant");
        // s3rver makes its continuation tokens with DES, which OpenSSL 3 keeps in its legacy provider.
        s3rver.environment().put("NODE_OPTIONS", "--openssl-legacy-provider");
        // Both processes append their output and errors to target/stores.log.
        start(s3rver);
        var azurite = new ProcessBuilder(new File(BIN, "azurite-blob").getPath(), "--blobHost", "127.0.0.1",
                "--blobPort", "" + azurePort, "--inMemoryPersistence", "--skipApiVersionCheck", "--disableTelemetry");
        azurite.environment().put("AZURITE_ACCOUNTS", ACCOUNT + ":" + KEY);
        start(azurite);
        s3 = "http://127.0.0.1:" + s3Port;
        // Azurite addresses an account as the first path segment, so container and blob paths are
        // appended to this URL.
        azure = "http://127.0.0.1:" + azurePort + "/" + ACCOUNT;
        var http = HttpClient.newHttpClient();
        // answers counts any HTTP response, even an error status, as up; only a failed connection
        // means the store is still starting.
        Host.await(() -> answers(http, s3 + "/plant") && answers(http, azure + "?comp=list"), "the stores");
        // The Azure round trip writes into "cells", so it must exist before any test runs.
        createContainer(http, "cells");
        // The host is built only once both stores answer.
        host = new Host(new ObjectsModule());
    }

    static int port() throws Exception {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void start(ProcessBuilder builder) throws Exception {
        servers.add(builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stores.log"))).start());
    }

    static boolean answers(HttpClient http, String url) {
        try {
            http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    /** Creating a container is no job of the module; the test signs it with the module's SharedKey. */
    static void createContainer(HttpClient http, String name) throws Exception {
        // A sorted map, and the same one is later copied onto the request, so the date and version
        // signed are exactly those sent.
        var headers = new TreeMap<String, String>(Map.of("x-ms-date", AzureStore.RFC_1123.format(Instant.now()),
                "x-ms-version", "2021-08-06"));
        String auth = SharedKey.authorization(new SharedKey.Request("PUT", "/" + ACCOUNT + "/" + name,
                Map.of("restype", "container"), headers), ACCOUNT, KEY);
        var request = HttpRequest.newBuilder(URI.create(azure + "/" + name + "?restype=container"))
                .PUT(HttpRequest.BodyPublishers.noBody()).header("Authorization", auth);
        headers.forEach(request::header);
        // Azurite runs with in-memory persistence, so the container is new on every run and 201
        // Created is expected.
        assertEquals(201, http.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        // host stays null when the assumption or a startup step failed, yet @AfterAll still runs.
        if (host != null) host.stop();
        servers.forEach(Process::destroy);
    }

    /**
     * extra is spliced in before the closing brace, so it must be empty or begin with a comma,
     * e.g. ",\"prefix\":\"line1/\"".
     */
    UUID s3(String extra) {
        return host.put("s3", "{\"name\":\"s3\",\"endpoint\":\"" + s3 + "\",\"region\":\"us-east-1\",\"bucket\":\"plant\","
                + "\"pathStyle\":true,\"accessKeyId\":\"S3RVER\",\"secretAccessKeySecretId\":\""
                + host.secret("S3RVER") + "\"" + extra + "}");
    }

    /**
     * key is the secret value stored for the resource, which lets a test register an account with
     * a key other than KEY.
     */
    UUID azure(String key, String extra) {
        return host.put("azure-blob", "{\"name\":\"az\",\"endpoint\":\"" + azure + "\",\"accountName\":\"" + ACCOUNT
                + "\",\"container\":\"cells\",\"keySecretId\":\"" + host.secret(key) + "\"" + extra + "}");
    }

    /** List with a cursor, capped get, create-only put and delete, the way READ_OBJECT and WRITE_OBJECT call them. */
    static void roundTrip(ObjectStoreService store, UUID id, boolean guarded) {
        var inv = Host.invocation();
        // Each object's body is its own key in UTF-8, so every object is 7 bytes long.
        for (String key : List.of("a/1.csv", "a/2.csv", "a/3.csv", "b/4.csv")) {
            store.put(inv, id, key, key.getBytes(StandardCharsets.UTF_8), "text/csv", true);
        }
        // Prefix "a/" with page size 2: the first page holds a/1.csv and a/2.csv plus a cursor,
        // the second a/3.csv and a null cursor; b/4.csv never matches.
        var first = store.list(inv, id, "a/", null, 2);
        assertEquals(List.of("a/1.csv", "a/2.csv"), first.objects().stream().map(ObjectStoreService.ObjectInfo::key).toList());
        assertEquals(7, first.objects().get(0).size());
        var second = store.list(inv, id, "a/", first.cursor(), 2);
        assertEquals(List.of("a/3.csv"), second.objects().stream().map(ObjectStoreService.ObjectInfo::key).toList());
        assertNull(second.cursor());

        var got = store.get(inv, id, "a/2.csv", 100);
        assertArrayEquals("a/2.csv".getBytes(StandardCharsets.UTF_8), got.bytes());
        assertEquals("text/csv", got.contentType());
        assertNotNull(got.etag());
        // A cap of 3 bytes is below the object's 7, so the get must fail with CAPACITY_EXHAUSTED.
        assertEquals(Failure.Code.CAPACITY_EXHAUSTED, assertThrows(Failure.class, () -> store.get(inv, id, "a/2.csv", 3)).code());

        // Only stores that honour create-only writes are checked for CONFLICT when the key already
        // exists.
        if (guarded) {
            assertEquals(Failure.Code.CONFLICT, assertThrows(Failure.class,
                    () -> store.put(inv, id, "a/1.csv", new byte[] {1}, null, true)).code());
        }
        // With the last argument false the put overwrites, and a null content type is accepted.
        store.put(inv, id, "a/1.csv", new byte[] {1}, null, false);
        assertArrayEquals(new byte[] {1}, store.get(inv, id, "a/1.csv", 100).bytes());

        store.delete(inv, id, "a/1.csv");
        // A second delete of a missing key must not throw; only the following get reports
        // NOT_FOUND.
        store.delete(inv, id, "a/1.csv");
        assertEquals(Failure.Code.NOT_FOUND, assertThrows(Failure.class, () -> store.get(inv, id, "a/1.csv", 100)).code());
        // A key with a ".." segment is refused as INVALID_CONFIGURATION.
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class,
                () -> store.get(inv, id, "../x", 100)).code());
    }

    @Test
    void s3StoreListsReadsWritesAndDeletesWithSigV4() {
        // s3rver has no conditional writes: it overwrites whatever If-None-Match says.
        roundTrip(host.service("s3"), s3(",\"prefix\":\"line1/\""), false);
    }

    @Test
    void azureStoreListsReadsWritesAndDeletesWithSharedKey() {
        roundTrip(host.service("azure-blob"), azure(KEY, ""), true);
    }

    @Test
    void probeStatusAndHealthFollowTheStore() throws Exception {
        UUID good = s3("");
        // The Azure resource carries a key different from KEY, so its probe is expected to fail
        // with PERMISSION_DENIED.
        UUID wrongKey = azure(Base64.getEncoder().encodeToString(new byte[32]), "");
        ResourceStatusProvider status = host.service("status");
        // The first probes run asynchronously, so the test polls; results come back in the order
        // of the ids asked for.
        Host.await(() -> status.status(Host.invocation(), List.of(good, wrongKey)).stream()
                .map(ResourceStatus::state).toList()
                .equals(List.of(ResourceStatus.State.RUNNING, ResourceStatus.State.FAILED)), "the first probes");
        ConnectionStatusAccess hook = host.service("connection-status");
        assertEquals("CONNECTED", hook.connectionStatus(Host.invocation(), good).get("state"));
        assertTrue(hook.connectionStatus(Host.invocation(), wrongKey).get("message").startsWith("PERMISSION_DENIED"));

        ConnectorProvider connector = host.service("connector");
        // An endpoint expected to be unreachable, since health must come back DISCONNECTED.
        var body = "{\"name\":\"s3\",\"endpoint\":\"http://127.0.0.1:9\",\"region\":\"us-east-1\",\"bucket\":\"plant\","
                + "\"pathStyle\":true,\"accessKeyId\":\"S3RVER\",\"secretAccessKeySecretId\":\"" + host.secret("x") + "\"}";
        UUID down = UUID.randomUUID();
        // The id is never registered through host.put; the status asserted on the next lines shows
        // that a connection opened through the connector also gets a status.
        UUID session = connector.open(Host.invocation(), new ConnectorProvider.Connection(down,
                ObjectsModule.S3_TYPE, ObjectsModule.digest(body), body));
        assertEquals(ConnectorProvider.Health.DISCONNECTED, connector.health(Host.invocation(), session));
        assertEquals(ResourceStatus.State.FAILED, status.status(Host.invocation(), List.of(down)).get(0).state());
    }

    @Test
    void settingsAreRefusedFieldByField() {
        var s3Type = host.types.get(ObjectsModule.S3_TYPE.value());
        String base = "\"name\":\"n\",\"region\":\"eu-west-1\",\"accessKeyId\":\"k\",\"secretAccessKeySecretId\":\""
                + UUID.randomUUID() + "\"";
        // A valid body yields an empty result; each bad variant below must throw
        // INVALID_CONFIGURATION, with the variant used as the assertion message.
        assertTrue(s3Type.validate("{" + base + ",\"bucket\":\"plant\"}").isEmpty());
        for (String bad : List.of(",\"bucket\":\"Plant_1\"", ",\"bucket\":\"plant\",\"endpoint\":\"http://h\",\"unsignedPayload\":true",
                ",\"bucket\":\"plant\",\"endpoint\":\"http://h/x\"", ",\"bucket\":\"plant\",\"colour\":1")) {
            assertEquals(Failure.Code.INVALID_CONFIGURATION,
                    assertThrows(Failure.class, () -> s3Type.validate("{" + base + bad + "}")).code(), bad);
        }
        var azureType = host.types.get(ObjectsModule.AZURE_TYPE.value());
        // An account name with an upper-case letter is refused, and the message names the field.
        var failure = assertThrows(Failure.class, () -> azureType.validate("{\"name\":\"n\",\"accountName\":\"Plant01\","
                + "\"container\":\"cells\",\"keySecretId\":\"" + UUID.randomUUID() + "\"}"));
        assertTrue(failure.getMessage().contains("accountName"));
    }

    @Test
    void xmlAnswersAreReadByLocalNameAndNonXmlIsRefused() {
        // The default namespace makes every element namespaced, so the lookups below succeed only
        // if names are matched by local name.
        var root = Xml.parse("<r xmlns=\"urn:x\"><Blobs><Blob><Name>a</Name></Blob><Blob/></Blobs><N>1</N></r>"
                .getBytes(StandardCharsets.UTF_8));
        // all counts both Blob elements, including the empty one; child returns the first.
        assertEquals(2, root.child("Blobs").all("Blob").size());
        assertEquals("a", root.child("Blobs").child("Blob").text("Name"));
        assertNull(root.text("Missing"));
        assertThrows(IllegalArgumentException.class, () -> Xml.parse("{\"not\":\"xml\"}".getBytes(StandardCharsets.UTF_8)));
    }
}
