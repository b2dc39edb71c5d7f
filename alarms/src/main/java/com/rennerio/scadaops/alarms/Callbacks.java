/*
 * Receives inbound notification-channel callbacks for a profile, hands them to that profile's
 * channel, and applies the acknowledgements and receipts the channel asks for. handle resolves the
 * profile, type and channel instance, then passes an Acks scoped to that one profile. Through Acks
 * the channel can only see or change that profile's deliveries. Acknowledgements go through
 * AlarmEngine. Every accepted or refused attempt is written to DeliveryLedger, and forged
 * callbacks are counted in the shared metrics map.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.NotificationChannel;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;

import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Callbacks: signature checked and answered by the channel, acknowledgements applied here. */
final class Callbacks {
    private static final System.Logger LOG = System.getLogger(Callbacks.class.getName());
    /** At most this many forged-callback audit records per profile per minute. */
    static final int FORGED_RECORDS_PER_MINUTE = 10;

    private final ChannelRegistry registry;
    private final Map<UUID, Notifier.Named<NotificationConfig.Profile>> profiles;
    private final Map<UUID, Notifier.Metrics> metrics;
    private final DeliveryLedger ledger;
    private final AckCodes codes;
    private final NotificationLinks links;
    private final AlarmStore store;
    private final AlarmEngine engine;
    private final java.util.function.Function<UUID, String> secrets;
    private final Clock clock;
    private final ZoneId zone;
    /**
     * Maps a profile id to {epoch minute, records in that minute}. Only recordForged, which is
     * synchronized, touches it.
     */
    private final Map<UUID, long[]> forgedWindow = new HashMap<>();

    Callbacks(ChannelRegistry registry, Map<UUID, Notifier.Named<NotificationConfig.Profile>> profiles,
            Map<UUID, Notifier.Metrics> metrics, DeliveryLedger ledger, AckCodes codes, NotificationLinks links,
            AlarmStore store, AlarmEngine engine, java.util.function.Function<UUID, String> secrets,
            Clock clock, ZoneId zone) {
        this.registry = registry;
        this.profiles = profiles;
        this.metrics = metrics;
        this.ledger = ledger;
        this.codes = codes;
        this.links = links;
        this.store = store;
        this.engine = engine;
        this.secrets = secrets;
        this.clock = clock;
        this.zone = zone;
    }

    /**
     * Checks run in order, each with its own reply: unknown profile or type gives 404, a callback
     * kind the type does not declare gives 404, a channel instance that cannot be built gives 503,
     * a channel that returns null gives 404, and a runtime failure inside the channel gives 500.
     */
    AlarmNotifications.CallbackReply handle(AlarmNotifications.Callback callback) {
        Notifier.Named<NotificationConfig.Profile> named = profiles.get(callback.profileId());
        NotificationChannelType type = named == null ? null : registry.type(named.body().kind());
        if (type == null) {
            return reply(404, "Unknown notification profile");
        }
        if (!type.descriptor().callbacks().contains(callback.kind())) {
            return reply(404, "Unknown callback");
        }
        NotificationChannel channel;
        try {
            channel = registry.instance(callback.profileId(), named.body(), secrets, zone);
        } catch (Failure failure) {
            return reply(503, "The notification profile is not available");
        }
        try {
            AlarmNotifications.CallbackReply answer =
                    channel.callback(callback, new Acks(callback.profileId(), named.body()));
            return answer == null ? reply(404, "Unknown callback") : answer;
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Notification callback " + callback.kind()
                    + " failed in its channel", failure);
            return reply(500, "The callback failed");
        }
    }

    /**
     * Bound to one profile. Every lookup is filtered on profileId, so a channel cannot read or
     * change another profile's deliveries.
     */
    private final class Acks implements NotificationChannel.Acknowledger {
        private final UUID profileId;
        private final NotificationConfig.Profile profile;

        Acks(UUID profileId, NotificationConfig.Profile profile) {
            this.profileId = profileId;
            this.profile = profile;
        }

        private String channel() {
            return profile.channelLabel();
        }

        @Override
        public Optional<NotificationChannel.DeliveryInfo> delivery(UUID deliveryId) {
            if (deliveryId == null) {
                return Optional.empty();
            }
            // A delivery under another profile looks the same as a missing one. The alarm is
            // attached only when both ids are present and current() still finds that occurrence.
            return ledger.find(deliveryId)
                    .filter(e -> profileId.equals(e.profileId()))
                    .map(e -> {
                        AlarmNotifications.Delivery d = e.delivery();
                        AlarmStatus alarm = d.occurrenceId() == null || e.alarmId() == null
                                ? null : current(e.alarmId(), d.occurrenceId());
                        return new NotificationChannel.DeliveryInfo(d.id(), d.to(), e.contact(),
                                e.providerSid(), e.speech(), d.occurrenceId(), alarm);
                    });
        }

        @Override
        public boolean receipt(UUID deliveryId, String receipt) {
            if (deliveryId == null || receipt == null) {
                return false;
            }
            // Only these receipt values are accepted; any other value returns false and writes
            // nothing.
            if (!Set.of("DELIVERED", "UNDELIVERED", "FAILED",
                    "ANSWERED", "NO_ANSWER", "BUSY").contains(receipt)) {
                return false;
            }
            Optional<DeliveryLedger.Entry> entry = ledger.find(deliveryId)
                    .filter(e -> profileId.equals(e.profileId()));
            if (entry.isEmpty()) {
                return false;
            }
            return ledger.receipt(deliveryId, receipt, clock.instant());
        }

        @Override
        public NotificationChannel.AckOutcome acknowledgeByCode(String code, String address,
                String via, String how) {
            // Each refusal below is recorded through rejected. The occurrence id is included once
            // the code is known, and the status once the alarm has been found.
            if (code == null || address == null) {
                return rejected(address, null, null, "No code found");
            }
            Optional<AckCodes.Code> stored = codes.find(code);
            if (stored.isEmpty()) {
                return rejected(address, null, null, "Unknown code");
            }
            AckCodes.Code c = stored.get();
            if (!c.phone().equals(address)) {
                return rejected(address, null, null, "This code was not sent to this phone");
            }
            if (c.usedAt() != null) {
                return rejected(address, c.occurrenceId(), null, "This code was already used");
            }
            // The instant of expiry itself already counts as expired.
            if (!clock.instant().isBefore(c.expires())) {
                return rejected(address, c.occurrenceId(), null, "This code has expired");
            }
            AlarmStatus status = current(c.alarmId(), c.occurrenceId());
            if (status == null) {
                return rejected(address, c.occurrenceId(), null, "The alarm is no longer current");
            }
            if (status.state().acknowledged()) {
                return rejected(address, c.occurrenceId(), status, "The alarm is already acknowledged");
            }
            // The code is used up only after every check has passed, so a refusal for a stale or
            // already acknowledged alarm leaves it usable. If use returns false, another request
            // took the code after the find above.
            if (!codes.use(c.code(), clock.instant())) {
                return rejected(address, c.occurrenceId(), status, "This code was already used");
            }
            return acknowledge(status, address, c.contact() + " via " + via, how);
        }

        @Override
        public String ticket(UUID deliveryId) {
            Optional<NotificationChannel.DeliveryInfo> info = delivery(deliveryId);
            if (info.isEmpty() || info.get().alarm() == null) {
                return null;
            }
            AlarmStatus alarm = info.get().alarm();
            String contact = info.get().contact() == null ? "Unknown contact" : info.get().contact();
            return links.issue(alarm.alarmId(), alarm.occurrenceId(), contact, info.get().to(),
                    clock.instant().plus(Duration.ofHours(profile.linkTtlHours())));
        }

        @Override
        public NotificationChannel.AckOutcome acknowledgeTicket(String ticket, String address,
                String via, String how) {
            NotificationLinks.Claims claims;
            try {
                // When verify throws a Failure, its message becomes the refusal reason.
                claims = links.verify(ticket, clock.instant());
            } catch (Failure failure) {
                return rejected(address, null, null, failure.getMessage());
            }
            if (address == null || !address.equals(claims.email())) {
                return rejected(address, claims.occurrenceId(), null, "The call was not to this contact");
            }
            AlarmStatus status = current(claims.alarmId(), claims.occurrenceId());
            if (status == null) {
                return rejected(address, claims.occurrenceId(), null, "The alarm is no longer current");
            }
            if (status.state().acknowledged()) {
                return rejected(address, claims.occurrenceId(), status,
                        "The alarm is already acknowledged");
            }
            // The nonce is claimed only after the checks above pass. A false result means it was
            // claimed before, so the same ticket cannot acknowledge twice.
            if (!store.useLink(claims.nonce(), claims.expires(), clock.instant())) {
                return rejected(address, claims.occurrenceId(), status, "The key was already used");
            }
            return acknowledge(status, address, claims.contactName() + " via " + via, how);
        }

        @Override
        public void forged(String kind, boolean record) {
            // The counter always grows. Locking on the Metrics object keeps the count and the last
            // error consistent with each other.
            Notifier.Metrics m = metrics.computeIfAbsent(profileId, k -> new Notifier.Metrics());
            synchronized (m) {
                m.forgedCallbacks++;
                m.lastError = "A " + kind + " callback had a missing or wrong signature";
            }
            LOG.log(System.Logger.Level.WARNING, "Notification callback " + kind
                    + " for profile " + profileId + " refused: missing or wrong signature");
            // The audit record also depends on the per-minute quota, so a flood of forged calls
            // cannot fill the delivery ledger.
            if (record && recordForged(profileId)) {
                Callbacks.this.rejected(channel(), null, null, null,
                        "Forged or unsigned " + kind + " callback");
            }
        }

        @Override
        public void rejected(String address, String why) {
            Callbacks.this.rejected(channel(), address, null, null, why == null ? "Rejected" : why);
        }

        private NotificationChannel.AckOutcome rejected(String address, java.util.UUID occurrenceId,
                AlarmStatus status, String why) {
            Callbacks.this.rejected(channel(), address, occurrenceId, status, why);
            return new NotificationChannel.AckOutcome(false, why, null);
        }

        private NotificationChannel.AckOutcome acknowledge(AlarmStatus status, String address,
                String label, String how) {
            // Builds a name-based UUID from the address, so the same address always acts as the
            // same actor across calls.
            java.util.UUID actor = java.util.UUID.nameUUIDFromBytes(
                    ("com.rennerio.scadaops.alarms/contact:" + address)
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Exactly one Ack is sent, so the first result is the only one.
            AlarmAction.Result result = engine.acknowledge(actor, label,
                    "Acknowledged by " + how + " from " + address,
                    List.of(new AlarmAction.Ack(status.alarmId(), status.occurrenceId()))).getFirst();
            // Both outcomes are written to the ledger. A failed acknowledgement records the
            // engine's error and message as the reason.
            record(new AlarmNotifications.Delivery(clock.instant(), null, null,
                    status.occurrenceId(), Notifier.alarmName(status), 0, channel(), address,
                    result.ok() ? "ACKNOWLEDGED" : "LINK_REJECTED",
                    result.ok() ? label : result.error() + ": " + result.message()));
            if (!result.ok()) {
                LOG.log(System.Logger.Level.WARNING, "Alarm acknowledgement by " + channel()
                        + " rejected: " + result.message());
                return new NotificationChannel.AckOutcome(false, result.message(), null);
            }
            return new NotificationChannel.AckOutcome(true, null, Notifier.alarmName(status));
        }
    }

    /** Per-profile quota for forged-callback audit records; counters are never capped. */
    private synchronized boolean recordForged(UUID profileId) {
        // Uses whole epoch minutes. Seconds 60000 to 60059 share minute 1000, and the pair resets
        // when the minute changes.
        long minute = clock.instant().getEpochSecond() / 60;
        long[] window = forgedWindow.computeIfAbsent(profileId, k -> new long[2]);
        if (window[0] != minute) {
            window[0] = minute;
            window[1] = 0;
        }
        // Compares before incrementing. Counts 0 through 9 return true, so records 1 to 10 pass
        // and the 11th gets 10 < 10, which is false.
        return window[1]++ < FORGED_RECORDS_PER_MINUTE;
    }

    /** Records and logs an acknowledgement attempt that was refused. */
    private void rejected(String channel, String from, java.util.UUID occurrenceId, AlarmStatus status,
            String why) {
        record(new AlarmNotifications.Delivery(clock.instant(), null, null, occurrenceId,
                status == null ? null : Notifier.alarmName(status), 0, channel, from, "LINK_REJECTED", why));
        LOG.log(System.Logger.Level.WARNING, "Alarm acknowledgement by " + channel + " rejected: " + why);
    }

    /**
     * A ledger failure is logged and not thrown, so an acknowledgement the engine already applied
     * is still reported to the channel.
     */
    private void record(AlarmNotifications.Delivery delivery) {
        try {
            ledger.add(DeliveryLedger.Entry.of(delivery));
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.ERROR, "Recording an acknowledgement attempt failed", failure);
        }
    }

    /**
     * The scan stops at the first matching occurrence. If that occurrence belongs to a different
     * alarm, the result is null rather than a mismatched status.
     */
    private AlarmStatus current(UUID alarmId, java.util.UUID occurrenceId) {
        for (AlarmStatus status : engine.statuses()) {
            if (status.occurrenceId().equals(occurrenceId)) {
                return status.alarmId().equals(alarmId) ? status : null;
            }
        }
        return null;
    }

    private static AlarmNotifications.CallbackReply reply(int status, String body) {
        return new AlarmNotifications.CallbackReply(status, "text/plain", body);
    }
}
