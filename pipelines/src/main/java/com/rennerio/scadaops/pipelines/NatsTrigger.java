/*
 * Parses and checks the configuration of two kinds of trigger: NATS subject triggers (Spec) and
 * JetStream KV watch triggers (Watch). It turns each into a MessagingService subscription or
 * watch, labelled with the pipeline id and trigger id. It also turns each delivered batch into the
 * event maps that a triggered run receives as its input. Parsing throws through Cfg.bad at the
 * first bad setting. Batch conversion never throws for a bad delivery: a payload that fails to
 * decode, and the count of dropped deliveries, go into the caller's error list, and the other
 * events are still returned.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/** A NATS subject trigger: what to subscribe to, and the shape of each event. */
final class NatsTrigger {

  /** The default for {@code maxBatch}. */
  static final int DEFAULT_BATCH = 100;

  private NatsTrigger() {}

  /**
   * A literal subject token is one or more characters that are not whitespace, '.', '*' or '>'. So
   * the empty token in "a..b", or from a leading or trailing dot, fails.
   */
  private static final Pattern TOKEN = Pattern.compile("[^\\s.*>]+");

  record Spec(
      String connection,
      List<String> subjects,
      String group,
      boolean fromBeginning,
      Messaging.Payload payload,
      int maxBatch)
      implements TriggerSpec.Options {

    static Spec parse(Cfg c) {
      var connection = c.required("connectionId", 256);
      var subjects = c.strings("subjects", 64, 4096);
      // An empty subject list is rejected here, after each entry has passed the length limits in
      // Cfg.strings.
      if (subjects.isEmpty()) throw c.bad("subjects", "names at least one subject");
      for (var subject : subjects) {
        if (!filter(subject)) throw c.bad("subjects", "'" + subject + "' is not a NATS subject");
      }
      // Duplicates are found by comparing counts. For example, ["a.b", "a.b"] has 1 distinct entry
      // against a size of 2, so it is rejected.
      if (subjects.stream().distinct().count() != subjects.size()) {
        throw c.bad("subjects", "names a subject twice");
      }
      var group = c.string("group", null, 255);
      // An unset group (null) falls back to the generated name in group(). A group given as only
      // spaces is rejected rather than passed on.
      if (group != null && group.isBlank()) throw c.bad("group", "is blank");
      var fromBeginning = c.bool("fromBeginning", false);
      var payload = Messaging.Payload.valueOf(c.choice("payload", "JSON", "JSON", "TEXT", "BASE64"));
      // The value is bounded to 1..1000, so the cast to int cannot overflow.
      var maxBatch = (int) c.integer("maxBatch", DEFAULT_BATCH, 1, 1_000);
      return new Spec(connection, subjects, group, fromBeginning, payload, maxBatch);
    }

    /** The configured group, or else one unique per pipeline and trigger. */
    String group(UUID pipelineId, String triggerId) {
      // For example, with no configured group, pipeline id U and trigger "t1" give
      // "scadaops-U-t1". Each trigger then gets its own group, and triggers share one only when
      // they name the same group.
      return group != null ? group : "scadaops-" + pipelineId + "-" + triggerId;
    }

    MessagingService.Subscription subscription(UUID pipelineId, String triggerId) {
      // The second-to-last label argument, "pipelineId/triggerId", identifies this subscription.
      // The other literal arguments are the same for every NATS trigger.
      return new MessagingService.Subscription(
          subjects,
          false,
          null,
          group(pipelineId, triggerId),
          fromBeginning,
          1000,
          pipelineId + "/" + triggerId,
          false,
          0L);
    }
  }

  /** A JetStream KV watch trigger: what to watch, and the shape of each event. */
  record Watch(
      String connection,
      String bucket,
      String keys,
      MessagingService.WatchStart start,
      boolean includeDeletes,
      Messaging.Payload payload,
      int maxBatch)
      implements TriggerSpec.Options {

    static Watch parse(Cfg c) {
      var connection = c.required("connectionId", 256);
      var bucket = c.required("bucket", 255);
      // The regular expression also applies the 255-character limit, alongside the limit passed to
      // Cfg.required.
      if (!bucket.matches("[A-Za-z0-9_-]{1,255}")) {
        throw c.bad("bucket", "is not a bucket name (letters, digits, _ and -)");
      }
      // The default ">" matches every key in the bucket.
      var keys = c.string("keys", ">", 4096);
      if (!keyFilter(keys)) throw c.bad("keys", "'" + keys + "' is not a key filter");
      var start =
          MessagingService.WatchStart.valueOf(
              c.choice("start", "LAST_PER_KEY", "LAST_PER_KEY", "NEW", "ALL"));
      var includeDeletes = c.bool("includeDeletes", true);
      var payload = Messaging.Payload.valueOf(c.choice("payload", "JSON", "JSON", "TEXT", "BASE64"));
      var maxBatch = (int) c.integer("maxBatch", DEFAULT_BATCH, 1, 1_000);
      return new Watch(connection, bucket, keys, start, includeDeletes, payload, maxBatch);
    }

    MessagingService.Watch watch(UUID pipelineId, String triggerId) {
      return new MessagingService.Watch(
          bucket,
          keys,
          start,
          1000,
          pipelineId + "/" + triggerId);
    }
  }

  /** A literal KV key token. */
  private static final Pattern KEY_TOKEN = Pattern.compile("[-/_=A-Za-z0-9]+");

  /** Whether {@code keys} is a valid KV key filter: key tokens, {@code *} anywhere, a trailing {@code >}. */
  static boolean keyFilter(String keys) {
    if (keys.isEmpty()) return false;
    // The limit of -1 keeps trailing empty strings. For example, "a." splits into ["a", ""], and
    // the empty token then fails; a plain split would drop it and accept "a.".
    var tokens = keys.split("\\.", -1);
    for (var n = 0; n < tokens.length; n++) {
      var t = tokens[n];
      // Because && binds tighter than ||, '>' is accepted only as the last token. So "a.>" passes
      // and "a.>.b" fails.
      var ok = t.equals("*") || t.equals(">") && n == tokens.length - 1 || KEY_TOKEN.matcher(t).matches();
      if (!ok) return false;
    }
    return true;
  }

  /**
   * The event a KV triggered run's {@code in} carries: the changed key and its new value. Any operation other than PUT reports {@code value} as {@code null}.
   */
  static Map<String, Object> watchEvent(MessagingService.Delivery delivery, Watch spec) {
    // A delivery without a KV-Operation header is treated as a PUT.
    var operation = delivery.headers().getOrDefault("KV-Operation", "PUT");
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("bucket", spec.bucket());
    event.put("key", delivery.destination());
    event.put("operation", operation);
    // Only a PUT decodes the payload. Messaging.value may throw IllegalArgumentException, which
    // watchEvents catches and reports.
    event.put("value", operation.equals("PUT") ? Messaging.value(delivery.payload(), spec.payload()) : null);
    // The revision is null when the delivery carries no offset.
    event.put("revision", delivery.offset() == null ? null : BigDecimal.valueOf(delivery.offset()));
    event.put("created", delivery.timestamp().toString());
    return event;
  }

  /** The events a KV watch trigger fires for a batch: the changed keys, oversized changes reported once. */
  static List<Object> watchEvents(EventTriggers.Batch batch, Watch spec, List<String> errors) {
    List<Object> events = new ArrayList<>();
    for (var delivery : batch.deliveries()) {
      var operation = delivery.headers().getOrDefault("KV-Operation", "PUT");
      // With includeDeletes off, every non-PUT change is skipped before any decoding, so it can
      // produce neither an event nor an error.
      if (!spec.includeDeletes() && !operation.equals("PUT")) continue;
      try {
        events.add(watchEvent(delivery, spec));
      } catch (IllegalArgumentException invalid) {
        // The message reads like "the value of b/k#5 is not valid JSON: …". The "#5" part is left
        // out when there is no offset.
        errors.add("the value of " + spec.bucket() + "/" + delivery.destination()
            + (delivery.offset() == null ? "" : "#" + delivery.offset())
            + " is not valid JSON: " + invalid.getMessage());
      }
    }
    // Dropped changes are reported as one count per batch, not one message each.
    if (batch.dropped() > 0) {
      errors.add(batch.dropped()
          + " changes dropped: their values were larger than 1048576 bytes");
    }
    return events;
  }

  /** A subscription subject: dot tokens, {@code *} anywhere, a trailing {@code >}. */
  static boolean filter(String subject) {
    // This uses the same token rules as keyFilter, but with TOKEN in place of KEY_TOKEN. An empty
    // subject splits to [""], which TOKEN rejects.
    var tokens = subject.split("\\.", -1);
    for (var n = 0; n < tokens.length; n++) {
      var t = tokens[n];
      var ok = t.equals("*") || (t.equals(">") && n == tokens.length - 1) || TOKEN.matcher(t).matches();
      if (!ok) return false;
    }
    return true;
  }

  /** A concrete subject: literal tokens only. */
  static boolean subject(String subject) {
    // TOKEN excludes '*' and '>', so any wildcard token makes this false.
    for (var t : subject.split("\\.", -1)) if (!TOKEN.matcher(t).matches()) return false;
    return true;
  }

  /** The event a NATS triggered run's {@code in} carries. */
  static Map<String, Object> event(MessagingService.Delivery delivery, Messaging.Payload payload) {
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("subject", delivery.destination());
    event.put("sequence", delivery.offset() == null ? null : BigDecimal.valueOf(delivery.offset()));
    event.put("payload", Messaging.value(delivery.payload(), payload));
    // The headers are copied into a new map, so the event does not hold the delivery's own header
    // map.
    event.put("headers", new LinkedHashMap<>(delivery.headers()));
    event.put("timestamp", delivery.timestamp().toString());
    return event;
  }

  /** The events a NATS trigger fires for a batch: the deliveries that parsed, oversized ones reported once. */
  static List<Object> events(EventTriggers.Batch batch, Spec spec, List<String> errors) {
    List<Object> events = new ArrayList<>();
    for (var delivery : batch.deliveries()) {
      try {
        events.add(event(delivery, spec.payload()));
      } catch (IllegalArgumentException invalid) {
        // The error names the subject, and the sequence when there is one, so that the failed
        // message can be found.
        errors.add("the message on " + delivery.destination()
            + (delivery.offset() == null ? "" : "#" + delivery.offset())
            + " is not valid JSON: " + invalid.getMessage());
      }
    }
    if (batch.dropped() > 0) {
      errors.add(batch.dropped()
          + " messages dropped: they were larger than 1048576 bytes");
    }
    return events;
  }
}
