/*
 * Single-method authorization hook: being void, an implementation approves by returning normally
 * and refuses by throwing.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.UUID;

/**
 * RBAC decision point: decides whether an invocation may perform an action.
 */
@FunctionalInterface
public interface AccessPolicy {

    void authorize(Invocation invocation, String action, NamespacedId permission, UUID resourceId);
}
