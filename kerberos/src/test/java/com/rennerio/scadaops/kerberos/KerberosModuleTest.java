/*
 * Runs Negotiate sign-in end to end. Apache Kerby's KDC, in realm PLANT.LOCAL on a free TCP port,
 * holds a service principal and a user principal, and both keys are exported to keytabs. The
 * service keytab, in base64, becomes a secret that the provider settings name by id. An UnboundID
 * in-memory LDAP directory, loaded from LDIF, supplies the directory lookup. token() logs in as
 * alice from her keytab and builds the SPNEGO token that each test hands to a provider made
 * through Host.
 */
package com.rennerio.scadaops.kerberos;

import com.rennerio.scadaops.sdk.Failure;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Negotiate sign-in through the registered kind, with Apache Kerby's KDC in the JVM issuing the tickets. */
class KerberosModuleTest {
    /**
     * Shared by the whole class: the KDC writes krb5.conf and the keytabs here.
     */
    @TempDir static Path dir;
    static SimpleKdcServer kdc;
    static InMemoryDirectoryServer directory;
    static String keytab;
    /**
     * Random ids that key the secrets map; the settings JSON refers to the keytab and the bind
     * password only by these ids.
     */
    static final UUID KEYTAB = UUID.randomUUID();
    static final UUID BIND = UUID.randomUUID();
    /**
     * JUnit makes a new test instance per test method, so each test gets its own module and
     * registry.
     */
    final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm("PLANT.LOCAL");
        kdc.setKdcHost("localhost");
        // TCP only, on a port found free by a socket that is closed before the KDC binds it.
        kdc.setAllowUdp(false);
        try (var free = new java.net.ServerSocket(0)) {
            kdc.setKdcTcpPort(free.getLocalPort());
        }
        kdc.init();
        kdc.start();
        // Points the JDK's Kerberos at the krb5.conf the KDC wrote in its work directory; this
        // must happen before any login or GSS call.
        System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
        kdc.createPrincipal("HTTP/localhost@PLANT.LOCAL", "service-pass");
        kdc.createPrincipal("alice@PLANT.LOCAL", "alice-pass");
        File service = dir.resolve("http.keytab").toFile();
        kdc.exportPrincipal("HTTP/localhost@PLANT.LOCAL", service);
        // Alice's keytab lets the client log in without a password prompt.
        kdc.exportPrincipal("alice@PLANT.LOCAL", dir.resolve("alice.keytab").toFile());
        // The service keytab holds only the HTTP/localhost key.
        keytab = Base64.getEncoder().encodeToString(Files.readAllBytes(service.toPath()));

        var config = new InMemoryDirectoryServerConfig("dc=plant,dc=local");
        // A null schema turns off schema checking, so the LDIF entries need no schema definitions.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap"));
        directory = new InMemoryDirectoryServer(config);
        // The path is resolved against the directory the tests run in.
        directory.importFromLDIF(true, "../stubs/ldap/plant.ldif");
        directory.startListening();
    }

    @AfterAll
    static void stop() throws Exception {
        directory.shutDown(true);
        kdc.stop();
    }

    /** The SPNEGO token a browser of alice's sends for HTTP/localhost. */
    static byte[] token() throws Exception {
        // An inline JAAS setup: Krb5LoginModule reads alice's keytab and never prompts, so no
        // callback handler is needed. storeKey keeps her keys in the Subject.
        var login = new LoginContext("client", new Subject(), null, new Configuration() {
            @Override public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("useKeyTab", "true",
                        "keyTab", dir.resolve("alice.keytab").toString(), "principal", "alice@PLANT.LOCAL",
                        "doNotPrompt", "true", "storeKey", "true"))};
            }
        });
        login.login();
        // Runs the GSS calls as alice, so the context uses the credentials her login put in the
        // Subject.
        return Subject.callAs(login.getSubject(), () -> {
            GSSManager manager = GSSManager.getInstance();
            // The host-based name HTTP@localhost resolves to the HTTP/localhost principal.
            // Starting the context with empty input returns the first token a client would send.
            GSSContext context = manager.createContext(manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
                    KerberosProvider.SPNEGO, null, GSSContext.DEFAULT_LIFETIME);
            return context.initSecContext(new byte[0], 0, 0);
        });
    }

    /**
     * The extra text goes inside the JSON object, so it must be empty or begin with a comma.
     */
    String settings(String extra) {
        return "{\"servicePrincipal\":\"HTTP/localhost@PLANT.LOCAL\",\"keytabSecretId\":\"" + KEYTAB + "\"" + extra + "}";
    }

    Map<UUID, String> secrets() {
        return Map.of(KEYTAB, keytab, BIND, "svc-pass");
    }

    @Test
    void negotiateWithDirectoryLookup() throws Exception {
        assertEquals(KerberosProviderType.KIND, host.type.descriptor().kind());
        String ldap = ",\"groups\":[\"domain-users\"],\"directory\":{\"url\":\"ldap://127.0.0.1:"
                + directory.getListenPort() + "\",\"allowPlaintext\":true,\"baseDn\":\"dc=plant,dc=local\","
                + "\"bindDn\":\"uid=svc,ou=people,dc=plant,dc=local\",\"bindPasswordSecretId\":\"" + BIND + "\"}";
        var negotiated = host.provider(settings(ldap), true, secrets()).negotiate(Host.invocation(), token());
        var assertion = negotiated.assertion();
        assertEquals("alice@PLANT.LOCAL", assertion.subject());
        assertEquals("alice", assertion.username());
        assertEquals("alice@plant.local", assertion.email());
        // The configured group domain-users is merged with operators, which the directory lookup
        // must supply for alice.
        assertEquals(Set.of("domain-users", "operators"), assertion.groups());
        assertEquals("alice@PLANT.LOCAL", assertion.claims().get("principal"));
    }

    @Test
    void refusals() throws Exception {
        // Only OFFICE.LOCAL is allowed, so alice's PLANT.LOCAL ticket is refused.
        var foreign = assertThrows(Failure.class, () -> host.provider(settings(",\"realms\":[\"OFFICE.LOCAL\"]"), false,
                secrets()).negotiate(Host.invocation(), token()));
        assertEquals(Failure.Code.PERMISSION_DENIED, foreign.code());
        // Bytes that are not a token are refused with the same PERMISSION_DENIED code as a foreign
        // realm.
        var garbage = assertThrows(Failure.class, () -> host.provider(settings(""), false, secrets())
                .negotiate(Host.invocation(), "not a ticket".getBytes()));
        assertEquals(Failure.Code.PERMISSION_DENIED, garbage.code());
    }

    @Test
    void providerTestNeedsTheServiceKey() {
        host.provider(settings(""), false, secrets()).check(Host.invocation());
        // The keytab holds no key for HTTP/gateway, so check fails as a configuration error.
        var other = assertThrows(Failure.class, () -> host.provider(
                settings("").replace("HTTP/localhost", "HTTP/gateway"), false, secrets()).check(Host.invocation()));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, other.code());
    }
}
