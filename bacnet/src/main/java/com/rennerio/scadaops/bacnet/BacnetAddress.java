/*
 * Turns address text such as ai:3 or device:1234/analog-value:1/present-value#8 into a validated
 * record, and turns the record back into text. The record names a BACnet object, a property, an
 * optional array index, an optional write priority and an optional device instance. The regex
 * checks the shape and the digit counts, BacnetObjects resolves type and property names to
 * numbers, and the compact constructor enforces the numeric ranges. Callers then take the wire
 * reference, the default domain kind and the canonical text from the same record.
 */
package com.rennerio.scadaops.bacnet;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed device-local address: which BACnet object property a measurement reads and writes.
 *
 * <p>This record is immutable and validated on construction. These are the exact syntax and the defaults.
 *
 * <pre>{@code
 *   [device:<instance>/]<object-type>:<instance>[/<property>][[index]][#priority]
 * }</pre>
 *
 * <ul>
 *   <li>{@code device:<instance>/} is optional.</li>
 *   <li>The property defaults to {@code present-value} when the {@code /<property>} part is omitted.</li>
 * </ul>
 */
record BacnetAddress(Integer device, BacnetValue.ObjectId object, int property,
                     Integer index, Integer priority) {

    /**
     * Group 1 is the device instance, after either the device or the dev prefix. Group 2 is the
     * object type name, 3 the instance, 4 the property name, 5 the array index and 6 the priority.
     * The digit limits keep every group within int range, so the Integer conversions in parse
     * cannot overflow. The tighter device and priority ranges are left to the constructor, so
     * device:9999999 or #17 match here and are rejected there.
     */
    private static final Pattern SYNTAX = Pattern.compile(
            "^(?:(?:device|dev):([0-9]{1,7})/)?([A-Za-z0-9-]+):([0-9]{1,7})(?:/([A-Za-z0-9-]+))?(?:\\[([0-9]{1,9})\\])?(?:#([0-9]{1,2}))?$");

    /**
     * Runs for every construction, including both parse methods, so no record exists with an
     * out-of-range device or priority. Null for either means absent and is accepted. The index and
     * property are not range-checked here.
     */
    BacnetAddress {
        if (device != null && (device < 0 || device > 4_194_302)) {
            throw new IllegalArgumentException("Device instance must be 0..4194302");
        }
        if (priority != null && (priority < 1 || priority > 16)) {
            throw new IllegalArgumentException("Priority must be 1..16");
        }
    }

    /** Parses an address. */
    static BacnetAddress parse(String input) {
        // Null and surrounding whitespace are tolerated: null becomes text the pattern cannot
        // match, so it ends in the syntax error below.
        String text = input == null ? "" : input.trim();
        Matcher m = SYNTAX.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Expected [device:<n>/]<object-type>:<instance>"
                    + "[/<property>][[index]][#priority], for example ai:3 or "
                    + "device:1234/analog-value:1/present-value#8");
        }
        Integer device = m.group(1) == null ? null : Integer.valueOf(m.group(1));
        int type = BacnetObjects.type(m.group(2));
        int instance = Integer.parseInt(m.group(3));
        final BacnetValue.ObjectId object;
        try {
            // The object id constructor does its own validation, and its IllegalArgumentException
            // is rethrown carrying only the message, so callers see the same exception type as for
            // a syntax error.
            object = new BacnetValue.ObjectId(type, instance);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // 85 is present-value
        int property = m.group(4) == null ? 85
                : BacnetObjects.property(m.group(4));
        Integer index = m.group(5) == null ? null : Integer.valueOf(m.group(5));
        Integer priority = m.group(6) == null ? null : Integer.valueOf(m.group(6));
        // Trace for ai:3: device null, type from BacnetObjects.type of ai, instance 3, property
        // 85, index and priority null.
        return new BacnetAddress(device, object, property, index, priority);
    }

    /**
     * Parses an address for the connection's device, filling in that device and rejecting an address
     * that names a different one.
     */
    static BacnetAddress parse(String input, int connectionDevice) {
        // Delegates to the one-argument parse first, so syntax and range errors are reported
        // before the device check.
        BacnetAddress parsed = parse(input);
        // parsed.device is unboxed for the comparison, so instances are compared by value.
        if (parsed.device != null && parsed.device != connectionDevice) {
            throw new IllegalArgumentException("The address names device " + parsed.device
                    + " but the connection reads device " + connectionDevice);
        }
        // The result always carries the connection's device: ai:3 parsed for connection device
        // 1234 equals device:1234/ai:3 parsed alone, while device:99/ai:3 throws above.
        return new BacnetAddress(connectionDevice, parsed.object, parsed.property,
                parsed.index, parsed.priority);
    }

    /** The canonical address text. */
    String canonical() {
        StringBuilder out = new StringBuilder();
        if (device != null) {
            out.append("device:").append(device).append('/');
        }
        out.append(BacnetObjects.typeName(object.type())).append(':').append(object.instance());
        // The property is always written out, even when the input omitted it, so ai:3 comes back
        // with the name BacnetObjects gives for 85 appended.
        out.append('/').append(BacnetObjects.propertyName(property));
        if (index != null) {
            out.append('[').append(index).append(']');
        }
        if (priority != null) {
            out.append('#').append(priority);
        }
        return out.toString();
    }

    /** The domain type this property carries. */
    TypedValue.Kind kind() {
        return BacnetObjects.defaultKind(object.type(), property, index);
    }

    /** The property reference on the wire. */
    BacnetServices.PropertyRef ref() {
        return new BacnetServices.PropertyRef(object, property, index);
    }

    /** Whether this address is its object's whole present value. */
    boolean isPresentValue() {
        // An indexed read targets one element, so it is not the whole present value even when the
        // property is 85.
        return property == 85 && index == null;
    }
}
