/*
 * Sits between the local alarm service and a downstream listener, merging remote alarms into what
 * the downstream sees. Each local snapshot is extended with the remote alarms matching the filter,
 * and local and remote changes share one counter, so incoming eventSeq values are ignored. Every
 * method is synchronized, keeping the counter and the forwarded calls in order.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Passes local incremental updates through and appends federated alarms to full snapshots. All events are renumbered
 * into one sequence.
 */
public final class FederatedAlarmListener implements AlarmService.Listener {

	private final AlarmService.Listener downstream;
	private final RemoteAlarms federated;
	private final AlarmFilter filter;
	/**
	 * Starts at 0, so the first forwarded event carries 1.
	 */
	private long seq;
	/**
	 * Remote changes are dropped until a snapshot has gone out, so the downstream never gets a
	 * remote delta before its first snapshot.
	 */
	private boolean snapshotted;

	/** Creates the merging listener. */
	public FederatedAlarmListener(AlarmService.Listener downstream, RemoteAlarms federated,
			AlarmFilter filter) {
		this.downstream = downstream;
		this.federated = federated;
		this.filter = filter;
	}

	/**
	 * Starts a federation-only subscription immediately by sending a snapshot without local alarms. The returned handle
	 * does nothing on close.
	 */
	public synchronized AutoCloseable remoteOnly() {
		// Going through snapshot also sets snapshotted, so remote changes flow from then on.
		snapshot(List.of(), 0L);
		return () -> {
		};
	}

	@Override
	public synchronized void snapshot(List<AlarmStatus> current, long eventSeq) {
		List<AlarmStatus> all = new ArrayList<>(current);
		all.addAll(federated.current(filter));
		snapshotted = true;
		downstream.snapshot(all, ++seq);
	}

	@Override
	public synchronized void changed(List<AlarmStatus> upserts, List<UUID> removedOccurrences, long eventSeq) {
		// Local deltas are forwarded even before any snapshot, unlike remoteChanged.
		downstream.changed(upserts, removedOccurrences, ++seq);
	}

	/** Forwards a remote change with the shared sequence once a snapshot has been sent. */
	public synchronized void remoteChanged(List<AlarmStatus> upserts, List<UUID> removed) {
		if (snapshotted) {
			downstream.changed(upserts, removed, ++seq);
		}
	}

	@Override
	public synchronized void closed(Failure.Code reason) {
		downstream.closed(reason);
	}
}
