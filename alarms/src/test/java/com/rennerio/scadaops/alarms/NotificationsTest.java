/*
 * Exercises the notification side of the alarms module against local servers. Each test stores
 * calendar, roster, profile and pipeline resources through Host.put, checks that invalid bodies
 * are rejected, builds the Host with the alarm assigned to its pipelines, starts the module and
 * raises the level to set off notifications. The email test receives mail in GreenMail,
 * acknowledges through the token in the mailed link, and checks delivery records, channel health
 * and a failing SMTP port. The Twilio test drives SMS and voice through the HTTP stub process and
 * answers with signed callbacks from the callback helper. The last test covers a block pipeline
 * posting to a signed webhook, plus an HTTP SMS gateway test send.
 */
package com.rennerio.scadaops.alarms;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Notification profiles, rosters, calendars and pipelines as resources, the channels against
 * loopback stand-ins (GreenMail for SMTP, stubs/notify-http for Twilio, HTTP SMS and webhooks), and
 * acknowledgement from outside: by link, by SMS reply code and by keypad.
 */
class NotificationsTest {
    /**
     * Passed as the accountSid of the Twilio profiles.
     */
    static final String ACCOUNT = "AC" + "0123456789abcdef0123456789abcdef";
    /**
     * One contact with both an email address and a phone number. The callbacks later send this
     * phone number as From or To.
     */
    static final String CONTACT = "{\"name\":\"Ann\",\"email\":\"ann@plant.test\",\"phone\":\"+15551234567\"}";

    @TempDir
    Path dir;

    /** The stand-ins speak plain http on loopback, which the gateway allows only when told to. */
    @org.junit.jupiter.api.BeforeAll
    static void plainHttp() {
        // Set once before any test in the class runs, and left set for the rest of the JVM.
        System.setProperty(NotificationConfig.PLAIN_PROPERTY, "true");
    }

    @Test
    void escalationByEmailIsAcknowledgedByLink() throws Exception {
        // A dynamic port is used, and it is read back to build the profile body.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        UUID pipeline = UUID.randomUUID();
        try (Host host = new Host(dir, List.of(pipeline))) {
            // The roster below refers to this calendar by id, so the calendar must be stored first
            // for the validator's lookup to find it.
            UUID calendar = host.put(AlarmsModule.CALENDAR_TYPE, UUID.randomUUID(),
                    "{\"name\":\"holidays\",\"holidays\":[{\"date\":\"2026-12-25\",\"name\":\"Christmas\"}]}");
            UUID roster = host.put(AlarmsModule.ROSTER_TYPE, UUID.randomUUID(),
                    "{\"name\":\"ops\",\"calendarId\":\"" + calendar + "\",\"contacts\":[" + CONTACT + "]}");
            // A roster's calendar must be a calendar.
            assertThrows(Failure.class, () -> host.put(AlarmsModule.ROSTER_TYPE, UUID.randomUUID(),
                    "{\"name\":\"bad\",\"calendarId\":\"" + roster + "\",\"contacts\":[" + CONTACT + "]}"));
            // A profile with no channel field, pointing at the GreenMail port with no security.
            // Its linkBaseUrl is the base of the acknowledgement link that appears in the mail.
            UUID profile = host.put(AlarmsModule.PROFILE_TYPE, UUID.randomUUID(), "{\"name\":\"mail\",\"host\":\"127.0.0.1\","
                    + "\"port\":" + smtp.getSmtp().getPort() + ",\"security\":\"NONE\",\"from\":\"alarms@plant.test\","
                    + "\"linkBaseUrl\":\"http://127.0.0.1:8088\"}");
            // The pipeline id must be the one passed to the Host constructor, because that list is
            // the alarm's assignment.
            host.put(AlarmsModule.PIPELINE_TYPE, pipeline, "{\"name\":\"escalate\",\"profileId\":\"" + profile
                    + "\",\"stages\":[{\"rosterId\":\"" + roster + "\"}]}");
            host.start();
            var notifications = host.service(AlarmsModule.NOTIFICATIONS_KEY);
            // Coverage over the next day must list the roster's contact by name.
            var coverage = notifications.coverage(Host.invocation(), roster, Instant.now(),
                    Instant.now().plus(Duration.ofDays(1)));
            assertTrue(coverage.getFirst().contacts().contains("Ann"));
            host.level(60);
            // Waits up to 15 seconds for one message.
            assertTrue(smtp.waitForIncomingEmail(15_000, 1));
            var mail = smtp.getReceivedMessages()[0];
            assertEquals("ann@plant.test", mail.getAllRecipients()[0].toString());
            // The token is whatever follows t= up to the next whitespace.
            Matcher link = Pattern.compile("/notify/ack\\?t=(\\S+)").matcher(GreenMailUtil.getBody(mail));
            assertTrue(link.find());
            // Acknowledgement by the token alone. A second use of the same token must throw.
            assertTrue(notifications.acknowledge(Host.invocation(), link.group(1)).ok());
            assertEquals(AlarmState.ACTIVE_ACKED, host.status().state());
            // A link acknowledges once.
            assertThrows(Failure.class, () -> notifications.acknowledge(Host.invocation(), link.group(1)));
            // The delivery is recorded once the mail server has answered, after the mail arrived.
            var query = new AlarmNotifications.DeliveryQuery(null, null, null, "SENT", null, pipeline, null, 10);
            // Filters on outcome SENT and this pipeline with a page size of 10, and polls because
            // the record is written only after the server answers.
            host.await(() -> !notifications.search(Host.invocation(), query).items().isEmpty(), "the delivery record");
            var sent = notifications.search(Host.invocation(), query).items().getFirst();
            assertEquals("ann@plant.test", sent.to());
            var health = host.service(AlarmsModule.OPERATIONS_KEY).channelHealth(Host.invocation());
            assertTrue(health.stream().anyMatch(h -> profile.equals(h.profileId()) && h.lastSuccess() != null));
            // No delivery attempts are left queued once the mail has been sent.
            assertEquals(0, host.service(AlarmsModule.OPERATIONS_KEY).queue(Host.invocation()).attempts());
            // An SMTP server that cannot be reached fails the send after its retries.
            UUID down = host.put(AlarmsModule.PROFILE_TYPE, UUID.randomUUID(), "{\"name\":\"down\",\"host\":\"127.0.0.1\","
                    + "\"port\":1,\"security\":\"NONE\",\"from\":\"alarms@plant.test\",\"timeoutMs\":1000}");
            var failed = notifications.test(Host.invocation(), down, "ann@plant.test");
            assertEquals("FAILED", failed.outcome());
            assertTrue(failed.detail().contains("SMTP"), failed.detail());
            // Only a delivery whose outcome is unknown may be resent.
            assertThrows(Failure.class, () -> host.service(AlarmsModule.REVIEW_KEY).resend(Host.invocation(), sent.id(), "op"));
        } finally {
            // Stops the mail server even after a failed assertion.
            smtp.stop();
        }
    }

    @Test
    void twilioSmsIsAcknowledgedByReplyCodeAndVoiceByKeypad() throws Exception {
        // Both pipelines are assigned to the alarm, so one occurrence notifies by SMS and by
        // voice.
        UUID sms = UUID.randomUUID();
        UUID voice = UUID.randomUUID();
        // Resources close in reverse order: the Host first, then the stub process started with
        // token "tok" and webhook secret "whsec".
        try (Host.Stub stub = new Host.Stub("tok", "whsec"); Host host = new Host(dir, List.of(sms, voice))) {
            // The auth token secret holds "tok", the same value the callback helper signs with, so
            // correctly signed callbacks carry a signature computed from the stored token.
            UUID token = host.secret("tok");
            UUID roster = host.put(AlarmsModule.ROSTER_TYPE, UUID.randomUUID(),
                    "{\"name\":\"ops\",\"contacts\":[" + CONTACT + "]}");
            // The shared tail of both Twilio profiles: the stub's base URL, the secret id of the
            // token, a sender number, and the callbackBaseUrl whose host the inbound URL below
            // uses.
            String twilio = ",\"baseUrl\":\"" + stub.base + "\",\"accountSid\":\"" + ACCOUNT + "\",\"authTokenSecretId\":\""
                    + token + "\",\"fromNumber\":\"+15550000000\",\"callbackBaseUrl\":\"https://gateway.test\"}";
            String template = ",\"templates\":{\"text\":\"{{alarm.name}} at {{SOURCE}}\"}";
            // A template that uses alarm.place is rejected at validation, while the same template
            // with alarm.source is accepted below.
            assertThrows(Failure.class, () -> host.put(AlarmsModule.PROFILE_TYPE, UUID.randomUUID(),
                    "{\"name\":\"text\",\"channel\":\"SMS\"" + template.replace("SOURCE", "alarm.place") + twilio));
            UUID smsProfile = host.put(AlarmsModule.PROFILE_TYPE, UUID.randomUUID(),
                    "{\"name\":\"text\",\"channel\":\"SMS\"" + template.replace("SOURCE", "alarm.source") + twilio);
            UUID voiceProfile = host.put(AlarmsModule.PROFILE_TYPE, UUID.randomUUID(),
                    "{\"name\":\"call\",\"channel\":\"VOICE\"" + twilio);
            host.put(AlarmsModule.PIPELINE_TYPE, sms, "{\"name\":\"sms\",\"profileId\":\"" + smsProfile
                    + "\",\"stages\":[{\"rosterId\":\"" + roster + "\"}]}");
            host.put(AlarmsModule.PIPELINE_TYPE, voice, "{\"name\":\"voice\",\"profileId\":\"" + voiceProfile
                    + "\",\"stages\":[{\"rosterId\":\"" + roster + "\"}]}");
            host.start();
            var notifications = host.service(AlarmsModule.NOTIFICATIONS_KEY);

            host.level(60);
            // The SMS body as the stub recorded it. It must contain "Reply " followed by a
            // six-digit code and begin with the rendered template line.
            String text = (String) stub.await("sms", 1).getFirst().get("Body");
            Matcher code = Pattern.compile("Reply ([0-9]{6})").matcher(text);
            assertTrue(code.find(), text);
            assertTrue(text.startsWith("Tank high at plant/tank/level\n"), text);
            // The URL is part of the signature, so it must match the profile's callbackBaseUrl and
            // the profile id in the path.
            String inbound = "https://gateway.test/api/v1/alarms/notification/callbacks/" + smsProfile + "/inbound";
            // Signed with the wrong token, so the callback must answer 403.
            var forged = callback(notifications, smsProfile, "inbound", inbound, "nottok",
                    Map.of("From", "+15551234567", "Body", code.group(1)));
            assertEquals(403, forged.status());
            // The code is surrounded by other text ("ok " before it) and still acknowledges the
            // alarm.
            var reply = callback(notifications, smsProfile, "inbound", inbound, "tok",
                    Map.of("From", "+15551234567", "Body", "ok " + code.group(1)));
            assertTrue(reply.body().contains("Acknowledged"), reply.body());
            assertEquals(AlarmState.ACTIVE_ACKED, host.status().state());

            // A second occurrence is acknowledged on the call, by pressing 1.
            host.level(10);
            // The occurrence was acknowledged by SMS, so it leaves the status list once it clears.
            host.await(() -> host.status() == null, "the alarm to clear");
            // 70 is above the setpoint again, which starts a second occurrence and with it more
            // calls.
            host.level(70);
            host.await(() -> host.status() != null, "the alarm to return");
            // The two calls may arrive in either order: the one of the active occurrence gathers a key
            // once its delivery is recorded, which follows the provider's answer.
            Matcher gather = null;
            String said = null;
            // The outer loop retries up to 150 times at 100 ms. For each call the stub received,
            // the loop sends a voice callback to its Url and looks for an action attribute in the
            // reply, stopping at the first reply that has one.
            for (int i = 0; i < 150 && gather == null; i++, Thread.sleep(100)) {
                for (var call : stub.await("call", 2)) {
                    said = callback(notifications, voiceProfile, "voice", (String) call.get("Url"), "tok",
                            Map.of("To", "+15551234567")).body();
                    gather = Pattern.compile("action=\"([^\"]+)\"").matcher(said);
                    if (gather.find()) break;
                    gather = null;
                }
            }
            assertNotNull(gather, said);
            // The action URL is XML-escaped in the reply, so &amp; is turned back into & before it
            // is signed and sent with digit 1.
            var pressed = callback(notifications, voiceProfile, "gather", gather.group(1).replace("&amp;", "&"), "tok",
                    Map.of("To", "+15551234567", "Digits", "1"));
            assertTrue(pressed.body().contains("acknowledged. Goodbye"), pressed.body());
            assertEquals(AlarmState.ACTIVE_ACKED, host.status().state());
        }
    }

    @Test
    void blockPipelineNotifiesTheWebhookAndHttpSmsTestSends() throws Exception {
        // This id is both the alarm's assignment and the id of the block pipeline resource.
        UUID graph = UUID.randomUUID();
        try (Host.Stub stub = new Host.Stub("tok", "whsec"); Host host = new Host(dir, List.of(graph))) {
            UUID roster = host.put(AlarmsModule.ROSTER_TYPE, UUID.randomUUID(),
                    "{\"name\":\"ops\",\"contacts\":[" + CONTACT + "]}");
            UUID hook = host.put(AlarmsModule.PROFILE_TYPE, UUID.randomUUID(), "{\"name\":\"hook\",\"channel\":\"WEBHOOK\","
                    + "\"url\":\"" + stub.base + "/webhook\",\"secretId\":\"" + host.secret("whsec") + "\"}");
            // The blocks run mark, then check, then tell. SET puts "north" into the property area,
            // CONDITION requires priority HIGH and area north, and NOTIFY sends to the roster
            // through the webhook profile. Host's alarm is HIGH, so the condition holds.
            host.put(AlarmsModule.PIPELINE_TYPE, graph, "{\"name\":\"graph\",\"profileId\":\"" + hook + "\",\"blocks\":["
                    + "{\"id\":\"mark\",\"type\":\"SET\",\"property\":\"area\",\"expression\":\"\\\"north\\\"\",\"next\":\"check\"},"
                    + "{\"id\":\"check\",\"type\":\"CONDITION\",\"expression\":\"{priority} = \\\"HIGH\\\" and {area} = \\\"north\\\"\","
                    + "\"then\":\"tell\"},{\"id\":\"tell\",\"type\":\"NOTIFY\",\"rosterId\":\"" + roster + "\"}]}");
            // The HTTP SMS provider body. METHOD is replaced with nothing for the valid profile,
            // and with a PATCH method for the profile that must fail validation.
            String http = "{\"name\":\"gateway\",\"channel\":\"SMS\",\"provider\":\"HTTP\",\"http\":{\"url\":\"" + stub.base
                    + "/sms\",\"body\":{\"to\":\"{{to}}\",\"message\":\"{{text}}\"},\"auth\":{\"type\":\"BEARER\","
                    + "\"tokenSecretId\":\"" + host.secret("bearer-1") + "\"},\"success\":{\"messageIdJsonPath\":"
                    + "\"$.messages[0].id\"}METHOD}}";
            UUID gateway = host.put(AlarmsModule.PROFILE_TYPE, UUID.randomUUID(), http.replace("METHOD", ""));
            assertThrows(Failure.class, () -> host.put(AlarmsModule.PROFILE_TYPE, UUID.randomUUID(),
                    http.replace("METHOD", ",\"method\":\"PATCH\"")));
            host.start();
            host.level(60);
            var posted = stub.await("webhook", 1).getFirst();
            // The stub records signed as "true". The profile's secret holds "whsec", the same
            // secret the stub was started with.
            assertEquals("true", posted.get("signed"));
            assertTrue(((String) posted.get("body")).contains("plant/tank/level"));

            var notifications = host.service(AlarmsModule.NOTIFICATIONS_KEY);
            // A test send straight through the gateway profile, outside any pipeline.
            var sent = notifications.test(Host.invocation(), gateway, "+15557654321");
            var received = stub.await("http-sms", 1).getFirst();
            // The bearer token is the value stored in the profile's token secret.
            assertEquals("Bearer bearer-1", received.get("authorization"));
            assertTrue(((String) received.get("body")).contains("\"to\":\"+15557654321\""));
            assertEquals("SENT", sent.outcome());
        }
    }

    private static AlarmNotifications.CallbackReply callback(AlarmNotifications notifications, UUID profile, String kind,
            String url, String token, Map<String, String> form) {
        // The form parameters follow the map's iteration order. The signature and the body are
        // both built from this one list, so they agree.
        var params = form.entrySet().stream().map(e -> new TwilioWire.Param(e.getKey(), e.getValue())).toList();
        // TwilioWire signs the token, the URL and the parameters. Any other token gives a
        // signature that does not match the stored one, as the 403 case shows.
        var headers = Map.of("X-Twilio-Signature", List.of(TwilioWire.signature(token, url, params)));
        // The body is the form-encoded parameters in UTF-8, and the same url string that was
        // signed is passed along with it.
        return notifications.callback(Host.invocation(), new AlarmNotifications.Callback(profile, kind, url, headers,
                TwilioWire.encode(params).getBytes(StandardCharsets.UTF_8)));
    }
}
