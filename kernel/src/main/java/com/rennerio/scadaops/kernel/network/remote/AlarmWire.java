/*
 * Converts between Jackson JSON nodes and the SDK alarm types exchanged with a remote peer. filter
 * and journal build request arguments, while status and event read replies into AlarmStatus and
 * AlarmEvent, translating remote alarm and signal ids through an Ids the caller supplies. matches
 * re-applies an AlarmFilter locally with the same rules for every status. The readers return null
 * instead of throwing for a malformed node, so callers can skip it and keep going.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** JSON mapping of the alarm types for the federation wire. */
final class AlarmWire {

	private AlarmWire() {
	}

	/** Encodes a filter for a remote provider, restricted to that provider's id. */
	static ObjectNode filter(AlarmFilter filter, UUID remoteProvider) {
		ObjectNode node = RemoteWire.object();
		node.set("states", RemoteWire.strings(filter.states()));
		if (filter.minPriority() != null) {
			node.put("minPriority", filter.minPriority().name());
		}
		node.put("providerId", remoteProvider.toString());
		if (filter.pathPrefix() != null) {
			node.put("path", filter.pathPrefix());
		}
		if (filter.text() != null) {
			node.put("text", filter.text());
		}
		node.put("includeShelved", filter.includeShelved());
		return node;
	}

	/** Applies the filter locally to one status. */
	static boolean matches(AlarmFilter filter, AlarmStatus status) {
		// An empty state set accepts every state.
		if (!filter.states().isEmpty() && !filter.states().contains(status.state())) {
			return false;
		}
		// Priority is compared by enum declaration order, so a later constant counts as higher.
		if (filter.minPriority() != null
				&& status.priority().ordinal() < filter.minPriority().ordinal()) {
			return false;
		}
		if (filter.pathPrefix() != null && !status.sourcePath().startsWith(filter.pathPrefix())) {
			return false;
		}
		if (!filter.includeShelved() && status.shelved()) {
			return false;
		}
		// The search is case-insensitive, both sides being lowercased with the root locale, and
		// matches anywhere in name, label or source path; the newline joins keep a match from
		// spanning two fields.
		return filter.text() == null
				|| text(status).contains(filter.text().toLowerCase(Locale.ROOT));
	}

	private static String text(AlarmStatus status) {
		String label = status.label() == null ? "" : status.label();
		return (status.name() + "\n" + label + "\n" + status.sourcePath()).toLowerCase(Locale.ROOT);
	}

	/** Reads one remote status, {@code null} (logged) when malformed. */
	static AlarmStatus status(JsonNode node, UUID provider, Ids ids) {
		try {
			// Any RuntimeException from a missing or malformed field, such as an unparseable UUID,
			// enum name or activeTime, turns the whole status into null. sourcePath and name
			// default to empty, and eventSeq below zero is clamped to 0. Shelving counts only when
			// shelved is true and shelvedUntil is present.
			String shelvedUntil = node.path("shelvedUntil").asText(null);
			JsonNode ack = node.path("ackBy");
			return new AlarmStatus(ids.alarm(node.path("alarmId").asText()),
					UUID.fromString(node.path("occurrenceId").asText()),
					UUID.fromString(node.path("definitionId").asText()),
					ids.signal(node.path("source").asText()), provider, node.path("sourcePath").asText(""),
					node.path("name").asText(""), node.path("label").asText(null),
					AlarmPriority.valueOf(node.path("priority").asText()),
					AlarmState.valueOf(node.path("state").asText()),
					Instant.parse(node.path("activeTime").asText()),
					RemoteWire.instant(node.path("clearTime")), RemoteWire.instant(node.path("ackTime")),
					RemoteWire.uuid(ack.path("id")), ack.path("label").asText(null),
					value(node.path("value")), quality(node.path("inputQuality")),
					node.path("shelved").asBoolean(false) && shelvedUntil != null,
					node.path("shelved").asBoolean(false) ? RemoteWire.instant(node.path("shelvedUntil")) : null,
					node.path("noteCount").asInt(0), Math.max(0L, node.path("eventSeq").asLong(0L)),
					node.path("displayPath").asText(null), properties(node.path("properties")));
		} catch (RuntimeException ex) {
			System.getLogger(AlarmWire.class.getName())
					.log(System.Logger.Level.DEBUG, "Remote alarm status not readable", ex);
			return null;
		}
	}

	/** Reads one remote journal event, {@code null} when malformed. */
	static AlarmEvent event(JsonNode node, Ids ids) {
		try {
			JsonNode actor = node.path("actor");
			// stateAfter, value and quality are optional here and become null when absent, unlike
			// in status, where value falls back to a typed NULL and quality is always read.
			String state = node.path("stateAfter").asText(null);
			return new AlarmEvent(Math.max(0L, node.path("seq").asLong(0L)),
					UUID.fromString(node.path("eventId").asText()),
					Instant.parse(node.path("time").asText()),
					AlarmEvent.Kind.valueOf(node.path("kind").asText()),
					ids.alarm(node.path("alarmId").asText()), RemoteWire.uuid(node.path("occurrenceId")),
					ids.signal(node.path("source").asText()), node.path("sourcePath").asText(""),
					node.path("name").asText(""), AlarmPriority.valueOf(node.path("priority").asText()),
					state == null ? null : AlarmState.valueOf(state),
					node.path("value").isObject() ? value(node.path("value")) : null,
					node.path("quality").isObject() ? quality(node.path("quality")) : null,
					RemoteWire.uuid(actor.path("id")), actor.path("label").asText(null),
					node.path("note").asText(null), RemoteWire.instant(node.path("shelvedUntil")),
					node.path("displayPath").asText(null), properties(node.path("properties")));
		} catch (RuntimeException ex) {
			System.getLogger(AlarmWire.class.getName())
					.log(System.Logger.Level.DEBUG, "Remote alarm event not readable", ex);
			return null;
		}
	}

	/**
	 * The query's filter is encoded through filter, so it carries the remote provider id; alarmIds
	 * is omitted when empty.
	 */
	static ObjectNode journal(JournalQuery query, UUID remoteProvider, Collection<String> alarmIds) {
		ObjectNode node = RemoteWire.object();
		node.put("from", query.from().toString());
		node.put("to", query.to().toString());
		node.set("filter", filter(query.filter(), remoteProvider));
		node.set("kinds", RemoteWire.strings(query.kinds()));
		if (!alarmIds.isEmpty()) {
			node.set("alarmIds", RemoteWire.strings(alarmIds));
		}
		node.put("limit", query.limit());
		node.put("ascending", query.ascending());
		return node;
	}

	/**
	 * Any non-object, including a missing node, becomes a typed NULL value rather than null.
	 */
	private static TypedValue value(JsonNode node) {
		return node != null && node.isObject() ? WireJson.parseTyped(node)
				: new TypedValue(TypedValue.Kind.NULL, null);
	}

	private static Map<String, TypedValue> properties(JsonNode node) {
		if (node == null || !node.isObject()) {
			return Map.of();
		}
		// The TreeMap sorts properties by key; a non-object node yields an empty map.
		Map<String, TypedValue> values = new TreeMap<>();
		for (Map.Entry<String, JsonNode> e : node.properties()) {
			values.put(e.getKey(), value(e.getValue()));
		}
		return values;
	}

	private static Quality quality(JsonNode node) {
		// Wraps the node under a quality key so the shared RemoteWire.quality reader can parse it.
		ObjectNode item = RemoteWire.object();
		item.set("quality", node);
		return RemoteWire.quality(item);
	}

	/** Translates remote identifiers into this peer's ids. */
	interface Ids {

		UUID alarm(String remoteAlarmId);

		UUID signal(String remoteSource);
	}
}
