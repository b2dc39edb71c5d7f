/*
 * Checks that a parsed export policy reads back equal after toJson, that a provider it does not
 * list gets NONE, that DEFAULTS reads back too, and that each malformed text fails with
 * INVALID_CONFIGURATION.
 */
package com.rennerio.scadaops.kernel.network;

import static org.junit.jupiter.api.Assertions.*;

import com.rennerio.scadaops.sdk.Failure;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ExportPolicyTest {

    @Test
    void theStoredFormReadsBackAndMalformedPoliciesAreRefused() {
        UUID provider = UUID.randomUUID();
        ExportPolicy policy = ExportPolicy.parse("{\"providers\":{\"" + provider + "\":\"READ_WRITE\"},\"history\":true,"
                + "\"role\":\"" + UUID.randomUUID() + "\"}");
        assertEquals(policy, ExportPolicy.parse(policy.toJson()));
        assertEquals(ExportPolicy.Access.NONE, policy.access(UUID.randomUUID()));
        assertEquals(ExportPolicy.DEFAULTS, ExportPolicy.parse(ExportPolicy.DEFAULTS.toJson().toString()));
        // Each bad text breaks one rule: an unknown access level, a history that is not a boolean,
        // an unlisted key, a role that is not a UUID, an array instead of an object, and truncated
        // JSON.
        for (String bad : new String[] {"{\"providers\":{\"" + provider + "\":\"WRITE\"}}", "{\"history\":\"yes\"}",
                "{\"export\":true}", "{\"role\":\"admin\"}", "[]", "{"}) {
            assertEquals(Failure.Code.INVALID_CONFIGURATION,
                    assertThrows(Failure.class, () -> ExportPolicy.parse(bad), bad).code());
        }
    }
}
