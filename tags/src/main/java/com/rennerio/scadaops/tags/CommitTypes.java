/*
 * Builds a resolver from channel path to declared kind, where empty rejects the channel and
 * MISSING accepts it without a fixed kind.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** Declared-type resolution for coordinator commits. */
final class CommitTypes {
	private CommitTypes() {
	}

	/**
	 * Untyped resolution: every accepted channel resolves to
	 * {@link TypedValue.Kind#MISSING}, leaving the kind to be inferred from the value.
	 *
	 * @param known the channels allowed to commit, or null to accept every channel
	 */
	static Function<String, Optional<TypedValue.Kind>> untyped(Set<String> known) {
		return path -> {
			// The known set is captured by reference, so later changes to it change which channels
			// are accepted.
			if (known != null && !known.contains(path)) {
				// outside the known channels
				return Optional.empty();
			}
			return Optional.of(TypedValue.Kind.MISSING);
		};
	}
}
