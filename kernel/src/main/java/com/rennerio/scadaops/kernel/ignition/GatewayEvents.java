/*
 * Translates an exported Ignition gateway events object into a list of events, one per script,
 * each carrying its own notes and a body, or null when refused. run() handles the sections in a
 * fixed order: startup, shutdown, timers, tag change, then the refused scheduled and message
 * handler sections and any unknown key, all appending to the shared events list. Scripted events
 * get their names through unique(), which reserves each name in the shared names set so later
 * duplicates gain a numeric suffix. bodies() then keeps only the accepted bodies.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The gateway event scripts of an Ignition project, translated into script bodies: one event per
 * script, with the notes taken on it.
 */
final class GatewayEvents {

  /** One translated script: its path, its notes and its body, null when it was refused. */
  record Event(String path, Notes notes, ObjectNode body) {}

  /** The sections a gateway events export may hold. */
  private static final Set<String> SECTIONS =
      Set.of("startup", "shutdown", "timers", "tagChange", "scheduled", "messageHandlers");

  private final UUID projectId;
  private final ProjectTags tags;
  private final List<Event> events = new ArrayList<>();
  /**
   * Every name handed out by unique(), kept for the whole translation; refused scripts reserve
   * their names too.
   */
  private final Set<String> names = new LinkedHashSet<>();

  private GatewayEvents(UUID projectId, ProjectTags tags) {
    this.projectId = projectId;
    this.tags = tags;
  }

  /**
   * Input that is not an object yields an empty list, without a note.
   */
  static List<Event> translate(JsonNode input, UUID projectId, ProjectTags tags) {
    var translator = new GatewayEvents(projectId, tags);
    if (input.isObject()) {
      translator.run(input);
    }
    return translator.events;
  }

  private void run(JsonNode input) {
    once(input.path("startup"), "startup", "STARTUP");
    once(input.path("shutdown"), "shutdown", "SHUTDOWN");

    // list() returns nothing for a missing or null section and records a refusal for a section
    // that is not an array.
    for (var timer : list(input, "timers")) {
      timer(timer);
    }

    for (var change : list(input, "tagChange")) {
      tagChange(change);
    }

    for (var scheduled : list(input, "scheduled")) {
      refused(scheduled, "scheduled", "scheduled (cron) gateway scripts have no trigger in SCADAOps yet");
    }
    for (var handler : list(input, "messageHandlers")) {
      refused(handler, "message-handlers",
          "message handlers are not supported: SCADAOps has no system.util.sendMessage");
    }

    // An unknown section is refused with a note.
    for (var entry : input.properties()) {
      if (!SECTIONS.contains(entry.getKey())) {
        var notes = new Notes();
        notes.refuse(entry.getKey(), "not a gateway event section");
        events.add(new Event("gatewayEvents/" + entry.getKey(), notes, null));
      }
    }
  }

  private List<JsonNode> list(JsonNode input, String field) {
    var out = new ArrayList<JsonNode>();
    var node = input.path(field);
    if (node.isArray()) {
      node.forEach(out::add);
    } else if (!node.isMissingNode() && !node.isNull()) {
      var notes = new Notes();
      notes.refuse(field, "must be a list");
      events.add(new Event("gatewayEvents/" + field, notes, null));
    }
    return out;
  }

  /**
   * startup and shutdown hold one script each, written either as the script text itself or as an
   * object with a script and an enabled flag.
   */
  private void once(JsonNode node, String what, String kind) {
    if (node.isMissingNode() || node.isNull()) {
      return;
    }
    // The text form is always enabled; the object form defaults to enabled when the flag is
    // absent.
    var script = node.isTextual() ? node : node.path("script");
    var enabled = !node.isObject() || node.path("enabled").asBoolean(true);
    var notes = new Notes();
    // The name is reserved before the script is checked, so an empty startup script still takes
    // its name.
    var name = unique("gateway-events/" + what);
    if (!script.isTextual() || script.textValue().isBlank()) {
      notes.refuse("script", "the " + what + " script is empty");
      events.add(new Event(name, notes, null));
      return;
    }
    var source = IgnitionScripts.fixed(script.textValue(), notes);
    events.add(new Event(name, notes, IgnitionScripts.body(projectId, name, kind, enabled, source)));
  }

  private void timer(JsonNode timer) {
    var notes = new Notes();
    var name = unique("gateway-events/timers/" + timer.path("name").asText("timer"));
    var delay = Props.number(timer.path("delayMs"));
    // Delays are in milliseconds, from 100 up to 86,400,000 (24 hours); a missing delayMs is
    // refused the same way as 50.
    if (delay == null || delay < 100 || delay > 86_400_000) {
      notes.refuse("delayMs", "a timer runs every 100 ms to 24 hours");
      events.add(new Event(name, notes, null));
      return;
    }
    // script() records its own refusal, so a null body only needs an early return here.
    var body = script(timer, name, "TIMER", notes);
    if (body == null) {
      return;
    }
    var trigger = body.putObject("trigger");
    // A fractional delay is truncated by longValue: 250.9 becomes 250.
    trigger.put("everyMs", delay.longValue());
    if (timer.path("fixedRate").asBoolean(false)) {
      trigger.put("fixedRate", true);
    }
    events.add(new Event(name, notes, body));
  }

  private void tagChange(JsonNode change) {
    var notes = new Notes();
    var name = unique("gateway-events/tag-change/" + change.path("name").asText("tag-change"));
    var paths = paths(change.path("paths"), notes);
    // Empty also when more than 256 paths were given, when paths is not a list, or when every path
    // was skipped, all with the same note.
    if (paths.isEmpty()) {
      notes.refuse("paths", "a tag change script needs 1 to 256 tag paths");
      events.add(new Event(name, notes, null));
      return;
    }
    var body = script(change, name, "TAG_CHANGE", notes);
    if (body == null) {
      return;
    }
    body.put("entry", "GATEWAY_TAG_CHANGE");
    var trigger = body.putObject("trigger");
    var list = trigger.putArray("paths");
    paths.forEach(list::add);
    triggers(change.path("triggers"), trigger, notes);
    events.add(new Event(name, notes, body));
  }

  /**
   * At most 256 paths, each non-empty and at most 1024 characters long; paths relative to a tag
   * folder are dropped.
   */
  private List<String> paths(JsonNode node, Notes notes) {
    var out = new ArrayList<String>();
    if (!node.isArray() || node.size() > 256) {
      return out;
    }
    for (var path : node) {
      var text = path.asText("").strip();
      // Blank or overlong paths are skipped silently; only folder-relative paths get a note.
      if (text.isEmpty() || text.length() > 1024) {
        continue;
      }
      var parsed = IgnitionPaths.parse(text);
      if (parsed != null && parsed.anchor() == IgnitionPaths.Anchor.FOLDER) {
        notes.drop("paths", text + ": a gateway script has no tag folder for [.]");
        continue;
      }
      // An unmapped provider is only informational; the path is still kept.
      if (parsed != null && tags.provider(parsed) == null) {
        notes.info("paths: Tag provider [" + parsed.provider()
            + "] is not mapped in tagProviders; it resolves by provider name when the script loads");
      }
      out.add(text);
    }
    return out;
  }

  /** A gateway script fires on value changes: quality and timestamp are only considered when asked for. */
  private static void triggers(JsonNode node, ObjectNode trigger, Notes notes) {
    var triggers = new LinkedHashSet<String>();
    if (node.isArray()) {
      // Trigger names are matched ignoring case, and unknown ones are ignored. A missing trigger
      // list counts as VALUE only, while an empty list has no VALUE and so gets the note;
      // ["quality"], for example, sets onQualityChange and adds the note.
      node.forEach(t -> triggers.add(t.asText("").toUpperCase(Locale.ROOT)));
    } else {
      triggers.add("VALUE");
    }
    if (triggers.contains("QUALITY")) {
      trigger.put("onQualityChange", true);
    }
    if (triggers.contains("TIMESTAMP")) {
      trigger.put("onTimestampChange", true);
    }
    if (!triggers.contains("VALUE")) {
      // Value changes cannot be excluded, so a list without VALUE is noted.
      notes.drop("triggers", "SCADAOps runs tag change scripts on every value change as well");
    }
  }

  /** The script body, or null with the refusal recorded. */
  private ObjectNode script(JsonNode event, String name, String kind, Notes notes) {
    var script = event.path("script").asText("");
    if (script.isBlank()) {
      notes.refuse("script", "the script is empty");
      events.add(new Event(name, notes, null));
      return null;
    }
    var enabled = event.path("enabled").asBoolean(true);
    // enabled defaults to true when absent.
    return IgnitionScripts.body(projectId, name, kind, enabled, IgnitionScripts.fixed(script, notes));
  }

  private void refused(JsonNode event, String section, String why) {
    var notes = new Notes();
    notes.refuse(why);
    // Falls back to the section name when the event has no name.
    var name = event.path("name").asText(section);
    events.add(new Event("gateway-events/" + section + "/" + name, notes, null));
  }

  private String unique(String base) {
    var name = IgnitionScripts.name(base);
    var candidate = name;
    // Tries the name first, then the name with -2, -3 and so on until one is free, so three timers
    // with the same name get the name, the name-2 and the name-3.
    for (var n = 2; !names.add(candidate); n++) {
      candidate = name + "-" + n;
    }
    return candidate;
  }

  /**
   * Refused events carry no body and are left out; the rest keep their order.
   */
  static List<ObjectNode> bodies(List<Event> events) {
    var out = new ArrayList<ObjectNode>();
    for (var event : events) {
      if (event.body() != null) {
        out.add(event.body());
      }
    }
    return out;
  }
}
