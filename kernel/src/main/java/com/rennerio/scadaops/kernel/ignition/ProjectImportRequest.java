/*
 * Parses the body of one Ignition project import: the project's files, its name, the tag
 * provider and datasource name mappings, the alarm pipelines and gateway events given beside the
 * export, an optional tag import block and the dry-run flag. The project counterpart of
 * IgnitionImportRequest, whose field readers it shares.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.Map;
import java.util.UUID;

/** The parsed, validated wire form of one project import. */
record ProjectImportRequest(ProjectFiles.Files files, String projectName, Map<String, UUID> tagProviders,
                            UUID defaultTagProvider, Map<String, UUID> datasources, UUID defaultDatasourceId,
                            JsonNode pipelines, JsonNode gatewayEvents, JsonNode tags, boolean dryRun) {

    ProjectImportRequest {
        tagProviders = Map.copyOf(tagProviders);
        datasources = Map.copyOf(datasources);
    }

    static ProjectImportRequest parse(JsonNode json) {
        if (!json.isObject()) throw IgnitionImportRequest.invalid("An import request object is required");
        JsonNode name = json.path("projectName");
        if (!name.isMissingNode() && !name.isNull()
                && (!name.isTextual() || name.textValue().isBlank() || name.textValue().length() > 120)) {
            throw IgnitionImportRequest.invalid("projectName must be text of 1 to 120 characters");
        }
        JsonNode pipelines = json.path("pipelines");
        if (!pipelines.isMissingNode() && !pipelines.isNull() && !pipelines.isArray()) {
            throw IgnitionImportRequest.invalid("pipelines must be an array");
        }
        JsonNode tags = json.path("tags");
        if (!tags.isMissingNode() && !tags.isNull() && !tags.isObject()) {
            throw IgnitionImportRequest.invalid("tags must be a tag import object");
        }
        return new ProjectImportRequest(ProjectFiles.read(json), name.isTextual() ? name.textValue().strip() : null,
            IgnitionImportRequest.names(json, "tagProviders"), IgnitionImportRequest.uuid(json, "defaultTagProvider"),
            IgnitionImportRequest.names(json, "datasources"), IgnitionImportRequest.uuid(json, "defaultDatasourceId"),
            pipelines.isArray() ? pipelines : JsonNodeFactory.instance.arrayNode(), json.path("gatewayEvents"),
            tags, IgnitionImportRequest.dryRun(json.path("dryRun")));
    }

    /** Whether a tag export is imported with the project. */
    boolean withTags() {
        return tags.isObject();
    }
}
