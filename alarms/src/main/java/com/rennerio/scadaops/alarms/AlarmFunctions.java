/*
 * Supplies the Alarms family of expression functions, answered from the last snapshot of alarm
 * statuses handed to refresh. refresh builds an index from signal id, source path and display
 * path, the paths lowercased, to matching statuses, and keeps the full list beside it; both are
 * volatile fields replaced whole, so calls read them without locking. alarmActive, alarmUnacked,
 * alarmState and alarmOccurrence look up one source through the index, optionally narrowed to one
 * alarm name, while alarmCount scans the full list by path prefix and lowest priority. Until
 * refresh first runs, every lookup finds nothing.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.expressions.FunctionFailure;
import com.rennerio.scadaops.sdk.expressions.FunctionType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** The alarm families of the expression-function repository. */
final class AlarmFunctions {

  private static final TypedValue NULL = new TypedValue(TypedValue.Kind.NULL, null);

  /** Statuses by source signal id, by source path and by display path, paths lowercase. */
  private volatile Map<String, List<AlarmStatus>> bySource = Map.of();
  /** Every status, for {@code alarmCount}. */
  private volatile List<AlarmStatus> all = List.of();

  /** Replaces the tables with an engine snapshot. */
  void refresh(Collection<AlarmStatus> statuses) {
    // A new map is filled and then published with one volatile write, so calls running meanwhile
    // keep reading the previous complete index.
    var index = new HashMap<String, List<AlarmStatus>>();
    for (var status : statuses) {
      // UUID.toString yields lowercase hex, so lookups that lowercase their key still find signal
      // ids.
      add(index, status.sourceSignalId().toString(), status);
      add(index, key(status.sourcePath()), status);
      // The display path is indexed only when present and different, so a status is not listed
      // twice under one identical key.
      if (status.displayPath() != null && !status.displayPath().equals(status.sourcePath())) {
        add(index, key(status.displayPath()), status);
      }
    }
    this.all = List.copyOf(statuses);
    this.bySource = index;
  }

  private static void add(Map<String, List<AlarmStatus>> index, String key, AlarmStatus status) {
    index.computeIfAbsent(key, k -> new ArrayList<>()).add(status);
  }

  /**
   * Locale.ROOT keeps case folding independent of the default locale.
   */
  private static String key(String path) {
    return path.toLowerCase(Locale.ROOT);
  }

  /** Statuses of one source (signal id or path), optionally one name from the second argument. */
  private List<AlarmStatus> of(List<TypedValue> args) {
    var source = text(args.get(0));
    // A missing or empty source matches nothing, so the boolean functions yield false and the
    // others NULL.
    if (source == null) {
      return List.of();
    }
    var found = bySource.getOrDefault(key(source), List.of());
    var name = args.size() > 1 ? text(args.get(1)) : null;
    if (name == null) {
      return found;
    }
    // The alarm name filter is case-insensitive, like the source lookup.
    return found.stream().filter(s -> s.name().equalsIgnoreCase(name)).toList();
  }

  /** The argument as non-empty text, or null otherwise. */
  private static String text(TypedValue value) {
    // Any non-text value, including NULL, counts as absent.
    return value.data() instanceof String text && !text.isEmpty() ? text : null;
  }

  private static TypedValue flag(boolean value) {
    return new TypedValue(TypedValue.Kind.BOOLEAN, value);
  }

  /** The most severe status, active outranking cleared, then by priority. */
  private static AlarmStatus worst(List<AlarmStatus> found) {
    // Example: an active LOW alarm beats a cleared CRITICAL one; between two active ones, the
    // priority later in AlarmPriority's declaration order wins, and on a tie the first one seen
    // stays. Returns null only for an empty list.
    AlarmStatus worst = null;
    for (var status : found) {
      if (worst == null
          || (status.state().active() && !worst.state().active())
          || (status.state().active() == worst.state().active()
              && status.priority().compareTo(worst.priority()) > 0)) {
        worst = status;
      }
    }
    return worst;
  }

  /** The alarm functions. */
  List<FunctionType> functions() {
    // Shared by the four single-source functions: the source, then the alarm name that of()
    // applies only when present.
    var source =
        List.of(
            new FunctionType.Parameter("source", FunctionType.ParameterType.TEXT),
            new FunctionType.Parameter("alarm", FunctionType.ParameterType.TEXT, true));
    // alarmActive ignores shelved statuses, while alarmUnacked counts any unacknowledged status,
    // active or cleared, shelved or not.
    return List.of(
        function(
            "alarmActive",
            "True while an alarm of the source is active; with a name, that alarm only.",
            source,
            TypedValue.Kind.BOOLEAN,
            args -> flag(of(args).stream().anyMatch(s -> s.state().active() && !s.shelved()))),
        function(
            "alarmUnacked",
            "True while an alarm of the source waits for an acknowledgement.",
            source,
            TypedValue.Kind.BOOLEAN,
            args -> flag(of(args).stream().anyMatch(s -> !s.state().acknowledged()))),
        function(
            "alarmState",
            "The state of the source's most severe live alarm (ACTIVE_UNACKED, ACTIVE_ACKED"
                + " or CLEAR_UNACKED), or null when none is live.",
            source,
            TypedValue.Kind.STRING,
            args -> {
              // worst considers every matching status, so NULL comes back only when the source and
              // name match none.
              var worst = worst(of(args));
              return worst == null
                  ? NULL
                  : new TypedValue(TypedValue.Kind.STRING, worst.state().name());
            }),
        function(
            "alarmOccurrence",
            "The occurrence id of the source's most severe live alarm, or null when none is"
                + " live.",
            source,
            TypedValue.Kind.STRING,
            args -> {
              var worst = worst(of(args));
              return worst == null
                  ? NULL
                  : new TypedValue(TypedValue.Kind.STRING, worst.occurrenceId().toString());
            }),
        function(
            "alarmCount",
            "How many alarms are active at or below a path (every alarm without one), at or above"
                + " a priority when given (DIAGNOSTIC, LOW, MEDIUM, HIGH or CRITICAL).",
            List.of(
                new FunctionType.Parameter("path", FunctionType.ParameterType.TEXT, true),
                new FunctionType.Parameter("priority", FunctionType.ParameterType.TEXT, true)),
            TypedValue.Kind.INT64,
            this::count));
  }

  private TypedValue count(List<TypedValue> args) {
    var prefix = args.isEmpty() ? null : text(args.get(0));
    var wanted = args.size() > 1 ? text(args.get(1)) : null;
    var least = AlarmPriority.DIAGNOSTIC;
    if (wanted != null) {
      try {
        // Priority names are case-insensitive, so high selects HIGH and above; an unknown name
        // fails the call instead of counting everything.
        least = AlarmPriority.valueOf(wanted.toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException ex) {
        throw new FunctionFailure("Unknown alarm priority " + wanted);
      }
    }
    // Without a path every status is a candidate; the prefix is lowercased once here because
    // below() compares against lowercased paths.
    var under = prefix == null ? null : key(prefix);
    var count = 0L;
    for (var status : all) {
      if (status.state().active()
          && !status.shelved()
          && status.priority().compareTo(least) >= 0
          && (under == null
              || below(status.sourcePath(), under)
              || below(status.displayPath(), under))) {
        count++;
      }
    }
    // INT64 results carry a BigInteger.
    return new TypedValue(TypedValue.Kind.INT64, BigInteger.valueOf(count));
  }

  private static boolean below(String path, String prefix) {
    if (path == null) {
      return false;
    }
    var lower = key(path);
    // Requiring the slash keeps sibling names apart: with prefix plant/a, Plant/A and plant/a/pump
    // count but plant/ab does not.
    return lower.equals(prefix) || lower.startsWith(prefix + "/");
  }

  private static FunctionType function(
      String name,
      String description,
      List<FunctionType.Parameter> parameters,
      TypedValue.Kind result,
      Function<List<TypedValue>, TypedValue> body) {
    var descriptor =
        new FunctionType.Descriptor(
            name, "Alarms", description, parameters, false, result, false);
    // Each function is an anonymous FunctionType that returns the fixed descriptor and hands its
    // arguments to the body unchanged.
    return new FunctionType() {
      @Override
      public FunctionType.Descriptor descriptor() {
        return descriptor;
      }

      @Override
      public TypedValue call(List<TypedValue> args) {
        return body.apply(args);
      }
    };
  }
}
