/*
 * Immutable session record. Each package-private wither returns a copy stamped with the given
 * instant as updatedAt: planned records a new plan digest, applied sets lastAppliedAt equal to
 * updatedAt, and declared replaces the name, gateway and version.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * A migration session grouping imported resources and their source-to-platform
 * identity mapping.
 */
public record MigrationSession(
        UUID id,
        String name,
        String sourceKind,
        String sourceGateway,
        String sourceVersion,
        Instant createdAt,
        Instant updatedAt,
        String lastPlanDigest,
        Instant lastAppliedAt) {

    /** The source kind for Ignition imports. */
    public static final String IGNITION = "IGNITION";

    /**
     * sourceGateway, sourceVersion, lastPlanDigest and lastAppliedAt are left unchecked, so they
     * may be null, for example before any plan or apply.
     */
    public MigrationSession {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(sourceKind);
        Objects.requireNonNull(createdAt);
        Objects.requireNonNull(updatedAt);
    }

    MigrationSession planned(String digest, Instant at) {
        return new MigrationSession(id, name, sourceKind, sourceGateway, sourceVersion,
                createdAt, at, digest, lastAppliedAt);
    }

    /**
     * Keeps lastPlanDigest, so the digest last planned stays on record next to the apply time.
     */
    MigrationSession applied(Instant at) {
        return new MigrationSession(id, name, sourceKind, sourceGateway, sourceVersion,
                createdAt, at, lastPlanDigest, at);
    }

    /**
     * The name parameter shadows the component. Passing a null name throws in the compact
     * constructor, while a null gateway or version is accepted.
     */
    MigrationSession declared(String name, String gateway, String version, Instant at) {
        return new MigrationSession(id, name, sourceKind, gateway, version,
                createdAt, at, lastPlanDigest, lastAppliedAt);
    }
}
