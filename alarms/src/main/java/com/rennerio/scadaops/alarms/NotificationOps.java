/*
 * Serves operator views over the notifier's profiles, rosters, ledger and channels. It reports
 * per-profile health derived from the last day of ledger entries, row counts of the queue tables,
 * test sends, and review actions on deliveries whose outcome is UNKNOWN. The health and queue
 * reads change nothing; testContact and resend go out through notifier.channels, with metrics kept
 * per profile or per pipeline in notifier.metrics. resend and close both pass through unknown
 * first, so only an existing UNKNOWN delivery is ever reviewed, and each review is written to the
 * ledger with the acting operator and this clock's time.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.NotificationChannel;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;
import com.rennerio.scadaops.sdk.alarms.NotificationOperations;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Operator-facing reads and the deliberate out-of-band actions: channel
 * health, queue size, test deliveries, manual resend and the review trail.
 */
final class NotificationOps {

    private static final System.Logger LOG = System.getLogger(NotificationOps.class.getName());

    /** The ceiling reported alongside the queue counts. */
    static final long QUEUE_LIMIT = 10_000;

    /** How many recent sends a health verdict reads. */
    static final int RECENT_SENDS = 10;

    /**
     * Outcomes that count as a failure when finding the latest failed send; failing() is broader
     * and counts any outcome but SENT.
     */
    private static final List<String> FAILURES = List.of("FAILED", "UNKNOWN");

    private final Notifier notifier;
    /**
     * Every time used here comes from this clock, including the health windows and the review
     * timestamps.
     */
    private final Clock clock;

    NotificationOps(Notifier notifier, Clock clock) {
        this.notifier = notifier;
        this.clock = clock;
    }

    /** One verdict per profile, in a stable order. */
    List<NotificationOperations.ChannelHealth> channelHealth() {
        List<NotificationOperations.ChannelHealth> out = new ArrayList<>();
        for (var entry : notifier.profiles.entrySet()) {
            out.add(health(entry.getKey(), entry.getValue()));
        }
        // Sorted after building, so the iteration order of notifier.profiles does not matter; a
        // null profile value sorts as the empty string, first.
        out.sort(Comparator.comparing(h -> h.profile() == null ? "" : h.profile()));
        return out;
    }

    private NotificationOperations.ChannelHealth health(UUID profileId,
                                   Notifier.Named<NotificationConfig.Profile> profile) {
        Instant now = clock.instant();
        DeliveryLedger ledger = notifier.ledger;

        // Both windows are measured from the single now above, so the hour counts are always a
        // subset of the day counts.
        List<DeliveryLedger.Entry> day =
                ledger.ofProfile(profileId, now.minus(Duration.ofDays(1)));

        // Outcome counts over the last day and, within it, the last hour.
        Instant hour = now.minus(Duration.ofHours(1));
        // TreeMap keeps the outcome keys in alphabetical order for the report.
        Map<String, Long> lastHour = new TreeMap<>();
        Map<String, Long> lastDay = new TreeMap<>();
        for (DeliveryLedger.Entry entry : day) {
            String outcome = entry.delivery().outcome();
            lastDay.merge(outcome, 1L, Long::sum);
            // The hour bound is inclusive: an entry exactly one hour old is counted in the last
            // hour.
            if (!entry.delivery().time().isBefore(hour)) {
                lastHour.merge(outcome, 1L, Long::sum);
            }
        }

        Optional<DeliveryLedger.Entry> success = ledger.lastOf(profileId, List.of("SENT"));
        Optional<DeliveryLedger.Entry> failure = ledger.lastOf(profileId, FAILURES);
        // Reads at most RECENT_SENDS outcomes, newest first, so the reported run of failures never
        // exceeds 10.
        int failing = failing(ledger.lastSends(profileId, RECENT_SENDS));

        // An empty day makes an otherwise healthy channel IDLE; everSent comes from lastOf, not
        // from the day window.
        return new NotificationOperations.ChannelHealth(profileId, profile.name(), profile.body().channelLabel(),
                state(profile.body().enabled(), failing, day.isEmpty(),
                        success.isPresent()),
                success.map(entry -> entry.delivery().time()).orElse(null),
                failure.map(entry -> entry.delivery().time()).orElse(null),
                failure.map(entry -> Sanitized.reason(failureText(entry.delivery())))
                        .orElse(null),
                lastHour, lastDay,
                averageLatency(day),
                receiptsPending(profile.body(), day),
                failing);
    }

    /** Consecutive failures from the newest send backwards. */
    static int failing(List<String> newestFirst) {
        // Any outcome other than SENT counts, so ["UNKNOWN", "FAILED", "SENT", "FAILED"] gives 2,
        // and an empty list gives 0.
        int failing = 0;
        for (String outcome : newestFirst) {
            if (outcome.equals("SENT")) break;
            failing++;
        }
        return failing;
    }

    /** The verdict for a channel that is taken to have sent before. */
    static String state(boolean enabled, int consecutiveFailures, boolean quiet) {
        // everSent is passed as true, so here a single failure never gives DEGRADED.
        return state(enabled, consecutiveFailures, quiet, true);
    }

    /**
     * The verdict. Three failures in a row make a channel {@code DEGRADED}.
     *
     * <p>A channel that has never sent successfully is {@code DEGRADED}
     * at one failure, not {@code OK}.</p>
     */
    static String state(boolean enabled, int consecutiveFailures, boolean quiet, boolean everSent) {
        // Checked in order: disabled beats everything, then failures, then quiet. When enabled
        // with 2 failures, everSent with a quiet day gives IDLE and a busy day gives OK, while
        // never-sent gives DEGRADED.
        if (!enabled) return "DISABLED";
        if (consecutiveFailures >= 3) return "DEGRADED";
        if (consecutiveFailures > 0 && !everSent) return "DEGRADED";
        return quiet ? "IDLE" : "OK";
    }

    /** The delivery's detail, or its outcome when it has none. */
    private static String failureText(AlarmNotifications.Delivery d) {
        // health passes the result through Sanitized.reason before reporting it.
        return d.detail() == null ? d.outcome() : d.detail();
    }

    private static Long averageLatency(List<DeliveryLedger.Entry> entries) {
        // Entries without a latency are skipped rather than counted as zero; integer division
        // truncates, so 100 and 101 ms average to 100, and a day with no timed entry gives null.
        long total = 0;
        long count = 0;
        for (DeliveryLedger.Entry entry : entries) {
            if (entry.latencyMillis() == null) continue;
            total += entry.latencyMillis();
            count++;
        }
        return count == 0 ? null : total / count;
    }

    /**
     * Sends already accepted that have not yet reported a receipt.
     * Only a channel with a status callback has a receipt to wait for.
     */
    private long receiptsPending(NotificationConfig.Profile profile, List<DeliveryLedger.Entry> day) {
        // A kind that is no longer registered has no descriptor and reports zero pending.
        NotificationChannelType type = notifier.registry.type(profile.kind());
        if (type == null || !type.descriptor().callbacks().contains("status")) return 0;
        long pending = 0;
        for (DeliveryLedger.Entry entry : day) {
            AlarmNotifications.Delivery d = entry.delivery();
            // Only SENT entries without a receipt count, and only at a stage above 0; stage-0
            // entries are never pending.
            if (d.outcome().equals("SENT") && d.receipt() == null && d.stage() > 0) {
                pending++;
            }
        }
        return pending;
    }

    NotificationOperations.Queue queue() {
        // All three counts run inside one transaction of the ledger's store; indexes 0, 1 and 2
        // hold the token, entry and attempt rows.
        long[] counts = notifier.ledger.store().transact(NotificationOps::counts);
        return new NotificationOperations.Queue(counts[0], counts[1], counts[2],
                notifier.tracked(), QUEUE_LIMIT);
    }

    private static long[] counts(Connection db) throws SQLException {
        return new long[] {
                count(db, "notify_token"),
                count(db, "notify_entry"),
                count(db, "notify_attempt")
        };
    }

    private static long count(Connection db, String table) throws SQLException {
        // The table names come only from the literals in counts; an empty result reads as 0.
        try (Statement s = db.createStatement();
             ResultSet r = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return r.next() ? r.getLong(1) : 0;
        }
    }

    /**
     * Sends one test notice through the selected profile's channel,
     * carrying only the configured roster address.
     */
    AlarmNotifications.Delivery testContact(UUID profileId, UUID rosterId,
                                            String contactName, String address) {
        // Profile, roster, contact and channel type are checked in that order, and the first
        // missing one decides the failure.
        Notifier.Named<NotificationConfig.Profile> profile = notifier.profiles.get(profileId);
        if (profile == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown notification profile");
        }
        Notifier.Named<NotificationConfig.Roster> roster = notifier.rosters.get(rosterId);
        if (roster == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown notification roster");
        }
        NotificationConfig.Contact contact = contact(roster, contactName);

        NotificationChannelType type = notifier.registry.type(profile.body().kind());
        if (type == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The profile's channel is not available");
        }
        // address() returns either the contact's own value or null, so a test never reaches an
        // address that is not on the roster.
        String to = address(contact, type.descriptor().addressing(), address);

        String note = "Test to " + contact.name() + " of " + roster.name();
        // Test sends share the profile's metrics, which are created on first use.
        Notifier.Metrics metrics = notifier.metrics.computeIfAbsent(profileId, k -> new Notifier.Metrics());
        return notifier.channels.test(profileId, profile, to, note, metrics);
    }

    private static NotificationConfig.Contact contact(Notifier.Named<NotificationConfig.Roster> roster, String name) {
        for (NotificationConfig.Contact contact : roster.body().contacts()) {
            // Exact, case-sensitive match on the name; the first contact with that name is used.
            if (contact.name().equals(name)) return contact;
        }
        throw new Failure(Failure.Code.NOT_FOUND, "No contact of that name in " + roster.name());
    }

    /**
     * Picks the address a test may go to: the contact's own value by
     * default, and only said value when the operator has typed it back.
     */
    static String address(NotificationConfig.Contact contact, NotificationChannelType.Addressing addressing, String given) {
        String own = switch (addressing) {
            case EMAIL -> contact.email();
            case PHONE -> contact.phone();
            case NONE -> null;
        };
        // NONE returns null before the missing-value check, so a channel without addressing never
        // needs an e-mail address or phone.
        if (addressing == NotificationChannelType.Addressing.NONE) return null;
        if (own == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    contact.name() + (addressing == NotificationChannelType.Addressing.EMAIL
                            ? " has no e-mail address" : " has no phone"));
        }
        // A null or blank entry means the contact's own value; otherwise the typed value,
        // stripped, must equal it.
        String wanted = given == null || given.isBlank() ? own : given.strip();
        // E-mail addresses match ignoring case, while a phone must match exactly, so a number
        // typed with different spacing is refused.
        boolean mine = addressing == NotificationChannelType.Addressing.EMAIL
                ? wanted.equalsIgnoreCase(own) : wanted.equals(own);
        if (!mine) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The address is not one of " + contact.name() + "'s");
        }
        // The stored value is returned, not the typed one, so an e-mail address typed in another
        // case still goes to the roster's spelling.
        return own;
    }

    List<NotificationOperations.Review> reviews(List<UUID> deliveryIds) {
        List<NotificationOperations.Review> out = new ArrayList<>();
        // Copied field for field, in the order the ledger returns them.
        for (DeliveryLedger.Review review : notifier.ledger.reviews(deliveryIds)) {
            out.add(new NotificationOperations.Review(review.deliveryId(), review.action(), review.by(),
                    review.at(), review.note(), review.resendId()));
        }
        return out;
    }

    /**
     * Resends one delivery whose outcome is unknown. The recipient is the
     * one recorded on the delivery, never supplied by the caller.
     */
    AlarmNotifications.Delivery resend(UUID deliveryId, String by) {
        // Fails unless the delivery exists and its outcome is UNKNOWN.
        DeliveryLedger.Entry entry = unknown(deliveryId);
        AlarmNotifications.Delivery d = entry.delivery();
        if (d.occurrenceId() == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Only a delivery about an alarm can be resent");
        }
        Notifier.Named<NotificationConfig.Profile> profile =
                entry.profileId() == null ? null : notifier.profiles.get(entry.profileId());
        if (profile == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "The delivery's profile no longer exists");
        }
        // A null status means the occurrence is no longer current, which leaves close as the only
        // way to settle the delivery.
        AlarmStatus status = notifier.currentStatus(d.occurrenceId());
        if (status == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The alarm occurrence is no longer current; close the delivery out instead");
        }
        NotificationChannel.Recipient recipient = recipient(entry, profile.body());

        // The same id goes on the RESENT review and is handed to sendOne, which links the review
        // to the new send.
        UUID resendId = UUID.randomUUID();
        Instant now = clock.instant();
        // The review is written before the send is attempted.
        notifier.ledger.review(new DeliveryLedger.Review(deliveryId, "RESENT", by, now, null, resendId));
        LOG.log(System.Logger.Level.INFO,
                "Notification delivery " + deliveryId + " is resent by " + by + " as " + resendId);

        Channels.Job job = new Channels.Job(entry.profileId(), profile, "",
                d.pipelineId(), d.pipeline(), status, null, d.stage(), now, d.block());
        // Metrics go to the pipeline when the delivery came from one, and otherwise to the
        // profile, where testContact also keeps them.
        UUID metricsId = d.pipelineId() != null ? d.pipelineId() : entry.profileId();
        Notifier.Metrics metrics = notifier.metrics.computeIfAbsent(metricsId, k -> new Notifier.Metrics());
        String note = "Manual resend of delivery " + deliveryId + " by " + by;
        return notifier.channels.sendOne(job, recipient, resendId, note, metrics);
    }

    private NotificationChannel.Recipient recipient(DeliveryLedger.Entry entry, NotificationConfig.Profile profile) {
        NotificationChannelType type = notifier.registry.type(profile.kind());
        if (type == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The profile's channel is not available");
        }
        // A channel without addressing takes a null recipient, so no recorded address is needed to
        // resend on it.
        if (type.descriptor().addressing() == NotificationChannelType.Addressing.NONE) return null;
        String to = entry.delivery().to();
        // Both the contact and the recorded address must be present; the roster is not consulted
        // again.
        if (entry.contact() == null || to == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The delivery does not name its recipient");
        }
        return new NotificationChannel.Recipient(entry.contact(), to);
    }

    NotificationOperations.Review close(UUID deliveryId, String by, String note) {
        // Null and whitespace-only notes both become empty and are refused; length is measured
        // after stripping, so 1024 characters with surrounding spaces passes.
        String text = note == null ? "" : note.strip();
        if (text.isEmpty() || text.length() > 1024) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "A note of 1 to 1024 characters is needed");
        }
        // The note is validated first, so a bad note is reported even for an unknown delivery; the
        // returned entry is not needed here.
        unknown(deliveryId);
        DeliveryLedger.Review review = new DeliveryLedger.Review(deliveryId, "CLOSED", by, clock.instant(), text, null);
        notifier.ledger.review(review);
        // Built from the values just recorded rather than read back from the ledger.
        return new NotificationOperations.Review(deliveryId, "CLOSED", by, review.at(), text, null);
    }

    private DeliveryLedger.Entry unknown(UUID deliveryId) {
        DeliveryLedger.Entry entry = notifier.ledger.find(deliveryId)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Unknown delivery"));
        // Any other outcome, such as SENT or FAILED, refuses review.
        if (!entry.delivery().outcome().equals("UNKNOWN")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Only a delivery whose outcome is unknown can be reviewed");
        }
        return entry;
    }
}
