/*
 * Reads the alarm pipelines a project import gives beside its export ("pipelines": an array of
 * {name, blocks, start, profile, dropoutConditions, enabled}) and translates each through
 * PipelineGraph. Every pipeline gets its id first, so jumps between them resolve in any order. A
 * pipeline whose name the target already holds is kept: it keeps the existing id and is not
 * written. A pipeline that does not translate, or whose name is missing or repeated, carries no
 * id and no body, only its notes.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The alarm pipelines of a project import. */
final class PipelineInput {

    static final int MAX_PIPELINES = 256;

    /** The target's notification profiles, rosters and pipelines by name. */
    record Names(Map<String, UUID> profiles, Map<String, UUID> rosters, Map<String, UUID> pipelines) {}

    /** What the importing project provides to the pipelines. */
    interface Context {
        /** The id a pipeline of this name is written under. */
        UUID pipelineId(String name);

        /** An imported project library by dotted name, or null. */
        UUID library(String name);

        /** The generated library holding this pipeline's inline script blocks, or null. */
        UUID generated(String pipelineName);
    }

    /** One translated pipeline: body null means kept (with an id) or refused (without one). */
    record Pipeline(UUID id, String name, ObjectNode body, Notes notes, List<ViewTranslator.Handler> handlers,
                    boolean scripts, Set<UUID> jumps) {}

    private PipelineInput() {
    }

    /** The block type in upper case, with hyphens and spaces as underscores. */
    static String type(JsonNode block) {
        return block.path("type").asText("").strip().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    static List<Pipeline> translate(JsonNode input, Names names, Context context) {
        if (input.size() > MAX_PIPELINES) {
            throw IgnitionImportRequest.invalid("At most " + MAX_PIPELINES + " pipelines in one import");
        }
        Map<String, UUID> ids = new LinkedHashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (JsonNode pipeline : input) {
            seen.merge(name(pipeline), 1, Integer::sum);
        }
        Map<String, UUID> known = new HashMap<>(names.pipelines());
        for (JsonNode pipeline : input) {
            String name = name(pipeline);
            if (valid(name) && seen.get(name) == 1 && !names.pipelines().containsKey(name)) {
                ids.put(name, context.pipelineId(name));
            }
        }
        known.putAll(ids);
        List<Pipeline> out = new ArrayList<>();
        int n = 0;
        for (JsonNode pipeline : input) {
            n++;
            String name = name(pipeline);
            Notes notes = new Notes();
            if (!valid(name)) {
                notes.refuse("name", "a pipeline needs a name of 1 to 128 characters");
                out.add(new Pipeline(null, name.isEmpty() ? "pipeline " + n : name, null, notes, List.of(), false, Set.of()));
            } else if (seen.get(name) > 1) {
                notes.refuse("name", "the pipeline name " + name + " repeats");
                out.add(new Pipeline(null, name, null, notes, List.of(), false, Set.of()));
            } else if (!ids.containsKey(name)) {
                notes.info("the target has a pipeline named " + name + "; it is kept and not written");
                out.add(new Pipeline(names.pipelines().get(name), name, null, notes, List.of(), false, Set.of()));
            } else {
                UUID id = ids.get(name);
                PipelineGraph.Result result = pipeline.isObject()
                    ? PipelineGraph.translate(pipeline, name, id, names, context, known, notes) : null;
                if (result == null) {
                    if (!notes.refused()) notes.refuse("a pipeline must be an object with blocks");
                    out.add(new Pipeline(null, name, null, notes, List.of(), false, Set.of()));
                } else {
                    out.add(new Pipeline(id, name, result.body(), notes, result.handlers(), result.scripts(), result.jumps()));
                }
            }
        }
        return out;
    }

    private static String name(JsonNode pipeline) {
        return pipeline.path("name").asText("").strip();
    }

    private static boolean valid(String name) {
        return !name.isEmpty() && name.length() <= 128;
    }
}
