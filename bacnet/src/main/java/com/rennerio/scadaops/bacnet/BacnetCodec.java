/*
 * Turns decoded BACnet application values into domain TypedValues on read, and domain values into
 * BACnet values on write. decode picks a natural domain kind from each value's application tag and
 * then lets Values.convert bring it to the requested kind; several values are first joined into
 * one bracketed string. encode takes the application tag from BacnetObjects.writeTag for the
 * object type and property, falling back to the value's own kind, then range-checks and converts
 * the value for that tag. The address is consulted only for its object type and property, which
 * decide binary and status-flags handling.
 */
package com.rennerio.scadaops.bacnet;

import com.rennerio.scadaops.driver.Values;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversion between the device's values and the domain's {@link TypedValue}.
 *
 * <ul>
 *   <li>On a binary object an enumerated value is written as 1 for active and 0 for inactive.</li>
 *   <li>A bit string read as text holds flag names on the status-flags property and a plain string of
 *       bits everywhere else; the names are listed in position order. Read as any other kind it is
 *       an unsigned number.</li>
 * </ul>
 */
final class BacnetCodec {

    /** The largest unsigned 32-bit value. */
    private static final long UINT32_MAX = 0xFFFF_FFFFL;

    private BacnetCodec() {
    }

    /**
     * Converts decoded values to the requested domain type.
     *
     * <p>One value is one property value. Several values are the result of an array read, exposed as a
     * bracketed list in a string.
     */
    static TypedValue decode(BacnetAddress address, List<BacnetValue> values,
                             TypedValue.Kind kind) throws Values.ConversionException {
        // A single value goes through scalar. Any other count, including an empty list, becomes a
        // string such as [1,2] or [] before conversion to the requested kind.
        if (values.size() == 1) {
            return Values.convert(scalar(address, values.get(0), kind), kind);
        }
        return Values.convert(new TypedValue(TypedValue.Kind.STRING, list(address, values)), kind);
    }

    private static TypedValue scalar(BacnetAddress address, BacnetValue value,
                                     TypedValue.Kind kind) throws Values.ConversionException {
        // Each tag maps first to its nearest domain kind; the requested kind only changes the
        // outcome here for null and bit strings.
        return switch (value.tag()) {
            // Null
            case 0 -> {
                // A relinquished priority comes back as null. That is not the value zero: in an
                // alarming system, an unknown value that reads back as zero looks healthy.
                if (kind == TypedValue.Kind.STRING) {
                    yield new TypedValue(TypedValue.Kind.STRING, "null");
                }
                throw new Values.ConversionException("The value is NULL (relinquished)");
            }
            // Boolean
            case 1 -> new TypedValue(TypedValue.Kind.BOOLEAN, value.data());
            // Unsigned and Enumerated
            case 2, 9 -> unsigned((Long) value.data());
            // Signed
            case 3 -> signed((Long) value.data());
            // Real
            case 4 -> new TypedValue(TypedValue.Kind.FLOAT32, value.data());
            // Double
            case 5 -> new TypedValue(TypedValue.Kind.FLOAT64, value.data());
            // Bit string
            case 8 -> bits(address, (BacnetValue.BitString) value.data(), kind);
            default -> new TypedValue(TypedValue.Kind.STRING, value.toString());
        };
    }

    private static TypedValue unsigned(long value) {
        // compareUnsigned treats a long with its top bit set as a large unsigned number rather
        // than a negative one. Example: 4294967295 stays UINT32, 4294967296 becomes UINT64, and
        // the long -1 becomes UINT64 18446744073709551615.
        if (Long.compareUnsigned(value, UINT32_MAX) <= 0) {
            return new TypedValue(TypedValue.Kind.UINT32, BigInteger.valueOf(value));
        }
        return new TypedValue(TypedValue.Kind.UINT64, new BigInteger(Long.toUnsignedString(value)));
    }

    private static TypedValue signed(long value) {
        // Example: 2147483647 is INT32 and 2147483648 is INT64.
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return new TypedValue(TypedValue.Kind.INT32, BigInteger.valueOf(value));
        }
        return new TypedValue(TypedValue.Kind.INT64, BigInteger.valueOf(value));
    }

    private static TypedValue bits(BacnetAddress address, BacnetValue.BitString bits,
                                   TypedValue.Kind kind) {
        // Read as anything but text, the bits become one number from bits(), converted as unsigned
        // so a set top bit does not turn negative.
        if (kind != TypedValue.Kind.STRING) {
            return new TypedValue(TypedValue.Kind.UINT64, new BigInteger(Long.toUnsignedString(bits.bits())));
        }
        // Property 111 is status-flags.
        if (address.property() == 111) {
            return new TypedValue(kind, flagNames(bits));
        }
        StringBuilder out = new StringBuilder(bits.length());
        // Every position from 0 upward is written as 1 or 0, so a four-bit string with positions 0
        // and 2 set reads 1010.
        for (int i = 0; i < bits.length(); i++) {
            out.append(bits.get(i) ? '1' : '0');
        }
        return new TypedValue(kind, out.toString());
    }

    /** Status flags read as names, in position order, so a signal shows what the device said. */
    static String flagNames(BacnetValue.BitString bits) {
        List<String> names = new ArrayList<>();
        // Only positions covered by FLAG_NAMES are reported, and no set flag gives the empty
        // string. Example: with positions 0 and 2 set, the names at FLAG_NAMES 0 and 2 are joined
        // by a comma.
        for (int i = 0; i < BacnetObjects.FLAG_NAMES.size(); i++) {
            if (bits.get(i)) {
                names.add(BacnetObjects.FLAG_NAMES.get(i));
            }
        }
        return String.join(",", names);
    }

    private static String list(BacnetAddress address, List<BacnetValue> values) {
        List<String> parts = new ArrayList<>(values.size());
        for (BacnetValue v : values) {
            // Inside an array, status-flags bit strings are named as in flagNames, and every other
            // element uses its own toString.
            if (v.tag() == 8
                    && address.property() == 111) {
                parts.add(flagNames((BacnetValue.BitString) v.data()));
            } else {
                parts.add(v.toString());
            }
        }
        return "[" + String.join(",", parts) + "]";
    }

    /**
     * Encodes a domain value for a write at the device-local address.
     *
     * <p>A relinquish is {@link TypedValue.Kind#NULL}, which asks the device to hand the priority back
     * rather than holding a command on it.
     */
    static BacnetValue encode(BacnetAddress address, TypedValue value) throws Values.ConversionException {
        // Checked before the property lookup, so a relinquish is accepted for any address,
        // whatever its write tag.
        if (value.type() == TypedValue.Kind.NULL) {
            return BacnetValue.NULL;
        }
        int tag = BacnetObjects.writeTag(address.object().type(), address.property());
        // A negative tag means writeTag fixes no type for this property.
        if (tag < 0) {
            // No fixed type for this property: take the application tag from the value.
            tag = switch (value.type()) {
                case BOOLEAN -> 1;
                case UINT8, UINT16, UINT32, UINT64 -> 2;
                // A signed kind holding a non-negative number is written as unsigned: INT16 5
                // becomes tag 2, and INT16 -5 becomes tag 3.
                case INT8, INT16, INT32, INT64 ->
                        Values.integral(value).signum() >= 0 ? 2 : 3;
                // These are written as a real after conversion to FLOAT32, so any precision beyond
                // a float is lost.
                case FLOAT32, FLOAT64, DECIMAL -> 4;
                case STRING -> 7;
                default -> throw new Values.ConversionException("Cannot write a " + value.type());
            };
        }
        // Only tags 1, 2, 3, 4, 7 and 9 can be encoded; any other tag from writeTag throws.
        return switch (tag) {
            case 1 ->
                    BacnetValue.bool((Boolean) Values.convert(value, TypedValue.Kind.BOOLEAN).data());
            case 2 -> BacnetValue.unsigned(unsignedValue(value));
            case 9 -> BacnetValue.enumerated(enumerated(address, value));
            case 4 -> BacnetValue.real((Float) Values.convert(value, TypedValue.Kind.FLOAT32).data());
            case 3 ->
                    new BacnetValue(3, Values.fit(Values.integral(value), TypedValue.Kind.INT64).longValue());
            case 7 -> BacnetValue.text(Values.text(value));
            default -> throw new Values.ConversionException("Cannot write a " + value.type());
        };
    }

    /** On a binary object active is 1 on the wire and inactive is 0; other objects take the number. */
    private static long enumerated(BacnetAddress address, TypedValue value) throws Values.ConversionException {
        // Binary objects take the value as a boolean, so true, or anything Values.convert turns
        // into true, is written as 1.
        if (BacnetObjects.isBinary(address.object().type())) {
            boolean active = (Boolean) Values.convert(value, TypedValue.Kind.BOOLEAN).data();
            return active ? 1L : 0L;
        }
        // Other objects need a number in 0..4294967295.
        return unsignedValue(value);
    }

    private static long unsignedValue(TypedValue value) throws Values.ConversionException {
        BigInteger n = Values.integral(value);
        // Example: -1 and 4294967296 are rejected, while 4294967295 is accepted and fits a long
        // unchanged.
        if (n.signum() < 0 || n.compareTo(BigInteger.valueOf(UINT32_MAX)) > 0) {
            throw new Values.ConversionException("Value out of range for an unsigned BACnet value");
        }
        return n.longValue();
    }
}
