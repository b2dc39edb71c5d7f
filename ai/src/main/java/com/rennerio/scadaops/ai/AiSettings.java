/*
 * Parses a JSON connection body into an immutable record and checks that every key fits the chosen
 * provider. parse reads each key through Json.Obj, fills in defaults, and rejects keys that belong
 * to another provider. It then resolves the endpoint, reads the optional disclosure object, and
 * calls done() on each object before building the record. The other members read a finished
 * record: secrets lists the referenced secret ids, disclosure exposes the event policy, and
 * officialOpenAi compares the endpoint against the OpenAI default. SCHEMA_JSON describes the same
 * body for clients.
 */
package com.rennerio.scadaops.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The settings of a model connection.
 */
record AiSettings(String name, boolean enabled, Provider provider, Endpoint endpoint,
                  UUID apiKeySecretId, String deployment, String apiVersion,
                  String region, String accessKeyId, UUID secretAccessKeySecretId,
                  String defaultModel,
                  int timeoutMs, int maxOutputTokens, int retries,
                  Integer requestsPerMinute, Long tokensPerDay,
                  int maxInputChars, boolean allowEventData, List<String> redactPaths) {

    /**
     * Which keys are required, allowed or rejected all depends on this value, so parse reads it
     * before any provider-specific key.
     */
    enum Provider { OPENAI, AZURE_OPENAI, ANTHROPIC, GEMINI, BEDROCK }

    /** The api-version used when an Azure connection names none. */
    static final String AZURE_API_VERSION = "2024-10-21";

    /** The most redaction paths a connection may list. */
    static final int MAX_REDACT_PATHS = 64;

    /** Parses and validates a connection body. */
    static AiSettings parse(String body) {
        Json.Obj o = Json.Obj.parse("connection", body);
        String name = o.required("name", 256);
        boolean enabled = o.bool("enabled", true);
        // The null default makes an absent provider come back as null, which the next line turns
        // into an error.
        Provider provider = o.enumeration("provider", Provider.class, null);
        if (provider == null) throw o.bad("provider", "is required");
        boolean bedrock = provider == Provider.BEDROCK;
        boolean azure = provider == Provider.AZURE_OPENAI;

        // BEDROCK authenticates with a key pair instead of one key — exactly one family.
        UUID apiKey = o.uuid("apiKeySecretId");
        if (bedrock && apiKey != null)
            throw o.bad("apiKeySecretId", "is not used by BEDROCK");
        if (!bedrock && apiKey == null) throw o.bad("apiKeySecretId", "is required");

        // AZURE_OPENAI reads its address from endpoint and every other provider from baseUrl, so
        // each key is rejected for the wrong family.
        String baseUrl = o.string("baseUrl", null, 2048);
        if (azure && baseUrl != null)
            throw o.bad("baseUrl", "is not used by AZURE_OPENAI");
        String endpointText = o.string("endpoint", null, 2048);
        if (!azure && endpointText != null)
            throw o.bad("endpoint", "is used by AZURE_OPENAI only");
        if (azure && endpointText == null) throw o.bad("endpoint", "is required");

        // only has already rejected deployment for every provider except AZURE_OPENAI, so this
        // check merely makes it mandatory there.
        String deployment = only(o, "deployment", 64, azure, "AZURE_OPENAI");
        if (azure && deployment == null) throw o.bad("deployment", "is required");
        if (deployment != null && !deployment.matches("[A-Za-z0-9._-]{1,64}"))
            throw o.bad("deployment", "is not a deployment name");
        // The pattern is checked before the default is filled in. A non-Azure body can never reach
        // the default, because only rejects the key for those providers and apiVersion stays null.
        String apiVersion = only(o, "apiVersion", 32, azure, "AZURE_OPENAI");
        if (apiVersion != null && !apiVersion.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}(-preview)?"))
            throw o.bad("apiVersion", "is not an api-version");
        if (azure && apiVersion == null) apiVersion = AZURE_API_VERSION;

        String region = only(o, "region", 64, bedrock, "BEDROCK");
        if (bedrock && region == null) throw o.bad("region", "is required");
        if (region != null && !region.matches("[a-z0-9-]{1,64}"))
            throw o.bad("region", "is not a region name");
        String accessKeyId = only(o, "accessKeyId", 128, bedrock, "BEDROCK");
        if (bedrock && accessKeyId == null) throw o.bad("accessKeyId", "is required");
        UUID secretKey = o.uuid("secretAccessKeySecretId");
        if (!bedrock && secretKey != null)
            throw o.bad("secretAccessKeySecretId", "is used by BEDROCK only");
        if (bedrock && secretKey == null)
            throw o.bad("secretAccessKeySecretId", "is required");

        // For AZURE_OPENAI the text is never null at this point, so defaultUrl, which throws for
        // Azure, is only reached for the other providers.
        Endpoint endpoint = endpoint(o, provider, azure ? endpointText : baseUrl, region);

        String defaultModel = o.string("defaultModel", null, 256);
        // The value must contain something other than whitespace and no ISO control characters.
        if (defaultModel != null && (defaultModel.isBlank() || hasControl(defaultModel)))
            throw o.bad("defaultModel", "is not a model name");

        // Each call passes a default followed by lower and upper bounds; the upper bounds given
        // here all fit in an int.
        int timeout = (int) o.integer("timeoutMs", 60_000L, 1000L, 600_000L);
        int maxOutput = (int) o.integer("maxOutputTokens", 1024L, 1L, 200_000L);
        int retries = (int) o.integer("retries", 2L, 0L, 10L);
        Long rpm = o.optionalInteger("requestsPerMinute", 1L, 100_000L);
        // The upper bound of ten billion exceeds the int range, so tokensPerDay stays a Long,
        // while requestsPerMinute is narrowed to Integer in the constructor call.
        Long tpd = o.optionalInteger("tokensPerDay", 1L, 10_000_000_000L);
        int maxInput = (int) o.integer("maxInputChars", 100_000L, 1L, 10_000_000L);

        // Without a disclosure object, event data is allowed and no paths are redacted.
        boolean allowEventData = true;
        List<String> redact = List.of();
        Json.Obj disclosure = o.object("disclosure");
        if (disclosure != null) {
            allowEventData = disclosure.bool("allowEventData", true);
            redact = disclosure.strings("redactPaths", List.of(), MAX_REDACT_PATHS, 256);
            // The first bad path is reported with its text quoted, for example "'a..b' has an
            // empty segment".
            for (String path : redact) {
                String problem = pathProblem(path);
                if (problem != null) throw disclosure.bad("redactPaths", "'" + path + "' " + problem);
            }
            // The inner object is finished before the outer one.
            disclosure.done();
        }
        o.done();
        return new AiSettings(name, enabled, provider, endpoint, apiKey, deployment, apiVersion,
            region, accessKeyId, secretKey, defaultModel, timeout, maxOutput, retries,
            rpm == null ? null : Integer.valueOf(rpm.intValue()), tpd, maxInput, allowEventData, redact);
    }

    /**
     * Reads an optional string of at most max characters and throws if it is present for a
     * provider that does not use it. It returns null when the key is absent, leaving the caller to
     * decide whether the key is required.
     */
    private static String only(Json.Obj o, String key, int max, boolean used, String provider) {
        String value = o.string(key, null, max);
        if (value != null && !used) throw o.bad(key, "is used by " + provider + " only");
        return value;
    }

    /** The given endpoint, else the provider's own address. */
    private static Endpoint endpoint(Json.Obj o, Provider provider, String text, String region) {
        // The error names the key the URL came from, even when the default address was used
        // because the key was absent.
        String field = provider == Provider.AZURE_OPENAI ? "endpoint" : "baseUrl";
        String url = text != null ? text : defaultUrl(provider, region);
        try {
            // Any IllegalArgumentException from Endpoint.parse is rethrown as an error on that
            // field, keeping its message.
            return Endpoint.parse(url);
        } catch (IllegalArgumentException e) {
            throw o.bad(field, e.getMessage());
        }
    }

    /** The address a provider speaks to when none is configured. */
    static String defaultUrl(Provider provider, String region) {
        // AZURE_OPENAI has no default, because its endpoint key is always required.
        return switch (provider) {
            case OPENAI -> "https://api.openai.com/v1";
            case AZURE_OPENAI -> throw new IllegalStateException("Azure has no default endpoint");
            case ANTHROPIC -> "https://api.anthropic.com";
            case GEMINI -> "https://generativelanguage.googleapis.com";
            // parse only reaches this case after requiring a region for BEDROCK.
            case BEDROCK -> "https://bedrock-runtime." + region + ".amazonaws.com";
        };
    }

    /** Whether this connection speaks to OpenAI's own default endpoint. */
    boolean officialOpenAi() {
        // The result is true only when the endpoint's text form equals the OPENAI default exactly,
        // so a baseUrl pointing at a compatible server gives false.
        return provider == Provider.OPENAI
            && endpoint.toString().equals(defaultUrl(Provider.OPENAI, null));
    }

    /** Why a redaction path is not a path, or null when it is one. */
    static String pathProblem(String path) {
        if (path.isBlank()) return "is empty";
        if (hasControl(path)) return "contains a control character";
        // The limit of -1 keeps trailing empty strings, so "a.", ".a" and "a..b" all produce an
        // empty segment, while "a.b" splits into "a" and "b" and passes.
        for (String segment : path.split("\\.", -1))
            if (segment.isEmpty()) return "has an empty segment";
        return null;
    }

    private static boolean hasControl(String text) {
        // Character.isISOControl matches U+0000 to U+001F and U+007F to U+009F.
        return text.chars().anyMatch(Character::isISOControl);
    }

    /** The secrets this connection references. */
    List<UUID> secrets() {
        // The API key comes first, then the secret access key. For settings built by parse exactly
        // one is set, so the list holds one id.
        List<UUID> out = new ArrayList<>();
        if (apiKeySecretId != null) out.add(apiKeySecretId);
        if (secretAccessKeySecretId != null) out.add(secretAccessKeySecretId);
        return out;
    }

    /** The disclosure policy as a map. */
    Map<String, Object> disclosure() {
        // Map.of throws on a null value, so redactPaths must be non-null here.
        return Map.of("allowEventData", Boolean.valueOf(allowEventData), "redactPaths", redactPaths);
    }

    @Override
    public String toString() {
        // Only name, provider and endpoint appear in the text; the secret ids, access key id and
        // limits are left out.
        return "AiSettings[" + name + ", " + provider + ", " + endpoint + "]";
    }

    /** The JSON Schema of a connection body. */
    static final String SCHEMA_JSON = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://vendor.example/schemas/ai/connection-1.json",
             "title":"AI model connection","type":"object","additionalProperties":false,
             "required":["name","provider"],
             "properties":{
              "name":{"type":"string","minLength":1,"maxLength":256},
              "enabled":{"type":"boolean","default":true},
              "provider":{"enum":["OPENAI","AZURE_OPENAI","ANTHROPIC","GEMINI","BEDROCK"]},
              "apiKeySecretId":{"type":"string","format":"secret-id",
                "description":"The secret holding the API key (every provider except BEDROCK)"},
              "baseUrl":{"type":["string","null"],"pattern":"^https?://","maxLength":2048,
                "description":"OPENAI: default https://api.openai.com/v1 (set it for compatible servers); ANTHROPIC: default https://api.anthropic.com; GEMINI: default https://generativelanguage.googleapis.com; BEDROCK: default https://bedrock-runtime.<region>.amazonaws.com"},
              "endpoint":{"type":"string","pattern":"^https?://","maxLength":2048,
                "description":"AZURE_OPENAI: the resource endpoint, for example https://myresource.openai.azure.com"},
              "deployment":{"type":"string","pattern":"^[A-Za-z0-9._-]{1,64}$",
                "description":"AZURE_OPENAI: the deployment name"},
              "apiVersion":{"type":"string","pattern":"^[0-9]{4}-[0-9]{2}-[0-9]{2}(-preview)?$",
                "default":"2024-10-21","description":"AZURE_OPENAI: the api-version"},
              "region":{"type":"string","pattern":"^[a-z0-9-]{1,64}$","description":"BEDROCK"},
              "accessKeyId":{"type":"string","minLength":1,"maxLength":128,"description":"BEDROCK"},
              "secretAccessKeySecretId":{"type":"string","format":"secret-id",
                "description":"BEDROCK: the secret holding the secret access key"},
              "defaultModel":{"type":["string","null"],"minLength":1,"maxLength":256,
                "description":"The model of calls that name none (AZURE_OPENAI: the deployment's)"},
              "timeoutMs":{"type":"integer","minimum":1000,"maximum":600000,"default":60000},
              "maxOutputTokens":{"type":"integer","minimum":1,"maximum":200000,"default":1024},
              "retries":{"type":"integer","minimum":0,"maximum":10,"default":2,
                "description":"Further attempts after a 429, a 5xx or a timeout, with backoff and retry-after"},
              "requestsPerMinute":{"type":["integer","null"],"minimum":1,"maximum":100000,
                "description":"Local quota; absent: none"},
              "tokensPerDay":{"type":["integer","null"],"minimum":1,"maximum":10000000000,
                "description":"Local quota of input and output tokens per UTC day; absent: none"},
              "maxInputChars":{"type":"integer","minimum":1,"maximum":10000000,"default":100000},
              "disclosure":{"type":"object","additionalProperties":false,"properties":{
                "allowEventData":{"type":"boolean","default":true,
                  "description":"False: prompt templates may not reference the event"},
                "redactPaths":{"type":"array","maxItems":64,"items":{"type":"string","minLength":1,
                  "maxLength":256},"description":"Event paths masked before a prompt is rendered"}}}}}
            """;
}
