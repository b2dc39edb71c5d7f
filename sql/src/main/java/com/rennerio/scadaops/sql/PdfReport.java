/*
 * Renders a SQL result table as a paginated PDF and returns the document bytes. render checks the
 * row limit, prints a title block, then passes each row to the Writer. The Writer tracks a
 * baseline y that moves down the page, and when the next row would fall into the bottom band it
 * starts a new page and repeats the header row. Every string goes through printable and then clip
 * before it is drawn. Page numbers are stamped in a second pass by footers, which runs after the
 * last stream is closed because the total page count is known only then.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Paginated A4 tables via PDFBox. Text is restricted to the
 * Helvetica-encodable character range.
 */
final class PdfReport {

    /**
     * Generation times always print in UTC, whatever the server's zone is.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    // Layout constants (points; A4 portrait is 595x842).
    static final float MARGIN = 36f;
    static final float ROW_HEIGHT = 14f;
    static final float BODY_SIZE = 9f;
    /**
     * Checked before any PDF object is created, so an oversized table fails as a configuration
     * error before any rendering work.
     */
    static final int MAX_ROWS = 100_000;

    private PdfReport() { }

    static byte[] render(String name, ReportDef.Template template, SqlRuntime.Table table,
                         Instant generatedAt)
    {
        if (table.rows().size() > MAX_ROWS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "PDF reports hold at most " + MAX_ROWS + " rows");
        }
        try (PDDocument document = new PDDocument()) {
            PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

            // Landscape swaps the A4 dimensions, giving an 842x595 page.
            PDRectangle page = template.landscape()
                    ? new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth())
                    : PDRectangle.A4;
            float usable = page.getWidth() - 2 * MARGIN;
            // All columns share the usable width equally, and the floor of one keeps the division
            // defined when there are no headers. Example: portrait with 4 headers gives (595 - 72)
            // / 4 = 130.75 points each.
            int columns = Math.max(1, table.headers().size());
            float columnWidth = usable / columns;

            Writer writer = new Writer(document, page, regular, bold);
            writer.newPage();
            writer.text(bold, 16f, template.title() == null ? name : template.title());
            if (template.subtitle() != null) {
                writer.text(regular, 11f, template.subtitle());
            }
            // The count is the size of the whole table, not the number of rows on the first page.
            writer.text(regular, 8.5f, "Generated " + WHEN.format(generatedAt)
                    + " - " + table.rows().size() + " rows");
            writer.gap(6f);
            writer.header(table.headers(), columnWidth);

            for (List<Object> row : table.rows()) {
                // Checked before each row, so every continuation page gets its header and at least
                // one row.
                if (writer.needsPage()) {
                    writer.newPage();
                    writer.header(table.headers(), columnWidth);
                }
                writer.row(row, columnWidth);
            }
            // The body stream must be closed before footers appends new streams to the same pages
            // and before save.
            writer.close();
            writer.footers();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException ioe) {
            // Failure is thrown unchecked, and any PDFBox I/O error is reported as UNAVAILABLE
            // with the exception message.
            throw new Failure(Failure.Code.UNAVAILABLE, "PDF rendering failed: " + ioe.getMessage());
        }
    }

    /** Convert a value to text the Standard-14 Helvetica font can encode. */
    static String printable(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        // Anything outside 0x20-0x7E and 0xA0-0xFF, including tabs and newlines, becomes "?", so
        // only those ranges reach the Helvetica font.
        return text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
    }

    /** Fit text into a column width, truncating with an ellipsis. */
    static String clip(PDFont font, float size, String text, float maxWidth) throws IOException {
        // PDFBox string widths are in thousandths of the font size, so width / 1000 * size gives
        // points; a width of 5000 at size 9 is 45 points.
        if (font.getStringWidth(text) / 1000f * size <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        // Drops one trailing character at a time and measures again with the ellipsis appended, so
        // the first cut that fits is the longest one.
        for (int end = text.length() - 1; end > 0; end--) {
            String cut = text.substring(0, end) + ellipsis;
            if (font.getStringWidth(cut) / 1000f * size <= maxWidth) {
                return cut;
            }
        }
        // If even one character plus the ellipsis overflows, the bare ellipsis is returned, even
        // when it does not fit either.
        return ellipsis;
    }

    /** Stateful page writer. */
    private static final class Writer {
        private final PDDocument document;
        private final PDRectangle size;
        private final PDFont regular;
        private final PDFont bold;
        /**
         * Null before the first newPage and after close, so text, header and row need newPage to
         * have been called first.
         */
        private PDPageContentStream stream;
        /**
         * Baseline of the last drawn line, measured up from the bottom edge; each drawing call
         * lowers it before it draws.
         */
        private float y;

        Writer(PDDocument document, PDRectangle size, PDFont regular, PDFont bold) {
            this.document = document;
            this.size = size;
            this.regular = regular;
            this.bold = bold;
        }

        void newPage() throws IOException {
            // Closing first means at most one content stream is open at any time.
            close();
            PDPage page = new PDPage(size);
            document.addPage(page);
            stream = new PDPageContentStream(document, page);
            // Portrait A4 starts at 842 - 36 = 806.
            y = size.getHeight() - MARGIN;
        }

        boolean needsPage() {
            // True when one more row would put its baseline under 50 points, which is the margin
            // plus 14 points kept clear. Example: y = 60 gives 46 < 50, so a new page starts.
            return y - ROW_HEIGHT < MARGIN + 14;
        }

        void gap(float points) {
            y -= points;
        }

        void text(PDFont font, float fontSize, String value) throws IOException {
            // Advances by the font size plus 4 points of leading, for example 20 points for the
            // 16-point title.
            y -= fontSize + 4f;
            stream.beginText();
            stream.setFont(font, fontSize);
            stream.newLineAtOffset(MARGIN, y);
            stream.showText(clip(font, fontSize, printable(value), size.getWidth() - 2 * MARGIN));
            stream.endText();
        }

        void header(List<String> headers, float columnWidth) throws IOException {
            y -= ROW_HEIGHT;
            stream.setLineWidth(0.5f);
            // The rule is stroked 3 points below the header baseline, across the full usable
            // width.
            stream.moveTo(MARGIN, y - 3);
            stream.lineTo(size.getWidth() - MARGIN, y - 3);
            stream.stroke();
            cells(bold, headers, columnWidth);
        }

        void row(List<Object> values, float columnWidth) throws IOException {
            y -= ROW_HEIGHT;
            cells(regular, values, columnWidth);
        }

        private void cells(PDFont font, List<?> values, float columnWidth) throws IOException {
            for (int i = 0; i < values.size(); i++) {
                stream.beginText();
                stream.setFont(font, BODY_SIZE);
                // Each cell is inset 2 points and clipped to the column width minus 4, leaving 2
                // points on each side.
                stream.newLineAtOffset(MARGIN + i * columnWidth + 2f, y);
                stream.showText(clip(font, BODY_SIZE, printable(values.get(i)), columnWidth - 4f));
                stream.endText();
            }
        }

        void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
            // Nulling the field makes close idempotent, so newPage can call it unconditionally.
            stream = null;
        }

        /** Stamp "Page N of M" onto every page; runs after all pages are written. */
        void footers() throws IOException {
            int pages = document.getNumberOfPages();
            for (int i = 0; i < pages; i++) {
                PDPage page = document.getPage(i);
                // APPEND adds a stream after the existing page content, and the final true resets
                // the graphics state, so state left by the body does not carry into the footer.
                try (PDPageContentStream footer = new PDPageContentStream(
                        document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    String text = "Page " + (i + 1) + " of " + pages;
                    float width = regular.getStringWidth(text) / 1000f * 8f;
                    footer.beginText();
                    footer.setFont(regular, 8f);
                    // Right-aligned at the right margin, 18 points above the page bottom, below
                    // the lowest row baseline of 50.
                    footer.newLineAtOffset(size.getWidth() - MARGIN - width, MARGIN - 18f);
                    footer.showText(text);
                    footer.endText();
                }
            }
        }
    }
}
