/*
 * Declares the queries on entitlement evaluation: one capability, every evaluated capability, or a
 * named numeric limit.
 */
package com.rennerio.scadaops.sdk.entitlements;

import java.util.List;
import java.util.OptionalLong;

/**
 * Entitlement evaluation per capability.
 */
public interface Entitlements {

    EvaluationStatus evaluate(String capability);

    List<EvaluationStatus> all();

    /** Bounded numeric budget; empty by default. */
    default OptionalLong limit(String name) {
        // An empty result gives callers no number to enforce.
        return OptionalLong.empty();
    }
}
