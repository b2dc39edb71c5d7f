/*
 * Holds immutable redaction patterns and uses them two ways: apply masks matching subtrees in a
 * copy of a structure of maps and lists, while collect gathers the leaf values under matching
 * paths as secrets. scrub and scrubValue then replace those secrets wherever they occur in text or
 * other values. All matching goes through matches, which tries each pattern at the allowed start
 * offsets. mask and collect walk the structure with one shared path list, adding a segment before
 * descending and removing it after.
 */
package com.rennerio.scadaops.pipelines;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths to keep out of the diagnostic trace. A pattern is a list of
 * segments; each matches exactly, except {@code *}, which matches any one
 * segment. A pattern matches a path of the same length, taken from its
 * start, or from its second segment when the first is {@code event} or an
 * array index. A match masks the whole subtree it roots.
 */
final class Redaction {
  static final String MASK = "***";

  /** Nothing is redacted; traces pass through untouched. */
  static final Redaction NONE = new Redaction(List.of());

  private final List<List<String>> patterns;

  private Redaction(List<List<String>> patterns) {
    // Copied, so later changes to the caller's list cannot alter a shared instance.
    this.patterns = List.copyOf(patterns);
  }

  /** Splits each path into segments; null or no paths give {@link #NONE}. */
  static Redaction of(List<String> paths) {
    if (paths == null || paths.isEmpty()) return NONE;
    var out = new ArrayList<List<String>>();
    for (var path : paths) out.add(Paths.split(path));
    return new Redaction(out);
  }

  /** Null when valid, otherwise what is wrong with the path. */
  static String problem(String path) {
    var problem = Paths.problem(path);
    if (problem != null) return problem;
    // A path that splits into no segments could never match anything.
    if (Paths.split(path).isEmpty()) return "is empty";
    return null;
  }

  boolean empty() {
    return patterns.isEmpty();
  }

  /** Both sets in force: the union of their patterns. */
  Redaction and(Redaction other) {
    // An empty side returns the other instance unchanged; otherwise the order is this set's
    // patterns, then the other's new ones.
    if (other.empty()) return this;
    if (empty()) return other;
    var out = new ArrayList<>(patterns);
    // Equal segment lists are kept once.
    for (var p : other.patterns) if (!out.contains(p)) out.add(p);
    return new Redaction(out);
  }

  /** Whether {@code path} matches any pattern. */
  boolean matches(List<String> path) {
    // The empty root path never matches, so apply never masks the whole value when starting from
    // an empty base.
    if (path.isEmpty()) return false;
    for (int offset : offsets(path)) {
      // Pattern [password] matches [event, password] and [3, password] at offset 1, but not
      // [config, password], which is only tried from offset 0.
      for (var p : patterns) if (match(p, path, offset)) return true;
    }
    return false;
  }

  /** Whether any pattern matches {@code path} or one of its prefixes. */
  boolean covers(List<String> path) {
    for (int n = 1; n <= path.size(); n++) {
      if (matches(path.subList(0, n))) return true;
    }
    return false;
  }

  /**
   * Match start offsets: the root, and also the second segment when the
   * first is an index or {@code event}.
   */
  private static List<Integer> offsets(List<String> path) {
    var first = path.getFirst();
    // A lone event or index segment is matched only from the root.
    if (path.size() > 1 && (isIndex(first) || first.equals("event"))) return List.of(0, 1);
    return List.of(0);
  }

  private static boolean match(List<String> pattern, List<String> path, int offset) {
    // Lengths must agree after the offset, so a pattern never matches a longer or shorter path;
    // covers is what checks prefixes.
    if (path.size() - offset != pattern.size()) return false;
    for (int i = 0; i < pattern.size(); i++) {
      var want = pattern.get(i);
      if (!want.equals("*") && !want.equals(path.get(i + offset))) return false;
    }
    return true;
  }

  private static boolean isIndex(String segment) {
    // An index is one to nine characters, each accepted by Character.isDigit.
    if (segment.isEmpty() || segment.length() > 9) return false;
    for (int i = 0; i < segment.length(); i++) {
      if (!Character.isDigit(segment.charAt(i))) return false;
    }
    return true;
  }

  /** The value with every matching subtree masked; the input is untouched. */
  Object apply(Object value) {
    return applyAt(value, List.of());
  }

  /** As {@link #apply}, with {@code value} sitting at {@code base}. */
  Object applyAt(Object value, List<String> base) {
    if (empty()) return value;
    return mask(value, new ArrayList<>(base));
  }

  private Object mask(Object value, List<String> path) {
    // A match replaces the whole subtree with MASK without descending into it.
    if (matches(path)) return MASK;
    if (value instanceof Map<?, ?> map) {
      var out = new LinkedHashMap<String, Object>();
      for (var e : map.entrySet()) {
        // Map keys are stringified, so the copy is always string-keyed.
        var key = String.valueOf(e.getKey());
        path.add(key);
        out.put(key, mask(e.getValue(), path));
        // Removing the segment after each child keeps the shared path equal to the current
        // position.
        path.removeLast();
      }
      return out;
    }
    if (value instanceof List<?> list) {
      var out = new ArrayList<>(list.size());
      for (int i = 0; i < list.size(); i++) {
        path.add(Integer.toString(i));
        out.add(mask(list.get(i), path));
        path.removeLast();
      }
      return out;
    }
    return value;
  }

  /** Cap on one collected secret set. */
  static final int MAX_SECRETS = 256;

  /** Secrets shorter than this are not scrubbed from text. */
  static final int MIN_SCRUB_LENGTH = 4;

  /**
   * Adds every leaf value under a matching path to {@code into}. A BigDecimal
   * leaf is added in plain notation.
   */
  void collect(Object value, Set<String> into) {
    // A set already at MAX_SECRETS is left as it is.
    if (empty() || into.size() >= MAX_SECRETS) return;
    collect(value, new ArrayList<>(), into);
  }

  private void collect(Object value, List<String> path, Set<String> into) {
    if (matches(path)) {
      // Every leaf under a match is a secret, not just the matching node.
      leaves(value, into);
      return;
    }
    if (value instanceof Map<?, ?> map) {
      for (var e : map.entrySet()) {
        path.add(String.valueOf(e.getKey()));
        collect(e.getValue(), path, into);
        path.removeLast();
      }
    } else if (value instanceof List<?> list) {
      for (int i = 0; i < list.size(); i++) {
        path.add(Integer.toString(i));
        collect(list.get(i), path, into);
        path.removeLast();
      }
    }
  }

  private static void leaves(Object value, Set<String> into) {
    // Checked on every call, so this method never grows the set past MAX_SECRETS.
    if (into.size() >= MAX_SECRETS) return;
    if (value instanceof Map<?, ?> map) {
      for (var v : map.values()) leaves(v, into);
    } else if (value instanceof List<?> list) {
      for (var v : list) leaves(v, into);
    } else if (value instanceof String s
        && !s.isEmpty()
        && !s.equals(MASK)) { // already masked: nothing to hide
      into.add(s);
    } else if (value instanceof java.math.BigDecimal d) {
      // Plain notation turns a value written as 1E+3 into 1000, the form scrubValue compares
      // against.
      into.add(d.toPlainString());
    } else if (value instanceof Number n) {
      into.add(n.toString());
    }
  }

  /** Masks every occurrence of each sufficiently long secret in {@code text}. */
  static String scrub(String text, Collection<String> secrets) {
    if (text == null || secrets.isEmpty()) return text;
    var out = text;
    // Longest first so a secret containing a shorter one is masked whole: with abcdef and abcd,
    // replacing abcd first would leave ***ef and the longer secret would no longer match.
    for (var secret : longestFirst(secrets)) {
      // Shorter secrets are skipped, so a three-character secret stays in the text.
      if (secret.length() >= MIN_SCRUB_LENGTH) out = out.replace(secret, MASK);
    }
    return out;
  }

  /**
   * Scrubs secrets from every string in a structure; with {@code whole}, a
   * string or BigDecimal equal to a secret is masked entirely.
   */
  static Object scrubValue(Object value, Collection<String> secrets, boolean whole) {
    if (secrets.isEmpty()) return value;
    if (value instanceof Map<?, ?> map) {
      var out = new LinkedHashMap<String, Object>();
      map.forEach((k, v) -> out.put(String.valueOf(k), scrubValue(v, secrets, whole)));
      return out;
    }
    if (value instanceof List<?> list) {
      var out = new ArrayList<>(list.size());
      for (var v : list) out.add(scrubValue(v, secrets, whole));
      return out;
    }
    if (value instanceof String s) {
      // With whole, an exact match becomes MASK; otherwise any long enough secret inside the
      // string is replaced.
      return whole && secrets.contains(s) ? MASK : scrub(s, secrets);
    }
    // Numbers are collected in plain notation, so they can match whole too.
    if (whole && value instanceof java.math.BigDecimal d) {
      return secrets.contains(d.toPlainString()) ? MASK : value;
    }
    // Other numbers, booleans and nulls pass through unchanged.
    return value;
  }

  private static List<String> longestFirst(Collection<String> secrets) {
    // Duplicates are removed first; the sort is stable, so secrets of equal length keep their
    // first-seen order.
    var out = new ArrayList<>(new LinkedHashSet<>(secrets));
    out.sort(java.util.Comparator.comparingInt(String::length).reversed());
    return out;
  }
}
