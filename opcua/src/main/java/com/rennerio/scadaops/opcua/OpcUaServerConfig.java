/*
 * Holds one OPC UA server's settings as an immutable record, checks them in its compact
 * constructor, and builds one from a JSON body through parse. parse reads the map from
 * Json.object, rejects unknown keys, fills defaults through the small typed readers (text, bool,
 * integer, uuid, enumValue) and hands the values to the constructor. The constructor copies every
 * list and enforces the per-item and cross-field rules. Every problem surfaces as a Failure with
 * code INVALID_CONFIGURATION, built by invalid. At run time, user and client find a session's
 * account, Account.effective decides its access to a tag, and Exposure.shares decides visibility;
 * both rank matching rules by covering path length.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Everything one OPC UA server is configured to be: where it listens, the identities it
 * accepts, and which provider trees it shares.
 *
 * <p>Security defaults to {@code SIGN_AND_ENCRYPT} and the listener binds to loopback unless
 * told otherwise.
 *
 * <p>A server serves anonymous clients, named users, or both. It may also trust clients by
 * certificate thumbprint. A server with neither anonymous access nor a named user is a
 * configuration error, and security {@code NONE} requires anonymous access.
 *
 * <p>Access is data: every account carries an identity-wide {@link Access} and subtree
 * {@link Grant}s. An account writes only when it maps to a gateway user ({@code userId}) or
 * writes as the service; otherwise it reads at most. Which provider paths a server shares is an
 * {@link Exposure} per provider.
 *
 * @param name        unique server name
 * @param enabled     whether the server is enabled
 * @param bindAddress local interface to listen on; loopback by default
 * @param port        TCP port
 * @param hostname    optional hostname; {@code null} when unset
 * @param path        endpoint path, for example {@code /scadaops}
 * @param security    {@link Security} policies the endpoint(s) offer
 * @param anonymous   whether anonymous sign-in is accepted (writes as nobody)
 * @param users       named users, in configuration order
 * @param expose      providers to expose, with optional include/exclude rules
 * @param clients     trusted client certificates, in configuration order
 */
public record OpcUaServerConfig(
        String name, boolean enabled, String bindAddress, int port, String hostname,
        String path, Security security, boolean anonymous, List<User> users,
        List<Exposure> expose, List<Client> clients) {

    /** The account of an anonymous session: reads only, without grants. */
    public static final Account ANONYMOUS = new Account() {
        // Returning false makes effective lower any WRITE to READ, so an anonymous session never
        // writes.
        @Override
        public boolean writes() {
            return false;
        }

        @Override
        public Access access() {
            // With READ here and no grants, effective returns READ for every path of every
            // provider.
            return Access.READ;
        }

        @Override
        public List<Grant> grants() {
            return List.of();
        }

        @Override
        public String toString() {
            return "anonymous";
        }
    };

    /**
     * The cap applies to include plus exclude rules together, not to each list separately, while
     * the schema caps each array at 256 on its own.
     */
    public static final int MAX_RULES = 256;

    /** The most grants one account may carry. */
    public static final int MAX_GRANTS = 64;

    /**
     * Both limits are checked in the constructor after the lists are copied, and the schema states
     * the same maximum of 32.
     */
    public static final int MAX_USERS = 32;
    public static final int MAX_CLIENTS = 32;
    /**
     * parse uses this bindAddress when the body omits it or sets it to null, which keeps the
     * listener on loopback.
     */
    public static final String DEFAULT_BIND = "127.0.0.1";
    /**
     * These are the allowed keys of one users[] entry; users rejects any other key before it reads
     * any value.
     */
    private static final Set<String> KEYS_USER = Set.of(
            "username", "passwordSecretId", "userId", "service", "access", "grants");
    /**
     * These are the allowed keys of one clients[] entry: a client has name and thumbprint where a
     * user has username and passwordSecretId.
     */
    private static final Set<String> KEYS_CLIENT = Set.of(
            "name", "thumbprint", "userId", "service", "access", "grants");

    /** The most providers one server may expose. */
    public static final int MAX_EXPOSURES = 16;
    /**
     * These are the top-level keys parse accepts. description is only type-checked and is not kept
     * in the record.
     */
    private static final Set<String> KEYS = Set.of("name", "enabled", "bindAddress",
            "port", "hostname", "path", "security", "anonymous", "users", "expose", "clients",
            "description");

    /** JSON schema of a server configuration body. */
    public static final String SCHEMA = "{\n  \"$schema\": \"https://json-schema.org/draft/2020-12/schema\",\n  \"$id\": \"https://schemas.example/opcua/server-1.json\",\n  \"title\": \"SCADAOps OPC UA server\",\n  \"type\": \"object\",\n  \"additionalProperties\": false,\n  \"required\": [\"name\"],\n  \"properties\": {\n    \"name\": {\"type\": \"string\", \"minLength\": 1, \"maxLength\": 256},\n    \"enabled\": {\"type\": \"boolean\", \"default\": true},\n    \"bindAddress\": {\"type\": \"string\", \"minLength\": 1, \"maxLength\": 256, \"default\": \"127.0.0.1\"},\n    \"port\": {\"type\": \"integer\", \"minimum\": 1, \"maximum\": 65535, \"default\": 4840},\n    \"hostname\": {\"type\": [\"string\", \"null\"], \"maxLength\": 256},\n    \"path\": {\"type\": \"string\", \"pattern\": \"^/\", \"maxLength\": 256, \"default\": \"/scadaops\"},\n    \"security\": {\"enum\": [\"NONE\", \"SIGN_AND_ENCRYPT\", \"BOTH\"], \"default\": \"SIGN_AND_ENCRYPT\"},\n    \"anonymous\": {\"type\": \"boolean\", \"default\": false},\n    \"users\": {\"type\": \"array\", \"maxItems\": 32, \"items\": {\"type\": \"object\", \"additionalProperties\": false,\n      \"required\": [\"username\", \"passwordSecretId\"],\n      \"properties\": {\"username\": {\"type\": \"string\", \"minLength\": 1, \"maxLength\": 256},\n                     \"passwordSecretId\": {\"type\": \"string\", \"format\": \"uuid\"},\n                     \"userId\": {\"type\": [\"string\", \"null\"], \"format\": \"uuid\"},\n                     \"service\": {\"type\": \"boolean\", \"default\": false},\n                     \"access\": {\"enum\": [\"NONE\", \"READ\", \"WRITE\", null]},\n                     \"grants\": {\"$ref\": \"#/$defs/grants\"}}}},\n    \"clients\": {\"type\": \"array\", \"maxItems\": 32, \"items\": {\"type\": \"object\", \"additionalProperties\": false,\n      \"required\": [\"name\", \"thumbprint\"],\n      \"properties\": {\"name\": {\"type\": \"string\", \"minLength\": 1, \"maxLength\": 256},\n                     \"thumbprint\": {\"type\": \"string\", \"pattern\": \"^[0-9A-Fa-f:]{40,59}$\"},\n                     \"userId\": {\"type\": [\"string\", \"null\"], \"format\": \"uuid\"},\n                     \"service\": {\"type\": \"boolean\", \"default\": false},\n                     \"access\": {\"enum\": [\"NONE\", \"READ\", \"WRITE\", null]},\n                     \"grants\": {\"$ref\": \"#/$defs/grants\"}}}},\n    \"expose\": {\"type\": \"array\", \"maxItems\": 16, \"items\": {\"type\": \"object\", \"additionalProperties\": false,\n      \"required\": [\"providerId\"],\n      \"properties\": {\"providerId\": {\"type\": \"string\", \"format\": \"uuid\"},\n                     \"path\": {\"type\": [\"string\", \"null\"], \"maxLength\": 1024},\n                     \"include\": {\"type\": \"array\", \"maxItems\": 256, \"items\": {\"type\": \"string\", \"minLength\": 1, \"maxLength\": 1024}},\n                     \"exclude\": {\"type\": \"array\", \"maxItems\": 256, \"items\": {\"type\": \"string\", \"minLength\": 1, \"maxLength\": 1024}}}}},\n    \"description\": {\"type\": \"string\", \"maxLength\": 4096}\n  },\n  \"$defs\": {\n    \"grants\": {\"type\": \"array\", \"maxItems\": 64, \"items\": {\"type\": \"object\", \"additionalProperties\": false,\n      \"required\": [\"providerId\", \"access\"],\n      \"properties\": {\"providerId\": {\"type\": \"string\", \"format\": \"uuid\"},\n                     \"path\": {\"type\": [\"string\", \"null\"], \"maxLength\": 1024},\n                     \"access\": {\"enum\": [\"NONE\", \"READ\", \"WRITE\"]}}}}\n  }\n}\n";

    /** Normalizes lists and rejects empty fields, an endpoint path without a leading slash,
     * oversized lists, repeated usernames, thumbprints, providers or rules, malformed grants,
     * and a server nobody can sign in to. */
    public OpcUaServerConfig {
        // requireNonNull throws NullPointerException, not a Failure. parse turns it into an
        // invalid-configuration failure only because it catches RuntimeException.
        Objects.requireNonNull(name);
        // Length counts UTF-16 chars. Blank means empty or whitespace only, so a name of two
        // spaces fails.
        if (name.isBlank() || name.length() > 256) {
            throw invalid("name length 1..256");
        }
        Objects.requireNonNull(bindAddress);
        if (bindAddress.isBlank() || bindAddress.length() > 256) {
            throw invalid("bindAddress length 1..256");
        }
        if (port < 1 || port > 65535) {
            throw invalid("port must be between 1 and 65535");
        }
        // hostname is optional: null skips the check, but an explicit blank string is rejected
        // rather than treated as unset.
        if (hostname != null && (hostname.isBlank() || hostname.length() > 256)) {
            throw invalid("hostname length 1..256");
        }
        Objects.requireNonNull(path);
        // Only a plain space is refused; tabs pass. For example "/scadaops" passes, while
        // "scadaops" and "/a b" fail.
        if (!path.startsWith("/") || path.length() > 256 || path.contains(" ")) {
            throw invalid("path must start with / and have no spaces");
        }
        Objects.requireNonNull(security);
        // List.copyOf yields an immutable list and throws NullPointerException on a null list or a
        // null element, so the loops below need no null checks for entries.
        users = List.copyOf(users);
        if (users.size() > MAX_USERS) {
            throw invalid("at most " + MAX_USERS + " users");
        }
        // Usernames compare case-sensitively, so "Op" and "op" count as two users.
        Set<String> usernames = new LinkedHashSet<>();
        for (User user : users) {
            if (user.username().isBlank() || user.username().length() > 256) {
                throw invalid("users[].username length 1..256");
            }
            if (!usernames.add(user.username())) {
                throw invalid("users[].username repeats " + user.username());
            }
            Objects.requireNonNull(user.passwordSecretId(), "users[].passwordSecretId");
            // userId and service are the two ways writes() becomes true, and an account may set at
            // most one of them.
            if (user.userId() != null && user.service()) {
                throw invalid("users[] " + user.username()
                        + " writes as a user or as the service, not both");
            }
            // Grants are checked per account, so each error message names the offending user.
            checkAccount("users[] " + user.username(), user);
        }
        clients = List.copyOf(clients);
        if (clients.size() > MAX_CLIENTS) {
            throw invalid("at most " + MAX_CLIENTS + " clients");
        }
        Set<String> thumbprints = new LinkedHashSet<>();
        for (Client client : clients) {
            if (client.name() == null || client.name().isBlank() || client.name().length() > 256) {
                throw invalid("clients[].name length 1..256");
            }
            // Only the normalized form passes: exactly 40 uppercase hex digits. parse strips
            // colons and uppercases first, so a lowercase, colon-separated thumbprint from JSON is
            // accepted, but a Client built directly must already be normalized.
            if (client.thumbprint() == null || !client.thumbprint().matches("[0-9A-F]{40}")) {
                throw invalid("clients[].thumbprint is a SHA-1 thumbprint (40 hex digits)");
            }
            // Thumbprints are compared after normalization, so two JSON spellings of one
            // certificate collide here.
            if (!thumbprints.add(client.thumbprint())) {
                throw invalid("clients[].thumbprint repeats " + client.thumbprint());
            }
            if (client.userId() != null && client.service()) {
                throw invalid("clients[] " + client.name()
                        + " writes as a user or as the service, not both");
            }
            checkAccount("clients[] " + client.name(), client);
        }
        expose = List.copyOf(expose);
        if (expose.size() > MAX_EXPOSURES) {
            throw invalid("at most " + MAX_EXPOSURES + " exposures");
        }
        Set<UUID> providers = new LinkedHashSet<>();
        for (Exposure e : expose) {
            Objects.requireNonNull(e.providerId(), "expose[].providerId");
            if (!providers.add(e.providerId())) {
                throw invalid("expose[].providerId repeats " + e.providerId());
            }
            // A null exposure path shares the whole provider. Otherwise the path takes the same
            // form as rules and grants.
            if (e.path() != null && !path(e.path())) {
                throw invalid("expose[].path is a provider-relative path without leading or trailing /");
            }
            // The count is checked before the duplicate scan, so 200 includes plus 100 excludes
            // fail even though each list alone is under 256.
            if (e.include().size() + e.exclude().size() > MAX_RULES) {
                throw invalid("expose[] holds at most " + MAX_RULES + " include and exclude rules");
            }
            // One set spans both lists, so a path cannot be both included and excluded. Covering
            // rules of equal length must be the same string, so this also means shares never meets
            // a tie.
            Set<String> rules = new LinkedHashSet<>();
            for (String rule : concat(e.include(), e.exclude())) {
                if (rule == null || !path(rule)) {
                    throw invalid("expose[] rules are provider-relative paths without leading or"
                            + " trailing /");
                }
                if (!rules.add(rule)) {
                    throw invalid("expose[] names " + rule + " more than once");
                }
            }
        }
        // Trusted clients do not count here: a server with only clients and no anonymous access is
        // rejected.
        if (!anonymous && users.isEmpty()) {
            throw invalid("a server needs anonymous access or at least one user");
        }
        // This rule runs after the one above, so a server with neither users nor anonymous access
        // reports that first, whatever its security.
        if (security == Security.NONE && !anonymous) {
            throw invalid("a server with security NONE offers no username sign-in: choose "
                    + "SIGN_AND_ENCRYPT (or BOTH), or allow anonymous access");
        }
    }

    /** whether a path is a non-empty provider-relative identifier: at most 1024 characters, no
     * leading or trailing slash, no empty segment. */
    static boolean path(String path) {
        // For example "a/b" passes, while "", "/a", "a/" and "a//b" fail. Segment contents are not
        // otherwise checked.
        return !path.isEmpty() && path.length() <= 1024 && !path.startsWith("/")
                && !path.endsWith("/") && !path.contains("//");
    }

    /** whether a covering rule includes a tag path: the rule itself or anything under it; a
     * {@code null} rule covers everything. */
    public static boolean covers(String rule, String path) {
        // Appending "/" keeps matches on segment boundaries: rule "a/b" covers "a/b" and "a/b/c"
        // but not "a/bc". A null path throws NullPointerException unless the rule is null.
        return rule == null || path.equals(rule) || path.startsWith(rule + "/");
    }

    /**
     * Builds a fresh list so the duplicate scan can walk include and exclude rules as one
     * sequence.
     */
    private static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    /** Rejects too many grants, malformed or repeated grants, and write access on an account
     * that writes as nobody. */
    private static void checkAccount(String who, Account account) {
        if (account.grants().size() > MAX_GRANTS) {
            throw invalid(who + " has more than " + MAX_GRANTS + " grants");
        }
        // The key is providerId + "/" + path, with a null path mapped to "". For provider p, a
        // null path gives "p/" and path "a" gives "p/a". path() rejects empty paths, so a
        // provider-wide grant never collides with a path grant.
        java.util.Set<String> seen = new LinkedHashSet<>();
        // A null identity-wide access is not counted as writing: effective turns null into WRITE
        // only when writes() is already true, so that case needs no rejection.
        boolean writes = account.access() == Access.WRITE;
        for (Grant grant : account.grants()) {
            if (grant.providerId() == null || grant.access() == null) {
                throw invalid(who + ": a grant needs providerId and access");
            }
            if (grant.path() != null && !path(grant.path())) {
                throw invalid(who
                        + ": grant paths are provider-relative, without leading or trailing /");
            }
            if (!seen.add(grant.providerId() + "/" + (grant.path() == null ? "" : grant.path()))) {
                throw invalid(who + " has two grants for " + grant.path());
            }
            // One WRITE grant is enough to require a write mapping, since effective would
            // otherwise lower it to READ.
            writes |= grant.access() == Access.WRITE;
        }
        if (writes && !account.writes()) {
            throw invalid(who + " may write but writes as nobody: map it to a gateway user "
                    + "or the server first");
        }
    }

    /** Parses a server from its JSON body; every problem becomes an invalid-configuration
     * failure. */
    public static OpcUaServerConfig parse(String bodyJson) {
        Map<String, Object> body;
        try {
            // An IllegalArgumentException from Json.object becomes a failure that carries its
            // message.
            body = Json.object(bodyJson);
        } catch (IllegalArgumentException e) {
            throw invalid(e.getMessage());
        }
        // Keys are checked before any value is read, so an unknown key is reported even when other
        // values are also wrong.
        for (String key : body.keySet()) {
            if (!KEYS.contains(key)) {
                throw invalid("Unknown server property " + key);
            }
        }
        try {
            Object description = body.get("description");
            if (description != null && !(description instanceof String)) {
                throw invalid("description must be a string");
            }
            // Arguments are evaluated left to right, so the first failing field in this order is
            // the one reported. hostname passes null when it is absent or JSON null, because text
            // with a null fallback would throw "required".
            return new OpcUaServerConfig(
                    text(body, "name", null),
                    bool(body, "enabled", true),
                    text(body, "bindAddress", DEFAULT_BIND),
                    integer(body, "port", 4840),
                    body.get("hostname") == null ? null : text(body, "hostname", null),
                    text(body, "path", "/scadaops"),
                    enumValue(Security.class, text(body, "security", "SIGN_AND_ENCRYPT")),
                    bool(body, "anonymous", false),
                    users(body.get("users")),
                    exposures(body.get("expose")),
                    clients(body.get("clients")));
        } catch (Failure f) {
            // Failures from the readers and the constructor pass through unchanged, so their
            // messages survive.
            throw f;
        } catch (RuntimeException e) {
            // Other runtime exceptions, such as the NullPointerException from requireNonNull or
            // List.copyOf, are rewrapped so callers see only Failure.
            throw invalid(e.getMessage());
        }
    }

    /**
     * A missing or null users value yields an empty list, and the constructor then demands
     * anonymous access.
     */
    private static List<User> users(Object value) {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw invalid("users must be an array");
        }
        List<User> out = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> raw)) {
                throw invalid("users[] must be objects");
            }
            @SuppressWarnings("unchecked")
            var map = (Map<String, Object>) raw;
            for (String key : map.keySet()) {
                if (!KEYS_USER.contains(key)) {
                    throw invalid("Unknown users[] property " + key);
                }
            }
            // passwordSecretId is read before username, so a missing secret is reported ahead of a
            // missing username.
            UUID secret = uuid(map, "passwordSecretId");
            if (secret == null) {
                throw invalid("users[].passwordSecretId required");
            }
            out.add(new User(text(map, "username", null), secret, uuid(map, "userId"),
                    bool(map, "service", false), access(map.get("access")), grants(map.get("grants"))));
        }
        return out;
    }

    private static List<Client> clients(Object value) {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw invalid("clients must be an array");
        }
        List<Client> out = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> raw)) {
                throw invalid("clients[] must be objects");
            }
            @SuppressWarnings("unchecked")
            var map = (Map<String, Object>) raw;
            for (String key : map.keySet()) {
                if (!KEYS_CLIENT.contains(key)) {
                    throw invalid("Unknown clients[] property " + key);
                }
            }
            // A null fallback makes thumbprint required. Dropping colons and uppercasing turns
            // "ab:cd:…" into "ABCD…", the one form the constructor's 40-digit check and client
            // lookups compare against.
            String print = text(map, "thumbprint", null).replace(":", "").toUpperCase(Locale.ROOT);
            out.add(new Client(text(map, "name", null), print, uuid(map, "userId"),
                    bool(map, "service", false), access(map.get("access")), grants(map.get("grants"))));
        }
        return out;
    }

    /** The expose[] entries: a required providerId, an optional path and include/exclude rules. */
    private static List<Exposure> exposures(Object value) {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw invalid("expose must be an array");
        }
        List<Exposure> out = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> raw)) {
                throw invalid("expose[] must be objects");
            }
            @SuppressWarnings("unchecked")
            var map = (Map<String, Object>) raw;
            for (String key : map.keySet()) {
                if (!Set.of("providerId", "path", "include", "exclude").contains(key)) {
                    throw invalid("Unknown expose[] property " + key);
                }
            }
            UUID provider = uuid(map, "providerId");
            if (provider == null) {
                throw invalid("expose[].providerId required");
            }
            out.add(new Exposure(provider, map.get("path") == null ? null : text(map, "path", null),
                    strings(map.get("include"), "expose[].include"),
                    strings(map.get("exclude"), "expose[].exclude")));
        }
        return out;
    }

    /**
     * An absent or null access returns null, which effective reads as WRITE for writing accounts
     * and as READ otherwise. A non-string value is rejected.
     */
    private static Access access(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String s) {
            // enumValue matches names exactly, so "read" is unsupported.
            return enumValue(Access.class, s);
        }
        throw invalid("access must be NONE, READ or WRITE");
    }

    private static List<Grant> grants(Object value) {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw invalid("grants must be an array");
        }
        List<Grant> out = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> raw)) {
                throw invalid("grants[] must be objects");
            }
            @SuppressWarnings("unchecked")
            var map = (Map<String, Object>) raw;
            for (String key : map.keySet()) {
                if (!java.util.Set.of("providerId", "path", "access").contains(key)) {
                    throw invalid("Unknown grants[] property " + key);
                }
            }
            UUID provider = uuid(map, "providerId");
            if (provider == null) {
                throw invalid("grants[].providerId required");
            }
            // A JSON null and an empty string both become a null path, meaning a provider-wide
            // grant. checkAccount then validates non-empty paths.
            String path = map.get("path") == null ? null : text(map, "path", null);
            Access access = access(map.get("access"));
            // Unlike account-wide access, which may be null, a grant's access is required.
            if (access == null) {
                throw invalid("grants[].access required");
            }
            out.add(new Grant(provider, path == null || path.isEmpty() ? null : path, access));
        }
        return out;
    }

    /**
     * Accepts only an array whose items are all strings. A null or absent value gives an empty
     * list.
     */
    private static List<String> strings(Object value, String what) {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw invalid(what + " must be an array of paths");
        }
        List<String> out = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof String s)) {
                throw invalid(what + " must be an array of paths");
            }
            out.add(s);
        }
        return out;
    }

    /** An identity a session acts as: its write mapping, identity-wide access and grants. */
    public interface Account {

        /** whether the account writes as someone: a mapped gateway user or the service. */
        boolean writes();

        /** identity-wide access, used when no grant matches; {@code null} means WRITE for
         * accounts that write and READ otherwise. */
        Access access();

        /** subtree grants of this account. */
        List<Grant> grants();

        /** the access in force for a tag path: the most specific matching grant (longest
         * covering path; a provider-wide grant ranks below any path grant), the identity-wide
         * access when none matches, and WRITE lowered to READ for an account that writes as
         * nobody. */
        default Access effective(UUID providerId, String path) {
            // For example, a null access on an account mapped to a userId gives base WRITE, and
            // with neither userId nor service it gives READ.
            Access base = access() != null ? access()
                    : (writes() ? Access.WRITE : Access.READ);
            Grant best = null;
            int length = -1;
            for (Grant grant : grants()) {
                if (grant.providerId().equals(providerId) && OpcUaServerConfig.covers(grant.path(), path)) {
                    // A provider-wide grant scores 0 and a path grant its length plus one, so any
                    // path grant outranks it. Grants at "a" (score 2) and "a/b" (score 4) both
                    // cover "a/b/c", and "a/b" wins. Strict > keeps the first grant on a tie,
                    // which checkAccount's duplicate check rules out.
                    int specific = grant.path() == null ? 0 : grant.path().length() + 1;
                    if (specific > length) {
                        length = specific;
                        best = grant;
                    }
                }
            }
            // A NONE grant wins like any other, which is how a narrower grant hides a subtree
            // inside a broader READ or WRITE one.
            Access out = best == null ? base : best.access();
            // This runs after the choice, so a WRITE grant or base on a non-writing account yields
            // READ, never NONE.
            return out == Access.WRITE && !writes() ? Access.READ : out;
        }
    }

    /** One subtree grant: what one subject may do at or below one provider path. */
    public record Grant(UUID providerId, String path, Access access) {
    }

    /**
     * @param passwordSecretId gateway secret holding this user's password
     * @param userId           gateway user this OPC UA account maps to, or {@code null}
     * @param service          {@code true} to write as the service; never together with {@code userId}
     */
    public record User(String username, UUID passwordSecretId, UUID userId, boolean service,
                       Access access, java.util.List<Grant> grants) implements Account {
        /**
         * A null grants list becomes empty and any other list is copied immutably, so grants()
         * never returns null.
         */
        public User {
            grants = grants == null ? java.util.List.of() : java.util.List.copyOf(grants);
        }

        /**
         * Builds a user with no write mapping, a null identity-wide access (READ through
         * effective) and no grants.
         */
        public User(String username, UUID passwordSecretId) {
            this(username, passwordSecretId, null, false, null, java.util.List.of());
        }

        /**
         * Keeps access null and grants empty, so effective gives WRITE when userId or service is
         * set and READ otherwise.
         */
        public User(String username, UUID passwordSecretId, UUID userId, boolean service) {
            this(username, passwordSecretId, userId, service, null, java.util.List.of());
        }

        @Override
        public boolean writes() {
            // The constructor forbids both being set, so exactly one of them or neither holds.
            return userId != null || service;
        }
    }

    /**
     * @param name       display name of the trusted client
     * @param thumbprint uppercase hex SHA-1 (40 digits) of the trusted certificate
     */
    public record Client(String name, String thumbprint, UUID userId, boolean service,
                         Access access, java.util.List<Grant> grants) implements Account {
        /**
         * Normalizes grants the same way as User, so Account code treats both kinds alike.
         */
        public Client {
            grants = grants == null ? java.util.List.of() : java.util.List.copyOf(grants);
        }

        /**
         * The thumbprint must already be normalized, because this path skips parse's colon
         * stripping and uppercasing.
         */
        public Client(String name, String thumbprint, UUID userId, boolean service) {
            this(name, thumbprint, userId, service, null, java.util.List.of());
        }

        @Override
        public boolean writes() {
            return userId != null || service;
        }
    }

    /**
     * Scans the users in order with an exact, case-sensitive match. It returns null both for a
     * null argument and for an unknown name.
     */
    public User user(String username) {
        if (username == null) {
            return null;
        }
        for (User user : users) {
            if (user.username().equals(username)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Compares against the stored, normalized form, so the caller must pass 40 uppercase hex
     * digits; a lowercase or colon-separated thumbprint finds nothing.
     */
    public Client client(String thumbprint) {
        if (thumbprint == null) {
            return null;
        }
        for (Client client : clients) {
            if (client.thumbprint().equals(thumbprint)) {
                return client;
            }
        }
        return null;
    }

    /**
     * One provider shared by this server and which of its tags are visible.
     *
     * @param providerId provider whose subtree is shared
     * @param path       subtree root in provider-relative form; {@code null} means whole
     * @param include    include rules (provider-relative paths): a non-empty list is an allowlist
     * @param exclude    exclude rules, at any depth
     */
    public record Exposure(UUID providerId, String path, java.util.List<String> include,
                           java.util.List<String> exclude) {
        /**
         * Null rule lists become empty, and any list is copied immutably, so shares and the
         * constructor can iterate without null checks.
         */
        public Exposure {
            include = include == null ? java.util.List.of() : java.util.List.copyOf(include);
            exclude = exclude == null ? java.util.List.of() : java.util.List.copyOf(exclude);
        }

        /**
         * Shares the whole provider: a null path and no rules.
         */
        public Exposure(UUID providerId, String path) {
            this(providerId, path, java.util.List.of(), java.util.List.of());
        }

        /** whether a tag is visible through this exposure: under the subtree and, among the
         * matching rules, the most specific (longest) one decides — an exclude wins a tie, and
         * with no matching rule an empty include list shares the tag. */
        public boolean shares(String tagPath) {
            // Tags outside the subtree are hidden before any rule is consulted. Rules match the
            // full tagPath, not a path relative to the subtree.
            if (path != null && !OpcUaServerConfig.covers(path, tagPath)) {
                return false;
            }
            // Each side gives the length of its longest covering rule, or -1 when no rule covers.
            int in = longest(include, tagPath);
            int out = longest(exclude, tagPath);
            // When no rule covers the tag, it is shared only if there is no allowlist.
            if (in < 0 && out < 0) {
                return include.isEmpty();
            }
            // With include "a" and exclude "a/b", tag "a/b/c" gives in 1 and out 3, so it is
            // hidden, while "a/x" gives in 1 and out -1, so it is shared. With include "a/b" and
            // exclude "a", "a/b/c" is shared (3 > 1).
            return in > out;
        }

        private static int longest(java.util.List<String> rules, String tagPath) {
            int best = -1;
            for (String rule : rules) {
                if (OpcUaServerConfig.covers(rule, tagPath)) {
                    best = Math.max(best, rule.length());
                }
            }
            return best;
        }
    }

    /**
     * Comparing the parsed UUID's text with the lowercased input accepts only the canonical
     * hyphenated form, in either case. A string that parses but prints differently, for example
     * with shortened groups, is rejected.
     */
    private static UUID uuid(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String s) {
            try {
                UUID id = UUID.fromString(s);
                if (!id.toString().equals(s.toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException();
                }
                return id;
            } catch (IllegalArgumentException e) {
                throw invalid(key + " must be a UUID string");
            }
        }
        throw invalid(key + " must be a UUID string");
    }

    /**
     * A null fallback marks the key required; otherwise an absent key or JSON null yields the
     * fallback. Values are not trimmed.
     */
    private static String text(Map<String, Object> map, String key, String fallback) {
        Object value = map.get(key);
        if (value == null) {
            if (fallback == null) {
                throw invalid(key + " required");
            }
            return fallback;
        }
        if (value instanceof String s) {
            return s;
        }
        throw invalid(key + " must be a string");
    }

    /**
     * Numbers are expected as BigDecimal. intValueExact rejects a nonzero fraction such as 4840.5
     * and values beyond int range, and the port range is left to the constructor.
     */
    private static int integer(Map<String, Object> map, String key, int fallback) {
        Object value = map.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof java.math.BigDecimal number) {
            try {
                return number.intValueExact();
            } catch (ArithmeticException e) {
                throw invalid(key + " must be an integer");
            }
        }
        throw invalid(key + " must be an integer");
    }

    /**
     * Only a JSON boolean is accepted; strings such as "true" are rejected.
     */
    private static boolean bool(Map<String, Object> map, String key, boolean fallback) {
        Object value = map.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        throw invalid(key + " must be a boolean");
    }

    /**
     * The name match is exact and case-sensitive, and a null name falls through to the failure.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        throw invalid("Unsupported " + type.getSimpleName().toLowerCase(Locale.ROOT) + " " + name);
    }

    /**
     * Returns the Failure instead of throwing it, so callers write throw invalid(...) and the
     * compiler sees that the branch ends.
     */
    static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /** Endpoint security policies a server may offer. */
    public enum Security {

        /**
         * The constructor allows NONE only together with anonymous access.
         */
        NONE,

        SIGN_AND_ENCRYPT,

        /** Both endpoints on one listener. */
        BOTH
    }

    /** Access of an account, identity-wide or per grant. */
    public enum Access {

        /** hides a subtree, also inside a broader open one. */
        NONE,

        READ,

        WRITE
    }
}
