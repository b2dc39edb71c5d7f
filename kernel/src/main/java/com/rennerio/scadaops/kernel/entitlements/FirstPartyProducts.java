/*
 * Lists the first-party protected products whose module is currently installed; only the reports
 * product exists, and its run capability carries REFUSE_NEW.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * First-party protected products, listed when their module is installed.
 *
 * <p>Reports is protected with {@code refuse-new}.</p>
 */
public final class FirstPartyProducts implements ProductSource {

    public static final String REPORTS = "com.rennerio.scadaops.reports";
    /**
     * A capability id is the module id followed by a slash and the capability name.
     */
    public static final String REPORTS_RUN = REPORTS + "/run";

    public static final ProductDescriptor REPORTS_PRODUCT = new ProductDescriptor(
        REPORTS, REPORTS, "standard",
        Map.of(REPORTS_RUN, RestrictedBehavior.REFUSE_NEW));

    private final Supplier<Collection<String>> installed;

    public FirstPartyProducts(Supplier<Collection<String>> installed) {
        this.installed = Objects.requireNonNull(installed);
    }

    @Override
    public List<ProductDescriptor> products() {
        // The installed modules are read on every call, so installing or removing reports changes
        // the next result; the supplier must not return null.
        var modules = installed.get();
        var out = new ArrayList<ProductDescriptor>();
        if (modules.contains(REPORTS)) {
            out.add(REPORTS_PRODUCT);
        }
        return List.copyOf(out);
    }
}
