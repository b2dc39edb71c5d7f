/*
 * Holds one current-view page as an immutable copy of at most MAX_LIMIT items, plus a next cursor
 * and an eventSeq.
 */
package com.rennerio.scadaops.sdk.alarms;

import java.util.List;

/** Bounded current-view page. */
public record StatusPage(List<AlarmStatus> items, String nextCursor, long eventSeq) {
    public static final int MAX_LIMIT = 1000;

    public StatusPage {
        items = List.copyOf(items);
        if (items.size() > MAX_LIMIT) {
            throw new IllegalArgumentException("Page too big");
        }
    }
}
