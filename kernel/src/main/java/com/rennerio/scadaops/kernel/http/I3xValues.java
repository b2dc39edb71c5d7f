/*
 * Builds current VQTs for address-space elements from a map of signal values. Component values are
 * nested under a composition up to a depth limit and a count budget. The vqt method gives one
 * element's own VQT; current adds the isComposition flag and the components of the top element;
 * components recurses through children. One Budget object is passed down the whole recursion, so
 * every level draws on the same count.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A current VQT for whatever an element is, extended over its components. */
final class I3xValues
{
    /** The values still allowed. Running out marks the batch as truncated. */
    static final class Budget
    {
        private int remaining;
        boolean truncated;

        Budget(int limit)
        {
            remaining = limit;
        }

        /**
         * All or nothing: with 2 remaining, take(3) leaves 2 and marks the batch truncated, which
         * stays set from then on.
         */
        boolean take(int n)
        {
            if (remaining < n) {
                truncated = true;
                return false;
            }
            remaining -= n;
            return true;
        }

        int remaining()
        {
            return remaining;
        }
    }

    private I3xValues() {}

    /** 0 is expansion without a bound, 1 is none, and a bound is spent by descending. */
    static int next(int maxDepth)
    {
        // A depth of 0 stays 0; 3 becomes 2, then 1, and at 1 expands returns false.
        return maxDepth == 0 ? 0 : maxDepth - 1;
    }

    static boolean expands(I3xAddressSpace.Node node, int maxDepth)
    {
        return node.isComposition() && maxDepth != 1;
    }

    /** The VQT of an element. A composition's value is an object built from its
     *  members, never a stored thing. */
    static I3xWire.Vqt vqt(I3xAddressSpace.Node node, Map<UUID, I3xWire.Vqt> values, Instant now)
    {
        var signal = node.signal();
        if (signal != null) {
            var value = values.get(signal);
            // A signal with no reported value shows as Bad with no value, stamped now.
            return value == null ? new I3xWire.Vqt(null, I3xWire.BAD, now) : value;
        }
        if (!node.composite()) {
            // An element with neither a signal nor members reports GoodNoData.
            return new I3xWire.Vqt(null, I3xWire.NO_DATA, now);
        }
        var members = new LinkedHashMap<String, I3xWire.Vqt>();
        for (var tag: node.tags()) {
            var value = values.get(tag.signal());
            // Members without a reported value are left out of the composed object, not set to
            // null.
            if (value != null) {
                members.put(tag.relativePath(node), value);
            }
        }
        return I3xWire.composed(members, now);
    }

    /** The current value of an element, with its components when it expands. */
    static ObjectNode current(I3xAddressSpace.Node node, int maxDepth,
        Map<UUID, I3xWire.Vqt> values, Budget budget, Instant now)
    {
        var result = WireJson.object();
        result.put("isComposition", node.isComposition());
        result.setAll(vqt(node, values, now).json());
        // The top element spends no budget; only the children below it do.
        if (expands(node, maxDepth)) {
            result.set("components", components(node, next(maxDepth), values, budget, now));
        }
        return result;
    }

    /** Each child spends one from the budget, so the components stop where the
     *  budget stops.  */
    private static ObjectNode components(I3xAddressSpace.Node node, int maxDepth,
        Map<UUID, I3xWire.Vqt> values, Budget budget, Instant now)
    {
        var components = WireJson.object();
        for (var child: node.children) {
            // Once the budget refuses, the remaining siblings are dropped; children already added
            // stay.
            if (!budget.take(1)) {
                break;
            }
            var value = vqt(child, values, now).json();
            if (expands(child, maxDepth)) {
                value.set("components", components(child, next(maxDepth), values, budget, now));
            }
            components.set(child.elementId, value);
        }
        return components;
    }
}
