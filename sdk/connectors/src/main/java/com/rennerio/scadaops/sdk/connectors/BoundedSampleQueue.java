/*
 * Buffers read results in a fixed-capacity FIFO under the instance lock: offer evicts the oldest
 * entry when full and counts it, and poll drains events along with that count and the epoch.
 */
package com.rennerio.scadaops.sdk.connectors;

import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class BoundedSampleQueue implements AutoCloseable {
	private final int capacity; private final UUID epoch;
	private final ArrayDeque<ConnectorProvider.ReadResult> events=new ArrayDeque<>();
	private long dropped; private boolean closed;
	public BoundedSampleQueue(int capacity,UUID epoch){ConnectorProvider.bound(capacity,10000);this.capacity=capacity;this.epoch=Objects.requireNonNull(epoch);}
	/**
	 * After Long.MAX_VALUE losses the queue closes itself rather than let the counter overflow, so
	 * the incoming event is discarded and later calls fail.
	 */
	public synchronized void offer(ConnectorProvider.ReadResult event){requireOpen();Objects.requireNonNull(event);if(events.size()==capacity){events.removeFirst();if(dropped==Long.MAX_VALUE){close();throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,"Loss counter exhausted");}dropped++;}events.addLast(event);}
	/**
	 * The loss count resets only here, so each batch reports the drops since the previous poll;
	 * limit must lie in 1..capacity.
	 */
	public synchronized ConnectorProvider.Batch poll(int limit){requireOpen();ConnectorProvider.bound(limit,capacity);List<ConnectorProvider.ReadResult>result=new ArrayList<>();while(result.size()<limit&&!events.isEmpty())result.add(events.removeFirst());var batch=new ConnectorProvider.Batch(result,dropped,epoch);dropped=0L;return batch;}
	public synchronized int size(){return events.size();}
	private void requireOpen(){if(closed)throw new Failure(Failure.Code.UNAVAILABLE,"Subscription closed");}
	@Override public synchronized void close(){closed=true;events.clear();}
}
