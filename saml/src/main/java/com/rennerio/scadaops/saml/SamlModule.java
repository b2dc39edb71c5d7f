/*
 * Adds SAML 2.0 sign-in to the gateway and serves each SAML profile's service-provider metadata as
 * a downloadable XML file. The host calls prepare with a ModuleContext and then start. start
 * registers the SamlProviderType with the identity registry, begins watching provider profiles
 * into an in-memory map, and registers a GET route. The route handler reads only that map: it
 * finds the profile by the path id, rebuilds SamlSettings from the profile's settings and
 * development flag, works out the callback URL, and returns the XML from SamlProvider.metadata.
 */
package com.rennerio.scadaops.saml;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.IdentityExtensions;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enterprise sign-in through SAML 2.0. Registers the SAML provider kind,
 * watches the sign-in profiles and mounts a route that offers their
 * service-provider metadata.
 */
public final class SamlModule implements GatewayModule {

    public static final String MODULE_ID = "com.rennerio.scadaops.saml";
    static final NamespacedId PROFILE_TYPE = new NamespacedId("com.rennerio.scadaops.identity/provider");
    static final NamespacedId USERS_EDIT = new NamespacedId("com.rennerio.scadaops/users.edit");

    private static final System.Logger LOG = System.getLogger(SamlModule.class.getName());

    private final SamlProviderType type;
    /**
     * Profile bodies keyed by resource id, written only by the watcher callbacks; a concurrent map
     * so the route handler can read it while those callbacks replace entries.
     */
    private final Map<UUID, Map<?, ?>> profiles = new ConcurrentHashMap<>();
    /**
     * Set by prepare; start refuses to run while it is still null.
     */
    private ModuleContext context;

    public SamlModule() {
        this(new SamlProviderType());
    }

    /**
     * Lets a caller supply the provider type, for instance one built on a fixed Clock; the public
     * constructor uses a default SamlProviderType.
     */
    SamlModule(SamlProviderType type) {
        this.type = type;
    }

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
    }

    @Override
    public void start() {
        // start depends on prepare having been called first.
        if (context == null) {
            throw new IllegalStateException("Module not prepared");
        }
        Optional<ServiceHandle<IdentityExtensions>> host =
                context.find(Identities.FAMILY, IdentityExtensions.SERVICE, IdentityExtensions.class);
        // Without the identity registry the module does nothing more: it sets up no profile watch
        // and no metadata route.
        if (host.isEmpty()) {
            LOG.log(System.Logger.Level.WARNING,
                    "The gateway offers no identity provider registry: SAML sign-in is unavailable");
            return;
        }
        // One invocation, built with a ten-second duration, serves both the kind registration and
        // the route registration below.
        Invocation invocation = context.invocation(Duration.ofSeconds(10));
        try {
            ServiceHandle<IdentityExtensions> h = host.get();
            // The handle returned by register is passed to context.own.
            context.own(h.call(invocation, x -> x.register(invocation, type)));
            LOG.log(System.Logger.Level.INFO, "SAML 2.0 sign-in kind registered");
        } catch (Failure f) {
            LOG.log(System.Logger.Level.WARNING, "SAML sign-in kind not registered: " + f.getMessage());
        }
        watchProfiles();
        mountMetadata(invocation);
    }

    /** The provider type this module registers. */
    SamlProviderType type() {
        return type;
    }

    private void watchProfiles() {
        try {
            context.watch(PROFILE_TYPE, new ResourceWatcher() {
                @Override public void snapshot(List<ResourceRevision> heads) {
                    // A snapshot replaces the whole map. Clearing first drops profiles that no
                    // longer exist, then every head goes through applied as if it had just
                    // arrived.
                    profiles.clear();
                    heads.forEach(this::applied);
                }
                @Override public void applied(ResourceRevision revision) {
                    UUID id = revision.content().resourceId();
                    // A retired revision removes the profile instead of storing its body.
                    if (revision.retired()) {
                        profiles.remove(id);
                        return;
                    }
                    Object body = Json.parse(revision.content().bodyJson());
                    // Only a JSON object is stored; any other body leaves the map unchanged for
                    // that id.
                    if (body instanceof Map<?, ?> m) {
                        profiles.put(id, m);
                    }
                }
                @Override public void retired(UUID resourceId) {
                    profiles.remove(resourceId);
                }
            });
        } catch (Failure f) {
            // Sign-in works without the metadata; it is simply not offered.
            LOG.log(System.Logger.Level.INFO, "SAML metadata is not offered (no profile watch): " + f.getMessage());
        }
    }

    private void mountMetadata(Invocation invocation) {
        try {
            // When no route registry is offered, nothing is mounted and nothing is logged.
            context.find(RouteContribution.FAMILY, RouteExtensions.SERVICE, RouteExtensions.class)
                    .ifPresent(h -> context.own(h.call(invocation, x -> x.register(invocation, metadataRoute()))));
        } catch (Failure f) {
            LOG.log(System.Logger.Level.INFO, "SAML metadata route not mounted: " + f.getMessage());
        }
    }

    /**
     * Builds a GET route on metadata/{id} under the module id that requires the USERS_EDIT
     * permission; its handle method delegates to metadata.
     */
    RouteContribution metadataRoute() {
        RouteContribution.Descriptor descriptor = new RouteContribution.Descriptor(
                MODULE_ID, RouteContribution.Method.GET, "metadata/{id}", USERS_EDIT,
                "The service provider metadata (XML) of a SAML sign-in profile, for the identity provider's administrator;"
                        + " ?base= overrides the gateway address", null, null, 0, Duration.ofSeconds(10));
        return new RouteContribution() {
            @Override public Descriptor descriptor() {
                return descriptor;
            }

            @Override public Response handle(Request request) {
                return metadata(request);
            }
        };
    }

    RouteContribution.Response metadata(RouteContribution.Request request) {
        UUID id;
        try {
            // A malformed id answers NOT_FOUND, the same as an unknown one, so callers cannot tell
            // the two apart.
            id = UUID.fromString(request.pathParams().get("id"));
        } catch (IllegalArgumentException bad) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such sign-in profile");
        }
        Map<?, ?> profile = profiles.get(id);
        // The watched resource type covers every provider kind, so a profile of another kind is
        // treated as missing too.
        if (profile == null || !SamlProviderType.KIND.equals(profile.get("kind"))) {
            throw new Failure(Failure.Code.NOT_FOUND, "No SAML sign-in profile with that id");
        }
        Object settingsValue = profile.get("settings");
        // SamlSettings.parse takes JSON text, so the stored settings value is rendered back to
        // JSON; a profile without settings parses as an empty object.
        String settingsJson = settingsValue == null ? "{}" : Json.render(settingsValue);
        // Development mode is on only when the profile holds the boolean true; a missing value or
        // the string "true" leaves it off.
        boolean development = Boolean.TRUE.equals(profile.get("development"));
        SamlSettings settings = SamlSettings.parse(settingsJson, development);
        String callback = callbackUrl(request, id, profile.get("callbackUrl"));
        byte[] body = SamlProvider.metadata(settings, callback).getBytes(StandardCharsets.UTF_8);
        // The Content-Disposition header makes browsers save the XML as a file named after the
        // profile id.
        return new RouteContribution.Response(200, "application/samlmetadata+xml; charset=utf-8", body,
                Map.of("Content-Disposition",
                        "attachment; filename=\"scadaops-saml-" + id + ".xml\""));
    }

    /**
     * Case-insensitive header lookup that returns the first value, or null when the header is
     * absent or has no values.
     */
    private static String header(RouteContribution.Request request, String name) {
        for (Map.Entry<String, List<String>> e : request.headers().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().getFirst();
            }
        }
        return null;
    }

    // The profile's callback URL: its own setting if given, else `?base=`,
    // else the request's host and scheme; the origin must be http(s).
    private static String callbackUrl(RouteContribution.Request request, UUID id, Object override) {
        // A profile's own callback URL is returned exactly as given and skips the origin check
        // below.
        if (override instanceof String url && !url.isBlank()) {
            return url;
        }
        List<String> base = request.query().get("base");
        String origin = base == null || base.isEmpty() ? null : base.getFirst();
        if (origin == null) {
            String host = header(request, "host");
            // The host must be 1 to 255 letters, digits, dots, hyphens, colons or brackets, so a
            // port or a bracketed IPv6 literal is accepted.
            if (host == null || !host.matches("[A-Za-z0-9.:\\[\\]-]{1,255}")) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "The request has no usable host; pass ?base=https://gateway.example");
            }
            // X-Forwarded-Proto wins over the scheme header when both are present.
            String proto = header(request, "x-forwarded-proto");
            if (proto == null) {
                proto = header(request, "x-scadaops-scheme");
            }
            // Any scheme value other than http, in any letter case, yields https, and so does
            // having no scheme header at all.
            String scheme = "http".equalsIgnoreCase(proto) ? "http" : "https";
            origin = scheme + "://" + host;
        }
        // Both a ?base= value and a host-derived origin must pass this check; a path of unreserved
        // characters may follow the host, but a query, fragment or user info fails it.
        if (!origin.matches("https?://[A-Za-z0-9.:\\[\\]-]{1,255}(/[A-Za-z0-9._~/-]*)?")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "base must be an http(s) origin");
        }
        // Strips every trailing slash, so a base of two slashes after the path still gives a
        // single slash before the api segment.
        while (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        // The schema in SamlProviderType names this callback URL as the default entity id of the
        // gateway.
        return origin + "/api/v1/auth/providers/" + id + "/callback";
    }
}
