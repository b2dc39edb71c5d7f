/*
 * Decides whether a finished runtime job must be treated as having changed something on screen,
 * from its kind, the tag ids it signalled, whether those tags are plain, and the feed of changes.
 * Any non-empty feed counts for kinds other than write or query. Writes and queries ignore change
 * types they cannot have caused and report only the first change left over.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.ResourceStore;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Whether a runtime job may have changed anything a browser is watching. */
final class RuntimeTouch {

  /** The definition of a tag. */
  private static final String PLAIN_TAG = "com.rennerio.scadaops.tags/tag";

  private RuntimeTouch() {}

  /** True when the feed holds a change that the job's kind is not known to leave alone. */
  static boolean touched(
      String kind, Set<UUID> signals, BooleanSupplier plain, List<ResourceStore.FeedEntry> changes) {
    if (changes.isEmpty()) {
      return false;
    }
    // Only a write with signals on plain tags counts as a write here.
    boolean write = "write".equals(kind) && !signals.isEmpty() && plain.getAsBoolean();
    boolean query = "query".equals(kind);
    if (!write && !query) {
      return true;
    }
    for (var change : changes) {
      var type = change.typeId().value();
      if (type.startsWith("com.rennerio.scadaops.views/")
          || type.startsWith("com.rennerio.scadaops.scripts/")) {
        continue;
      }
      if (write && type.startsWith("com.rennerio.scadaops.sql/")) {
        continue;
      }
      // Example: a write that signalled tag A sees a plain tag change for B and skips it, but a
      // plain tag change for A returns true.
      if (write && type.equals(PLAIN_TAG) && !signals.contains(change.id())) {
        continue;
      }
      if (query && type.startsWith("com.rennerio.scadaops.tags/")) {
        continue;
      }
      return true;
    }
    return false;
  }
}
