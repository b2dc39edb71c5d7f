package com.rennerio.scadaops.alarmanalysis;

import java.time.Duration;

/**
 * The rule parameters of the alarm-load report. A null duration takes its default: buckets of one
 * hour, chattering within one minute, stale after one day, floods within ten minutes.
 *
 * @param bucket        the bucket width, PT1M to P1D
 * @param topN          how many bad actors are listed
 * @param chatterMin    activations within {@code chatterWindow} that make an alarm chatter
 * @param chatterWindow the chattering window
 * @param staleAfter    observed active time beyond which an occurrence is stale
 * @param floodAbove    a flood is more than this many activations within {@code floodWindow}
 * @param floodWindow   the flood window
 * @param groupDepth    path segments that group activations for flood detection; 0 groups all
 */
public record LoadParams(
        Duration bucket,
        int topN,
        int chatterMin,
        Duration chatterWindow,
        Duration staleAfter,
        int floodAbove,
        Duration floodWindow,
        int groupDepth) {

    public LoadParams {
        bucket = bucket == null ? Duration.ofHours(1) : bucket;
        chatterWindow = chatterWindow == null ? Duration.ofMinutes(1) : chatterWindow;
        staleAfter = staleAfter == null ? Duration.ofDays(1) : staleAfter;
        floodWindow = floodWindow == null ? Duration.ofMinutes(10) : floodWindow;
        if (bucket.compareTo(Duration.ofMinutes(1)) < 0 || bucket.compareTo(Duration.ofDays(1)) > 0) {
            throw new IllegalArgumentException("bucket must be from PT1M to P1D");
        }
        if (chatterWindow.toMillis() <= 0 || staleAfter.isNegative() || floodWindow.toMillis() <= 0) {
            throw new IllegalArgumentException("chatterWindow and floodWindow must be positive, staleAfter not negative");
        }
        if (topN < 1 || chatterMin < 1 || floodAbove < 0 || groupDepth < 0) {
            throw new IllegalArgumentException(
                    "topN and chatterMin must be at least 1, floodAbove and groupDepth at least 0");
        }
    }
}
