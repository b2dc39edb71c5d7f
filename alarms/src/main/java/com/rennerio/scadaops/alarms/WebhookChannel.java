/*
 * Turns alarm, notice and test messages into signed JSON webhook posts. Type is the registered
 * factory and shares one WebhookWire, built on the given HttpClient, across every channel it
 * creates. create() parses the settings JSON and builds a channel around the resulting
 * WebhookSettings and the host. On send(), the body is rendered by hand according to the message
 * purpose, stamped with the current epoch second and passed to the wire together with the URL, the
 * secret resolved through the host, the host timeout and the delivery id. Wire failures propagate
 * as exceptions; a normal return means the receiver answered 2xx.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.NotificationChannel;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;

import java.net.http.HttpClient;

/**
 * Generic signed webhook channel. The body is JSON: {@code event},
 * {@code deliveryId}, {@code stage} (0 for tests), {@code reference},
 * {@code text}, and an {@code alarm} object (alarm stages) or a
 * {@code command} object (notices). The signature is carried in the
 * {@value WebhookWire#SIGNATURE} header; receivers verify
 * {@code HMAC-SHA256(secret, unix_ts + "." + body)}.
 */
final class WebhookChannel implements NotificationChannel
{
    static final String KIND = "com.rennerio.scadaops/webhook";

    /**
     * The schema requires url and secretId, the same two names that create() passes to
     * NotificationConfig.fields.
     */
    static final NotificationChannelType.Descriptor DESCRIPTOR =
            new NotificationChannelType.Descriptor(KIND, "Webhook",
                    "One signed JSON POST per stage to an https address",
                    NotificationChannelType.Addressing.NONE, """
                            {"type":"object","required":["url","secretId"]}""",
                    4, true, false, java.util.Set.of());

    /**
     * Holds a single wire, so all channels of this type post through the same HttpClient.
     */
    static final class Type implements NotificationChannelType
    {
        private final WebhookWire wire;

        Type(HttpClient http)
        {
            this.wire = new WebhookWire(http);
        }

        @Override
        public Descriptor descriptor()
        {
            return DESCRIPTOR;
        }

        @Override
        public NotificationChannel create(String settingsJson, Host host)
        {
            java.util.Map<String, Object> settings = Json.object(settingsJson);
            NotificationConfig.fields(settings, "webhook settings", "url", "secretId");
            // The host's development flag is handed to the settings builder along with the parsed
            // map.
            return new WebhookChannel(wire, NotificationConfig.webhook(settings, host.development()),
                    host);
        }
    }

    private final WebhookWire wire;
    private final NotificationConfig.WebhookSettings settings;
    private final NotificationChannelType.Host host;

    private WebhookChannel(WebhookWire wire, NotificationConfig.WebhookSettings settings,
                           NotificationChannelType.Host host)
    {
        this.wire = wire;
        this.settings = settings;
        this.host = host;
    }

    @Override
    public java.util.Set<java.util.UUID> secrets()
    {
        // Exposes only the secret id; the secret text itself is fetched from the host on every
        // send.
        return java.util.Set.of(settings.secretId());
    }

    @Override
    public String destination()
    {
        return WebhookWire.recipient(settings.url());
    }

    @Override
    public Sent send(Message message)
    {
        String body = body(message);
        // The same second is used for the signature, so receivers can check freshness against it.
        long timestamp = java.time.Instant.now().getEpochSecond();
        // Secret lookup and timeout are read at each send, so changes on the host take effect
        // without recreating the channel.
        wire.post(settings.url(), host.secret(settings.secretId()),
                (int) host.timeout().toMillis(), message.deliveryId(), timestamp, body);
        // Reached only on a 2xx answer; any other outcome throws from post().
        return Sent.NONE;
    }

    private static String body(Message message)
    {
        StringBuilder out = new StringBuilder("{");
        // Every string goes through Json.quote, while stage is appended as a raw number. Any
        // purpose other than ALARM or NOTICE takes the test shape.
        switch (message.purpose()) {
        case ALARM -> {
            field(out, "event", "alarm.notification").append(',');
            field(out, "deliveryId", message.deliveryId().toString()).append(',');
            out.append("\"stage\":").append(message.stage()).append(',');
            field(out, "reference", message.reference()).append(',');
            // Falls back to the subject when the message has no text.
            field(out, "text", message.text() != null ? message.text()
                    : message.subject());
            out.append(",\"alarm\":").append(alarmJson(message.alarm()));
        }
        case NOTICE -> {
            field(out, "event", "command.notice").append(',');
            field(out, "deliveryId", message.deliveryId().toString()).append(',');
            out.append("\"stage\":").append(message.stage()).append(',');
            field(out, "reference", message.reference()).append(',');
            // Notice text is the one-line subject, a blank line, then the body text.
            field(out, "text", MessageTemplates.oneLine(message.subject()) + "\n\n"
                    + message.text());
            out.append(",\"command\":{");
            field(out, "reference", message.reference()).append('}');
        }
        default -> {
            field(out, "event", "test").append(',');
            field(out, "deliveryId", message.deliveryId().toString()).append(',');
            // Tests always carry stage 0 and reference "test".
            out.append("\"stage\":0,");
            field(out, "reference", "test").append(',');
            field(out, "text", message.text() == null ? "" : message.text());
        }
        }
        // The closing brace is shared by all three branches.
        return out.append('}').toString();
    }

    /**
     * Fixed field order; enum fields use name() and activeTime uses its toString form.
     */
    private static String alarmJson(com.rennerio.scadaops.sdk.alarms.AlarmStatus status)
    {
        StringBuilder out = new StringBuilder("{");
        field(out, "alarmId", status.alarmId().toString()).append(',');
        field(out, "occurrenceId", status.occurrenceId().toString()).append(',');
        field(out, "sourcePath", status.sourcePath()).append(',');
        field(out, "name", Notifier.alarmName(status)).append(',');
        field(out, "priority", status.priority().name()).append(',');
        field(out, "state", status.state().name()).append(',');
        field(out, "activeTime", status.activeTime().toString());
        return out.append('}').toString();
    }

    /**
     * Writes one quoted "name":"value" pair with no separator, so callers append the commas.
     */
    private static StringBuilder field(StringBuilder out, String name, String value)
    {
        return out.append(Json.quote(name)).append(':').append(Json.quote(value));
    }
}
