/*
 * Keeps a local copy of one remote provider's alarms by opening an alarms.subscribe stream on the
 * provider's link and applying the snapshots and deltas it delivers. ensure registers a link state
 * callback once and then opens the stream; a CONNECTED state reopens it on the background
 * executor, and any other state closes it through down. Each opened stream gets a fresh Listener,
 * and every callback compares itself with the current listener under the lock, so events from
 * replaced streams are ignored. Watchers hear of every non-empty change outside the lock, and
 * close ends the feed for good, leaving its watchers to a feed that replaces it.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.kernel.network.PeerChannel;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/** Mirrors one remote provider's alarms over a single subscription stream on its link. */
final class AlarmFeed implements AutoCloseable {
	private static final System.Logger LOG = System.getLogger(AlarmFeed.class.getName());
	private static final Caller CALLER = Caller.system("CONSOLE");

	private final RemoteProvider provider;
	private final RemoteCalls calls;
	private final AlarmWire.Ids ids;
	private final Executor background;
	private final Object lock = new Object();
	/**
	 * Keyed by occurrence id in arrival order, and not cleared by down, so a reconnect snapshot is
	 * diffed against what watchers last saw.
	 */
	private final Map<UUID, AlarmStatus> current = new LinkedHashMap<>();
	/**
	 * Copy-on-write, so received can iterate outside the lock while watch and its returned handles
	 * add and remove entries. A feed that replaces another takes over this list, so the watchers and
	 * their handles carry over.
	 */
	private final List<RemoteAlarms.Watcher> watchers;

	private PeerChannel.Stream stream;
	/**
	 * Identity of the current subscription; null means none is open or being opened, which lets
	 * ensure start a new one.
	 */
	private Listener listener;
	/**
	 * Set by the first event of the current stream and cleared by down and close; current()
	 * returns null while it is false.
	 */
	private boolean live;
	private boolean closed;
	private AutoCloseable stateHandle;

	AlarmFeed(RemoteProvider provider, RemoteCalls calls, AlarmWire.Ids ids, Executor background,
			AlarmFeed replaced) {
		this.provider = provider;
		this.calls = calls;
		this.ids = ids;
		this.background = background;
		this.watchers = replaced == null ? new CopyOnWriteArrayList<>() : replaced.watchers;
		if (replaced != null) {
			// Also what those watchers last saw, so the first snapshot reports what went away.
			synchronized (replaced.lock) {
				current.putAll(replaced.current);
			}
		}
	}

	RemoteProvider provider() {
		return provider;
	}

	/** The last known alarms if the live stream has delivered data, else {@code null}. */
	List<AlarmStatus> current() {
		synchronized (lock) {
			return live ? List.copyOf(current.values()) : null;
		}
	}

	AutoCloseable watch(RemoteAlarms.Watcher watcher) {
		watchers.add(watcher);
		return () -> watchers.remove(watcher);
	}

	/** Opens the subscription and starts tracking the link's connection state. */
	void ensure() {
		watchState();
		Listener next;
		synchronized (lock) {
			// Claiming listener under the lock before opening stops two concurrent ensure calls
			// from both subscribing; with the link disconnected nothing opens, and the state
			// callback retries later.
			if (closed || listener != null || !calls.connected(provider.linkId())) {
				return;
			}
			next = new Listener();
			listener = next;
		}
		ObjectNode args = RemoteWire.object();
		args.set("providerIds", RemoteWire.strings(List.of(provider.remoteProviderId())));
		try {
			// The open runs outside the lock, so down or close may run meanwhile; the identity
			// check afterwards decides whether the opened stream is still wanted.
			PeerChannel.Stream opened = calls.channel(provider.linkId())
					.open("alarms.subscribe", args, CALLER, next);
			synchronized (lock) {
				if (listener == next) {
					stream = opened;
				} else {
					opened.close(); // the subscription was dropped or replaced meanwhile
				}
			}
		} catch (NetworkException ex) {
			LOG.log(System.Logger.Level.DEBUG, "Remote alarm subscription failed: " + ex.code(), ex);
			synchronized (lock) {
				// Releases the claim only if nothing replaced it, so a later ensure can try again.
				if (listener == next) {
					listener = null;
				}
			}
		}
	}

	private void watchState() {
		synchronized (lock) {
			if (stateHandle != null || closed) {
				return;
			}
		}
		// With no channel for the link, no callback is registered and the next ensure tries again.
		Optional<PeerChannel> channel = calls.find(provider.linkId());
		if (channel.isEmpty()) {
			return;
		}
		AutoCloseable handle = channel.get().onStateChange(state -> {
			if (state == PeerChannel.State.CONNECTED) {
				// ensure is handed to the executor instead of running inside the state callback.
				background.execute(this::ensure);
			} else {
				down(null);
			}
		});
		// Checked again because another thread may have registered a handle meanwhile; the loser
		// closes its duplicate.
		synchronized (lock) {
			if (stateHandle == null && !closed) {
				stateHandle = handle;
				return;
			}
		}
		closeQuietly(handle);
	}

	/** Close the stream without dropping the state the watchers last saw. */
	private void down(Listener source) {
		PeerChannel.Stream dead;
		synchronized (lock) {
			// A null source comes from the state callback and always takes effect.
			if (source != null && source != listener) {
				return; // a stale callback from a replaced stream
			}
			dead = stream;
			stream = null;
			listener = null;
			live = false;
		}
		if (dead != null) {
			closeQuietly(dead);
		}
	}

	private void received(Listener source, JsonNode payload) {
		// Changes are collected under the lock and handed to watchers after it is released, each
		// watcher getting its own immutable copies.
		List<AlarmStatus> upserts = new ArrayList<>();
		List<UUID> removed = new ArrayList<>();
		synchronized (lock) {
			if (source != listener || closed) {
				return;
			}
			if (payload.has("alarms")) { // a full snapshot
				snapshot(payload.path("alarms"), upserts, removed);
			} else { // a delta
				changed(payload, upserts, removed);
			}
			// Even an empty snapshot marks the feed live, so current() then returns an empty list
			// instead of null.
			live = true;
		}
		if (upserts.isEmpty() && removed.isEmpty()) {
			return;
		}
		for (RemoteAlarms.Watcher watcher : watchers) {
			watcher.changed(List.copyOf(upserts), List.copyOf(removed));
		}
	}

	/**
	 * Example: current holds A and B and the snapshot carries B and C; removed gets A and upserts
	 * gets B and C, so unchanged entries are re-sent too. Unreadable entries are skipped and so
	 * count as removed.
	 */
	private void snapshot(JsonNode alarms, List<AlarmStatus> upserts, List<UUID> removed) {
		Map<UUID, AlarmStatus> next = new LinkedHashMap<>();
		for (JsonNode node : alarms) {
			AlarmStatus status = AlarmWire.status(node, provider.id(), ids);
			if (status != null) {
				next.put(status.occurrenceId(), status);
			}
		}
		for (UUID occurrence : current.keySet()) {
			if (!next.containsKey(occurrence)) {
				removed.add(occurrence);
			}
		}
		upserts.addAll(next.values());
		current.clear();
		current.putAll(next);
	}

	private void changed(JsonNode payload, List<AlarmStatus> upserts, List<UUID> removed) {
		for (JsonNode node : payload.path("upserts")) {
			AlarmStatus status = AlarmWire.status(node, provider.id(), ids);
			if (status == null) {
				continue;
			}
			current.put(status.occurrenceId(), status);
			upserts.add(status);
		}
		for (JsonNode node : payload.path("removed")) {
			UUID occurrence = RemoteWire.uuid(node);
			// Unknown or unreadable ids are not reported as removed.
			if (occurrence != null && current.remove(occurrence) != null) {
				removed.add(occurrence);
			}
		}
	}

	private final class Listener implements PeerChannel.StreamListener {
		@Override
		public void event(long seq, JsonNode value) {
			received(this, value);
		}

		@Override
		public void end(NetworkException error) {
			// A normal end with a null error only closes; reopening then waits for a CONNECTED
			// state change.
			down(this);
			// A stream that ended with an error is reopened while the link is still connected.
			if (error != null && calls.connected(provider.linkId())) {
				background.execute(AlarmFeed.this::ensure);
			}
		}
	}

	@Override
	public void close() {
		PeerChannel.Stream dead;
		AutoCloseable handle;
		synchronized (lock) {
			// closed stays true, so ensure and watchState do nothing after this.
			closed = true;
			dead = stream;
			stream = null;
			listener = null;
			live = false;
			handle = stateHandle;
			stateHandle = null;
		}
		if (dead != null) {
			closeQuietly(dead);
		}
		if (handle != null) {
			closeQuietly(handle);
		}
	}

	/**
	 * Close errors are only logged at debug level, so teardown carries on.
	 */
	private static void closeQuietly(AutoCloseable closeable) {
		try {
			closeable.close();
		} catch (Exception ex) {
			LOG.log(System.Logger.Level.DEBUG, "Remote alarm stream close failed", ex);
		}
	}
}
