/*
 * Validates a provider profile's JSON and holds the result. parse reads each key, checks the
 * service principal and realms against fixed patterns, defaults the accepted realms to the
 * principal's own realm, and re-renders any directory object so DirectoryLookup can validate it at
 * parse time rather than at sign-in. Errors are normalised into INVALID_CONFIGURATION failures
 * with a "Kerberos" prefix.
 */
package com.rennerio.scadaops.kerberos;

import com.rennerio.scadaops.ldap.DirectoryLookup;
import com.rennerio.scadaops.sdk.Failure;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The parsed settings of a {@code kerberos} provider profile. The service principal names the gateway's own identity
 * ({@code HTTP/<host>@<REALM>}, the host name being what people put in their browser address bar); the keytab holding that
 * principal's key is a secret; the accepted realms constrain which people may sign in (default: the service principal's own
 * realm).
 */
record KerberosSettings(
    String servicePrincipal,
    String serviceRealm,
    UUID keytabSecretId,
    Set<String> realms,
    boolean stripRealm,
    Set<String> groups,
    String directoryJson /* nullable: an LDAP profile body, looked up after the ticket was checked */) {

  // HTTP/<host>@<REALM>, the realm in capitals.
  static final Pattern PRINCIPAL = Pattern.compile("HTTP/[A-Za-z0-9.-]{1,253}@[A-Z0-9.-]{1,255}");
  /**
   * Uses the same realm rule as the realm part of PRINCIPAL, applied to each accepted realm.
   */
  private static final Pattern REALM = Pattern.compile("[A-Z0-9.-]{1,255}");

  /**
   * The required keys and the stripRealm default of true here match what parse enforces and
   * defaults to.
   */
  static final String SCHEMA =
      "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"type\":\"object\",\"additionalProperties\":false,"
          + "\"required\":[\"servicePrincipal\",\"keytabSecretId\"],\"properties\":{"
          + "\"servicePrincipal\":{\"type\":\"string\",\"title\":\"Service principal\",\"description\":\"HTTP/<the host name people use"
          + " for the gateway>@<REALM>, for example HTTP/gateway.plant.local@PLANT.LOCAL\"},"
          + "\"keytabSecretId\":{\"type\":\"string\",\"title\":\"Keytab\",\"x-secret\":true,"
          + "\"description\":\"A secret holding the service principal's keytab, Base64 encoded\"},"
          + "\"realms\":{\"type\":\"array\",\"items\":{\"type\":\"string\"},\"title\":\"Accepted realms\",\"description\":\"Realms whose people"
          + " may sign in; default: the service principal's realm\"},"
          + "\"stripRealm\":{\"type\":\"boolean\",\"default\":true,\"title\":\"Username without the realm\",\"description\":\"alice@PLANT.LOCAL"
          + " becomes alice\"},"
          + "\"groups\":{\"type\":\"array\",\"items\":{\"type\":\"string\"},\"title\":\"Groups for everyone\",\"description\":\"Group names every"
          + " person who signs in this way has, for role mapping\"},"
          + "\"directory\":{\"type\":\"object\",\"title\":\"Directory for groups\",\"description\":\"The settings of an LDAP / Active Directory"
          + " profile with a service account: the person is looked up by username for display name, e-mail and groups\"}}}";

  /**
   * Replaces both sets with unmodifiable copies, so the record cannot be changed through the sets
   * it was built with; a null element is rejected.
   */
  KerberosSettings {
    realms = Set.copyOf(realms);
    groups = Set.copyOf(groups);
  }

  static KerberosSettings parse(String json, boolean development) {
    try {
      // A null or blank body is parsed as an empty object, so it fails on the missing
      // servicePrincipal rather than on the JSON itself.
      var o = Json.Obj.parse("settings", json != null && !json.isBlank() ? json : "{}");
      var principal = o.required("servicePrincipal", 512);
      if (!PRINCIPAL.matcher(principal).matches()) {
        throw o.bad("servicePrincipal", "must be HTTP/<host>@<REALM> with the realm in capitals");
      }
      var serviceRealm = principal.substring(principal.indexOf('@') + 1);
      var keytab = o.uuid("keytabSecretId");
      if (keytab == null) {
        throw o.bad("keytabSecretId", "is required");
      }
      var realms = new LinkedHashSet<String>();
      // Without a realms key, the only accepted realm is the service principal's own.
      for (var realm : o.strings("realms", List.of(serviceRealm), 16, 255)) {
        if (!REALM.matcher(realm).matches()) {
          throw o.bad("realms", "entries are realm names in capitals");
        }
        realms.add(realm);
      }
      var stripRealm = o.bool("stripRealm", true);
      var groups = new LinkedHashSet<>(o.strings("groups", List.of(), 32, 256));
      String directory = null;
      var raw = o.raw("directory");
      if (raw != null) {
        // The raw value must be a parsed JSON object; it is re-rendered to text because
        // DirectoryLookup takes JSON text.
        if (!(raw instanceof Map<?, ?>)) {
          throw o.bad("directory", "must be an object (the settings of an LDAP profile)");
        }
        directory = Json.render(raw);
        DirectoryLookup.validate(directory, development);
      }
      // Called last, after every known key has been read.
      o.done();
      return new KerberosSettings(principal, serviceRealm, keytab, realms, stripRealm, groups, directory);
    } catch (IllegalArgumentException invalid) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Kerberos: " + invalid.getMessage());
    } catch (Failure failure) {
      // A configuration failure whose message has no "Kerberos" prefix is relabelled as a
      // directory problem. Failures with other codes, or that already carry the prefix, pass
      // through unchanged.
      if (failure.code() == Failure.Code.INVALID_CONFIGURATION && !failure.getMessage().startsWith("Kerberos")) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Kerberos directory: " + failure.getMessage());
      }
      throw failure;
    }
  }
}
