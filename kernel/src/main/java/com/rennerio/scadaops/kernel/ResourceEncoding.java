/*
 * Converts resource revisions to and from canonical JSON and computes the content digest that
 * serves as a revision's identity. digest covers only the write's identity and content, so the
 * base revision, author, time, references and type-known flag do not change it. encode writes
 * every field, with references sorted so that set order never changes the output. decode rebuilds
 * the write, computes digest again and rejects stored JSON whose revision does not match. The
 * retired flag is not part of the JSON; the caller supplies it.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWrite;

import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ResourceEncoding {
    private ResourceEncoding() {
    }

    /** Digest over the resource id, type, schema version, project and canonical body. */
    public static Digest digest(ResourceWrite w) {
        // A LinkedHashMap keeps insertion order, so the fields are always added in the same order
        // before encoding and digesting.
        var fields = new LinkedHashMap<String, Object>();
        fields.put("resourceId", w.resourceId().toString());
        fields.put("typeId", w.typeId().value());
        fields.put("schemaVersion", w.schemaVersion());
        fields.put("projectId", w.projectId() == null ? null : w.projectId().toString());
        // The body is parsed rather than embedded as text, so its canonical form, not its raw
        // formatting, is what gets digested.
        fields.put("body", CanonicalJson.object(w.bodyJson()));
        return CanonicalJson.digestObject(CanonicalJson.encode(fields));
    }

    static String encode(ResourceRevision rev) {
        var w = rev.content();
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", w.resourceId().toString());
        m.put("type", w.typeId().value());
        m.put("schema", w.schemaVersion());
        m.put("project", w.projectId() == null ? null : w.projectId().toString());
        m.put("base", w.baseRevision() == null ? null : w.baseRevision().hex());
        m.put("body", CanonicalJson.object(w.bodyJson()));
        m.put("revision", rev.revision().hex());
        m.put("author", rev.authorId().toString());
        m.put("created", rev.createdAt().toString());
        // Sorting the reference ids makes the output independent of the iteration order of the
        // references collection.
        m.put("references", rev.references().stream().map(UUID::toString).sorted().toList());
        m.put("known", rev.typeKnown());
        return CanonicalJson.canonicalObject(CanonicalJson.encode(m));
    }

    public static ResourceRevision decode(String json, boolean retired) {
        var n = CanonicalJson.object(json);
        var refs = new HashSet<UUID>();
        n.get("references").forEach(x -> refs.add(UUID.fromString(x.asText())));
        var w = new ResourceWrite(
                UUID.fromString(n.get("id").asText()), new NamespacedId(n.get("type").asText()),
                n.get("schema").asInt(),
                n.get("base").isNull() ? null : new Digest(n.get("base").asText()),
                n.get("project").isNull() ? null : UUID.fromString(n.get("project").asText()),
                CanonicalJson.canonicalObject(n.get("body").toString()));
        var rev = new ResourceRevision(w, new Digest(n.get("revision").asText()),
                UUID.fromString(n.get("author").asText()), Instant.parse(n.get("created").asText()),
                refs, n.get("known").asBoolean(), retired);
        // Recomputes the digest over the decoded fields; any change to the content fields of the
        // stored JSON makes this fail with INVALID_CONFIGURATION.
        if (!digest(w).equals(rev.revision()))
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Stored resource digest mismatch");
        return rev;
    }
}
