/*
 * Exposes connector, certificate and signal operations by checking the caller's permission and
 * then dispatching through LiveActivationCoordinator to the running implementation registered for
 * a resource's type. Certificate trust changes ask the connector to describe a trust record, then
 * commit or retire that record through the resource administration, and re-read the state they
 * changed. Signal reads resolve each signal's provider by trying remote providers, the signal
 * directories, stored resource heads and remote lookups, in that order. They then group the
 * requested signals per provider, open each provider once through the Workspace, and filter out
 * signals the TagReadSecurity reader denies.
 */
package com.rennerio.scadaops.kernel;
import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.network.remote.RemoteProvider;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class WebBackend {
    /**
     * Volatile so that a replacement written by one thread is seen by request threads reading it
     * through tagSecurity().
     */
    private volatile TagReadSecurity tagSecurity;

    private final LiveActivationCoordinator coordinator;
    private final ResourceStore store;
    private final SignalDirectories directories;

    /**
     * Service family under which signal provider implementations are looked up in signalKey.
     */
    public static final NamespacedId SIGNALS_FAMILY = new NamespacedId("com.rennerio.scadaops/signals");

    private final RemoteProviders remoteProviders;

    /**
     * Service family searched by opcUaEndpoints for the OPC UA connection's endpoints method.
     */
    public static final NamespacedId CERTIFICATES_FAMILY = new NamespacedId(
            "com.rennerio.scadaops/connector-certificates");

    /**
     * Best-effort status: both a resource type without a connectionStatus hook and any Failure
     * raised by the call give an empty map, so this never throws a Failure.
     */
    private Map<String, String> connectionStatus(Invocation invocation, UUID resource) {
        Optional<ServiceKey<Object>> key = hook(resource, "connectionStatus");
        if (key.isEmpty()) {
            return Map.of();
        }
        try {
            return coordinator.call(invocation, key.get(), resource, impl ->
                    stringMap(reflect(impl, "connectionStatus", invocation, resource)));
        } catch (Failure unavailable) {
            return Map.of();
        }
    }

    /**
     * Requires ConnectorProvider.READ on the resource, and fails with UNSUPPORTED when its type
     * offers no deviceIdentity hook.
     */
    public Map<String, String> deviceIdentity(Invocation invocation, UUID resource) {
        authorize(invocation, ConnectorProvider.READ, resource);
        ServiceKey<Object> key = hook(resource, "deviceIdentity").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This connection type reports no device identity"));
        return coordinator.call(invocation, key, resource, impl ->
                stringMap(reflect(impl, "deviceIdentity", invocation, resource)));
    }

    /**
     * Not tied to a resource, so the EDIT check passes null, and the module is reached through
     * callModule rather than a per-resource call.
     */
    public List<Map<String, String>> opcUaEndpoints(Invocation invocation, String discoveryUrl) {
        authorize(invocation, ResourceAdministration.EDIT, null);
        // Looks the key up by method name in CERTIFICATES_FAMILY for the OPC UA connection type;
        // the cast only widens the key so callModule can take it, and an absent key means the
        // module is not running.
        ServiceKey<Object> key = coordinator
                .serviceKeyByMethod(CERTIFICATES_FAMILY,
                        new NamespacedId("com.rennerio.scadaops.opcua/connection"), "endpoints")
                .map(resolved -> (ServiceKey<Object>) resolved)
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "The OPC UA module is not running"));
        return coordinator.callModule(invocation, key, impl -> {
            Object endpoints = reflect(impl, "endpoints", invocation, discoveryUrl);
            List<Map<String, String>> rows = new ArrayList<>();
            // A result that is not a List yields an empty row list rather than an error.
            if (endpoints instanceof List<?> list) {
                for (Object endpoint : list) {
                    rows.add(stringMap(endpoint));
                }
            }
            return rows;
        });
    }

    public Optional<Map<String, String>> serverCertificate(Invocation invocation, UUID resource) {
        authorize(invocation, ConnectorProvider.READ, resource);
        ServiceKey<Object> key = hook(resource, "serverCertificate").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This connection type has no server certificates"));
        return coordinator.call(invocation, key, resource, impl -> {
            Object certificate = reflect(impl, "serverCertificate", invocation, resource);
            // Only an Optional result is used; any other return value is treated as having no
            // certificate.
            return certificate instanceof Optional<?> optional
                    ? optional.map(WebBackend::stringMap)
                    : Optional.<Map<String, String>>empty();
        });
    }

    public Map<String, String> trustServerCertificate(Invocation invocation, UUID resource, String thumbprint) {
        authorize(invocation, ResourceAdministration.EDIT, resource);
        // Colons are removed before the check, so "AB:CD:…" with 20 byte pairs and the bare
        // 40-digit form both pass; anything else, null included, is rejected before the connector
        // is contacted.
        if (thumbprint == null || !thumbprint.replace(":", "").matches("[0-9A-Fa-f]{40}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "thumbprint must be SHA-1 hex");
        }
        // Normalised to upper case so the connector always receives one canonical form of the
        // thumbprint.
        String target = thumbprint.replace(":", "").toUpperCase(Locale.ROOT);
        ServiceKey<Object> key = hook(resource, "trustRequest").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This connection type has no server certificates"));
        // The connector only describes the trust record as typeId plus bodyJson; persisting it is
        // done here through the resource administration.
        Map<String, String> request = coordinator.call(invocation, key, resource, impl ->
                stringMap(reflect(impl, "trustRequest", invocation, resource, target)));
        String typeId = request.get("typeId");
        String body = request.get("bodyJson");
        if (typeId == null || body == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Connector returned no trust record");
        }
        // Each trust is stored as a new resource under a random id, so trusting the same
        // thumbprint twice creates two records.
        resources().commit(invocation, new ResourceAdministration.WriteRequest(UUID.randomUUID(),
                new NamespacedId(typeId), null, null, body));
        // Re-reads the certificate after the commit so the caller sees the state that includes the
        // new trust; an absent certificate becomes an empty map.
        return serverCertificate(invocation, resource).orElse(Map.of());
    }
    /**
     * Mirrors trustServerCertificate's validation and trustRequest call, but only the record's
     * typeId is used, to know which resource type to search for matching trust entries.
     */
    public Map<String, String> untrustServerCertificate(Invocation invocation, UUID resource, String thumbprint) {
        authorize(invocation, ResourceAdministration.EDIT, resource);
        if (thumbprint == null || !thumbprint.replace(":", "").matches("[0-9A-Fa-f]{40}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "thumbprint must be SHA-1 hex");
        }
        String target = thumbprint.replace(":", "").toUpperCase(Locale.ROOT);
        ServiceKey<Object> key = hook(resource, "trustRequest").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This connection type has no server certificates"));
        Map<String, String> request = coordinator.call(invocation, key, resource, impl ->
                stringMap(reflect(impl, "trustRequest", invocation, resource, target)));
        String typeId = request.get("typeId");
        if (typeId == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Connector returned no trust record");
        }
        // Counts retired entries so a thumbprint with no stored trust can be reported as
        // NOT_FOUND.
        int retired = 0;
        UUID after = null;
        // Pages of 500 keyed after the last seen resource id, at most 20 pages, so at most 10,000
        // trust records are examined.
        for (int page = 0; page < 20; page++) {
            List<ResourceStore.Listed> trusted =
                    resources().list(invocation, new NamespacedId(typeId), null, after, 500);
            for (ResourceStore.Listed entry : trusted) {
                ResourceWrite body = entry.revision().content();
                JsonNode json;
                // A body that does not parse is skipped rather than aborting the whole search.
                try { json = CanonicalJson.object(body.bodyJson()); } catch (RuntimeException malformed) { continue; }
                // Records without a role count as SERVER, so only explicit non-SERVER roles such
                // as client trusts are left untouched.
                String role = json.path("role").asText("SERVER");
                if (target.equalsIgnoreCase(json.path("thumbprint").asText("")) && "SERVER".equals(role)) {
                    // Passes the listed revision along with the id, so the retire names exactly
                    // the revision that was inspected.
                    resources().retire(invocation, body.resourceId(), entry.revision().revision());
                    retired++;
                }
            }
            // A short page means the listing is exhausted; a full page of 500 may have more behind
            // it.
            if (trusted.size() < 500) {
                break;
            }
            after = trusted.getLast().revision().content().resourceId();
        }
        // Nothing retired means the certificate's trust does not come from a record stored here,
        // and the message tells the user so.
        if (retired == 0) {
            throw new Failure(Failure.Code.NOT_FOUND,
                    "No trust entry here names this certificate: it is trusted by the gateway's own trust store, which is changed on the server");
        }
        return serverCertificate(invocation, resource).orElse(Map.of());
    }

    /**
     * Unlike serverCertificate, this checks ResourceAdministration.READ rather than
     * ConnectorProvider.READ, and returns an unmodifiable copy of the rows.
     */
    public List<Map<String, String>> clientCertificates(Invocation invocation, UUID resource) {
        authorize(invocation, ResourceAdministration.READ, resource);
        ServiceKey<Object> key = hook(resource, "clientCertificates").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This resource has no client certificates"));
        return coordinator.call(invocation, key, resource, impl -> {
            Object certificates = reflect(impl, "clientCertificates", invocation, resource);
            List<Map<String, String>> rows = new ArrayList<>();
            if (certificates instanceof List<?> list) {
                for (Object certificate : list) {
                    rows.add(stringMap(certificate));
                }
            }
            return List.copyOf(rows);
        });
    }

    /**
     * Same validate, describe, commit flow as trustServerCertificate, but through the
     * trustClientRequest hook; it returns the refreshed client certificate list.
     */
    public List<Map<String, String>> trustClientCertificate(Invocation invocation, UUID resource, String thumbprint) {
        authorize(invocation, ResourceAdministration.EDIT, resource);
        if (thumbprint == null || !thumbprint.replace(":", "").matches("[0-9A-Fa-f]{40}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "thumbprint must be SHA-1 hex");
        }
        String target = thumbprint.replace(":", "").toUpperCase(Locale.ROOT);
        ServiceKey<Object> key = hook(resource, "trustClientRequest").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This resource has no client certificates"));
        Map<String, String> request = coordinator.call(invocation, key, resource, impl ->
                stringMap(reflect(impl, "trustClientRequest", invocation, resource, target)));
        String typeId = request.get("typeId");
        String body = request.get("bodyJson");
        if (typeId == null || body == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Module returned no trust record");
        }
        resources().commit(invocation, new ResourceAdministration.WriteRequest(UUID.randomUUID(),
                new NamespacedId(typeId), null, null, body));
        return clientCertificates(invocation, resource);
    }

    /**
     * A null username is allowed and passed through as is; a given one must be non-blank and at
     * most 256 characters.
     */
    public List<Map<String, String>> opcUaServerSelfTest(Invocation invocation, UUID resource, String username) {
        authorize(invocation, ResourceAdministration.EDIT, resource);
        if (username != null && (username.isBlank() || username.length() > 256)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "username length 1..256");
        }
        ServiceKey<Object> key = hook(resource, "selfTest").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This resource has no built-in test"));
        return coordinator.call(invocation, key, resource, impl -> {
            Object findings = reflect(impl, "selfTest", invocation, resource, username);
            List<Map<String, String>> rows = new ArrayList<>();
            if (findings instanceof List<?> list) {
                for (Object finding : list) {
                    rows.add(stringMap(finding));
                }
            }
            return List.copyOf(rows);
        });
    }

    /**
     * Hex SHA-1 of the encoded certificate bytes; HexFormat.of() yields lower case, so callers
     * comparing with the upper-case thumbprints above need case-insensitive comparison.
     */
    public static String sha1(byte[] der) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(der));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to occur.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signal's own stored head is preferred; only when it gives no provider does the full
     * providersOf chain run for this one id, and the result may still be null.
     */
    public UUID providerOf(UUID signalId) {
        UUID fromHead = provider(store.head(signalId).orElse(null));
        if (fromHead != null) {
            return fromHead;
        }
        return providersOf(List.of(signalId)).get(signalId);
    }

    /**
     * Remote providers take precedence; only ids they do not know fall through to local
     * resolution. With no remote providers, or none that know any id, local resolution handles
     * everything.
     */
    public Map<UUID, UUID> providersOf(Collection<UUID> signalIds) {
        Map<UUID, UUID> remote = remoteProviders.any()
                ? remoteProviders.knownProvidersOf(signalIds) : Map.of();
        if (remote.isEmpty()) {
            return localProvidersOf(signalIds);
        }
        List<UUID> unresolved = new ArrayList<>();
        for (UUID id : signalIds) {
            if (!remote.containsKey(id)) {
                unresolved.add(id);
            }
        }
        Map<UUID, UUID> providers = new HashMap<>(remote);
        if (!unresolved.isEmpty()) {
            providers.putAll(localProvidersOf(unresolved));
        }
        return providers;
    }

    /**
     * First tries the signal directories; comparing with the distinct-id count keeps duplicates
     * from hiding a miss, e.g. [a, a, b] gives 2 and needs 2 hits. Ids still missing go to the
     * resource store.
     */
    private Map<UUID, UUID> localProvidersOf(Collection<UUID> signalIds) {
        Map<UUID, UUID> resolved = directories.providersOf(new java.util.LinkedHashSet<>(signalIds));
        if (resolved.size() == new HashSet<>(signalIds).size()) {
            return resolved;
        }
        List<UUID> unresolved = new ArrayList<>();
        for (UUID id : signalIds) {
            if (!resolved.containsKey(id)) {
                unresolved.add(id);
            }
        }
        Map<UUID, UUID> merged = new HashMap<>(resolved);
        merged.putAll(storedProvidersOf(unresolved));
        return merged;
    }

    /**
     * Resolves from stored heads, then the directories for ids with no head, then remote providers
     * for ids that remain missing.
     */
    private Map<UUID, UUID> storedProvidersOf(Collection<UUID> signalIds) {
        Map<UUID, UUID> providers = new HashMap<>();
        Map<UUID, ResourceRevision> heads;
        try {
            heads = store.heads(signalIds);
        } catch (Failure failure) {
            // Only UNAVAILABLE is tolerated; other store failures propagate to the caller.
            if (failure.code() != Failure.Code.UNAVAILABLE) {
                throw failure;
            }
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.DEBUG,
                    "Resource store unavailable; resolving providers from the signal directories", failure);
            // With the store down, the directories and remote providers are asked for every
            // requested id.
            return withRemote(signalIds, directories.providersOf(new java.util.LinkedHashSet<>(signalIds)));
        }
        // Heads that are retired or lack a usable providerId leave their id unresolved without
        // error.
        heads.forEach((id, head) -> {
            UUID provider = provider(head);
            if (provider != null) {
                providers.put(id, provider);
            }
        });
        // Only ids the store returned no head for count as unresolved, and only those are offered
        // to the directories and to remote providers.
        List<UUID> unresolved = new ArrayList<>();
        for (UUID id : new java.util.LinkedHashSet<>(signalIds)) {
            if (!heads.containsKey(id)) {
                unresolved.add(id);
            }
        }
        if (!unresolved.isEmpty()) {
            providers.putAll(directories.providersOf(unresolved));
        }
        return withRemote(unresolved, providers);
    }

    /**
     * Asks remote providers only for ids still absent from the resolved map, and skips the call
     * when none are missing or no remote providers exist.
     */
    private Map<UUID, UUID> withRemote(Collection<UUID> signalIds, Map<UUID, UUID> resolved) {
        List<UUID> missing = new ArrayList<>();
        for (UUID id : signalIds) {
            if (!resolved.containsKey(id)) {
                missing.add(id);
            }
        }
        if (missing.isEmpty() || !remoteProviders.any()) {
            return resolved;
        }
        Map<UUID, UUID> result = new HashMap<>(resolved);
        result.putAll(remoteProviders.providersOf(missing));
        return result;
    }

    /**
     * Reads providerId from the head's JSON body; a missing or retired head, a non-text value or a
     * string that is not a UUID all give null instead of an error.
     */
    private static UUID provider(ResourceRevision head) {
        if (head == null || head.retired()) {
            return null;
        }
        JsonNode provider = CanonicalJson.object(head.content().bodyJson()).path("providerId");
        if (!provider.isTextual()) {
            return null;
        }
        try {
            return UUID.fromString(provider.textValue());
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Deterministic identity of the built-in system tag provider. */
    static final UUID SYSTEM_TAG_PROVIDER = UUID.nameUUIDFromBytes(
            "com.rennerio.scadaops.tags/system".getBytes(StandardCharsets.UTF_8));
    /**
     * Fixed body handed to openBuiltInSignals when the system provider has no stored resource.
     */
    private static final String SYSTEM_TAG_BODY = "{\"name\":\"System\"}";
    /**
     * Computed once at class load from SYSTEM_TAG_BODY, so the revision stays the same across
     * restarts.
     */
    private static final Digest SYSTEM_TAG_REVISION = sha256(SYSTEM_TAG_BODY);

    /**
     * Hex SHA-256 of the UTF-8 bytes, wrapped as a Digest.
     */
    private static Digest sha256(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8));
            return new Digest(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The system provider with no stored head is typed as FeatureBackend.TAG_PROVIDER; any other
     * provider needs a live, non-retired head whose typeId selects the service.
     */
    private ServiceKey<SignalProvider> signalKey(UUID provider) {
        NamespacedId providerType = SYSTEM_TAG_PROVIDER.equals(provider) && store.head(provider).isEmpty()
                ? FeatureBackend.TAG_PROVIDER
                : store.head(provider).filter(head -> !head.retired())
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Signal provider not found"))
                .content().typeId();
        return coordinator.serviceKey(SIGNALS_FAMILY, providerType, SignalProvider.class)
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No running signal provider for this type"));
    }

    /**
     * Tried in order: the built-in system provider when it is not stored, then a remote provider
     * known by this id, then a locally stored provider resolved through signalKey.
     */
    public SignalAccess openSignals(Invocation invocation, UUID provider) {
        if (SYSTEM_TAG_PROVIDER.equals(provider) && store.head(provider).isEmpty()) {
            return coordinator.openBuiltInSignals(invocation, signalKey(provider),
                    provider, SYSTEM_TAG_REVISION, SYSTEM_TAG_BODY);
        }
        Optional<RemoteProvider> remote = remoteProviders.provider(provider);
        if (remote.isPresent()) {
            return coordinator.openKernelSignals(invocation, RemoteProviders.KEY, remoteProviders,
                    new SignalProvider.Provider(provider, remote.get().revision(), remote.get().bodyJson()));
        }
        return coordinator.openSignals(invocation, signalKey(provider), provider);
    }

    public SignalProvider.NodePage browseSignals(Invocation invocation, Workspace workspace,
                                                 UUID provider, String folder, String cursor, int maxResults) {
        // Only requires the caller to have SignalProvider.READ somewhere; per-signal visibility is
        // applied afterwards by readable.
        authorizeSome(invocation, SignalProvider.READ);
        SignalAccess access = workspace.signals(invocation, provider);
        // The browse runs inside exclusively so it does not overlap other use of the same
        // SignalAccess.
        SignalProvider.NodePage page = access.exclusively(() -> {
            try {
                return access.browseFolder(invocation, folder, cursor, maxResults);
            } catch (Failure failure) {
                // An UNAVAILABLE access is dropped from the workspace so a later call opens a
                // fresh one; the failure is still rethrown.
                if (failure.code() == Failure.Code.UNAVAILABLE) {
                    workspace.discardSignals(provider, access);
                }
                throw failure;
            }
        });
        // Pages from remote providers are returned without the local read filtering.
        if (remoteProviders.isRemote(provider)) {
            return page;
        }
        return readable(invocation, provider, page);
    }

    public Map<String, SignalProvider.Signal> resolveSignalPaths(Invocation invocation, Workspace workspace,
                                                                 UUID provider, List<String> paths) {
        // Path resolution pages through folders with browseSignals, so every lookup gets the same
        // permission filtering as an interactive browse.
        return TagPathResolver.resolve(paths, (folder, cursor, maxResults) ->
                browseSignals(invocation, workspace, provider, folder, cursor, maxResults));
    }

    /** Drops signals the caller may not read and marks folders without readable signals as leaves. */
    private SignalProvider.NodePage readable(Invocation invocation, UUID provider, SignalProvider.NodePage page) {
        List<UUID> signalIds = new ArrayList<>();
        for (SignalProvider.Node node : page.nodes()) {
            if (node.signal() != null) {
                signalIds.add(node.signal().id().signalId());
            }
        }
        TagReadSecurity.Reader reader = tagSecurity().reader(invocation);
        // Both security queries are skipped when there is nothing to ask about.
        Set<UUID> hidden = signalIds.isEmpty() ? Set.of() : reader.denied(signalIds);
        List<String> folders = new ArrayList<>();
        for (SignalProvider.Node node : page.nodes()) {
            if (node.signal() == null && node.hasChildren()) {
                folders.add(node.path());
            }
        }
        Set<String> emptyFolders = folders.isEmpty() ? Set.of() : reader.withoutReadable(provider, folders);
        // The original page is returned unchanged when nothing is hidden or collapsed.
        if (hidden.isEmpty() && emptyFolders.isEmpty()) {
            return page;
        }
        List<SignalProvider.Node> visible = new ArrayList<>();
        for (SignalProvider.Node node : page.nodes()) {
            if (node.signal() != null && hidden.contains(node.signal().id().signalId())) {
                continue;
            }
            if (node.signal() == null && emptyFolders.contains(node.path())) {
                // A folder with no readable signals is kept but rebuilt with no signal and
                // hasChildren false, so clients show it as a leaf.
                visible.add(new SignalProvider.Node(node.path(), node.name(), node.kind(), null, false));
            } else {
                visible.add(node);
            }
        }
        // Keeps the provider's cursor and namespace revision so paging continues from the
        // unfiltered position.
        return new SignalProvider.NodePage(visible, page.nextCursor(), page.namespaceRevision());
    }

    /**
     * Exactly one of result and error is set: a successful read carries the result with a null
     * error code.
     */
    public record SignalRead(UUID signal, SignalProvider.ReadResult result, Failure.Code error) {}

    /**
     * Opens the provider first; if opening fails, every index in the group gets that failure code,
     * which therefore takes precedence over permission denial. Otherwise denied signals get
     * PERMISSION_DENIED, and the remaining indexes are returned, e.g. indexes [0, 2] with
     * signals[2] denied gives [0].
     */
    static List<Integer> openThenRefuse(List<UUID> signals, List<Integer> indexes, Set<UUID> denied,
                                        Runnable open, SignalRead[] results) {
        try {
            open.run();
        } catch (Failure failure) {
            for (int index : indexes) {
                results[index] = new SignalRead(signals.get(index), null, failure.code());
            }
            return List.of();
        }
        List<Integer> allowed = new ArrayList<>();
        for (int index : indexes) {
            if (denied.contains(signals.get(index))) {
                results[index] = new SignalRead(signals.get(index), null, Failure.Code.PERMISSION_DENIED);
            } else {
                allowed.add(index);
            }
        }
        return allowed;
    }

    public List<SignalRead> readSignals(Invocation invocation, Workspace workspace, List<UUID> signalIds) {
        authorizeSome(invocation, SignalProvider.READ);
        // Copied so later indexing works on a stable list; duplicates are kept and each position
        // gets its own result.
        List<UUID> requested = List.copyOf(signalIds);
        if (requested.isEmpty() || requested.size() > 256) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Read 1 to 256 signals");
        }
        // Results are placed by request position, so the returned list matches the order of
        // signalIds.
        SignalRead[] results = new SignalRead[requested.size()];
        // Insertion order keeps providers in the order their first signal appears in the request.
        Map<UUID, List<Integer>> groups = new LinkedHashMap<>();
        Map<UUID, UUID> providers = providersOf(requested);
        Set<UUID> denied = tagSecurity().reader(invocation).denied(requested);
        for (int i = 0; i < requested.size(); i++) {
            UUID provider = providers.get(requested.get(i));
            if (provider == null) {
                results[i] = new SignalRead(requested.get(i), null, Failure.Code.NOT_FOUND);
            } else {
                groups.computeIfAbsent(provider, ignored -> new ArrayList<>()).add(i);
            }
        }
        for (Map.Entry<UUID, List<Integer>> group : groups.entrySet()) {
            // A one-element array lets the open callback hand the opened access back out of the
            // lambda.
            SignalAccess[] opened = new SignalAccess[1];
            List<Integer> permitted = openThenRefuse(requested, group.getValue(), denied,
                    () -> opened[0] = workspace.signals(invocation, group.getKey()), results);
            if (permitted.isEmpty()) {
                continue;
            }
            // Replaces the group's indexes with the permitted ones, so the result loop and the
            // failure handler below only touch signals that were actually requested from the
            // provider.
            group.setValue(permitted);
            List<SignalProvider.SignalId> ids = group.getValue().stream()
                    .map(index -> new SignalProvider.SignalId(group.getKey(), requested.get(index))).toList();
            try {
                SignalAccess access = opened[0];
                List<SignalProvider.ReadResult> values = access.exclusively(() -> {
                    try {
                        return access.read(invocation, ids);
                    } catch (Failure failure) {
                        if (failure.code() == Failure.Code.UNAVAILABLE) {
                            workspace.discardSignals(group.getKey(), access);
                        }
                        throw failure;
                    }
                });
                // Relies on read returning values in the same order as ids, pairing the i-th value
                // with the i-th permitted index.
                for (int i = 0; i < ids.size(); i++) {
                    results[group.getValue().get(i)] = new SignalRead(requested.get(group.getValue().get(i)),
                            values.get(i), null);
                }
            } catch (Failure failure) {
                // A failed read marks every permitted signal of this provider with the failure
                // code and does not affect other providers.
                for (int index : group.getValue()) {
                    results[index] = new SignalRead(requested.get(index), null, failure.code());
                }
            }
        }
        // Every slot is filled by this point, as NOT_FOUND, an open failure, a denial, a value or
        // a read failure, which List.of requires since it rejects null elements.
        return List.of(results);
    }

}
