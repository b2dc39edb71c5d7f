/*
 * The licensing view of one installed module: its product and the evaluations of its protected
 * capabilities, rolled up to the least favourable state.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;

import java.util.List;

/** One module's licence line; product is null for a module that protects nothing. */
public record ModuleLicense(String moduleId, String version, boolean active, ProductDescriptor product,
                            EntitlementState state, boolean effective, boolean uncertain,
                            List<EvaluationStatus> capabilities) {

    public ModuleLicense {
        capabilities = List.copyOf(capabilities);
    }
}
