/*
 * Builds, signs and checks Ed25519 quorum approvals for publisher-trust changes, and parses and
 * serializes the approver policy that governs them. message yields the exact bytes that both sign
 * and verify use. Signer and verifier must therefore agree on the installation id and on the
 * request, apart from its approvals member. parse validates an approver list and threshold into a
 * Policy, encode writes it as canonical JSON, and decode reads that form back through parse.
 * approvals extracts submitted signatures from a request, and verify counts the distinct valid
 * ones against the policy threshold.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/// Installation-wide quorum approval of publisher trust changes.
///
/// A quorum signature binds a canonical-JSON request under a
/// domain-separated purpose and the installation id.
public final class PublisherApprovals {

    /**
     * Bound into every signed envelope, so these signatures differ from anything the same keys
     * sign under another purpose string. Changing it invalidates every existing approval.
     */
    static final String PURPOSE = "scadaops-publisher-approval-1";
    /**
     * Caps both the approver list in a policy and the approvals submitted with a request.
     */
    static final int MAX_APPROVERS = 16;


    /// A key allowed to approve, with its id and label.
    public record Approver(String keyId, PublicKey key, String label) {}

    /// @param revision the revision this policy was parsed with
    public record Policy(long revision, int threshold, List<Approver> approvers) {
        public Policy {
            // Copied so that later changes to the caller's list cannot alter the policy.
            approvers = List.copyOf(approvers);
        }

        public boolean configured() {
            // A policy with no approvers, such as NONE, counts as not configured.
            return !approvers.isEmpty();
        }
    }

    /// @see #verify
    public record Approval(String keyId, byte[] signature) {}


    /**
     * Revision 0, threshold 0, no approvers.
     */
    static final Policy NONE = new Policy(0, 0, List.of());


    private PublisherApprovals() {
    }


    /// The exact bytes an approver signs. The request is canonical JSON with any
    /// `approvals` member removed, wrapped in a purpose-bound envelope naming the
    /// installation.
    public static byte[] message(UUID installation, JsonNode request) {
        // The request must be a JSON object, or the cast throws. Removing approvals keeps the
        // signatures out of the bytes they sign, so any number can be attached after signing.
        var copy = (ObjectNode) request.deepCopy();
        copy.remove("approvals");
        var envelope = new LinkedHashMap<String, Object>();
        envelope.put("purpose", PURPOSE);
        envelope.put("installationId", installation.toString());
        envelope.put("request", copy);
        // Signing and verification both derive their bytes through this same encoding, so they
        // match whenever installation and request match.
        return CanonicalJson.canonicalObject(CanonicalJson.encode(envelope)).getBytes(StandardCharsets.UTF_8);
    }

    /// The stable identity of an approver key: the hex SHA-256 of its DER SPKI.
    public static String keyId(PublicKey key) {
        // Same hash as PublisherTrust.keyId, rendered here as hex text rather than a Digest.
        return CanonicalJson.sha256(key.getEncoded()).hex();
    }

    /// Signs as an approver.
    public static Approval sign(PrivateKey key, PublicKey publicKey, UUID installation, JsonNode request) throws GeneralSecurityException {
        // The signature comes from the private key; the returned id is derived from publicKey.
        var signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(message(installation, request));
        return new Approval(keyId(publicKey), signer.sign());
    }

    /// Verifies a request against the governing policy and returns the key ids
    /// that approved it. Unknown keys, garbage signatures, and duplicates
    /// contribute nothing — absence of quorum is a denial, never an error in
    /// the approver's favor.
    static List<String> verify(Policy set, UUID installation, JsonNode request, List<Approval> approvals) {
        // Built once and checked against every approval.
        var message = message(installation, request);
        var valid = new HashSet<String>();
        for (var approval : approvals) {
            // An approval whose keyId names no approver in the policy is skipped.
            var approver = set.approvers().stream().filter(a -> a.keyId().equals(approval.keyId())).findFirst().orElse(null);
            // A key counts once it has verified, and later approvals from it are ignored. An
            // invalid first signature followed by a valid one still counts.
            if (approver == null || valid.contains(approver.keyId())) continue;
            try {
                var verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(approver.key());
                verifier.update(message);
                // Example: threshold 2 with approvals from A (valid), A again, and unknown X gives
                // {A}; 1 < 2, so the request is denied.
                if (verifier.verify(approval.signature())) valid.add(approver.keyId());
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                // A signature that cannot verify does not count; it is not a fault.
            }
        }
        if (valid.size() < set.threshold()) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Publisher trust needs " + set.threshold() + " approval(s) from the configured approvers; " + valid.size() + " valid");
        }
        // Order is unspecified because it comes from a HashSet.
        return List.copyOf(valid);
    }


    static List<Approval> approvals(JsonNode node) {
        var result = new ArrayList<Approval>();
        // An absent or null member yields an empty list.
        if (node == null || node.isMissingNode() || node.isNull()) return result;
        if (!node.isArray() || node.size() > MAX_APPROVERS) throw invalid("approvals must be an array");
        for (var a : node) {
            // Exactly the two members keyId and signature are allowed; extra members are rejected.
            if (!a.isObject() || a.size() != 2 || !a.path("keyId").isTextual() || !a.path("signature").isTextual()) throw invalid("each approval is {keyId, signature}");
            try {
                result.add(new Approval(a.path("keyId").asText(), Base64.getDecoder().decode(a.path("signature").asText())));
            } catch (IllegalArgumentException ex) {
                throw invalid("approval signatures are base64");
            }
        }
        return result;
    }

    static Policy parse(long revision, JsonNode request) {
        var list = request.path("approvers");
        // Between 1 and MAX_APPROVERS entries, inclusive.
        if (!list.isArray() || list.isEmpty() || list.size() > MAX_APPROVERS) throw invalid("approvers must list 1 to " + MAX_APPROVERS + " keys");
        var approvers = new ArrayList<Approver>();
        var ids = new HashSet<String>();
        for (var a : list) {
            // key is required; keyId and label are optional.
            if (!a.isObject() || !a.path("key").isTextual()) throw invalid("each approver is {keyId?, key, label?}");
            var key = publicKey(a.path("key").asText());
            var id = keyId(key);
            // A given `keyId` must name the key it came with.
            if (a.has("keyId") && !a.path("keyId").asText().equals(id)) {
                throw invalid("approver keyId does not match its key");
            }
            var label = a.path("label").asText("");
            // String.length counts UTF-16 units, so the limit is 128 of those.
            if (label.length() > 128) throw invalid("approver labels are at most 128 characters");
            // Distinctness is checked on the derived id, so the same key listed twice is rejected
            // even under different labels.
            if (!ids.add(id)) throw invalid("approvers must be distinct");
            approvers.add(new Approver(id, key, label));
        }
        // Defaults to 1. Example: with 3 approvers, a threshold of 0 or 4 is rejected.
        var threshold = request.path("threshold").asInt(1);
        if (threshold < 1 || threshold > approvers.size()) throw invalid("threshold must be between 1 and the number of approvers");
        return new Policy(revision, threshold, approvers);
    }

    static PublicKey publicKey(String base64) {
        try {
            // Expects base64 of the key's X.509 SubjectPublicKeyInfo DER bytes. Bad base64 and bad
            // key bytes raise the same error.
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw invalid("approver keys are base64 X.509 DER Ed25519 public keys");
        }
    }

    /// The fact body as canonical JSON.
    static String encode(Policy set) {
        var approvers = new ArrayList<Map<String, Object>>();
        for (var a : set.approvers()) {
            var item = new LinkedHashMap<String, Object>();
            // keyId is written alongside the key so that decode's keyId cross-check in parse
            // passes on the round trip.
            item.put("keyId", a.keyId());
            item.put("key", Base64.getEncoder().encodeToString(a.key().getEncoded()));
            item.put("label", a.label());
            approvers.add(item);
        }
        var node = new LinkedHashMap<String, Object>();
        node.put("revision", set.revision());
        node.put("threshold", set.threshold());
        node.put("approvers", approvers);
        return CanonicalJson.canonicalObject(CanonicalJson.encode(node));
    }

    static Policy decode(String payload) {
        // A stored policy is revalidated by the same rules as a new request, taking its revision
        // from the payload.
        return parse(CanonicalJson.object(payload).path("revision").asLong(), CanonicalJson.object(payload));
    }

    static Digest digest(String payload) {
        return CanonicalJson.digestObject(payload);
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
