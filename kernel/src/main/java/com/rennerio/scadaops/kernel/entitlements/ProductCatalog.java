/*
 * The products of the installed module packages, as their manifests declare them, joined with the
 * first-party products for installed modules whose manifest declares none. It is read afresh on
 * every call and serves as the evaluator's ProductSource.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** The installed modules and their protected products. */
public final class ProductCatalog implements ProductSource {

    /** One installed module; product is null when the module protects nothing. */
    public record Installed(String moduleId, String version, boolean active, ProductDescriptor product) {}

    private final Supplier<List<Installed>> installed;

    public ProductCatalog(Supplier<List<Installed>> installed) {
        this.installed = Objects.requireNonNull(installed);
    }

    /** Every installed module, a first-party product filling in where the manifest has none. */
    public List<Installed> modules() {
        List<Installed> modules = installed.get();
        Map<String, ProductDescriptor> firstParty = new HashMap<>();
        for (ProductDescriptor product : new FirstPartyProducts(
                () -> modules.stream().map(Installed::moduleId).toList()).products()) {
            firstParty.put(product.moduleId(), product);
        }
        List<Installed> out = new ArrayList<>();
        for (Installed module : modules) {
            ProductDescriptor own = firstParty.get(module.moduleId());
            out.add(module.product() != null || own == null ? module
                : new Installed(module.moduleId(), module.version(), module.active(), own));
        }
        return List.copyOf(out);
    }

    @Override
    public List<ProductDescriptor> products() {
        List<ProductDescriptor> out = new ArrayList<>();
        for (Installed module : modules()) {
            if (module.product() != null) {
                out.add(module.product());
            }
        }
        return List.copyOf(out);
    }
}
