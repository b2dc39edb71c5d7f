/*
 * Describes the Kerberos sign-in kind to the gateway and builds a provider from a profile's
 * settings. It declares the NEGOTIATE flow, so sign-in goes through the provider's negotiate call,
 * and it publishes KerberosSettings.SCHEMA as the form for those settings.
 */
package com.rennerio.scadaops.kerberos;

import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;

/**
 * The {@code com.rennerio.scadaops/kerberos} sign-in kind: users already signed in to the domain on their machine sign in
 * without typing a password — the browser negotiates a Kerberos ticket for the gateway, the gateway checks it with its keytab and
 * the ticket's realm against the provider's accepted realms. A declared directory (an LDAP profile's settings) looks the person
 * up afterwards for display name, e-mail and groups.
 */
public final class KerberosProviderType implements IdentityProviderType {

  public static final String KIND = "com.rennerio.scadaops/kerberos";

  /**
   * Built once and returned by every descriptor call.
   */
  static final Descriptor DESCRIPTOR =
      new Descriptor(
          KIND,
          "Kerberos (Windows sign-in)",
          "People already signed in to the domain on their computer sign in without typing a password: the browser sends a Kerberos"
              + " ticket for the gateway (SPNEGO), the gateway checks it with its keytab and can look the person up in the directory for"
              + " groups",
          KerberosSettings.SCHEMA);

  @Override
  public Descriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public Flow flow() {
    return Flow.NEGOTIATE;
  }

  @Override
  public IdentityProvider create(String settingsJson, Host host) {
    // Settings are parsed afresh for each create. The host's development flag reaches directory
    // validation, and invalid settings throw a Failure before any provider exists.
    return new KerberosProvider(KerberosSettings.parse(settingsJson, host.development()), host);
  }
}
