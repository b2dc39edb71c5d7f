/*
 * Validates the JSON configuration of each step kind and extracts typed values from it, failing
 * with an INVALID_CONFIGURATION Failure at the first problem found. check is the entry point: it
 * deep-copies the given object and dispatches by kind. For transfers it builds a TransferRequest
 * or AlarmRequest only to validate it, then discards the result. The extractors (uuid, checklist,
 * keys, resolutions and the request builders) are package-visible, so the same rules can read
 * typed values back from a stored configuration. summary returns a shortened copy in which an
 * import request is replaced by a brief.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmRequest;
import com.rennerio.scadaops.kernel.migration.cutover.InFlight;
import com.rennerio.scadaops.kernel.migration.history.TransferRequest;
import com.rennerio.scadaops.sdk.Failure;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Configuration validation per step kind. */
final class StepConfig {

  /**
   * Character limit for free text, checklist items, retire keys and alarm sources; history texts
   * and tag paths use 512 instead.
   */
  static final int MAX_TEXT = 1024;

  static final int MAX_CHECKLIST = 20;

  private StepConfig() {}

  /** The copied configuration, or a {@link Failure} naming what is missing. */
  static ObjectNode check(StepKind kind, JsonNode given) {
    if (!given.isObject()) {
      throw invalid("config must be an object");
    }
    // Validation runs on the copy and the copy is returned, so later changes to the caller's node
    // cannot reach the checked configuration.
    var config = (ObjectNode) given.deepCopy();
    // An arrow switch statement over an enum needs no default, so a kind added to StepKind without
    // a case here passes with only the object check.
    switch (kind) {
      case IMPORT_TAGS, IMPORT_PROJECT -> checkImport(kind, config);
      case TRANSFER_HISTORY -> transferRequest(config);
      case TRANSFER_ALARMS -> alarmRequest(config);
      case SHADOW -> checkShadow(config);
      case CUTOVER -> checkCutover(config);
      case RETIRE -> checkRetire(config);
      case MANUAL -> checklist(config, "checklist", true);
    }
    return config;
  }

  private static void checkRetire(ObjectNode config) {
    uuid(config, "sessionId");
    keys(config);
  }

  /** The distinct retire candidate keys a step names. */
  static List<String> keys(JsonNode config) {
    var node = config.path("keys");
    // The 500 bound counts raw entries before duplicates are removed, so 501 entries fail even
    // when most of them repeat.
    if (!node.isArray() || node.isEmpty() || node.size() > MAX_KEYS) {
      throw invalid("keys must list 1 to 500 retire candidates of the session");
    }
    var keys = new ArrayList<String>();
    for (var key : node) {
      if (!key.isTextual() || key.textValue().isBlank() || key.textValue().length() > MAX_TEXT) {
        throw invalid("Each key must be a retire candidate's key");
      }
      // Duplicates are dropped while first-occurrence order is kept: ["b","a","b"] becomes
      // ["b","a"].
      if (!keys.contains(key.textValue())) {
        keys.add(key.textValue());
      }
    }
    return keys;
  }

  static final int MAX_KEYS = 500;

  private static void checkImport(StepKind kind, ObjectNode config) {
    uuid(config, "sessionId");
    var request = config.path("request");
    if (!request.isObject()) {
      throw invalid("request must be the import request object");
    }
    // Only key presence is checked, so an export set to JSON null still counts, and a request
    // carrying both export and archive passes for either import kind.
    var tags = request.has("export");
    var project = request.has("archive") || request.has("files");
    if (kind == StepKind.IMPORT_TAGS && !tags) {
      throw invalid("An IMPORT_TAGS request needs export (a tag export)");
    }
    if (kind == StepKind.IMPORT_PROJECT && !project) {
      throw invalid("An IMPORT_PROJECT request needs archive or files (a project)");
    }
    var choices = config.path("choices");
    if (!choices.isMissingNode() && !choices.isNull() && !choices.isObject()) {
      throw invalid("choices must be an object of conflict keys");
    }
  }

  private static void checkShadow(ObjectNode config) {
    uuid(config, "groupId");
    optionalText(config, "overrideReason");
    // A missing rehearse reads as false.
    var rehearse = config.path("rehearse").asBoolean(false);
    // The checklist is required only for a rehearsal.
    checklist(config, "checklist", rehearse);
    resolutions(config);
  }

  private static void checkCutover(ObjectNode config) {
    uuid(config, "groupId");
    checklist(config, "checklist", true);
    // The rollback checklist may be absent or empty, but any items it has must still be valid and
    // at most MAX_CHECKLIST.
    checklist(config, "rollbackChecklist", false);
    optionalText(config, "overrideReason");
    resolutions(config);
  }

  static UUID uuid(JsonNode config, String field) {
    // A missing field gives null and is reported as required; any other value is read as text, so
    // a number fails as not an id.
    var text = config.path(field).asText(null);
    if (text == null) {
      throw invalid(field + " is required");
    }
    try {
      return UUID.fromString(text);
    } catch (IllegalArgumentException malformed) {
      throw invalid(field + " must be an id");
    }
  }

  static String optionalText(JsonNode config, String field) {
    var node = config.path(field);
    // Missing, null and whitespace-only text all yield null; any other text is stripped before it
    // is returned.
    if (node.isMissingNode() || node.isNull()) {
      return null;
    }
    if (!node.isTextual() || node.textValue().length() > MAX_TEXT) {
      throw invalid(field + " must be text of at most " + MAX_TEXT + " characters");
    }
    var text = node.textValue().strip();
    return text.isEmpty() ? null : text;
  }

  /** The checklist as stripped task texts, order kept. */
  static List<String> checklist(JsonNode config, String field, boolean required) {
    var node = config.path(field);
    var items = new ArrayList<String>();
    if (!node.isMissingNode() && !node.isNull()) {
      if (!node.isArray()) {
        throw invalid(field + " must be a list of checklist items");
      }
      for (var item : node) {
        if (!item.isTextual()
            || item.textValue().isBlank()
            || item.textValue().length() > MAX_TEXT) {
          throw invalid(field + " items must be text of 1 to " + MAX_TEXT + " characters");
        }
        items.add(item.textValue().strip());
      }
    }
    // Emptiness is checked after parsing, so an empty array fails a required checklist just as an
    // absent field does.
    if (required && items.isEmpty()) {
      throw invalid(field + " needs at least one item");
    }
    // The count limit is applied only after every item has passed, so a long list containing a bad
    // item reports the bad item.
    if (items.size() > MAX_CHECKLIST) {
      throw invalid("At most " + MAX_CHECKLIST + " " + field + " items");
    }
    return items;
  }

  /** Per-kind dispositions of in-flight work. */
  static Map<InFlight.Kind, InFlight.Resolution> resolutions(JsonNode config) {
    var resolutions = new EnumMap<InFlight.Kind, InFlight.Resolution>(InFlight.Kind.class);
    var given = config.path("resolutions");
    if (given.isMissingNode() || given.isNull()) {
      return resolutions;
    }
    if (!given.isObject()) {
      throw invalid("resolutions must be an object");
    }
    // Each key must be an InFlight.Kind name and each value an InFlight.Resolution name, spelled
    // exactly; any other key or value, including a non-text value, fails with the same message.
    for (var field : given.properties()) {
      try {
        resolutions.put(
            InFlight.Kind.valueOf(field.getKey()),
            InFlight.Resolution.valueOf(field.getValue().asText("")));
      } catch (IllegalArgumentException unknown) {
        throw invalid("resolutions name PENDING_APPROVAL or UNRECONCILED as DISCARD or REPLAY");
      }
    }
    return resolutions;
  }

  static TransferRequest transferRequest(JsonNode config) {
    var body = config.path("request");
    if (!body.isObject()) {
      throw invalid("request must be the history transfer request object");
    }
    // datasourceId, targetProviderId, from and to are required; a missing paths list becomes
    // empty, missing texts become null, missing numbers become 0, and a missing collisionPolicy
    // falls back to SKIP_EXISTING_RANGE.
    return new TransferRequest(
        uuid(body, "datasourceId"),
        paths(body),
        historyText(body, "prefix"),
        historyText(body, "sourceProvider"),
        uuid(body, "targetProviderId"),
        historyText(body, "targetFolder"),
        instant(body, "from"),
        instant(body, "to"),
        policy(body.path("collisionPolicy")),
        integer(body, "batchSize"),
        integer(body, "rowsPerSecond"));
  }

  static AlarmRequest alarmRequest(JsonNode config) {
    var body = config.path("request");
    if (!body.isObject()) {
      throw invalid("request must be the alarm transfer request object");
    }
    // Built the same way as transferRequest, with sources in place of paths, an extra sourceZone
    // text, and SKIP_IMPORTED as the default policy.
    return new AlarmRequest(
        uuid(body, "datasourceId"),
        sources(body),
        historyText(body, "prefix"),
        historyText(body, "sourceProvider"),
        uuid(body, "targetProviderId"),
        historyText(body, "targetFolder"),
        instant(body, "from"),
        instant(body, "to"),
        historyText(body, "sourceZone"),
        alarmPolicy(body.path("collisionPolicy")),
        integer(body, "batchSize"),
        integer(body, "eventsPerSecond"));
  }

  private static List<String> sources(JsonNode body) {
    var sources = new ArrayList<String>();
    var list = body.path("sources");
    if (!list.isMissingNode() && !list.isNull()) {
      if (!list.isArray()) {
        throw invalid("sources must be a list of alarm source paths");
      }
      for (var source : list) {
        if (!source.isTextual()
            || source.textValue().isBlank()
            || source.textValue().length() > MAX_TEXT) {
          throw invalid("Each source must be text of 1 to " + MAX_TEXT + " characters");
        }
        // Sources are kept as given, unlike checklist items, which are stripped.
        sources.add(source.textValue());
      }
    }
    return sources;
  }

  private static AlarmRequest.Policy alarmPolicy(JsonNode node) {
    if (node.isMissingNode() || node.isNull()) {
      return AlarmRequest.Policy.SKIP_IMPORTED;
    }
    try {
      return AlarmRequest.Policy.valueOf(node.asText());
    } catch (IllegalArgumentException unknown) {
      throw invalid("collisionPolicy must be SKIP_IMPORTED or FAIL");
    }
  }

  private static List<String> paths(JsonNode body) {
    var paths = new ArrayList<String>();
    var list = body.path("paths");
    if (!list.isMissingNode() && !list.isNull()) {
      if (!list.isArray()) {
        throw invalid("paths must be a list of tag paths");
      }
      for (var path : list) {
        if (!path.isTextual()
            || path.textValue().isBlank()
            || path.textValue().length() > 512) {
          throw invalid("Each path must be text of 1 to 512 characters");
        }
        paths.add(path.textValue());
      }
    }
    return paths;
  }

  private static String historyText(JsonNode body, String field) {
    var node = body.path(field);
    if (node.isMissingNode() || node.isNull()) {
      return null;
    }
    if (!node.isTextual() || node.textValue().length() > 512) {
      throw invalid(field + " must be text of at most 512 characters");
    }
    return node.textValue();
  }

  private static TransferRequest.Policy policy(JsonNode node) {
    if (node.isMissingNode() || node.isNull()) {
      return TransferRequest.Policy.SKIP_EXISTING_RANGE;
    }
    try {
      return TransferRequest.Policy.valueOf(node.asText());
    } catch (IllegalArgumentException unknown) {
      throw invalid("collisionPolicy must be SKIP_EXISTING_RANGE, FAIL or MERGE");
    }
  }

  private static int integer(JsonNode body, String field) {
    var node = body.path(field);
    if (node.isMissingNode() || node.isNull()) {
      // An absent field reads as 0.
      return 0;
    }
    // canConvertToInt rejects integers outside int range, such as 3000000000, which
    // isIntegralNumber alone would accept.
    if (!node.isIntegralNumber() || !node.canConvertToInt()) {
      throw invalid(field + " must be an integer");
    }
    return node.intValue();
  }

  private static Instant instant(JsonNode body, String field) {
    var text = body.path(field).asText(null);
    if (text == null) {
      throw invalid(field + " is required");
    }
    try {
      // OffsetDateTime.parse needs an explicit offset or Z, so a local date-time without one fails
      // as malformed.
      return OffsetDateTime.parse(text).toInstant();
    } catch (DateTimeParseException malformed) {
      throw invalid(field + " must be an ISO-8601 instant");
    }
  }

  /**
   * A copy of the step's configuration; an import request is replaced by a brief of its kind,
   * its provider id and its encoded length.
   */
  static ObjectNode summary(PlanStep step) {
    var config = step.config.deepCopy();
    // Only import kinds are shortened; every other configuration comes back as a full deep copy.
    if (!step.kind.imports()) {
      return config;
    }
    var request = config.path("request");
    var brief = WireJson.object();
    brief.put("kind", step.kind == StepKind.IMPORT_TAGS ? "TAGS" : "PROJECT");
    if (request.has("providerId")) {
      brief.set("providerId", request.get("providerId"));
    }
    // The character length of the request's JSON text, measured before the request is replaced by
    // the brief.
    brief.put("bytes", request.toString().length());
    config.set("request", brief);
    return config;
  }

  static ArrayNode array(List<String> items) {
    var out = WireJson.array();
    items.forEach(out::add);
    return out;
  }

  static Failure invalid(String message) {
    // The Failure is returned, not thrown, so call sites write throw invalid(...) and the compiler
    // sees the branch end.
    return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
  }
}
