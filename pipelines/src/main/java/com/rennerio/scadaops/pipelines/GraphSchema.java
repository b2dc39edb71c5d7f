/*
 * The JSON Schema of the graph-shaped pipeline body, as Graph.read reads it and Graph.toJson writes
 * it: format "graph", triggers, stages with their positions, edges between stage ports, the
 * delivery policy and the run settings. Stage and trigger kinds stay open strings because other
 * modules register more of them; each kind's config is checked by its own schema in the catalog.
 * PipelinesModule.schema() puts this text beside the flat schema under oneOf.
 */
package com.rennerio.scadaops.pipelines;

/** The graph body's schema text. */
final class GraphSchema {

    private GraphSchema() {
    }

    static final String SCHEMA = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\n"
            + " \"title\":\"SCADAOps pipeline graph\",\"type\":\"object\",\"additionalProperties\":false,\n"
            + " \"required\":[\"format\",\"name\"],\n"
            + " \"properties\":{\n"
            + "  \"format\":{\"const\":\"graph\"},\n"
            + "  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\n"
            + "  \"description\":{\"type\":\"string\",\"maxLength\":4096},\n"
            + "  \"enabled\":{\"type\":\"boolean\",\"default\":true},\n"
            + "  \"triggers\":{\"type\":\"array\",\"maxItems\":16,\"items\":{\"type\":\"object\","
            + "\"additionalProperties\":false,\"required\":[\"id\",\"kind\"],\"properties\":{\n"
            + "    \"id\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z][A-Za-z0-9_-]{0,63}$\"},\n"
            + "    \"kind\":{\"type\":\"string\"},\n"
            + "    \"config\":{\"type\":\"object\"}}}},\n"
            + "  \"stages\":{\"type\":\"array\",\"maxItems\":128,\"items\":{\"type\":\"object\","
            + "\"additionalProperties\":false,\"required\":[\"id\",\"kind\"],\"properties\":{\n"
            + "    \"id\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z][A-Za-z0-9_-]{0,63}$\"},\n"
            + "    \"kind\":{\"type\":\"string\"},\n"
            + "    \"name\":{\"type\":\"string\",\"maxLength\":256},\n"
            + "    \"position\":{\"type\":\"object\",\"properties\":{\"x\":{\"type\":\"number\"},\"y\":{\"type\":\"number\"}}},\n"
            + "    \"disabled\":{\"type\":\"boolean\",\"default\":false},\n"
            + "    \"config\":{\"type\":\"object\"}}}},\n"
            + "  \"edges\":{\"type\":\"array\",\"maxItems\":512,\"items\":{\"type\":\"object\","
            + "\"additionalProperties\":false,\"required\":[\"from\",\"to\"],\"properties\":{\n"
            + "    \"from\":{\"type\":\"string\"},\n"
            + "    \"port\":{\"type\":\"string\",\"default\":\"out\"},\n"
            + "    \"to\":{\"type\":\"string\"}}}},\n"
            + "  \"delivery\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
            + "    \"maxAttempts\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":100,\"default\":8},\n"
            + "    \"initialBackoffMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":3600000,\"default\":1000},\n"
            + "    \"maxBackoffMs\":{\"type\":\"integer\",\"maximum\":86400000,\"default\":300000},\n"
            + "    \"maxQueued\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":10000000,\"default\":100000}}},\n"
            + "  \"settings\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
            + "    \"maxEventsPerInvocation\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000000,\"default\":10000},\n"
            + "    \"timeoutMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":3600000,\"default\":60000},\n"
            + "    \"maxCallDepth\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":16,\"default\":8},\n"
            + "    \"redact\":{\"type\":\"array\",\"maxItems\":64,\"items\":{\"type\":\"string\",\"maxLength\":1024}},\n"
            + "    \"recordInputs\":{\"type\":\"boolean\",\"default\":false}}}}}";
}
