/*
 * Holds the MCP endpoint's on/off switch and four tool-group flags, loads them from system
 * settings and applies JSON patches to them. read looks up the stored blob, and parse applies it
 * as a patch over DEFAULT, so fields missing from the blob take their default values. Any parse or
 * validation error logs a warning and yields DEFAULT. toJson writes all five fields, and that
 * output read back through with gives an equal value.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

/**
 * Gateway-wide remote-access policy for the MCP endpoint. It is persisted as one
 * JSON blob under {@link #NAME}; an absent or unreadable blob falls back to
 * {@link #DEFAULT}, which is disabled.
 */
public record McpSettings(boolean enabled, boolean pipelineTools, boolean namespaceTools,
        boolean configurationTools, boolean writeTools) {

    public static final String NAME = "mcp.server";
    /** The endpoint path of the MCP server. */
    public static final String ENDPOINT = "/mcp";

    /**
     * Disabled, with pipeline and namespace tools on and configuration and write tools off.
     */
    public static final McpSettings DEFAULT = new McpSettings(false, true, true, false, false);

    /** Construct without the configuration and write capabilities, which default off. */
    public McpSettings(boolean enabled, boolean pipelineTools, boolean namespaceTools) {
        this(enabled, pipelineTools, namespaceTools, false, false);
    }

    /** Construct without the write capability, which defaults off. */
    public McpSettings(boolean enabled, boolean pipelineTools, boolean namespaceTools, boolean configurationTools) {
        this(enabled, pipelineTools, namespaceTools, configurationTools, false);
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    public static McpSettings read(SystemSettings settings) {
        return settings.get(NAME).map(McpSettings::parse).orElse(DEFAULT);
    }

    static McpSettings parse(String json) {
        try {
            // Because the blob is applied as a patch over DEFAULT, a stored {"enabled":true} gives
            // an enabled endpoint with the default tool flags.
            return DEFAULT.with(JSON.readTree(json));
        } catch (Exception ex) {
            System.getLogger(McpSettings.class.getName()).log(System.Logger.Level.WARNING,
                    "Stored MCP settings are not valid; using defaults", ex);
            return DEFAULT;
        }
    }

    /** Apply a patch of known fields; absent fields keep their current value. */
    public McpSettings with(JsonNode patch) {
        // readTree can return a non-object node, such as an array; such a node is rejected here,
        // as is a null patch.
        if (patch == null || !patch.isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "settings must be an object");
        }
        return new McpSettings(
                flag(patch, "enabled", enabled),
                flag(patch, "pipelineTools", pipelineTools),
                flag(patch, "namespaceTools", namespaceTools),
                flag(patch, "configurationTools", configurationTools),
                flag(patch, "writeTools", writeTools));
    }

    /**
     * Only these five names are ever read, so unknown fields in a patch are ignored.
     */
    private static boolean flag(JsonNode patch, String field, boolean current) {
        JsonNode value = patch.get(field);
        // An absent field or a JSON null keeps the current value; a string such as "true" is
        // rejected, not coerced.
        if (value == null || value.isNull()) return current;
        if (!value.isBoolean()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " must be a boolean");
        }
        return value.booleanValue();
    }

    public ObjectNode toJson() {
        ObjectNode node = JSON.createObjectNode();
        node.put("enabled", enabled);
        node.put("pipelineTools", pipelineTools);
        node.put("namespaceTools", namespaceTools);
        node.put("configurationTools", configurationTools);
        node.put("writeTools", writeTools);
        return node;
    }
}
