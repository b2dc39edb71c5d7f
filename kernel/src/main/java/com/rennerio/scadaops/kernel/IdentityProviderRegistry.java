/*
 * Keeps a concurrent map from sign-in kind to IdentityProviderType. register validates the type's
 * descriptor, enforces first-party ownership, inserts the kind atomically and returns a handle
 * whose close removes it again; both steps notify the single onChange listener. catalog and kinds
 * read a sorted snapshot, and type serves per-kind lookups such as
 * IdentityProviderConfig.Type.validate.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.IdentityExtensions;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kernel's catalog of sign-in kinds. Modules register kinds into it; extensions read the
 * catalog through their Invocation, and the setup page reads it directly.
 *
 * A kind under com.rennerio.scadaops/ may be registered only by its owning module's service
 * identity. Each kind is registered at most once until its registration is closed.
 */
public final class IdentityProviderRegistry implements IdentityExtensions {

    /** The registry's own service point, for callers that resolve this authority type-safely. */
    public static final ServiceKey<IdentityExtensions> KEY =
            new ServiceKey<>(IdentityExtensions.SERVICE, IdentityExtensions.class,
                    IdentityExtensions.EXTEND);

    public static final ExtensionDescriptor DESCRIPTOR = new ExtensionDescriptor(
            IdentityExtensions.SERVICE, Identities.FAMILY, "1.0",
            CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)),
            Set.of(IdentityExtensions.EXTEND));

    /** First-party namespace, reserved for the owning modules. */
    static final String FIRST_PARTY = "com.rennerio.scadaops/";

    private static final System.Logger LOG = System.getLogger(
            IdentityProviderRegistry.class.getName());

    private final Map<String, IdentityProviderType> types = new ConcurrentHashMap<>();
    /**
     * One listener at a time: onChange replaces it rather than adding one, and volatile makes the
     * new listener visible to registering threads.
     */
    private volatile Runnable onChange = () -> {};

    void onChange(Runnable listener) {
        this.onChange = listener;
    }

    @Override
    public AutoCloseable register(Invocation invocation, IdentityProviderType type) {
        if (type == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Provider type required");
        }
        IdentityProviderType.Descriptor descriptor;
        try {
            // A descriptor() that throws or returns null becomes a configuration error carrying
            // the original message.
            descriptor = Objects.requireNonNull(type.descriptor(), "descriptor");
        } catch (RuntimeException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Provider descriptor: " + failure.getMessage());
        }
        var kind = descriptor.kind();
        if (kind.startsWith(FIRST_PARTY)) {
            // The owner comes from the kind: "com.rennerio.scadaops/sso" maps to module
            // "com.rennerio.scadaops.sso", whose service identity must be the caller; a null
            // invocation is refused for these kinds only.
            var owner = "com.rennerio.scadaops." + kind.substring(FIRST_PARTY.length());
            if (invocation == null || !HostPrincipals.moduleId(owner).equals(invocation.actorId())) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                        "The kind " + kind + " may only be registered by the module " + owner);
            }
        }
        // putIfAbsent makes the uniqueness check and the insert one atomic step, so of two
        // concurrent registrations of a kind exactly one succeeds.
        if (types.putIfAbsent(kind, type) != null) {
            throw new Failure(Failure.Code.CONFLICT, "The provider kind " + kind + " is registered");
        }
        LOG.log(System.Logger.Level.INFO, "Identity provider kind registered: " + kind);
        changed();
        return () -> {
            // Two-argument remove deletes the entry only while it still maps to this same type, so
            // a repeated close is a no-op and notifies no one.
            if (types.remove(kind, type)) {
                LOG.log(System.Logger.Level.INFO, "Identity provider kind withdrawn: " + kind);
                changed();
            }
        };
    }

    @Override
    public List<IdentityProviderType.Descriptor> kinds(Invocation invocation) {
        return catalog();
    }

    /** The catalog sorted by kind; no invocation required. */
    public List<IdentityProviderType.Descriptor> catalog() {
        var out = new ArrayList<IdentityProviderType.Descriptor>();
        for (var type : types.values()) {
            // descriptor() is called again on every read, so the catalog shows what each type
            // reports now.
            out.add(type.descriptor());
        }
        out.sort(Comparator.comparing(IdentityProviderType.Descriptor::kind));
        return List.copyOf(out);
    }

    /** The type behind a configured kind, or null when none is registered. */
    public IdentityProviderType type(String kind) {
        // The null check is needed because ConcurrentHashMap rejects null keys on get.
        return kind == null ? null : types.get(kind);
    }

    private void changed() {
        // A failing listener is logged and swallowed, so it cannot undo a completed registration
        // or withdrawal or make register throw after inserting.
        try {
            onChange.run();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Identity provider registry listener failed", failure);
        }
    }
}
