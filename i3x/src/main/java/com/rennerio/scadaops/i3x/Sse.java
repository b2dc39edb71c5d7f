/*
 * Reads server-sent events from a byte stream, one event per next() call, until the stream ends.
 * line() splits bytes on LF, CR or CR LF and decodes each line as UTF-8, and next() groups lines
 * into fields and dispatches on a blank line. The byte total and the pending-LF flag persist
 * across calls, so one instance must be read sequentially from one stream.
 */
package com.rennerio.scadaops.i3x;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Bounded event-source parser. */
final class Sse {
    record Event(String event, String data, String id) {}

    private final InputStream in;
    private final int maxEventBytes;
    /**
     * Bytes consumed over the instance's life, terminators included.
     */
    private long total;
    private final long maxTotalBytes;
    /**
     * Set after a CR so that a following LF, even one read by the next line() call, is not taken
     * as an empty line that would dispatch early.
     */
    private boolean skipLf;

    Sse(InputStream in, int maxEventBytes, long maxTotalBytes) {
        // line() reads single bytes, so unbuffered streams are wrapped.
        this.in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
        this.maxEventBytes = maxEventBytes;
        this.maxTotalBytes = maxTotalBytes;
    }

    Event next() throws IOException {
        String event = null;
        String id = null;
        StringBuilder data = null;
        int size = 0;
        while (true) {
            String line = line();
            // End of stream discards any event still being assembled.
            if (line == null) return null;
            if (line.isEmpty()) {
                // A blank line with no data dispatches nothing and forgets the event name.
                if (data == null) {
                    event = null;
                    continue;
                }
                return new Event(event == null || event.isEmpty() ? "message" : event, data.toString(), id);
            }
            // Counts characters of every line, comments included, across the whole event.
            size += line.length();
            if (size > maxEventBytes) throw new IOException("event larger than " + maxEventBytes);
            if (line.startsWith(":")) continue;
            int colon = line.indexOf(':');
            String field = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1);
            // Only one leading space is stripped, so "data:  x" keeps " x"; a line without a colon
            // is a field name with an empty value.
            if (value.startsWith(" ")) value = value.substring(1);
            switch (field) {
                case "event" -> event = value;
                // Data lines join with newlines: "data: a" then "data: b" gives "a\nb".
                case "data" -> { if (data == null) data = new StringBuilder(); else data.append('\n'); data.append(value); }
                case "id" -> id = value;
                default -> {}
            }
        }
    }

    private String line() throws IOException {
        var out = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            // A final line without a terminator is still returned.
            if (b < 0) return out.size() == 0 ? null : out.toString(StandardCharsets.UTF_8);
            if (++total > maxTotalBytes) throw new IOException("stream larger than " + maxTotalBytes);
            boolean afterCr = skipLf;
            skipLf = false;
            if (b == '\n' && afterCr) continue;
            if (b == '\n') return out.toString(StandardCharsets.UTF_8);
            if (b == '\r') { skipLf = true; return out.toString(StandardCharsets.UTF_8); }
            // Caps a single line in bytes, before next() sums the whole event.
            if (out.size() >= maxEventBytes) throw new IOException("line larger than " + maxEventBytes);
            out.write(b);
        }
    }
}
