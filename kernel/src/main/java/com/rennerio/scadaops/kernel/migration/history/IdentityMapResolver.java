/*
 * Resolves a source path through the tags an identity import assigned and falls back to the path
 * resolver when a path was not imported. Keys are the normalized path in lower case, so
 * differently cased spellings of one path share one entry.
 */
package com.rennerio.scadaops.kernel.migration.history;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Resolves a source path to the tag an identity import mapped it to, falling back to path
 * resolution for paths not imported. Paths are compared normalized and case-folded; a path
 * imported to two different tags is ambiguous.
 */
public final class IdentityMapResolver implements SignalResolver {
	private final TagPathResolver paths;
	private final Map<String, UUID> imported = new HashMap<>();
	private final Set<String> ambiguous = new HashSet<>();

	public IdentityMapResolver(TagPathResolver paths, Iterable<Map.Entry<String, UUID>> identities) {
		this.paths = paths;
		for (Map.Entry<String, UUID> identity : identities) {
			add(identity.getKey(), identity.getValue());
		}
	}

	private void add(String sourcePath, UUID tagId) {
		String key = key(sourcePath);
		// The first tag imported for a key is kept. A repeat of the same tag is harmless, and a
		// different tag marks the key ambiguous.
		UUID known = imported.putIfAbsent(key, tagId);
		if (known != null && !known.equals(tagId)) {
			ambiguous.add(key);
		}
	}

	@Override
	public Resolution resolve(String sourcePath) {
		String key = key(sourcePath);
		// This is checked before the lookup because `imported` still holds the first tag for an
		// ambiguous key.
		if (ambiguous.contains(key)) {
			return Resolution.unresolved(sourcePath, "AMBIGUOUS");
		}
		UUID tagId = imported.get(key);
		if (tagId == null) {
			return paths.resolve(sourcePath);
		}
		// The mapped tag is resolved with the original path, not the folded key.
		return paths.resolveTag(sourcePath, tagId);
	}

	private static String key(String path) {
		return TagPathResolver.normalize(path).toLowerCase(Locale.ROOT);
	}
}
