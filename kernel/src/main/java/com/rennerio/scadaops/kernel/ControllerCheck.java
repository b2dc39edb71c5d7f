/*
 * The command check-controllers URL SITE_JSON RECEIPT_JSON. It checks that every controller a
 * site lists is configured on the gateway at URL and answers a connection test there, and writes
 * the outcome as a receipt. SITE_JSON is {"controllers": [{"name": ...}, ...]}, each name being the
 * name of a connection on the gateway. The gateway is reached over its HTTP API with the API key
 * in SCADAOPS_API_KEY (an administrator's key, as for module install-dev): GET
 * /api/v1/connections, then POST /api/v1/connections/{id}/test for each listed controller. The
 * receipt is {gateway, checkedAt, ok, controllers: [{name, resourceId, ok, health, message,
 * latencyMs}]}. Exit status: 0 when every controller passed, 1 when one did not, 2 when the check
 * could not run.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

final class ControllerCheck {

    private ControllerCheck() {
    }

    static int command(String[] args) {
        return command(args, System.getenv());
    }

    static int command(String[] args, Map<String, String> env) {
        String base = args[0].endsWith("/") ? args[0].substring(0, args[0].length() - 1) : args[0];
        String key = env.get("SCADAOPS_API_KEY");
        if (key == null || key.isBlank()) {
            System.err.println("check-controllers needs an administrator API key in SCADAOPS_API_KEY");
            return 2;
        }
        try {
            JsonNode site = WireJson.MAPPER.readTree(Files.readString(Path.of(args[1]), StandardCharsets.UTF_8));
            if (!site.path("controllers").isArray() || site.path("controllers").isEmpty()) {
                System.err.println("SITE_JSON must list controllers: {\"controllers\":[{\"name\":...}]}");
                return 2;
            }
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            Map<String, String> ids = new HashMap<>();
            for (JsonNode connection : call(http, key, HttpRequest.newBuilder(URI.create(base + "/api/v1/connections")).GET())) {
                ids.put(connection.path("name").asText(), connection.path("resourceId").asText());
            }
            ObjectNode receipt = WireJson.MAPPER.createObjectNode();
            receipt.put("gateway", base);
            receipt.put("checkedAt", Instant.now().toString());
            ArrayNode results = WireJson.MAPPER.createArrayNode();
            boolean ok = true;
            for (JsonNode controller : site.path("controllers")) {
                String name = controller.path("name").asText();
                ObjectNode result = results.addObject().put("name", name);
                String id = ids.get(name);
                if (id == null) {
                    result.putNull("resourceId").put("ok", false).put("message", "No connection of this name on the gateway");
                    ok = false;
                    continue;
                }
                JsonNode test = call(http, key, HttpRequest.newBuilder(
                        URI.create(base + "/api/v1/connections/" + id + "/test")).POST(HttpRequest.BodyPublishers.noBody()));
                result.put("resourceId", id).put("ok", test.path("ok").asBoolean(false))
                        .put("health", test.path("health").asText(null))
                        .put("message", test.path("message").asText(null))
                        .put("latencyMs", test.path("latencyMs").asLong());
                ok &= result.path("ok").asBoolean();
            }
            receipt.put("ok", ok);
            receipt.set("controllers", results);
            Files.writeString(Path.of(args[2]), WireJson.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(receipt));
            System.out.println(receipt);
            return ok ? 0 : 1;
        } catch (IOException | RuntimeException ex) {
            System.err.println("check-controllers failed: " + ex.getMessage());
            return 2;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return 2;
        }
    }

    private static JsonNode call(HttpClient http, String key, HttpRequest.Builder request)
            throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request.header("Authorization", "Bearer " + key)
                .timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("The gateway answered " + response.statusCode() + " to "
                    + response.request().uri().getPath() + ": " + response.body());
        }
        return WireJson.MAPPER.readTree(response.body());
    }
}
