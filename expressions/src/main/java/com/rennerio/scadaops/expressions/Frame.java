/*
 * The mutable state of one evaluation: the context, the reference slots, the worst quality merged
 * so far with its rank (GOOD 0, UNCERTAIN 1, BAD 2), the latest source time read, and the instant
 * that stands for now throughout the evaluation.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;

import java.time.Instant;

/** Per-evaluation state shared by every node of one {@link CompiledProgram#evaluate} call. */
final class Frame {

    static final Quality GOOD = Quality.of(QualityCode.GOOD, null, null);

    private static final Quality NOT_FOUND = Quality.of(QualityCode.BAD_REFERENCE_NOT_FOUND, null, null);

    /** A probed evaluation: whether it produced a value, the value, and the quality it carried. */
    record Outcome(boolean hasValue, Object value, Quality quality) {
    }

    private final EvaluationContext context;
    private final String[] paths;
    private final Kind[] kinds;
    private Instant now;

    Quality worst = GOOD;
    int worstRank;
    Instant time;

    Frame(EvaluationContext context, String[] paths, Kind[] kinds) {
        this.context = context;
        this.paths = paths;
        this.kinds = kinds;
    }

    /** Reads the input of a slot; an input without a value unwinds as {@link EvalError.Missing}. */
    Object ref(int slot) {
        String path = paths[slot];
        Input input = context.input(path);
        if (input == null || input.value() == null || input.value().type() == Kind.MISSING) {
            Quality quality = input == null || input.quality() == null ? NOT_FOUND : input.quality();
            throw new EvalError.Missing(quality, "Input '" + path + "' has no value");
        }
        Object value = Values.load(input.value(), kinds[slot], path);
        merge(input.quality() == null ? GOOD : input.quality());
        if (input.sourceTime() != null && (time == null || input.sourceTime().isAfter(time))) {
            time = input.sourceTime();
        }
        return value;
    }

    /** Keeps the worse of the current and the given quality; on a tie the first one stays. */
    void merge(Quality quality) {
        int rank = quality.severity().ordinal();
        if (rank > worstRank) {
            worst = quality;
            worstRank = rank;
        }
    }

    /** The context's now, read once so every use within the evaluation agrees. */
    Instant now() {
        if (now == null) {
            now = context.now();
        }
        return now;
    }

    /** Evaluates {@code eval} apart: its quality is returned, not merged, and a failure or missing
     * input becomes an outcome without a value. */
    Outcome probe(Eval eval) {
        Quality saved = worst;
        int savedRank = worstRank;
        worst = GOOD;
        worstRank = 0;
        try {
            Object value = eval.eval(this);
            return new Outcome(true, value, worst);
        } catch (EvalError.Missing missing) {
            return new Outcome(false, null, missing.quality);
        } catch (EvalError.Failed failed) {
            return new Outcome(false, null, Quality.of(QualityCode.BAD_EXPRESSION_ERROR, null, null));
        } finally {
            worst = saved;
            worstRank = savedRank;
        }
    }
}
