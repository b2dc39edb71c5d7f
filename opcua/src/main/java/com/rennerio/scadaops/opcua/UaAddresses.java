/*
 * Turns user-entered node addresses into Milo node IDs and into stable text forms. parse accepts
 * plain NodeId syntax, or expanded syntax starting with nsu= or svr=. resolve maps an address onto
 * a server's namespace indices. normalize uses durable to produce text that names the namespace
 * URI instead of a server-specific index.
 */
package com.rennerio.scadaops.opcua;

import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/** Parsing and normalizing OPC UA node addresses. */
final class UaAddresses {

    private UaAddresses() {
    }

    static ExpandedNodeId parse(String address) {
        // The length check runs on the untrimmed text, and anything over 4096 characters is
        // refused.
        if (address == null || address.isBlank() || address.length() > 4096)
            throw new IllegalArgumentException("Node ID required");
        String text = address.trim();
        try {
            // Only the expanded syntax can carry a namespace URI or a server index. A non-zero
            // server index refers to another server and is refused.
            if (text.startsWith("nsu=") || text.startsWith("svr=")) {
                var parsed = ExpandedNodeId.parse(text);
                if (parsed.getServerIndex().intValue() != 0)
                    throw new IllegalArgumentException("Remote server references are not supported");
                return parsed;
            }
            return NodeId.parse(text).expanded();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Malformed node ID");
        }
    }

    static Optional<NodeId> resolve(String address, NamespaceTable namespaces) {
        // Empty when the address names a namespace URI that the table lacks.
        return parse(address).toNodeId(namespaces);
    }

    /** ns=0 has standard OPC UA meaning and needs no server table. */
    static Optional<String> durable(NodeId node, NamespaceTable namespaces) {
        // An ns=0 ID is written as is, for example i=85.
        if (node.getNamespaceIndex().intValue() == 0) return Optional.of(node.toParseableString());
        String uri = namespaces.get(node.getNamespaceIndex());
        if (uri == null || uri.isEmpty()) return Optional.empty();
        // A non-zero index is written with its namespace URI, so the text does not depend on how a
        // server numbers its namespaces. An index with no URI in the table gives empty.
        return Optional.of(node.expanded(namespaces).toParseableString());
    }

    static Optional<String> normalize(String address, NamespaceTable namespaces) {
        var parsed = parse(address);
        // A null table is replaced by a fresh NamespaceTable that holds no server-specific
        // namespaces.
        var table = namespaces == null ? new NamespaceTable() : namespaces;
        var resolved = parsed.toNodeId(table);
        // Without a table, ns=2;s=x resolves but its index has no URI, so the result is empty. By
        // contrast, nsu=urn:x;s=y fails to resolve and is kept in its absolute form.
        if (resolved.isPresent()) {
            var durable = durable(resolved.get(), table);
            if (durable.isPresent()) return durable;
        }
        // An absolute ID keeps its namespace URI; a bare non-zero index has none.
        return parsed.isAbsolute() ? Optional.of(parsed.toParseableString()) : Optional.empty();
    }
}
