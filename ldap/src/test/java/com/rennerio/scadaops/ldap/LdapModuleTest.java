/*
 * Exercises the LDAP identity provider against UnboundID's in-memory directory. The directory is
 * loaded from an LDIF file and listens both for LDAPS and for plain LDAP that supports STARTTLS.
 * Before all tests, keytool makes a self-signed key pair whose certificate becomes PEM text, which
 * the settings pin as the trusted certificate. Each test builds a provider through Host from JSON
 * settings and checks sign-in, group search, the provider check or the transport rules.
 */
package com.rennerio.scadaops.ldap;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LDAP sign-in through the registered kind, against UnboundID's in-memory directory (stubs/ldap/plant.ldif). */
class LdapModuleTest {
    static InMemoryDirectoryServer server;
    static String pem;
    static final UUID SECRET = UUID.randomUUID();
    /**
     * The settings name the bind password by this secret id, and Host resolves it from this map.
     */
    static final Map<UUID, String> SECRETS = Map.of(SECRET, "svc-pass");
    final Host host = new Host();

    @BeforeAll
    static void directory() throws Exception {
        // The empty temp file is deleted so that keytool creates the keystore itself instead of
        // trying to read an empty file.
        File keys = File.createTempFile("ldap", ".p12");
        keys.delete();
        keys.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ldap",
                "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-keystore", keys.getPath(), "-storepass", "changeit").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        var certificate = store.getCertificate(store.aliases().nextElement());
        // The certificate's DER bytes in MIME base64, which wraps lines, go between PEM markers so
        // CertificateFactory can read the text back.
        pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        SSLUtil tls = new SSLUtil(new KeyStoreKeyManager(keys, "changeit".toCharArray(), "PKCS12", null),
                new TrustAllTrustManager());
        var config = new InMemoryDirectoryServerConfig("dc=plant,dc=local");
        // Schema checking is turned off, so the LDIF entries load whatever object classes they
        // use.
        config.setSchema(null);
        // Both listeners take a free port; the plain one is given a socket factory so it can take
        // STARTTLS.
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0, tls.createSSLServerSocketFactory(), null),
                InMemoryListenerConfig.createLDAPConfig("ldap", null, 0, tls.createSSLSocketFactory()));
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, "../stubs/ldap/plant.ldif");
        server.startListening();
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    /**
     * extra is spliced in before the closing brace, so it must be empty or start with a comma.
     */
    String settings(String url, String extra) {
        return "{\"url\":\"" + url + "\",\"baseDn\":\"dc=plant,dc=local\",\"bindDn\":\"uid=svc,ou=people,dc=plant,dc=local\","
                + "\"bindPasswordSecretId\":\"" + SECRET + "\",\"trustedCertificatePem\":" + Json.quote(pem) + extra + "}";
    }

    String ldaps() {
        return "ldaps://localhost:" + server.getListenPort("ldaps");
    }

    @Test
    void passwordSignInOverLdapsWithPinnedCertificate() {
        assertEquals(LdapProviderType.KIND, host.type.descriptor().kind());
        IdentityProvider provider = host.provider(settings(ldaps(), ""), false, SECRETS);
        var assertion = provider.authenticate(Host.invocation(), "alice", "alice-pass".toCharArray());
        assertEquals("alice", assertion.username());
        assertEquals("Alice Operator", assertion.displayName());
        assertEquals("alice@plant.local", assertion.email());
        assertEquals(Set.of("operators"), assertion.groups());
        assertEquals("uid=alice,ou=people,dc=plant,dc=local", assertion.claims().get("dn"));
        // The subject must parse as a UUID; fromString throws otherwise, which fails the test.
        UUID.fromString(assertion.subject());
        var wrong = assertThrows(Failure.class,
                () -> provider.authenticate(Host.invocation(), "alice", "bob-pass".toCharArray()));
        assertEquals(Failure.Code.PERMISSION_DENIED, wrong.code());
    }

    @Test
    void startTlsWithGroupSearch() {
        String url = "ldap://localhost:" + server.getListenPort("ldap");
        IdentityProvider provider = host.provider(settings(url,
                ",\"startTls\":true,\"groups\":\"SEARCH\",\"groupBaseDn\":\"ou=groups,dc=plant,dc=local\""), false, SECRETS);
        var assertion = provider.authenticate(Host.invocation(), "bob", "bob-pass".toCharArray());
        assertEquals(Set.of("operators", "engineers"), assertion.groups());
    }

    @Test
    void providerTestReadsTheBaseDn() {
        host.provider(settings(ldaps(), ""), false, SECRETS).check(Host.invocation());
        // The replace changes only baseDn, the one value that is exactly the quoted
        // dc=plant,dc=local; bindDn holds it only as a suffix, so that value stays.
        var missing = assertThrows(Failure.class, () -> host.provider(
                settings(ldaps(), "").replace("\"dc=plant,dc=local\"", "\"dc=elsewhere,dc=local\""), false, SECRETS)
                .check(Host.invocation()));
        // An unknown base DN gives UNAVAILABLE, while a wrong service password below gives
        // INVALID_CONFIGURATION.
        assertEquals(Failure.Code.UNAVAILABLE, missing.code());
        var badService = assertThrows(Failure.class, () -> host.provider(settings(ldaps(), ""), false,
                Map.of(SECRET, "guess")).check(Host.invocation()));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, badService.code());
    }

    @Test
    void transportRules() {
        // Without the pinned certificate the self-signed server is not trusted.
        String unpinned = settings(ldaps(), "").replaceAll(",\"trustedCertificatePem\":\"[^\"]*\"", "");
        var untrusted = assertThrows(Failure.class, () -> host.provider(unpinned, false, SECRETS)
                .authenticate(Host.invocation(), "alice", "alice-pass".toCharArray()));
        assertEquals(Failure.Code.UNAVAILABLE, untrusted.code());
        // Plain ldap:// only with allowPlaintext on a development gateway.
        String plain = settings("ldap://localhost:" + server.getListenPort("ldap"), ",\"allowPlaintext\":true");
        // The refusal comes when the provider is created, before any connection.
        var refused = assertThrows(Failure.class, () -> host.provider(plain, false, SECRETS));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, refused.code());
        // The same plaintext settings are accepted when the gateway is in development.
        assertTrue(host.provider(plain, true, SECRETS)
                .authenticate(Host.invocation(), "alice", "alice-pass".toCharArray()).groups().contains("operators"));
    }
}
