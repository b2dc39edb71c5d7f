/*
 * Summarizes how changing a type reaches other types and instances, with one entry per member
 * change and its instance counts. Each ChangeKind maps to a fixed Compatibility level, and
 * compatibility() folds the member changes into the single most severe level, ignoring fully
 * shielded changes.
 */
package com.rennerio.scadaops.sdk.models;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Consequence of changing a type. */
public record ImpactReport(UUID typeId, int affectedTypes, int affectedInstances,
                           List<MemberChange> changes, List<String> errors) {

    /** Compatibility ordering, least to most severe. */
    public enum Compatibility { NONE, ADDITIVE, SEMANTIC, BREAKING }

    /** What happened to a member. */
    public enum ChangeKind {
        ADDED(Compatibility.ADDITIVE),
        REMOVED(Compatibility.BREAKING),
        SOURCE_CHANGED(Compatibility.SEMANTIC),
        DATA_TYPE_CHANGED(Compatibility.BREAKING),
        ALARMS_CHANGED(Compatibility.SEMANTIC),
        METADATA_CHANGED(Compatibility.SEMANTIC);

        private final Compatibility compatibility;

        ChangeKind(Compatibility compatibility) {
            this.compatibility = compatibility;
        }

        public Compatibility compatibility() {
            return compatibility;
        }
    }

    /** One member's change with the instances affected. */
    public record MemberChange(UUID memberId, String path, ChangeKind kind,
                               int instances, int shielded) {
        public MemberChange {
            Objects.requireNonNull(memberId);
            Objects.requireNonNull(path);
            Objects.requireNonNull(kind);
        }
    }

    public ImpactReport {
        Objects.requireNonNull(typeId);
        // List.copyOf rejects null lists and null elements and detaches the report from the
        // caller's lists.
        changes = List.copyOf(changes);
        errors = List.copyOf(errors);
    }

    /** Worst compatibility among the real (unshielded) member changes. */
    public Compatibility compatibility() {
        var worst = Compatibility.NONE;
        for (var change : changes) {
            // Skipped only when at least one instance is affected and all are shielded: instances
            // 5 with shielded 5 is skipped, instances 5 with shielded 4 counts, and instances 0
            // always counts.
            if (change.instances() <= change.shielded() && change.instances() > 0) {
                continue; // fully shielded
            }
            var c = change.kind().compatibility();
            // Enum compareTo follows declaration order, so BREAKING outranks SEMANTIC; an empty
            // change list returns NONE.
            if (c.compareTo(worst) > 0) {
                worst = c;
            }
        }
        return worst;
    }
}
