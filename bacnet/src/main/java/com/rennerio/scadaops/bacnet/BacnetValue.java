/*
 * Holds one decoded or to-be-encoded BACnet value as an application tag number paired with a boxed
 * payload whose type depends on that tag. The nested records give fixed shapes to object
 * identifiers, bit strings, dates and times, and their constructors keep fields inside the ranges
 * BacnetTags packs them into. The factory methods box payloads as the types BacnetTags.content
 * casts to. The equals, hashCode and toString overrides handle byte-array and unsigned payloads.
 */
package com.rennerio.scadaops.bacnet;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * A BACnet value as a tagged record: the meaning of {@code data} depends on
 * {@code tag}, one of the {@link BacnetTags} application tag numbers. Real and
 * Double carry Java floats/doubles; Unsigned, Signed and Enumerated carry
 * Long; Boolean carries Boolean; Character String carries String; everything
 * else carries one of the dedicated records below (or raw bytes / null).
 */
record BacnetValue(int tag, Object data) {

    /** Pseudo tag for a constructed value (e.g. weeklySchedule) we skip rather than decode. */
    static final int CONSTRUCTED = -1;

    /** A BACnetObjectIdentifier (type + instance). */
    record ObjectId(int type, int instance) {

        /** Largest instance number representable in twenty-two bits. */
        static final int MAX_INSTANCE = (1 << 22) - 1;

        /**
         * The limits match the 10-bit type and 22-bit instance fields of the packed identifier. A
         * wider type would shift past bit 31 and corrupt the packing, and a wider instance would
         * spill into the type bits.
         */
        ObjectId {
            if (type < 0 || type > 1023) {
                throw new IllegalArgumentException("Object type must be 0..1023");
            }
            if (instance < 0 || instance > MAX_INSTANCE) {
                throw new IllegalArgumentException("Object instance must be 0..4194303");
            }
        }

        @Override
        public String toString() {
            return BacnetObjects.typeName(type) + ":" + instance;
        }
    }

    /** BACnetBitString: bit {@code i} (0 = leftmost) is bit {@code i} of {@code bits}. */
    record BitString(int length, long bits) {

        BitString {
            if (length < 0 || length > 64) {
                throw new IllegalArgumentException("Bit string length 0..64");
            }
        }

        /**
         * Indexes at or beyond the length always read false, even if stray mask bits are set.
         */
        boolean get(int i) {
            return i < length && (bits & (1L << i)) != 0;
        }
    }

    /** BACnetDate: {@code year} is the real year or {@link #UNSPECIFIED}; 0xFF days are wildcards. */
    record Date(int year, int month, int day, int dayOfWeek) {

        static final int UNSPECIFIED = -1;

        /**
         * The year prints as "*" when unspecified, and month and day print as "*" when they hold
         * 0xFF. The day of week is not printed.
         */
        @Override
        public String toString() {
            return String.format(java.util.Locale.ROOT, "%s-%s-%s",
                    year == UNSPECIFIED ? "*" : Integer.valueOf(year),
                    field(month), field(day));
        }
    }

    /** BACnetTime: 0xFF fields are wildcards. */
    record Time(int hour, int minute, int second, int hundredths) {

        @Override
        public String toString() {
            return String.format(java.util.Locale.ROOT, "%s:%s:%s.%s",
                    field(hour), field(minute), field(second), field(hundredths));
        }
    }

    /**
     * The value 0xFF prints as "*", and any other value prints zero-padded to two digits, so 7
     * becomes "07".
     */
    private static String field(int value) {
        return value == 0xFF ? "*" : String.format(java.util.Locale.ROOT, "%02d", value);
    }

    static final BacnetValue NULL = new BacnetValue(BacnetTags.NULL, null);

    static BacnetValue real(float v) {
        return new BacnetValue(BacnetTags.REAL, v);
    }

    /**
     * The payload is boxed as Long, the type that BacnetTags.content casts to for unsigned values.
     * An Integer payload would fail there.
     */
    static BacnetValue unsigned(long v) {
        return new BacnetValue(BacnetTags.UNSIGNED, v);
    }

    static BacnetValue enumerated(long v) {
        return new BacnetValue(BacnetTags.ENUMERATED, v);
    }

    static BacnetValue bool(boolean v) {
        return new BacnetValue(BacnetTags.BOOLEAN, v);
    }

    static BacnetValue text(String v) {
        return new BacnetValue(BacnetTags.CHARACTER_STRING, v);
    }

    @Override
    public boolean equals(Object o) {
        // Records compare arrays by reference, so octet-string payloads are compared by content
        // here and hashed the same way below to keep equals and hashCode consistent.
        if (!(o instanceof BacnetValue that) || tag != that.tag) {
            return false;
        }
        if (data instanceof byte[] mine && that.data instanceof byte[] theirs) {
            return Arrays.equals(mine, theirs);
        }
        return Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return data instanceof byte[] bytes ? 31 * tag + Arrays.hashCode(bytes) : Objects.hash(tag, data);
    }

    @Override
    public String toString() {
        return switch (tag) {
            case BacnetTags.NULL -> "null";
            case BacnetTags.OCTET_STRING -> HexFormat.of().formatHex((byte[]) data);
            case CONSTRUCTED -> "{...}";
            // Unsigned printing keeps 8-octet values at or above 2^63 positive rather than showing
            // them as negative longs.
            case BacnetTags.UNSIGNED, BacnetTags.ENUMERATED -> Long.toUnsignedString((long) data);
            default -> String.valueOf(data);
        };
    }
}
