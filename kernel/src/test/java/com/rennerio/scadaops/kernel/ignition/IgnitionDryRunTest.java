package com.rennerio.scadaops.kernel.ignition;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.ProjectBundles;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Hand-made Ignition exports translated as a dry run plans them. */
class IgnitionDryRunTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void aTagExportTranslatesItsTagsAndRefusesAQueryTag() throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.set("export", read("tag-export.json"));
        body.put("providerId", UUID.randomUUID().toString()).put("dryRun", true);
        IgnitionImportRequest request = IgnitionImportRequest.parse(body);
        IgnitionTranslator.Translation translation = IgnitionTranslator.translate(request,
            new IgnitionTarget.Namespace(List.of(), Map.of(), Map.of(), Set.of(), Map.of(), List.of()));

        Map<String, Notes.Outcome> outcomes = translation.nodes().stream()
            .collect(Collectors.toMap(IgnitionTranslator.Node::path, IgnitionTranslator.Node::outcome));
        assertEquals(Notes.Outcome.UNSUPPORTED, outcomes.get("Plant/Recipe"));
        assertNotEquals(Notes.Outcome.UNSUPPORTED, outcomes.get("Plant/Level"));
        assertNotEquals(Notes.Outcome.UNSUPPORTED, outcomes.get("Plant/Doubled"));
        assertEquals(1, translation.bundle().folders().size());
        assertEquals(2, translation.bundle().tags().size());
    }

    @Test
    void nonFiniteFiguresAreDroppedAndTheTagStillTranslates() throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.set("export", JSON.readTree("""
            {"name": "Plant", "tagType": "Folder", "tags": [{"name": "Flow", "tagType": "AtomicTag",
              "valueSource": "opc", "dataType": "Float8", "opcItemPath": "[Plc1]Flow", "scaleMode": "Linear",
              "rawLow": 0, "rawHigh": "NaN", "scaledLow": 0, "scaledHigh": 100, "historyEnabled": true,
              "historicalDeadband": "Infinity", "alarms": [{"name": "High", "mode": "AboveValue",
              "setpointA": 8, "deadband": "Infinity"}]}]}"""));
        body.put("providerId", UUID.randomUUID().toString()).put("dryRun", true)
            .put("defaultHistoryStoreId", UUID.randomUUID().toString())
            .putObject("connections").put("Plc1", UUID.randomUUID().toString());
        IgnitionTranslator.Translation translation = IgnitionTranslator.translate(IgnitionImportRequest.parse(body),
            new IgnitionTarget.Namespace(List.of(), Map.of(), Map.of(), Set.of(), Map.of(), List.of()));

        assertEquals(Notes.Outcome.PARTIAL, translation.nodes().getLast().outcome());
        assertEquals(1, translation.bundle().tags().size());
    }

    @Test
    void deadbandModesGivenAsCodesKeepTheirMeaning() throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.set("export", JSON.readTree("""
            {"name": "Plant", "tagType": "Folder", "tags": [{"name": "Level", "tagType": "AtomicTag",
              "valueSource": "memory", "dataType": "Float8", "engLow": 0, "engHigh": 10, "deadband": 0.5,
              "deadbandMode": 1, "historyEnabled": true, "historicalDeadband": 0.5, "historicalDeadbandMode": 2,
              "alarms": [{"name": "High", "mode": "AboveValue", "setpointA": 8, "deadband": 0.5, "deadbandMode": 1}]}]}"""));
        body.put("providerId", UUID.randomUUID().toString()).put("dryRun", true)
            .put("defaultHistoryStoreId", UUID.randomUUID().toString());
        JsonNode tag = IgnitionTranslator.translate(IgnitionImportRequest.parse(body),
            new IgnitionTarget.Namespace(List.of(), Map.of(), Map.of(), Set.of(), Map.of(), List.of()))
            .bundle().tags().getFirst().body();

        assertEquals("PERCENT", tag.path("deadband").path("mode").asText(), tag.toString());
        assertEquals("CHANGE", tag.path("history").path("mode").asText());
        assertFalse(tag.path("alarms").get(0).has("deadband"));
    }

    @Test
    void aProjectExportTranslatesViewsLibrariesAndPipelines() throws Exception {
        UUID provider = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
        UUID level = UUID.randomUUID();
        ProjectImportRequest request = ProjectImportRequest.parse(read("project-import.json"));
        ProjectTranslator.Lookups lookups = new ProjectTranslator.Lookups(
            new ProjectTags(request.tagProviders(), null, Map.of(provider, Map.of("Plant/Level", level))),
            new NamedQueryTranslator.Datasources(Map.of(), null, Set.of()), Set.of(),
            new PipelineInput.Names(Map.of("Mail", UUID.randomUUID()), Map.of("Shift", UUID.randomUUID()), Map.of()));
        ProjectTranslator.Translation translation = ProjectTranslator.translate(request, lookups);

        Map<String, ProjectTranslator.Item> items = translation.items().stream()
            .collect(Collectors.toMap(ProjectTranslator.Item::path, item -> item));
        assertFalse(translation.errors(), () -> translation.items().toString());
        assertEquals("Plant HMI", translation.projectName());
        assertEquals(Notes.Outcome.UNSUPPORTED, items.get("com.inductiveautomation.vision/windows/Old").notes().outcome());
        assertEquals("VIEW", items.get("com.inductiveautomation.perspective/views/Main").kind());
        assertTrue(items.get("ignition/script-python/util").notes().lines().stream().anyMatch(l -> l.contains("print")),
            () -> items.get("ignition/script-python/util").notes().lines().toString());

        // The library, the view's handler library and the view land in the bundle.
        List<ProjectBundles.Item> resources = translation.bundle().resources();
        assertEquals(3, resources.size());
        JsonNode view = JSON.readTree(resources.getLast().bodyJson());
        JsonNode label = view.path("root").path("children").get(0);
        assertEquals(level.toString(), label.path("bindings").path("text").path("signalId").asText());
        assertEquals("script", label.path("events").path("onClick").get(0).path("type").asText());
        assertEquals(1, translation.pipelines().size());
        assertEquals(Notes.Outcome.CONVERTED, items.get("pipelines/Operators").notes().outcome());
    }

    @Test
    void aPipelineWithoutBlocksIsRefusedAndTheProjectStillTranslates() throws Exception {
        ObjectNode body = (ObjectNode) read("project-import.json");
        body.withArray("pipelines").addObject().put("name", "Empty").putArray("blocks");
        ProjectTranslator.Translation translation = ProjectTranslator.translate(ProjectImportRequest.parse(body),
            new ProjectTranslator.Lookups(new ProjectTags(Map.of(), null, Map.of()),
                new NamedQueryTranslator.Datasources(Map.of(), null, Set.of()), Set.of(),
                new PipelineInput.Names(Map.of(), Map.of(), Map.of())));

        assertTrue(translation.items().stream().anyMatch(item -> item.path().equals("pipelines/Empty")
            && item.notes().outcome() == Notes.Outcome.UNSUPPORTED), () -> translation.items().toString());
    }

    private static JsonNode read(String name) throws Exception {
        try (InputStream in = IgnitionDryRunTest.class.getResourceAsStream("/ignition/" + name)) {
            return JSON.readTree(in);
        }
    }
}
