/*
 * Compiles and evaluates the optional display path and named properties of an alarm definition.
 * compile splits the display-path template into literal text and braced references, compiles those
 * references and each property through Operand, and keeps the first problem instead of throwing;
 * construction also gathers every reference the annotations read. resolve later evaluates them
 * against inputs at a given moment, splicing values into the path and collecting a sorted property
 * map, again reporting only the first failure.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The display path and properties of one compiled definition. */
final class Annotations {

  /** A resolution: the path, the properties and the first problem. */
  record Resolved(String displayPath, Map<String, TypedValue> properties, String problem) {

    /** Nothing resolved: no path, no properties, no problem. */
    static final Resolved NONE = new Resolved(null, Map.of(), null);

    /**
     * Properties are copied into a TreeMap, so they come out sorted by name whatever the input
     * order; null becomes an empty map.
     */
    Resolved {
      properties =
          properties == null
              ? Map.of()
              : Collections.unmodifiableMap(new TreeMap<>(properties));
    }
  }

  /**
   * A literal part has no reference; a reference part keeps its braced text for use when
   * evaluation fails.
   */
  private record Part(String text, Operand reference) {}

  static final Annotations NONE = new Annotations(List.of(), Map.of(), null);

  private static final TypedValue NULL = new TypedValue(TypedValue.Kind.NULL, null);

  private final List<Part> path;
  private final Map<String, Operand> properties;
  private final Set<String> references;
  private final String problem;

  private Annotations(List<Part> path, Map<String, Operand> properties, String problem) {
    this.path = List.copyOf(path);
    // Insertion order is kept, so properties evaluate in declaration order and the first failing
    // one decides the reported problem.
    this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    var refs = new LinkedHashSet<String>();
    for (var part : path) {
      if (part.reference() != null) {
        refs.addAll(part.reference().references());
      }
    }
    for (var property : properties.values()) {
      refs.addAll(property.references());
    }
    this.references = Set.copyOf(refs);
    this.problem = problem;
  }

  /** Compiles the path and the properties; problems are collected, never thrown. */
  static Annotations compile(AlarmDefinition.Options options, Operand.Scope scope) {
    // Options with neither a path nor properties share NONE without compiling anything.
    if (options.displayPath() == null && options.properties().isEmpty()) {
      return NONE;
    }
    var problems = new ArrayList<String>();
    var path = displayPath(options.displayPath(), scope, problems);
    var properties = new LinkedHashMap<String, Operand>();
    for (var entry : options.properties().entrySet()) {
      var operand = Operand.literalOrCompile(entry.getValue(), scope);
      if (operand.problem() != null) {
        problems.add("Property " + entry.getKey() + ": " + operand.problem());
      }
      properties.put(entry.getKey(), operand);
    }
    // Only the first problem is kept, with display path problems ahead of property ones.
    return new Annotations(path, properties, problems.isEmpty() ? null : problems.get(0));
  }

  private static List<Part> displayPath(String text, Operand.Scope scope, List<String> problems) {
    var parts = new ArrayList<Part>();
    if (text == null) {
      return parts;
    }
    var at = 0;
    while (at < text.length()) {
      int open = text.indexOf('{', at);
      int close = open < 0 ? -1 : text.indexOf('}', open + 1);
      // An open brace without a later close ends parsing and the remainder stays literal: Area
      // {a}/Pump {b yields Area, {a} and /Pump {b as parts.
      if (open < 0 || close < 0) {
        parts.add(new Part(text.substring(at), null));
        break;
      }
      if (open > at) {
        parts.add(new Part(text.substring(at, open), null));
      }
      var reference = text.substring(open, close + 1);
      // The reference is compiled with its braces; one that fails to compile is still kept as a
      // part, and its problem is recorded.
      var operand = Operand.compile(reference, scope, null);
      if (operand.problem() != null) {
        problems.add("Display path reference " + reference + ": " + operand.problem());
      }
      parts.add(new Part(reference, operand));
      at = close + 1;
    }
    return parts;
  }

  boolean empty() {
    return path.isEmpty() && properties.isEmpty();
  }

  String problem() {
    return problem;
  }

  /** Every reference of the path and the properties. */
  Set<String> references() {
    return references;
  }

  /**
   * Evaluates the path and the properties; a failed path reference keeps its text, a failed
   * property becomes NULL, and the first failure becomes the problem.
   */
  Resolved resolve(Condition.Inputs inputs, Instant now) {
    if (empty()) {
      return Resolved.NONE;
    }
    var problems = new ArrayList<String>();
    String displayPath = resolvePath(inputs, now, problems);
    var values = new LinkedHashMap<String, TypedValue>();
    for (var entry : properties.entrySet()) {
      // A one-element array carries the failure reason out of evaluate, which signals failure by
      // returning null.
      var failure = new String[] {null};
      var value = entry.getValue().evaluate(inputs, now, failure);
      if (value == null) {
        problems.add("Property " + entry.getKey() + ": " + reason(failure));
        value = NULL;
      }
      values.put(entry.getKey(), value);
    }
    return new Resolved(displayPath, values, problems.isEmpty() ? null : problems.get(0));
  }

  private String resolvePath(Condition.Inputs inputs, Instant now, List<String> problems) {
    if (path.isEmpty()) {
      return null;
    }
    var out = new StringBuilder();
    for (var part : path) {
      if (part.reference() == null) {
        out.append(part.text());
        continue;
      }
      var failure = new String[] {null};
      var value = part.reference().evaluate(inputs, now, failure);
      if (value == null) {
        problems.add("Display path reference " + part.text() + ": " + reason(failure));
        out.append(part.text()); // the literal text stays, unresolved
        continue;
      }
      out.append(Values.text(value));
    }
    var resolved = out.toString();
    // The resolved path is capped at 1024 characters, so a 1500-character result keeps its first
    // 1024.
    if (resolved.length() > 1024) {
      resolved = resolved.substring(0, 1024);
    }
    return resolved;
  }

  private static String reason(String[] failure) {
    // Without a reason from evaluate, the problem reads no usable value.
    return failure[0] == null ? "no usable value" : failure[0];
  }
}
