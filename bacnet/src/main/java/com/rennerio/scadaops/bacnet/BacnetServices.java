/*
 * Builds and parses the payloads of the BACnet services this connector uses. Each encoder writes
 * the service parameters into a fresh BacnetTags.Writer in the order and under the context-tag
 * numbers the service defines, and returns the bytes. Each decoder takes a BacnetTags.Reader
 * positioned at the start of the payload and consumes the fields in the same order, so a tag read
 * out of order throws from the Reader. The records carry decoded results back to callers, and
 * PropertyRef names a property both in requests and in results.
 */
package com.rennerio.scadaops.bacnet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * APDU service payloads over {@link BacnetTags}: encoders for the
 * outgoing service parameters and decoders for the acknowledgements and
 * notifications received.
 */
final class BacnetServices {

    /**
     * Not instantiable; every member is static.
     */
    private BacnetServices() {}

    // ------------------------------------------------------------------
    // Values and references
    // ------------------------------------------------------------------

    /** A property named on the wire: object, property, optional index. */
    record PropertyRef(BacnetValue.ObjectId object, int property,
                       Integer index) {}

    /** A property's decoded values. */
    record PropertyValue(BacnetValue.ObjectId object, int property,
                         Integer index, List<BacnetValue> values) {

        /** The first element, or {@code NULL} for an empty list. */
        BacnetValue first() {
            // An empty value list yields NULL instead of an IndexOutOfBoundsException.
            return values.isEmpty() ? BacnetValue.NULL : values.get(0);
        }
    }

    /** One element of a ReadPropertyMultiple-Ack: a value or an error. */
    record RpmResult(PropertyRef ref, List<BacnetValue> values,
                     int errorClass, int errorCode) {
        /**
         * A null value list marks an error element, for which errorClass and errorCode are set;
         * successful elements carry -1 for both.
         */
        boolean ok() {
            return values != null;
        }
    }

    // ------------------------------------------------------------------
    // Who-Is / I-Am
    // ------------------------------------------------------------------

    /** Who-Is parameters; without both limits the request is unbounded. */
    static byte[] whoIs(Long low, Long high) {
        var w = new BacnetTags.Writer();
        // A range is written only when both limits are present; whoIs(100L, null) sends an empty
        // payload, so the request is unbounded.
        if (low != null && high != null) {
            w.contextUnsigned(0, low);
            w.contextUnsigned(1, high);
        }
        return w.toByteArray();
    }

    /** An I-Am as heard on the wire, plus where it came from. */
    record IAm(BacnetValue.ObjectId device, long maxApdu, long segmentation,
               long vendorId, BacnetFrames.Route route) {}

    /**
     * Reads four application-tagged values in order. The tags are checked before the casts, so a
     * malformed frame raises BacnetFormatException and not ClassCastException. The casts rely on
     * unsigned and enumerated data arriving as Long.
     */
    static IAm iAm(BacnetTags.Reader r, BacnetFrames.Route route) {
        BacnetValue device = r.value();
        BacnetValue maxApdu = r.value();
        BacnetValue segmentation = r.value();
        BacnetValue vendor = r.value();
        // Expected tags: object identifier, unsigned, enumerated, unsigned.
        if (device.tag() != 12
            || maxApdu.tag() != 2
            || segmentation.tag() != 9
            || vendor.tag() != 2) {
            throw new BacnetFormatException("Malformed I-Am");
        }
        return new IAm((BacnetValue.ObjectId) device.data(),
            (Long) maxApdu.data(), (Long) segmentation.data(),
            (Long) vendor.data(), route);
    }

    // ------------------------------------------------------------------
    // ReadProperty
    // ------------------------------------------------------------------

    static byte[] readProperty(PropertyRef ref) {
        var w = new BacnetTags.Writer();
        w.contextObjectId(0, ref.object());
        w.contextEnumerated(1, ref.property());
        // Without an index the request names the whole property; with one it names a single
        // element.
        if (ref.index() != null) w.contextUnsigned(2, ref.index());
        return w.toByteArray();
    }

    /**
     * Mirrors the request layout: object [0], property [1], optional index [2], then every value
     * up to the closing [3]. A property holding several values yields several list entries.
     */
    static PropertyValue readPropertyAck(BacnetTags.Reader r) {
        var object = r.contextObjectId(0);
        int property = (int) r.contextUnsigned(1);
        Long index = r.optionalContextUnsigned(2);
        r.expectOpening(3);
        List<BacnetValue> values = r.valuesUntilClosing(3);
        return new PropertyValue(object, property,
            index == null ? null : index.intValue(), values);
    }

    // ------------------------------------------------------------------
    // ReadPropertyMultiple
    // ------------------------------------------------------------------

    static byte[] readPropertyMultiple(List<PropertyRef> refs) {
        // Group by object, objects in order of first appearance.
        var byObject = new LinkedHashMap<BacnetValue.ObjectId,
            List<PropertyRef>>();
        // Entries are grouped by object, keeping each object's first position. For example, refs
        // (ai1, pv), (ai2, pv), (ai1, status-flags) are sent as ai1 {pv, status-flags} then ai2
        // {pv}. Callers must therefore match the ack by PropertyRef, not by position in refs.
        for (PropertyRef ref : refs) {
            byObject.computeIfAbsent(ref.object(), k -> new ArrayList<>())
                .add(ref);
        }
        var w = new BacnetTags.Writer();
        for (var e : byObject.entrySet()) {
            w.contextObjectId(0, e.getKey());
            w.opening(1);
            for (PropertyRef ref : e.getValue()) {
                // Context tags are numbered within each constructed list, so inside [1] the
                // property and index reuse tags 0 and 1.
                w.contextEnumerated(0, ref.property());
                if (ref.index() != null) w.contextUnsigned(1, ref.index());
            }
            w.closing(1);
        }
        return w.toByteArray();
    }

    /**
     * Each block is an object id [0] and a list [1]; the loop runs until the reader is exhausted,
     * so an empty payload yields an empty list.
     */
    static List<RpmResult> readPropertyMultipleAck(BacnetTags.Reader r) {
        var results = new ArrayList<RpmResult>();
        while (!r.atEnd()) {
            var object = r.contextObjectId(0);
            r.expectOpening(1);
            while (!r.nextIsClosing(1)) {
                results.add(rpmElement(r, object));
            }
            r.expectClosing(1);
        }
        return results;
    }

    private static RpmResult rpmElement(BacnetTags.Reader r,
                                        BacnetValue.ObjectId object) {
        // Inside a result list the property is [2] and the index [3]. An opening [4] then holds
        // values; anything else must be an error block [5].
        int property = (int) r.contextUnsigned(2);
        Long index = r.optionalContextUnsigned(3);
        var ref = new PropertyRef(object, property,
            index == null ? null : index.intValue());
        if (r.nextIsOpening(4)) {
            r.expectOpening(4);
            return new RpmResult(ref, r.valuesUntilClosing(4), -1, -1);
        }
        // An error: [5] error-class, error-code.
        r.expectOpening(5);
        // The class is read before the code, matching the order on the wire.
        int errorClass = enumeratedValue(r.value());
        int errorCode = enumeratedValue(r.value());
        r.expectClosing(5);
        return new RpmResult(ref, null, errorClass, errorCode);
    }

    // ------------------------------------------------------------------
    // WriteProperty
    // ------------------------------------------------------------------

    /**
     * @param priority the command priority to ask for, or {@code null}
     *     to write without one
     */
    static byte[] writeProperty(PropertyRef ref, BacnetValue value,
                                Integer priority) {
        var w = new BacnetTags.Writer();
        w.contextObjectId(0, ref.object());
        w.contextEnumerated(1, ref.property());
        if (ref.index() != null) w.contextUnsigned(2, ref.index());
        // The value is enclosed in an opening and closing [3] pair, and the optional priority [4]
        // follows after the closing tag.
        w.opening(3);
        w.value(value);
        w.closing(3);
        if (priority != null) w.contextUnsigned(4, priority);
        return w.toByteArray();
    }

    // ------------------------------------------------------------------
    // SubscribeCOV / COV notifications
    // ------------------------------------------------------------------

    /**
     * @param lifetimeSeconds {@code null} leaves out both the confirmed
     *     flag and the lifetime
     */
    static byte[] subscribeCov(long processId, BacnetValue.ObjectId object,
                               boolean confirmed, Integer lifetimeSeconds) {
        var w = new BacnetTags.Writer();
        w.contextUnsigned(0, processId);
        w.contextObjectId(1, object);
        // The confirmed flag and the lifetime are written together or not at all. With a null
        // lifetime the payload holds only the process id and the object.
        if (lifetimeSeconds != null) {
            w.contextBoolean(2, confirmed);
            w.contextUnsigned(3, lifetimeSeconds);
        }
        return w.toByteArray();
    }

    /** A COV notification as heard on the wire. */
    record CovNotification(long processId, BacnetValue.ObjectId device,
                           BacnetValue.ObjectId object,
                           long timeRemaining,
                           List<PropertyValue> values) {}

    /**
     * The fields are read in wire order, then the list [4] is read with per-entry tags that
     * restart at 0: property [0], index [1], values [2], priority [3].
     */
    static CovNotification covNotification(BacnetTags.Reader r) {
        long processId = r.contextUnsigned(0);
        var device = r.contextObjectId(1);
        var object = r.contextObjectId(2);
        long remaining = r.contextUnsigned(3);
        r.expectOpening(4);
        var values = new ArrayList<PropertyValue>();
        while (!r.nextIsClosing(4)) {
            int property = (int) r.contextUnsigned(0);
            Long index = r.optionalContextUnsigned(1);
            r.expectOpening(2);
            List<BacnetValue> value = r.valuesUntilClosing(2);
            // The priority is read and dropped, because it must still be consumed to bring the
            // reader to the next entry or to the closing [4].
            r.optionalContextUnsigned(3);   // priority: not surfaced
            // Each entry is attributed to the monitored object, not to the device that sent the
            // notification.
            values.add(new PropertyValue(object, property,
                index == null ? null : index.intValue(), value));
        }
        r.expectClosing(4);
        return new CovNotification(processId, device, object, remaining,
            values);
    }

    // ------------------------------------------------------------------
    // Shared pieces
    // ------------------------------------------------------------------

    /** The [error-class, error-code] pair of an Error payload. */
    static int[] error(BacnetTags.Reader r) {
        // Java evaluates array initializer elements left to right, so the class is read before the
        // code, matching the wire order.
        return new int[] {
            enumeratedValue(r.value()), enumeratedValue(r.value())};
    }

    private static int enumeratedValue(BacnetValue value) {
        // 9: the enumerated application tag
        if (value.tag() != 9) {
            throw new BacnetFormatException(
                "Expected an enumerated error class or code");
        }
        // Unboxes the Long and narrows it to int.
        return (int) (long) (Long) value.data();
    }
}
