/*
 * Keeps a concurrent map from kind identifier to NotificationChannelType, seeded with built-in
 * kinds by withBuiltIns and extended at runtime through add, whose returned handle removes that
 * same entry. A channel is built by looking up its kind and passing the settings JSON plus a Host
 * to the type's create method. The Host exposes profile data, timeouts and a secret lookup.
 * validate runs this construction with a secret lookup that always throws, while instance passes
 * the caller's real lookup. Every registration and withdrawal notifies one replaceable listener,
 * and close shuts the HttpClient that the built-in outbound channels share.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.NotificationChannel;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** The notification channel dialect registry: built-in dialects plus any the
 * plugins publish, and the construction of channel instances from profiles. */
final class ChannelRegistry implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(ChannelRegistry.class.getName());

    /** Identifiers under this publisher belong to the gateway. */
    static final String FIRST_PARTY = "com.rennerio.scadaops/";

    /**
     * ConcurrentHashMap lets add, withdrawal and lookups run on different threads without locking.
     */
    private final Map<String, NotificationChannelType> types = new ConcurrentHashMap<>();
    /** Shared by the built-in outbound channels. */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    /** Notified after a kind is published or withdrawn. */
    private volatile Runnable onChange = () -> {};

    /**
     * Built-in kinds go straight into the map rather than through add, so they skip the
     * reserved-publisher check and notify no listener. The sms and voice kinds share one wire
     * object built on the same HttpClient.
     */
    static ChannelRegistry withBuiltIns(Supplier<Mailer> mailer) {
        var registry = new ChannelRegistry();
        registry.types.put("com.rennerio.scadaops/email", new EmailChannel.Type(mailer));
        registry.types.put("com.rennerio.scadaops/webhook", new WebhookChannel.Type(registry.http));
        var twilio = new TwilioWire(registry.http);
        registry.types.put("com.rennerio.scadaops/sms", TwilioChannels.sms(twilio, registry.http));
        registry.types.put("com.rennerio.scadaops/voice", TwilioChannels.voice(twilio));
        return registry;
    }

    /** A fixed mailer. */
    static ChannelRegistry withBuiltIns(Mailer mailer) {
        // The supplier hands back the same mailer on every call.
        return withBuiltIns(() -> mailer);
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one. The field is volatile
     * so threads running changed see the newest listener.
     */
    void onChange(Runnable listener) { this.onChange = listener; }

    /** The kind registered under the identifier, or null. */
    NotificationChannelType type(String kind) {
        // A null kind returns null here instead of reaching ConcurrentHashMap.get, which rejects
        // null keys.
        return kind == null ? null : types.get(kind);
    }

    /** The available kinds, sorted by kind. */
    List<NotificationChannelType.Descriptor> catalog() {
        var out = new ArrayList<NotificationChannelType.Descriptor>();
        for (var type : types.values()) out.add(type.descriptor());
        // Sorting makes the order independent of hash-map iteration, and List.copyOf returns an
        // unmodifiable snapshot.
        out.sort(java.util.Comparator.comparing(NotificationChannelType.Descriptor::kind));
        return List.copyOf(out);
    }

    /** Publishes an application-supplied kind and returns its withdrawal. */
    AutoCloseable add(NotificationChannelType type) {
        if (type == null) throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION,
                "Channel type required");
        NotificationChannelType.Descriptor descriptor;
        try {
            // Any runtime failure from descriptor(), a null result included, is rethrown as
            // INVALID_CONFIGURATION carrying the original message.
            descriptor = java.util.Objects.requireNonNull(type.descriptor(), "descriptor");
        } catch (RuntimeException failure) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION,
                    "Channel descriptor: " + failure.getMessage());
        }
        String kind = descriptor.kind();
        // The message drops the trailing slash, giving "The publisher com.rennerio.scadaops is
        // reserved".
        if (kind.startsWith(FIRST_PARTY)) throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.CONFLICT,
                "The publisher " + FIRST_PARTY.substring(0, FIRST_PARTY.length() - 1)
                        + " is reserved");
        // putIfAbsent checks and inserts in one atomic step. When two callers add the same kind at
        // once, exactly one succeeds and the other gets CONFLICT.
        if (types.putIfAbsent(kind, type) != null) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CONFLICT,
                    "The channel kind " + kind + " is already registered");
        }
        LOG.log(System.Logger.Level.INFO, "Notification channel kind registered: " + kind);
        changed();
        return () -> {
            // The two-argument remove deletes the entry only while the kind still maps to this
            // exact type. Closing the handle twice, or after another type has taken the kind, does
            // nothing and sends no second notification.
            if (types.remove(kind, type)) {
                LOG.log(System.Logger.Level.INFO,
                        "Notification channel kind withdrawn: " + kind);
                changed();
            }
        };
    }

    private void changed() {
        // A failing listener is logged and swallowed, so a map change that has already happened is
        // not reported to the caller as failed.
        try { onChange.run(); } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Channel registry listener failed", failure);
        }
    }

    /** Validates profile settings by constructing the channel with no secrets readable. */
    Set<UUID> validate(String kind, String settingsJson, String name,
                       int timeoutMs, int ttlHours, boolean allowHttp) {
        // An unknown kind here is a configuration error. By contrast, instance reports
        // UNAVAILABLE, because a stored profile can name a kind that has since been withdrawn.
        var type = require(kind);
        // Any type that reads a secret during create fails validation with UNSUPPORTED. The zone
        // is the system default, as no profile zone is given.
        var host = host(new UUID(0, 0), name, java.time.Duration.ofMillis(timeoutMs),
                java.time.Duration.ofHours(ttlHours), allowHttp, java.time.ZoneId.systemDefault(),
                id -> { throw new com.rennerio.scadaops.sdk.Failure(
                        com.rennerio.scadaops.sdk.Failure.Code.UNSUPPORTED,
                        "Secrets are not read while validating settings"); });
        var channel = type.create(settingsJson, host);
        if (channel == null) throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION,
                "The channel kind gave no channel");
        // The result is the set of secret ids the channel declares, copied into an immutable set.
        return Set.copyOf(channel.secrets());
    }

    private NotificationChannelType require(String kind) {
        var type = type(kind);
        if (type == null) throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION,
                "The channel kind " + kind + " is not registered on this gateway");
        return type;
    }

    /** A channel instance from a profile; the profile kind must be resolvable. */
    NotificationChannel instance(UUID profileId, NotificationConfig.Profile profile,
                                 java.util.function.Function<UUID, String> secrets,
                                 java.time.ZoneId zone) {
        // A null profile kind also resolves to null and ends in UNAVAILABLE.
        var type = type(profile.kind());
        if (type == null) throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                "The channel kind " + profile.kind() + " is not available on this gateway");
        var host = host(profileId, profile.name(), java.time.Duration.ofMillis(profile.timeoutMs()),
                java.time.Duration.ofHours(profile.linkTtlHours()), profile.allowHttp(), zone, secrets);
        var channel = type.create(profile.settingsJson(), host);
        if (channel == null) throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                "The channel kind gave no channel");
        return channel;
    }

    /**
     * The Host only returns the captured arguments. Its secret method answers null for a null id
     * without calling the lookup function.
     */
    static NotificationChannelType.Host host(UUID profileId, String name,
            java.time.Duration timeout, java.time.Duration ttl, boolean development,
            java.time.ZoneId zone, java.util.function.Function<UUID, String> secrets) {
        return new NotificationChannelType.Host() {
            public UUID profileId() { return profileId; }
            public String profileName() { return name; }
            @Override public java.time.ZoneId zone() { return zone; }
            @Override public java.time.Duration timeout() { return timeout; }
            public java.time.Duration linkTtl() { return ttl; }
            @Override public boolean development() { return development; }
            @Override public String secret(UUID secretId) {
                return secretId == null ? null : secrets.apply(secretId);
            }
            @Override public String callbackPath(String kind) {
                // Which profile a delivery came from is in the path.
                return "/api/v1/alarms/notification/callbacks/" + profileId + "/" + kind;
            }
        };
    }

    /**
     * Closing shuts the client that the built-in webhook, sms and voice types were given at
     * construction.
     */
    @Override public void close() { http.close(); }
}
