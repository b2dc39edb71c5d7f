/*
 * Runs the module lifecycle for the OpenID Connect sign-in kind. prepare keeps the module context, and
 * start, which must come after it, finds the gateway's identity extension registry and registers
 * one OidcProviderType instance there. A missing registry or a refused registration is logged as a
 * warning and never stops the module from starting, so the gateway runs on without OpenID Connect sign-in.
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.IdentityExtensions;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.time.Duration;
import java.util.Optional;

/**
 * OpenID Connect sign-ins: registers the {@code oidc} kind with the
 * gateway's identity provider registry.
 */
public final class OidcModule implements GatewayModule {

    private static final System.Logger LOG = System.getLogger(OidcModule.class.getName());

    private final OidcProviderType type = new OidcProviderType();
    /**
     * Set by prepare; start throws IllegalStateException while it is still null.
     */
    private ModuleContext context;

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
    }

    @Override
    public void start() {
        if (context == null) {
            throw new IllegalStateException("Module not prepared");
        }
        Optional<ServiceHandle<IdentityExtensions>> host =
                context.find(Identities.FAMILY, IdentityExtensions.SERVICE, IdentityExtensions.class);
        if (host.isEmpty()) {
            LOG.log(System.Logger.Level.WARNING,
                    "The gateway offers no identity provider registry: OpenID Connect sign-in is unavailable");
            return;
        }
        // The registration call gets ten seconds under this invocation.
        Invocation invocation = context.invocation(Duration.ofSeconds(10));
        try {
            // The registration handle returned by the registry is handed to the context to own.
            context.own(host.get().call(invocation, registry -> registry.register(invocation, type)));
            LOG.log(System.Logger.Level.INFO, "OpenID Connect sign-in kind registered");
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING, "OpenID Connect sign-in kind not registered: " + failure.getMessage());
        }
    }

    /** The registered kind. */
    OidcProviderType type() {
        // Returns the same instance that start registers.
        return type;
    }
}
