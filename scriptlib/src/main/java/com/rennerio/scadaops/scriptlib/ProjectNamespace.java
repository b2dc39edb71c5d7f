/*
 * Answers system.project calls from a Projects cache. call resolves the run's own project from
 * context.projectId before it chooses the function. It then renders as JSON either that project's
 * name or view, or the views of every known project; an unknown function name fails as
 * UNSUPPORTED.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code system.project}: the gateway's projects, and the one a run belongs to.
 */
final class ProjectNamespace implements ScriptNamespace {

    static final String NAME = "project";

    private final Projects projects;

    ProjectNamespace(Projects projects) {
        this.projects = projects;
    }

    @Override
    public Descriptor descriptor() {
        return new Descriptor(NAME, "The project the script belongs to, and the gateway's projects",
                List.of(
                        new Function("getProjectName", "The name of the script's project.",
                                List.of(), "string"),
                        new Function("get", "The script's project: {id, name, title, description, enabled}.",
                                List.of(), "object"),
                        new Function("list", "Every project: [{id, name, title, description, enabled}].",
                                List.of(), "array")));
    }

    @Override
    public String call(CallContext context, String function, String argsJson) {
        // The Args instance is built only so that its construction runs against argsJson with this
        // function's label; it is not kept, because none of these functions reads an argument.
        new Args("system.project." + function, argsJson);
        Projects.Info own = projects.get(context.projectId());
        return switch (function) {
            // own is null when the run carries no project id or when the cache does not hold that
            // id, and both cases render as JSON null.
            case "getProjectName" -> Json.render(own == null ? null : own.name());
            case "get" -> Json.render(own == null ? null : own.view());
            case "list" -> {
                List<Object> out = new ArrayList<>();
                for (Projects.Info info : projects.all()) {
                    out.add(info.view());
                }
                yield Json.render(out);
            }
            default -> throw new Failure(Failure.Code.UNSUPPORTED, "system.project." + function);
        };
    }
}
