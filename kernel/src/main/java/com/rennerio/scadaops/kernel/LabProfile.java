/*
 * Gates resource types and actions by the Lab profile. While LabPolicy reports the profile
 * enabled, only the resource types in TYPES are allowed and a fixed set of actions is refused;
 * while it is disabled, everything is allowed. Types are therefore an allowlist and actions a
 * denylist. A new resource type stays blocked in Lab until it is added here, whereas a new action
 * stays allowed until it is listed.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.lab.LabPolicy;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Set;

final class LabProfile {
    private static final Set<String> TYPES = Set.of(
            "com.rennerio.scadaops.history/store",
            "com.rennerio.scadaops.alarms/journal",
            "com.rennerio.scadaops.views/asset",
            "com.rennerio.scadaops.opcua/connection",
            "com.rennerio.scadaops.opcua/trusted-certificate",
            "com.rennerio.scadaops.modbus/connection",
            "com.rennerio.scadaops.mqtt/connection",
            "com.rennerio.scadaops.mqtt/publisher",
            "com.rennerio.scadaops.tags/provider",
            "com.rennerio.scadaops.tags/folder",
            "com.rennerio.scadaops.tags/tag",
            "com.rennerio.scadaops.tags/type",
            "com.rennerio.scadaops.tags/instance",
            "com.rennerio.scadaops.pipelines/pipeline",
            "com.rennerio.scadaops.views/project",
            "com.rennerio.scadaops.views/view",
            "com.rennerio.scadaops.sql/datasource",
            "com.rennerio.scadaops.sql/query"
    );

    private LabProfile() {
    }

    static boolean allows(NamespacedId type) {
        // Compares the id's value as an exact string against TYPES, with no case folding or prefix
        // matching.
        return !LabPolicy.enabled() || TYPES.contains(type.value());
    }

    static void validate(NamespacedId type) {
        if (!allows(type)) {
            // The refusal is raised as a PERMISSION_DENIED Failure.
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Resource type is unavailable in the Lab profile");
        }
    }

    static boolean allowsAction(NamespacedId action) {
        if (!LabPolicy.enabled()) {
            return true;
        }
        // Only these action ids are refused under the Lab profile. Any other action, including an
        // unknown one, returns true.
        return switch (action.value()) {
            case "com.rennerio.scadaops/scripts.run",
                    "com.rennerio.scadaops/agents.use",
                    "com.rennerio.scadaops/agents.admin",
                    "com.rennerio.scadaops/ai.use",
                    "com.rennerio.scadaops/mcp.use",
                    "com.rennerio.scadaops/objects.use",
                    "com.rennerio.scadaops/kafka.use",
                    "com.rennerio.scadaops/nats.use" -> false;
            default -> true;
        };
    }
}
