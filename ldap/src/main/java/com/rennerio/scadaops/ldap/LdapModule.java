/*
 * Runs the module lifecycle for the LDAP sign-in kind. prepare keeps the module context, and
 * start, which must come after it, finds the gateway's identity extension registry and registers
 * one LdapProviderType instance there. A missing registry or a refused registration is logged as a
 * warning and never stops the module from starting, so the gateway runs on without LDAP sign-in.
 */
package com.rennerio.scadaops.ldap;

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
 * LDAP / Active Directory sign-ins: registers the {@code ldap} kind with the
 * gateway's identity provider registry.
 */
public final class LdapModule implements GatewayModule {

    private static final System.Logger LOG = System.getLogger(LdapModule.class.getName());

    private final LdapProviderType type = new LdapProviderType();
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
                    "The gateway offers no identity provider registry: LDAP sign-in is unavailable");
            return;
        }
        // The registration call gets ten seconds under this invocation.
        Invocation invocation = context.invocation(Duration.ofSeconds(10));
        try {
            // The registration handle returned by the registry is handed to the context to own.
            context.own(host.get().call(invocation, registry -> registry.register(invocation, type)));
            LOG.log(System.Logger.Level.INFO, "LDAP / Active Directory sign-in kind registered");
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING, "LDAP sign-in kind not registered: " + failure.getMessage());
        }
    }

    /** The registered kind. */
    LdapProviderType type() {
        // Returns the same instance that start registers.
        return type;
    }
}
