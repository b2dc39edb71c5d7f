/*
 * Describes and builds one kind of notification channel: descriptor returns validated metadata,
 * and create makes a channel for a profile, handing it a Host that supplies the profile id and
 * name, time zone, timeout, link lifetime, development flag, secret resolution and callback paths.
 * The Descriptor constructor enforces the kind and callback patterns, a label of 1 to 64
 * characters and an attempt count of 1 to MAX_ATTEMPTS.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Duration;
import java.time.ZoneId;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A factory for transport-specific notification channels.
 */
public interface NotificationChannelType {
    /**
     * A kind has two slash-separated parts of 1 to 64 characters each, both starting with a
     * lowercase letter; only the second may contain uppercase, so ops.pager/smsGateway matches and
     * Ops/sms does not.
     */
    Pattern KIND_PATTERN = Pattern.compile("[a-z][a-z0-9.-]{0,63}/[a-z][A-Za-z0-9_-]{0,63}");
    int MAX_ATTEMPTS = 5;
    /**
     * Callback kinds are 1 to 32 lowercase letters, digits or hyphens, starting with a letter.
     */
    Pattern CALLBACK_PATTERN = Pattern.compile("[a-z][a-z0-9-]{0,31}");

    enum Addressing { NONE, EMAIL, PHONE }

    Descriptor descriptor();

    /**
     * Creates a runtime instance for the given profile name.
     */
    NotificationChannel create(String profileName, Host host);

    /** Channel type description. */
    record Descriptor(
            String kind,
            String label,
            String description,
            Addressing addressing,
            String settingsSchema,
            int attempts,
            boolean exponentialBackoff,
            boolean acknowledges,
            Set<String> callbacks) {
        public Descriptor {
            if (kind == null || !KIND_PATTERN.matcher(kind).matches()) {
                throw new IllegalArgumentException("Channel kind must match " + KIND_PATTERN);
            }
            if (label == null || label.isBlank() || label.length() > 64) {
                throw new IllegalArgumentException("Channel label must be 1 to 64 characters");
            }
            description = description == null ? "" : description;
            Objects.requireNonNull(addressing);
            // Null or blank schema text becomes the empty JSON object {}.
            settingsSchema = settingsSchema == null || settingsSchema.isBlank() ? "{}" : settingsSchema;
            if (attempts < 1 || attempts > MAX_ATTEMPTS) {
                throw new IllegalArgumentException("Attempts must be 1 to 5");
            }
            // Set.copyOf rejects a null element before the pattern loop runs, and the copy leaves
            // later edits to the caller's set without effect.
            callbacks = Set.copyOf(callbacks == null ? Set.of() : callbacks);
            for (String callback : callbacks) {
                if (!CALLBACK_PATTERN.matcher(callback).matches()) {
                    throw new IllegalArgumentException(
                            "Callback kind must match " + CALLBACK_PATTERN);
                }
            }
        }
    }

    /** Runtime context provided by the host. */
    interface Host {
        NamespacedId CALLBACK_PATH =
                new NamespacedId("com.rennerio.scadaops.alarms/callbacks");

        UUID profileId();
        String profileName();
        ZoneId zone();
        Duration timeout();
        Duration linkTtl();
        boolean development();
        /** Resolves a secret grant. */
        String secret(UUID grantId);
        /** Host path for callbacks of the given kind. */
        String callbackPath(String kind);
    }
}
