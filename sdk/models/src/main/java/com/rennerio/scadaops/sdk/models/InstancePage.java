/*
 * One page of instance summaries with an opaque cursor; the list is copied and capped at 1000
 * items.
 */
package com.rennerio.scadaops.sdk.models;

import java.util.List;

/** One page of instances plus the opaque cursor for the next. */
public record InstancePage(List<InstanceSummary> items, String nextCursor) {
    public InstancePage {
        items = List.copyOf(items);
        if (items.size() > 1000) {
            throw new IllegalArgumentException("Page too big");
        }
    }
}
