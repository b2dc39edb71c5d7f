/*
 * Buffers call records in arrival order up to CAPACITY, dropping the oldest when full and counting
 * each drop, until drain hands them out in batches. Every method synchronises on the instance, so
 * adds from answering threads never interleave with a drain.
 */
package com.rennerio.scadaops.ai;

import com.rennerio.scadaops.sdk.ai.AiCallLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * What a daemon has answered since the runtime last looked, held until it is drained.
 *
 * <p>Capacity and count are both owned here, under one lock: the ring buffer bounds memory, and the
 * drop counter is what makes shedding visible instead of silent.
 */
final class CallLog {

    /** The most calls held before the oldest is shed. */
    static final int CAPACITY = 10_000;

    private final ArrayDeque<AiCallLog.Call> calls = new ArrayDeque<>();
    /**
     * This counts the calls shed since the last drain and is reset only by drain.
     */
    private long dropped;

    synchronized void add(AiCallLog.Call call) {
        // With 10,000 calls held, each further add evicts the oldest call and increases dropped by
        // one.
        if (calls.size() >= CAPACITY) {
            calls.pollFirst();
            dropped++;
        }
        calls.addLast(call);
    }

    synchronized AiCallLog.Drained drain(int limit) {
        List<AiCallLog.Call> out = new ArrayList<>();
        // A limit of zero or less returns an empty list, but it still reports and resets the drop
        // count.
        while (out.size() < limit && !calls.isEmpty()) {
            out.add(calls.pollFirst());
        }
        long lost = dropped;
        dropped = 0;
        return new AiCallLog.Drained(out, lost);
    }

    synchronized int size() {
        return calls.size();
    }
}
