/*
 * Supplies the protected products the entitlement evaluator knows.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;

import java.util.List;

/** The protected products, read afresh on each call. */
@FunctionalInterface
public interface ProductSource {
    List<ProductDescriptor> products();
}
