package com.rennerio.scadaops.kernel.migration.cutover;

/// Who owns the field devices of a cutover group.
public enum AuthorityState {

    /// The reference system owns every command to these devices.
    SHADOW,

    /// Ownership is moving from the reference system to the extension.
    CUTTING_OVER,

    /// The extension is authoritative for every command to these
    /// devices.
    ACTIVE,

    /// Ownership is returning to the reference system.
    ROLLING_BACK;

    /// The authoritative-ownership predicate.
    ///
    /// @return `true` only for [#ACTIVE]
    public boolean owns() {
        return this == ACTIVE;
    }
}
