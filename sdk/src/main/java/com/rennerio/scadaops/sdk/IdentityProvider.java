/*
 * Defines the conversation a sign-in kind holds with an external identity source, and the checked
 * values passed across it. In the redirect flow, begin yields a Challenge for the browser, and
 * complete or completeSession turns the returning Callback into an Assertion. Credential and
 * Negotiate kinds use authenticate and negotiate instead. Logout runs through beginLogout and
 * completeLogout when the host ends a session, or through receiveLogout when the provider starts
 * it. Each record validates its bounds on construction, so any built Assertion already fits the
 * host's limits.
 */
package com.rennerio.scadaops.sdk;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A configured sign-in provider: the protocol conversation with an external
 * identity source.
 */
public interface IdentityProvider {
    /** Most groups accepted in one assertion. */
    int MAX_GROUPS = 256;
    /** The longest accepted group name. */
    int MAX_GROUP_LENGTH = 256;
    /** Most claims retained from one assertion. */
    int MAX_CLAIMS = 64;
    /** The longest accepted {@link SignedIn#providerSession provider-session identifier}. */
    int MAX_PROVIDER_SESSION = 8192;

    /** A fully formed redirect: the host only sends the operator's browser here. */
    record Challenge(URI redirect, String transientState) {
        /**
         * The redirect must be absolute with a scheme exactly equal to http or https, so a
         * relative path or an ftp URL throws.
         */
        public Challenge {
            Objects.requireNonNull(redirect);
            // An absolute URI always has a scheme, so the null test only protects the equals calls
            // that follow.
            if (!redirect.isAbsolute()
                    || redirect.getScheme() == null
                    || !(redirect.getScheme().equals("https")
                        || redirect.getScheme().equals("http")))
                throw new IllegalArgumentException(
                        "Redirect must be an absolute http(s) URL");
            // Missing state becomes empty, and the 4096 limit counts chars: 4096 passes and 4097
            // throws.
            transientState = transientState == null ? "" : transientState;
            if (transientState.length() > 4096)
                throw new IllegalArgumentException(
                        "Transient state is at most 4 KiB");
        }
    }

    /** What the browser came back with; parsing stays inside the kind. */
    record Callback(Map<String, String> query, String transientState) {
        /**
         * Copies the query into an insertion-ordered, read-only map. Later changes to the caller's
         * map do not reach the callback, and a null query throws NullPointerException.
         */
        public Callback {
            query = Collections.unmodifiableMap(
                    new java.util.LinkedHashMap<>(Objects.requireNonNull(query)));
            transientState = transientState == null ? "" : transientState;
        }
        /** The value of a query parameter, or null. */
        public String param(String name) { return query.get(name); }
    }

    /** A verified identity, ready for the host to match or provision. */
    record Assertion(
            String subject, String username, String displayName, String email,
            Set<String> groups, Map<String, String> claims) {
        /**
         * Subject (1 to 512) and username (1 to 256) are required and non-blank, so a 513-char
         * subject or one made only of spaces throws. Display name and e-mail may be null but are
         * capped.
         */
        public Assertion {
            if (subject == null || subject.isBlank() || subject.length() > 512)
                throw new IllegalArgumentException(
                        "Subject must be 1 to 512 characters");
            if (username == null || username.isBlank() || username.length() > 256)
                throw new IllegalArgumentException(
                        "Username must be 1 to 256 characters");
            if (displayName != null && displayName.length() > 256)
                throw new IllegalArgumentException(
                        "Display name is at most 256 characters");
            if (email != null && email.length() > 320)
                throw new IllegalArgumentException(
                        "E-mail is at most 320 characters");
            // Null groups become empty. The copy is taken before the checks, so they run on a
            // snapshot the caller cannot change; a null group name throws here. With 257 groups it
            // throws, with 256 it passes.
            groups = Set.copyOf(groups == null ? Set.of() : groups);
            if (groups.size() > MAX_GROUPS)
                throw new IllegalArgumentException("At most " + MAX_GROUPS + " groups");
            for (String group : groups) {
                if (group.isBlank() || group.length() > MAX_GROUP_LENGTH)
                    throw new IllegalArgumentException(
                            "Group names are 1 to " + MAX_GROUP_LENGTH + " chars");
            }
            // Null claims become empty, and the copy keeps the caller's order and is read-only.
            claims = Collections.unmodifiableMap(
                    new java.util.LinkedHashMap<>(claims == null ? Map.of() : claims));
            if (claims.size() > MAX_CLAIMS)
                throw new IllegalArgumentException("At most " + MAX_CLAIMS + " claims");
            // Each claim needs a non-blank name of at most 128 chars and a non-null value of at
            // most 1024; an empty value is allowed.
            for (var claim : claims.entrySet()) {
                if (claim.getKey().isBlank() || claim.getKey().length() > 128
                        || claim.getValue() == null || claim.getValue().length() > 1024)
                    throw new IllegalArgumentException(
                            "Claim names are 1 to 128, values at most 1024 chars");
            }
        }
    }

    /** Secret slot identifiers the host must redact out of diagnostics. */
    Set<UUID> secrets();

    /** Start a redirect flow for {@code returnTo}. */
    Challenge begin(Invocation invocation, String returnTo);

    /** Finish a redirect flow into a verified identity. */
    Assertion complete(Invocation invocation, Callback callback);

    /**
     * Password sign-in, for kinds that take credentials instead of a redirect.
     * {@code password} is borrowed from the caller and must not be retained.
     */
    default Assertion authenticate(
            Invocation invocation, String username, char[] password) {
        // Kinds that take passwords override this; by default no assertion can come from
        // credentials.
        throw new Failure(Failure.Code.UNSUPPORTED,
                "This sign-in kind has no credentials flow");
    }

    /**
     * Prove the provider is reachable. A stateless kind leaves it empty.
     * Failure surfaces as a {@link Failure}.
     */
    default void check(Invocation invocation) {}

    /**
     * A signed-in session: who the user is, plus an optional identifier the same
     * provider can later be asked to end that session with.
     */
    record SignedIn(Assertion assertion, String providerSession) {
        /**
         * A null providerSession means none was reported. One longer than 8192 chars throws.
         */
        public SignedIn {
            Objects.requireNonNull(assertion);
            if (providerSession != null
                    && providerSession.length() > MAX_PROVIDER_SESSION)
                throw new IllegalArgumentException(
                        "A provider session is at most "
                        + MAX_PROVIDER_SESSION + " characters");
        }
    }

    /**
     * {@link #complete}, for a kind that also reports a provider session. The
     * default reports none.
     */
    default SignedIn completeSession(Invocation invocation, Callback callback) {
        // Wraps complete with no provider session, so a kind implementing only complete still
        // serves callers of this method.
        return new SignedIn(complete(invocation, callback), null);
    }

    /**
     * Begin logout at this provider for a session the host has ended. A kind
     * that cannot initiate one returns {@code null}.
     */
    default Challenge beginLogout(
            Invocation invocation, String providerSession, String transientState) {
        // Null, not a Failure, signals that no provider logout is possible, so callers must test
        // for null before redirecting.
        return null;
    }

    /**
     * Check the callback returning from a logout the host began.
     *
     * @throws Failure when the request does not verify
     */
    default void completeLogout(Invocation invocation, Callback callback) {}

    /**
     * A verified provider-initiated logout: which provider sessions end, and
     * where to send the response, if anywhere.
     */
    record ProviderLogout(
            Predicate<String> ends, URI respond) {
        /**
         * ends decides for each provider-session identifier whether it is over. respond may be
         * null; otherwise it must be absolute http or https, and a missing scheme simply fails the
         * literal-first equals.
         */
        public ProviderLogout {
            Objects.requireNonNull(ends);
            if (respond != null
                    && (!respond.isAbsolute()
                        || !("https".equals(respond.getScheme())
                                || "http".equals(respond.getScheme()))))
                throw new IllegalArgumentException(
                        "The response must be an absolute http(s) URL");
        }
    }

    /**
     * Process a provider-initiated logout request and decide which sessions end.
     * Unsupported unless the kind overrides it.
     */
    default ProviderLogout receiveLogout(
            Invocation invocation, Callback callback) {
        throw new Failure(Failure.Code.UNSUPPORTED,
                "This sign-in kind takes no logout requests");
    }

    /**
     * The outcome of one Negotiate round: the verified identity and the reply
     * token for the browser, if any.
     */
    record Negotiated(Assertion assertion, byte[] reply) {
        /**
         * Clones the reply on the way in and again in the accessor, so neither side can alter the
         * other's token bytes. A null reply means no token goes back.
         */
        public Negotiated {
            Objects.requireNonNull(assertion);
            reply = reply == null ? null : reply.clone();
        }
        public byte[] reply() { return reply == null ? null : reply.clone(); }
        /** Compares the reply by content rather than by reference. */
        @Override public boolean equals(Object o) {
            // Records would compare arrays by reference, so this compares reply contents: equal
            // assertions with byte-equal replies are equal, and two null replies count as equal.
            return o instanceof Negotiated n
                && assertion.equals(n.assertion)
                && Arrays.equals(reply, n.reply);
        }
        @Override public int hashCode() {
            // Hashes the reply's contents so the result agrees with equals.
            return Objects.hash(assertion, Arrays.hashCode(reply));
        }
        @Override public String toString() {
            // Shows only the username, which keeps the reply token and the other identity fields
            // out of any string built from this record.
            return "Negotiated[" + assertion.username() + "]";
        }
    }

    /** Run one round of Negotiate with the token the client sent. */
    default Negotiated negotiate(
            Invocation invocation, byte[] token) {
        throw new Failure(Failure.Code.UNSUPPORTED,
                "This sign-in kind does not negotiate");
    }
}
