/*
 * Holds one workflow token's place and per-step state, and converts it to and from the JSON maps
 * it is stored as. moveTo resets every per-step field while keeping the id, json and of are
 * inverses, and parse and render apply them to a whole list.
 */
package com.rennerio.scadaops.workflows;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A token at one step of a workflow, with its status, attempt and data, and its JSON form. */
final class Token {
  enum Status {
    ENTERING, RUNNING, WAITING_STEP, WAITING, WAITING_JOIN, WAITING_KIND, AT_TRANSITION, COMPENSATE
  }

  final String id;
  String step;
  Status status;
  int attempt;
  UUID effectId;
  Instant enteredAt;
  Instant retryAt;
  Map<String, Object> data;

  Token(String id, String step, Status status, Instant enteredAt) {
    this.id = id;
    this.step = step;
    this.status = status;
    this.attempt = 0;
    this.enteredAt = enteredAt;
    this.data = new LinkedHashMap<>();
  }

  static Token fresh(String step, Instant now) {
    // The id is the first eight characters of a random UUID's text, and a new token always starts
    // at attempt zero, ENTERING.
    return new Token(UUID.randomUUID().toString().substring(0, 8), step, Status.ENTERING, now);
  }

  /** Move to a new step: the old effect's id is gone, and so is its data. */
  void moveTo(String target, Status status, Instant now) {
    this.step = target;
    this.status = status;
    this.attempt = 0;
    this.effectId = null;
    this.enteredAt = now;
    this.retryAt = null;
    // A new map replaces the old rather than clearing it, so a map taken from this token earlier
    // keeps the previous step's entries.
    this.data = new LinkedHashMap<>();
  }

  Map<String, Object> json() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", id);
    m.put("step", step);
    m.put("status", status.name());
    // The attempt is stored as a BigDecimal because of casts it back to one.
    m.put("attempt", BigDecimal.valueOf(attempt));
    m.put("effectId", effectId == null ? null : effectId.toString());
    m.put("enteredAt", enteredAt.toString());
    m.put("retryAt", retryAt == null ? null : retryAt.toString());
    // The data map is put in as it is, not copied, so the rendered form shares it with the token.
    m.put("data", data);
    return m;
  }

  static Token of(Map<?, ?> m) {
    Token t = new Token((String) m.get("id"), (String) m.get("step"),
        Status.valueOf((String) m.get("status")), Instant.parse((String) m.get("enteredAt")));
    // of requires "attempt" to be a BigDecimal; a missing or differently typed value throws.
    t.attempt = ((BigDecimal) m.get("attempt")).intValue();
    t.effectId = m.get("effectId") == null ? null : UUID.fromString((String) m.get("effectId"));
    t.retryAt = m.get("retryAt") == null ? null : Instant.parse((String) m.get("retryAt"));
    @SuppressWarnings("unchecked")
    Map<String, Object> data = (Map<String, Object>) m.get("data");
    // The data is copied into a fresh ordered map, so the token never shares the parsed map, and a
    // missing map becomes empty.
    t.data = data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
    return t;
  }

  static List<Token> parse(String json) {
    List<Token> out = new ArrayList<>();
    // The JSON must be an array of token objects; any other shape fails on a cast.
    for (Object o : (List<?>) Json.parse(json)) out.add(of((Map<?, ?>) o));
    return out;
  }

  static String render(List<Token> tokens) {
    List<Object> out = new ArrayList<>();
    for (Token t : tokens) out.add(t.json());
    return Json.render(out);
  }

  String text(String key) {
    Object v = data.get(key);
    // Any stored value is turned into text by its toString, and a missing key gives null.
    return v == null ? null : v.toString();
  }
}
