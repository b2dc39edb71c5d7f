/*
 * Wraps one directory profile for reads done on someone's behalf rather than at sign-in: resolving
 * an account by username and checking that the directory answers. Settings are parsed through the
 * same parser as the sign-in kind, with one extra rule: a service-account DN must be present,
 * because every read here binds as that account. Each lookup or check builds a fresh LdapProvider
 * from the stored settings and host, so no connection outlives one call.
 */
package com.rennerio.scadaops.ldap;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;

import java.util.Set;
import java.util.UUID;

/**
 * An {@code ldap} directory, read without anyone signing in.
 *
 * <p>The read-only counterpart of {@link LdapProvider}'s bind: the same
 * settings, the same user filter, the same group mapping, but with the
 * service account's rights rather than a person's. It reuses
 * {@link LdapSettings} whole; nothing here edits the directory.
 */
public final class DirectoryLookup {

    private final LdapSettings settings;
    private final IdentityProviderType.Host host;

    private DirectoryLookup(LdapSettings settings, IdentityProviderType.Host host) {
        this.settings = settings;
        this.host = host;
    }

    /** Parse the settings, raising descriptive failures. */
    public static void validate(String settingsJson, boolean development) {
        // Runs the same parse as of and discards the result, so a stored profile can be vetted
        // before use; a rejection surfaces as the Failure from the parser or from the bindDn rule.
        parse(settingsJson, development);
    }

    /** Open the directory from stored settings; fails on settings that are rejected. */
    public static DirectoryLookup of(String settingsJson, IdentityProviderType.Host host) {
        // The host's development flag goes to the parser, the same flag validate takes from its
        // caller.
        return new DirectoryLookup(parse(settingsJson, host.development()), host);
    }

    private static LdapSettings parse(String settingsJson, boolean development) {
        LdapSettings settings = LdapSettings.parse(settingsJson, development);
        // Without a bindDn every search would be anonymous; lookups refuse that setup at parse
        // time instead of failing on each call.
        if (settings.bindDn() == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The directory needs a service account (bindDn) to look people up");
        }
        return settings;
    }

    /** The secrets to resolve for a lookup. */
    public Set<UUID> secrets() {
        // Set.of rejects null, so a missing secret id yields the empty set rather than a
        // singleton.
        return settings.bindPasswordSecretId() == null
                ? Set.of() : Set.of(settings.bindPasswordSecretId());
    }

    /**
     * One account resolved by username. The given subject is kept; the
     * directory contributes the groups and display fields. The name stored in
     * the directory may differ from the one given; that stored name is
     * returned as the assertion's username.
     */
    public IdentityProvider.Assertion lookup(String username, String subject) {
        // Refusals come from LdapProvider.lookup: an unknown or ambiguous username raises
        // PERMISSION_DENIED, and an unreachable directory raises UNAVAILABLE.
        return new LdapProvider(settings, host).lookup(username, subject);
    }

    /**
     * Prove the directory answers: connect with the service account and read
     * the base DN. Nothing else is touched.
     */
    public void check(Invocation invocation) {
        new LdapProvider(settings, host).check(invocation);
    }
}
