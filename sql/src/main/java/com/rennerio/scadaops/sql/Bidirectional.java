/*
 * Plans one two-way sync of a STANDARD BIDIRECTIONAL group between its tags and its row. Each
 * item compares both sides with the values both held after the last sync (the baselines): the side
 * that changed is copied to the other, and when both changed, or no sync happened yet, the
 * group's conflict rule decides. A null column never clears a tag, so the tag is written to it.
 */
package com.rennerio.scadaops.sql;

import java.util.ArrayList;
import java.util.List;

/** The planner of two-way sync between tags and the database. */
final class Bidirectional {

    /**
     * resolved holds each item's value after the sync, the next baseline; toTag and toDb the item
     * indexes to write to each side; dbValues the row as read, the source of the tag writes.
     */
    record Plan(List<Object> resolved, List<Integer> toTag, List<Integer> toDb, List<Object> dbValues) {
    }

    private Bidirectional() {
    }

    /** The plan after the row was missing and inserted from the tags. */
    static Plan inserted(List<Object> tagValues) {
        return new Plan(new ArrayList<>(tagValues), List.of(), List.of(), new ArrayList<>(tagValues));
    }

    static Plan plan(List<Object> tagValues, List<Object> row, List<Object> tagBaseline,
            List<Object> dbBaseline, TransactionGroupDef.Conflict conflict) {
        List<Object> resolved = new ArrayList<>(tagValues.size());
        List<Integer> toTag = new ArrayList<>();
        List<Integer> toDb = new ArrayList<>();
        for (int i = 0; i < tagValues.size(); i++) {
            Object tag = tagValues.get(i);
            Object db = row.get(i);
            if (TagIo.same(tag, db)) {
                resolved.add(tag);
                continue;
            }
            boolean tagChanged = changed(tag, tagBaseline, i);
            boolean dbChanged = changed(db, dbBaseline, i);
            boolean dbWins = tagChanged == dbChanged
                    ? conflict == TransactionGroupDef.Conflict.DB_WINS : dbChanged;
            if (db != null && (dbWins || tag == null)) {
                toTag.add(i);
                resolved.add(db);
            } else if (tag != null) {
                toDb.add(i);
                resolved.add(tag);
            } else {
                resolved.add(null);
            }
        }
        return new Plan(resolved, toTag, toDb, new ArrayList<>(row));
    }

    private static boolean changed(Object value, List<Object> baseline, int i) {
        return baseline == null || i >= baseline.size() || !TagIo.same(value, baseline.get(i));
    }
}
