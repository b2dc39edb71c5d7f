/*
 * Splits a byte stream into Server-Sent Events. line() reads bytes one at a time, accepting LF, CR
 * or CRLF as terminators. next() collects event, id and data fields until a blank line and then
 * returns one Event. Two limits apply: one line or event may not exceed maxEventBytes, and the
 * whole stream may not exceed maxTotalBytes. Exceeding either throws IOException.
 */
package com.rennerio.scadaops.mcp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads a bounded Server-Sent Events stream into complete events. */
final class Sse {
    private final InputStream in;
    private final int maxEventBytes;
    /**
     * Bytes read over the reader's whole life, terminators included; checked against
     * maxTotalBytes.
     */
    private long total;
    private final long maxTotalBytes;
    /**
     * Set after a CR so that an LF arriving next, possibly on the following line() call, is
     * discarded instead of ending an empty line.
     */
    private boolean skipLf;

    Sse(InputStream in, int maxEventBytes, long maxTotalBytes) {
        // Reads are single bytes, so an unbuffered stream is wrapped.
        this.in = in instanceof BufferedInputStream buffered ? buffered : new BufferedInputStream(in);
        this.maxEventBytes = maxEventBytes;
        this.maxTotalBytes = maxTotalBytes;
    }

    /**
     * Returns the next dispatched event, or null at end of stream. Fields gathered for an event
     * that has not yet seen its closing blank line are dropped at that point.
     */
    Event next() throws IOException {
        String event = null;
        String id = null;
        StringBuilder data = null;
        int size = 0;
        for (;;) {
            String line = line();
            if (line == null)
                return null;
            if (line.isEmpty()) {
                // A blank line with no data dispatches nothing and clears the event name, but the
                // id read so far is kept for the next event.
                if (data == null) {
                    event = null;
                    continue;
                }
                return new Event(event == null || event.isEmpty() ? "message" : event,
                        data.toString(), id);
            }
            // The limit counts the chars of every non-blank line, including field names and
            // comment lines, over the whole event.
            size += line.length();
            if (size > maxEventBytes)
                throw new IOException("event larger than " + maxEventBytes);
            if (line.startsWith(":"))
                continue;
            // A line without a colon is a field name with an empty value. One leading space after
            // the colon is removed, so "data: x" and "data:x" both give "x".
            int colon = line.indexOf(':');
            String field = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1);
            if (value.startsWith(" "))
                value = value.substring(1);
            switch (field) {
                case "event" -> event = value;
                case "id" -> id = value;
                // Repeated data lines are joined with newlines: "data: a" then "data: b" give
                // "a\nb". Unrecognised fields such as retry are ignored.
                case "data" -> {
                    if (data == null)
                        data = new StringBuilder();
                    else
                        data.append('\n');
                    data.append(value);
                }
                default -> {
                }
            }
        }
    }

    /**
     * Returns one line decoded as UTF-8 without its terminator. At end of stream, leftover bytes
     * are returned as a final line, and null is returned once nothing remains.
     */
    private String line() throws IOException {
        var out = new ByteArrayOutputStream();
        for (;;) {
            int b = in.read();
            if (b < 0)
                return out.size() == 0 ? null : out.toString(StandardCharsets.UTF_8);
            if (++total > maxTotalBytes)
                throw new IOException("stream larger than " + maxTotalBytes);
            // An LF directly after a CR still counts toward total but produces no line.
            boolean afterCr = skipLf;
            skipLf = false;
            if (b == '\n' && afterCr)
                continue;
            if (b == '\n')
                return out.toString(StandardCharsets.UTF_8);
            if (b == '\r') {
                skipLf = true;
                return out.toString(StandardCharsets.UTF_8);
            }
            // Guards the buffer before the byte is added, so a line holds at most maxEventBytes
            // bytes.
            if (out.size() >= maxEventBytes)
                throw new IOException("line larger than " + maxEventBytes);
            out.write(b);
        }
    }

    record Event(String event, String data, String id) {
    }
}
