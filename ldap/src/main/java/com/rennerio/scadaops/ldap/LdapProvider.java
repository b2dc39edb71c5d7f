/*
 * Implements username-and-password sign-in against one directory profile, plus the account lookup
 * and reachability check that DirectoryLookup delegates to. Every public path runs inside
 * withTrust, which picks the TLS socket factory and swaps the thread's context class loader so
 * JNDI can load TrustedSocketFactory. Inside it, findUser searches as the service account, bindAs
 * tries the person's password on the found DN, and groups reads names from the entry or from a
 * second search. Each step opens its own connection and closes it in a finally block, and
 * directory errors go through translate.
 */
package com.rennerio.scadaops.ldap;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSocketFactory;

/**
 * One configured directory: bind when a person signs in, look the account up,
 * map its groups. A sign-in resolves in two steps — a service-account search
 * finds the directory entry (filter escaped, at most two results: two matches
 * are a refusal, not a lucky pick), then the person's own password binds that
 * entry. A wrong password and an unknown account both refuse with
 * {@link Failure.Code#PERMISSION_DENIED} and the same reason.
 *
 * <h2>Security</h2>
 * <ul>
 *   <li>Transport: {@code ldaps://}, or STARTTLS negotiated before any bind.</li>
 *   <li>Trust: the profile's configured certificate, or the gateway's Java
 *       trust store.</li>
 *   <li>Timeouts: connect and read timeouts come from the profile.</li>
 *   <li>Injection: usernames and DNs are escaped before they enter a filter.</li>
 *   <li>Bounds: two-result cap on the user search; more than 256 group names
 *       are a refusal.</li>
 *   <li>Secrets: the service account's password comes from the host's secret
 *       store; person passwords are used for the single bind and never stored.</li>
 * </ul>
 */
final class LdapProvider implements IdentityProvider {

    private static final System.Logger LOG = System.getLogger(LdapProvider.class.getName());

    private final LdapSettings settings;
    /**
     * Supplies the service account's secret and the profile name used in log lines.
     */
    private final IdentityProviderType.Host host;

    LdapProvider(LdapSettings settings, IdentityProviderType.Host host) {
        this.settings = settings;
        this.host = host;
    }

    @Override
    public Set<UUID> secrets() {
        // Set.of rejects null, hence the explicit empty set when the profile has no
        // service-account password.
        return settings.bindPasswordSecretId() == null
                ? Set.of() : Set.of(settings.bindPasswordSecretId());
    }

    @Override
    public Challenge begin(Invocation invocation, String state) {
        // Redirect-style sign-in steps do not apply to this kind; both begin and complete always
        // refuse with UNSUPPORTED.
        throw new Failure(Failure.Code.UNSUPPORTED, "LDAP signs in with a username and password");
    }

    @Override
    public Assertion complete(Invocation invocation, IdentityProvider.Callback callback) {
        throw new Failure(Failure.Code.UNSUPPORTED, "LDAP signs in with a username and password");
    }

    @Override
    public Assertion authenticate(Invocation invocation, String username, char[] password) {
        // A missing, blank or over-256-character username is refused before any connection, with
        // the same reason as a wrong password, so the answer does not show which check failed.
        if (username == null || username.isBlank() || username.length() > 256) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Wrong username or password");
        }
        if (password == null || password.length == 0) {
            // An empty password is the anonymous bind some directories allow;
            // it is never a sign-in.
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Wrong username or password");
        }
        // The order matters: the entry is found first because the bind needs its DN, and groups
        // are read only after the bind succeeds, so a wrong password never starts a group search.
        return withTrust(() -> {
            Found user = findUser(username);
            bindAs(user.dn(), password);
            Set<String> groups = groups(user);
            // The subject comes from the configured stable-id attribute, where a 16-byte binary
            // value arrives as GUID text from Found.attribute; without it the DN lowercased with
            // Locale.ROOT is used, e.g. CN=Ann,DC=plant becomes cn=ann,dc=plant.
            String subject = user.attribute(settings.subjectAttribute());
            if (subject == null) {
                subject = user.dn().toLowerCase(Locale.ROOT);
            }
            // The directory's own spelling of the username wins over the typed one, e.g. typed ann
            // but stored Ann yields Ann; the typed name is kept only when the attribute is absent.
            String asserted = user.attribute(settings.usernameAttribute());
            Map<String, String> claims = new LinkedHashMap<>();
            // The entry's full DN is the only extra claim.
            claims.put("dn", user.dn());
            return new Assertion(subject, asserted == null ? username : asserted,
                    user.attribute(settings.displayNameAttribute()),
                    user.attribute(settings.emailAttribute()), groups, claims);
        });
    }

    /**
     * Resolves an account without a password: the caller's subject is kept as given and never read
     * from the directory, and no bind as the person takes place.
     */
    Assertion lookup(String username, String subject) {
        // The same resolution as authenticate, without the bind.
        if (username == null || username.isBlank() || username.length() > 256) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "The person is not in the directory");
        }
        return withTrust(() -> {
            Found user;
            try {
                user = findUser(username);
            } catch (Failure refusal) {
                // An absent or ambiguous account is reworded with a lookup-specific reason while
                // keeping PERMISSION_DENIED; other codes, such as UNAVAILABLE, pass through
                // unchanged.
                if (refusal.code() == Failure.Code.PERMISSION_DENIED) {
                    throw new Failure(Failure.Code.PERMISSION_DENIED, "The person is not in the directory");
                }
                throw refusal;
            }
            String asserted = user.attribute(settings.usernameAttribute());
            Map<String, String> claims = new LinkedHashMap<>();
            claims.put("dn", user.dn());
            return new Assertion(subject, asserted == null ? username : asserted,
                    user.attribute(settings.displayNameAttribute()),
                    user.attribute(settings.emailAttribute()),
                    groups(user), claims);
        });
    }

    @Override
    public void check(Invocation invocation) {
        // withTrust takes a Supplier, hence the null returned at the end.
        withTrust(() -> {
            LdapContext service = serviceContext();
            try {
                SearchControls controls = new SearchControls();
                // OBJECT_SCOPE reads only the base entry itself, and only its objectClass, so the
                // check costs one small request.
                controls.setSearchScope(SearchControls.OBJECT_SCOPE);
                controls.setReturningAttributes(new String[] { "objectClass" });
                NamingEnumeration<SearchResult> results =
                        service.search(settings.baseDn(), "(objectClass=*)", controls);
                // An empty answer means the base DN resolved to nothing; this Failure is not a
                // NamingException, so it skips the catch, and the finally still closes the
                // connection.
                if (!results.hasMore()) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "The base DN does not exist");
                }
                results.close();
            } catch (NamingException failure) {
                throw translate(failure, "The base DN could not be read");
            } finally {
                close(service);
            }
            return null;
        });
    }

    /** One directory entry found by the user filter. */
    record Found(String dn, Attributes attributes) {

        /**
         * Holds the DN from getNameInNamespace and the attributes the search asked for. This reads
         * only the first value of a possibly multi-valued attribute and returns null when the
         * attribute is missing, empty or unreadable.
         */
        String attribute(String name) {
            try {
                Attribute attribute = attributes.get(name);
                if (attribute == null || attribute.size() == 0) {
                    return null;
                }
                Object value = attribute.get();
                // Values arrive as byte arrays only for attributes JNDI treats as binary, such as
                // objectGUID and objectSid named in open; exactly 16 bytes become GUID text, and
                // any other length becomes lowercase hex, e.g. bytes 0x01 0xab give 01ab.
                if (value instanceof byte[] bytes) {
                    return bytes.length == 16 ? guid(bytes) : HexFormat.of().formatHex(bytes);
                }
                return String.valueOf(value);
            } catch (NamingException failure) {
                return null;
            }
        }

        List<String> values(String name) {
            // Every value is turned into text; an absent attribute gives an empty list, and a
            // failure partway keeps the values read so far.
            List<String> out = new ArrayList<>();
            try {
                Attribute attribute = attributes.get(name);
                if (attribute == null) {
                    return out;
                }
                NamingEnumeration<?> all = attribute.getAll();
                while (all.hasMore()) {
                    out.add(String.valueOf(all.next()));
                }
            } catch (NamingException ignored) {
                // keep what was read
            }
            return out;
        }

        /** objectGUID as its canonical text form (first three groups LE). */
        static String guid(byte[] b) {
            // The first three groups are byte-reversed and the last two kept in order: bytes 00 01
            // 02 … 0f become 03020100-0504-0706-0809-0a0b0c0d0e0f. The caller passes exactly 16
            // bytes.
            return String.format(Locale.ROOT,
                    "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                    b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6],
                    b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
        }
    }

    /** Service-account search for the one entry carrying the username. */
    private Found findUser(String username) {
        // Opens its own service connection and closes it in the finally block whatever the
        // outcome.
        LdapContext service = serviceContext();
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // A limit of two is enough to tell one match from many: a second entry is refused in
            // the loop, and a SizeLimitExceededException from the enumeration is refused the same
            // way.
            controls.setCountLimit(2);
            // SearchControls takes its time limit in milliseconds as an int, so the profile
            // timeout is reused with a cast.
            controls.setTimeLimit((int) settings.timeoutMs());
            List<String> attributes = new ArrayList<>(List.of(
                    settings.usernameAttribute(), settings.displayNameAttribute(),
                    settings.emailAttribute(), settings.subjectAttribute()));
            // The group attribute is fetched only in MEMBER_OF mode, where groups reads it from
            // this same entry without another search.
            if (settings.groups() == LdapSettings.Groups.MEMBER_OF) {
                attributes.add(settings.groupAttribute());
            }
            controls.setReturningAttributes(attributes.toArray(String[]::new));
            // Every {username} in the filter is replaced by the escaped name, so characters such
            // as * or ( match literally instead of changing the filter.
            String filter = settings.userFilter()
                    .replace("{username}", LdapSettings.escapeFilter(username));
            NamingEnumeration<SearchResult> results =
                    service.search(settings.baseDn(), filter, controls);
            Found found = null;
            try {
                while (results.hasMore()) {
                    SearchResult result = results.next();
                    if (found != null) {
                        // Two entries answer the same username: never guess which one.
                        throw new Failure(Failure.Code.PERMISSION_DENIED, "Wrong username or password");
                    }
                    found = new Found(result.getNameInNamespace(), result.getAttributes());
                }
            } catch (SizeLimitExceededException more) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "Wrong username or password");
            }
            // No match gets the same reason as a wrong password.
            if (found == null) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "Wrong username or password");
            }
            return found;
        } catch (NamingException failure) {
            // A NamingException from the search becomes UNAVAILABLE through translate; the
            // refusals above are Failures and pass straight through.
            throw translate(failure, "The directory search failed");
        } finally {
            close(service);
        }
    }

    /** The single bind as the person. */
    private void bindAs(String dn, char[] password) {
        // The context opened here only tests the bind and is closed at once; user stays null when
        // open throws, which close tolerates.
        LdapContext user = null;
        try {
            // JNDI takes the credentials as a String, so the char array is copied into one for
            // this call.
            user = open(dn, new String(password));
        } catch (AuthenticationException wrong) {
            // Same reason as an unknown username: attackers get no oracle.
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Wrong username or password");
        } catch (NamingException failure) {
            // Other bind errors, e.g. an unreachable server, become UNAVAILABLE rather than a
            // refusal.
            throw translate(failure, "The directory refused the bind");
        } finally {
            close(user);
        }
    }

    /** Group names per the profile's group mode (bounded). */
    private Set<String> groups(Found user) {
        // A LinkedHashSet keeps the directory's order and drops repeated names, e.g. two group DNs
        // that both start with CN=Operators count once.
        Set<String> out = new LinkedHashSet<>();
        switch (settings.groups()) {
            case MEMBER_OF -> {
                // Each DN in the group attribute is cut down to the value of its first RDN by
                // groupName.
                for (String group : user.values(settings.groupAttribute())) {
                    out.add(groupName(group));
                }
            }
            case SEARCH -> {
                LdapContext service = serviceContext();
                try {
                    SearchControls controls = new SearchControls();
                    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    // One past the cap turns "too many" into a visible refusal.
                    controls.setCountLimit(257);
                    controls.setReturningAttributes(new String[] { settings.groupNameAttribute() });
                    // The user's DN and stored username are escaped before substitution; when the
                    // username attribute is absent, {username} becomes the empty string.
                    String filter = settings.groupFilter()
                            .replace("{dn}", LdapSettings.escapeFilter(user.dn()))
                            .replace("{username}", LdapSettings.escapeFilter(
                                    user.attribute(settings.usernameAttribute()) == null ? "" :
                                            user.attribute(settings.usernameAttribute())));
                    NamingEnumeration<SearchResult> results =
                            service.search(settings.groupBaseDn(), filter, controls);
                    try {
                        while (results.hasMore()) {
                            SearchResult result = results.next();
                            Attribute name = result.getAttributes()
                                    .get(settings.groupNameAttribute());
                            // A group without the name attribute falls back to the first RDN of
                            // its own DN.
                            out.add(name != null && name.size() != 0
                                    ? String.valueOf(name.get())
                                    : groupName(result.getNameInNamespace()));
                        }
                    } catch (SizeLimitExceededException ignored) {
                        // past the cap: the bound below refuses
                    }
                } catch (NamingException failure) {
                    throw translate(failure, "The group search failed");
                } finally {
                    close(service);
                }
            }
            case NONE -> {
                // Defaults only.
            }
        }
        // The cap applies in every mode. With 300 matching groups in SEARCH mode, the search stops
        // at 257, the exception is swallowed, and 257 > 256 refuses instead of silently
        // truncating.
        if (out.size() > 256) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Too many groups");
        }
        return out;
    }

    /** The name part of one group DN (its first RDN's value). */
    static String groupName(String dn) {
        // LdapName indexes RDNs from the right, so size() - 1 is the leftmost one:
        // CN=Operators,OU=Groups,DC=plant yields Operators. An empty DN, or text that is not a DN,
        // is returned unchanged.
        try {
            LdapName name = new LdapName(dn);
            if (name.size() == 0) {
                return dn;
            }
            Rdn first = name.getRdn(name.size() - 1);
            return String.valueOf(first.getValue());
        } catch (NamingException notADn) {
            return dn;
        }
    }

    private LdapContext serviceContext() {
        // With no bindDn the service connection is anonymous; otherwise the password is fetched
        // from the host by secret id on every call.
        try {
            if (settings.bindDn() == null) {
                return open(null, null);
            }
            return open(settings.bindDn(),
                    host.secret(settings.bindPasswordSecretId()));
        } catch (AuthenticationException wrong) {
            // A refused service-account bind is a configuration problem, kept apart from
            // PERMISSION_DENIED so a person's failed sign-in and a broken profile are not
            // confused.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The service account's bind was refused");
        } catch (NamingException failure) {
            throw translate(failure, "The directory could not be reached");
        }
    }

    /** Open a connection (optionally STARTTLS, optionally bound) with the profile's settings. */
    private LdapContext open(String dn, String password) throws NamingException {
        // Builds a fresh JNDI environment for each connection, so the service and person binds
        // share no state.
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, settings.url());
        // The same profile timeout bounds both connecting and each read.
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(settings.timeoutMs()));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(settings.timeoutMs()));
        // Referrals are ignored, so searches never follow them to other servers.
        env.put(Context.REFERRAL, "ignore");
        // Naming these attributes binary makes JNDI return them as byte arrays, which
        // Found.attribute turns into GUID or hex text.
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        boolean ldaps = settings.url().startsWith("ldaps://");
        if (ldaps) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            // JNDI loads the socket factory by class name, which is why withTrust sets the context
            // class loader.
            env.put("java.naming.ldap.factory.socket", TrustedSocketFactory.class.getName());
        }
        // Without STARTTLS the bind, if any, happens while the initial context is created.
        if (!settings.startTls()) {
            if (dn == null) {
                env.put(Context.SECURITY_AUTHENTICATION, "none");
            } else {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, dn);
                // A null password is sent as an empty string.
                env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
            }
            return new InitialLdapContext(env, null);
        }
        // STARTTLS bind handshake: negotiate before any simple bind happens.
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        // With STARTTLS the first connection is anonymous, so no credentials are sent before
        // encryption.
        LdapContext context = new InitialLdapContext(env, null);
        try {
            StartTlsResponse tls = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
            try {
                // Negotiation uses a TrustedSocketFactory instance carrying the profile's trust;
                // an IOException here becomes UNAVAILABLE with its message.
                tls.negotiate(new TrustedSocketFactory());
            } catch (IOException failure) {
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "STARTTLS failed: " + failure.getMessage());
            }
            // Credentials are added only after TLS is up, and reconnect(null) performs the simple
            // bind over the encrypted connection.
            if (dn != null) {
                context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                context.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
                context.addToEnvironment(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
                context.reconnect(null);
            }
            return context;
        } catch (NamingException | RuntimeException failure) {
            // Any failure, including the Failure thrown above, closes the half-open context before
            // rethrowing, so no connection is left open.
            close(context);
            throw failure;
        }
    }

    /**
     * Run with the profile's trust: its own certificate, or the gateway's
     * default trust, installed through the TrustedSocketFactory for the
     * duration of the work.
     */
    private <T> T withTrust(Supplier<T> work) {
        // A configured PEM yields a factory that trusts that certificate; otherwise the JDK's
        // default SSL factory is used.
        SSLSocketFactory factory = settings.trustedCertificatePem() == null
                ? (SSLSocketFactory) SSLSocketFactory.getDefault()
                : TrustedSocketFactory.trusting(settings.trustedCertificatePem());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The JDK resolves a custom socket factory through the context class
        // loader; it must see the classes shipped in this bundle.
        thread.setContextClassLoader(TrustedSocketFactory.class.getClassLoader());
        try {
            return TrustedSocketFactory.with(factory, work);
        } finally {
            // Restored in finally so the thread gets its original loader back even when the work
            // throws.
            thread.setContextClassLoader(previous);
        }
    }

    private static void close(LdapContext context) {
        // Accepts null so callers can close in finally even when open never returned; errors on
        // close are swallowed.
        if (context == null) {
            return;
        }
        try {
            context.close();
        } catch (NamingException ignored) {
            // best effort
        }
    }

    /**
     * Map a directory failure to UNAVAILABLE and leave the details for the
     * operator log, including the full cause chain: JNDI often wraps socket
     * and trust failures in an outer exception whose own message is empty.
     */
    private Failure translate(NamingException failure, String what) {
        // The reason starts with the exception's simple class name and appends each cause, e.g.
        // CommunicationException; caused by java.net.ConnectException: Connection refused.
        StringBuilder reason = new StringBuilder(failure.getClass().getSimpleName())
                .append(failure.getMessage() == null ? "" : ": " + failure.getMessage());
        for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
            reason.append("; caused by ").append(cause);
        }
        // Only the log carries the detail and the profile name; the returned Failure holds just
        // the short what text.
        LOG.log(System.Logger.Level.WARNING, "LDAP profile " + host.profileName() + ": " + what +
                " (" + reason + ")");
        if (failure instanceof CommunicationException || failure instanceof ServiceUnavailableException) {
            return new Failure(Failure.Code.UNAVAILABLE, what);
        }
        return new Failure(Failure.Code.UNAVAILABLE, what);
    }
}
