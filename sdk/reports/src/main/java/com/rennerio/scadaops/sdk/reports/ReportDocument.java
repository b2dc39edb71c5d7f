/*
 * Describes a report as an immutable tree of records that renderers read without depending on any
 * output format. The document holds a page, three block lists and a title. Blocks form a closed
 * set of record types under a sealed interface, so a renderer can switch over them exhaustively.
 * Each compact constructor normalises its inputs as it runs: lists and maps are copied into
 * unmodifiable collections, a missing text or style becomes empty or Style.NONE, and image bytes
 * are cloned, so a caller cannot change a built document through its own references.
 */
package com.rennerio.scadaops.sdk.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The renderer-neutral description of a report document: a page, a header, a
 * body of layout blocks, a footer, and a title.
 */
public record ReportDocument(Page page, List<Block> header, List<Block> body,
                             List<Block> footer, String title) {

    /**
     * List.copyOf throws on a null header, body or footer list and on any null block inside one. A
     * null title becomes an empty string, so renderers never see a null title.
     */
    public ReportDocument {
        Objects.requireNonNull(page, "page");
        header = List.copyOf(header);
        body = List.copyOf(body);
        footer = List.copyOf(footer);
        title = title == null ? "" : title;
    }

    /** Page geometry: a page-size name, the orientation, and the margin. */
    public record Page(String size, boolean landscape, float margin) {
        public Page {
            Objects.requireNonNull(size, "size");
        }
    }

    /** A layout block: a text line, a table, a chart, an image, spacing, or a page break. */
    public sealed interface Block
            permits Text, Table, Chart, Image, Spacer, PageBreak {
    }

    /**
     * Styling for a block or row. Every field except {@code bold} is optional
     * ({@code null}), so {@link #NONE} is the no-op default.
     */
    public record Style(Float fontSize, boolean bold,
                        String color, String background, String align) {
        /**
         * This is the shared default for a Text or Row built with a null style, so renderers never
         * receive a null style.
         */
        public static final Style NONE = new Style(null, false, null, null, null);
    }

    /** A text block, optionally styled. */
    public record Text(String text, Style style) implements Block {
        public Text {
            text = text == null ? "" : text;
            style = style == null ? Style.NONE : style;
        }
    }

    /** What role a {@link Row} plays -- a column header, a data row, a group band, or a total. */
    public enum RowKind {
        HEADER, BODY, GROUP, TOTAL
    }

    /** A table row: its cell values (display strings), its kind, and an optional per-row style. */
    public record Row(List<String> cells, RowKind kind, Style style) {
        public Row {
            // List.copyOf throws on a null cell, so a missing value must be turned into a display
            // string before the row is built.
            cells = List.copyOf(cells);
            Objects.requireNonNull(kind, "kind");
            style = style == null ? Style.NONE : style;
        }
    }

    /**
     * A table: its source, the column labels, per-column widths and alignments,
     * the rows, and whether the header repeats.
     */
    public record Table(String source, List<String> labels, List<Float> widths,
                        List<String> aligns, List<Row> rows, boolean repeatHeader) implements Block {
        public Table {
            source = source == null ? "" : source;
            // Labels and rows reject null entries, while widths and aligns below allow them.
            labels = List.copyOf(labels);
            // Defensive copies that, unlike List.copyOf, accept null elements.
            widths = Collections.unmodifiableList(new ArrayList<>(widths));
            aligns = Collections.unmodifiableList(new ArrayList<>(aligns));
            rows = List.copyOf(rows);
        }
    }

    /** A chart block built from named numeric series. */
    public record Chart(String type, List<String> xLabels,
                        Map<String, List<Double>> series, float height) implements Block {
        public Chart {
            Objects.requireNonNull(type, "type");
            xLabels = List.copyOf(xLabels);
            // Map.copyOf throws on null keys or values and does not keep insertion order, so
            // series order is not guaranteed. The copy is shallow, so the value lists themselves
            // are not copied.
            series = Map.copyOf(series);
        }
    }

    /** An image block. */
    public record Image(byte[] bytes, float width, float height) implements Block {
        public Image {
            // The clone separates the record's array from the caller's. The bytes() accessor
            // returns this internal array itself, not another copy.
            bytes = bytes == null ? new byte[0] : bytes.clone();
        }
    }

    /** A vertical gap. */
    public record Spacer(float height) implements Block {
    }

    /** A page break. */
    public record PageBreak() implements Block {
    }
}
