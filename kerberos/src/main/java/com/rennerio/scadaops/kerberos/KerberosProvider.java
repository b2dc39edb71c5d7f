/*
 * Checks a browser's negotiated ticket and turns it into a signed-in person. negotiate stages the
 * keytab secret in a temporary file and accepts the ticket inside a Subject that holds that
 * keytab, in a single round. It then splits the client principal into name and realm, refuses
 * foreign realms and service principals, and builds an Assertion, enriched by a DirectoryLookup
 * when the settings carry a directory. The keytab bytes are zeroed and the file removed after
 * every use, whether the check succeeds or fails. The redirect-style begin and complete calls are
 * refused outright.
 */
package com.rennerio.scadaops.kerberos;

import com.rennerio.scadaops.ldap.DirectoryLookup;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The Kerberos / Windows sign-in kind: the browser negotiates a ticket for the gateway's service principal (SPNEGO), the
 * gateway checks it with the provider's keytab and the ticket's realm against the accepted realms. With a directory attached
 * the username is looked up for display name, e-mail and groups.
 */
final class KerberosProvider implements IdentityProvider {

  /**
   * Mechanism and name-type identifiers used by establish, built once when the class loads; a
   * GSSException here becomes an ExceptionInInitializerError.
   */
  static final Oid KRB5;
  static final Oid SPNEGO;
  static final Oid KRB5_PRINCIPAL;

  static {
    try {
      KRB5 = new Oid("1.2.840.113554.1.2.2");
      SPNEGO = new Oid("1.3.6.1.5.5.2");
      KRB5_PRINCIPAL = new Oid("1.2.840.113554.1.2.2.1");
    } catch (GSSException impossible) {
      throw new ExceptionInInitializerError(impossible);
    }
  }

  /** A ticket beyond this size is malformed input, not a ticket. */
  static final int MAX_TOKEN = 64 * 1024;

  private final KerberosSettings settings;
  private final IdentityProviderType.Host host;

  KerberosProvider(KerberosSettings settings, IdentityProviderType.Host host) {
    this.settings = settings;
    this.host = host;
  }

  /**
   * Lists the keytab secret first, followed by whatever secrets the declared directory needs; the
   * set drops duplicates.
   */
  @Override
  public Set<UUID> secrets() {
    var out = new LinkedHashSet<UUID>();
    out.add(settings.keytabSecretId());
    if (settings.directoryJson() != null) {
      out.addAll(DirectoryLookup.of(settings.directoryJson(), host).secrets());
    }
    return out;
  }

  /**
   * Kerberos signs in without a credential body, through {@link #negotiate}; the body shape of the other kinds does not apply.
   */
  @Override
  public Challenge begin(Invocation invocation, String state) {
    throw new Failure(Failure.Code.UNSUPPORTED, "Kerberos signs in with a negotiated ticket");
  }

  /** The ticket arrives by negotiation, not in a callback, so callback completion does not apply either. */
  @Override
  public Assertion complete(Invocation invocation, Callback callback) {
    throw new Failure(Failure.Code.UNSUPPORTED, "Kerberos signs in with a negotiated ticket");
  }

  /** An accepted ticket: who was checked, and the reply token that completes mutual authentication when there is one. */
  record Accepted(String principal, byte[] reply) {}

  @Override
  public Negotiated negotiate(Invocation invocation, byte[] ticket) {
    // The size check runs before any keytab is read, so an empty, missing or oversized token costs
    // no secret access.
    if (ticket == null || ticket.length == 0 || ticket.length > MAX_TOKEN) {
      throw refused("The browser sent no usable ticket");
    }
    var accepted = accept(ticket);
    var principal = accepted.principal();
    var at = principal.lastIndexOf('@');
    if (at <= 0 || at == principal.length() - 1) {
      throw refused("The ticket names no realm");
    }
    var realm = principal.substring(at + 1);
    // The realm match is exact and case-sensitive against the parsed realms, which parsing
    // requires to be in capitals.
    if (!settings.realms().contains(realm)) {
      throw refused("People of the realm " + realm + " may not sign in with this profile");
    }
    var name = principal.substring(0, at);
    // A service principal (a / in the name part) is not a person signing in.
    if (name.contains("/")) {
      throw refused("A service principal cannot sign in");
    }
    var username = settings.stripRealm() ? name : principal;
    return new Negotiated(assertion(principal, username), accepted.reply());
  }

  /** The person behind a checked ticket: who he is, and which groups. */
  private Assertion assertion(String principal, String username) {
    // The groups every person gets come first, and directory groups are added to them. The full
    // principal is always kept as the "principal" claim.
    var groups = new LinkedHashSet<>(settings.groups());
    var claims = new LinkedHashMap<String, String>();
    claims.put("principal", principal);
    if (settings.directoryJson() == null) {
      return new Assertion(principal, username, null, null, groups, claims);
    }
    // The directory is searched by the bare name and is also given the full principal. Its
    // username, display name and e-mail replace the ticket-derived ones; without a directory,
    // display name and e-mail stay null.
    var found = DirectoryLookup.of(settings.directoryJson(), host).lookup(name(username), principal);
    groups.addAll(found.groups());
    claims.putAll(found.claims());
    return new Assertion(principal, found.username(), found.displayName(), found.email(), groups, claims);
  }

  /** The part that is searched for in the directory: alice, not alice@PLANT.LOCAL. */
  private static String name(String username) {
    var at = username.lastIndexOf('@');
    // When the username has no '@' it comes back unchanged, as it does when stripRealm is on.
    return at > 0 ? username.substring(0, at) : username;
  }

  /**
   * Checks the ticket against the provider's keytab, staged in a temporary file. The keytab file is created with owner-only
   * permissions where the platform supports them and deleted (best-effort) once the check is done.
   */
  private Accepted accept(byte[] ticket) {
    var keytab = keytab();
    Path file = null;
    // file stays null until the temporary file exists, so the cleanup below deletes only a file
    // that was actually created.
    try {
      file = Files.createTempFile("scadaops-", ".keytab");
      try {
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
      } catch (UnsupportedOperationException ownerOnly) {
        // A platform without POSIX permissions relies on the temp directory alone.
      }
      Files.write(file, keytab);
      var service = new KerberosPrincipal(settings.servicePrincipal());
      var subject = new Subject();
      subject.getPrincipals().add(service);
      subject.getPrivateCredentials().add(KeyTab.getInstance(service, file.toFile()));
      // Subject.callAs runs establish with this Subject current, which is where the acceptor finds
      // the keytab key. Any exception from establish arrives wrapped in a CompletionException.
      return Subject.callAs(subject, () -> this.establish(ticket));
    } catch (CompletionException wrapped) {
      if (wrapped.getCause() instanceof Failure failure) {
        throw failure;
      }
      if (wrapped.getCause() instanceof GSSException gss) {
        throw gss(gss);
      }
      throw new Failure(Failure.Code.UNAVAILABLE, "Kerberos: the ticket could not be checked");
    } catch (IOException io) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Kerberos: the keytab could not be staged");
    } finally {
      // The decoded keytab is overwritten on every exit path, including refusals.
      Arrays.fill(keytab, (byte) 0);
      if (file != null) {
        try {
          Files.deleteIfExists(file);
        } catch (IOException ignored) {
          // Best-effort cleanup.
        }
      }
    }
  }

  /** Accepts the ticket inside the staged keytab's login context. */
  private Accepted establish(byte[] ticket) throws GSSException {
    GSSManager manager = GSSManager.getInstance();
    GSSName name = manager.createName(settings.servicePrincipal(), KRB5_PRINCIPAL);
    // The credential is accept-only and offers both SPNEGO and raw Kerberos, so either kind of
    // token the browser sends can be accepted.
    GSSCredential credential =
        manager.createCredential(name, GSSCredential.INDEFINITE_LIFETIME, new Oid[] {SPNEGO, KRB5}, GSSCredential.ACCEPT_ONLY);
    GSSContext context = manager.createContext(credential);
    try {
      // The reply can be null when there is no token to send back; it is passed through unchanged
      // in Accepted.
      var reply = context.acceptSecContext(ticket, 0, ticket.length);
      if (!context.isEstablished()) {
        // The gateway runs a single round; a context that needs more is refused.
        throw refused("The browser's ticket needs another round, which the gateway does not run");
      }
      return new Accepted(context.getSrcName().toString(), reply);
    } finally {
      // The context is disposed even when acceptance throws or the round is refused.
      context.dispose();
    }
  }

  /** The keytab, from the secrets service, where the provider secret holds it as Base64 text. */
  private byte[] keytab() {
    String text;
    try {
      text = host.secret(settings.keytabSecretId());
    } catch (Failure failure) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION, "Kerberos: the keytab secret is not readable: " + failure.getMessage());
    }
    byte[] bytes;
    try {
      // The MIME decoder tolerates line breaks in the stored text, and strip removes surrounding
      // whitespace first.
      bytes = Base64.getMimeDecoder().decode(text.strip());
    } catch (IllegalArgumentException notBase64) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Kerberos: the keytab secret is not Base64");
    }
    // A keytab file starts with the byte 0x05.
    if (bytes.length < 2 || bytes[0] != 0x05) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Kerberos: the keytab secret is not a keytab");
    }
    return bytes;
  }

  @Override
  public void check(Invocation invocation) {
    // The keytab is staged, the service principal must have a key in it, and a declared directory is checked too.
    var keytab = keytab();
    Path file = null;
    try {
      file = Files.createTempFile("scadaops-", ".keytab");
      Files.write(file, keytab);
      var service = new KerberosPrincipal(settings.servicePrincipal());
      var stored = KeyTab.getInstance(service, file.toFile());
      // Fails when the keytab parses but has no key for the configured service principal. This
      // Failure is not caught below, so it reaches the caller after cleanup has run.
      if (stored.getKeys(service).length == 0) {
        throw new Failure(
            Failure.Code.INVALID_CONFIGURATION, "Kerberos: the keytab holds no key for " + settings.servicePrincipal());
      }
    } catch (IOException io) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Kerberos: the keytab could not be staged");
    } finally {
      Arrays.fill(keytab, (byte) 0);
      if (file != null) {
        try {
          Files.deleteIfExists(file);
        } catch (IOException ignored) {
          // Best-effort cleanup.
        }
      }
    }
    // The directory is checked only after the keytab has passed.
    if (settings.directoryJson() != null) {
      DirectoryLookup.of(settings.directoryJson(), host).check(invocation);
    }
  }

  /** A GSS major status is an operator or visitor matter, translated into a domain failure. */
  private static Failure gss(GSSException failure) {
    // Only NO_CRED is treated as a configuration problem; every other major status refuses the
    // visitor and includes the GSS status text.
    return switch (failure.getMajor()) {
      case GSSException.NO_CRED ->
          new Failure(
              Failure.Code.INVALID_CONFIGURATION, "Kerberos: the keytab has no usable key for the service principal");
      default ->
          refused("The ticket is not valid for this gateway (" + failure.getMajorString() + ")");
    };
  }

  /**
   * Every refusal has the PERMISSION_DENIED code and a "Kerberos: " prefix.
   */
  static Failure refused(String message) {
    return new Failure(Failure.Code.PERMISSION_DENIED, "Kerberos: " + message);
  }
}
