/*
 * Runs the MCP client module against two live Node processes of one npm server package, one per
 * transport. A reflective ModuleContext records the resource type, watcher and services the module
 * registers, and the tests drive it only through those registered services. A connection exists
 * once its resource body is applied through the captured watcher. The tests then follow a remote
 * tool from listing through approval, calls and revocation. The last test checks the
 * tool-definition hash directly through Tools.listed.
 */
package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.mcp.McpToolInventory;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpClient;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The MCP client module as the kernel joins it, against a real MCP server: npm's
 * {@code @modelcontextprotocol/server-everything}, over Streamable HTTP and the legacy SSE transport.
 */
class McpModuleTest {
    /**
     * The package is installed pinned to this exact version, so the tool names and payloads
     * asserted below stay fixed.
     */
    static final String SERVER = "@modelcontextprotocol/server-everything@2026.8.31";
    static Process streamable, legacy;
    static String streamableUrl, legacyUrl;

    /**
     * Filled by the context proxy and keyed by each ServiceKey's id value; concurrent, since
     * module threads may register while the test reads.
     */
    final Map<String, Object> services = new ConcurrentHashMap<>();
    ResourceType type;
    ResourceWatcher watcher;
    McpModule module;
    @TempDir Path data;

    @BeforeAll
    static void servers() throws Exception {
        // The install under target is reused while its entry script exists, so npm runs only on
        // the first build or after a clean.
        Path dir = Path.of("target", "mcp-everything").toAbsolutePath();
        Path main = dir.resolve("node_modules/@modelcontextprotocol/server-everything/dist/index.js");
        if (!Files.exists(main)) {
            Files.createDirectories(dir);
            Process npm = new ProcessBuilder("npm", "install", "--no-audit", "--no-fund", "--prefix", dir.toString(), SERVER)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (npm.waitFor() != 0) fail("npm install " + SERVER + " failed");
        }
        // Both ports are picked before either server starts; each server learns its port from the
        // PORT environment variable set in node.
        int a = freePort(), b = freePort();
        streamable = node(main, "streamableHttp", a);
        legacy = node(main, "sse", b);
        // Each URL is built only after its port accepts a TCP connection, so the first test does
        // not race the server's startup.
        streamableUrl = awaitPort(a) + "/mcp";
        legacyUrl = awaitPort(b) + "/sse";
    }

    @AfterAll
    static void stopServers() {
        if (streamable != null) streamable.destroy();
        if (legacy != null) legacy.destroy();
    }

    static Process node(Path main, String transport, int port) throws Exception {
        var builder = new ProcessBuilder("node", main.toString(), transport).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("PORT", Integer.toString(port));
        return builder.start();
    }

    static int freePort() throws Exception {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String awaitPort(int port) throws Exception {
        // Polls every 50 ms for up to 20 seconds; after the deadline the last connection error is
        // rethrown and fails the whole class.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            try (var ignored = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port;
            } catch (java.io.IOException notYet) {
                if (System.nanoTime() > end) throw notYet;
                Thread.sleep(50);
            }
        }
    }

    void start() {
        ModuleContext context = (ModuleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "moduleId" -> McpModule.MODULE_ID;
                    case "register" -> {
                        // Two arguments register a service under its key's id. One argument
                        // registers a resource type, which connection later validates bodies
                        // against.
                        if (args.length == 2) services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                        else if (args[0] instanceof ResourceType t) type = t;
                        yield null;
                    }
                    case "watch" -> {
                        // The second argument is the ResourceWatcher; connection feeds resource
                        // revisions to the module through it.
                        watcher = (ResourceWatcher) args[1];
                        yield null;
                    }
                    case "invocation" -> invocation();
                    // Identity hashCode and equals let the proxy serve as a map key or set element
                    // without dispatching to the module.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
        module = new McpModule(new McpModule.Environment(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(5)).build(), Clock.systemUTC(), Duration.ofMinutes(5), data));
        module.prepare(context);
        module.start();
        // An empty snapshot is delivered first, before connection applies any resource revision.
        watcher.snapshot(List.of());
    }

    @AfterEach
    void stop() {
        if (module != null) module.stop();
    }

    static Invocation invocation() {
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(20), () -> false);
    }

    UUID connection(String body) {
        type.validate(body);
        UUID id = UUID.randomUUID();
        // Each connection is applied as revision 1, with a digest taken over the body plus the new
        // id, so two identical bodies still get distinct digests.
        watcher.applied(new ResourceRevision(new ResourceWrite(id, McpModule.CLIENT_TYPE, 1, null, null, body),
                McpModule.digest(body + id), UUID.randomUUID(), Instant.now(), Set.of(), true, false));
        return id;
    }

    McpClientService client() {
        return (McpClientService) services.get(McpModule.CLIENT_TYPE.value());
    }

    McpToolInventory inventory() {
        return (McpToolInventory) services.get(McpModule.MODULE_ID + "/inventory");
    }

    ResourceStatus status(UUID id) {
        return ((ResourceStatusProvider) services.get(McpModule.MODULE_ID + "/status")).status(invocation(), List.of(id)).get(0);
    }

    McpClientService.RemoteTool echo(UUID id) {
        // The module's inventory must list a tool named echo on the connection; orElseThrow fails
        // the test otherwise.
        return inventory().tools(invocation(), id, true).stream().filter(t -> t.name().equals("echo")).findFirst().orElseThrow();
    }

    @Test
    void approvesCallsAndRevokesARemoteTool() {
        start();
        UUID id = connection("{\"name\":\"lab\",\"endpoint\":\"" + streamableUrl + "\"}");
        var tool = echo(id);
        // A newly listed tool starts PENDING, and calling it is refused until it is approved.
        assertEquals(McpClientService.ToolState.PENDING, tool.state());
        Failure unapproved = assertThrows(Failure.class, () -> client().call(invocation(), id, "echo", "{\"message\":\"hi\"}"));
        assertEquals(Failure.Code.PERMISSION_DENIED, unapproved.code());

        // Approval must quote the schemaHash the inventory listed; any other hash is refused with
        // CONFLICT.
        Failure stale = assertThrows(Failure.class, () -> inventory().approve(invocation(), id, "echo", "0".repeat(64)));
        assertEquals(Failure.Code.CONFLICT, stale.code());
        assertEquals(McpClientService.ToolState.APPROVED, inventory().approve(invocation(), id, "echo", tool.schemaHash()).state());
        var result = client().call(invocation(), id, "echo", "{\"message\":\"pump 3 tripped\"}");
        assertTrue(result.content().get(0).text().contains("pump 3 tripped"), result.content().toString());

        // Arguments that break the tool's input schema never reach the server.
        Failure bad = assertThrows(Failure.class, () -> client().call(invocation(), id, "echo", "{\"message\":7}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
        // Only the successful call is counted: the unapproved call and the schema-rejected call
        // leave the count at 1.
        assertEquals(1L, status(id).metrics().get("calls"));
        assertEquals("STREAMABLE_HTTP", status(id).metrics().get("transport"));

        inventory().revoke(invocation(), id, "echo");
        assertEquals(Failure.Code.PERMISSION_DENIED,
                assertThrows(Failure.class, () -> client().call(invocation(), id, "echo", "{\"message\":\"x\"}")).code());
    }

    @Test
    void offersApprovedToolsOfExposingConnectionsOverTheLegacyTransport() {
        start();
        // With exposeTools set, the connection's approved tools are offered through the module's
        // tool provider.
        UUID id = connection("{\"name\":\"old lab\",\"endpoint\":\"" + legacyUrl + "\",\"exposeTools\":true}");
        var provider = (McpToolProvider) services.get(McpModule.MODULE_ID + "/tools");
        inventory().approve(invocation(), id, "echo", echo(id).schemaHash());
        assertEquals("HTTP_SSE", status(id).metrics().get("transport"));
        // The exposed name joins a connection prefix, the connection name with its space turned
        // into an underscore, and the tool name: old lab plus echo gives connection_old_lab_echo.
        assertEquals(List.of("connection_old_lab_echo"), provider.tools(invocation()).stream().map(McpToolProvider.Tool::name).toList());
        var result = provider.call(invocation(), "connection_old_lab_echo", "{\"message\":\"via sse\"}");
        assertTrue(result.content().get(0).text().contains("via sse"), result.content().toString());
        // add was never approved, so the provider does not offer it and answers NOT_FOUND.
        assertEquals(Failure.Code.NOT_FOUND,
                assertThrows(Failure.class, () -> provider.call(invocation(), "connection_old_lab_add", "{}")).code());
    }

    @Test
    void definitionHashIgnoresKeyOrderButNotContent() {
        // Both maps hold the same members, type and properties, inserted in opposite orders.
        Map<String, Object> schema = new LinkedHashMap<>(Map.of("type", "object"));
        schema.put("properties", Map.of("message", Map.of("type", "string")));
        Map<String, Object> reordered = new LinkedHashMap<>();
        reordered.put("properties", schema.get("properties"));
        reordered.put("type", "object");
        Map<String, Object> tool = new LinkedHashMap<>(Map.of("name", "echo", "description", "Echoes", "inputSchema", schema));
        String hash = Tools.listed(tool).schemaHash();
        tool.put("inputSchema", reordered);
        assertEquals(hash, Tools.listed(tool).schemaHash());
        // The description is part of the hashed definition, so changing it alone changes the hash.
        tool.put("description", "Echoes back");
        assertNotEquals(hash, Tools.listed(tool).schemaHash());
    }
}
