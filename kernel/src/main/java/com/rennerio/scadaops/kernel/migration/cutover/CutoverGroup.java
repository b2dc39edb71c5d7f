package com.rennerio.scadaops.kernel.migration.cutover;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/// A named set of connections, shadowed until accepted.
///
/// @param id stable group id
/// @param name display name
/// @param description operator-written scope note
/// @param connections connection ids in the group
/// @param state current shadow, cutover, active, or rollback state
/// @param comparison current comparison plan
/// @param comparisonRevision revision counter bumped on every comparison change
/// @param acceptance current acceptance basis, if any
/// @param refusedWrites shadow-owned writes refused so far
/// @param shadowAlarms shadow alarms counted so far
/// @param createdBy actor that created the record
/// @param createdAt creation time
/// @param updatedAt last change time
public record CutoverGroup(UUID id, String name, String description, List<UUID> connections,
        AuthorityState state, ComparisonConfig comparison, int comparisonRevision,
        CutoverGroup.Acceptance acceptance, long refusedWrites, long shadowAlarms,
        String createdBy, Instant createdAt, Instant updatedAt) {

    /// The acceptance basis: who accepted which comparison revision.
    ///
    /// @param comparisonRevision revision the acceptance covers
    /// @param acceptedBy who accepted
    /// @param acceptedAt acceptance time
    /// @param override whether recorded deviations were overridden
    /// @param reason operator reason for the decision
    /// @param pairs pair count at acceptance
    /// @param acceptedPairs accepted pairs at acceptance
    public record Acceptance(int comparisonRevision, String acceptedBy, Instant acceptedAt,
            boolean override, String reason, int pairs, int acceptedPairs) {}

    public CutoverGroup {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        connections = List.copyOf(connections);
        Objects.requireNonNull(state);
        Objects.requireNonNull(createdAt);
        Objects.requireNonNull(updatedAt);
    }

    /// @return whether the current acceptance still covers the current
    /// comparison revision
    public boolean accepted() {
        return acceptance != null && comparison != null
                && acceptance.comparisonRevision() == comparisonRevision;
    }

    /// @return the same group after a state transition
    public CutoverGroup withState(AuthorityState next, Instant at) {
        return new CutoverGroup(id, name, description, connections, next, comparison,
                comparisonRevision, acceptance, refusedWrites, shadowAlarms, createdBy,
                createdAt, at);
    }

    /// @return the same group with a changed definition
    public CutoverGroup withDefinition(String newName, String newDescription,
            List<UUID> newConnections, Instant at) {
        return new CutoverGroup(id, newName, newDescription, newConnections, state, comparison,
                comparisonRevision, acceptance, refusedWrites, shadowAlarms, createdBy, createdAt, at);
    }

    /// Replacing the comparison invalidates any acceptance made against
    /// the old one: the revision moves and the acceptance is dropped.
    ///
    /// @return the same group with a comparison and a new revision
    public CutoverGroup withComparison(ComparisonConfig comparison, Instant at) {
        return new CutoverGroup(id, name, description, connections, state, comparison,
                comparisonRevision + 1, null, refusedWrites, shadowAlarms, createdBy, createdAt, at);
    }

    /// @return the same group with a fresh acceptance
    public CutoverGroup withAcceptance(Acceptance acceptance, Instant at) {
        return new CutoverGroup(id, name, description, connections, state, comparison,
                comparisonRevision, acceptance, refusedWrites, shadowAlarms, createdBy, createdAt, at);
    }

    /// @return the same group with new counters (no `updatedAt` bump)
    public CutoverGroup withCounters(long refusedWrites, long shadowAlarms) {
        return new CutoverGroup(id, name, description, connections, state, comparison,
                comparisonRevision, acceptance, refusedWrites, shadowAlarms, createdBy, createdAt,
                updatedAt);
    }
}
