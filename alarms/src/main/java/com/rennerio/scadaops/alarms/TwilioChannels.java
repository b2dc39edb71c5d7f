/*
 * Builds the SMS and voice channel types for Twilio, turns alarm messages into an SMS or an
 * outbound call, and answers the signed callbacks that come back. A Type reads the channel
 * settings and creates either a Channel or an HttpSms channel. Channel.send attaches the delivery
 * id as the "d" query parameter on every callback URL it hands out. Later, callback() checks the
 * signature, then sends each callback kind to its handler. Those handlers look the delivery up
 * again through that parameter and record receipts or acknowledgements through the Acknowledger.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.NotificationChannel;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/// The Twilio SMS and voice notification channel types. An SMS is acknowledged by replying with
/// its code, a call by pressing 1; every callback must carry a valid Twilio signature.
final class TwilioChannels {

    static final String SMS_KIND = "com.rennerio.scadaops/sms";
    static final String VOICE_KIND = "com.rennerio.scadaops/voice";

    static final String SIGNATURE_HEADER = "x-twilio-signature";
    static final String TWIML = "text/xml";
    /**
     * The callback kinds listed in both descriptors; callback() dispatches on exactly these names
     * and answers 404 to any other kind.
     */
    static final Set<String> CALLBACKS = Set.of("status", "inbound", "voice", "gather");

    private static final String SCHEMA = """
            {"type":"object","required":["accountSid","authTokenSecretId","fromNumber","callbackBaseUrl"]}""";

    /// Six digits standing on their own: the acknowledgement code in an SMS reply.
    private static final Pattern CODE = Pattern.compile("(?<![0-9])([0-9]{6})(?![0-9])");

    private TwilioChannels() {}

    /**
     * Only the SMS type gets an HttpClient, so only it can build the alternative HTTP provider in
     * create.
     */
    static NotificationChannelType sms(TwilioWire wire, HttpClient http) {
        return new Type(wire, http, false, new NotificationChannelType.Descriptor(
                SMS_KIND, "SMS", "A text message to every on-call contact with a phone; "
                        + "a reply with the code acknowledges",
                NotificationChannelType.Addressing.PHONE, SCHEMA, 3, false, true, CALLBACKS));
    }

    /**
     * A null client and voice=true make create reject the HTTP provider for this type.
     */
    static NotificationChannelType voice(TwilioWire wire) {
        return new Type(wire, null, true, new NotificationChannelType.Descriptor(
                VOICE_KIND, "Voice", "A call to every on-call contact with a phone that reads the "
                        + "alarm; pressing 1 acknowledges", NotificationChannelType.Addressing.PHONE,
                SCHEMA, 3, false, true, CALLBACKS));
    }

    private static final class Type implements NotificationChannelType {

        private final TwilioWire wire;
        private final HttpClient http;
        private final boolean voice;
        private final Descriptor descriptor;

        Type(TwilioWire wire, HttpClient http, boolean voice, Descriptor descriptor) {
            this.wire = wire;
            this.http = http;
            this.voice = voice;
            this.descriptor = descriptor;
        }

        @Override
        public Descriptor descriptor() {
            return descriptor;
        }

        @Override
        public NotificationChannel create(String settingsJson, Host host) {
            var root = Json.object(settingsJson);
            NotificationConfig.fields(root, "provider settings", "provider", "baseUrl", "accountSid",
                    "authTokenSecretId", "fromNumber", "callbackBaseUrl", "http");
            // A provider of "HTTP" switches to the generic HTTP SMS channel; any other value,
            // including none, builds a Twilio channel from the provider settings.
            if ("HTTP".equals(root.get("provider"))) {
                if (voice || http == null) {
                    throw Json.invalid("provider HTTP is for SMS; voice calls use the TWILIO provider");
                }
                return new HttpSms.Channel(http, HttpSms.settings(root.get("http"), host.development()), host);
            }
            return new Channel(wire, voice, NotificationConfig.provider(
                    root, host.development()), host);
        }
    }

    private static final class Channel implements NotificationChannel {

        private final TwilioWire wire;
        private final boolean voice;
        private final NotificationConfig.ProviderSettings provider;
        private final NotificationChannelType.Host host;

        Channel(TwilioWire wire, boolean voice, NotificationConfig.ProviderSettings provider,
                NotificationChannelType.Host host) {
            this.wire = wire;
            this.voice = voice;
            this.provider = provider;
            this.host = host;
        }

        @Override
        public Set<UUID> secrets() {
            // The auth token is the only secret this channel reads, both to call the API and to
            // check callback signatures.
            return Set.of(provider.authTokenSecretId());
        }

        private String callbackUrl(String kind) {
            // The configured public base joined with the host's path for a callback kind; the same
            // base is used to re-check signatures in authentic.
            return provider.callbackBaseUrl() + host.callbackPath(kind);
        }

        private String token() {
            return host.secret(provider.authTokenSecretId());
        }

        private int timeout() {
            // Math.toIntExact throws ArithmeticException if the host timeout in milliseconds
            // exceeds the int range.
            return Math.toIntExact(host.timeout().toMillis());
        }

        @Override
        public Sent send(Message message) {
            var to = message.recipient().address();
            // Both SMS and calls report status to this URL; the "d" parameter lets status() find
            // the delivery again.
            var status = callbackUrl("status") + "?d=" + message.deliveryId();
            if (!voice) {
                var sid = wire.message(provider, token(), timeout(), to, smsText(message), status);
                return new Sent(sid, null);
            }
            var speech = speech(message);
            // The call itself carries no speech: the provider fetches the voice callback URL, and
            // voiceScript reads the memo returned here.
            var sid = wire.call(provider, token(), timeout(), to,
                    callbackUrl("voice") + "?d=" + message.deliveryId(), status);
            // The speech is kept as the delivery memo and read out by the voice callback.
            return new Sent(sid, speech);
        }

        private static String smsText(Message message) {
            return switch (message.purpose()) {
                case NOTICE -> MessageTemplates.sms(MessageTemplates.oneLine(message.subject()) + "\n" + message.text());
                case TEST -> MessageTemplates.sms(message.text() == null ? "" : message.text());
                default -> {
                    var code = message.ackCode();
                    var base = message.text() != null ? message.text() : message.subject();
                    // The acknowledgement hint is only added when there is a code that the text
                    // does not already show.
                    if (code != null && !base.contains(code)) {
                        var tail = "\nReply " + code + " to acknowledge.";
                        // The base is cut so that base plus tail stays within 1600 characters;
                        // with code 123456 the tail is 29 characters, so the base keeps at most
                        // 1571.
                        yield MessageTemplates.cut(base, 1600 - tail.length()) + tail;
                    }
                    yield MessageTemplates.sms(base);
                }
            };
        }

        private static String speech(Message message) {
            return switch (message.purpose()) {
                case NOTICE -> MessageTemplates.oneLine(message.subject());
                case TEST -> MessageTemplates.oneLine(message.text() == null ? "" : message.text());
                default -> {
                    if (message.text() != null) {
                        yield MessageTemplates.oneLine(message.text());
                    }
                    // No text: read the alarm itself.
                    var alarm = message.alarm();
                    // Slashes in the source path become spaces so the path is spoken as words,
                    // e.g. "site/pump/1" is read as "site pump 1".
                    yield alarm.priority() + " priority alarm. " + Notifier.alarmName(alarm) + " at "
                            + alarm.sourcePath().replace('/', ' ')
                            + (alarm.state().active() ? " is active." : " has cleared and is not acknowledged.");
                }
            };
        }

        @Override
        public AlarmNotifications.CallbackReply callback(AlarmNotifications.Callback callback, Acknowledger acks) {
            // The form is parsed first because the signature check covers the posted parameters as
            // well as the URL.
            var form = TwilioWire.parseForm(callback.body());
            if (!authentic(callback, form)) {
                // Forged SMS replies and key presses are reported as acknowledgement attempts, so
                // the Acknowledger can tell them apart from forged status or voice fetches.
                var acknowledgement = callback.kind().equals("inbound") || callback.kind().equals("gather");
                acks.forged(callback.kind(), acknowledgement);
                return reply(403, "text/plain", "Forbidden");
            }
            // The handlers run only after the signature check passes; the query carries the
            // delivery id "d" or the ticket "t" added when the URLs were built.
            var query = query(callback.url());
            return switch (callback.kind()) {
                case "status" -> status(form, query, acks);
                case "inbound" -> inbound(form, acks);
                case "voice" -> voiceScript(query, acks);
                case "gather" -> gather(form, query, acks);
                default -> reply(404, "text/plain", "Unknown callback");
            };
        }

        private boolean authentic(AlarmNotifications.Callback callback, List<TwilioWire.Param> form) {
            var signature = header(callback, SIGNATURE_HEADER);
            var token = token();
            if (signature == null || token == null) {
                return false;
            }
            // The signature is first checked against the URL exactly as it was received.
            if (TwilioWire.verify(token, callback.url(), form, signature)) {
                return true;
            }
            // Retry against the configured callback base joined with the received callback path.
            var marker = "/api/v1/alarms/notification/callbacks/";
            var at = callback.url().indexOf(marker);
            if (at < 0) {
                return false;
            }
            // If that fails, the part of the path from the marker onward is joined to the
            // configured base, so a request whose received host or scheme differs from the
            // configured one can still verify. With no marker, the check fails.
            var preferred = provider.callbackBaseUrl() + callback.url().substring(at);
            return TwilioWire.verify(token, preferred, form, signature);
        }

        private AlarmNotifications.CallbackReply status(List<TwilioWire.Param> form, Map<String, String> query,
                Acknowledger acks) {
            var info = delivery(query, acks);
            if (info.isEmpty()) {
                return reply(204, "text/plain", "");
            }
            // A callback for a different provider message than the delivery's is ignored.
            var id = TwilioWire.first(form, voice ? "CallSid" : "MessageSid");
            var known = info.get().providerId();
            // The check is skipped when either id is unknown, so a receipt is still recorded when
            // the delivery has no provider id yet.
            if (known != null && id != null && !known.equals(id)) {
                return reply(204, "text/plain", "");
            }
            // Statuses with no mapping, such as queued or ringing, give null and record nothing;
            // the reply is 204 either way.
            var receipt = voice
                    ? callReceipt(TwilioWire.first(form, "CallStatus"))
                    : smsReceipt(TwilioWire.first(form, "MessageStatus"));
            if (receipt != null) {
                acks.receipt(info.get().id(), receipt);
            }
            return reply(204, "text/plain", "");
        }

        private AlarmNotifications.CallbackReply inbound(List<TwilioWire.Param> form, Acknowledger acks) {
            var from = TwilioWire.first(form, "From");
            var body = TwilioWire.first(form, "Body");
            // A missing Body is matched as an empty string, which finds no code; "ACK 123456"
            // matches, but "1234567" does not, because a code may not touch another digit.
            var match = CODE.matcher(body == null ? "" : body);
            if (from == null || !match.find()) {
                var problem = "No code found: reply with the 6-digit code";
                // A reply with no sender or no code is reported as rejected and answered by SMS
                // instead of being ignored.
                acks.rejected(from, problem);
                return twiml("<Message>" + MessageTemplates.xml("Not acknowledged: " + problem) + "</Message>");
            }
            // Only the first six-digit group in the body is tried.
            var outcome = acks.acknowledgeByCode(match.group(1), from, "SMS", "SMS reply");
            var text = outcome.ok()
                    ? "Acknowledged: " + outcome.alarmName()
                    : "Not acknowledged: " + outcome.detail();
            return twiml("<Message>" + MessageTemplates.xml(text) + "</Message>");
        }

        private AlarmNotifications.CallbackReply voiceScript(Map<String, String> query, Acknowledger acks) {
            var found = delivery(query, acks);
            if (found.isEmpty()) {
                // Nothing to read: hang up.
                return twiml(say("This call has no message. Goodbye.") + "<Hangup/>");
            }
            var delivery = found.get();
            // The memo is the speech that send() stored; a generic line stands in when none was
            // kept.
            var speech = delivery.memo() == null ? "SCADAOps notification." : delivery.memo();
            // The checks run in order: no occurrence, alarm gone, already acknowledged, no ticket.
            // Only when all of them pass does the caller get a key prompt.
            if (delivery.occurrenceId() == null) {
                return twiml(say(speech) + "<Hangup/>");   // no alarm occurrence: nothing to acknowledge
            }
            if (delivery.alarm() == null) {
                return twiml(say("This alarm is no longer active. Goodbye.") + "<Hangup/>");
            }
            if (delivery.alarm().state().acknowledged()) {
                return twiml(say("This alarm is already acknowledged. Goodbye.") + "<Hangup/>");
            }
            // The ticket goes into the gather action URL, and gather() passes it back to
            // acknowledgeTicket as "t".
            var ticket = acks.ticket(delivery.id());
            if (ticket == null) {
                return twiml(say(speech) + "<Hangup/>");   // no ticket: read the message without a prompt
            }
            var action = callbackUrl("gather") + "?t=" + ticket;
            // The caller gets one digit within 10 seconds. With no key, the provider continues to
            // the Say after the Gather and hangs up.
            return twiml("<Gather numDigits=\"1\" method=\"POST\" timeout=\"10\" action=\""
                    + MessageTemplates.xml(action) + "\">"
                    + say(speech + " Press 1 to acknowledge.") + "</Gather>"
                    + say("No key was pressed. Goodbye.") + "<Hangup/>");
        }

        private AlarmNotifications.CallbackReply gather(List<TwilioWire.Param> form, Map<String, String> query,
                Acknowledger acks) {
            // Any key other than 1, or no Digits at all, ends the call without acknowledging.
            if (!"1".equals(TwilioWire.first(form, "Digits"))) {
                return twiml(say("Goodbye.") + "<Hangup/>");
            }
            // On an outbound call, "To" is the contact's number, so it identifies who
            // acknowledged.
            var caller = TwilioWire.first(form, "To");
            var outcome = acks.acknowledgeTicket(query.get("t"), caller, "voice", "voice call");
            var text = outcome.ok()
                    ? "The alarm is acknowledged. Goodbye."
                    : "The alarm was not acknowledged. " + outcome.detail() + ". Goodbye.";
            return twiml(say(text) + "<Hangup/>");
        }

        private static Optional<DeliveryInfo> delivery(Map<String, String> query, Acknowledger acks) {
            var id = query.get("d");
            if (id == null) {
                return Optional.empty();
            }
            try {
                // A malformed delivery id gives no delivery instead of failing the callback,
                // because UUID.fromString throws IllegalArgumentException on bad input.
                return acks.delivery(UUID.fromString(id));
            } catch (IllegalArgumentException malformed) {
                return Optional.empty();
            }
        }
    }

    /// Maps a Twilio message status to a receipt word; other statuses give none.
    static String smsReceipt(String status) {
        // A null status gives no receipt before the switch is reached, since switching on a null
        // String would throw.
        return status == null ? null : switch (status) {
            case "delivered" -> "DELIVERED";
            case "undelivered" -> "UNDELIVERED";
            case "failed" -> "FAILED";
            default -> null;
        };
    }

    /// Maps a Twilio call status to a receipt word; other statuses give none.
    static String callReceipt(String status) {
        return status == null ? null : switch (status) {
            // A completed call counts as answered, whether or not a key was pressed.
            case "completed" -> "ANSWERED";
            case "no-answer" -> "NO_ANSWER";
            case "busy" -> "BUSY";
            case "failed" -> "FAILED";
            default -> null;
        };
    }

    private static String header(AlarmNotifications.Callback callback, String name) {
        // Header names are compared ignoring case, and names with an empty value list are skipped.
        for (var e : callback.headers().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().getFirst();
            }
        }
        return null;
    }

    /// The query parameters of a full url; the first value of a repeated name wins.
    static Map<String, String> query(String url) {
        // A URL with no query gives an empty, immutable map.
        var q = url.indexOf('?');
        if (q < 0) {
            return Map.of();
        }
        var out = new HashMap<String, String>();
        for (var p : TwilioWire.parseForm(url.substring(q + 1).getBytes(StandardCharsets.UTF_8))) {
            // putIfAbsent keeps the first value, so "?d=a&d=b" gives d=a.
            out.putIfAbsent(p.name(), p.value());
        }
        return out;
    }

    private static String say(String text) {
        return "<Say>" + MessageTemplates.xml(text) + "</Say>";
    }

    private static AlarmNotifications.CallbackReply twiml(String content) {
        // Every TwiML reply is status 200 with text/xml, and the given verbs are wrapped in a
        // single Response element.
        return reply(200, TWIML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + content + "</Response>");
    }

    private static AlarmNotifications.CallbackReply reply(int status, String contentType, String body) {
        return new AlarmNotifications.CallbackReply(status, contentType, body);
    }
}
