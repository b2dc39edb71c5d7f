/*
 * Builds one snapshot event as nested insertion-ordered maps and keeps its freshness summary
 * current as members are added. The constructor fills the fixed header, then links the live
 * values, freshness and fields maps into the root, so members added later through live, aggregates
 * and missing show up in event() and render() without copying. Every adder updates the member
 * counters and calls summarize, which rewrites the freshness map in place. maxAge must be called
 * before members are added for the stale check to apply; json turns SDK typed values into plain
 * map, list, string and BigDecimal data, and key recovers a join key from a rendered event.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A snapshot event: one time-stamped object per instance, with a
 * {@code values} member holding one entry per signal, a {@code freshness}
 * summary and a {@code fields} member.
 */
final class Record {
  /** Join/align key: instance path plus the time it belongs to. */
  record Key(String recordKey, Instant time) {}

  /**
   * Top-level event map; its insertion order fixes the member order of the rendered output.
   */
  private final Map<String, Object> root = new LinkedHashMap<>();
  private final Map<String, Object> values = new LinkedHashMap<>();
  private final Map<String, Object> fields = new LinkedHashMap<>();
  private final Map<String, Object> freshness = new LinkedHashMap<>();
  /** Instance path of this record. */
  final String instancePath;
  /** Whether live entries carry the signal's id, source and unit. */
  private final boolean lineage;

  /** Set by {@link #maxAge}; null disables the stale check. */
  private Instant staleBefore;
  /**
   * When true, stale readings are left out of values and counted as missing instead of being
   * marked stale.
   */
  private boolean omitStale;

  // Member counters, summarized under freshness.
  private int members, good, bad, missing;
  /**
   * summarize puts this same list object under freshness, so it reflects every stale member added,
   * omitted ones included.
   */
  private final List<Object> staleMembers = new ArrayList<>();
  /**
   * Earliest and latest source time among readings written by live; omitted stale readings,
   * aggregates and missing members never move them.
   */
  private Instant oldest;
  private Instant newest;

  /** Every member stamped older than this is stale; null disables the check. */
  void maxAge(Instant staleBefore, boolean omit) {
    // Only sets the cutoff; the stale and complete members appear in freshness on the next
    // summarize, which every adder performs.
    this.staleBefore = staleBefore;
    this.omitStale = omit;
  }

  Record(
      String pipeline,
      UUID pipelineId,
      UUID runId,
      Instant time,
      UUID instanceId,
      String instancePath,
      String typeName,
      Instant windowFrom,
      Instant windowTo) {
    // Delegates with no typeId and lineage off.
    this(pipeline, pipelineId, runId, time, instanceId, instancePath, typeName, null, windowFrom, windowTo, false);
  }

  /** A typeId makes the event self-describing; null omits the member. */
  Record(
      String pipeline,
      UUID pipelineId,
      UUID runId,
      Instant time,
      UUID instanceId,
      String instancePath,
      String typeName,
      UUID typeId,
      Instant windowFrom,
      Instant windowTo,
      boolean lineage) {
    this.instancePath = instancePath;
    this.lineage = lineage;
    root.put("pipeline", pipeline);
    root.put("pipelineId", pipelineId.toString());
    root.put("runId", runId.toString());
    root.put("time", time.toString());
    var instance = new LinkedHashMap<String, Object>();
    instance.put("id", instanceId.toString());
    instance.put("path", instancePath);
    instance.put("type", typeName);
    if (typeId != null) instance.put("typeId", typeId.toString());
    root.put("instance", instance);
    // A window needs both ends: windowTo is dereferenced whenever windowFrom is non-null.
    if (windowFrom != null) {
      var window = new LinkedHashMap<String, Object>();
      window.put("from", windowFrom.toString());
      window.put("to", windowTo.toString());
      root.put("window", window);
    }
    // The live maps go in, not copies, so values and freshness filled later are part of the event.
    root.put("values", values);
    root.put("freshness", freshness);
    root.put("fields", fields);
    // Seeds freshness with zero counts so an event with no members still carries the summary.
    summarize();
  }

  void live(String member, TypedValue value, Quality quality, Instant sourceTime) {
    live(member, value, quality, sourceTime, null);
  }

  void live(
      String member, TypedValue value, Quality quality, Instant sourceTime, SignalDescriptor signal) {
    // Stale means stamped strictly before the cutoff; a reading with no source time is never
    // stale.
    boolean stale = staleBefore != null && sourceTime != null && sourceTime.isBefore(staleBefore);
    // Omitting keeps a stale reading out of values; it counts as missing.
    if (stale) {
      staleMembers.add(member);
      if (omitStale) {
        members++;
        missing++;
        summarize();
        return;
      }
    }
    var entry = new LinkedHashMap<String, Object>();
    entry.put("value", json(value));
    entry.put("quality", quality.normalized().name());
    if (sourceTime != null) entry.put("time", sourceTime.toString());
    if (stale) entry.put("stale", true);
    // Lineage: signal reads carry the signal's stable id, source and unit.
    if (lineage && signal != null) {
      entry.put("signalId", signal.signalId().toString());
      entry.put("source", signal.source().name());
      if (signal.unit() != null) entry.put("unit", signal.unit());
    }
    values.put(member, entry);
    members++;
    // A kept stale reading counts as bad whatever its quality; otherwise only a GOOD normalized
    // quality counts as good. Example: three GOOD readings, one of them stale, give good 2 and bad
    // 1.
    if (stale) bad++;
    else if (quality.normalized() == QualityCode.GOOD) good++;
    else bad++;
    if (sourceTime != null) {
      if (oldest == null || sourceTime.isBefore(oldest)) oldest = sourceTime;
      if (newest == null || sourceTime.isAfter(newest)) newest = sourceTime;
    }
    summarize();
  }

  private void summarize() {
    // Counts are stored as BigDecimal, the same numeric form json produces.
    freshness.put("members", BigDecimal.valueOf(members));
    freshness.put("good", BigDecimal.valueOf(good));
    freshness.put("bad", BigDecimal.valueOf(bad));
    freshness.put("missing", BigDecimal.valueOf(missing));
    if (oldest != null) freshness.put("oldest", oldest.toString());
    if (newest != null) freshness.put("newest", newest.toString());
    if (staleBefore != null) {
      freshness.put("stale", staleMembers);
      // complete holds only when every member was good; with a cutoff set and one omitted stale
      // member, missing is 1 and complete is false.
      freshness.put("complete", bad == 0 && missing == 0);
    }
  }

  /**
   * The entry maps each aggregate name to its converted value; a null quality or exactly GOOD
   * counts as good, any other string as bad.
   */
  void aggregates(String member, Map<String, TypedValue> aggregates, String quality) {
    var entry = new LinkedHashMap<String, Object>();
    aggregates.forEach((k, v) -> entry.put(k, json(v)));
    if (quality != null) entry.put("quality", quality);
    values.put(member, entry);
    members++;
    if (quality != null && !quality.equals("GOOD")) bad++;
    else good++;
    summarize();
  }

  /**
   * A member with no value counts as missing, not bad, and leaves oldest and newest unchanged.
   */
  void missing(String member, String reason) {
    var entry = new LinkedHashMap<String, Object>();
    entry.put("value", null);
    entry.put("quality", "BAD");
    entry.put("error", reason);
    values.put(member, entry);
    members++;
    missing++;
    summarize();
  }

  /**
   * Returns the live map, so changes made through it alter the event.
   */
  Map<String, Object> values() {
    return values;
  }

  Map<String, Object> event() {
    return root;
  }

  String render() {
    return Json.render(root);
  }

  static Object json(TypedValue value) {
    if (value == null) return null;
    Object data = value.data();
    // Integer and duration data are cast to BigInteger, so for those types the data must be a
    // BigInteger or a ClassCastException is thrown.
    return switch (value.type()) {
      case MISSING, NULL -> null;
      case BOOLEAN, STRING, ENUM, BYTES -> data;
      // Integers become BigDecimal so 64-bit values keep full precision.
      case INT8,
          UINT8,
          INT16,
          UINT16,
          INT32,
          UINT32,
          INT64,
          UINT64 -> new BigDecimal((BigInteger) data);
      case DURATION -> new BigDecimal((BigInteger) data);
      case DECIMAL -> data;
      case TIMESTAMP -> data.toString();
      case FLOAT32, FLOAT64 -> {
        double d = ((Number) data).doubleValue();
        // Double.toString gives the shortest decimal that round-trips, so a FLOAT64 0.1 becomes
        // 0.1 rather than its long exact binary expansion; NaN and infinities become null.
        yield Double.isFinite(d) ? new BigDecimal(Double.toString(d)) : null;
      }
      // List elements that are typed values are converted recursively, other elements pass
      // through, and non-list data falls back to its string form.
      case ARRAY -> data instanceof List<?> list
          ? list.stream().map(Record::jsonAny).toList()
          : data.toString();
      case STRUCT -> data instanceof Map<?, ?> map ? jsonMap(map) : data.toString();
    };
  }

  private static Object jsonAny(Object o) {
    return o instanceof TypedValue t ? json(t) : o;
  }

  private static Map<String, Object> jsonMap(Map<?, ?> map) {
    var out = new LinkedHashMap<String, Object>();
    // Keys are stringified so the result is always string-keyed.
    map.forEach((k, v) -> out.put(k.toString(), jsonAny(v)));
    return out;
  }

  /**
   * The key of a queued event: instance path (plus its time when the event
   * carries one) or a raw fallback.
   */
  static Key key(String payload, long itemId) {
    // Any runtime failure, including a malformed time string, drops through to the raw key.
    try {
      var parsed = Json.parse(payload);
      if (parsed instanceof Map<?, ?> m
          && m.get("instance") instanceof Map<?, ?> i
          && i.get("path") instanceof String path) {
        // A missing or non-string time gives a key with a null time.
        Instant time = m.get("time") instanceof String t ? Instant.parse(t) : null;
        return new Key(path, time);
      }
    } catch (RuntimeException ignored) {
      // Unparsable: fall through to the raw key.
    }
    // The payload's hash in hex plus the item id, so identical unparsable payloads still get
    // distinct keys when their item ids differ; hash 255 and item 7 give ff#7.
    return new Key(Integer.toHexString(payload.hashCode()) + "#" + itemId, null);
  }
}
