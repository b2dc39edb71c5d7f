/*
 * Holds administrator-trusted peer certificates keyed by resource ID, each tagged as a trusted
 * server or a trusted client. parse validates a JSON body against the rules that SCHEMA also
 * publishes, and body writes text that parse accepts. apply, retire and replace change the map and
 * then run every listener registered through onChange. trusted and trustedClient answer lookups by
 * exact certificate and role.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Failure;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Peer certificates trusted by administrators: servers the gateway connects
 * to as a client, and clients of servers the gateway hosts.
 */
public final class TrustList {

    /** Which role the certificate holds in the session it would take part in. */
    public enum Role {
        /** A server the gateway connects to as a client. */
        SERVER,
        /** A client of a server the gateway hosts. */
        CLIENT
    }

    /**
     * thumbprint is always computed from the certificate by parse, never copied from the body.
     */
    public record TrustedCertificate(
            X509Certificate certificate, String thumbprint, String label,
            Role role) {
    }

    /**
     * A concurrent map, so lookups can run while resources are applied or retired.
     */
    private final Map<UUID, TrustedCertificate> entries = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener can be added while a change is being announced.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** The only properties a body may carry. */
    private static final Set<String> KEYS =
            Set.of("certificate", "thumbprint", "label", "role");

    /**
     * States the same rules that parse enforces in code; parse never reads it.
     */
    public static final String SCHEMA = """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "Trusted OPC UA certificate",
              "type": "object",
              "additionalProperties": false,
              "required": ["certificate"],
              "properties": {
                "certificate": {"type": "string", "description": "PEM or base64 DER X.509 certificate"},
                "thumbprint": {"type": "string", "pattern": "^[0-9A-Fa-f]{40}$",
                  "description": "Optional SHA-1 thumbprint; must match the certificate"},
                "label": {"type": "string", "maxLength": 256},
                "role": {"enum": ["SERVER", "CLIENT"], "default": "SERVER",
                  "description": "SERVER trusts a server the gateway connects to; CLIENT trusts a client of a hosted server"}
              }
            }
            """;

    /** Parses a resource body; typed refusal for each violation. */
    public static TrustedCertificate parse(String bodyJson) {
        // Checks run in a fixed order: JSON object, known keys only, a certificate string that
        // parses, a matching thumbprint, the label, then the role. The first violation is thrown
        // via OpcUaConnectionConfig.invalid.
        Map<String, Object> body;
        try {
            body = Json.object(bodyJson);
        } catch (IllegalArgumentException e) {
            throw OpcUaConnectionConfig.invalid(e.getMessage());
        }
        for (var key : body.keySet()) {
            if (!KEYS.contains(key)) {
                throw OpcUaConnectionConfig.invalid(
                        "Unknown trusted-certificate property " + key);
            }
        }
        // A missing certificate, or a non-string value such as a number, is refused.
        if (!(body.get("certificate") instanceof String pem)) {
            throw OpcUaConnectionConfig.invalid("certificate required");
        }
        X509Certificate certificate;
        try {
            certificate = Certificates.certificate(pem);
        } catch (IllegalArgumentException e) {
            throw OpcUaConnectionConfig.invalid(e.getMessage());
        }
        // A declared thumbprint must match the certificate's own.
        String thumbprint = Certificates.sha1(certificate);
        var declared = body.get("thumbprint");
        // The comparison ignores case, so a declared thumbprint in upper or lower case both pass.
        // A non-string thumbprint is refused.
        if (declared != null && !(declared instanceof String s
                && s.equalsIgnoreCase(thumbprint))) {
            throw OpcUaConnectionConfig.invalid("thumbprint does not match the certificate");
        }
        var label = body.get("label");
        // The 256-character limit matches maxLength in SCHEMA.
        if (label != null && (!(label instanceof String s) || s.length() > 256)) {
            throw OpcUaConnectionConfig.invalid("label must be a string of at most 256 characters");
        }
        // A body without a role trusts a server.
        var role = Role.SERVER;
        var declaredRole = body.get("role");
        if (declaredRole != null) {
            // Role names are case-sensitive, so "client" is refused.
            if (!(declaredRole instanceof String s)
                    || (!s.equals("SERVER") && !s.equals("CLIENT"))) {
                throw OpcUaConnectionConfig.invalid("role must be SERVER or CLIENT");
            }
            role = Role.valueOf(s);
        }
        // The cast holds because label was checked above to be null or a String.
        return new TrustedCertificate(certificate, thumbprint, (String) label, role);
    }

    /** The body a resource should carry, as round-trippable JSON. */
    public static String body(X509Certificate certificate, String label) {
        // Writes the body of a SERVER entry.
        return body(certificate, label, Role.SERVER);
    }

    public static String body(X509Certificate certificate, String label, Role role) {
        // thumbprint and role are always written, and label only when it is non-null. All of these
        // are keys parse accepts, so the text round-trips. For example, a null label gives
        // {"certificate":…,"thumbprint":…,"role":"SERVER"}.
        var out = new StringBuilder("{\"certificate\":")
                .append(Json.quote(Certificates.pem(certificate)))
                .append(",\"thumbprint\":").append(Json.quote(Certificates.sha1(certificate)));
        if (label != null) out.append(",\"label\":").append(Json.quote(label));
        return out.append(",\"role\":").append(Json.quote(role.name())).append('}').toString();
    }

    /**
     * Listeners run even when nothing changed, such as an invalid body for an ID that has no
     * entry.
     */
    public void apply(UUID resourceId, String bodyJson) {
        // An invalid body removes the entry.
        TrustedCertificate entry;
        // A body that parse refuses removes any earlier entry for the same ID, so a resource that
        // becomes invalid stops being trusted.
        try {
            entry = parse(bodyJson);
        } catch (Failure e) {
            entry = null;
        }
        if (entry == null) {
            entries.remove(resourceId);
        } else {
            entries.put(resourceId, entry);
        }
        changed();
    }

    public void retire(UUID resourceId) {
        // Listeners run only when an entry was actually removed.
        if (entries.remove(resourceId) != null) changed();
    }

    /** Replaces all entries with the valid ones among the given bodies. */
    public void replace(Map<UUID, String> bodies) {
        // Bodies are parsed into a separate map first, so an invalid body only drops its own ID.
        var next = new HashMap<UUID, TrustedCertificate>();
        bodies.forEach((id, body) -> {
            try {
                next.put(id, parse(body));
            } catch (Failure ignored) {
                // An invalid body is not trusted.
            }
        });
        // Removes IDs missing from the valid set, then adds or overwrites the rest.
        entries.keySet().retainAll(next.keySet());
        entries.putAll(next);
        changed();
    }

    /** Whether the peer's certificate is an answer administrators have given. */
    public boolean trusted(X509Certificate certificate) {
        return trusted(certificate, Role.SERVER);
    }

    /** The hosted-server side of {@link #trusted}: a client instead of a server. */
    public boolean trustedClient(X509Certificate certificate) {
        return trusted(certificate, Role.CLIENT);
    }

    /**
     * Scans all entries for one with the same role and an equal certificate, which for
     * X509Certificate means equal encoded forms. A certificate trusted only as a server is not a
     * trusted client, and null is never trusted.
     */
    private boolean trusted(X509Certificate certificate, Role role) {
        if (certificate == null) return false;
        for (var entry : entries.values()) {
            if (entry.role() == role && entry.certificate().equals(certificate)) return true;
        }
        return false;
    }

    public int size() {
        return entries.size();
    }

    void onChange(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Listeners run synchronously on the caller's thread, in registration order.
     */
    private void changed() {
        for (var listener : listeners) listener.run();
    }
}
