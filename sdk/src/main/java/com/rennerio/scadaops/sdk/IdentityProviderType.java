/*
 * Describes a sign-in kind a module contributes. Its Descriptor tells the host what to show an
 * operator, flow selects which IdentityProvider methods the host drives, and create turns one
 * operator profile plus a Host view into a configured IdentityProvider. Host supplies per-profile
 * facts (profile id and name, callback URL, timeout, development mode, secret slots) and derives
 * the logout URL from the callback URL.
 */
package com.rennerio.scadaops.sdk;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A sign-in kind, contributed by a module. It builds configured providers from
 * operator-authored profiles.
 */
public interface IdentityProviderType {
    /** {@code <namespace>/<kind>}: the kind names its extension's namespace. */
    Pattern KIND_PATTERN = Pattern.compile("[a-z][a-z0-9.-]{0,63}/[a-z][A-Za-z0-9_-]{0,63}");

    /** What the host shows an operator when asking for this provider's settings. */
    record Descriptor(String kind, String label, String description, String settingsSchema) {
        /**
         * The kind must match KIND_PATTERN. For example, example.auth/oidc passes: a namespace
         * starting with a lowercase letter plus up to 63 lowercase letters, digits, dots or
         * hyphens, then a slash and a name starting lowercase. Example.auth/oidc or
         * example.auth/Oidc throws. The label must be non-blank and at most 64 chars.
         */
        public Descriptor {
            if (kind == null || !KIND_PATTERN.matcher(kind).matches())
                throw new IllegalArgumentException(
                        "Provider kind must match " + KIND_PATTERN);
            if (label == null || label.isBlank() || label.length() > 64)
                throw new IllegalArgumentException(
                        "Provider label must be 1 to 64 characters");
            // A null description becomes empty, and a null or blank schema becomes the empty JSON
            // object, so the host always receives a non-blank schema string.
            description = description == null ? "" : description;
            settingsSchema = settingsSchema == null || settingsSchema.isBlank()
                    ? "{}" : settingsSchema;
        }
    }

    /** The sign-in mechanism, so the host picks the matching flow. */
    enum Flow {
        /** Send the operator's browser to the provider and match the return. */
        REDIRECT,
        /** Check a username and a password against the provider. */
        CREDENTIALS,
        /** Accept a token the client already holds (Negotiate). */
        NEGOTIATE
    }

    /**
     * Defaults to REDIRECT, so a kind that implements only begin and complete needs no override.
     */
    default Flow flow() { return Flow.REDIRECT; }

    Descriptor descriptor();

    /** What the host offers a provider it creates. */
    interface Host {
        UUID profileId();

        /** The display name an operator configured for this provider profile. */
        String profileName();

        /** The canonical public callback URL the redirect binding must return to. */
        String callbackUrl();

        /**
         * The logout URL, derived from the callback URL by replacing its final
         * {@code callback} segment with {@code logout}; null when the callback
         * URL does not end in {@code /callback}.
         */
        default String logoutUrl() {
            // Only the trailing "callback" is swapped, and the slash before it stays. For example,
            // /auth/p1/callback gives /auth/p1/logout. A null callback, or one ending /callback/
            // or /mycallback, gives null.
            String callback = callbackUrl();
            return callback != null && callback.endsWith("/callback")
                    ? callback.substring(0, callback.length()
                            - "callback".length()) + "logout"
                    : null;
        }

        /** The timeout the host applies to this provider. */
        Duration timeout();

        /** Whether the host runs in development mode. */
        boolean development();

        /** The secret material in one configured slot. */
        String secret(UUID slotId);
    }

    /**
     * A configured provider driven by the host.
     *
     * @throws Failure when the profile cannot be built
     */
    IdentityProvider create(String profileName, Host host);

    /** The descriptor's label followed by its kind in parentheses. */
    default String summary() {
        // A null descriptor throws NullPointerException. A label of Corporate SSO with kind
        // example.auth/oidc gives Corporate SSO (example.auth/oidc).
        var descriptor = Objects.requireNonNull(descriptor());
        return descriptor.label() + " (" + descriptor.kind() + ")";
    }
}
