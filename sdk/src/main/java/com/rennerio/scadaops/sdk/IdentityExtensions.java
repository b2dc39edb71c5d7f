package com.rennerio.scadaops.sdk;

import java.util.List;

/**
 * The identity module's management service, through which extensions register
 * their identity-provider kinds.
 */
public interface IdentityExtensions {
    /** The service type id, for discovery through {@link ModuleContext#find}. */
    NamespacedId SERVICE = new NamespacedId(
            "com.rennerio.scadaops.identity/provider-extensions");

    /** The capability that lets a caller register its kinds. */
    NamespacedId EXTEND = new NamespacedId(
            "com.rennerio.scadaops/identity.extend");

    /**
     * Register {@code type} with the host, in the caller's name, so a provider
     * profile of that kind can be created and authenticate through the
     * extension.
     *
     * @return a handle that removes the registration when closed
     */
    AutoCloseable register(Invocation invocation, IdentityProviderType type);

    /** The kinds currently registered here. */
    List<IdentityProviderType.Descriptor> kinds(Invocation invocation);
}
