/*
 * Combines several IdentityDirectory instances into one and tries them in list order on every
 * lookup.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.util.List;
import java.util.UUID;

// Asks each directory in configured order. The first identity found admits
// the call; a permission denial moves on to the next directory, and when all
// deny, the last denial is rethrown. Any other failure ends the search.
final class CompositeIdentityDirectory implements IdentityDirectory {

    private final List<IdentityDirectory> directories;

    CompositeIdentityDirectory(List<IdentityDirectory> directories) {
        // Requiring at least one directory ensures denied is set before the final throw.
        this.directories = List.copyOf(directories);
        if (this.directories.isEmpty()) {
            throw new IllegalArgumentException("Directory required");
        }
    }

    @Override
    public Principal require(UUID userId) {
        Failure denied = null;
        for (var directory : directories) {
            try {
                return directory.require(userId);
            } catch (Failure e) {
                if (e.code() != Failure.Code.PERMISSION_DENIED) {
                    throw e;
                }
                denied = e;
            }
        }
        // This line is reached only when every directory threw PERMISSION_DENIED, so denied is
        // never null here.
        throw denied;
    }
}
