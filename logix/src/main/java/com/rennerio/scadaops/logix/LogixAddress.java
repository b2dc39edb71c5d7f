/*
 * Parses, validates and renders Logix tag addresses, and turns them into symbolic request paths.
 * parse strips blanks, then peels off an optional program scope, a trailing {n} slice count and a
 * trailing bit number. It splits what is left into named segments with up to three indices each,
 * and the compact constructor re-checks every range. A bit of -1 means no bit and a count of 0
 * means no slice; base, key and array derive related addresses from these, and withLastIndex
 * rewrites the final index. canonical gives the text used for keys and toString, and path encodes
 * each segment as a symbolic segment followed by element index segments.
 */
package com.rennerio.scadaops.logix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Logix tag address.
 *
 * <p>Text forms: {@code Counter}, {@code Part.Description}, {@code Tanks[3].Level},
 * {@code Program:Main.StepNumber}, a trailing bit number such as {@code Motor.3}, and the slice
 * form {@code Samples[0]{16}} for an array read of several elements.
 *
 * <p>The canonical form carries indices between brackets ({@code Tank[3,2]}); the bit and the
 * slice suffix are stripped from the base address used as a key.
 */
public record LogixAddress(String program, List<Segment> segments, int bit, int count) {

    /** Largest element count of a slice. */
    public static final int MAX_SLICE = 1000;

    /**
     * One dotted name with its array indices, held as an unmodifiable copy of the list it was
     * built from.
     */
    public record Segment(String name, List<Integer> indices) {
        public Segment {
            indices = List.copyOf(indices);
        }

        /**
         * Renders name[a,b] with comma-separated indices, or the bare name when there are none.
         */
        String text() {
            if (indices.isEmpty()) return name;
            var out = new StringBuilder(name).append('[');
            for (int i = 0; i < indices.size(); i++) {
                if (i > 0) out.append(',');
                out.append(indices.get(i));
            }
            return out.append(']').toString();
        }
    }

    /**
     * Names are 1 to 40 characters and start with a letter or underscore; this also bounds the
     * length byte that symbolic writes.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,39}");
    /**
     * Allows one to three comma-separated decimal indices inside brackets.
     */
    private static final Pattern SEGMENT =
            Pattern.compile("([A-Za-z_][A-Za-z0-9_]{0,39})(?:\\[(\\d+(?:,\\d+){0,2})])?");
    /**
     * The prefix is greedy, so only the final {digits} is taken as the count; up to four digits
     * match and are range-checked later.
     */
    private static final Pattern SLICE = Pattern.compile("(.*)\\{(\\d{1,4})}");

    /**
     * The checks repeat here so that addresses built directly, not only those from parse, keep the
     * same ranges; a count of 0 passes and means no slice.
     */
    public LogixAddress {
        segments = List.copyOf(segments);
        if (segments.isEmpty()) throw new IllegalArgumentException("Tag name required");
        if (program != null && !NAME.matcher(program).matches())
            throw new IllegalArgumentException("Invalid program name");
        if (bit < -1 || bit > 63) throw new IllegalArgumentException("Bit must be 0..63");
        if (count < 0 || count > MAX_SLICE) throw new IllegalArgumentException("Slice count must be 1.." + MAX_SLICE);
        if (count > 0 && bit >= 0) throw new IllegalArgumentException("A slice cannot select a bit");
    }

    /** An address without a slice. */
    public LogixAddress(String program, List<Segment> segments, int bit) {
        this(program, segments, bit, 0);
    }

    public static LogixAddress parse(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("Address required");
        // Spaces and tabs are removed anywhere, so "Tanks [3] . Level" parses like
        // "Tanks[3].Level".
        String s = text.replace(" ", "").replace("\t", "");

        String program = null;
        // The prefix matches in any case, but canonical always writes "Program:"; the program name
        // runs to the first dot, so "program:Main.Count" gives program Main and the remainder
        // Count.
        if (s.regionMatches(true, 0, "Program:", 0, 8)) {
            int dot = s.indexOf('.');
            if (dot < 0) throw new IllegalArgumentException("Program-scoped address needs a tag after the program");
            program = s.substring(8, dot);
            if (!NAME.matcher(program).matches()) throw new IllegalArgumentException("Invalid program name '" + program + "'");
            s = s.substring(dot + 1);
        }
        int count = 0;
        var slice = SLICE.matcher(s);
        // The slice is removed before splitting, so "Samples[0]{16}" leaves "Samples[0]" with
        // count 16; a count of 0 or above 1000 is rejected.
        if (slice.matches()) {
            count = Integer.parseInt(slice.group(2));
            if (count < 1 || count > MAX_SLICE)
                throw new IllegalArgumentException("Slice count must be 1.." + MAX_SLICE);
            s = slice.group(1);
        }
        // The -1 limit keeps empty parts, so "Tag." or "A..B" fail the segment pattern instead of
        // being dropped.
        String[] parts = s.split("\\.", -1);
        var segments = new ArrayList<Segment>();
        int bit = -1;
        for (int i = 0; i < parts.length; i++) {
            // Only a final part of one or two digits that follows a name counts as a bit:
            // "Motor.3" gives bit 3, while a lone "3" falls through and fails the pattern.
            if (i == parts.length - 1 && i > 0 && parts[i].matches("\\d{1,2}")) {
                bit = Integer.parseInt(parts[i]);
                if (bit > 63) throw new IllegalArgumentException("Bit must be 0..63");
                break;
            }
            var matcher = SEGMENT.matcher(parts[i]);
            if (!matcher.matches()) throw new IllegalArgumentException(
                    "Not a Logix tag address; expected e.g. Pump1_Speed, Tank[3].Level, Program:Main.Count, Status.3 or Data[0]{10}");
            var indices = new ArrayList<Integer>();
            if (matcher.group(2) != null)
                for (String index : matcher.group(2).split(",")) {
                    // Digits beyond the int range throw NumberFormatException, which is reported
                    // as an index range error.
                    try {
                        indices.add(Integer.parseInt(index));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Array index out of range");
                    }
                }
            segments.add(new Segment(matcher.group(1), indices));
        }
        // For example, "Status.3{4}" gets here with count 4 and bit 3 both set, and is refused.
        if (count > 0 && bit >= 0) throw new IllegalArgumentException("A slice cannot select a bit");
        return new LogixAddress(program, segments, bit, count);
    }

    /** The address without bit or slice — the form that identifies the tag. */
    public LogixAddress base() {
        // Returns this when there is nothing to strip, otherwise a copy with bit -1 and count 0.
        return bit < 0 && count == 0 ? this : new LogixAddress(program, segments, -1, 0);
    }

    /** Whether a {@code {n}} slice was requested. */
    public boolean slice() { return count > 0; }

    /** The whole array a slice or single element belongs to, or {@code null} when there is none. */
    public LogixAddress array() {
        // "Tanks[3]" gives "Tanks", and "Samples{16}" or "Samples[0]{16}" give "Samples";
        // "Tank[3,2]", a plain "Tanks" and any bit address give null. Only the last segment loses
        // its indices, so "Line[2].Vals[5]" gives "Line[2].Vals".
        if (bit >= 0) return null;
        var last = segments.getLast();
        if (count == 0 && last.indices().size() != 1) return null;
        if (count > 0 && last.indices().size() > 1) return null;
        var out = new ArrayList<>(segments);
        out.set(out.size() - 1, new Segment(last.name(), List.of()));
        return new LogixAddress(program, out, -1, 0);
    }

    /** The first index of the final segment, or 0 when it has none. */
    public int lastIndex() {
        var indices = segments.getLast().indices();
        // For a multi-dimensional index such as [3,2], only 3 is returned.
        return indices.isEmpty() ? 0 : indices.get(0);
    }

    /** A copy whose last segment has the single given index, with the given bit and count. */
    public LogixAddress withLastIndex(int index, int newBit, int newCount) {
        var out = new ArrayList<>(segments);
        var last = out.get(out.size() - 1);
        // All indices of the last segment are replaced. The constructor then checks newBit and
        // newCount, so passing both a bit and a count throws.
        out.set(out.size() - 1, new Segment(last.name(), List.of(index)));
        return new LogixAddress(program, out, newBit, newCount);
    }

    /** Case-insensitive key that identifies the tag instance, never its bit or slice. */
    public String key() { return base().canonical().toLowerCase(Locale.ROOT); }

    /** The name of the first segment — the same for {@code Tag} and {@code Tag{16}}. */
    public String symbol() { return segments.get(0).name(); }

    /** The address text. */
    public String canonical() {
        var out = new StringBuilder();
        // Case is kept here; key lowercases this text, so "Tanks[3].Level.2" and "tanks[3].LEVEL"
        // share the key "tanks[3].level".
        if (program != null) out.append("Program:").append(program).append('.');
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) out.append('.');
            out.append(segments.get(i).text());
        }
        if (bit >= 0) out.append('.').append(bit);
        if (count > 0) out.append('{').append(count).append('}');
        return out.toString();
    }

    /** The symbolic Request Path for this address. */
    public byte[] path() {
        var out = new ByteArrayOutputStream();
        // The program scope is a single symbolic segment whose text includes the "Program:"
        // prefix.
        if (program != null) symbolic(out, "Program:" + program);
        for (var s : segments) {
            symbolic(out, s.name());
            for (int index : s.indices())
                if (index < 0x100) {
                    out.write(0x28);
                    out.write(index);
                } else if (index < 0x1_0000) {
                    out.write(0x29);
                    out.write(0);
                    out.write(index);
                    out.write(index >> 8);
                } else {
                    out.write(0x2A);
                    out.write(0);
                    out.write(index);
                    out.write(index >> 8);
                    out.write(index >> 16);
                    out.write(index >> 24);
                }
        }
        return out.toByteArray();
    }

    /**
     * Writes the marker byte, the length byte and the name, then a zero pad when the length is
     * odd, so "Level" takes 1 + 1 + 5 + 1 = 8 bytes.
     */
    static void symbolic(ByteArrayOutputStream out, String name) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        out.write(0x91);
        out.write(text.length);
        out.writeBytes(text);
        if (text.length % 2 == 1) out.write(0);
    }

    @Override
    public String toString() { return canonical(); }
}
