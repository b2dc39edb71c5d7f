/*
 * Lets a module report the health of its background services. A contributor is found through key,
 * built from the module's own id, and services is called with an Invocation to get the current
 * list.
 */
package com.rennerio.scadaops.sdk.health;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceKey;

import java.util.List;

/**
 * A module's account of its own background services.
 */
public interface ServiceHealthContributor {

    NamespacedId CONTRIBUTE = new NamespacedId("com.rennerio.scadaops/health.contribute");

    /** The id form, per service and per budget. */
    String LOCAL_ID = "[a-z0-9][a-z0-9._-]{0,63}";

    /** Shape bounds for what a module reports. */
    int MAX_SERVICES = 32;
    int MAX_BUDGETS = 8;
    int MAX_LABEL = 128;
    int MAX_REASON = 512;

    /**
     * For module id "mod" the key's id is "mod/service-health"; every key shares CONTRIBUTE.
     */
    static ServiceKey<ServiceHealthContributor> key(String moduleId) {
        return new ServiceKey<>(new NamespacedId(moduleId + "/service-health"),
                ServiceHealthContributor.class, CONTRIBUTE);
    }

    List<ContributedService> services(Invocation invocation);
}
