/*
 * Holds the parts of a project's stored JSON body that the script engine uses, and reads them
 * leniently. A body that is not JSON, or not a JSON object, yields UNKNOWN, and fields of the
 * wrong type fall back to null, enabled or an empty binding instead of failing.
 */
package com.rennerio.scadaops.scripts;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the engine reads of a project script object: the name, the
 * enablement gate, and the Ignition binding. A body that is not JSON is
 * logged and degrades to the enabled default.
 */
record ProjectInfo(String name, boolean enabled, TagPaths.Ignition ignition) {

    private static final System.Logger LOG = System.getLogger(ProjectInfo.class.getName());

    /**
     * Enabled by default, so an unreadable body never disables a project's scripts.
     */
    static final ProjectInfo UNKNOWN = new ProjectInfo(null, true, TagPaths.Ignition.NONE);

    /** The project the executor loads and runs: the Ignition alias, else the name. */
    String scriptProjectName() {
        // With projectName "Line2" the executor loads "Line2". Without it, name is used, which is
        // null for UNKNOWN.
        return ignition.projectName() != null ? ignition.projectName() : name;
    }

    /** Parses the body read at load time. */
    static ProjectInfo parse(UUID projectId, String bodyJson) {
        Object body;
        try {
            body = Json.parse(bodyJson);
        } catch (IllegalArgumentException invalid) {
            LOG.log(System.Logger.Level.WARNING,
                    "Project " + projectId + " body is not JSON", invalid);
            return UNKNOWN;
        }
        if (body instanceof Map<?, ?> map) {
            String name = map.get("name") instanceof String s ? s : null;
            // Only a literal JSON false disables the project. A missing field, null or the string
            // "false" all leave it enabled.
            boolean enabled = !Boolean.FALSE.equals(map.get("enabled"));
            return new ProjectInfo(name, enabled, ignition(map.get("ignition")));
        }
        return UNKNOWN;
    }

    private static TagPaths.Ignition ignition(Object value) {
        if (value instanceof Map<?, ?> map) {
            String name = map.get("projectName") instanceof String s ? s : null;
            var providers = new LinkedHashMap<String, UUID>();
            if (map.get("tagProviders") instanceof Map<?, ?> aliases) {
                for (var entry : aliases.entrySet()) {
                    // Entries whose value is not a string or does not parse as a UUID are dropped.
                    // Keys are stringified.
                    UUID id = entry.getValue() instanceof String text ? TagPaths.parseUuid(text) : null;
                    if (id != null) providers.put(String.valueOf(entry.getKey()), id);
                }
            }
            UUID defaultProvider = map.get("defaultTagProvider") instanceof String text
                    ? TagPaths.parseUuid(text) : null;
            return new TagPaths.Ignition(name, providers, defaultProvider);
        }
        // A missing or non-object ignition field means no binding.
        return TagPaths.Ignition.NONE;
    }
}
