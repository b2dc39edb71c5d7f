/*
 * Defines one transport-specific sender: the host renders a Message per delivery, send returns a
 * Sent with an optional provider id and memo, and inbound callbacks reach callback together with
 * an Acknowledger exposing host operations such as delivery lookup, receipts and acknowledgement
 * by code or ticket. A channel that doesn't override callback answers every callback with a 404
 * plain-text reply.
 */
package com.rennerio.scadaops.sdk.alarms;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * A transport-specific sender of notification messages.
 */
public interface NotificationChannel {
    enum Purpose { ALARM, NOTICE, TEST }

    /**
     * A null name becomes an empty string; address is required.
     */
    record Recipient(String name, String address) {
        public Recipient {
            name = name == null ? "" : name;
            Objects.requireNonNull(address);
        }
    }

    /** Host-rendered content for one delivery. */
    record Message(UUID deliveryId, Purpose purpose, Recipient recipient, String subject,
                   String text, AlarmStatus alarm, String reference, int stage,
                   String ackLink, String ackCode, Instant time, String profileName) {
        /**
         * Only deliveryId, purpose and time are required; subject, reference and profileName turn
         * null into an empty string, while recipient, text, alarm, ackLink and ackCode stay null
         * when given null.
         */
        public Message {
            Objects.requireNonNull(deliveryId);
            Objects.requireNonNull(purpose);
            subject = subject == null ? "" : subject;
            reference = reference == null ? "" : reference;
            Objects.requireNonNull(time);
            profileName = profileName == null ? "" : profileName;
        }
    }

    record Sent(String providerId, String memo) {
        /**
         * Both fields are null, which passes the length checks, for a send that reports nothing
         * back.
         */
        public static final Sent NONE = new Sent(null, null);

        public Sent {
            // Each field may be null but is capped at 4096 characters, so a 4097-character memo
            // throws.
            if (providerId != null && providerId.length() > 4096) {
                throw new IllegalArgumentException("Provider id too long");
            }
            if (memo != null && memo.length() > 4096) {
                throw new IllegalArgumentException("Memo too long");
            }
        }
    }

    /**
     * A delivery as seen by callbacks. A null alarm means the delivery is no longer current.
     */
    record DeliveryInfo(UUID id, String to, String contact,
                        String providerId, String memo, UUID occurrenceId, AlarmStatus alarm) {
        /**
         * Currency is read solely from alarm; none of the other fields affects it.
         */
        public boolean current() {
            return alarm != null;
        }
    }

    /** Host operations available to callback handlers. */
    interface Acknowledger {
        Optional<DeliveryInfo> delivery(UUID deliveryId);
        boolean receipt(UUID deliveryId, String providerId);
        AckOutcome acknowledgeByCode(String code, String actor, String comment, String correlation);
        String ticket(UUID deliveryId);
        AckOutcome acknowledgeTicket(String ticket, String actor, String comment, String correlation);
        void forged(String correlation, boolean current);
        void rejected(String reason, String correlation);
    }

    record AckOutcome(boolean ok, String detail, String alarmName) {}

    /** Secret grants this channel instance uses. */
    Set<UUID> secrets();

    /** Optional destination description; none by default. */
    default String destination() { return null; }

    /** Sends one message. */
    Sent send(Message message);

    /** Handles a callback; unknown by default. */
    default AlarmNotifications.CallbackReply callback(AlarmNotifications.Callback callback,
                                                      Acknowledger acknowledger) {
        return new AlarmNotifications.CallbackReply(404, "text/plain", "Unknown callback");
    }
}
