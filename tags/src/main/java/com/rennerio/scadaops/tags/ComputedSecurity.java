/*
 * Narrows the read roles of signals that read other signals by intersecting role sets along read
 * edges, repeating passes until a pass changes nothing. A new Security is built only for states
 * whose read roles actually moved, and it keeps the state's own write roles, or none if the state
 * had no Security.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Declared computed-signal protection from read-role coupling. */
final class ComputedSecurity {
	/**
	 * Used alone as the read-role set when two non-empty sets share no role, such as {ops} and
	 * {eng}.
	 */
	static final String NOBODY = "NOBODY";

	private ComputedSecurity() {
	}

	/**
	 * Returns each state's effective protection: its read roles are the stricter of its
	 * own read roles and those of every channel it reads, so inputs with disjoint read
	 * roles narrow the computed signal to {@value #NOBODY}. An unprotected input (no read
	 * roles) leaves the protection unchanged. Outputs returned unchanged are the same
	 * instances the {@code own} function supplied.
	 */
	static Map<UUID, SignalDescriptor.Security> effective(Collection<TagState> states,
			Function<TagState, SignalDescriptor.Security> own, Map<UUID, Integer> order,
			Function<TagState, Collection<TagState>> reads) {
		var ownById = new HashMap<UUID, SignalDescriptor.Security>();
		var roles = new HashMap<UUID, Set<String>>();
		for (var state : states) {
			var security = own.apply(state);
			ownById.put(state.id, security);
			roles.put(state.id, readRoles(security));
		}
		// computed states are narrowed in declaration order until stable
		var computed = new ArrayList<TagState>();
		for (var state : states) {
			if (!reads.apply(state).isEmpty()) {
				computed.add(state);
			}
		}
		// States missing from order sort after all ordered ones.
		computed.sort(Comparator.comparing(s -> order.getOrDefault(s.id, Integer.MAX_VALUE)));
		narrow(computed, roles, reads);
		var out = new HashMap<UUID, SignalDescriptor.Security>();
		for (var state : states) {
			var security = ownById.get(state.id);
			var read = roles.get(state.id);
			out.put(state.id, read.equals(readRoles(security)) ? security : withRead(security, read));
		}
		return out;
	}

	private static void narrow(List<TagState> computed, Map<UUID, Set<String>> roles,
			Function<TagState, Collection<TagState>> reads) {
		var changed = true;
		// Stops after a pass with no change, or after computed.size() + 1 passes in any case, so a
		// read cycle cannot run forever.
		for (var pass = 0; changed && pass <= computed.size(); pass++) {
			changed = false;
			for (var state : computed) {
				var current = roles.get(state.id);
				var next = current;
				for (var input : reads.apply(state)) {
					// Null inputs and inputs outside the given states are skipped.
					var other = input == null ? null : roles.get(input.id);
					if (other != null) {
						next = stricter(next, other);
					}
				}
				if (!next.equals(current)) {
					roles.put(state.id, next);
					changed = true;
				}
			}
		}
	}

	/**
	 * An empty set means unprotected, so the other set wins; {a,b} with {b,c} gives {b}, and {a}
	 * with {c} gives {NOBODY}.
	 */
	static Set<String> stricter(Set<String> a, Set<String> b) {
		if (a.isEmpty()) {
			return b;
		}
		if (b.isEmpty()) {
			return a;
		}
		var both = new HashSet<>(a);
		both.retainAll(b);
		return both.isEmpty() ? Set.of(NOBODY) : Set.copyOf(both);
	}

	private static Set<String> readRoles(SignalDescriptor.Security security) {
		return security == null ? Set.of() : security.readRoles();
	}

	private static SignalDescriptor.Security withRead(SignalDescriptor.Security own, Set<String> read) {
		return new SignalDescriptor.Security(read, own == null ? Set.of() : own.writeRoles());
	}
}
