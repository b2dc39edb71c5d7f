/*
 * Holds the mutable per-tag record the runtime works on. def and path are the committed values and
 * next and nextPath the staged ones. The remaining fields hold what was derived from the
 * definition, the live value and quality, the status counters and the filter's memory between
 * evaluations. Only id is final, and the class does no locking of its own.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.expressions.Program;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * One tag: the committed definition and path, the staged ones, the resolved runtime state and the
 * status counters.
 */
final class TagState {
    final UUID id;
    TagDef def;
    TagDef next;
    String path;
    String nextPath;
    /** The device signal this tag is bound to, or {@code null}. */
    SignalProvider.SignalId bound;
    boolean fresh;
    TypedValue.Kind type;
    String sourceKey;
    String conflict;
    TypedValue value;
    Quality quality;
    Instant sourceTime;
    Instant updatedAt;
    String compiledText;
    String compiledFolder;
    TypedValue.Kind compiledType;
    Program program;
    /** The types of the compiled program's references. */
    List<TypedValue.Kind> referenceTypes = List.of();
    List<String> referenceKeys = List.of();
    QualityCode compileCode;
    String compileError;
    List<TagState> inputs = List.of();
    boolean cyclic;
    DeviceKey device;
    /** The member information this tag refers to, or absent. */
    TagRuntime.MemberInfo member;
    Program writeProgram;
    Conditions.State condition;
    QueryTags.Params params;
    Duration rate;
    /**
     * A new tag starts in the IDLE rate state.
     */
    RateState rateState = RateState.IDLE;
    boolean queryRunning;
    long updates;
    long evaluations;
    long lastEvaluationNanos;
    String lastError;
    Instant lastErrorAt;
    /** Filtered value, retained across evaluations. */
    BigDecimal filtered;
    /** Last raw value seen by the filter. */
    TypedValue filterRaw;
    /** Last source quality seen by the filter. */
    Quality filterQuality;

    TagState(UUID id) {
        this.id = id;
    }

    /** The first input, or null when there is none. */
    TagState target() {
        // Only the first input is the target; any later inputs are not considered here.
        return inputs.isEmpty() ? null : inputs.get(0);
    }

    /** Identifies one device sampling: connection, rate and address. */
    record DeviceKey(UUID connectionId, Duration rate, ConnectorProvider.Address address) {
    }

    enum RateState {
        FAST,
        SLOW,
        ONE_SHOT,
        EVENT,
        IDLE
    }

    /**
     * Only the latest error is kept; each call replaces both the text and its time.
     */
    void error(String text, Instant at) {
        lastError = text;
        lastErrorAt = at;
    }
}
