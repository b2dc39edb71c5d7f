/*
 * Builds and renders the per-module licensing view from the product catalog's modules and the
 * current evaluations: the module list, the support overview, the health summary line and the
 * HTTP listing.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The per-module licensing view. */
public final class ModuleLicenses {

    /** Counts for the health line. */
    public record Summary(int modules, int protectedModules, int restricted, int uncertain) {
        public String line() {
            if (protectedModules == 0) {
                return modules + " modules installed; none is protected";
            }
            return protectedModules + " of " + modules + " modules are protected; " + restricted
                + " restricted" + (uncertain > 0 ? ", " + uncertain + " uncertain" : "");
        }
    }

    private ModuleLicenses() {
    }

    public static List<ModuleLicense> build(List<ProductCatalog.Installed> modules, List<EvaluationStatus> evaluations) {
        List<ModuleLicense> out = new ArrayList<>();
        for (ProductCatalog.Installed module : modules) {
            List<EvaluationStatus> own = new ArrayList<>();
            for (EvaluationStatus status : evaluations) {
                if (status.moduleId().equals(module.moduleId())) {
                    own.add(status);
                }
            }
            EntitlementState state = module.product() == null ? EntitlementState.UNPROTECTED : worst(own);
            out.add(new ModuleLicense(module.moduleId(), module.version(), module.active(), module.product(),
                state, own.stream().allMatch(EvaluationStatus::effective),
                own.stream().anyMatch(EvaluationStatus::uncertain), own));
        }
        return List.copyOf(out);
    }

    public static ObjectNode overview(List<ModuleLicense> licenses) {
        ObjectNode out = JsonNodeFactory.instance.objectNode();
        Summary summary = summary(licenses);
        out.put("modules", summary.modules());
        out.put("protected", summary.protectedModules());
        out.put("restricted", summary.restricted());
        out.put("uncertain", summary.uncertain());
        out.put("summary", summary.line());
        ObjectNode states = out.putObject("states");
        Map<String, Integer> counts = new TreeMap<>();
        licenses.forEach(license -> counts.merge(license.state().name(), 1, Integer::sum));
        counts.forEach(states::put);
        out.set("licenses", json(licenses));
        return out;
    }

    public static Summary summary(List<ModuleLicense> licenses) {
        int protectedModules = 0;
        int restricted = 0;
        int uncertain = 0;
        for (ModuleLicense license : licenses) {
            if (license.product() != null) {
                protectedModules++;
            }
            if (!license.effective()) {
                restricted++;
            }
            if (license.uncertain()) {
                uncertain++;
            }
        }
        return new Summary(licenses.size(), protectedModules, restricted, uncertain);
    }

    public static ArrayNode json(List<ModuleLicense> licenses) {
        ArrayNode out = JsonNodeFactory.instance.arrayNode();
        for (ModuleLicense license : licenses) {
            ObjectNode node = out.addObject();
            node.put("moduleId", license.moduleId());
            node.put("version", license.version());
            node.put("active", license.active());
            node.put("product", license.product() == null ? null : license.product().product());
            node.put("edition", license.product() == null ? null : license.product().edition());
            node.put("state", license.state().name());
            node.put("effective", license.effective());
            node.put("uncertain", license.uncertain());
            ArrayNode capabilities = node.putArray("capabilities");
            for (EvaluationStatus status : license.capabilities()) {
                ObjectNode capability = capabilities.addObject();
                capability.put("capability", status.capability());
                capability.put("state", status.state().name());
                capability.put("effective", status.effective());
                capability.put("behavior", status.behavior() == null ? null : status.behavior().name());
                capability.put("grantId", status.grantId() == null ? null : status.grantId().toString());
                capability.put("expiresAt", text(status.expiresAt()));
                capability.put("graceUntil", text(status.graceUntil()));
                capability.put("reason", status.reason());
            }
        }
        return out;
    }

    /** The least favourable state: not effective before GRACE before EVALUATION before the rest. */
    private static EntitlementState worst(List<EvaluationStatus> capabilities) {
        EntitlementState worst = EntitlementState.UNPROTECTED;
        int rank = -1;
        for (EvaluationStatus status : capabilities) {
            int next = status.state() == EntitlementState.INVALID ? 5 : !status.effective() ? 4
                : status.state() == EntitlementState.GRACE ? 3 : status.state() == EntitlementState.EVALUATION ? 2 : 1;
            if (next > rank) {
                rank = next;
                worst = status.state();
            }
        }
        return worst;
    }

    private static String text(Instant at) {
        return at == null ? null : at.toString();
    }
}
