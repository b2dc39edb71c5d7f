package com.rennerio.scadaops.kernel.network;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Read access to the live network runtime: the channels to peers and this
 * installation's gateway id.
 */
public interface PeerChannels {

    /** This installation's network identity. */
    UUID gatewayId();

    /** The channel for one peer, if there is one. */
    Optional<PeerChannel> channel(UUID peerId);

    /** Every channel. */
    Collection<PeerChannel> channels();
}
