/*
 * Writes export rows as CSV (RFC 4180: a header line, CRLF line ends, fields quoted when they hold
 * a comma, a quote or a line break) or as JSON Lines (one object per row, keyed by column). It
 * counts the bytes written so the export can stop at its byte budget. Closing flushes but leaves
 * the underlying stream open for its owner.
 */
package com.rennerio.scadaops.alarmanalysis;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A CSV or JSON Lines row writer. */
abstract class RowWriter implements AutoCloseable {

    private final OutputStream out;
    final List<String> columns;
    private long bytes;

    private RowWriter(OutputStream out, List<String> columns) {
        this.out = new BufferedOutputStream(out, 64 * 1024);
        this.columns = List.copyOf(columns);
    }

    static RowWriter of(JournalExport.Format format, OutputStream out, List<String> columns) {
        return switch (format) {
            case CSV -> new Csv(out, columns);
            case JSONL -> new JsonLines(out, columns);
        };
    }

    /** Writes the header, if the format has one. */
    abstract void header() throws IOException;

    /** Writes one row, its cells in column order. */
    abstract void row(List<Object> cells) throws IOException;

    /** Writes the note that ends an export cut short after {@code rows} rows. */
    abstract void truncated(long rows) throws IOException;

    /** Bytes written so far. */
    long bytes() {
        return bytes;
    }

    void line(String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        out.write(data);
        bytes += data.length;
    }

    @Override
    public void close() throws IOException {
        out.flush();
    }

    private static final class Csv extends RowWriter {
        Csv(OutputStream out, List<String> columns) {
            super(out, columns);
        }

        @Override
        void header() throws IOException {
            row(List.copyOf(columns));
        }

        @Override
        void row(List<Object> cells) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < cells.size(); i++) {
                if (i > 0) line.append(',');
                Object cell = cells.get(i);
                String text = cell == null ? "" : cell.toString();
                if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0
                        || text.indexOf('\r') >= 0) {
                    text = '"' + text.replace("\"", "\"\"") + '"';
                }
                line.append(text);
            }
            line(line.append("\r\n").toString());
        }

        @Override
        void truncated(long rows) throws IOException {
            line("# truncated after " + rows + " rows\r\n");
        }
    }

    private static final class JsonLines extends RowWriter {
        JsonLines(OutputStream out, List<String> columns) {
            super(out, columns);
        }

        @Override
        void header() {
            // Each JSON line names its own fields.
        }

        @Override
        void row(List<Object> cells) throws IOException {
            StringBuilder line = new StringBuilder("{");
            for (int i = 0; i < cells.size(); i++) {
                if (i > 0) line.append(',');
                quote(line, columns.get(i));
                line.append(':');
                Object cell = cells.get(i);
                if (cell == null || (cell instanceof Double d && !Double.isFinite(d))
                        || (cell instanceof Float f && !Float.isFinite(f))) {
                    line.append("null");
                } else if (cell instanceof Number || cell instanceof Boolean) {
                    line.append(cell);
                } else {
                    quote(line, cell.toString());
                }
            }
            line(line.append("}\n").toString());
        }

        @Override
        void truncated(long rows) throws IOException {
            line("{\"truncated\":true,\"rows\":" + rows + "}\n");
        }

        private static void quote(StringBuilder out, String s) {
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
