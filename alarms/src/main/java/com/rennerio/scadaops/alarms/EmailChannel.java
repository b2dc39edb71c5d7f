/*
 * Sends alarm and other notifications as plain-text SMTP e-mail. Type validates the JSON settings,
 * turns them into a Mailer.Smtp together with an optional password secret id, and builds an
 * EmailChannel around them. On each send, the channel picks a subject and body by the message
 * purpose, gets the password from the host, and passes everything to the Mailer it takes from the
 * supplier at that moment.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.NotificationChannel;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The built-in e-mail channel type: one plain-text SMTP message to the
 * contact's address. The password is looked up through the host at send time.
 */
final class EmailChannel implements NotificationChannel {

    static final String KIND = "com.rennerio.scadaops/email";

    /**
     * The JSON schema only requires host and from; create checks the rest of the settings.
     */
    static final NotificationChannelType.Descriptor DESCRIPTOR = new NotificationChannelType.Descriptor(
            KIND, "E-mail", "Plain-text e-mail through SMTP to every on-call contact with an address",
            NotificationChannelType.Addressing.EMAIL,
            "{\"type\":\"object\",\"required\":[\"host\",\"from\"]}",
            3,
            false, false, Set.of());

    /** Creates e-mail channels from their settings. */
    static final class Type implements NotificationChannelType {

        /**
         * Read through a supplier on every send, not captured once.
         */
        private final Supplier<Mailer> mailer;

        Type(Supplier<Mailer> mailer) {
            this.mailer = mailer;
        }

        @Override
        public Descriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public NotificationChannel create(String settingsJson, Host host) {
            Map<String, Object> json = Json.object(settingsJson);
            // Checks the settings against the same six keys that keys() returns, so the two lists
            // must be changed together.
            NotificationConfig.fields(json, "e-mail settings",
                    "host", "port", "security", "username", "passwordSecretId", "from");
            String username = NotificationConfig.text(json, "username", false, 256);
            // The port defaults to 587 and must be in 1..65535. An absent or empty username
            // becomes null, and the host's timeout is passed in milliseconds as an int.
            Mailer.Smtp smtp = new Mailer.Smtp(
                    NotificationConfig.smtpHost(json),
                    NotificationConfig.integer(json, "port", 587, 1, 65535),
                    NotificationConfig.security(json),
                    username == null || username.isEmpty() ? null : username,
                    NotificationConfig.sender(json),
                    (int) host.timeout().toMillis());
            return new EmailChannel(mailer, smtp, NotificationConfig.uuid(json, "passwordSecretId", false), host);
        }
    }

    private final Supplier<Mailer> mailer;
    private final Mailer.Smtp smtp;
    private final UUID passwordSecretId;
    private final NotificationChannelType.Host host;

    private EmailChannel(Supplier<Mailer> mailer, Mailer.Smtp smtp, UUID passwordSecretId,
            NotificationChannelType.Host host) {
        this.mailer = mailer;
        this.smtp = smtp;
        this.passwordSecretId = passwordSecretId;
        this.host = host;
    }

    @Override
    public Set<UUID> secrets() {
        // Empty when no password secret id was configured.
        return passwordSecretId == null ? Set.of() : Set.of(passwordSecretId);
    }

    @Override
    public Sent send(Message message) {
        String subjectLine;
        String body;
        switch (message.purpose()) {
            case ALARM -> {
                // The subject has to stay on one line.
                subjectLine = MessageTemplates.oneLine(message.subject());
                // An alarm message without text falls back to the generated summary from
                // defaultBody.
                body = message.text() != null ? message.text() : defaultBody(message);
            }
            case NOTICE -> {
                subjectLine = MessageTemplates.oneLine(message.subject());
                // Notices keep the caller's subject and get a footer naming the recipient.
                body = message.text() + "\n\nSent to " + message.recipient().name() + " by SCADAOps.\n";
            }
            default -> {
                // Any other purpose gets a fixed subject and the message text, or an empty body
                // when there is none.
                subjectLine = "SCADAOps test notification";
                body = message.text() == null ? "" : message.text() + "\n";
            }
        }
        // The password is looked up at send time, not when the channel is created.
        mailer.get().send(smtp, host.secret(passwordSecretId), message.recipient().address(),
                subjectLine, body);
        return Sent.NONE;
    }

    /** The body used when an alarm message brings no text of its own. */
    private String defaultBody(Message message) {
        // Writes one line each for name, source, priority, state and activation time, converted to
        // the host's zone. The value and acknowledge link appear only when present, and the footer
        // names the recipient.
        AlarmStatus status = message.alarm();
        StringBuilder out = new StringBuilder();
        out.append(Notifier.alarmName(status)).append('\n');
        out.append("Source: ").append(status.sourcePath()).append('\n');
        out.append("Priority: ").append(status.priority()).append('\n');
        out.append("State: ").append(status.state()).append('\n');
        out.append("Active since: ").append(status.activeTime().atZone(host.zone())).append('\n');
        if (status.value() != null) {
            out.append("Value: ").append(Values.text(status.value())).append('\n');
        }
        if (message.ackLink() != null) {
            out.append('\n').append("Acknowledge: ").append(message.ackLink()).append('\n');
        }
        out.append('\n').append("Sent to ").append(message.recipient().name()).append(" by SCADAOps.\n");
        return out.toString();
    }

    /** The settings keys the channel accepts. */
    static List<String> keys() {
        return List.of("host", "port", "security", "username", "passwordSecretId", "from");
    }
}
