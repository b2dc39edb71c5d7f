/*
 * Filters catalog descriptors down to one provider and one path subtree, then hands matching
 * snapshots and change batches to a listener on the given executor. snapshot fills the set of
 * in-scope signal ids, and changed uses that set to report a signal as gone only if the listener
 * has already received it. Deliveries are queued under the queue's monitor, and only the enqueue
 * that finds no drain running schedules one, so listener calls run one at a time in enqueue order.
 * Closing drops queued deliveries and refuses new ones.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

final class CatalogWatch implements AutoCloseable {
	private static final System.Logger LOG = System.getLogger(CatalogWatch.class.getName());
	private final UUID providerId;
	private final String prefix;
	private final ModelCatalog.Listener listener;
	private final Executor executor;
	private final Runnable onClose;
	/**
	 * Ids of signals already delivered as matching; a signal leaves this set at most once, so its
	 * removal is reported once.
	 */
	private final Set<UUID> scope = new HashSet<>();
	private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
	/**
	 * True from the enqueue that schedules a drain until that drain finds nothing left; guarded by
	 * the queue monitor.
	 */
	private boolean running;
	/**
	 * Volatile so closed() can read it without taking the queue monitor.
	 */
	private volatile boolean closed;

	CatalogWatch(UUID providerId, String prefix, ModelCatalog.Listener listener, Executor executor, Runnable onClose) {
		this.providerId = providerId;
		this.prefix = NamespaceIndex.normalize(prefix);
		this.listener = listener;
		this.executor = executor;
		this.onClose = onClose;
	}

	/**
	 * A null providerId accepts every provider. Because "/" is appended, a prefix of "plant/a"
	 * matches "plant/a" and "plant/a/b" but not "plant/ab".
	 */
	boolean matches(SignalDescriptor descriptor) {
		if (providerId != null && !providerId.equals(descriptor.providerId())) {
			return false;
		}
		if (prefix.isEmpty()) {
			return true;
		}
		var path = descriptor.path();
		return path.equals(prefix) || path.startsWith(prefix + "/");
	}

	void snapshot(Collection<SignalDescriptor> all, long revision) {
		var selected = new ArrayList<SignalDescriptor>();
		for (var descriptor : all) {
			if (matches(descriptor)) {
				selected.add(descriptor);
				scope.add(descriptor.signalId());
			}
		}
		// Sorted by path and copied, so the listener sees a stable order and a list that later
		// changes here cannot touch, even though it runs later on the executor.
		selected.sort(Comparator.comparing(SignalDescriptor::path));
		var frozen = List.copyOf(selected);
		enqueue(() -> listener.snapshot(frozen, revision));
	}

	void changed(List<SignalDescriptor> upserts, List<UUID> removed, long revision) {
		var up = new ArrayList<SignalDescriptor>();
		var gone = new ArrayList<UUID>();
		for (var descriptor : upserts) {
			if (matches(descriptor)) {
				up.add(descriptor);
				scope.add(descriptor.signalId());
			} else if (scope.remove(descriptor.signalId())) {
				gone.add(descriptor.signalId());
			}
		}
		for (var id : removed) {
			if (scope.remove(id)) {
				gone.add(id);
			}
		}
		// A batch that touches nothing in scope produces no listener call.
		if (up.isEmpty() && gone.isEmpty()) {
			return;
		}
		up.sort(Comparator.comparing(SignalDescriptor::path));
		var frozenUp = List.copyOf(up);
		var frozenGone = List.copyOf(gone);
		enqueue(() -> listener.changed(frozenUp, frozenGone, revision));
	}

	private void enqueue(Runnable delivery) {
		synchronized (queue) {
			if (closed) {
				return;
			}
			queue.add(delivery);
			if (running) {
				return;
			}
			running = true;
		}
		// Submitted outside the monitor, so the monitor is not held while the executor accepts or
		// runs the task.
		executor.execute(this::drain);
	}

	private void drain() {
		while (true) {
			Runnable next;
			synchronized (queue) {
				// Each delivery is taken under the monitor but run outside it, so enqueue is not
				// blocked while the listener works.
				next = closed ? null : queue.poll();
				if (next == null) {
					running = false;
					// Clearing here drops deliveries still queued when close happened; resetting
					// running lets the next enqueue schedule a fresh drain.
					queue.clear();
					return;
				}
			}
			try {
				next.run();
			} catch (RuntimeException ex) {
				// A failing listener call is logged and skipped, and later deliveries still run.
				LOG.log(System.Logger.Level.WARNING, "Model catalog listener failed", ex);
			}
		}
	}

	boolean closed() {
		return closed;
	}

	@Override
	public void close() {
		synchronized (queue) {
			if (closed) {
				return;
			}
			closed = true;
		}
		// The closed check makes close idempotent, so onClose runs at most once, outside the
		// monitor.
		onClose.run();
	}
}
