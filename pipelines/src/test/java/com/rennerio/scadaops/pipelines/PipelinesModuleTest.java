/*
 * Exercises the pipeline service end to end through a Host: flat bodies are validated, a graph
 * pipeline is saved, run and test-run, and runs are refused under a refused entitlement.
 * Validation of a flat body converts it to a graph, and unknown fields surface as diagnostics
 * naming their path. A test run reports each stage's records in its traces.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PipelinesModuleTest {

    static final String GRAPH = """
            {"format":"graph","name":"double","triggers":[{"id":"go","kind":"MANUAL"}],
             "stages":[{"id":"t","kind":"TRANSFORM","config":{"fields":[{"path":"twice","expression":"{x} * 2"}]}}],
             "edges":[{"from":"go","to":"t"}]}""";

    /**
     * typeId is the only required source field, and an everyMs of 60000 lies above the 1 000
     * floor.
     */
    static final String FLAT = """
            {"name":"flat","trigger":{"kind":"INTERVAL","everyMs":60000},
             "source":{"typeId":"6f1c1b3e-8a51-4a5e-9d0a-3c3f5d9e2b11","read":{"kind":"HISTORY","aggregates":["avg","max"]}},
             "transform":{"fields":{"hot":"{temp} > 80"}},
             "destinations":[{"name":"sink","kind":"HTTP","url":"http://127.0.0.1:9/in"}]}""";

    @Test
    void definesValidatesAndRunsAPipeline(@TempDir Path dir) {
        try (Host host = new Host(dir)) {
            PipelineService service = host.service();
            var validation = service.validate(Host.invocation(), FLAT);
            assertTrue(validation.valid(), validation.diagnostics().toString());
            // Validation converts the flat body to a graph, and its HTTP destination becomes a
            // WRITE_HTTP stage.
            assertTrue(validation.graphJson().contains("\"WRITE_HTTP\""));
            UUID id = host.save(GRAPH);
            var receipt = service.run(Host.invocation(), id);
            assertEquals(id, receipt.pipelineId());
            var test = service.test(Host.invocation(),
                    new PipelineService.TestRequest(GRAPH, "go", "{\"x\":21}", false, 10));
            assertTrue(test.stages().toString().contains("\"twice\":42"), test.stages().toString());
        }
    }

    @Test
    void aFlatBodyOutsideItsSchemaIsRefused(@TempDir Path dir) {
        try (Host host = new Host(dir)) {
            // retries is not a destination field, so the closed object reports it under its path.
            var bad = FLAT.replace("\"name\":\"sink\"", "\"name\":\"sink\",\"retries\":3");
            var validation = host.service().validate(Host.invocation(), bad);
            assertFalse(validation.valid());
            assertTrue(validation.diagnostics().toString().contains("destinations[0].retries"),
                    validation.diagnostics().toString());
            // The resource type throws a Failure where the service returns diagnostics.
            assertThrows(Failure.class, () -> host.types.getFirst().validate(bad));
        }
    }

    @Test
    void aRefusedRuntimeEntitlementStopsRuns(@TempDir Path dir) {
        try (Host host = new Host(dir)) {
            UUID id = host.save(GRAPH);
            // The refusal is set after saving, so the save succeeds and only the run is refused.
            host.refusal = "no runtime entitlement";
            var refused = assertThrows(Failure.class, () -> host.service().run(Host.invocation(), id));
            assertEquals(Failure.Code.UNAVAILABLE, refused.code());
        }
    }
}
