/*
 * Exercises a pipeline whose API trigger feeds a TRANSFORM stage computing total as {a} + {b} and
 * a RETURN stage that answers with the result. The first test stores a key secret and calls the
 * API with a wrong key and then the right one. The second saves the same pipeline and calls it as
 * an MCP tool.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.mcp.McpToolProvider;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TriggersTest {

    /**
     * The %s slot takes the UUID of the key secret; the edges run api into t and t into r, so the
     * answer carries total.
     */
    static final String SUM = """
            {"format":"graph","name":"sum","triggers":[{"id":"api","kind":"API",
              "config":{"authentication":"KEY","keySecretId":"%s"}}],
             "stages":[{"id":"t","kind":"TRANSFORM","config":{"fields":[{"path":"total","expression":"{a} + {b}"}]}},
              {"id":"r","kind":"RETURN"}],
             "edges":[{"from":"api","to":"t"},{"from":"t","to":"r"}]}""";

    @Test
    void anApiTriggerAnswersOnlyWithItsKey(@TempDir Path dir) {
        try (Host host = new Host(dir)) {
            UUID key = host.secrets().store(Host.invocation(), "api key", "s3cret".getBytes(StandardCharsets.UTF_8));
            UUID id = host.save(SUM.formatted(key));
            var service = host.service();
            // The payload is the same in both calls, so the 401 comes only from "guess" not
            // matching the stored key bytes.
            var wrong = service.callApi(Host.invocation(), new PipelineService.ApiCall(id, "api", "guess", "{\"a\":1,\"b\":2}"));
            assertEquals(401, wrong.status());
            var answer = service.callApi(Host.invocation(), new PipelineService.ApiCall(id, "api", "s3cret", "{\"a\":1,\"b\":2}"));
            assertEquals(200, answer.status(), answer.message());
            // Json.parse yields numbers as BigDecimal, so a=1 and b=2 read back as total 3.
            assertEquals(3, ((java.math.BigDecimal) ((java.util.Map<?, ?>) Json.parse(answer.bodyJson())).get("total")).intValue());
        }
    }

    @Test
    void anAnsweringApiPipelineIsAnMcpTool(@TempDir Path dir) {
        try (Host host = new Host(dir)) {
            host.save(SUM.formatted(UUID.randomUUID()));
            var mcp = (McpToolProvider) host.services.get(PipelinesModule.MCP_TOOLS_KEY);
            var tool = mcp.tools(Host.invocation()).getFirst();
            assertTrue(tool.name().startsWith("pipeline_"), tool.name());
            var result = mcp.call(Host.invocation(), tool.name(), "{\"a\":2,\"b\":5}");
            assertFalse(result.error(), result.content().toString());
            // With a=2 and b=5 the tool's first text content holds "total":7.
            assertTrue(result.content().getFirst().text().contains("\"total\":7"), result.content().toString());
        }
    }
}
