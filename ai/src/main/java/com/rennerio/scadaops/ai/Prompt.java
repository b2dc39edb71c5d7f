/*
 * Carries one provider call's model, system instructions, messages and output settings, and can
 * append a plain-text request for JSON output to the instructions.
 */
package com.rennerio.scadaops.ai;

import com.rennerio.scadaops.sdk.ai.AiService;

import java.util.List;

/**
 * One call to a provider.
 *
 * <p>The system prompt is kept apart from the conversation. {@code format} and {@code schema}
 * describe the declared result type.
 */
record Prompt(
        String model,
        String instructions,
        List<AiService.Message> messages,
        AiService.ResponseFormat format,
        Object schema,
        int maxOutputTokens,
        Double temperature) {

    boolean json() {
        // Any format other than TEXT counts as JSON, a null format included.
        return format != AiService.ResponseFormat.TEXT;
    }

    /** The instructions with the "answer with JSON" request merged in, for providers honoring it. */
    String instructionsAskingForJson(boolean withSchema) {
        if (!json()) {
            return instructions;
        }
        StringBuilder out = new StringBuilder();
        // Example: instructions "Be brief" with a JSON format and withSchema false give "Be
        // brief", a blank line, then the JSON sentence; blank or null instructions give the JSON
        // sentence alone.
        if (instructions != null && !instructions.isBlank()) {
            out.append(instructions).append("\n\n");
        }
        out.append("Answer with one JSON value and no other text.");
        if (withSchema && schema != null) {
            out.append(" The JSON must match this JSON Schema: ").append(Json.render(schema));
        }
        return out.toString();
    }

    /** Without the prompt text. */
    @Override
    public String toString() {
        return "Prompt[" + model + ", " + messages.size() + " messages, " + format + "]";
    }
}
