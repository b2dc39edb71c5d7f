/*
 * Declares the read service that returns one connection's current health report as display-ready
 * key-value pairs, selected by resource id.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.Invocation;

import java.util.Map;
import java.util.UUID;

/**
 * Generic read of the live health of a connection, registered as {@code {moduleId}/connection-status}.
 *
 * Keys are words ready to show: {@code health} is CONNECTED, DEGRADED or DISCONNECTED, {@code since} is
 * when that health was entered, and the optional {@code message} explains a disabled connection, a
 * DISCONNECTED (not connected yet, or why the connect fails) or a DEGRADED (how many points fail, the
 * first one) — present only when there is something to tell.
 */
public interface ConnectionStatusAccess {

    /**
     * DeviceIdentityAccess.register serves this through a lambda that ignores the invocation and
     * asks the connector by resource id.
     */
    Map<String, String> connectionStatus(Invocation invocation, UUID resourceId);
}
