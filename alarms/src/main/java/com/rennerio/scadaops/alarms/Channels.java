/*
 * Turns a notification job into one message per reachable recipient, sends each through a channel
 * built by the registry, and records every outcome in the delivery ledger while updating the
 * shared sent/failed metrics. The bulk path resolves the channel, drops duplicate addresses, and
 * writes pending rows to the attempt ledger via plan(). It then runs one() per send, which builds
 * the message, retries through attempt() with ledger checkpoints, and hands the entry to
 * recorded(). resume() and sendOne() reuse one() under a known id, while test() skips planning and
 * checkpoints. The run id ties ledger rows to this instance, and the volatile backoff and sleeper
 * can be replaced while sends are running.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.NotificationChannel;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/// Builds notification messages, sends them through channels (with retries), writes the
/// delivery ledger, and updates the notifier's sent/failed metrics.
final class Channels {

    private static final System.Logger LOG = System.getLogger(Channels.class.getName());

    static final String CALLBACK_PATH = "/api/v1/alarms/notification/callbacks/";
    static final int ATTEMPTS = 3;
    static final int WEBHOOK_ATTEMPTS = 4;

    /**
     * One attempt at delivering a message, so attempt() can repeat any send without knowing the
     * channel; a null result is later treated as Sent.NONE.
     */
    private interface Action {
        NotificationChannel.Sent run();
    }

    /**
     * The id is both the delivery id and the attempt-ledger row id; done is the number of attempts
     * already made (non-zero only on resume), and a max of 0 means the channel type's descriptor
     * decides the attempt count.
     */
    private record Send(UUID id, NotificationChannel.Recipient recipient, String note,
                        int done, int max) {
    }

    /**
     * The wait between retries, kept as a field-level hook so the retry loop never calls
     * Thread.sleep directly.
     */
    @FunctionalInterface
    interface Sleeper {
        void sleep(long millis);
    }

    /// A send's planned instructions as stored in the attempt ledger; only non-null values
    /// are written, as strings, next to the stage and the drop-on-acknowledge flag.
    record PlannedSend(UUID profileId, UUID pipelineId, String pipeline, String roster, int stage,
                       String block, UUID occurrenceId, UUID alarmId, boolean dropOnAck, String reference,
                       String channel, String contact, String to, String note, UUID rosterId,
                       String subject, String text) {

        /**
         * True when the planned send belongs to an alarm occurrence rather than a notice or test.
         */
        boolean alarm() {
            return occurrenceId != null;
        }

        /**
         * The LinkedHashMap keeps the key order fixed, and ids go through toString so decode can
         * read them back with UUID.fromString; stage and dropOnAck are the only values always
         * written, and they keep their number and boolean types.
         */
        String encode() {
            Map<String, Object> out = new LinkedHashMap<>();
            put(out, "profileId", profileId);
            put(out, "pipelineId", pipelineId);
            put(out, "pipeline", pipeline);
            put(out, "roster", roster);
            out.put("stage", stage);
            put(out, "block", block);
            put(out, "occurrenceId", occurrenceId);
            put(out, "alarmId", alarmId);
            out.put("dropOnAck", dropOnAck);
            put(out, "reference", reference);
            put(out, "channel", channel);
            put(out, "contact", contact);
            put(out, "to", to);
            put(out, "note", note);
            put(out, "rosterId", rosterId);
            put(out, "subject", subject);
            put(out, "text", text);
            return NotificationConfig.render(out);
        }

        private static void put(Map<String, Object> out, String key, Object value) {
            if (value != null) {
                out.put(key, value.toString());
            }
        }

        /**
         * Absent keys and non-string values become null, a missing or non-numeric stage becomes 0,
         * and dropOnAck is true only for a literal JSON true; a string that is not a valid UUID
         * makes UUID.fromString throw.
         */
        static PlannedSend decode(String json) {
            Map<String, Object> in = Json.object(json);
            return new PlannedSend(
                    uuid(in, "profileId"), uuid(in, "pipelineId"), text(in, "pipeline"), text(in, "roster"),
                    in.get("stage") instanceof Number number ? number.intValue() : 0, text(in, "block"),
                    uuid(in, "occurrenceId"), uuid(in, "alarmId"), Boolean.TRUE.equals(in.get("dropOnAck")),
                    text(in, "reference"), text(in, "channel"), text(in, "contact"), text(in, "to"),
                    text(in, "note"), uuid(in, "rosterId"), text(in, "subject"), text(in, "text"));
        }

        /**
         * A value of any other type, such as a number stored under "to", is treated as absent.
         */
        private static String text(Map<String, Object> in, String key) {
            return in.get(key) instanceof String value ? value : null;
        }

        private static UUID uuid(Map<String, Object> in, String key) {
            String value = text(in, key);
            return value == null ? null : UUID.fromString(value);
        }
    }

    private final ChannelRegistry registry;
    private final NotificationLinks links;
    private final AckCodes codes;
    private final DeliveryLedger ledger;
    /**
     * Passed through unchanged to registry.instance whenever a channel instance is built.
     */
    private final Function<UUID, String> secrets;
    private final Clock clock;
    /**
     * The zone both for building channel instances and for formatting alarm.time in templates.
     */
    private final ZoneId zone;
    /// What one notification pass is about: the profile, the pipeline, the alarm or notice,
    /// and the stage.
    record Job(UUID profileId, Notifier.Named<NotificationConfig.Profile> profile, String rosterName,
               UUID pipelineId, String pipeline, AlarmStatus alarm, AlarmNotifications.Notice notice,
               int stage, Instant now, String block) {

        /**
         * The shorter form used when the pass has no block; block then stays null in deliveries
         * and planned rows.
         */
        Job(UUID profileId, Notifier.Named<NotificationConfig.Profile> profile, String rosterName,
            UUID pipelineId, String pipeline, AlarmStatus alarm, AlarmNotifications.Notice notice,
            int stage, Instant now) {
            this(profileId, profile, rosterName, pipelineId, pipeline, alarm, notice, stage, now, null);
        }

        /**
         * An alarm's display name when there is an alarm, otherwise the notice's own reference;
         * used in log lines and planned rows.
         */
        String reference() {
            return alarm != null ? Notifier.alarmName(alarm) : notice.reference();
        }

        NotificationConfig.Profile body() {
            return profile.body();
        }
    }
    /**
     * Built over the delivery ledger's store, so planned attempt rows and delivery rows share one
     * store.
     */
    final AttemptLedger attempts;
    /**
     * A random id for this instance; every planned row is stamped with it, and resume() adopts
     * older rows under it so they belong to the current run.
     */
    final String run = UUID.randomUUID().toString();

    /// The back-off between retry attempts, and how it waits.
    volatile Duration backoff = Duration.ofMillis(500);
    volatile Sleeper sleeper = Channels::pause;

    Channels(ChannelRegistry registry, NotificationLinks links, AckCodes codes,
             DeliveryLedger ledger, Function<UUID, String> secrets, Clock clock, ZoneId zone) {
        this.registry = registry;
        this.links = links;
        this.codes = codes;
        this.ledger = ledger;
        this.secrets = secrets;
        this.clock = clock;
        this.zone = zone;
        this.attempts = new AttemptLedger(ledger.store());
    }

    List<AlarmNotifications.Delivery> send(Job job, List<NotificationConfig.Contact> onCall,
                                           Notifier.Metrics m) {
        return send(job, onCall, m, Map.of());
    }

    /**
     * Notes are keyed by contact name, and a NONE-addressing channel reads its note from the
     * empty-string key. If the channel cannot be built, the result is a single failed delivery
     * with no attempt id, because nothing was planned; otherwise the list holds one delivery per
     * send, in roster order.
     */
    List<AlarmNotifications.Delivery> send(Job job, List<NotificationConfig.Contact> onCall,
                                           Notifier.Metrics m, Map<String, String> notes) {
        NotificationChannel channel;
        try {
            channel = registry.instance(job.profileId(), job.body(), secrets, zone);
        } catch (Failure e) {
            return List.of(recorded(unavailable(job, e.getMessage()), m, job.reference(), null));
        }
        // The descriptor decides addressing, the default attempt count, backoff style and whether
        // acknowledgement codes are issued.
        var descriptor = registry.type(job.body().kind()).descriptor();
        // Every delivery gets a stable id and a planned, pending ledger row before any send,
        // so an interrupted pass can be resumed from the ledger.
        List<Send> sends = new ArrayList<>();
        // With no addressing there is exactly one send with a null recipient, and its destination
        // comes from the channel itself.
        if (descriptor.addressing() == NotificationChannelType.Addressing.NONE) {
            sends.add(new Send(UUID.randomUUID(), null, notes.get(""), 0, 0));
        } else {
            boolean email = descriptor.addressing() == NotificationChannelType.Addressing.EMAIL;
            List<NotificationConfig.Contact> reachable = reachable(onCall, email);
            // An empty roster and a roster whose on-call contacts all lack the needed address give
            // different details. For example, two on-call contacts with no phone on a phone
            // channel give "Nobody on call in <roster> has a phone".
            if (reachable.isEmpty()) {
                return List.of(noRecipients(job, onCall.isEmpty(), email));
            }
            for (var contact : reachable) {
                var recipient = new NotificationChannel.Recipient(contact.name(),
                        email ? contact.email() : contact.phone());
                sends.add(new Send(UUID.randomUUID(), recipient, notes.get(contact.name()), 0, 0));
            }
        }
        // All rows are planned before the first send, so a crash during the loop leaves every
        // remaining delivery pending in the ledger.
        plan(job, channel, descriptor, sends);
        List<AlarmNotifications.Delivery> out = new ArrayList<>();
        // Sends run one after another, and each includes its retries and back-off sleeps, so the
        // pass takes as long as all of them together.
        for (var send : sends) {
            out.add(recorded(one(job, channel, descriptor, send, false), m, job.reference(), send.id()));
        }
        return List.copyOf(out);
    }

    /// Writes each send's planned body into the attempt ledger as a pending row.
    private void plan(Job job, NotificationChannel channel,
                      NotificationChannelType.Descriptor descriptor, List<Send> sends) {
        // One timestamp is shared by every row planned in this call.
        Instant now = clock.instant();
        List<AttemptLedger.Row> rows = new ArrayList<>();
        for (var send : sends) {
            String json = planned(job, channel, send).encode();
            // Rows start at 0 attempts with the descriptor's maximum, which one() would also
            // choose for a fresh send whose max is 0.
            rows.add(new AttemptLedger.Row(send.id(), run, AttemptLedger.State.PENDING, 0,
                    descriptor.attempts(), null, json, now));
        }
        try {
            attempts.plan(rows);
        } catch (Failure e) {
            // Without the plan the send still proceeds; it just isn't resumable.
            LOG.log(System.Logger.Level.ERROR, "Planning notification attempts failed", e);
        }
    }

    /// The send's resolved instructions, stored so the delivery can be rebuilt from the
    /// ledger later: the names behind the ids, the contact and note, and for notices the text.
    private static PlannedSend planned(Job job, NotificationChannel channel, Send send) {
        // dropOnAck is true only for an alarm that is neither acknowledged nor shelved at planning
        // time; without a recipient, "to" holds the channel's own destination.
        var alarm = job.alarm();
        var notice = job.notice();
        var recipient = send.recipient();
        return new PlannedSend(
                job.profileId(), job.pipelineId(), job.pipeline(), job.rosterName(), job.stage(),
                job.block(), alarm == null ? null : alarm.occurrenceId(), alarm == null ? null : alarm.alarmId(),
                alarm != null && !alarm.state().acknowledged() && !alarm.shelved(), job.reference(),
                job.body().channelLabel(), recipient == null ? null : recipient.name(),
                recipient == null ? channel.destination() : recipient.address(), send.note(),
                notice == null ? null : notice.rosterId(), notice == null ? null : notice.subject(),
                notice == null ? null : notice.text());
    }

    /// Restart recovery: takes over one delivery the ledger found unfinished and re-runs it
    /// under its own id, continuing from its recorded attempt count.
    AlarmNotifications.Delivery resume(Job job, AttemptLedger.Row row,
                                       NotificationChannel.Recipient recipient, String note,
                                       Notifier.Metrics m) {
        // The row is claimed for this run first, so it stays owned by this instance even if the
        // channel then cannot be built.
        attempts.adopt(row.id(), run);
        NotificationChannel channel;
        try {
            channel = registry.instance(job.profileId(), job.body(), secrets, zone);
        } catch (Failure e) {
            var failed = DeliveryLedger.Entry.of(delivery(job, row.id(), null, "FAILED",
                    e.getMessage()), job.profileId());
            return recorded(failed, m, job.reference(), row.id());
        }
        var descriptor = registry.type(job.body().kind()).descriptor();
        // Resuming continues the recorded count. A row at 2 of 3 attempts gets one more try,
        // numbered 3; a row already at 3 of 3 makes no attempt and fails with "Sending failed".
        Send send = new Send(row.id(), recipient, note, row.attempts(), row.maxAttempts());
        return recorded(one(job, channel, descriptor, send, false), m, job.reference(), row.id());
    }

    /// Keeps one contact per distinct address, compared case-insensitively; the earliest
    /// roster entry wins.
    private static List<NotificationConfig.Contact> reachable(List<NotificationConfig.Contact> contacts,
                                                              boolean email) {
        Map<String, NotificationConfig.Contact> byAddress = new java.util.LinkedHashMap<>();
        for (var contact : contacts) {
            String address = email ? contact.email() : contact.phone();
            if (address != null) {
                byAddress.putIfAbsent(address.toLowerCase(Locale.ROOT), contact);
            }
        }
        return List.copyOf(byAddress.values());
    }

    private AlarmNotifications.Delivery noRecipients(Job job, boolean nobody, boolean email) {
        String detail = nobody
                ? "Nobody in " + job.rosterName() + " is on call"
                : "Nobody on call in " + job.rosterName() + (email ? " has an e-mail address" : " has a phone");
        // This row goes through add rather than recorded, so it neither changes the metrics nor
        // logs a warning.
        var delivery = delivery(job, UUID.randomUUID(), null, "NO_RECIPIENTS", detail);
        return add(DeliveryLedger.Entry.of(delivery, job.profileId()));
    }

    /// A channel instance that could not be built still produces a failed delivery row.
    private DeliveryLedger.Entry unavailable(Job job, String why) {
        var delivery = delivery(job, UUID.randomUUID(), null, "FAILED", why);
        return DeliveryLedger.Entry.of(delivery, job.profileId());
    }

    /// One send to one recipient: plans its own body and runs its own attempts, the same way
    /// a bulk send does.
    AlarmNotifications.Delivery sendOne(Job job, NotificationChannel.Recipient recipient,
                                        UUID id, String note, Notifier.Metrics m) {
        NotificationChannel channel;
        try {
            channel = registry.instance(job.profileId(), job.body(), secrets, zone);
        } catch (Failure e) {
            // The note follows the error message after a "; ", matching how detail() joins a
            // failure and its note.
            var failed = delivery(job, id, null, "FAILED",
                    note == null ? e.getMessage() : e.getMessage() + "; " + note);
            return recorded(DeliveryLedger.Entry.of(failed, job.profileId()), m, job.reference(), null);
        }
        var descriptor = registry.type(job.body().kind()).descriptor();
        Send send = new Send(id, recipient, note, 0, 0);
        // A single-row plan, so this send is resumable like a bulk one.
        plan(job, channel, descriptor, List.of(send));
        return recorded(one(job, channel, descriptor, send, false), m, job.reference(), id);
    }

    /// Adds a delivery to the ledger and updates the notifier's metrics; any outcome other
    /// than SENT counts as a failure and is logged.
    private AlarmNotifications.Delivery recorded(DeliveryLedger.Entry entry, Notifier.Metrics m,
                                                 String reference, UUID attemptId) {
        var d = entry.delivery();
        // Only the exact outcome string "SENT" counts as sent; "FAILED" and any other outcome
        // increase the failure count.
        if (d.outcome().equals("SENT")) {
            sent(m, d.time());
        } else {
            failed(m, d.detail());
            LOG.log(System.Logger.Level.WARNING,
                    "Notification for " + reference + " by " + d.channel() + " failed: " + d.detail());
        }
        // The attempt id links the delivery to its attempt-ledger row; it is null when nothing was
        // planned.
        return add(entry, attemptId);
    }

    /// Builds and sends one message to one target (a recipient, or null for a NONE-addressing
    /// channel) and returns its ledger entry without recording it.
    private DeliveryLedger.Entry one(Job job, NotificationChannel channel,
                                     NotificationChannelType.Descriptor descriptor,
                                     Send send, boolean test) {
        UUID id = send.id();
        NotificationChannel.Recipient recipient = send.recipient();
        var message = message(job, id, recipient, descriptor, test);
        // A test to a real address gets one attempt. Otherwise the send's recorded max wins when
        // positive, else the descriptor's: a resumed row with max 4 gets 4, and a fresh send with
        // max 0 on a descriptor of 3 gets 3.
        int attempts = test && descriptor.addressing() != NotificationChannelType.Addressing.NONE
                ? 1 : send.max() > 0 ? send.max() : descriptor.attempts();
        // Tests have no ledger row, so they make no checkpoints.
        UUID checkpoint = test ? null : id;
        // The elapsed time covers every attempt, including back-off sleeps, and is converted from
        // nanoseconds to milliseconds.
        long started = System.nanoTime();
        Attempt attempt = attempt(attempts, send.done(), descriptor.exponentialBackoff(),
                () -> channel.send(message), checkpoint);
        long elapsed = (System.nanoTime() - started) / 1_000_000L;
        String destination = recipient != null ? recipient.address() : channel.destination();
        // A test's placeholder recipient is never stored as the contact.
        String contact = recipient != null && !test ? recipient.name() : null;
        String detail = detail(attempt, attempts, send.note());
        var delivery = delivery(job, id, destination, attempt.ok() ? "SENT" : "FAILED", detail);
        NotificationChannel.Sent sent = attempt.sent();
        return new DeliveryLedger.Entry(delivery, job.profileId(),
                job.alarm() == null ? null : job.alarm().alarmId(), contact,
                sent == null ? null : sent.providerId(), sent == null ? null : sent.memo(), elapsed);
    }

    private NotificationChannel.Message message(Job job, UUID id,
                                                NotificationChannel.Recipient recipient,
                                                NotificationChannelType.Descriptor descriptor,
                                                boolean test) {
        var profile = job.body();
        // Test messages carry fixed text, stage 0, no alarm and no link or code, whatever the
        // profile's templates say.
        if (test) {
            return new NotificationChannel.Message(id, NotificationChannel.Purpose.TEST, recipient,
                    "SCADAOps test notification",
                    "This is a test message from the notification profile " + job.profile().name() + ".",
                    null, "test", 0, null, null, job.now(), job.profile().name());
        }
        // With no alarm the job is a notice, which is sent with its own subject and text and never
        // gets a link or code.
        if (job.alarm() == null) {
            return new NotificationChannel.Message(id, NotificationChannel.Purpose.NOTICE, recipient,
                    job.notice().subject(), job.notice().text(), null, job.reference(),
                    job.stage(), null, null, job.now(), job.profile().name());
        }
        var alarm = job.alarm();
        // Links and codes need a named recipient to acknowledge on behalf of.
        String link = recipient == null ? null : link(job, recipient);
        // A code is issued only when there is a recipient and the channel type acknowledges. It
        // expires linkTtlHours after the job time, so a TTL of 24 gives an expiry one day after
        // job.now().
        String code = recipient != null && descriptor.acknowledges()
                ? codes.issue(recipient.address(), alarm.alarmId(), alarm.occurrenceId(), recipient.name(),
                job.now().plus(Duration.ofHours(profile.linkTtlHours())), job.now())
                : null;
        var values = values(job, recipient, link, code);
        // A template subject is rendered and then flattened to one line; without a template,
        // Notifier.subject supplies it. A missing text template leaves the text null.
        String subject = profile.templates().subject() == null
                ? Notifier.subject(alarm)
                : MessageTemplates.oneLine(MessageTemplates.render(profile.templates().subject(), values));
        String text = profile.templates().text() == null ? null
                : MessageTemplates.render(profile.templates().text(), values);
        return new NotificationChannel.Message(id,
                NotificationChannel.Purpose.ALARM, recipient,
                subject, text, alarm, job.reference(), job.stage(), link, code, job.now(), job.profile().name());
    }

    private String link(Job job, NotificationChannel.Recipient recipient) {
        var profile = job.body();
        // Without a base URL no token is issued, and the ack.link placeholder renders as empty.
        if (profile.linkBaseUrl() == null) {
            return null;
        }
        String token = links.issue(job.alarm().alarmId(), job.alarm().occurrenceId(),
                recipient.name(), recipient.address(),
                job.now().plus(Duration.ofHours(profile.linkTtlHours())));
        // The token from links.issue goes into the "t" query parameter of the base URL's
        // /notify/ack path, and expires like the code.
        return profile.linkBaseUrl() + "/notify/ack?t=" + token;
    }

    /// "Send test" on the profile screen: one message to the given address (e-mail or phone,
    /// per the channel type's addressing), outside the alarm lifecycle.
    AlarmNotifications.Delivery test(UUID profileId, Notifier.Named<NotificationConfig.Profile> profile,
                                     String to, Notifier.Metrics m) {
        return test(profileId, profile, to, null, m);
    }

    /// A test send whose note is added to the delivery's detail.
    AlarmNotifications.Delivery test(UUID profileId, Notifier.Named<NotificationConfig.Profile> profile,
                                     String to, String note, Notifier.Metrics m) {
        // The test job has no roster, pipeline id, alarm or notice and a stage of 0; unlike the
        // send paths, a failure to build the channel is thrown to the caller here.
        var job = new Job(profileId, profile, null, null, "Test of " + profile.name(), null, null, 0, clock.instant());
        NotificationChannel channel = registry.instance(profileId, profile.body(), secrets, zone);
        var descriptor = registry.type(profile.body().kind()).descriptor();
        // A malformed or missing address throws INVALID_CONFIGURATION before anything is sent,
        // recorded or counted.
        NotificationChannel.Recipient recipient = switch (descriptor.addressing()) {
            case EMAIL -> {
                if (to == null || !NotificationConfig.EMAIL.matcher(to).matches()) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A valid e-mail address is required");
                }
                yield new NotificationChannel.Recipient("Test", to);
            }
            case PHONE -> {
                if (to == null || !NotificationConfig.PHONE.matcher(to).matches()) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "An E.164 phone such as +15551234567 is required");
                }
                yield new NotificationChannel.Recipient("Test", to);
            }
            case NONE -> null;
        };
        Send send = new Send(UUID.randomUUID(), recipient, note, 0, 0);
        // Nothing is planned for a test, and log lines name it "a test" instead of an alarm.
        return recorded(one(job, channel, descriptor, send, true), m, "a test", null);
    }

    /**
     * Placeholder values for templates; absent values become empty strings so that placeholders
     * render blank instead of failing. The alarm time is shown in the configured zone with its
     * offset.
     */
    private Map<String, String> values(Job job, NotificationChannel.Recipient recipient,
                                       String link, String code) {
        var alarm = job.alarm();
        Map<String, String> values = new HashMap<>();
        values.put("alarm.name", Notifier.alarmName(alarm));
        values.put("alarm.source", alarm.sourcePath());
        values.put("alarm.priority", alarm.priority().name());
        values.put("alarm.state", alarm.state().name());
        values.put("alarm.time", alarm.activeTime().atZone(zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        values.put("alarm.value", alarm.value() == null ? "" : Values.text(alarm.value()));
        values.put("stage", String.valueOf(job.stage()));
        values.put("contact.name", recipient == null ? "" : recipient.name());
        values.put("ack.link", link == null ? "" : link);
        values.put("ack.code", code == null ? "" : code);
        return values;
    }

    /**
     * Attempts are numbered from done + 1 up to attempts. A Failure other than UNAVAILABLE stops
     * at once, while UNAVAILABLE and any other runtime exception are retried; the returned error
     * is the last one seen.
     */
    private Attempt attempt(int attempts, int done, boolean exponential, Action action, UUID checkpoint) {
        String error = null;
        int n = done;
        while (n < attempts) {
            n++;
            // An effectively final copy of the attempt number for the checkpoint lambda.
            int current = n;
            // The start of every attempt is a checkpoint: past it, the provider may have the
            // message, and the ledger should say so.
            if (checkpoint != null) {
                checkpoint(() -> this.attempts.sending(checkpoint, current));
            }
            try {
                var sent = action.run();
                // A null result from the channel becomes Sent.NONE, so a success always carries a
                // non-null Sent.
                return new Attempt(sent == null ? NotificationChannel.Sent.NONE : sent, null, n);
            } catch (Failure e) {
                error = e.getMessage();
                if (e.code() != Failure.Code.UNAVAILABLE) {
                    break; // only an unavailable channel is retried
                }
            } catch (RuntimeException e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // No retry is recorded and no sleep is taken after the final attempt.
            if (n >= attempts) {
                break;
            }
            // Record the failed attempt before sleeping, so the ledger is current if the
            // process dies mid-sleep.
            String last = error;
            int made = n;
            if (checkpoint != null) {
                checkpoint(() -> this.attempts.retry(checkpoint, made, last));
            }
            // With a 500 ms base, exponential back-off waits 1000 ms after attempt 1 and 2000 ms
            // after attempt 2 (base shifted left by n), while linear waits 500 ms and then 1000 ms
            // (base times n).
            sleeper.sleep(exponential ? backoff.toMillis() << n : backoff.toMillis() * n);
        }
        // The error is null here only when the loop never ran, that is when done already reached
        // attempts, so a fixed message stands in.
        return new Attempt(null, error == null ? "Sending failed" : error, n);
    }

    /// Checkpoints are best-effort: a ledger error must never abort the send it is describing.
    private static void checkpoint(Runnable write) {
        try {
            write.run();
        } catch (Failure e) {
            LOG.log(System.Logger.Level.ERROR, "Checkpointing a notification attempt failed", e);
        }
    }

    /// The result of a send's attempts: what the channel returned, or the last error, and how
    /// many attempts were made.
    private record Attempt(NotificationChannel.Sent sent, String error, int made) {
        boolean ok() {
            return error == null;
        }
    }

    /// The detail a delivery row shows: for a failure, the error (with the attempt count when
    /// retries were involved) and the note; for a success, the note and the attempt it took,
    /// or null when there is neither.
    private static String detail(Attempt attempt, int attempts, String note) {
        // On success with note "escalated", on attempt 2 of 3, this gives "escalated; Sent on
        // attempt 2 of 3". A failure "timeout" after 3 attempts with no note gives "timeout (after
        // 3 attempts)".
        List<String> parts = new ArrayList<>();
        if (attempt.ok()) {
            if (note != null) {
                parts.add(note);
            }
            if (attempt.made() > 1) {
                parts.add("Sent on attempt " + attempt.made() + " of " + attempts);
            }
            return parts.isEmpty() ? null : String.join("; ", parts);
        }
        String error = attempt.error();
        if (attempt.made() > 1) {
            error += " (after " + attempt.made() + " attempts)";
        }
        parts.add(error);
        if (note != null) {
            parts.add(note);
        }
        return String.join("; ", parts);
    }

    /**
     * The name column holds the alarm's name, or the notice's reference, or null for a test job;
     * the channel column always comes from the profile's channel label.
     */
    static AlarmNotifications.Delivery delivery(Job job, UUID id, String to, String outcome, String detail) {
        boolean alarm = job.alarm() != null;
        return new AlarmNotifications.Delivery(job.now(), job.pipelineId(), job.pipeline(),
                alarm ? job.alarm().occurrenceId() : null,
                alarm ? Notifier.alarmName(job.alarm()) : (job.notice() == null ? null : job.reference()),
                job.stage(), job.body().channelLabel(), to, outcome, detail, id, null,
                null, job.block());
    }

    AlarmNotifications.Delivery add(DeliveryLedger.Entry entry) {
        return add(entry, null);
    }

    /**
     * If the ledger rejects the entry, the error is logged and the unrecorded delivery is
     * returned, so callers still get a result.
     */
    AlarmNotifications.Delivery add(DeliveryLedger.Entry entry, UUID attemptId) {
        try {
            return ledger.add(entry, attemptId);
        } catch (Failure e) {
            LOG.log(System.Logger.Level.ERROR, "Recording a notification delivery failed", e);
            return entry.delivery();
        }
    }

    private static void sent(Notifier.Metrics m, Instant at) {
        // Locking on the metrics object keeps the count and its timestamp consistent when several
        // passes record results at once.
        synchronized (m) {
            m.sent++;
            m.lastSentAt = at;
        }
    }

    private static void failed(Notifier.Metrics m, String error) {
        synchronized (m) {
            m.failed++;
            m.lastError = error;
        }
    }

    /**
     * An interrupt ends the wait early and restores the thread's interrupt flag; the retry loop
     * does not check it and goes on to the next attempt.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
