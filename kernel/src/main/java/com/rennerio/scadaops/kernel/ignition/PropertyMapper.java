/*
 * Translates one tag's property object into fields of the shared output node, reading values
 * through Props and TagContext and recording in Notes every value that cannot be carried over, as
 * a drop or an info line. map runs the sub-mappers in a fixed order over that one node. deadband
 * reads back the engineering limits that display wrote, so display must run first. Values that do
 * not fit are dropped whole rather than adjusted, and each drop names the property it came from.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Maps the tag properties onto the tag's fields and the optional
 * {@code display}, {@code scale} and {@code deadband} members.
 *
 * <p>Engineering limits whose low value is not below their high value are
 * dropped whole, like an incomplete scale: the importer never swaps, clamps
 * or rescales what it was given.</p>
 */
final class PropertyMapper {

    private final Props props;
    private final IgnitionDataTypes.DataType type;
    private final TagContext context;
    private final Notes notes;
    /**
     * The tag node being built: every sub-mapper writes into it, and deadband also reads back what
     * display put there.
     */
    private final ObjectNode out;

    PropertyMapper(Props props, IgnitionDataTypes.DataType type, TagContext context,
            Notes notes, ObjectNode out) {
        this.props = props;
        this.type = type;
        this.context = context;
        this.notes = notes;
        this.out = out;
    }

    /**
     * @param device whether the tag is a device tag, the only kind a scale
     *               applies to
     */
    void map(boolean device) {
        // Order matters: display writes engLow into out's display member and deadband looks for it
        // there, so running deadband first would drop every percent deadband.
        group();
        enabled();
        access();
        unit();
        display();
        deadband();
        scale(device);
    }

    /**
     * The group name is resolved through the request's name-to-UUID map, and only a mapped name
     * writes groupId. An unmapped Default, in any letter case, gets an info note instead of a
     * drop, because the tag ends up on the default rate anyway.
     */
    private void group() {
        String name = context.text(props, "tagGroup", notes, false);
        if (name == null) {
            return;
        }
        UUID group = context.request.groups().get(name);
        if (group != null) {
            out.put("groupId", group.toString());
        } else if (name.equalsIgnoreCase("Default")) {
            notes.info("tagGroup: Default is not mapped; the tag uses the default 1 s rate");
        } else {
            notes.drop("tagGroup", "the tag group " + name + " is not mapped; the default 1 s rate");
        }
    }

    private void enabled() {
        // A bound value is an object carrying bindType; it is dropped and no enabled field is
        // written. Otherwise a missing value gives true, and text or numbers go through
        // Props.bool, so "false" or 0 disable the tag.
        if (Props.binding(props.get("enabled"))) {
            notes.drop("enabled", "a bound enablement cannot be imported; the tag is enabled");
            return;
        }
        out.put("enabled", props.bool("enabled", true));
    }

    private void access() {
        // Unlike enabled, a bound flag still writes access, explicitly as READ_WRITE.
        if (Props.binding(props.get("readOnly"))) {
            notes.drop("readOnly", "a bound read-only flag cannot be imported; the tag is writable");
            out.put("access", "READ_WRITE");
            return;
        }
        out.put("access", props.bool("readOnly", false) ? "READ_ONLY" : "READ_WRITE");
    }

    private void unit() {
        String unit = context.text(props, "engUnit", notes, true);
        if (unit == null || unit.isEmpty()) {
            return;
        }
        // An over-long unit is dropped whole, never truncated: a 65-character unit leaves no unit
        // field at all.
        if (unit.length() > 64) {
            notes.drop("engUnit", "longer than 64 characters");
        } else {
            out.put("unit", unit);
        }
    }

    private void display() {
        // Display members are gathered in a detached node that is attached only if at least one
        // was set, so a tag with no display properties gets no display member.
        ObjectNode display = WireJson.object();
        limits(display);
        String format = context.text(props, "formatString", notes, false);
        if (format != null && format.length() <= 64 && !format.isEmpty()) {
            display.put("format", format);
        } else if (format != null && !format.isEmpty()) {
            notes.drop("formatString", "longer than 64 characters");
        }
        textField(display, "documentation", "documentation", 2048);
        textField(display, "tooltip", "tooltip", 256);
        String limitMode = props.choice("engLimitMode");
        // Any mode other than no_clamp or its code 0 is only noted; nothing is written for
        // engLimitMode either way, and choice has already marked it read.
        if (limitMode != null && !limitMode.equals("no_clamp") && !limitMode.equals("0")) {
            notes.drop("engLimitMode", "SCADAOps does not clamp values to the engineering limits");
        }
        if (!display.isEmpty()) {
            out.set("display", display);
        }
    }

    private void limits(ObjectNode display) {
        // given is checked first, so a tag with neither limit adds no note; has also marks both
        // properties as read.
        boolean given = props.has("engLow") || props.has("engHigh");
        Double low = context.number(props, "engLow", notes);
        Double high = context.number(props, "engHigh", notes);
        if (!given || (low == null && high == null)) {
            return;
        }
        // !(low < high) also rejects equal ends and NaN: engLow 10 with engHigh 10, or 10 with 5,
        // drops both limits.
        if (low == null || high == null || !(low < high) || low.isInfinite() || high.isInfinite()) {
            notes.drop("engLow", "the engineering limits need a finite low below the high");
            return;
        }
        // The range is checked before the type, so a non-numeric tag with a bad range gets only
        // the range note.
        if (!type.numeric()) {
            notes.drop("engLow", "engineering limits apply to numeric tags only");
            return;
        }
        display.put("engLow", low);
        display.put("engHigh", high);
    }

    private void textField(ObjectNode display, String field, String target, int max) {
        String text = context.text(props, field, notes, true);
        if (text == null || text.isEmpty()) {
            return;
        }
        // As with the unit, over-long text is dropped whole: a 257-character tooltip leaves no
        // tooltip member.
        if (text.length() > max) {
            notes.drop(field, "longer than " + max + " characters");
        } else {
            display.put(target, text);
        }
    }

    private void deadband() {
        String mode = props.choice("deadbandMode");
        Double value = context.number(props, "deadband", notes);
        // A missing value, exactly 0, or mode off (code 2) writes nothing; NaN is not equal to 0,
        // so it passes here and is caught below.
        if (value == null || value == 0 || "off".equals(mode) || "2".equals(mode)) {
            return;
        }
        if (!type.numeric()) {
            notes.drop("deadband", "a deadband applies to numeric tags only");
            return;
        }
        // A negative deadband is dropped, not corrected.
        if (value < 0 || value.isInfinite() || value.isNaN()) {
            notes.drop("deadband", "the deadband must be a number of at least 0");
            return;
        }
        // Any mode other than percent (code 1), including a missing one, is written as ABSOLUTE.
        boolean percent = "percent".equals(mode) || "1".equals(mode);
        // A percent deadband needs the span of the engineering limits.
        if (percent && !out.path("display").has("engLow")) {
            notes.drop("deadband", "a percent deadband needs the engineering limits");
            return;
        }
        ObjectNode deadband = out.putObject("deadband");
        deadband.put("mode", percent ? "PERCENT" : "ABSOLUTE");
        // By now the value is finite and not negative, so decimal never receives NaN or infinity
        // from here.
        deadband.put("value", decimal(value));
    }

    /**
     * Renders a double as plain decimal text: BigDecimal.valueOf goes through Double.toString,
     * stripTrailingZeros turns 2.50 into 2.5 and 100.0 into 1E+2, and toPlainString writes that
     * back as 100, never in exponent form.
     */
    static String decimal(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private void scale(boolean device) {
        String mode = props.choice("scaleMode");
        // With scaling off or not applicable, the range properties are marked read without being
        // checked, so the report does not list them as unused.
        if (mode == null || mode.equals("off") || mode.equals("0")) {
            consumeRanges();
            return;
        }
        if (!device || type.composite()) {
            // Only a scalar device tag has a value to scale.
            notes.drop("scaleMode", "scaling applies to scalar OPC tags only");
            consumeRanges();
            return;
        }
        // Modes match either the lower-cased name or the positional code, in the form Props.choice
        // returns them.
        switch (mode) {
            case "linear", "1" -> linear("LINEAR");
            case "squareroot", "2" -> linear("SQUARE_ROOT");
            case "exponentialfilter", "3" -> filter();
            case "bitinversion", "4" -> bitInversion();
            default -> notes.drop("scaleMode", "the scale mode " + mode + " is not known");
        }
    }

    private void consumeRanges() {
        props.consume("rawLow", "rawHigh", "scaledLow", "scaledHigh", "clampMode", "scaleFactor");
    }

    private void linear(String mode) {
        // Linear and square-root scales use no factor, so scaleFactor is marked read and ignored.
        props.consume("scaleFactor");
        if (!type.numeric()) {
            notes.drop("scaleMode", "linear and square root scaling apply to numeric tags only");
            return;
        }
        Double rawLow = context.number(props, "rawLow", notes);
        Double rawHigh = context.number(props, "rawHigh", notes);
        Double scaledLow = context.number(props, "scaledLow", notes);
        Double scaledHigh = context.number(props, "scaledHigh", notes);
        if (rawLow == null || rawHigh == null || scaledLow == null || scaledHigh == null
                || !Double.isFinite(rawLow) || !Double.isFinite(rawHigh)
                || !Double.isFinite(scaledLow) || !Double.isFinite(scaledHigh)) {
            // Without all four range ends, each finite, there is no scale to write.
            notes.drop("scaleMode", "the raw and scaled ranges are incomplete");
            return;
        }
        ObjectNode scale = out.putObject("scale");
        scale.put("rawLow", decimal(rawLow));
        scale.put("rawHigh", decimal(rawHigh));
        // The scaled range goes under the engLow and engHigh names inside the scale member,
        // separate from the display limits.
        scale.put("engLow", decimal(scaledLow));
        scale.put("engHigh", decimal(scaledHigh));
        scale.put("mode", mode);
        scale.put("clamp", clamp());
    }

    private String clamp() {
        // A missing or unknown clamp mode maps to NONE, so it never blocks the scale from being
        // written.
        String clamp = props.choice("clampMode");
        if (clamp == null) {
            return "NONE";
        }
        return switch (clamp) {
            case "clamp_low", "1" -> "LOW";
            case "clamp_high", "2" -> "HIGH";
            case "clamp_both", "3" -> "BOTH";
            default -> "NONE";
        };
    }

    private void filter() {
        props.consume("rawLow", "rawHigh", "scaledLow", "scaledHigh", "clampMode");
        Double weight = context.number(props, "scaleFactor", notes);
        // The weight must lie in [0, 1): 0.5 passes, while 1 and -0.1 are dropped. Unlike the
        // linear range, it is stored as a JSON number rather than decimal text.
        if (!type.numeric() || weight == null || weight.isNaN() || weight < 0 || weight >= 1) {
            notes.drop("scaleFactor", "an exponential filter needs a numeric tag and a weight in [0, 1)");
            return;
        }
        notes.info("scaleFactor: taken as the filter weight of the previous value");
        ObjectNode scale = out.putObject("scale");
        scale.put("mode", "EXPONENTIAL_FILTER");
        scale.put("filterWeight", weight);
    }

    private void bitInversion() {
        props.consume("rawLow", "rawHigh", "scaledLow", "scaledHigh", "clampMode", "scaleFactor");
        // Only integer types and BOOLEAN qualify; a float tag is dropped and writes no scale.
        if (!type.integer() && !type.dataType().equals("BOOLEAN")) {
            notes.drop("scaleMode", "bit inversion applies to integer and boolean tags only");
            return;
        }
        out.putObject("scale").put("mode", "BIT_INVERSION");
    }
}
