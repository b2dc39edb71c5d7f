/*
 * Builds the HTTP requests that each chat provider expects and turns the decoded JSON answers and
 * errors into common records. Api.of picks a subclass from the configured provider. A caller gets
 * an Http.Prepared from call or listing, sends it, and passes the decoded body back to parse, or
 * to error when the call failed. Bodies are read as Maps, Lists, Strings and BigDecimal numbers
 * through the static helpers text, object, array and count, which fail with
 * IllegalArgumentException when required structure is absent. Apart from flags derived from it,
 * subclasses hold no state beyond the final settings field, so one instance builds any number of
 * calls.
 */
package com.rennerio.scadaops.ai;

import com.rennerio.scadaops.sdk.ai.AiService;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * How one chat API is spoken: OpenAI and Azure OpenAI, Anthropic, Gemini and Bedrock.
 *
 * <p>Every member builds the actual network call from the endpoint, a prompt and headers, and
 * parses what comes back.
 */
abstract class Api {

    /**
     * Secrets come in with each call instead of being held in settings. OpenAi, Anthropic and
     * Gemini read only apiKey; Bedrock reads only secretAccessKey, for signing.
     */
    interface Keys {
        String apiKey();
        String secretAccessKey();
    }

    /**
     * Every parse returns this. The text may be empty, stopReason is whatever string the provider
     * sent, both counts are clamped to zero or more by count, and model is null when the provider
     * reported none; Bedrock always leaves it null.
     */
    record Parsed(String text, String stopReason, long inputTokens, long outputTokens, String model) {
        /** Names the model and stop reason only, never the answer text. */
        @Override
        public String toString() {
            return "Parsed[" + model + ", " + stopReason + "]";
        }
    }

    /** A provider's structured error as its type and message. */
    record ErrorInfo(String type, String message) {
    }

    Api(AiSettings settings) {
        this.settings = settings;
    }

    /**
     * Subclasses read the endpoint, provider, deployment, API version, region and access key id
     * from this field when they build each request.
     */
    final AiSettings settings;

    /**
     * The at argument is the signing time, and only Bedrock uses it; the other providers ignore
     * it.
     */
    abstract Http.Prepared call(Prompt prompt, Keys keys, Instant at);

    /**
     * The body is the decoded JSON of a successful answer. Anything structurally missing throws
     * IllegalArgumentException, and Gemini can also throw Blocked.
     */
    abstract Parsed parse(Object body);

    /**
     * Returns null wherever lists() is false, which is Azure OpenAI and Bedrock. Anthropic and
     * Gemini ask for at most one model, through limit and pageSize.
     */
    abstract Http.Prepared listing(Keys keys, Instant at);

    /** Whether this wire has a model listing at all. */
    boolean lists() {
        // OpenAi overrides this to false for Azure, and Bedrock overrides it to false always.
        return true;
    }

    /** The provider's own name for itself, as logs use it. */
    abstract String label();

    /**
     * The provider's error, in whichever shape it came: an {@code error} object with {@code type}
     * and {@code message}, a bare string in the {@code error} field, or {@code type} and
     * {@code message} at the top level.
     */
    ErrorInfo error(Object body, Http.Response response) {
        // Any body that is not a JSON object falls through to the result with both fields null, so
        // this method never throws on an odd body.
        if (body instanceof Map<?, ?> map) {
            Object candidate = map.get("error");
            if (candidate instanceof Map<?, ?> error) {
                String type = text(error.get("type"));
                // The first string among type, status and code wins. For example,
                // {"error":{"code":"bad_key"}} gives type bad_key and a null message.
                if (type == null) type = text(error.get("status"));
                if (type == null) type = text(error.get("code"));
                return new ErrorInfo(type, text(error.get("message")));
            }
            if (candidate instanceof String message) return new ErrorInfo(null, message);
            // When error is absent, or is neither an object nor a string, the top-level type and
            // message are used, and either of them may be null.
            return new ErrorInfo(text(map.get("type")), text(map.get("message")));
        }
        return new ErrorInfo(null, null);
    }

    static Api of(AiSettings settings) {
        // The switch expression covers the enum with no default branch, so adding a provider
        // constant stops compilation until a case is added here.
        return switch (settings.provider()) {
            case OPENAI, AZURE_OPENAI -> new OpenAi(settings);
            case ANTHROPIC -> new Anthropic(settings);
            case GEMINI -> new Gemini(settings);
            case BEDROCK -> new Bedrock(settings);
        };
    }

    /**
     * Renders the JSON once to UTF-8 bytes. Bedrock hashes these exact bytes for its signature.
     */
    static byte[] body(Map<String, Object> json) {
        return Json.render(json).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns a fresh mutable map on each call, because callers add auth headers to it or remove
     * Content-Type from it for body-less GET listings.
     */
    static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

    /** Null for anything that is not text. */
    static String text(Object value) {
        return value instanceof String s ? s : null;
    }

    /**
     * The what argument names the JSON path, so a failure reads like "choices[0].message is
     * missing".
     */
    static Map<?, ?> object(Object value, String what) {
        if (value instanceof Map<?, ?> map) return map;
        throw new IllegalArgumentException(what + " is missing");
    }

    static List<?> array(Object value, String what) {
        if (value instanceof List<?> list) return list;
        throw new IllegalArgumentException(what + " is missing");
    }

    /**
     * A non-number, including null, counts as 0, and negatives clamp to 0. BigDecimal.longValue
     * drops any fraction, so 12.7 gives 12 and -3 gives 0.
     */
    static long count(Object value) {
        return value instanceof BigDecimal n ? Math.max(0, n.longValue()) : 0;
    }

    static BigDecimal number(double value) {
        // Going through Double.toString makes 0.7 become exactly 0.7, rather than the long binary
        // expansion that new BigDecimal(0.7) would produce.
        return new BigDecimal(Double.toString(value));
    }

    /** The chat-shaped messages OpenAI and Azure both take, system prompt included. */
    static List<Object> chatMessages(String system, List<AiService.Message> messages) {
        List<Object> out = new ArrayList<>();
        // A null or blank system prompt adds no system message at all, not an empty one.
        if (system != null && !system.isBlank()) {
            out.add(Map.<String, Object>of("role", "system", "content", system));
        }
        for (AiService.Message message : messages) {
            // The role is the enum name in lower case, so USER is sent as "user". Map.of rejects
            // null, so a message with null text throws NullPointerException.
            out.add(Map.<String, Object>of(
                    "role", message.role().name().toLowerCase(Locale.ROOT),
                    "content", message.text()));
        }
        return out;
    }

    /**
     * OpenAI and Azure OpenAI: the same chat shape, answered at a different address with a
     * different key, which is why there is one class for both.
     */
    static final class OpenAi extends Api {

        OpenAi(AiSettings settings) {
            super(settings);
            // The flag is fixed at construction and switches the model field, the address, the
            // auth header and listing support.
            this.azure = settings.provider() == AiSettings.Provider.AZURE_OPENAI;
        }

        final boolean azure;

        @Override String label() {
            return azure ? "Azure OpenAI" : "OpenAI";
        }

        @Override boolean lists() {
            return !azure;
        }

        @Override
        Http.Prepared call(Prompt prompt, Keys keys, Instant at) {
            Map<String, Object> json = new LinkedHashMap<>();
            // Azure leaves out the model field, because the deployment in the URL already selects
            // the model.
            if (!azure) {
                json.put("model", prompt.model());
            }
            // In JSON mode, the system text comes from the Prompt variant that asks for JSON, and
            // response_format json_object is added below as well.
            String systemForProse = prompt.format() == AiService.ResponseFormat.JSON
                    ? prompt.instructionsAskingForJson(false)
                    : prompt.instructions();
            json.put("messages", chatMessages(systemForProse, prompt.messages()));
            // Only the official endpoint gets max_completion_tokens; any other endpoint gets max_tokens.
            json.put(settings.officialOpenAi() ? "max_completion_tokens" : "max_tokens",
                    BigDecimal.valueOf(prompt.maxOutputTokens()));
            if (prompt.temperature() != null) {
                // Temperature is sent only when it is set, so the provider's default applies
                // otherwise.
                json.put("temperature", number(prompt.temperature()));
            }
            if (prompt.format() == AiService.ResponseFormat.JSON) {
                json.put("response_format", Map.of("type", "json_object"));
            }
            if (prompt.format() == AiService.ResponseFormat.JSON_SCHEMA) {
                // The schema is wrapped under the name "result" with strict false, and it replaces
                // any JSON-mode response_format. The two formats are exclusive enum values, so
                // only one of these branches ever runs.
                Map<String, Object> schema = new LinkedHashMap<>();
                schema.put("name", "result");
                schema.put("schema", prompt.schema());
                schema.put("strict", false);
                json.put("response_format", Map.of("type", "json_schema", "json_schema", schema));
            }
            return new Http.Prepared("POST", uri("/chat/completions"), headers(keys), body(json));
        }

        /**
         * Plain OpenAI appends the path to the endpoint's base path. Azure puts the
         * percent-encoded deployment ahead of it and adds the api-version query. For example,
         * deployment d1 and version v gives /openai/deployments/d1/chat/completions?api-version=v.
         */
        private URI uri(String path) {
            Endpoint endpoint = settings.endpoint();
            if (!azure) return endpoint.uri(path, null);
            String deployment = SigV4.encode(settings.deployment(), false);
            String query = "api-version=" + SigV4.encode(settings.apiVersion(), false);
            return endpoint.uri("/openai/deployments/" + deployment + path, query);
        }

        private Map<String, String> headers(Keys keys) {
            Map<String, String> headers = jsonHeaders();
            if (azure) {
                // Azure sends the key in an api-key header, while OpenAI sends it as a Bearer
                // token.
                headers.put("api-key", keys.apiKey());
            } else {
                headers.put("Authorization", "Bearer " + keys.apiKey());
            }
            return headers;
        }

        @Override
        Parsed parse(Object body) {
            Map<?, ?> root = object(body, "the answer");
            List<?> choices = array(root.get("choices"), "choices");
            // An empty choices list is rejected here, before getFirst could throw
            // NoSuchElementException.
            if (choices.isEmpty()) {
                throw new IllegalArgumentException("choices is empty");
            }
            Map<?, ?> choice = object(choices.getFirst(), "choices[0]");
            Map<?, ?> message = object(choice.get("message"), "choices[0].message");
            String content = text(message.get("content"));
            String reason = text(choice.get("finish_reason"));
            // When the content is null but the message carries a refusal string, the answer
            // becomes empty text with reason "refusal" instead of an error.
            if (content == null && message.get("refusal") instanceof String) {
                content = "";
                reason = "refusal";
            }
            if (content == null) {
                throw new IllegalArgumentException("message content is missing");
            }
            // A missing usage object yields zero token counts, not a failure.
            Map<?, ?> usage = root.get("usage") instanceof Map<?, ?> u ? u : Map.of();
            return new Parsed(content, reason,
                    count(usage.get("prompt_tokens")),
                    count(usage.get("completion_tokens")),
                    text(root.get("model")));
        }

        @Override
        Http.Prepared listing(Keys keys, Instant at) {
            // This matches lists() returning false for Azure.
            if (azure) return null;
            Map<String, String> h = headers(keys);
            // A GET carries no body, so only Accept and the auth header remain.
            h.remove("Content-Type");
            return new Http.Prepared("GET", uri("/models"), h, null);
        }
    }

    /** Anthropic Messages, its own shape again. */
    static final class Anthropic extends Api {

        @Override String label() {
            return "Anthropic";
        }

        Anthropic(AiSettings settings) {
            super(settings);
        }

        @Override
        Http.Prepared call(Prompt prompt, Keys keys, Instant at) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("model", prompt.model());
            // Anthropic puts the output cap in max_tokens, with no choice of field name, unlike
            // OpenAI.
            json.put("max_tokens", BigDecimal.valueOf(prompt.maxOutputTokens()));
            // The system text goes in a top-level field, not as a message. When it is null or
            // blank, the field is left out.
            String system = prompt.format() == AiService.ResponseFormat.JSON
                    ? prompt.instructionsAskingForJson(false) : prompt.instructions();
            if (system != null && !system.isBlank()) {
                json.put("system", system);
            }
            List<Object> messages = new ArrayList<>();
            // Unlike chatMessages, this list carries no system entry, only the conversation turns.
            for (AiService.Message message : prompt.messages()) {
                messages.add(Map.<String, Object>of(
                        "role", message.role().name().toLowerCase(Locale.ROOT),
                        "content", message.text()));
            }
            json.put("messages", messages);
            if (prompt.temperature() != null) {
                json.put("temperature", number(prompt.temperature()));
            }
            if (prompt.format() == AiService.ResponseFormat.JSON_SCHEMA) {
                // The schema is nested as output_config.format; JSON mode without a schema is
                // requested only through the system text.
                json.put("output_config", Map.of("format", Map.of(
                        "type", "json_schema",
                        "schema", prompt.schema())));
            }
            return new Http.Prepared("POST", settings.endpoint().uri("/v1/messages", null),
                    headers(keys), body(json));
        }

        private Map<String, String> headers(Keys keys) {
            Map<String, String> headers = jsonHeaders();
            headers.put("x-api-key", keys.apiKey());
            // The fixed version header is sent on every Anthropic request, listing included.
            headers.put("anthropic-version", ANTHROPIC_VERSION);
            return headers;
        }

        @Override
        Parsed parse(Object body) {
            Map<?, ?> root = object(body, "the answer");
            // All text blocks are joined in order, so two blocks "ab" and "c" give "abc". If there
            // are no text blocks, the result is empty text rather than an error.
            List<?> blocks = array(root.get("content"), "content");
            StringBuilder text = new StringBuilder();
            for (Object block : blocks) {
                if (!(block instanceof Map<?, ?> b)) continue;
                if ("text".equals(b.get("type")) && b.get("text") != null) {
                    text.append(text(b.get("text")));
                }
                // Blocks other than text are skipped by type, not by failing the whole answer.
            }
            // A missing usage object yields zero token counts.
            Map<?, ?> usage = root.get("usage") instanceof Map<?, ?> u ? u : Map.of();
            return new Parsed(text.toString(), text(root.get("stop_reason")),
                    count(usage.get("input_tokens")),
                    count(usage.get("output_tokens")),
                    text(root.get("model")));
        }

        @Override
        Http.Prepared listing(Keys keys, Instant at) {
            Map<String, String> headers = headers(keys);
            headers.remove("Content-Type");
            // limit=1 keeps the listing to at most one model.
            return new Http.Prepared("GET", settings.endpoint().uri("/v1/models", "limit=1"), headers, null);
        }
    }

    /**
     * Used only as the anthropic-version header value.
     */
    static final String ANTHROPIC_VERSION = "2023-06-01";

    /** Gemini generateContent: its own shape again. */
    static final class Gemini extends Api {

        @Override String label() {
            return "Gemini";
        }

        Gemini(AiSettings settings) {
            super(settings);
        }

        /** {@code gemini-2.5-flash-lite} and {@code models/gemini-2.5-flash-lite} mean one model. */
        static String model(String configured) {
            // Only one leading "models/" is removed, so both configured forms build the same path
            // without doubling the segment.
            return configured.startsWith("models/")
                    ? configured.substring("models/".length())
                    : configured;
        }

        @Override
        Http.Prepared call(Prompt prompt, Keys keys, Instant at) {
            Map<String, Object> json = new LinkedHashMap<>();
            List<Object> contents = new ArrayList<>();
            for (AiService.Message message : prompt.messages()) {
                // The assistant's turns are the model speaking, which the role has to say.
                String role = message.role() == AiService.Role.ASSISTANT ? "model" : "user";
                contents.add(Map.<String, Object>of("role", role,
                        "parts", List.of(Map.of("text", message.text()))));
            }
            json.put("contents", contents);
            // Gemini always gets the plain instructions. JSON is requested through
            // responseMimeType in generationConfig instead.
            if (prompt.instructions() != null && !prompt.instructions().isBlank()) {
                json.put("systemInstruction", Map.of(
                        "parts", List.of(Map.of("text", prompt.instructions()))));
            }
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("maxOutputTokens", BigDecimal.valueOf(prompt.maxOutputTokens()));
            if (prompt.temperature() != null) {
                config.put("temperature", number(prompt.temperature()));
            }
            if (prompt.json()) {
                // Sends responseMimeType application/json whenever Prompt.json() reports true.
                config.put("responseMimeType", "application/json");
            }
            if (prompt.format() == AiService.ResponseFormat.JSON_SCHEMA) {
                config.put("responseJsonSchema", prompt.schema());
            }
            json.put("generationConfig", config);
            // For example, the model "models/m1" produces the path
            // /v1beta/models/m1:generateContent, with the model percent-encoded.
            String path = "/v1beta/models/" + SigV4.encode(model(prompt.model()), false) + ":generateContent";
            return new Http.Prepared("POST", settings.endpoint().uri(path, null), headers(keys), body(json));
        }

        private Map<String, String> headers(Keys keys) {
            Map<String, String> headers = jsonHeaders();
            // The key goes in a header, never in the URL query.
            headers.put("x-goog-api-key", keys.apiKey());
            return headers;
        }

        @Override
        Parsed parse(Object body) {
            Map<?, ?> root = object(body, "the answer");
            Map<?, ?> usage = root.get("usageMetadata") instanceof Map<?, ?> u ? u : Map.of();
            // Only the first candidate is read. An absent or empty candidates list means the
            // prompt was blocked or the answer is malformed.
            if (root.get("candidates") instanceof List<?> candidates && !candidates.isEmpty()) {
                Map<?, ?> candidate = object(candidates.getFirst(), "candidates[0]");
                StringBuilder text = new StringBuilder();
                if (candidate.get("content") instanceof Map<?, ?> content
                        && content.get("parts") instanceof List<?> parts) {
                    for (Object part : parts) {
                        // Parts that are not objects, or that have no string text, are skipped.
                        if (!(part instanceof Map<?, ?> p) || !(p.get("text") instanceof String s)) continue;
                        // Thought parts are the model reasoning out loud and must not leave as the answer
                        if (p.get("thought") != null) continue;
                        text.append(s);
                    }
                }
                // A candidate with no content or parts gives empty text together with its
                // finishReason.
                return new Parsed(text.toString(), text(candidate.get("finishReason")),
                        count(usage.get("promptTokenCount")),
                        count(usage.get("candidatesTokenCount")),
                        text(root.get("modelVersion")));
            }
            Object block = root.get("promptFeedback");
            // A blockReason string turns into Blocked, which lets a refusal be told apart from a
            // malformed answer.
            if (block instanceof Map<?, ?> feedback && feedback.get("blockReason") instanceof String reason) {
                throw new Blocked(reason);
            }
            throw new IllegalArgumentException("candidates is missing");
        }

        @Override
        Http.Prepared listing(Keys keys, Instant at) {
            Map<String, String> headers = headers(keys);
            headers.remove("Content-Type");
            // pageSize=1 keeps the listing to at most one model.
            return new Http.Prepared("GET", settings.endpoint().uri("/v1beta/models", "pageSize=1"), headers, null);
        }
    }

    /** Gemini answered, and answered with no candidate: it refused the prompt, not failed. */
    static final class Blocked extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Blocked(String reason) {
            // The message is the blockReason exactly as Gemini sent it.
            super(reason);
        }
    }

    /** Bedrock Converse: SigV4, a region, and its own shape. */
    static final class Bedrock extends Api {

        @Override String label() {
            return "Bedrock";
        }

        @Override boolean lists() {
            // Matches listing returning null.
            return false;
        }

        Bedrock(AiSettings settings) {
            super(settings);
        }

        @Override
        Http.Prepared call(Prompt prompt, Keys keys, Instant at) {
            Map<String, Object> json = new LinkedHashMap<>();
            List<Object> messages = new ArrayList<>();
            // Each message carries its text as a one-element list of text blocks.
            for (AiService.Message message : prompt.messages()) {
                messages.add(Map.<String, Object>of(
                        "role", message.role().name().toLowerCase(Locale.ROOT),
                        "content", List.of(Map.of("text", message.text()))));
            }
            json.put("messages", messages);
            // Bedrock always uses the JSON-asking variant of the instructions. No response-format
            // field exists in this request, so the format reaches it only through the system text.
            String system = prompt.instructionsAskingForJson(true);
            if (system != null && !system.isBlank()) {
                json.put("system", List.of(Map.of("text", system)));
            }
            Map<String, Object> inference = new LinkedHashMap<>();
            inference.put("maxTokens", BigDecimal.valueOf(prompt.maxOutputTokens()));
            if (prompt.temperature() != null) {
                inference.put("temperature", number(prompt.temperature()));
            }
            json.put("inferenceConfig", inference);
            // The body is rendered once, so the signed payload hash covers exactly the bytes that
            // are sent.
            byte[] body = body(json);
            Endpoint endpoint = settings.endpoint();
            // The path is sent with the model encoded once; the signed canonical path encodes it
            // once more, as SigV4 canonicalisation does.
            String model = SigV4.encode(prompt.model(), false);
            String path = "/model/" + model + "/converse";
            // For example, a base path /p and a model whose encoded form contains %3A gives
            // /p/model/...%253A.../converse when signing, but ...%3A... on the wire.
            String signedPath = canonical(endpoint.path()) + "/model/" + SigV4.encode(model, false) + "/converse";
            // Lower-case header names for the signer. Their values must match the headers sent,
            // which is why X-Amz-Date is copied from this map rather than formatted twice.
            Map<String, String> signed = new LinkedHashMap<>();
            signed.put("host", endpoint.authority());
            signed.put("content-type", "application/json");
            signed.put("x-amz-date", SigV4.AMZ_DATE.format(at));
            // The request has no query parameters to sign, the payload hash is SHA-256 of the
            // body, the service name is "bedrock", and the region comes from settings.
            SigV4.Signed signature = SigV4.sign(
                    new SigV4.Request("POST", signedPath, Map.of(), signed, SigV4.sha256(body)),
                    settings.accessKeyId(), keys.secretAccessKey(), settings.region(), "bedrock", at);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
            headers.put("X-Amz-Date", signed.get("x-amz-date"));
            headers.put("Authorization", signature.authorization());
            return new Http.Prepared("POST", endpoint.uri(path, null), headers, body);
        }

        /** The base path encoded as the receiver's canonicalisation will encode it. */
        private static String canonical(String basePath) {
            // An endpoint with no base path adds nothing to the signed path.
            if (basePath.isEmpty()) return "";
            StringBuilder out = new StringBuilder();
            // Endpoint.path() is raw and starts with a slash, so substring(1) drops it and each
            // segment is encoded again. A %20 in the base path becomes %2520, matching the model's
            // double encoding.
            for (String segment : basePath.substring(1).split("/", -1)) {
                out.append('/').append(SigV4.encode(segment, false));
            }
            return out.toString();
        }

        @Override
        Parsed parse(Object body) {
            Map<?, ?> root = object(body, "the answer");
            // The output, the message and its content list are required. Content blocks without
            // string text are skipped.
            Map<?, ?> output = object(root.get("output"), "output");
            Map<?, ?> message = object(output.get("message"), "output.message");
            StringBuilder text = new StringBuilder();
            for (Object block : array(message.get("content"), "output.message.content")) {
                if (block instanceof Map<?, ?> b && b.get("text") instanceof String s) {
                    text.append(s);
                }
            }
            Map<?, ?> usage = root.get("usage") instanceof Map<?, ?> u ? u : Map.of();
            return new Parsed(text.toString(), text(root.get("stopReason")),
                    count(usage.get("inputTokens")),
                    count(usage.get("outputTokens")),
                    null);
        }

        @Override
        ErrorInfo error(Object body, Http.Response response) {
            // Bedrock names its error in a header. Anything from the first colon on is cut, so
            // "ThrottlingException:extra" gives ThrottlingException, while a colon at index 0
            // leaves the value whole.
            String type = response.header("x-amzn-ErrorType");
            if (type != null && type.indexOf(':') > 0) {
                type = type.substring(0, type.indexOf(':'));
            }
            // The lower-case message field is tried first, then the capitalised Message field.
            String message = body instanceof Map<?, ?> m ? text(m.get("message")) : null;
            if (message == null && body instanceof Map<?, ?> m2) {
                message = text(m2.get("Message"));
            }
            return new ErrorInfo(type, message);
        }

        @Override
        Http.Prepared listing(Keys keys, Instant at) {
            // Bedrock has no model listing on this endpoint.
            return null;
        }
    }
}
