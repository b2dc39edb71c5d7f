/*
 * One page of namespace nodes with a required namespace revision; the node list is copied and
 * capped at MAX_LIMIT, which NamespaceQuery also uses as its limit bound.
 */
package com.rennerio.scadaops.sdk.models;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** One page of namespace nodes with the namespace revision. */
public record NamespacePage(List<NamespaceNode> nodes, String nextCursor,
                            UUID namespaceRevision) {
    public static final int MAX_LIMIT = 500;

    public NamespacePage {
        nodes = List.copyOf(nodes);
        if (nodes.size() > MAX_LIMIT) {
            throw new IllegalArgumentException("Page too big");
        }
        Objects.requireNonNull(namespaceRevision);
    }
}
