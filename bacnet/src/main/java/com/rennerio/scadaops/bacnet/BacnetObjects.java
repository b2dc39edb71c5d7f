/*
 * Translates between the object-type and property names that users write and the integer codes on
 * the wire, in both directions. Lookups ignore case and accept shorthands. When a name is unknown,
 * a lookup falls back to a bounded decimal number. The class also groups object types into analog,
 * binary and multi-state points, and it chooses two things when an address or a JSON value does
 * not say: the value kind a property decodes into, and the application tag a write must carry. The
 * name helpers at the end turn error, reject and abort codes into text and fall back to the
 * decimal string. The four registries are filled only by the static initializer and are only read
 * afterwards.
 */
package com.rennerio.scadaops.bacnet;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * BACnet object-type and property registries: the names users write and
 * the codes on the wire, the value kinds a property decodes into when
 * the address does not say, and the tag a write property needs when a
 * bare JSON value arrives.
 */
final class BacnetObjects {

    /**
     * Not instantiable; every member is static.
     */
    private BacnetObjects() {}

    // --- object types ---

    static final int ANALOG_INPUT = 0;
    static final int ANALOG_OUTPUT = 1;
    static final int ANALOG_VALUE = 2;
    static final int BINARY_INPUT = 3;
    static final int BINARY_OUTPUT = 4;
    static final int BINARY_VALUE = 5;
    static final int DEVICE = 8;
    static final int MULTI_STATE_INPUT = 13;
    static final int MULTI_STATE_OUTPUT = 14;
    static final int MULTI_STATE_VALUE = 19;

    // --- properties ---

    static final int APPLICATION_SOFTWARE_VERSION = 12;
    static final int DESCRIPTION = 28;
    static final int EVENT_STATE = 36;
    static final int FIRMWARE_REVISION = 44;
    static final int MODEL_NAME = 70;
    static final int NUMBER_OF_STATES = 74;
    static final int OBJECT_IDENTIFIER = 75;
    static final int OBJECT_LIST = 76;
    static final int OBJECT_NAME = 77;
    static final int OBJECT_TYPE = 79;
    static final int OUT_OF_SERVICE = 81;
    static final int PRESENT_VALUE = 85;
    static final int PRIORITY_ARRAY = 87;
    static final int RELIABILITY = 103;
    static final int RELINQUISH_DEFAULT = 104;
    static final int STATUS_FLAGS = 111;
    static final int UNITS = 117;
    static final int VENDOR_IDENTIFIER = 120;
    static final int VENDOR_NAME = 121;

    /** The four status-flag bits, in bit order. */
    static final int FLAG_IN_ALARM = 0;
    static final int FLAG_FAULT = 1;
    static final int FLAG_OVERRIDDEN = 2;
    static final int FLAG_OUT_OF_SERVICE = 3;

    /**
     * Indexed by the FLAG_* constants, so FLAG_NAMES.get(FLAG_OVERRIDDEN) is "overridden".
     * Reordering either the list or the constants breaks the pairing.
     */
    static final List<String> FLAG_NAMES =
        List.of("in-alarm", "fault", "overridden", "out-of-service");

    // --- error classes ---

    static final int CLASS_DEVICE = 0;
    static final int CLASS_OBJECT = 1;
    static final int CLASS_PROPERTY = 2;
    static final int CLASS_RESOURCES = 3;
    static final int CLASS_SECURITY = 4;
    static final int CLASS_SERVICES = 5;

    // --- error codes ---

    static final int CODE_INVALID_DATA_TYPE = 9;
    static final int CODE_SERVICE_REQUEST_DENIED = 29;
    static final int CODE_UNKNOWN_OBJECT = 31;
    static final int CODE_UNKNOWN_PROPERTY = 32;
    static final int CODE_VALUE_OUT_OF_RANGE = 37;
    static final int CODE_WRITE_ACCESS_DENIED = 40;
    static final int CODE_INVALID_ARRAY_INDEX = 42;
    static final int CODE_OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED = 45;
    static final int CODE_PROPERTY_IS_NOT_AN_ARRAY = 50;

    /** Reject reason and abort reason codes used on the wire. */
    static final int REJECT_UNRECOGNIZED_SERVICE = 9;

    static final int ABORT_SEGMENTATION_NOT_SUPPORTED = 4;

    /**
     * These maps must be declared above the static block, because static initializers run in
     * textual order and an earlier block would call put on null maps. TYPES and PROPERTIES map
     * full names and shorthands to codes, while TYPE_NAMES and PROPERTY_NAMES map codes back to
     * full names only. All forward keys are lower case to match the lower-casing done at lookup.
     */
    private static final Map<String, Integer> TYPES = new LinkedHashMap<>();
    private static final Map<String, Integer> PROPERTIES = new LinkedHashMap<>();
    private static final Map<Integer, String> TYPE_NAMES = new LinkedHashMap<>();
    private static final Map<Integer, String> PROPERTY_NAMES = new LinkedHashMap<>();

    static {
        // Each call adds two forward keys and one reverse entry: "analog-input" and "ai" both map
        // to 0, and 0 maps back to "analog-input".
        type("analog-input", "ai", ANALOG_INPUT);
        type("analog-output", "ao", ANALOG_OUTPUT);
        type("analog-value", "av", ANALOG_VALUE);
        type("binary-input", "bi", BINARY_INPUT);
        type("binary-output", "bo", BINARY_OUTPUT);
        type("binary-value", "bv", BINARY_VALUE);
        type("device", "dev", DEVICE);
        type("multi-state-input", "msi", MULTI_STATE_INPUT);
        type("multi-state-output", "mso", MULTI_STATE_OUTPUT);
        type("multi-state-value", "msv", MULTI_STATE_VALUE);
        property("present-value", "pv", PRESENT_VALUE);
        // Properties without a shorthand pass null, which property(...) skips, so no null key
        // enters PROPERTIES.
        property("status-flags", null, STATUS_FLAGS);
        property("reliability", null, RELIABILITY);
        property("out-of-service", null, OUT_OF_SERVICE);
        property("units", null, UNITS);
        property("priority-array", null, PRIORITY_ARRAY);
        property("relinquish-default", null, RELINQUISH_DEFAULT);
        property("object-name", null, OBJECT_NAME);
        property("description", null, DESCRIPTION);
        property("event-state", null, EVENT_STATE);
        property("number-of-states", null, NUMBER_OF_STATES);
        property("object-list", null, OBJECT_LIST);
        property("object-identifier", null, OBJECT_IDENTIFIER);
        property("object-type", null, OBJECT_TYPE);
        property("vendor-name", null, VENDOR_NAME);
        property("vendor-identifier", null, VENDOR_IDENTIFIER);
        property("model-name", null, MODEL_NAME);
        property("firmware-revision", null, FIRMWARE_REVISION);
        property("application-software-version", null,
            APPLICATION_SOFTWARE_VERSION);
    }

    private static void type(String name, String shorthand, int code) {
        TYPES.put(name, code);
        TYPES.put(shorthand, code);
        TYPE_NAMES.put(code, name);
    }

    /**
     * The reverse entry is keyed by code. Registering a second name for an existing code would
     * replace the name that propertyName returns.
     */
    private static void property(String name, String shorthand, int code) {
        PROPERTIES.put(name, code);
        PROPERTY_NAMES.put(code, name);
        if (shorthand != null) PROPERTIES.put(shorthand, code);
    }

    /** An object type by name or shorthand; raw numbers are tolerated. */
    static int type(String text) {
        // The text must be non-null, or toLowerCase throws. "AI" and "Analog-Input" both give 0.
        // Anything unmatched goes to number(), so "5" gives 5 and "1024" fails the limit of 1023.
        Integer code = TYPES.get(text.toLowerCase(Locale.ROOT));
        if (code != null) return code;
        return number(text, 1023, "object type");
    }

    /** A property by name or shorthand; raw numbers are tolerated. */
    static int property(String text) {
        Integer code = PROPERTIES.get(text.toLowerCase(Locale.ROOT));
        if (code != null) return code;
        // Numbers go up to 4194303 here. For example, "85" is not a key, so it reaches number()
        // and returns 85, the same code as "present-value".
        return number(text, 4194303, "property");
    }

    private static int number(String text, int max, String what) {
        // The pattern admits one to seven decimal digits only, so there is no sign, space or hex,
        // and the largest accepted text, 9999999, still fits an int for parseInt. A malformed
        // number gets the same "Unknown" message as an unknown name; a well-formed number above
        // max gets "out of range".
        if (!text.matches("[0-9]{1,7}")) {
            throw new IllegalArgumentException("Unknown " + what + " '"
                + text + "'");
        }
        int value = Integer.parseInt(text);
        if (value > max) {
            throw new IllegalArgumentException(what
                + " out of range: " + text);
        }
        return value;
    }

    /** The name of an object type, or its number when the type is unknown. */
    static String typeName(int type) {
        // The reverse map holds full names only, so typeName(0) is "analog-input" and never "ai",
        // and an unregistered code such as 42 yields "42".
        return TYPE_NAMES.getOrDefault(type, Integer.toString(type));
    }

    static String propertyName(int property) {
        return PROPERTY_NAMES.getOrDefault(property, Integer.toString(property));
    }

    /**
     * Classification is by exact code. DEVICE and unregistered codes belong to none of the three
     * groups, so they fail isPoint as well.
     */
    static boolean isAnalog(int type) {
        return type == ANALOG_INPUT || type == ANALOG_OUTPUT
            || type == ANALOG_VALUE;
    }

    static boolean isBinary(int type) {
        return type == BINARY_INPUT || type == BINARY_OUTPUT
            || type == BINARY_VALUE;
    }

    static boolean isMultiState(int type) {
        return type == MULTI_STATE_INPUT || type == MULTI_STATE_OUTPUT
            || type == MULTI_STATE_VALUE;
    }

    /**
     * Whether the object conventionally takes commands through the
     * priority array: outputs and the *-values.
     */
    static boolean isCommandable(int type) {
        // Inputs and DEVICE are excluded; only the output and value variants of each point family
        // qualify.
        return type == ANALOG_OUTPUT || type == ANALOG_VALUE
            || type == BINARY_OUTPUT || type == BINARY_VALUE
            || type == MULTI_STATE_OUTPUT || type == MULTI_STATE_VALUE;
    }

    /** Analog, binary and multi-state objects. */
    static boolean isPoint(int type) {
        return isAnalog(type) || isBinary(type) || isMultiState(type);
    }

    /**
     * The value kind a property decodes into when the address carries
     * none. The present value follows the point type.
     */
    static TypedValue.Kind defaultKind(int objectType, int property,
                                       Integer index) {
        // The null check must come first, because the next test unboxes index and would throw on
        // null.
        if (property == PRIORITY_ARRAY && index == null) {
            return TypedValue.Kind.STRING;     // the whole array
        }
        if (property == PRIORITY_ARRAY && index == 0) {
            return TypedValue.Kind.UINT32;     // the array size
        }
        // A priority-array read that reaches here has a nonzero index, meaning a single slot,
        // which decodes like the present value. For example, an analog-output with priority-array
        // index 3 gives FLOAT32.
        return switch (property) {
            case PRESENT_VALUE, RELINQUISH_DEFAULT, PRIORITY_ARRAY ->
                presentValueKind(objectType);
            case OUT_OF_SERVICE -> TypedValue.Kind.BOOLEAN;
            case NUMBER_OF_STATES, EVENT_STATE, RELIABILITY,
                VENDOR_IDENTIFIER, OBJECT_TYPE, UNITS -> TypedValue.Kind.UINT32;
            // Every property not listed falls to STRING, including object-name and status-flags.
            default -> TypedValue.Kind.STRING;
        };
    }

    /** The kind a point's present value decodes into without a type hint. */
    static TypedValue.Kind presentValueKind(int objectType) {
        // The order only matters for codes outside the three groups: DEVICE and unknown types fall
        // through to FLOAT64.
        if (isBinary(objectType)) return TypedValue.Kind.BOOLEAN;
        if (isMultiState(objectType)) return TypedValue.Kind.UINT32;
        if (isAnalog(objectType)) return TypedValue.Kind.FLOAT32;
        return TypedValue.Kind.FLOAT64;
    }

    /**
     * The BACnet application tag a write property must carry, or -1 when
     * the value's own tag will do.
     */
    static int writeTag(int objectType, int property) {
        // For example, present-value on a binary-output gives 9 and on an analog-value gives 4. On
        // a device it gives -1, because device is not a point type, and any property not listed
        // also gives -1.
        return switch (property) {
            case PRESENT_VALUE, RELINQUISH_DEFAULT, PRIORITY_ARRAY ->
                isAnalog(objectType) ? 4            // real
                    : isBinary(objectType) ? 9      // enumerated
                    : isMultiState(objectType) ? 2  // unsigned
                    : -1;
            case OUT_OF_SERVICE -> 1;                       // boolean
            case OBJECT_NAME, DESCRIPTION -> 7;             // character string
            case EVENT_STATE, RELIABILITY, UNITS -> 9;      // enumerated
            default -> -1;
        };
    }

    /**
     * Unlisted classes fall back to the decimal string, so this never throws; class 7, for
     * example, yields "7".
     */
    static String errorClassName(int errorClass) {
        return switch (errorClass) {
            case CLASS_DEVICE -> "device";
            case CLASS_OBJECT -> "object";
            case CLASS_PROPERTY -> "property";
            case CLASS_RESOURCES -> "resources";
            case CLASS_SECURITY -> "security";
            case CLASS_SERVICES -> "services";
            default -> Integer.toString(errorClass);
        };
    }

    /**
     * Only a subset of codes has a name: 31 gives "unknown-object" and an unlisted code such as 99
     * gives "99".
     */
    static String errorCodeName(int errorCode) {
        return switch (errorCode) {
            case 0 -> "other";
            case 2 -> "configuration-in-progress";
            case 3 -> "device-busy";
            case CODE_INVALID_DATA_TYPE -> "invalid-data-type";
            case 25 -> "operational-problem";
            case CODE_SERVICE_REQUEST_DENIED -> "service-request-denied";
            case 30 -> "timeout";
            case CODE_UNKNOWN_OBJECT -> "unknown-object";
            case CODE_UNKNOWN_PROPERTY -> "unknown-property";
            case CODE_VALUE_OUT_OF_RANGE -> "value-out-of-range";
            case CODE_WRITE_ACCESS_DENIED -> "write-access-denied";
            case CODE_INVALID_ARRAY_INDEX -> "invalid-array-index";
            case CODE_OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED ->
                "optional-functionality-not-supported";
            case CODE_PROPERTY_IS_NOT_AN_ARRAY -> "property-is-not-an-array";
            default -> Integer.toString(errorCode);
        };
    }

    /**
     * Names reasons 0 through 9 without gaps; any higher reason is returned as its number.
     */
    static String rejectName(int reason) {
        return switch (reason) {
            case 0 -> "other";
            case 1 -> "buffer-overflow";
            case 2 -> "inconsistent-parameters";
            case 3 -> "invalid-parameter-data-type";
            case 4 -> "invalid-tag";
            case 5 -> "missing-required-parameter";
            case 6 -> "parameter-out-of-range";
            case 7 -> "too-many-arguments";
            case 8 -> "undefined-enumeration";
            case REJECT_UNRECOGNIZED_SERVICE -> "unrecognized-service";
            default -> Integer.toString(reason);
        };
    }

    /**
     * Names reasons 0 through 4; any other reason is returned as its number.
     */
    static String abortName(int reason) {
        return switch (reason) {
            case 0 -> "other";
            case 1 -> "buffer-overflow";
            case 2 -> "invalid-apdu-in-this-state";
            case 3 -> "preempted-by-higher-priority-task";
            case ABORT_SEGMENTATION_NOT_SUPPORTED -> "segmentation-not-supported";
            default -> Integer.toString(reason);
        };
    }
}
