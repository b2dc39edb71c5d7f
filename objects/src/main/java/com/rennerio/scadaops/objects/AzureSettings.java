/*
 * Holds one Azure Blob Storage connection's settings and builds them from a JSON body. parse reads
 * each field from a Json.Obj in turn and checks the account and container names with the same
 * patterns as SCHEMA_JSON. It then resolves the endpoint and calls o.done() before building the
 * record. Every failed check is raised through o.bad with the field's name, so callers see which
 * field was wrong.
 */
package com.rennerio.scadaops.objects;

import java.util.UUID;

/**
 * Azure Blob Storage connection settings. The endpoint defaults to the standard
 * `https://<account>.blob.core.windows.net`; Azurite and private clouds override it.
 */
record AzureSettings(String name,
                     boolean enabled,
                     String accountName,
                     String container,
                     Endpoint endpoint,
                     Auth auth,
                     UUID keySecretId,
                     String prefix,
                     int timeoutMs) implements StoreSettings {

    /**
     * JSON Schema for this connection's body. parse also enforces its name patterns and timeout
     * range in code, and it refuses a container name that has two hyphens in a row.
     */
    static final String SCHEMA_JSON = """
        {"$schema":"https://json-schema.org/draft/2020-12/schema",
         "$id":"https://scadaops.example/schemas/objects/azure-blob-1.json",
         "title":"Azure Blob Storage connection","type":"object","additionalProperties":false,
         "required":["name","accountName","container","keySecretId"],
         "properties":{
          "name":{"type":"string","minLength":1,"maxLength":256},
          "enabled":{"type":"boolean","default":true},
          "accountName":{"type":"string","pattern":"^[a-z0-9]{3,24}$"},
          "container":{"type":"string","pattern":"^[a-z0-9][a-z0-9-]{1,61}[a-z0-9]$"},
          "endpoint":{"type":["string","null"],"pattern":"^https?://","maxLength":2048,
            "description":"Absent: https://<accountName>.blob.core.windows.net; Azurite: http://127.0.0.1:10000/devstoreaccount1"},
          "auth":{"enum":["SHARED_KEY","SAS"],"default":"SHARED_KEY"},
          "keySecretId":{"type":"string","format":"secret-id",
            "description":"SHARED_KEY: the Base64 account key; SAS: the SAS token (the query string)"},
          "prefix":{"type":["string","null"],"maxLength":512,
            "description":"Every blob name is under this prefix, for example plant1/"},
          "timeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":30000}}}
        """;

    enum Auth { SHARED_KEY, SAS }

    static AzureSettings parse(String body) {
        var o = Json.Obj.parse("azure-blob", body);
        var name = o.required("name", 256);
        var enabled = o.bool("enabled", true);
        var account = o.required("accountName", 24);
        // Only 3 to 24 lower-case letters and digits match: "plant01" passes, while "Plant01" and
        // "ab" fail.
        if (!account.matches("[a-z0-9]{3,24}")) {
            throw o.bad("accountName", "must be 3 to 24 lower-case letters and digits");
        }
        var container = o.required("container", 63);
        // A container name is 3 to 63 characters, starts and ends with a letter or digit, and has
        // no doubled hyphen: "plant-1" passes, while "plant--1" and "-plant" fail.
        if (!container.matches("[a-z0-9][a-z0-9-]{1,61}[a-z0-9]") || container.contains("--")) {
            throw o.bad("container", "is not a container name");
        }
        var endpointText = o.string("endpoint", null, 2048);
        Endpoint endpoint;
        try {
            // With no endpoint given, the default is built from the already checked account name.
            // Any Endpoint.parse error is re-raised as a bad endpoint field, carrying the parser's
            // message.
            endpoint = Endpoint.parse(endpointText != null
                                      ? endpointText
                                      : "https://" + account + ".blob.core.windows.net");
        } catch (IllegalArgumentException e) {
            throw o.bad("endpoint", e.getMessage());
        }
        var auth = o.enumeration("auth", Auth.class, Auth.SHARED_KEY);
        var key = o.uuid("keySecretId");
        // A null from o.uuid is refused here, since both auth modes read their credential from
        // this secret.
        if (key == null) {
            throw o.bad("keySecretId", "is required");
        }
        var prefix = StoreSettings.prefix(o);
        // The cast cannot overflow, because integer bounds the value to 1000..300000 and gives
        // 30000 when the field is absent.
        var timeout = (int) o.integer("timeoutMs", 30_000L, 1_000L, 300_000L);
        o.done();
        return new AzureSettings(name, enabled, account, container, endpoint, auth, key, prefix, timeout);
    }

    @Override
    public String toString() {
        return "AzureSettings[" + name + ", " + endpoint + ", container=" + container + "]";
    }
}
