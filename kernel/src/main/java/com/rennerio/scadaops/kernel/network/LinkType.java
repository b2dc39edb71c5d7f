/*
 * The resource type of an outbound gateway link, com.rennerio.scadaops.network/link. A body is
 * valid when LinkConfig.parse accepts it; GatewayNetwork's watcher applies each revision live.
 */
package com.rennerio.scadaops.kernel.network;

import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/** The link resource type; {@link LinkConfig#parse} enforces the rules the schema states. */
public final class LinkType implements ResourceType {

    /** A single stateless instance. */
    public static final LinkType INSTANCE = new LinkType();

    static final String SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","type":"object",\
            "additionalProperties":false,"required":["name","endpoint","peerFingerprint"],\
            "properties":{"name":{"type":"string","minLength":1,"maxLength":128},\
            "endpoint":{"type":"string","description":"https base URL of the peer; http needs allowInsecure"},\
            "allowInsecure":{"type":"boolean","default":false},\
            "trustedCertificates":{"type":"array","maxItems":4,"items":{"type":"string"}},\
            "peerFingerprint":{"type":"string","description":"SHA-256 of the peer's network key, 64 hex digits"},\
            "enabled":{"type":"boolean","default":true},\
            "pingRateMs":{"type":"integer","minimum":100,"maximum":60000,"default":1000},\
            "pingTimeoutMs":{"type":"integer","minimum":100,"maximum":60000,"default":3000},\
            "missedPings":{"type":"integer","minimum":1,"maximum":100,"default":10},\
            "maxInflight":{"type":"integer","minimum":1,"maximum":1024,"default":64},\
            "callTimeoutMs":{"type":"integer","minimum":100,"maximum":300000,"default":10000}}}""";

    private static final Digest DIGEST = CanonicalJson.sha256(SCHEMA.getBytes(StandardCharsets.UTF_8));

    private LinkType() {}

    @Override public NamespacedId typeId() { return LinkConfig.TYPE; }
    @Override public int schemaVersion() { return 1; }
    @Override public Digest schemaDigest() { return DIGEST; }

    @Override
    public Set<UUID> validate(String canonicalBodyJson) {
        // A valid body references no other resource; an invalid one throws its Failure.
        LinkConfig.parse(UUID.randomUUID(), canonicalBodyJson);
        return Set.of();
    }

    @Override public Activation activation() { return Activation.LIVE; }

    @Override public String schemaJson() { return SCHEMA; }
}
