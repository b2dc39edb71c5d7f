/*
 * Parses and checks the s3-1 settings document into an immutable S3Settings record, which S3Store
 * then reads for its endpoint, bucket, credentials and signing options. SCHEMA_JSON describes the
 * same document as JSON Schema, while parse enforces the rules itself through Json.Obj, field by
 * field, so each failure names its field. The fields are read in a fixed order: the default
 * endpoint is built from the region, and the unsigned-payload rule needs the parsed endpoint.
 */
package com.rennerio.scadaops.objects;

import java.util.UUID;

/**
 * The <b>s3-1</b> settings document: one S3(-compatible) store. The secret
 * access key is a secret id; the access key id is an identifier and not
 * sensitive.
 */
record S3Settings(String name, boolean enabled, Endpoint endpoint,
                  boolean customEndpoint, String region, String bucket,
                  String accessKeyId, UUID secretAccessKeySecretId,
                  boolean pathStyle, boolean unsignedPayload, String prefix,
                  int timeoutMs) implements StoreSettings {

    /** The JSON schema of the settings document. */
    static final String SCHEMA_JSON = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://vendor.example/schemas/objects/s3-1.json",
             "title":"Amazon S3 connection","type":"object","additionalProperties":false,
             "required":["name","region","bucket","accessKeyId","secretAccessKeySecretId"],
             "properties":{
              "name":{"type":"string","minLength":1,"maxLength":256},
              "enabled":{"type":"boolean","default":true},
              "endpoint":{"type":["string","null"],"pattern":"^https?://","maxLength":2048,
                "description":"Absent: https://s3.<region>.amazonaws.com; set it for S3-compatible stores such as MinIO"},
              "region":{"type":"string","pattern":"^[a-z0-9-]{1,64}$"},
              "bucket":{"type":"string","pattern":"^[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]$"},
              "accessKeyId":{"type":"string","minLength":1,"maxLength":128},
              "secretAccessKeySecretId":{"type":"string","format":"secret-id"},
              "pathStyle":{"type":"boolean","default":false,
                "description":"Address the bucket in the path (MinIO) instead of the host name"},
              "unsignedPayload":{"type":"boolean","default":false,
                "description":"Sign UNSIGNED-PAYLOAD instead of the SHA-256 of the body (only over https)"},
              "prefix":{"type":["string","null"],"maxLength":512,
                "description":"Every key is under this prefix, for example plant1/"},
              "timeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":30000}}}
            """;

    /**
     * The first field that breaks a rule ends parsing with the exception from o.bad, so no record
     * is returned half-checked.
     */
    static S3Settings parse(String body) {
        Json.Obj o = Json.Obj.parse("s3", body);
        String name = o.required("name", 256);
        boolean enabled = o.bool("enabled", true);

        // Region is read before the endpoint because the default endpoint is built from it, so it
        // must already be checked.
        String region = o.required("region", 64);
        // Both the required length and the pattern cap the region at 64; the pattern also limits
        // it to lower-case letters, digits and hyphens.
        if (!region.matches("[a-z0-9-]{1,64}"))
            throw o.bad("region", "is not a region name");

        String endpointText = o.string("endpoint", null, 2048);
        Endpoint endpoint;
        try {
            // An IllegalArgumentException from Endpoint.parse is rethrown as an endpoint field
            // error that carries the parser's message.
            endpoint = Endpoint.parse(endpointText != null ? endpointText
                    : "https://s3." + region + ".amazonaws.com");
        } catch (IllegalArgumentException e) {
            throw o.bad("endpoint", e.getMessage());
        }
        // S3Store.path builds every request path starting at the root, so an endpoint with a path
        // of its own is refused.
        if (!endpoint.path().isEmpty())
            throw o.bad("endpoint", "must not have a path");

        // The cap of 63 and the pattern together allow 3 to 63 characters: a first and last letter
        // or digit with 1 to 61 characters between.
        String bucket = o.required("bucket", 63);
        if (!bucket.matches("[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]"))
            throw o.bad("bucket", "is not a bucket name");

        String accessKeyId = o.required("accessKeyId", 128);
        // A null from o.uuid is turned into the same kind of required-field error as the other
        // fields.
        UUID secret = o.uuid("secretAccessKeySecretId");
        if (secret == null)
            throw o.bad("secretAccessKeySecretId", "is required");

        boolean pathStyle = o.bool("pathStyle", false);
        boolean unsigned = o.bool("unsignedPayload", false);
        // The scheme is compared exactly with lower-case https, after the endpoint (given or
        // default) has been parsed.
        if (unsigned && !endpoint.scheme().equals("https"))
            // An unsigned payload is only accepted over https.
            throw o.bad("unsignedPayload", "needs an https endpoint");

        String prefix = StoreSettings.prefix(o);
        // o.integer is given the default 30000 and the schema's own bounds, 1000 to 300000, before
        // the narrowing cast.
        int timeout = (int) o.integer("timeoutMs", 30000, 1000, 300000);
        // Called last, after every field has been read.
        o.done();
        // customEndpoint is true only when an endpoint was given, even if it equals the default
        // built from the region.
        return new S3Settings(name, enabled, endpoint, endpointText != null,
                region, bucket, accessKeyId, secret, pathStyle, unsigned,
                prefix, timeout);
    }

    /**
     * Prints only the name, endpoint and bucket; the access key id and secret id are left out.
     */
    @Override public String toString() {
        return "S3Settings[" + name + ", " + endpoint + ", bucket=" + bucket + "]";
    }
}
