/*
 * Polls a stored SQL query for rows beyond a saved cursor and turns each row into an event.
 * Spec.parse validates the configuration once, and a State per trigger holds the cursor, the next
 * poll time and the counters under its own lock. A caller checks State.due, runs poll with that
 * State, passes the returned Poll.next into advance, and moves the schedule with polled or retry.
 * checkpoint and restore carry the cursor and counters across restarts, and takeChanged reports
 * whether the cursor has moved since it was last asked.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The SQL changes trigger: it runs a stored query on a schedule, binding the current cursor as a
 * query parameter, keeps the highest value seen in the cursor column, and turns every returned row
 * into an event carrying that row and its cursor value.
 *
 * <p>The configuration hash covers the trigger node's kind and its whole configuration. The cursor
 * position, the poll count and the row count are kept as checkpoint state.
 *
 * <p>The number of events per poll is capped by {@code maxEvents}; a poll that hits the cap reports
 * itself as truncated and advances the cursor only past the rows it returned.
 */
final class SqlChangesTrigger {
  /** Prefix of this trigger's checkpoint keys. */
  static final String KEY_PREFIX = "sqlchanges:";

  /** Upper bound of the configurable {@code maxEvents}. */
  static final int MAX_EVENTS = 10_000;

  private SqlChangesTrigger() {}

  /** The SQL changes trigger's configuration. */
  record Spec(
      UUID queryId,
      String cursorColumn,
      String cursorParam,
      Object initial,
      long everyMs,
      int maxEvents,
      String hash)
      implements TriggerSpec.Options {

    /** A configuration read from a stored pipeline definition, without any credential. */
    static Spec parse(Cfg c, Graph.TriggerNode node) {
      UUID queryId = c.uuid("queryId");
      if (queryId == null) {
        throw c.bad("queryId", "is required");
      }
      // The cursor column is required and at most 128 characters long; poll later matches it
      // against the result's column names without regard to case.
      String column = c.required("cursorColumn", 128);
      String param = c.string("cursorParam", "after", 64);
      // The parameter name must be an identifier, so after or since_id pass while 1x or a-b are
      // rejected.
      if (!param.matches("[A-Za-z_][A-Za-z0-9_]*")) {
        throw c.bad("cursorParam", "must be a parameter name");
      }
      // An absent initial and an explicit null initial both start the cursor at zero.
      Object initial = c.has("initial") ? c.raw("initial") : BigDecimal.ZERO;
      if (initial == null) {
        initial = BigDecimal.ZERO;
      }
      if (!(initial instanceof BigDecimal
          || initial instanceof String
          || initial instanceof Boolean)) {
        throw c.bad("initial", "must be a number or a string");
      }
      // everyMs defaults to 5 seconds with bounds of 1 second and 1 day; maxEvents defaults to
      // 1000 with bounds of 1 and MAX_EVENTS.
      long every = c.integer("everyMs", 5_000, 1_000, 86_400_000);
      int max = (int) c.integer("maxEvents", 1_000, 1, MAX_EVENTS);
      // Hashing the kind together with the rendered configuration gives any configuration change a
      // new hash, while the cursor lives in checkpoint state and is not part of it.
      String hash = Catalog.sha256(node.kind() + "\n" + Json.render(node.config()));
      return new Spec(queryId, column, param, initial, every, max, hash);
    }

    @Override
    public Set<UUID> secrets() {
      return Set.of();
    }
  }

  /** The checkpoint key of this trigger's cursor. */
  static String key(String triggerId) {
    // A key is the prefix plus the trigger id, for example sqlchanges:t1, which isKey recognises
    // by the prefix alone.
    return KEY_PREFIX + triggerId;
  }

  /** Is this checkpoint key a SQL changes trigger's? */
  static boolean isKey(String stage) {
    return stage.startsWith(KEY_PREFIX);
  }

  /** A finished poll: the rows after the cursor, in order, and the cursor to continue from. */
  record Poll(List<Object> events, Object next, boolean truncated) {}

  /** The per-trigger cursor, poll schedule and counters. */
  static final class State {
    final String triggerId;
    final Spec spec;

    private Object position;
    /**
     * Starting at EPOCH makes a new State due on its first check.
     */
    private Instant nextPoll = Instant.EPOCH;
    /**
     * Set by advance and cleared by takeChanged, so callers can tell whether the cursor moved
     * since they last asked.
     */
    private boolean changed;
    private String problem;
    private long polls;
    /**
     * Grows only when advance moves the cursor, and then by the count passed with that move.
     */
    private long rows;

    State(String triggerId, Spec spec) {
      this.triggerId = triggerId;
      this.spec = spec;
      this.position = spec.initial();
    }

    synchronized boolean due(Instant now) {
      // Due when now is at or after nextPoll, so equal instants count as due.
      return !now.isBefore(nextPoll);
    }

    synchronized void polled(Instant now) {
      // polled and retry both push the next poll one interval ahead, but only polled counts a
      // poll, so failed attempts leave polls unchanged.
      this.nextPoll = now.plusMillis(spec.everyMs());
      polls++;
    }

    synchronized void retry(Instant now) {
      this.nextPoll = now.plusMillis(spec.everyMs());
    }

    synchronized Object position() {
      return position;
    }

    /** Moves the cursor when the new value differs from the current one, and counts the rows. */
    synchronized void advance(Object next, int count) {
      // Values compare by their JSON rendering, so a null next or an equal cursor leaves position,
      // rows and the changed flag untouched, and rows returned without moving the cursor are not
      // counted.
      if (next == null || Json.render(next).equals(Json.render(position))) {
        return;
      }
      this.position = next;
      this.rows += count;
      this.changed = true;
    }

    synchronized void problem(String message) {
      this.problem = message;
    }

    synchronized String problem() {
      return problem;
    }

    /** Has the cursor moved since the last call? */
    synchronized boolean takeChanged() {
      boolean was = changed;
      changed = false;
      return was;
    }

    /** The cursor and counters as they are written into a checkpoint. */
    synchronized Object checkpoint() {
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("position", position);
      out.put("polls", BigDecimal.valueOf(polls));
      out.put("rows", BigDecimal.valueOf(rows));
      return out;
    }

    /** Seeds the cursor from the trigger's recovered checkpoint. */
    synchronized void restore(Object state) {
      // Anything that is not a map, null included, leaves the State as it was built from the spec.
      if (!(state instanceof Map<?, ?> map)) {
        return;
      }
      if (map.containsKey("position")) {
        // A present position key replaces the cursor even when its value is null; the counters are
        // read only when stored as BigDecimal, which is how checkpoint writes them.
        this.position = map.get("position");
      }
      if (map.get("polls") instanceof BigDecimal p) {
        this.polls = p.longValue();
      }
      if (map.get("rows") instanceof BigDecimal r) {
        this.rows = r.longValue();
      }
    }

    synchronized Map<String, Object> metrics() {
      // Reports the same three entries as checkpoint, in a fresh map on each call.
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("position", position);
      out.put("polls", BigDecimal.valueOf(polls));
      out.put("rows", BigDecimal.valueOf(rows));
      return out;
    }
  }

  /**
   * Runs the query for rows past the cursor and turns its answer into events. Cursor values compare
   * by number when both sides are numbers and by their text otherwise.
   *
   * @throws StageFailure when the result has no column named like the cursor column
   */
  static Poll poll(SqlService sql, Invocation invocation, State state) {
    Spec spec = state.spec;
    Map<String, Object> params = new LinkedHashMap<>();
    // The cursor is bound under the configured parameter name, so the stored query refers to the
    // cursor by that name, for example after.
    params.put(spec.cursorParam(), bindable(state.position()));
    SqlService.QueryResult result = sql.run(invocation, spec.queryId(), params);

    int cursorIndex = -1;
    // The loop does not stop at a match, so if several columns share the name regardless of case,
    // the last one becomes the cursor.
    for (int i = 0; i < result.columns().size(); i++) {
      if (result.columns().get(i).name().equalsIgnoreCase(spec.cursorColumn())) {
        cursorIndex = i;
      }
    }
    if (cursorIndex < 0) {
      throw new StageFailure(
          "the query answers no column '" + spec.cursorColumn() + "' to use as the cursor");
    }

    List<Object> events = new ArrayList<>();
    Object next = state.position();
    boolean truncated = false;
    // The cap is checked before each row, so truncated is set only when a row beyond maxEvents
    // exists: with maxEvents 2 and three rows, two events return and truncated is true, but with
    // exactly two rows it stays false. Skipped rows with a null cursor do not count toward the
    // cap.
    for (List<Object> row : result.rows()) {
      if (events.size() >= spec.maxEvents()) {
        truncated = true;
        break;
      }
      Map<String, Object> object = new LinkedHashMap<>();
      // Only indexes present in both the column list and the row are copied into the row object.
      for (int i = 0; i < result.columns().size() && i < row.size(); i++) {
        Object value = row.get(i);
        object.put(result.columns().get(i).name(), Paths.copy(value));
      }
      Object cursor = Paths.copy(row.get(cursorIndex));
      if (cursor == null) {
        // A row without a cursor value cannot advance the stream, so it produces no event.
        continue;
      }
      // next ends as the largest of the starting position and the emitted cursors, so rows that
      // arrive out of order never move it backwards, and rows cut off by the cap do not
      // contribute.
      if (compare(cursor, next) > 0) {
        next = cursor;
      }
      Map<String, Object> event = new LinkedHashMap<>();
      event.put("row", object);
      event.put("cursor", cursor);
      events.add(event);
    }
    return new Poll(events, next, truncated);
  }

  /** The cursor value as a query parameter: numeric cursors bind as numbers, not as their text. */
  static Object bindable(Object position) {
    // An integral decimal binds as a long, so 42 and 42.0 both bind as 42; a fraction such as
    // 42.5, or a value outside the long range, binds as a double.
    if (position instanceof BigDecimal d) {
      try {
        return d.longValueExact();
      } catch (ArithmeticException fraction) {
        return d.doubleValue();
      }
    }
    if (position instanceof Number || position instanceof Boolean) {
      return position;
    }
    // Any other non-null value, strings included, binds as its toString text.
    return position == null ? null : position.toString();
  }

  /** Cursor order: numbers by value, anything else by its text. */
  static int compare(Object a, Object b) {
    if (a == null) {
      return b == null ? 0 : -1;
    }
    if (b == null) {
      return 1;
    }
    // Mixed or non-numeric pairs fall back to text order, where "9" sorts after "10" even though 9
    // < 10 as numbers.
    BigDecimal x = decimal(a);
    BigDecimal y = decimal(b);
    if (x != null && y != null) {
      return x.compareTo(y);
    }
    return a.toString().compareTo(b.toString());
  }

  private static BigDecimal decimal(Object o) {
    if (o instanceof BigDecimal d) {
      return d;
    }
    if (o instanceof Number n) {
      // Other numbers are converted through their decimal text, so an Integer 10 becomes
      // BigDecimal 10 and compares by value against a BigDecimal cursor.
      return new BigDecimal(n.toString());
    }
    return null;
  }
}
