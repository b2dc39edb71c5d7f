/*
 * Holds the two unchecked exceptions that unwind evaluation, plus a factory for the failure one.
 * Both call the four-argument RuntimeException constructor with suppression and stack traces
 * disabled, so throwing them costs little.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.Quality;

/** Exceptions that unwind evaluation: a missing input, and a runtime failure. */
final class EvalError {
    private EvalError() {
    }

    /** An input is missing; carries its quality. */
    static final class Missing extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Transient, so the quality is dropped if the exception is serialized.
         */
        final transient Quality quality;

        Missing(Quality quality, String message) {
            super(message, null, false, false);
            this.quality = quality;
        }
    }

    /** A runtime failure of an expression, with its message. */
    static final class Failed extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failed(String message) {
            super(message, null, false, false);
        }
    }

    /**
     * Returns rather than throws, so call sites write "throw EvalError.fail(...)".
     */
    static Failed fail(String message) {
        return new Failed(message);
    }
}
