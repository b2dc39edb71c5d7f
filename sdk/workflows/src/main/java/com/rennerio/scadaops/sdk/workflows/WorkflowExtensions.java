/*
 * Lets a caller add step types to the host. register returns a handle whose close removes the type
 * again. kinds lists the descriptors registered at the moment of the call, so a type whose handle
 * was closed drops out of later lists.
 */
package com.rennerio.scadaops.sdk.workflows;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;

/**
 * Registers step types with the host, at {@link #SERVICE}.
 */
public interface WorkflowExtensions {

    /**
     * This is the address the extension service is reached at, kept separate from the EXTEND
     * capability id.
     */
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.workflows/extensions");

    /** The capability for registering step types. */
    NamespacedId EXTEND = new NamespacedId("com.rennerio.scadaops/workflows.extend");

    /**
     * Register the type. Closing the handle unregisters it.
     */
    AutoCloseable register(Invocation invocation, StepType type);

    /** The kinds currently registered. */
    List<StepType.Descriptor> kinds(Invocation invocation);
}
