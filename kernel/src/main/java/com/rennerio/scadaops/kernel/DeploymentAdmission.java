/*
 * Admits a deployment plan by checking the caller's authority, confirming every pinned resource
 * revision and package, and running the dependency resolver over the pinned packages. Only then
 * does it write a prepared journal entry. Opened packages are owned by a Resolved handle that
 * closes them together. On any failure during resolution, the packages opened so far are closed
 * before the error propagates.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/// Re-validates authority and every pin around deployment preparation.
public final class DeploymentAdmission {
    private final ResourceStore resources;
    private final ResourceRegistry registry;
    private final PackageRepository packages;
    private final SqliteActivationJournal journal;
    private final AccessPolicy policy;
    private final Clock clock;

    public DeploymentAdmission(ResourceStore resources, ResourceRegistry registry, PackageRepository packages,
            SqliteActivationJournal journal, AccessPolicy policy, Clock clock) {
        this.resources = Objects.requireNonNull(resources);
        this.registry = Objects.requireNonNull(registry);
        this.packages = Objects.requireNonNull(packages);
        this.journal = Objects.requireNonNull(journal);
        this.policy = Objects.requireNonNull(policy);
        this.clock = Objects.requireNonNull(clock);
    }

    /// Authorizes, resolves the plan and persists one prepared entry.
    public SqliteActivationJournal.Entry prepare(String moduleId, Invocation invocation, UUID operation,
            UUID expectedActive, ActivationPlan plan) throws IOException {
        // Authority is checked before any storage is touched and again after resolution. This puts
        // a fresh check, including the clock, right ahead of the journal write.
        authorize(moduleId, invocation);
        try (Resolved resolved = resolve(plan)) {
            // Confirms the handle is open and that every package yields a candidate; the list
            // itself is not kept.
            resolved.candidates();
            authorize(moduleId, invocation);
            // The entry is written while the packages are still open; the try block closes them
            // afterwards.
            return journal.prepare(operation, expectedActive, plan);
        }
    }

    /// Resolves all plan pins. Referenced resources must be pinned.
    public Resolved resolve(ActivationPlan plan) throws IOException { return resolve(plan, true); }

    /// Resolves package pins only, without validating resource pins.
    Resolved resolvePackages(ActivationPlan plan) throws IOException { return resolve(plan, false); }

    private Resolved resolve(ActivationPlan plan, boolean validateResources) throws IOException {
        List<ProductionPackageVerifier.VerifiedPackage> loaded = new ArrayList<>();
        try {
            if (validateResources) for (Map.Entry<UUID, Digest> pin : plan.resources().entrySet()) {
                // Each pin must name a stored revision with that exact digest, and the resource
                // must not be retired at its head.
                ResourceRevision value = resources.revision(pin.getKey(), pin.getValue()).orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Pinned resource revision missing"));
                if (resources.head(pin.getKey()).orElseThrow().retired()) throw new Failure(Failure.Code.CONFLICT, "Pinned resource retired");
                // Every resource that the registry reports the revision refers to must itself be
                // pinned in the same plan.
                if (!plan.resources().keySet().containsAll(registry.validateKnown(value)))
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Deployment has unpinned resource reference");
            }
            // Packages open in module id order. Each is added to loaded before its identity check,
            // so a mismatch still closes it.
            for (var pin : new TreeMap<>(plan.packages()).entrySet()) {
                var verified = packages.open(pin.getValue());
                loaded.add(verified);
                if (!verified.descriptor().id().equals(pin.getKey()))
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Pinned package module identity mismatch");
            }
            // Checked with gateway scopes only, never the test scope.
            DependencyResolver.resolve(loaded.stream().map(ProductionPackageVerifier.VerifiedPackage::descriptor).toList(),
                    GatewayVersion.SDK, DependencyResolver.GATEWAY_SCOPES);
            return new Resolved(loaded);
        } catch (IOException | RuntimeException ex) {
            // Close failures are attached to the original error, which is rethrown unchanged.
            for (var p : loaded) try { p.close(); } catch (IOException suppressed) { ex.addSuppressed(suppressed); }
            throw ex;
        }
    }

    private void authorize(String module, Invocation invocation) {
        invocation.check(clock);
        policy.authorize(invocation, module, new NamespacedId("com.rennerio.scadaops/deployments.activate"), null);
    }

    public static final class Resolved implements AutoCloseable {
        /**
         * The owned packages, swapped for an empty list on close.
         */
        private List<ProductionPackageVerifier.VerifiedPackage> loaded;
        private boolean closed;
        private Resolved(List<ProductionPackageVerifier.VerifiedPackage> loaded) { this.loaded = List.copyOf(loaded); }
        public synchronized List<ModuleRuntime.Candidate> candidates() {
            // Candidates are refused once closed, because their packages are closed.
            if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "Resolved deployment closed");
            return loaded.stream().map(ProductionPackageVerifier.VerifiedPackage::candidate).toList();
        }
        @Override public synchronized void close() throws IOException {
            // A repeated close does nothing.
            if (closed) return;
            closed = true;
            var closing = loaded;
            loaded = List.of();
            IOException error = null;
            // Every package is closed even if some fail; the first IOException is thrown with the
            // later ones suppressed.
            for (var p : closing) try { p.close(); } catch (IOException ex) {
                if (error == null) error = ex;
                else error.addSuppressed(ex);
            }
            if (error != null) throw error;
        }
    }
}
