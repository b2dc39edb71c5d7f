/*
 * Declares a step kind the host can place in workflows. descriptor gives the kind, label, settings
 * schema and effect flags, and create builds a StepInstance from a step's settings document plus a
 * Host offering chart identity, timeout, mode and secret lookup. Kind strings are checked against
 * KIND_PATTERN when the Descriptor is built, so an invalid kind never yields a Descriptor.
 */
package com.rennerio.scadaops.sdk.workflows;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A step kind contributed to workflows, and the factory for its instances.
 *
 * <p>Kinds are namespaced as {@code <publisher>/<name>}.
 */
public interface StepType {

    /** Lowercase dotted publisher, a slash, then a name. */
    Pattern KIND_PATTERN = Pattern.compile("[a-z][a-z0-9.-]{0,63}/[a-z][A-Za-z0-9_-]{0,63}");

    /** The publisher of the host's own steps. */
    String HOST_PUBLISHER = "com.rennerio.scadaops";

    Descriptor descriptor();

    StepInstance create(String settingsJson, Host host);

    /** What a newly created instance is given by the host. */
    interface Host {

        UUID chartId();

        String chartName();

        /** The timeout the step runs under. */
        Duration timeout();

        /** Whether the host is running in development mode. */
        boolean development();

        /** Resolve a secret by id. */
        String secret(UUID id);
    }

    /** Whether a step has effects outside the run. */
    enum Effect {
        /** No effect outside the run. */
        PURE,

        /** May change the world outside the run. */
        EFFECT
    }

    /** What the editor needs to draw a step and the engine needs to run it. */
    record Descriptor(String kind, String label, String description, String settingsSchema,
                      Effect effect, boolean compensates) {

        /**
         * This is a full canonical constructor. description and settingsSchema are replaced before
         * the fields are assigned, so a null description is stored as an empty string and a null
         * or blank schema is stored as {}.
         */
        public Descriptor(String kind, String label, String description, String settingsSchema,
                          Effect effect, boolean compensates) {
            // The publisher starts lowercase and allows dots and hyphens, up to 64 characters. The
            // name may use uppercase after its first letter, so example.pub/sendMail matches but
            // Example/send does not.
            if (kind == null || !KIND_PATTERN.matcher(kind).matches()) {
                throw new IllegalArgumentException("Step kind must match " + KIND_PATTERN);
            }
            if (label == null || label.isBlank() || label.length() > 64) {
                throw new IllegalArgumentException("Step label must be 1 to 64 characters");
            }
            description = description == null ? "" : description;
            settingsSchema = settingsSchema == null || settingsSchema.isBlank() ? "{}" : settingsSchema;
            Objects.requireNonNull(effect);
            this.kind = kind;
            this.label = label;
            this.description = description;
            this.settingsSchema = settingsSchema;
            this.effect = effect;
            this.compensates = compensates;
        }
    }
}
