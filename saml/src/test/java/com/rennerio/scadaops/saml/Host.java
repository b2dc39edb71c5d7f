package com.rennerio.scadaops.saml;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.IdentityExtensions;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** The kernel's side of the module for the tests: identity registry, profile watch, route registry, a profile's host. */
final class Host {
    static final String CALLBACK = "http://127.0.0.1:8088/api/v1/auth/providers/x/callback";
    IdentityProviderType type;
    RouteContribution route;
    ResourceWatcher profiles;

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
        RouteExtensions routes = new RouteExtensions() {
            @Override public AutoCloseable register(Invocation invocation, RouteContribution contribution) {
                route = contribution;
                return () -> route = null;
            }
            @Override public List<Route> routes(Invocation invocation) {
                return List.of(new Route(SamlModule.MODULE_ID, route.descriptor()));
            }
        };
        ModuleContext context = (ModuleContext) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "find" -> Optional.of(handle(args[1].equals(IdentityExtensions.SERVICE) ? registry : routes));
                    case "watch" -> profiles = (ResourceWatcher) args[1];
                    case "invocation" -> invocation();
                    case "own" -> args[0];
                    default -> null;
                });
        SamlModule module = new SamlModule();
        module.prepare(context);
        module.start();
        profiles.snapshot(List.of());
    }

    private static <T> ServiceHandle<T> handle(T service) {
        return new ServiceHandle<>() {
            @Override public <R> R call(Invocation invocation, java.util.function.Function<T, R> operation) {
                return operation.apply(service);
            }
        };
    }

    static Invocation invocation() {
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(10), () -> false);
    }

    /** Stores an identity provider profile, as the kernel hands a new revision to the watcher. */
    void profile(UUID id, String body) {
        profiles.applied(new ResourceRevision(new ResourceWrite(id, new NamespacedId("com.rennerio.scadaops.identity/provider"),
                1, null, null, body), new Digest("0".repeat(64)), UUID.randomUUID(), Instant.now(), Set.of(), true, false));
    }

    /** A provider made the way the kernel makes one for a stored profile. */
    IdentityProvider provider(IdentityProviderType kind, String settings, Map<UUID, String> secrets) {
        return kind.create(settings, new IdentityProviderType.Host() {
            public UUID profileId() { return UUID.randomUUID(); }
            public String profileName() { return "test"; }
            public String callbackUrl() { return CALLBACK; }
            public Duration timeout() { return Duration.ofSeconds(10); }
            public boolean development() { return true; }
            public String secret(UUID id) { return secrets.get(id); }
        });
    }
}
