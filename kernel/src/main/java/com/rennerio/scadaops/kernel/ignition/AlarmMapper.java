/*
 * Turns the alarms array of one Ignition tag into a SCADAOps alarms array on the output object, or
 * leaves it out. The static map call rejects composite types and walks the entries with one
 * AlarmMapper that shares the tag context and the notes across all of them. alarm() checks the
 * name and mode, condition() dispatches on the mode to write the threshold fields, and options()
 * copies the remaining settings. Fields that are read are consumed, and whatever an alarm still
 * holds afterwards is reported as not imported. A failed check records a note and drops that
 * alarm, never the whole tag.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The alarms of an Ignition tag, mapped to SCADAOps alarms. What has no SCADAOps equivalent is
 * noted and dropped, and an alarm whose condition cannot be read is dropped whole.
 */
final class AlarmMapper {

  /** SCADAOps' per tag limit. */
  private static final int MAX_ALARMS = 32;

  /**
   * Keys are Ignition's mode names in lower case; a mode whose choice text is not among them drops
   * the alarm.
   */
  private static final Map<String, String> MODES =
      Map.ofEntries(
          Map.entry("abovevalue", "ABOVE_SETPOINT"),
          Map.entry("belowvalue", "BELOW_SETPOINT"),
          Map.entry("equality", "EQUAL"),
          Map.entry("inequality", "NOT_EQUAL"),
          Map.entry("bit", "BIT_STATE"),
          Map.entry("badquality", "BAD_QUALITY"),
          Map.entry("oncondition", "EXPRESSION"),
          Map.entry("betweenvalues", "BETWEEN"),
          Map.entry("outsidevalues", "OUTSIDE"),
          Map.entry("outofengrange", "OUT_OF_RANGE"),
          Map.entry("anychange", "ANY_CHANGE"));

  private static final Map<String, String> TIMESTAMP_SOURCES =
      Map.of("system", "SYSTEM", "value", "VALUE");

  /**
   * Ignition pipeline property on the left, SCADAOps list field on the right; each pair is looked
   * up on its own in pipeline().
   */
  private static final Map<String, String> PIPELINES =
      Map.of(
          "activePipeline", "pipelineIds",
          "clearPipeline", "clearPipelineIds",
          "ackPipeline", "ackPipelineIds");

  private final TagContext context;
  private final Notes notes;

  private AlarmMapper(TagContext context, Notes notes) {
    this.context = context;
    this.notes = notes;
  }

  /**
   * Writes nothing to out unless at least one alarm survives; every rejection goes to notes
   * instead.
   */
  static void map(
      Props props, IgnitionDataTypes.DataType type, TagContext context, Notes notes, ObjectNode out) {
    var alarms = props.get("alarms");
    // Consumed before it is read so it is never reported as unused, whether or not alarms follow.
    props.consume("alarmEvalEnabled");
    // Evaluation being off does not stop the import: the alarms are still mapped, and only this
    // note records the difference, and only when there is at least one alarm.
    if (!props.bool("alarmEvalEnabled", true) && alarms.size() > 0) {
      notes.drop("alarmEvalEnabled", "alarm evaluation is off in Ignition; the alarms are on");
    }
    if (!alarms.isArray() || alarms.isEmpty()) {
      return;
    }
    if (type.composite()) {
      notes.drop("alarms", "arrays and documents take no alarms");
      return;
    }

    var mapper = new AlarmMapper(context, notes);
    var list = WireJson.array();
    var names = new HashSet<String>();
    for (var alarm : alarms) {
      var mapped = mapper.alarm(new Props(alarm));
      if (mapped == null) {
        continue;
      }
      // Only alarms that passed mapping count toward the cap of 32, and names are compared
      // exactly, so "Hi" and "hi" both pass. Once the list is full, names.add is skipped by the
      // short circuit; the 33rd valid alarm, for example, is dropped with the same note as a
      // repeated name.
      if (list.size() == MAX_ALARMS || !names.add(mapped.path("name").asText())) {
        notes.drop("alarms[" + mapped.path("name").asText() + "]", "over 32 alarms or a repeat");
        continue;
      }
      list.add(mapped);
    }
    if (!list.isEmpty()) {
      out.set("alarms", list);
    }
  }

  private ObjectNode alarm(Props alarm) {
    var name = alarm.text("name");
    var where = "alarms[" + name + "]";
    // where is built before this check, so a missing name is reported under the text null. A name
    // must be non-blank, hold no slash and be at most 128 characters; 129 fails.
    if (name == null || name.isBlank() || name.contains("/") || name.length() > 128) {
      notes.drop(where, "an alarm needs a name of 1 to 128 characters without '/'");
      return null;
    }
    // If choice gives null, String.valueOf turns it into the text null, which is no key, so a
    // missing mode is dropped the same way as an unknown one.
    var mode = MODES.get(String.valueOf(alarm.choice("mode")));
    if (mode == null) {
      notes.drop(where, "the alarm mode " + alarm.text("mode") + " has no SCADAOps equivalent");
      return null;
    }

    var out = WireJson.object();
    // A fresh random id on every run, so importing the same tag twice gives different ids.
    out.put("id", UUID.randomUUID().toString());
    out.put("name", name);
    out.put("mode", mode);
    // The condition is checked before options, so a dropped alarm leaves no option notes behind.
    if (!condition(alarm, mode, where, out)) {
      return null;
    }
    options(alarm, where, out);
    alarm.consume("deadbandMode");
    // Each field still unconsumed at this point gets its own drop note; the alarm itself is kept.
    for (var field : alarm.unused()) {
      notes.drop(where + "." + field, "not imported (associated data and other custom alarm properties are not described by Ignition's public documentation)");
    }
    return out;
  }

  private boolean condition(Props alarm, String mode, String where, ObjectNode out) {
    // Consumed up front so that the thresholds of other modes are not reported as unused.
    alarm.consume(
        "setpointA", "setpointB", "bitPosition", "bitOnZero", "activeCondition", "inclusiveA", "inclusiveB");
    // ANY_CHANGE and BAD_QUALITY need no threshold and fall to the default, which accepts the
    // alarm as it is.
    return switch (mode) {
      case "ABOVE_SETPOINT", "BELOW_SETPOINT", "EQUAL", "NOT_EQUAL" -> setpoint(alarm, where, out);
      case "BETWEEN", "OUTSIDE" -> range(alarm, where, out);
      case "BIT_STATE" -> bit(alarm, where, out);
      case "EXPRESSION" -> expression(alarm, where, out);
      case "OUT_OF_RANGE" -> {
        notes.info(where + ": compares the value with the tag's engineering range");
        yield true;
      }
      default -> true;
    };
  }

  /**
   * Both ends must resolve or the alarm is dropped. The order check runs only when both are plain
   * numbers: setpointA 10 and setpointB 5 give a note, yet the alarm is kept with setpoint 10 and
   * setpointHigh 5. A bound end is never compared.
   */
  private boolean range(Props alarm, String where, ObjectNode out) {
    var low = expressionOf(alarm.get("setpointA"), where + ".setpointA");
    var high = expressionOf(alarm.get("setpointB"), where + ".setpointB");
    if (low == null || high == null) {
      return false;
    }
    out.put("setpoint", low);
    out.put("setpointHigh", high);
    // The inclusive flags are written only when true, so an absent field means exclusive.
    if (alarm.bool("inclusiveA", false)) {
      out.put("inclusiveLow", true);
    }
    if (alarm.bool("inclusiveB", false)) {
      out.put("inclusiveHigh", true);
    }
    var a = Props.number(alarm.get("setpointA"));
    var b = Props.number(alarm.get("setpointB"));
    if (a != null && b != null && a > b) {
      notes.drop(where + ".setpointB", "is below setpointA: the range is empty");
    }
    return true;
  }

  private boolean setpoint(Props alarm, String where, ObjectNode out) {
    var setpoint = expressionOf(alarm.get("setpointA"), where + ".setpointA");
    if (setpoint == null) {
      return false;
    }
    out.put("setpoint", setpoint);
    // The alarm is kept; only the inclusive flag is lost, with a note.
    if (alarm.bool("inclusiveA", false)) {
      notes.drop(where + ".inclusiveA", "an inclusive setpoint is compared as Ignition's default");
    }
    return true;
  }

  private boolean bit(Props alarm, String where, ObjectNode out) {
    var position = Props.number(alarm.get("bitPosition"));
    // A position must be present and between 0 and 63, and an alarm active on a zero bit is
    // refused: with bitOnZero true, even position 5 drops the alarm.
    if (position == null || position < 0 || position > 63 || alarm.bool("bitOnZero", false)) {
      notes.drop(where, "a bit alarm needs a bit position of 0 to 63 and is active on one");
      return false;
    }
    out.put("bit", position.intValue());
    return true;
  }

  private boolean expression(Props alarm, String where, ObjectNode out) {
    var condition = alarm.get("activeCondition");
    // The binding check comes first, so a plain number as a condition is refused here instead of
    // passing as a number in expressionOf.
    if (!Props.binding(condition)) {
      notes.drop(where, "an OnCondition alarm needs an expression for its condition");
      return false;
    }
    var expression = expressionOf(condition, where + ".activeCondition");
    if (expression == null) {
      return false;
    }
    out.put("expression", expression);
    return true;
  }

  /**
   * A number is taken as written, a parameter binding as its template and an expression binding
   * translated; anything else drops the alarm.
   */
  private String expressionOf(JsonNode value, String where) {
    // Numeric text such as "12.5" is treated like the number 12.5 and formatted by
    // PropertyMapper.decimal.
    var number = Props.number(value);
    if (number != null && Double.isFinite(number)) {
      return PropertyMapper.decimal(number);
    }
    if (!Props.binding(value)) {
      notes.drop(where, "not a number or a binding; the alarm is dropped");
      return null;
    }
    // A binding that yields a template whose parameters are all known is returned without
    // translation; otherwise only expression bindings, compared ignoring case, go on to
    // translation.
    var template = context.template(value);
    if (template != null && context.unknownParameter(template) == null) {
      return template;
    }
    if (!value.path("bindType").asText("").equalsIgnoreCase("expression")) {
      notes.drop(where, "a " + value.path("bindType").asText() + " binding; the alarm is dropped");
      return null;
    }
    // The expression text comes from value when that is present and non-null, else from binding.
    var source = value.hasNonNull("value") ? value.path("value").asText() : value.path("binding").asText(null);
    // Translation writes into a scratch Notes, and only what copyAbout passes for the alarms key
    // reaches the tag's notes; a null translation drops the alarm.
    var scratch = new Notes();
    var translated = IgnitionExpressions.translate(where, source, IgnitionExpressions.Mode.TAG,
        context.parameterNames(), context.references(), scratch);
    scratch.copyAbout(Set.of("alarms"), notes);
    if (translated == null) {
      return null;
    }
    return translated;
  }

  /**
   * Each option is optional: an absent or default value writes nothing, and a rejected value drops
   * only that option, never the alarm.
   */
  private void options(Props alarm, String where, ObjectNode out) {
    // enabled is written only when the alarm states it, true or false.
    if (alarm.has("enabled")) {
      out.put("enabled", alarm.bool("enabled", true));
    }
    var priority = alarm.choice("priority");
    if (priority != null) {
      out.put("priority", priority(priority, where));
    }
    text(alarm, "label", 1024, where, out);
    text(alarm, "notes", 4096, where, out);
    var ack = alarm.choice("ackMode");
    // ackMode never fails: anything other than unused, auto, 0 or 1 becomes MANUAL without a note.
    if (ack != null) {
      out.put("ackMode", ackMode(ack));
    }
    deadband(alarm, where, out);
    delay(alarm, "timeOnDelaySeconds", "onDelay", where, out);
    delay(alarm, "timeOffDelaySeconds", "offDelay", where, out);
    // Map.of has no fixed iteration order, so the order of the pipeline fields in out may vary
    // between runs.
    for (var entry : PIPELINES.entrySet()) {
      pipeline(alarm, entry.getKey(), entry.getValue(), where, out);
    }
    displayPath(alarm, where, out);
    flags(alarm, where, out);
    timestampSource(alarm, where, out);
    // These fields are noted only when they hold something other than false or empty text.
    for (var field : DROPPED) {
      if (alarm.has(field) && !isDefault(alarm.get(field))) {
        notes.drop(where + "." + field, "not imported");
      }
    }
  }

  private static final Set<String> DROPPED =
      Set.of("anyChange", "CustomEmailSubject", "CustomEmailMessage", "CustomSmsMessage", "voip.customMessage");

  /** A pipeline is taken by its id, and only where a pipeline of that name exists in the target. */
  private void pipeline(Props alarm, String property, String field, String where, ObjectNode out) {
    var value = alarm.get(property);
    // Consumed here so the unused-field loop never reports it a second time.
    alarm.consume(property);
    if (value.isMissingNode() || isDefault(value)) {
      return;
    }
    // Any non-text value, such as a binding object, is taken as bound.
    if (!value.isTextual()) {
      notes.drop(where + "." + property, "a bound pipeline is not imported");
      return;
    }
    // The pipeline must exist by name in the target; its id is written as a one-element list.
    var id = context.target.pipelines().get(value.textValue());
    if (id == null) {
      notes.drop(where + "." + property, "no notification pipeline named \"" + value.textValue() + "\" in the target");
      return;
    }
    out.putArray(field).add(id.toString());
  }

  /**
   * The display path, as text or a parameter binding; braces in plain text are noted because
   * SCADAOps reads them as references.
   */
  private void displayPath(Props alarm, String where, ObjectNode out) {
    var value = alarm.get("displayPath");
    alarm.consume("displayPath");
    if (value.isMissingNode() || isDefault(value)) {
      return;
    }
    // When template gives null for a binding, the path is dropped, as is text over 1024
    // characters.
    var text = Props.binding(value) ? context.template(value) : value.asText();
    if (text == null || text.length() > 1024) {
      notes.drop(where + ".displayPath", "only text or a parameter binding is imported");
      return;
    }
    // Only unbound text is checked for braces; a template from a binding is written as returned.
    if (!Props.binding(value) && text.contains("{")) {
      notes.info(where + ".displayPath: braces are read as references in SCADAOps");
    }
    out.put("displayPath", text);
  }

  /** Bound flags are dropped; the others are written only where they differ from the default. */
  private void flags(Props alarm, String where, ObjectNode out) {
    alarm.consume("ackNotesReqd", "shelvingAllowed");
    // Each flag is checked on its own, so a bound one is skipped with its note and the other is
    // still read.
    var notesBound = bound(alarm, "ackNotesReqd", where);
    var shelvingBound = bound(alarm, "shelvingAllowed", where);
    // Written only where they differ from the defaults: notes required true, shelving allowed
    // false.
    if (!notesBound && alarm.bool("ackNotesReqd", false)) {
      out.put("ackNotesRequired", true);
    }
    if (!shelvingBound && !alarm.bool("shelvingAllowed", true)) {
      out.put("shelvingAllowed", false);
    }
  }

  private boolean bound(Props alarm, String property, String where) {
    if (!Props.binding(alarm.get(property))) {
      return false;
    }
    notes.drop(where + "." + property, "a bound flag is not imported");
    return true;
  }

  private void timestampSource(Props alarm, String where, ObjectNode out) {
    var source = alarm.choice("timestampSource");
    alarm.consume("timestampSource");
    // A missing or empty source leaves the SCADAOps default.
    if (source == null || source.isEmpty()) {
      return;
    }
    var mapped = TIMESTAMP_SOURCES.get(source);
    if (mapped == null) {
      notes.drop(where + ".timestampSource", "unknown source " + source);
    } else if (mapped.equals("VALUE")) {
      out.put("timestampSource", mapped);
    }
    // SYSTEM is the default and is not written.
  }

  /** False and empty text count as unset. */
  private static boolean isDefault(JsonNode value) {
    // Zero and JSON null are not default; they count as set values.
    return (value.isBoolean() && !value.booleanValue())
        || (value.isTextual() && value.textValue().isEmpty());
  }

  private String priority(String priority, String where) {
    return switch (priority) {
      // Both the names and their numbers 0 to 4 are accepted; anything else, such as "urgent" or
      // "5", becomes MEDIUM with a note.
      case "diagnostic", "0" -> "DIAGNOSTIC";
      case "low", "1" -> "LOW";
      case "medium", "2" -> "MEDIUM";
      case "high", "3" -> "HIGH";
      case "critical", "4" -> "CRITICAL";
      default -> {
        notes.drop(where + ".priority", "unknown priority " + priority + "; MEDIUM");
        yield "MEDIUM";
      }
    };
  }

  private static String ackMode(String ack) {
    return switch (ack) {
      case "unused", "0" -> "UNUSED";
      case "auto", "1" -> "AUTO";
      default -> "MANUAL";
    };
  }

  private void text(Props alarm, String field, int max, String where, ObjectNode out) {
    var value = alarm.get(field);
    if (value.isMissingNode()) {
      return;
    }
    var text = Props.binding(value) ? context.template(value) : value.asText();
    if (text == null || text.length() > max) {
      notes.drop(where + "." + field, "not imported");
    } else if (!text.isEmpty()) {
      out.put(field, text);
    }
  }

  private void deadband(Props alarm, String where, ObjectNode out) {
    var value = Props.number(alarm.get("deadband"));
    var mode = alarm.choice("deadbandMode");
    // A missing, zero or negative deadband, or mode off (code 2), writes nothing; a percent
    // deadband (code 1) is noted and left out, and any other mode writes an absolute one.
    if (value == null || value <= 0 || "off".equals(mode) || "2".equals(mode)) {
      return;
    }
    if ("percent".equals(mode) || "1".equals(mode)) {
      notes.drop(where + ".deadband", "a percent deadband");
    } else if (!Double.isFinite(value)) {
      notes.drop(where + ".deadband", "not a finite number");
    } else {
      out.put("deadband", PropertyMapper.decimal(value));
    }
  }

  private void delay(Props alarm, String field, String target, String where, ObjectNode out) {
    var seconds = Props.number(alarm.get(field));
    // Zero or negative delays are left out and anything above 86,400 seconds is noted. The value
    // is rounded to milliseconds: 1.5 seconds gives 1500 ms, written as the ISO-8601 duration
    // PT1.5S.
    if (seconds == null || seconds <= 0) {
      return;
    }
    if (seconds > 86_400) {
      notes.drop(where + "." + field, "longer than 24 hours");
    } else {
      out.put(target, Duration.ofMillis(Math.round(seconds * 1000)).toString());
    }
  }
}
