/*
 * Tests the stages that call a CALLED pipeline in a loop, and the recording and replay of an
 * invocation. Each test saves pipelines into a fresh Host over a temporary directory and then
 * drives its PipelineService. The loop test checks records through the per-stage traces of a test
 * run. The replay test checks the lines that WRITE_FILE appends under output.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowStagesTest {

    /**
     * The child adds 1 to n and returns the record, so each call moves n up by one.
     */
    static final String CHILD = """
            {"format":"graph","name":"child","triggers":[{"id":"c","kind":"CALLED"}],
             "stages":[{"id":"inc","kind":"TRANSFORM","config":{"fields":[{"path":"n","expression":"{n} + 1"}]}},
              {"id":"r","kind":"RETURN"}],
             "edges":[{"from":"c","to":"inc"},{"from":"inc","to":"r"}]}""";

    @Test
    void loopsCallACalledPipelineAndAnExhaustedLoopFails(@TempDir Path dir) {
        try (Host host = new Host(dir)) {
            UUID child = host.save(CHILD);
            // Traced: fe calls the child for items 10 and 20, giving 11 and 21 under each; wh
            // starts at n 1 and calls while n < 5 holds (1, 2, 3, 4, 5), so it emits n 5; stuck
            // stays above 0 forever and stops at its limit of 3.
            String body = """
                    {"format":"graph","name":"loops","triggers":[{"id":"go","kind":"MANUAL"}],
                     "stages":[{"id":"fe","kind":"FOR_EACH","config":{"pipelineId":"%1$s","path":"list","itemAs":"n","target":"each"}},
                      {"id":"wh","kind":"WHILE","config":{"pipelineId":"%1$s","condition":"{n} < 5"}},
                      {"id":"stuck","kind":"WHILE","config":{"pipelineId":"%1$s","condition":"{n} > 0","maxIterations":3}}],
                     "edges":[{"from":"go","to":"fe"},{"from":"fe","to":"wh"},{"from":"go","to":"stuck"}]}""".formatted(child);
            var result = host.service().test(Host.invocation(),
                    new PipelineService.TestRequest(body, "go", "{\"n\":1,\"list\":[10,20]}", false, 100));
            Map<String, PipelineService.StageTrace> traces = result.stages().stream()
                    .collect(Collectors.toMap(PipelineService.StageTrace::stageId, t -> t));
            String out = traces.get("wh").samplesOut().get("out").toString();
            assertTrue(out.contains("\"n\":5") && out.contains("\"n\":11") && out.contains("\"n\":21"), traces.toString());
            assertEquals(List.of("loop exhausted after 3 iterations"), traces.get("stuck").errors(), traces.toString());
        }
    }

    @Test
    void aRecordedInvocationReplaysDryAndLive(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // recordInputs makes the run keep its input, which replayInvocation needs in order to
            // find and replay it.
            UUID id = host.save("""
                    {"format":"graph","name":"rec","triggers":[{"id":"go","kind":"MANUAL"}],
                     "stages":[{"id":"wf","kind":"WRITE_FILE","config":{"fileName":"out.json","delivery":"DIRECT"}}],
                     "edges":[{"from":"go","to":"wf"}],"settings":{"recordInputs":true}}""");
            var service = host.service();
            service.run(Host.invocation(), id, "go", "{\"v\":7}");
            // Only one run has happened, so the first invocation listed is that run.
            UUID invocation = service.invocations(Host.invocation(), id).getFirst().invocationId();
            var dry = service.replayInvocation(Host.invocation(), id, invocation,
                    new PipelineService.ReplayRequest("DRY", null, List.of(), false, false), false);
            assertTrue(dry.test().stages().getFirst().note().contains("writes suppressed"), dry.toString());
            service.replayInvocation(Host.invocation(), id, invocation,
                    new PipelineService.ReplayRequest("LIVE", null, List.of(), false, false), false);
            // One line comes from the original run and one from the LIVE replay; a third would
            // mean the DRY replay wrote too.
            assertEquals(List.of("{\"v\":7}", "{\"v\":7}"), Files.readAllLines(dir.resolve("output/out.json")));
        }
    }
}
