/*
 * Streams two export shapes through RowWriter in CSV or JSON Lines. transitions pages through the
 * journal with a cursor under the window's query, while occurrences walks a record list that is
 * already built. Both write the header first, check the row and byte budgets before each row, and
 * on reaching either budget write a truncation note and return early. Each Result reports how many
 * rows were written and whether the export was cut short. The column lists fix the row order that
 * transition and occurrence fill.
 */
package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.JournalPage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-event export: transitions paged through the journal reader,
 * occurrences from the analysis.  Both write through
 * {@link RowWriter}, row by row, and both stop at the row and byte
 * budgets with a truncation note.
 */
public final class JournalExport {

    /**
     * Used when the request names no row budget; maxRows enforces the upper limit.
     */
    public static final int DEFAULT_MAX_ROWS = 100_000;
    public static final int MAX_ROWS = 500_000;
    /**
     * Cap on exported bytes.  When it is reached the stream ends with
     * the same truncation note as the row budget.
     */
    public static final long MAX_BYTES = 128L * 1024 * 1024;

    /**
     * This order must match the order in which transition adds its cells.
     */
    public static final List<String> TRANSITION_COLUMNS = List.of(
            "time",
            "seq",
            "kind",
            "alarmId",
            "occurrenceId",
            "name",
            "sourcePath",
            "displayPath",
            "priority",
            "stateAfter",
            "value",
            "quality",
            "actor",
            "note",
            "shelvedUntil");
    /**
     * This order must match the order in which occurrence adds its cells.
     */
    public static final List<String> OCCURRENCE_COLUMNS = List.of(
            "occurrenceId",
            "alarmId",
            "name",
            "sourcePath",
            "displayPath",
            "priority",
            "activeAt",
            "ackedAt",
            "ackedBy",
            "clearedAt",
            "closedAt",
            "endedAt",
            "endedBy",
            "startedBeforeWindow",
            "openAtEnd",
            "unacknowledgedAtEnd",
            "activeMs",
            "timeToAckMs",
            "timeToCloseMs",
            "shelvedMs",
            "observedActiveMs",
            "notes");

    public enum Format {
        CSV("text/csv; charset=utf-8", "csv"),
        JSONL("application/x-ndjson; charset=utf-8", "jsonl");

        private final String contentType;
        private final String extension;

        Format(String contentType, String extension) {
            this.contentType = contentType;
            this.extension = extension;
        }

        public String contentType() {
            return contentType;
        }

        public String extension() {
            return extension;
        }
    }

    /** What an export wrote. */
    public record Result(long rows, boolean truncated) {}

    private JournalExport() {}

    /** Resolve the row budget from the request, validated. */
    public static int maxRows(Integer requested) {
        int rows = requested == null ? DEFAULT_MAX_ROWS : requested;
        // A null request takes the default; any value outside 1 to 500,000 is rejected.
        if (rows < 1 || rows > MAX_ROWS) {
            throw new IllegalArgumentException("maxRows must be 1 to " + MAX_ROWS);
        }
        return rows;
    }

    /**
     * Transition export: one journal row per line, paged under the
     * window so memory stays flat no matter how long the span is.
     * Stops at {@code maxRows} with {@code truncated = true}.
     */
    public static Result transitions(
            JournalReader reader, AnalysisWindow window, Format format, int maxRows, OutputStream out)
            throws IOException {
        try (var writer = RowWriter.of(format, out, TRANSITION_COLUMNS)) {
            writer.header();
            long rows = 0;
            String cursor = null;
            do {
                // Never ask for more than the remaining budget plus one
                // (the probe), and at most 1000 rows per page.
                int limit = (int) Math.min(1_000L, (long) maxRows - rows + 1);
                var page = reader.read(window.page(cursor, Math.max(1, limit)));
                for (var event : page.events()) {
                    // The budget is checked before each write, so never more than maxRows rows are
                    // written.
                    if (full(writer, rows, maxRows)) {
                        return stop(writer, rows);
                    }
                    writer.row(transition(event));
                    rows++;
                }
                // An empty page or a null cursor ends the export.
                cursor = page.events().isEmpty() ? null : page.nextCursor();
            } while (cursor != null);
            // Reaching the end of the journal exactly at the budget still counts as complete,
            // because no probe row came back.
            return new Result(rows, false);
        }
    }

    /** Occurrence export: the analysis result, one row per occurrence. */
    public static Result occurrences(
            List<OccurrenceRecord> records, Format format, int maxRows, OutputStream out)
            throws IOException {
        try (var writer = RowWriter.of(format, out, OCCURRENCE_COLUMNS)) {
            writer.header();
            long rows = 0;
            for (var record : records) {
                if (full(writer, rows, maxRows)) {
                    return stop(writer, rows);
                }
                writer.row(occurrence(record));
                rows++;
            }
            return new Result(rows, false);
        }
    }

    private static boolean full(RowWriter writer, long rows, int maxRows) {
        // The byte budget is checked before a row is written, so the final row may carry the
        // output slightly past MAX_BYTES.
        return rows >= maxRows || writer.bytes() >= MAX_BYTES;
    }

    private static Result stop(RowWriter writer, long rows) throws IOException {
        // The truncation note records the row count written so far.
        writer.truncated(rows);
        return new Result(rows, true);
    }

    /** The fixed mapping of a transition to its row. */
    static List<Object> transition(AlarmEvent e) {
        var row = new ArrayList<Object>(TRANSITION_COLUMNS.size());
        row.add(text(e.time()));
        row.add(e.seq());
        row.add(e.kind().name());
        row.add(text(e.alarmId()));
        row.add(text(e.occurrenceId()));
        row.add(e.name());
        row.add(e.sourcePath());
        row.add(e.displayPath());
        row.add(text(e.priority()));
        row.add(text(e.stateAfter()));
        row.add(value(e));
        // Quality is written as its normalized name, or null when absent.
        row.add(e.quality() == null ? null : e.quality().normalized().name());
        row.add(e.actorLabel());
        row.add(e.note());
        row.add(text(e.shelvedUntil()));
        return row;
    }

    /** The fixed mapping of an occurrence to its row. */
    static List<Object> occurrence(OccurrenceRecord r) {
        var row = new ArrayList<Object>(OCCURRENCE_COLUMNS.size());
        row.add(text(r.occurrenceId()));
        row.add(text(r.alarmId()));
        row.add(r.name());
        row.add(r.sourcePath());
        row.add(r.displayPath());
        row.add(text(r.priority()));
        row.add(text(r.activeAt()));
        row.add(text(r.ackedAt()));
        row.add(r.ackedBy());
        row.add(text(r.clearedAt()));
        row.add(text(r.closedAt()));
        row.add(text(r.endedAt()));
        row.add(text(r.endedBy()));
        row.add(r.startedBeforeWindow());
        row.add(r.openAtEnd());
        row.add(r.unacknowledgedAtEnd());
        row.add(r.activeMs());
        row.add(r.timeToAckMs());
        row.add(r.timeToCloseMs());
        row.add(r.shelvedMs());
        row.add(r.observedActiveMs());
        row.add(r.notes());
        return row;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * One cell per event: a boolean or number as itself, anything else
     * as text of at most 256 characters.
     */
    private static Object value(AlarmEvent e) {
        // A missing value or missing data gives an empty cell.
        if (e.value() == null || e.value().data() == null) {
            return null;
        }
        var data = e.value().data();
        if (data instanceof Boolean || data instanceof Number) {
            return data;
        }
        var text = String.valueOf(data);
        // Longer text keeps only its first 256 characters.
        return text.length() > 256 ? text.substring(0, 256) : text;
    }
}
