/*
 * Describes the scope a script caller works under: its roles, whether it may see a signal's model,
 * and the checks made before reading or writing a model or taking an admin action. NONE is the
 * unrestricted scope, whose checks all pass and whose null roles make held() false.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.Set;

/** What the caller themselves may do: the scope of its own session. */
interface Held {

    /** The caller's roles, or null when unrestricted. */
    Set<String> roles();

    /** Whether the caller may read the signal's model. */
    boolean mayRead(SignalDescriptor signal);

    /** Refuses the caller reading or writing the signal's model. */
    void check(SignalDescriptor signal, String path, boolean writing);

    /** Refuses the caller an admin action such as writing history. */
    void requireAction(String action, String sentence);

    /** Whether the caller is a held session rather than an unrestricted context. */
    default boolean held() {
        // Null roles marks the unrestricted context, so an empty set still counts as a held
        // session that has no roles.
        return roles() != null;
    }

    /** The context that holds nothing back. */
    Held NONE = new Held() {
        public Set<String> roles() {
            return null;
        }

        public boolean mayRead(SignalDescriptor signal) {
            return true;
        }

        public void check(SignalDescriptor signal, String path, boolean writing) {
            // unrestricted
        }

        public void requireAction(String action, String sentence) {
            // unrestricted
        }
    };

    /** A refusal worded for the caller. */
    static Failure refused(String sentence) {
        // The Failure is returned rather than thrown, so the caller decides where to throw it.
        return new Failure(Failure.Code.PERMISSION_DENIED, sentence);
    }
}
