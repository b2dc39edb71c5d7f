/*
 * Defines the fixed System provider and turns reported system metrics into a catalog of read-only
 * tags and their parent folders. Each metric path is cleaned segment by segment and filtered by
 * data type. Paths are deduplicated in input order, and at most 2000 are kept. Every ancestor of a
 * kept path becomes a folder, and a path that is also an ancestor becomes a folder rather than a
 * tag. All IDs are name-based UUIDs built from a fixed prefix plus the cleaned path, so a given
 * path always maps to the same ID.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.SystemMetrics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The well-known System provider and its generated metric tree. */
final class SystemTags {
  private static final System.Logger LOG = System.getLogger(SystemTags.class.getName());
  static final String NAME = "System";
  static final UUID PROVIDER_ID = uuid("com.rennerio.scadaops.tags/system");
  static final Digest REVISION =
      TagResourceTypes.digest("com.rennerio.scadaops.tags/system provider v1");
  static final String BODY = TagCodec.write(new TagProviderDef(NAME));
  private static final int MAX_UNIT = 64;

  private SystemTags() {}

  static UUID signalId(String path) {
    return uuid("com.rennerio.scadaops.tags/system/" + path);
  }

  static UUID folderId(String path) {
    return uuid("com.rennerio.scadaops.tags/system-folder/" + path);
  }

  static boolean owns(UUID providerId) {
    return PROVIDER_ID.equals(providerId);
  }

  static Catalog catalog(List<SystemMetrics.Metric> metrics) {
    var byPath = new LinkedHashMap<String, SystemMetrics.Metric>();
    for (var metric : metrics) {
      // Stops at 2000 kept metrics; later metrics are dropped without being logged.
      if (byPath.size() == 2000) break;
      var source = clean(metric.path());
      if (source == null || !usable(metric.type())) {
        LOG.log(System.Logger.Level.DEBUG, "Leaving out system metric " + metric.path());
      } else {
        // Different raw paths can clean to the same string, for example "a/{b}" and "a/-b" both
        // become "a/-b"; the first one keeps the slot.
        byPath.putIfAbsent(source, metric);
      }
    }
    var folderPaths = folderPaths(byPath.keySet());
    var folders = new HashMap<UUID, FolderDef>();
    for (var path : folderPaths) folders.put(folderId(path), folder(path));
    var tags = new HashMap<UUID, TagDef>();
    // A path that is also the parent of other paths becomes a folder, not a tag.
    for (var metric : byPath.entrySet()) {
      // A path skipped here still has a folder under folderId(path), and any child tags point to
      // that folder.
      if (!folderPaths.contains(metric.getKey())) addTag(tags, metric.getKey(), metric.getValue());
    }
    return new Catalog(Map.copyOf(folders), Map.copyOf(tags));
  }

  private static void addTag(Map<UUID, TagDef> tags, String path, SystemMetrics.Metric metric) {
    try {
      // A failure while building one tag is logged and that metric is skipped, so the rest of the
      // catalog is still produced.
      tags.put(signalId(path), tag(path, metric));
    } catch (RuntimeException ex) {
      LOG.log(
          System.Logger.Level.WARNING,
          "Leaving out system metric " + path + ": " + ex.getMessage());
    }
  }

  /** Cleans each segment; returns null when a segment or the whole path is empty or too long. */
  static String clean(String path) {
    var parts = new ArrayList<String>();
    // The limit of -1 keeps trailing empty segments, so "a/", "/a" and "a//b" each yield an empty
    // segment and the whole path is rejected.
    for (var raw : path.split("/", -1)) {
      var part = cleanSegment(raw);
      if (part.isEmpty() || part.length() > 128) return null;
      parts.add(part);
    }
    var built = String.join("/", parts);
    return built.length() <= 1024 ? built : null;
  }

  private static String cleanSegment(String raw) {
    var builder = new StringBuilder(raw.length());
    for (int i = 0; i < raw.length(); i++) {
      var c = raw.charAt(i);
      // Braces, control characters and lone surrogates become '-'; strip() runs afterwards, so a
      // segment of only spaces ends up empty and rejects the path.
      var invalid = c == '{' || c == '}' || Character.isISOControl(c) || unpaired(raw, i);
      builder.append(invalid ? '-' : c);
      // Keep a valid surrogate pair together.
      if (Character.isHighSurrogate(c) && !invalid) builder.append(raw.charAt(++i));
    }
    return builder.toString().strip();
  }

  private static boolean unpaired(String text, int index) {
    var c = text.charAt(index);
    // A valid pair's low half is consumed together with its high half in cleanSegment, so any low
    // surrogate checked here has no high half before it.
    if (Character.isLowSurrogate(c)) return true;
    return Character.isHighSurrogate(c)
        && (index + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(index + 1)));
  }

  /** Known data types only; arrays are left out. */
  private static boolean usable(TypedValue.Kind type) {
    return TagDef.DATA_TYPES.contains(type) && type != TypedValue.Kind.ARRAY;
  }

  private static Set<String> folderPaths(Set<String> signals) {
    var folders = new HashSet<String>();
    for (var signal : signals) {
      // Collect every ancestor of the path, stopping once one is already known.
      for (var path = NamespaceIndex.parent(signal);
          !path.isEmpty() && folders.add(path);
          path = NamespaceIndex.parent(path)) {}
    }
    return folders;
  }

  private static FolderDef folder(String path) {
    var parent = NamespaceIndex.parent(path);
    return new FolderDef(
        PROVIDER_ID, parent.isEmpty() ? null : folderId(parent), NamespaceIndex.leaf(path));
  }

  private static TagDef tag(String path, SystemMetrics.Metric metric) {
    var parent = NamespaceIndex.parent(path);
    return new TagDef(
        PROVIDER_ID,
        parent.isEmpty() ? null : folderId(parent),
        NamespaceIndex.leaf(path),
        metric.type(),
        new TagDef.SystemSource(metric.path()),
        null,
        true,
        TagDef.Access.READ_ONLY,
        clip(metric.unit(), MAX_UNIT),
        null,
        null,
        List.of(),
        null,
        null,
        display(metric.documentation()),
        null);
  }

  private static SignalDescriptor.Display display(String text) {
    // A null or blank text yields no display, not an empty one.
    return text == null || text.isBlank()
        ? null
        : new SignalDescriptor.Display(null, null, null, clip(text, 2048), null);
  }

  private static String clip(String text, int size) {
    return text == null || text.length() <= size ? text : text.substring(0, size);
  }

  private static UUID uuid(String text) {
    // Name-based (version 3) UUIDs are deterministic, so the same text always gives the same ID.
    return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8));
  }

  /** Generated folders and tags, keyed by ID. */
  record Catalog(Map<UUID, FolderDef> folders, Map<UUID, TagDef> tags) {
    static Catalog empty() {
      return new Catalog(Map.of(), Map.of());
    }
  }
}
