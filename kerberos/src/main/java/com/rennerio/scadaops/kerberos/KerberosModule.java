/*
 * Makes the Kerberos sign-in kind available on the gateway, in two calls that must run in order:
 * prepare keeps the context, and start uses it to find the identity provider registry and register
 * the one KerberosProviderType this module holds. If the registry is missing or registration
 * fails, start logs a warning and returns normally, so the gateway runs on without this sign-in
 * kind.
 */
package com.rennerio.scadaops.kerberos;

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
 * Registers the {@code com.rennerio.scadaops/kerberos} sign-in kind with the gateway's identity provider registry. The
 * browser sends a negotiated Kerberos ticket (SPNEGO), and the gateway checks it with the provider's keytab.
 */
public final class KerberosModule implements GatewayModule {

  private static final System.Logger LOG = System.getLogger(KerberosModule.class.getName());

  private final KerberosProviderType type = new KerberosProviderType();
  private ModuleContext context;

  @Override
  public void prepare(ModuleContext context) {
    this.context = context;
  }

  @Override
  public void start() {
    // start depends on prepare having run first, since the registry is looked up through the
    // stored context.
    if (context == null) {
      throw new IllegalStateException("Module not prepared");
    }
    Optional<ServiceHandle<IdentityExtensions>> host =
        context.find(Identities.FAMILY, IdentityExtensions.SERVICE, IdentityExtensions.class);
    if (host.isEmpty()) {
      LOG.log(
          System.Logger.Level.WARNING,
          "The gateway offers no identity provider registry: Kerberos sign-in is unavailable");
      return;
    }
    Invocation invocation = context.invocation(Duration.ofSeconds(10));
    try {
      // The value that register returns is handed to context.own. A Failure from the call ends
      // only in the warning below and is not rethrown.
      context.own(host.get().call(invocation, ix -> ix.register(invocation, type)));
      LOG.log(System.Logger.Level.INFO, "Kerberos (SPNEGO) sign-in kind registered");
    } catch (Failure failure) {
      LOG.log(System.Logger.Level.WARNING, "Kerberos sign-in kind not registered: " + failure.getMessage());
    }
  }

  /**
   * Returns the same instance that start registers.
   */
  KerberosProviderType type() {
    return type;
  }
}
