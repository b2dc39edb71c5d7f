/*
 * Runs a READ_FILE, FILTER, JAVASCRIPT, JSONATA, FORMAT and PARSE chain in one test run over a CSV
 * file placed under input. The FILTER sends rows to its true or false port. Only the true port
 * leads on, and the last stage's sample shows the record after a Parquet round trip with ZSTD.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StagesTest {

    @Test
    void readTransformAndFlowStagesRunInOneGraph(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("input"));
        // Only pump passes temp > 50; fan goes out the false port.
        Files.writeString(dir.resolve("input/readings.csv"), "name,temp\npump,70\nfan,20\n");
        // Traced: pump 70 gives f = 70 * 9 / 5 + 32 = 158, and JSONATA adds tag PUMP.
        String body = """
                {"format":"graph","name":"stages","triggers":[{"id":"go","kind":"MANUAL"}],
                 "stages":[
                  {"id":"read","kind":"READ_FILE","config":{"fileName":"readings.csv","format":"CSV","inferTypes":true,"emit":"EACH"}},
                  {"id":"hot","kind":"FILTER","config":{"condition":"{temp} > 50"}},
                  {"id":"js","kind":"JAVASCRIPT","config":{"script":"return {name: event.name, f: event.temp * 9 / 5 + 32};"}},
                  {"id":"up","kind":"JSONATA","config":{"expression":"$merge([$, {'tag': $uppercase(name)}])"}},
                  {"id":"pq","kind":"FORMAT","config":{"format":"PARQUET","compression":"ZSTD"}},
                  {"id":"back","kind":"PARSE","config":{"format":"PARQUET"}}],
                 "edges":[{"from":"go","to":"read"},{"from":"read","to":"hot"},{"from":"hot","port":"true","to":"js"},
                  {"from":"js","to":"up"},{"from":"up","to":"pq"},{"from":"pq","to":"back"}]}""";
        try (Host host = new Host(dir)) {
            var result = host.service().test(Host.invocation(),
                    new PipelineService.TestRequest(body, "go", null, false, 100));
            Map<String, PipelineService.StageTrace> traces = result.stages().stream()
                    .collect(Collectors.toMap(PipelineService.StageTrace::stageId, t -> t));
            // out counts records per port, so the error port shows 0.
            assertEquals(Map.of("true", 1L, "false", 1L, "error", 0L), traces.get("hot").out(), traces.toString());
            String out = traces.get("back").samplesOut().get("out").toString();
            assertTrue(out.contains("\"name\":\"pump\"") && out.contains("\"tag\":\"PUMP\"") && out.contains("\"f\":158"),
                    traces.toString());
        }
    }
}
