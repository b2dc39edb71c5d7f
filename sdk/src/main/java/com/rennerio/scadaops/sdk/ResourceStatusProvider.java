package com.rennerio.scadaops.sdk;

import java.util.List;
import java.util.UUID;

/** A service reporting the current status of resources. */
public interface ResourceStatusProvider {

    /** The service family this service is discovered under. */
    NamespacedId FAMILY =
            new NamespacedId("com.rennerio.scadaops/resource-status");

    /** Most ids accepted in one call. */
    int MAX_IDS = 1024;

    /** The current status of the named resources. */
    List<ResourceStatus> status(Invocation invocation, List<UUID> resourceIds);
}
