/*
 * The identity a call asserts across a link: the user it runs for, the roles it claims and the
 * source that made it (CONSOLE, FLEET, NETWORK, ...). Frames writes and reads it with the caller
 * field of call and open frames.
 */
package com.rennerio.scadaops.kernel.network;

import java.util.List;

/** Who a remote call speaks for. A system caller names no user and no roles. */
public record Caller(String user, List<String> roles, String source) {

    public Caller {
        roles = List.copyOf(roles);
    }

    /** The gateway itself, acting for the given source. */
    public static Caller system(String source) {
        return new Caller("", List.of(), source);
    }
}
