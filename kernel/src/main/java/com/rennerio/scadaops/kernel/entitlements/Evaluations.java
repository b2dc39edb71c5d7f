/*
 * Supplies the evaluation status of every protected capability, plus a lookup by module and
 * capability. The unenforced implementation walks the ProductSource's products on every all()
 * call. It marks each protected capability UNPROTECTED while keeping its restricted behavior, so
 * product changes appear without rebuilding the evaluator.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Evaluation statuses of protected capabilities. The unenforced evaluator
 * reports every protected capability as unprotected.
 */
@FunctionalInterface
public interface Evaluations {

    List<EvaluationStatus> all();

    /** The evaluation for one capability, or {@code null} when unknown. */
    default EvaluationStatus evaluate(String moduleId, String capability) {
        // Scans a fresh all() result on each lookup, so in the unenforced evaluator every lookup
        // rebuilds the whole list; if a pair appears twice, the first match wins.
        for (EvaluationStatus status : all()) {
            if (status.moduleId().equals(moduleId) && status.capability().equals(capability)) {
                return status;
            }
        }
        return null;
    }

    /** An evaluator over protected capabilities that is not enforced. */
    static Evaluations unenforced(ProductSource products) {
        return () -> {
            var statuses = new ArrayList<EvaluationStatus>();
            for (ProductDescriptor product : products.products()) {
                for (Map.Entry<String, RestrictedBehavior> entry : product.protectedCapabilities().entrySet()) {
                    statuses.add(unenforced(
                        product.moduleId(), entry.getKey(), entry.getValue()));
                }
            }
            return List.copyOf(statuses);
        };
    }

    private static EvaluationStatus unenforced(
            String moduleId, String capability, RestrictedBehavior behavior) {
        // Only moduleId, capability and behavior come from the product; every other component,
        // including the reason text, is the same for every capability.
        return new EvaluationStatus(moduleId, capability, EntitlementState.UNPROTECTED, true,
            behavior, null, null, null, false,
            "No entitlement evaluator is configured; the capability is not enforced");
    }
}
