/*
 * Stands in for the kernel around the LDAP module. A proxy ModuleContext answers find with a
 * handle to a one-slot identity extension registry, and the module, once prepared and started,
 * registers its provider type there. provider then builds a provider from settings JSON through
 * that type, using a fixed profile host that supplies the development flag and secret lookup.
 */
package com.rennerio.scadaops.ldap;

import com.rennerio.scadaops.sdk.IdentityExtensions;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The kernel's side of the module for the tests: its identity extension registry and a profile's host. */
final class Host {
    /**
     * Set by register and cleared by the handle that register returns; kinds reads it without a
     * null check.
     */
    IdentityProviderType type;

    Host() {
        IdentityExtensions registry = new IdentityExtensions() {
            @Override public AutoCloseable register(Invocation invocation, IdentityProviderType t) {
                type = t;
                return () -> type = null;
            }
            @Override public List<IdentityProviderType.Descriptor> kinds(Invocation invocation) {
                return List.of(type.descriptor());
            }
        };
        ModuleContext context = (ModuleContext) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "find" -> Optional.of(new ServiceHandle<IdentityExtensions>() {
                        @Override public <R> R call(Invocation invocation,
                                java.util.function.Function<IdentityExtensions, R> operation) {
                            // The operation runs directly against the registry; the invocation
                            // argument is not used.
                            return operation.apply(registry);
                        }
                    });
                    case "invocation" -> invocation();
                    case "own" -> args[0];
                    default -> null;
                });
        LdapModule module = new LdapModule();
        // Prepared and then started here, so the tests can read type right after building a Host.
        module.prepare(context);
        module.start();
    }

    static Invocation invocation() {
        // Each invocation has fresh ids, ends ten seconds from now, and its supplier always
        // answers false.
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(10), () -> false);
    }

    /** A provider made the way the kernel makes one for a stored profile. */
    IdentityProvider provider(String settings, boolean development, Map<UUID, String> secrets) {
        // Each provider gets a new random profile id, and secret returns null for any id missing
        // from the map.
        return type.create(settings, new IdentityProviderType.Host() {
            public UUID profileId() { return UUID.randomUUID(); }
            public String profileName() { return "test"; }
            public String callbackUrl() { return "http://127.0.0.1:8088/api/v1/auth/providers/x/callback"; }
            public Duration timeout() { return Duration.ofSeconds(10); }
            public boolean development() { return development; }
            public String secret(UUID id) { return secrets.get(id); }
        });
    }
}
