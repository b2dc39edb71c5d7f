/*
 * Fetches resource statuses from whichever provider serves a type, and merges a provider's answer
 * into a delivery status. of resolves the provider key and asks for ids in chunks of 1024. It
 * keeps only statuses for ids it asked about, and the first status for each id wins. A permission
 * failure propagates; any other failure stops the loop and returns the statuses gathered so far.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Best-effort consumption of resource status providers. A missing provider
 * yields nothing, and a failing provider yields only the statuses already
 * received.
 */
public final class RuntimeStatuses {

    private static final System.Logger LOG = System.getLogger(RuntimeStatuses.class.getName());

    private RuntimeStatuses() {
    }

    /** Resources asked for per provider call. */
    private static final int CHUNK = 1024;

    /** Status for the listed resources, where the provider answers.
     *  @throws Failure {@code PERMISSION_DENIED} when the provider may not be used */
    public static Map<UUID, ResourceStatus> of(
            ModuleServices services, Invocation invocation, NamespacedId typeId, List<UUID> ids) {
        // With no ids, the provider is never looked up or called.
        if (ids.isEmpty()) {
            return Map.of();
        }
        var key = services.key(ResourceStatusProvider.FAMILY, typeId, ResourceStatusProvider.class);
        if (key.isEmpty()) {
            return Map.of();
        }
        var result = new LinkedHashMap<UUID, ResourceStatus>();
        // For example, 2500 ids make three calls: indexes 0–1023, 1024–2047 and 2048–2499.
        for (int from = 0; from < ids.size(); from += CHUNK) {
            // Copies the slice so the provider gets an immutable list that does not depend on the
            // caller's list.
            var chunk = List.copyOf(ids.subList(from, Math.min(ids.size(), from + CHUNK)));
            var asked = Set.copyOf(chunk);
            final List<ResourceStatus> statuses;
            try {
                statuses = services.call(invocation, key.get(), provider -> provider.status(invocation, chunk));
            } catch (Failure ex) {
                if (ex.code() == Failure.Code.PERMISSION_DENIED) {
                    throw ex;
                }
                // Any other failure: the result already holds the chunks that arrived.
                LOG.log(System.Logger.Level.DEBUG, "Resource status unavailable: " + ex.code(), ex);
                return result;
            }
            if (statuses != null) {
                for (var status : statuses) {
                    // Drops null entries and statuses for ids that were not in this chunk.
                    if (status != null && asked.contains(status.resourceId())) {
                        // If the provider repeats an id, the first status for it is kept.
                        result.putIfAbsent(status.resourceId(), status);
                    }
                }
            }
        }
        return result;
    }

    /** Merges a delivery status with a provider answer: a failed or pending
     *  delivery keeps its state; otherwise the provider's view wins. Metrics
     *  always come from the provider. */
    public static ResourceAdministration.Status merge(ResourceAdministration.Status delivery, ResourceStatus status) {
        // With no provider answer, the delivery status is returned unchanged.
        if (status == null) {
            return delivery;
        }
        // A FAILED or PENDING delivery keeps its own state, message and since; only the metrics
        // come from the provider.
        if (delivery.state().equals("FAILED") || delivery.state().equals("PENDING")) {
            return new ResourceAdministration.Status(delivery.state(), delivery.message(), delivery.since(),
                    status.metrics());
        }
        return new ResourceAdministration.Status(status.state().name(), status.message(),
                status.since(), status.metrics());
    }
}
