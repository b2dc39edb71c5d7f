/*
 * Runs the script library module end to end on a shared TestHost next to the scripts module, with
 * a local HTTP server that answers "pong" plus the request's query. A Python library script uses
 * the file, net and project namespaces; the test checks their combined result, that a path with
 * ".." fails, that a host missing from the allow list gets PERMISSION_DENIED, and what the
 * settings route renders. A second test checks how Settings cleans up allow-list entries and
 * matches hosts and ports.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.scripts.ScriptsModule;
import com.rennerio.scadaops.scripts.TestHost;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The system.* namespaces as scripts reach them through the scripts module and its worker. */
class ScriptLibModuleTest {

    @TempDir Path dir;

    @Test
    void scriptsUseTheNamespacesAndTheSettingsRoute() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoing the raw query means a request for /p?q=1 answers "pong q=1", the second
            // element the first assertion expects.
            byte[] body = ("pong " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // These properties are process-wide, so they are set before the modules are built and
        // cleared again in the finally block.
        System.setProperty("scadaops.scripts.unconfined", "true");
        System.setProperty("scadaops.scripts.dataDir", dir.resolve("scripts").toString());
        TestHost host = new TestHost();
        ScriptsModule scripts = new ScriptsModule();
        ScriptLibModule library = new ScriptLibModule(
                new Settings(List.of("127.0.0.1"), dir.resolve("files"), Duration.ofSeconds(5)));
        try {
            scripts.prepare(host);
            library.prepare(host);
            scripts.start();
            library.start();
            UUID project = UUID.randomUUID();
            host.snapshot(ScriptsModule.PROJECT_TYPE, project, "{\"name\":\"Line 1\"}");
            UUID id = host.script(project, "lib", "LIBRARY", "PYTHON", "import system\n"
                    + "def run(url):\n    system.file.writeFile('a/b.txt', 'hello')\n"
                    + "    return [system.file.readFileAsString('a/b.txt'), system.net.httpGet(url),"
                    + " system.project.getProjectName()]\n"
                    + "def escape():\n    return system.file.readFileAsString('../x.txt')\n"
                    + "def far():\n    return system.net.httpGet('http://localhost:1/')\n", "");
            // Calls are made only once the worker reports the script as RUNNING.
            host.awaitRunning(id);
            ScriptService service = host.service(ScriptService.class);
            var invocation = host.invocation(Duration.ofSeconds(30));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p?q=1";

            // Arguments travel as a JSON object keyed by parameter name, and Json.quote escapes
            // the URL into a JSON string.
            var ran = service.call(invocation, id, "run", "{\"url\":" + Json.quote(url) + "}");
            assertEquals("[\"hello\",\"pong q=1\",\"Line 1\"]", ran.resultJson(), ran.error());
            var escaped = service.call(invocation, id, "escape", null);
            assertFalse(escaped.succeeded());
            var far = service.call(invocation, id, "far", null);
            assertTrue(far.error().contains("PERMISSION_DENIED"), far.error());

            // Only the start of the body is checked: the allow list first, then netOpen as false.
            String settings = new String(host.get("settings").body(), StandardCharsets.UTF_8);
            assertTrue(settings.startsWith("{\"netAllow\":[\"127.0.0.1\"],\"netOpen\":false"), settings);
        } finally {
            library.stop();
            scripts.stop();
            server.stop(0);
            System.clearProperty("scadaops.scripts.unconfined");
            System.clearProperty("scadaops.scripts.dataDir");
        }
    }

    @Test
    void netAllowAdmitsOnlyListedHostsAndPorts() {
        // Entries are trimmed and lower-cased and the blank one is dropped; *.site admits hosts
        // below site but not site itself, and an entry with a port admits only that port.
        Settings settings = new Settings(List.of(" PLC.Local:502 ", "", "*.site"), dir, Duration.ofSeconds(1));
        assertEquals(List.of("plc.local:502", "*.site"), settings.netAllow());
        assertTrue(settings.allows("plc.LOCAL", 502));
        assertFalse(settings.allows("plc.local", 503));
        assertTrue(settings.allows("a.b.site", 80));
        assertFalse(settings.allows("site", 80));
    }
}
