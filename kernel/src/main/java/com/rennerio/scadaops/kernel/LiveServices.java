/*
 * Bundles the dispatcher, host principals and an optional secret store; only the secret store may
 * be null.
 */
package com.rennerio.scadaops.kernel;

import java.util.Objects;

/** Runtime services shared by the kernel; the secret store may be absent. */
record LiveServices(LiveResourceDispatcher dispatcher, SecretStore secrets, HostPrincipals principals) {
    LiveServices {
        Objects.requireNonNull(dispatcher);
        Objects.requireNonNull(principals);
    }
}
