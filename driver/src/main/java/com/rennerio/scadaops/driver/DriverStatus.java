package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

/**
 * The driver-neutral shape of a transaction outcome and the uniform
 * derivations over it: success, the normalized read and write qualities, the
 * write confirmation, a diagnostic and a machine-readable status.
 */
public interface DriverStatus {

    /** The transaction completed with a successful protocol result. */
    boolean ok();

    /** The normalized quality a read of this outcome reports. */
    QualityCode readQuality();

    /** The normalized quality a write of this outcome reports. */
    QualityCode writeQuality();

    /**
     * The confirmation a write reports against this outcome.
     */
    ConnectorProvider.WriteStatus writeStatus();

    /** The transport's own words for the outcome. */
    String diagnostic();

    /** The machine-readable {@code status} vocabulary for surfaces that carry one. */
    String providerStatus();
}
