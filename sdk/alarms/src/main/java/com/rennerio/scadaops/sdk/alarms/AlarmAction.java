/*
 * Groups three immutable value records for operator actions on alarms, inside a holder class that
 * cannot be instantiated. Context carries an optional actor label and note, each limited in
 * length. Ack names one alarm occurrence by two required ids. Result reports the outcome of an
 * action, and its constructor checks that the success flag and the error code agree.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Failure;

import java.util.Objects;
import java.util.UUID;

public final class AlarmAction {
    private AlarmAction() {
    }

    public record Context(String actorLabel, String note) {
        public Context {
            if (actorLabel != null && actorLabel.length() > 256) {
                throw new IllegalArgumentException("Actor label too long");
            }
            if (note != null && note.length() > 4096) {
                throw new IllegalArgumentException("Note too long");
            }
        }
    }

    public record Ack(UUID alarmId, UUID occurrenceId) {
        public Ack {
            Objects.requireNonNull(alarmId);
            Objects.requireNonNull(occurrenceId);
        }
    }

    public record Result(UUID alarmId, UUID occurrenceId, boolean ok, Failure.Code error, String message) {
        public Result {
            Objects.requireNonNull(alarmId);
            // Success and error code must agree: ok=true needs a null error, and ok=false needs a
            // non-null one, so ok=false with error=null throws. The occurrence id and message may
            // be null.
            if (ok != (error == null)) {
                throw new IllegalArgumentException("Result error mismatch");
            }
            if (message != null && message.length() > 512) {
                throw new IllegalArgumentException("Message too long");
            }
        }
    }
}
