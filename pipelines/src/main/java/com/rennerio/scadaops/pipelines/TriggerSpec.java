/*
 * Describes when a pipeline starts: a record holding the trigger kind plus the fields used by
 * interval, cron and tag-change triggers, while every other kind carries its own Options object.
 * parse turns a graph trigger node into a spec. It maps built-in names to Kind and any other name
 * to a contributed TriggerType, then dispatches to a per-kind parser that reads and validates the
 * config. For scheduled kinds, next and nextAfter compute the next due instant from a now passed
 * in by the caller, so the class itself holds no clock.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Schedule;
import com.rennerio.scadaops.sdk.pipelines.TriggerType;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/** A pipeline's start condition. */
record TriggerSpec(
    String id,
    Kind kind,
    long everyMs,
    boolean align,
    Schedule cron,
    String provider,
    List<String> paths,
    boolean onQuality,
    long debounceMs,
    Options options) {

  /** A trigger without options. */
  TriggerSpec(String id, Kind kind, long everyMs, boolean align, Schedule cron, String provider,
      List<String> paths, boolean onQuality, long debounceMs) {
    // Options is null here, so warnings and secrets fall back to empty.
    this(id, kind, everyMs, align, cron, provider, paths, onQuality, debounceMs, null);
  }

  /** A trigger whose options carry its own configuration. */
  TriggerSpec(String id, Kind kind, Options options) {
    // Kinds carrying Options leave the schedule and tag fields at zero, false, null or empty.
    this(id, kind, 0, false, null, null, List.of(), false, 0, options);
  }

  /** The options' warnings; empty when there are no options. */
  Map<String, String> warnings() {
    return options == null ? Map.of() : options.warnings();
  }

  /** The secrets the options refer to; empty when there are no options. */
  java.util.Set<java.util.UUID> secrets() {
    return options == null ? java.util.Set.of() : options.secrets();
  }

  /** A trigger's own configuration. */
  interface Options {
    default java.util.Set<java.util.UUID> secrets() {
      return java.util.Set.of();
    }

    default Map<String, String> warnings() {
      return Map.of();
    }
  }

  enum Kind {
    MANUAL,        // run only when started by hand
    INTERVAL,      // every N milliseconds
    CRON,          // at the times a cron expression allows
    TAG_CHANGE,    // when a listed tag changes
    CALLED,        // when called
    MQTT,          // an MQTT message
    API,           // an API request
    KAFKA,         // a Kafka message
    NATS,          // a NATS message
    NATS_KV_WATCH, // a change to a watched NATS key-value entry
    NAMESPACE,     // a namespace change
    FLOW,          // another pipeline
    SQL_CHANGES,   // changes in an SQL table
    /** A contributed trigger type. */
    EXTERNAL
  }

  /** The built-in kind with this name, or null. */
  static Kind kind(String name) {
    // Returns null instead of throwing for an unknown name, which lets parse fall through to
    // contributed kinds.
    for (Kind k : Kind.values()) if (k.name().equals(name)) return k;
    return null;
  }

  /** Parses one trigger with no contributed kinds. */
  static TriggerSpec parse(Graph.TriggerNode trigger, java.time.ZoneId systemZone) {
    return parse(trigger, systemZone, Extensions.EMPTY);
  }

  /** Parses one trigger, contributed kinds included. */
  static TriggerSpec parse(
      Graph.TriggerNode trigger, java.time.ZoneId systemZone, Extensions extensions) {
    Cfg c = new Cfg("", trigger.config());
    Kind kind = kind(trigger.kind());
    // Built-in names win over contributed ones.
    if (kind == null || kind == Kind.EXTERNAL) {
      TriggerType type = extensions.trigger(trigger.kind());
      if (type == null)
        throw new Cfg.Invalid("kind", "is not a known trigger kind");
      // Contributed kinds return before the c.done call below, so their config is read only
      // through ExternalTrigger.Spec.parse.
      return new TriggerSpec(trigger.id(), Kind.EXTERNAL, ExternalTrigger.Spec.parse(trigger, type));
    }
    TriggerSpec parsed =
        switch (kind) {
          // MANUAL reads no keys.
          case MANUAL -> new TriggerSpec(trigger.id(), kind, 0, false, null, null, List.of(), false, 0);
          case INTERVAL -> interval(trigger.id(), c);
          case CRON -> cron(trigger.id(), c, systemZone);
          case TAG_CHANGE -> tagChange(trigger.id(), c);
          case CALLED -> called(trigger.id(), c);
          case MQTT -> new TriggerSpec(trigger.id(), kind, MqttTrigger.Spec.parse(c));
          case API -> new TriggerSpec(trigger.id(), kind, ApiTrigger.Spec.parse(c));
          case KAFKA -> new TriggerSpec(trigger.id(), kind, KafkaTrigger.Spec.parse(c));
          case NATS -> new TriggerSpec(trigger.id(), kind, NatsTrigger.Spec.parse(c));
          case NATS_KV_WATCH -> new TriggerSpec(trigger.id(), kind, NatsTrigger.Watch.parse(c));
          case NAMESPACE -> new TriggerSpec(trigger.id(), kind, NamespaceTrigger.Spec.parse(c));
          case FLOW -> new TriggerSpec(trigger.id(), kind, FlowTrigger.Spec.parse(c, trigger));
          case SQL_CHANGES -> new TriggerSpec(trigger.id(), kind, SqlChangesTrigger.Spec.parse(c, trigger));
          // A config whose kind is literally "EXTERNAL" is looked up as a contributed kind above, so
          // this case is not reached.
          case EXTERNAL -> throw new IllegalStateException("external kinds have no enum name");
        };
    // c.done runs only after the kind's own parser has read its keys.
    c.done();
    return parsed;
  }

  private static TriggerSpec called(String id, Cfg c) {
    // Only a description is accepted; it is checked but not kept.
    c.string("description", null, 4096);
    return new TriggerSpec(id, Kind.CALLED, 0, false, null, null, List.of(), false, 0);
  }

  private static TriggerSpec interval(String id, Cfg c) {
    // The range allows 0 to 604,800,000 ms (seven days) with 0 as the default, and the next check
    // refuses anything below 1000, so everyMs is in effect required.
    long every = c.integer("everyMs", 0, 0, 604_800_000L);
    if (every < 1_000) throw c.bad("everyMs", "must be at least 1000");
    // Alignment is on by default.
    boolean align = c.bool("align", true);
    return new TriggerSpec(id, Kind.INTERVAL, every, align, null, null, List.of(), false, 0);
  }

  private static TriggerSpec cron(String id, Cfg c, java.time.ZoneId systemZone) {
    String expression = c.required("expression", 256);
    String zoneText = c.string("timeZone", null, 64);
    java.time.ZoneId zone = systemZone;
    if (zoneText != null) {
      try {
        // Malformed and unknown zone ids both throw from ZoneId.of, and either one becomes the
        // same configuration error.
        zone = java.time.ZoneId.of(zoneText);
      } catch (RuntimeException e) {
        throw c.bad("timeZone", "is not a known time zone");
      }
    }
    Schedule schedule;
    try {
      // The cron text is parsed once here, so a bad expression fails at configuration time with
      // the parser's message.
      schedule = Schedule.cron(expression, zone);
    } catch (IllegalArgumentException e) {
      throw c.bad("expression", e.getMessage());
    }
    return new TriggerSpec(id, Kind.CRON, 0, false, schedule, null, List.of(), false, 0);
  }

  private static TriggerSpec tagChange(String id, Cfg c) {
    // The provider is optional and stays null when absent.
    String provider = c.string("providerId", null, 256);
    List<String> paths = c.strings("paths", 256, 1024)
        .stream().map(Tags::normalize).toList();
    if (paths.isEmpty()) throw c.bad("paths", "must name at least one tag");
    // Duplicates are checked after Tags::normalize, so two spellings that normalize alike count as
    // the same tag.
    if (paths.stream().distinct().count() != paths.size())
      throw c.bad("paths", "names a tag twice");
    boolean quality = c.choice("mode", "VALUE", "VALUE", "VALUE_OR_QUALITY")
        .equals("VALUE_OR_QUALITY");
    // Debounce defaults to 0 and allows up to one hour.
    long debounce = c.integer("debounceMs", 0, 0, 3_600_000L);
    return new TriggerSpec(id, Kind.TAG_CHANGE, 0, false, null, provider, paths, quality, debounce);
  }

  /** Whether the trigger runs on a schedule (interval or cron). */
  boolean scheduled() {
    return kind == Kind.INTERVAL || kind == Kind.CRON;
  }

  /** The next moment a scheduled trigger should run, or null when it never will. */
  Instant next(Instant now) {
    // A cron schedule with no further time yields null.
    if (kind == Kind.CRON) return cron.next(now).orElse(null);
    if (kind != Kind.INTERVAL) return null;
    // Unaligned intervals count from now; for example, every 60,000 ms at 12:00:30 gives 12:01:30.
    if (!align) return now.plusMillis(everyMs);
    // Aligned to the epoch: 15-minute cadences land on :00, :15, :30 of the
    // clock, not wherever the process happened to start.
    long millis = now.toEpochMilli();
    // For example, every 900,000 ms with now at 1,000,000 gives floorDiv 1, so the result is
    // 900,000 + 900,000 = 1,800,000; a now that falls exactly on a slot still moves to the next
    // slot.
    return Instant.ofEpochMilli(Math.floorDiv(millis, everyMs) * everyMs + everyMs);
  }

  /**
   * The next due moment after one just fired. An unaligned interval counts
   * from the due moment, not from now, and skips the slots that have already
   * passed. Every other kind answers {@link #next(Instant)}.
   */
  Instant nextAfter(Instant due, Instant now) {
    if (kind == Kind.INTERVAL && !align) {
      Instant next = due.plusMillis(everyMs);
      if (!next.isAfter(now)) {
        // For example, with due 1,000, every 1,000 and now 3,500, next is 2,000 and missed =
        // (3,500 − 2,000) / 1,000 + 1 = 2, giving 4,000, the first slot after now.
        long missed = (now.toEpochMilli() - next.toEpochMilli()) / everyMs + 1;
        next = next.plusMillis(missed * everyMs);
      }
      return next;
    }
    // Aligned intervals and cron ignore due and compute from now, because their slots are fixed by
    // the clock.
    return next(now);
  }
}
