/*
 * Holds a group's mutable trigger state in package-visible fields and converts it to and from a
 * JSON-ready map, handing every value conversion to GroupQueue.encode and GroupQueue.decode.
 * GroupRecords stores the encoded map as the group_state payload and rebuilds the object with
 * decode when the stored shape matches.
 */
package com.rennerio.scadaops.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The durable trigger state of a group: whether it is primed, the last
 * trigger value, the latch, the last execution, the tag and database
 * baselines and the pending entries.
 */
final class GroupState {

    boolean primed;
    Object trigger;
    boolean latched;
    UUID lastExecution;
    List<Object> tagBaseline;
    List<Object> dbBaseline;
    List<Object> pending;

    Map<String, Object> encode() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("primed", primed);
        // GroupQueue.encode works on lists, so a single value is wrapped in a one-element list and
        // the first element is taken back. The same round trip handles trigger in decode and
        // single pending entries.
        out.put("trigger", GroupQueue.encode(single(trigger)).getFirst());
        out.put("latched", latched);
        out.put("lastExecution", lastExecution == null ? null : lastExecution.toString());
        // Null baselines stay null in the JSON instead of becoming empty lists, so decode can keep
        // "never set" apart from "set to nothing".
        out.put("tagBaseline", tagBaseline == null ? null : GroupQueue.encode(tagBaseline));
        out.put("dbBaseline", dbBaseline == null ? null : GroupQueue.encode(dbBaseline));
        out.put("pending", pending == null ? null : encodePending(pending));
        return out;
    }

    static GroupState decode(Object json) {
        if (json instanceof Map<?, ?> m) {
            GroupState state = new GroupState();
            // Boolean.TRUE.equals makes a missing or non-boolean primed or latched value read as
            // false.
            state.primed = Boolean.TRUE.equals(m.get("primed"));
            state.trigger = GroupQueue.decode(single(m.get("trigger"))).getFirst();
            state.latched = Boolean.TRUE.equals(m.get("latched"));
            Object last = m.get("lastExecution");
            state.lastExecution = last == null ? null : UUID.fromString(last.toString());
            state.tagBaseline = m.get("tagBaseline") == null
                    ? null : GroupQueue.decode(m.get("tagBaseline"));
            state.dbBaseline = m.get("dbBaseline") == null
                    ? null : GroupQueue.decode(m.get("dbBaseline"));
            state.pending = m.get("pending") == null
                    ? null : decodePending(m.get("pending"));
            return state;
        }
        throw new IllegalStateException("State is not a map");
    }

    private static List<Object> single(Object value) {
        List<Object> out = new ArrayList<>(1);
        out.add(value);
        return out;
    }

    /** A pending entry is either a list of values or a single value. */
    private static List<Object> encodePending(List<Object> pending) {
        List<Object> out = new ArrayList<>();
        for (Object entry : pending) {
            if (entry instanceof List<?> row) {
                out.add(GroupQueue.encode(new ArrayList<>(row)));
            } else {
                out.add(GroupQueue.encode(single(entry)).getFirst());
            }
        }
        return out;
    }

    private static List<Object> decodePending(Object json) {
        if (json instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object entry : list) {
                // Entries are told apart by their JSON shape: a list decodes as a row of values
                // and anything else as one value, mirroring encodePending.
                if (entry instanceof List<?> row) {
                    out.add(GroupQueue.decode(row));
                } else {
                    out.add(GroupQueue.decode(single(entry)).getFirst());
                }
            }
            return out;
        }
        throw new IllegalStateException("Pending is not a list");
    }
}
