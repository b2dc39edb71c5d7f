/*
 * Describes a tag provider as an immutable record: either LOCAL, or REMOTE with its import
 * coordinates. The constructor checks the name and kind and requires remote to be present exactly
 * when kind is REMOTE. Remote's own constructor first requires its link id, remote provider id and
 * alarm mode.
 */
package com.rennerio.scadaops.tags;

import java.util.Objects;
import java.util.UUID;

/**
 * A tag provider: LOCAL, or REMOTE with its import coordinates in
 * {@code remote}. Only a REMOTE provider has {@code remote}.
 */
public record TagProviderDef(String name, Kind kind, Remote remote) {

    public enum Kind { LOCAL, REMOTE }

    /** Alarm observation of an import: subscribed or queried. */
    public enum AlarmMode { SUBSCRIBED, QUERIED }

    /**
     * A REMOTE provider's import coordinates: the link, the provider
     * on the remote instance, and the alarm and history options.
     */
    public record Remote(UUID linkId, UUID providerId,
                        boolean alarmsEnabled, AlarmMode alarmMode, boolean historyEnabled) {
        public Remote {
            Objects.requireNonNull(linkId, "remote.linkId");
            Objects.requireNonNull(providerId, "remote.providerId");
            // The alarm mode is required even when alarmsEnabled is false.
            Objects.requireNonNull(alarmMode, "remote.alarms.mode");
        }
    }

    public TagProviderDef {
        Names.check(name, "Provider name");
        Objects.requireNonNull(kind, "kind");
        // Unlike the sibling definitions, this mismatch throws IllegalArgumentException rather
        // than a Failure.
        if ((kind == Kind.REMOTE) != (remote != null)) {
            throw new IllegalArgumentException(
                    kind == Kind.REMOTE ? "A REMOTE provider requires remote"
                            : "Only a REMOTE provider has remote");
        }
    }

    /** A LOCAL provider. */
    public TagProviderDef(String name) {
        // LOCAL with null remote, which satisfies the rule above.
        this(name, Kind.LOCAL, null);
    }

    public boolean isRemote() {
        return kind == Kind.REMOTE;
    }
}
