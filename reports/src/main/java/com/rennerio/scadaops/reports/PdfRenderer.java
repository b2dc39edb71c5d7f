/*
 * Lays out a report document as PDF pages. A Writer walks the body blocks top to bottom, moving a
 * baseline cursor down the page and keeping one content stream open at a time, and it starts a new
 * page whenever the next element would reach the band kept for the footer. Once the body is
 * finished, a second pass reopens every page to add the header, the footer and page numbers,
 * because only then is the page count known. Table column widths come from declared percentages or
 * from measuring the cell text, and crowded applies the same measurement ahead of time. PNG output
 * renders the first page of that PDF.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.reports.ReportDocument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Renders a report document to PDF, or its first page to PNG. */
final class PdfRenderer {

    /**
     * BODY is the default font size in points, and LINE is the vertical pitch of one table text
     * line.
     */
    static final float BODY = 9.0f;
    static final float LINE = 13.0f;
    /**
     * Checked in newPage before each page is added, so a report that needs page 501 fails rather
     * than being cut short.
     */
    static final int MAX_PAGES = 500;

    private PdfRenderer() {}

    /**
     * Writer.run closes the last page stream and adds the header and footer before save is called.
     * Any IOException during layout or saving is reported as an UNAVAILABLE Failure.
     */
    static byte[] pdf(ReportDocument doc) {
        try (var document = new PDDocument()) {
            new Writer(document, doc).run();
            var out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "PDF rendering failed: " + e.getMessage());
        }
    }

    /**
     * The whole document is built and serialized, then parsed again, and page 0 is rendered at 110
     * DPI. The page cap and every layout failure therefore apply even though only the first page
     * is used.
     */
    static byte[] png(ReportDocument doc) {
        var pdf = pdf(doc);
        try (var document = Loader.loadPDF(pdf)) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, 110);
            var out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "PNG rendering failed: " + e.getMessage());
        }
    }

    /** Replaces every character outside printable Latin-1 with '?'; null becomes empty. */
    static String printable(String value) {
        // Keeps code points 0x20 to 0x7E and 0xA0 to 0xFF, so every character the Helvetica text
        // calls receive is in that range. For example, "5°C → 6°C" becomes "5°C ? 6°C".
        return value == null ? "" : value.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
    }

    /**
     * Each column's natural width (longest cell text, capped at a share of the page) and floor
     * (widest single word), both measured at body size.
     */
    static float[][] measure(ReportDocument.Table t, int n, float total, PDFont regular, PDFont bold)
            throws IOException {
        // One slot per column: need holds the natural width and word holds the widest single word,
        // both in points.
        var need = new float[n];
        var word = new float[n];
        for (var row : t.rows()) {
            // Group rows are skipped because row() draws them as one label across the whole table.
            if (row.kind() == ReportDocument.RowKind.GROUP) {
                continue;
            }
            // Only body rows that are not bold use the regular face. Header, total and bold rows
            // are measured in bold, as row() draws them.
            var font = row.kind() == ReportDocument.RowKind.BODY && !row.style().bold() ? regular : bold;
            for (int i = 0; i < row.cells().size() && i < n; i++) {
                var text = printable(row.cells().get(i));
                // Glyph widths are in thousandths of the font size, and 6 points of padding are
                // added. For example, 2500 units at size 9 gives 22.5 + 6 = 28.5 points.
                var w = font.getStringWidth(text) / 1000f * BODY + 6f;
                // The cap limits how much one long cell can claim. With 500 points of room, no
                // column asks for more than 300.
                need[i] = Math.max(need[i], Math.min(w, total * Writer.WIDEST));
                // The floor is measured per space-separated piece, so a long unbroken word sets a
                // high floor.
                for (var part : text.split(" ")) {
                    word[i] = Math.max(word[i], font.getStringWidth(part) / 1000f * BODY + 6f);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // Every column wants at least 12 points, so an empty column still gets room and the
            // sums divided in natural() are never zero.
            need[i] = Math.max(need[i], 12f);
        }
        return new float[][] {need, word};
    }

    /** Whether a table without declared widths needs more than the page width for its column floors. */
    static boolean crowded(ReportDocument.Page page, List<ReportDocument.Block> blocks) {
        // Uses the unrotated LETTER dimensions, or A4 for any other size value, minus both
        // margins.
        var base = page.size().equals("LETTER") ? PDRectangle.LETTER : PDRectangle.A4;
        float width = base.getWidth() - 2 * page.margin();
        var regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        var bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        try {
            for (var block : blocks) {
                if (block instanceof ReportDocument.Table t) {
                    // A single non-null entry makes the table use percentage widths, and such a
                    // table is never reported as crowded.
                    boolean declared = false;
                    for (var w : t.widths()) {
                        if (w != null) {
                            declared = true;
                        }
                    }
                    if (declared) {
                        continue;
                    }
                    // Treats a table with no labels as having one column, as Writer.table does.
                    int n = Math.max(1, t.labels().size());
                    float[][] m = measure(t, n, width, regular, bold);
                    float floors = 0;
                    for (int i = 0; i < n; i++) {
                        // Each column's floor is the smaller of its natural width and its widest
                        // word, the same floor natural() uses.
                        floors += Math.min(m[0][i], m[1][i]);
                    }
                    // When this holds, natural() shrinks every floor in proportion and cellLines
                    // breaks words in the middle.
                    if (floors > width) {
                        return true;
                    }
                }
            }
        } catch (IOException unmeasured) {
            // a font that cannot measure cannot prove overflow
        }
        return false;
    }

    /**
     * Holds layout state for one document. y is the current baseline in PDF coordinates, where the
     * origin is at the bottom-left, and it falls as content is placed. stream is null between
     * pages.
     */
    private static final class Writer {
        final PDDocument document;
        final ReportDocument doc;
        final PDRectangle size;
        final float margin;
        final PDFont regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        final PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        PDPageContentStream stream;
        float y;
        /**
         * Space kept at the top and bottom of every body page so that decorate can later write the
         * header and footer there without overlapping content.
         */
        float headerHeight;
        float footerHeight;
        /**
         * Set only during decorate. It stops ensure from breaking pages while header and footer
         * text is drawn onto pages that already exist.
         */
        private boolean decorating;

        /** Largest share of the page width a column's natural width may claim. */
        static final float WIDEST = 0.6f;

        Writer(PDDocument document, ReportDocument doc) {
            this.document = document;
            this.doc = doc;
            var base = doc.page().size().equals("LETTER") ? PDRectangle.LETTER : PDRectangle.A4;
            // Landscape swaps the width and height of the base size.
            size = doc.page().landscape() ? new PDRectangle(base.getHeight(), base.getWidth()) : base;
            margin = doc.page().margin();
        }

        float width() {
            return size.getWidth() - 2 * margin;
        }

        /**
         * The order matters. The band heights must be known before the first newPage, which uses
         * headerHeight, and before bottom is called, which uses footerHeight. The body stream must
         * be closed before decorate appends its own streams and counts the pages for {pages}.
         */
        void run() throws IOException {
            headerHeight = textHeight(doc.header());
            footerHeight = textHeight(doc.footer());
            newPage();
            for (var block : doc.body()) {
                block(block);
            }
            close();
            decorate();
        }

        /**
         * Counts each Text block as one line of fontSize + 4, however long its text is, and adds a
         * 6-point gap if there is any text. For example, texts at 9 and 12 points give 13 + 16 + 6
         * = 35.
         */
        private float textHeight(List<ReportDocument.Block> blocks) {
            float h = 0;
            for (var b : blocks) {
                if (b instanceof ReportDocument.Text t) {
                    h += (t.style().fontSize() == null ? BODY : t.style().fontSize()) + 4;
                }
            }
            return h == 0 ? 0 : h + 6;
        }

        void newPage() throws IOException {
            // The previous page's stream must be closed before a new page takes its place.
            close();
            if (document.getNumberOfPages() >= MAX_PAGES) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "The report exceeds " + MAX_PAGES
                        + " pages");
            }
            var page = new PDPage(size);
            document.addPage(page);
            stream = new PDPageContentStream(document, page);
            // The cursor starts below the top margin and the header band.
            y = size.getHeight() - margin - headerHeight;
        }

        float bottom() {
            // Content stops 12 points above the footer band.
            return margin + footerHeight + 12;
        }

        void ensure(float height) throws IOException {
            // Breaks the page only when the element would cross bottom(). An element taller than a
            // whole page still overflows the fresh page.
            if (!decorating && y - height < bottom()) {
                newPage();
            }
        }

        void block(ReportDocument.Block block) throws IOException {
            switch (block) {
                // Free text uses the full content width, starting at the left margin.
                case ReportDocument.Text t -> text(t.text(), t.style(), width(), margin);
                case ReportDocument.Spacer s -> {
                    ensure(s.height());
                    y -= s.height();
                }
                case ReportDocument.PageBreak p -> newPage();
                case ReportDocument.Image i -> image(i);
                case ReportDocument.Chart c -> chart(c);
                case ReportDocument.Table t -> table(t);
            }
        }

        /**
         * Each wrapped line first moves y down by fontSize + 4, so y is that line's baseline.
         * Center and right alignment use the measured width of the line. The colour is reset to
         * black after each line so later drawing is not tinted.
         */
        void text(String raw, ReportDocument.Style style, float width, float x) throws IOException {
            float fontSize = style.fontSize() == null ? BODY : style.fontSize();
            var font = style.bold() ? bold : regular;
            var paragraphs = new ArrayList<String>();
            for (var paragraph : (raw == null ? "" : raw).split("\n", -1)) {
                paragraphs.add(printable(paragraph));
            }
            for (var line : wrap(font, fontSize, String.join("\n", paragraphs), width)) {
                ensure(fontSize + 4);
                y -= fontSize + 4;
                float lineWidth = font.getStringWidth(line) / 1000f * fontSize;
                float at = x;
                if ("center".equals(style.align())) {
                    at = x + (width - lineWidth) / 2;
                } else if ("right".equals(style.align())) {
                    at = x + width - lineWidth;
                }
                color(style.color());
                stream.beginText();
                stream.setFont(font, fontSize);
                stream.newLineAtOffset(at, y);
                stream.showText(line);
                stream.endText();
                color(null);
            }
        }

        /**
         * Expects "#RRGGBB": the first character is dropped and the rest is read as hexadecimal.
         * For example, "#FF8000" gives 1.0, about 0.502 and 0.0. A value that does not parse makes
         * parseInt throw NumberFormatException.
         */
        void color(String hex) throws IOException {
            if (hex == null) {
                stream.setNonStrokingColor(0f, 0f, 0f);
                return;
            }
            int rgb = Integer.parseInt(hex.substring(1), 16);
            stream.setNonStrokingColor(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f,
                    (rgb & 0xff) / 255f);
        }

        /**
         * Greedy wrapping. Words are added while the line fits, and a word wider than the whole
         * width is still placed alone on its own line, so such a line can extend past the width.
         * The -1 limit keeps empty paragraphs as blank lines.
         */
        List<String> wrap(PDFont font, float fontSize, String text, float width) throws IOException {
            var out = new ArrayList<String>();
            for (var paragraph : text.split("\n", -1)) {
                var line = new StringBuilder();
                for (var word : paragraph.split(" ")) {
                    var candidate = line.isEmpty() ? word : line + " " + word;
                    if (font.getStringWidth(candidate) / 1000f * fontSize <= width || line.isEmpty()) {
                        line = new StringBuilder(candidate);
                    } else {
                        out.add(line.toString());
                        line = new StringBuilder(word);
                    }
                }
                out.add(line.toString());
            }
            return out;
        }

        /**
         * Removes characters from the end, one at a time, until the prefix plus "..." fits. If no
         * prefix of at least one character fits, only "..." is returned.
         */
        String clip(PDFont font, float fontSize, String text, float width) throws IOException {
            if (font.getStringWidth(text) / 1000f * fontSize <= width) {
                return text;
            }
            for (int end = text.length() - 1; end > 0; end--) {
                var candidate = text.substring(0, end) + "...";
                if (font.getStringWidth(candidate) / 1000f * fontSize <= width) {
                    return candidate;
                }
            }
            return "...";
        }

        void table(ReportDocument.Table t) throws IOException {
            // Stores this table's alignments in a field so that alignOf can read them while rows
            // are drawn.
            tableAligns(t.aligns());
            int n = Math.max(1, t.labels().size());
            float[] widths = widths(t, n);
            // The first row is used as the repeated header whatever its kind.
            ReportDocument.Row header = t.rows().isEmpty() ? null : t.rows().getFirst();
            boolean first = true;
            for (var row : t.rows()) {
                // A row is never split. If its full height, lines × LINE, would reach the footer
                // band, the whole row moves to a new page. When the header is repeated there, it
                // is drawn without checking space again.
                if (y - LINE * lines(row, widths) < bottom()) {
                    newPage();
                    if (!first && header != null && t.repeatHeader()
                            && row.kind() != ReportDocument.RowKind.HEADER) {
                        row(header, widths);
                    }
                }
                row(row, widths);
                first = false;
            }
            // Leaves a 4-point gap below the table.
            y -= 4;
        }

        /**
         * Declared values are percentages of the content width. For example, [50, null, null] on
         * 500 points gives 250, 125 and 125. If the declared values add up to more than 100, every
         * column is scaled by that total instead: [80, 40] gives 333.3 and 166.7, and undeclared
         * columns get 0.
         */
        float[] widths(ReportDocument.Table t, int n) throws IOException {
            boolean anyDeclared = false;
            // Only the first n entries count, so declared widths beyond the labels are ignored.
            for (int i = 0; i < n; i++) {
                if (i < t.widths().size() && t.widths().get(i) != null) {
                    anyDeclared = true;
                }
            }
            if (!anyDeclared) {
                return natural(t, n, width());
            }
            var out = new float[n];
            float declared = 0;
            int undeclared = 0;
            for (int i = 0; i < n; i++) {
                var w = i < t.widths().size() ? t.widths().get(i) : null;
                if (w != null) {
                    declared += w;
                } else {
                    undeclared++;
                }
            }
            float total = width();
            float rest = Math.max(0, 100 - declared);
            for (int i = 0; i < n; i++) {
                var w = i < t.widths().size() ? t.widths().get(i) : null;
                float pct = w != null ? w : (undeclared == 0 ? 0 : rest / undeclared);
                out[i] = total * pct / Math.max(100, declared);
            }
            return out;
        }

        /**
         * Splits the width by measured demand. When the natural widths fit, the slack is spread in
         * proportion to them. Otherwise every column starts at its floor; columns that need no more
         * than a fair share of the remaining room get their natural width, and the rest share what
         * is left in proportion to what they still want.
         */
        float[] natural(ReportDocument.Table t, int n, float total) throws IOException {
            var m = measure(t, n, total, regular, bold);
            var need = m[0];
            var word = m[1];
            float sum = 0;
            for (int i = 0; i < n; i++) {
                sum += need[i];
            }
            var out = new float[n];
            // The division is safe because each need is at least 12 and n is at least 1. For
            // example, needs of 100 and 200 in 600 points share the 300 points of slack as 100 and
            // 200, giving 200 and 400.
            if (sum <= total) {
                for (int i = 0; i < n; i++) {
                    out[i] = need[i] + (total - sum) * need[i] / sum;
                }
                return out;
            }
            // Floor: the widest single word, or the natural width when that is smaller.
            var floor = new float[n];
            float floors = 0;
            for (int i = 0; i < n; i++) {
                floors += floor[i] = Math.min(need[i], word[i]);
            }
            // Even the floors do not fit, so they are scaled down together, and cellLines then
            // breaks words across lines.
            if (floors >= total) {
                for (int i = 0; i < n; i++) {
                    out[i] = floor[i] * total / floors;
                }
                return out;
            }
            var settled = new boolean[n];
            float room = total - floors;
            int open = n;
            boolean changed = true;
            // The fair share is recomputed after each pass, because settling columns that want
            // little leaves more room per open column. For example, with a total of 300, floors of
            // 50 each and needs of 60, 200 and 200: the room is 150 and the fair share 50, so
            // column 0 settles at 60. Next pass the fair share is 70 and the others want 150 each,
            // so the loop stops.
            while (changed && open > 0) {
                changed = false;
                float fair = room / open;
                for (int i = 0; i < n; i++) {
                    if (!settled[i] && need[i] - floor[i] <= fair) {
                        out[i] = need[i];
                        settled[i] = true;
                        room -= need[i] - floor[i];
                        open--;
                        changed = true;
                    }
                }
            }
            // Every column still open wants more than the last fair share, so wants is positive
            // here. In the example, columns 1 and 2 each get 50 + 140 × 150 / 300 = 120, and the
            // widths add up exactly to 300.
            float wants = 0;
            for (int i = 0; i < n; i++) {
                if (!settled[i]) {
                    wants += need[i] - floor[i];
                }
            }
            for (int i = 0; i < n; i++) {
                if (!settled[i]) {
                    out[i] = floor[i] + room * (need[i] - floor[i]) / wants;
                }
            }
            return out;
        }

        /** Most lines a table cell shows; the rest is joined into a clipped last line. */
        static final int MAX_LINES = 6;

        /** Wraps one cell to its column width, breaking overlong words and clipping past MAX_LINES. */
        List<String> cellLines(PDFont font, float fontSize, String text, float width) throws IOException {
            var lines = new ArrayList<String>();
            var line = new StringBuilder();
            for (var word : text.split(" ", -1)) {
                var candidate = line.isEmpty() ? word : line + " " + word;
                if (font.getStringWidth(candidate) / 1000f * fontSize <= width) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    if (!line.isEmpty()) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    // A word wider than the column is broken across hyphen-free lines.
                    var rest = word;
                    while (font.getStringWidth(rest) / 1000f * fontSize > width && rest.length() > 1) {
                        int end = rest.length() - 1;
                        while (end > 1 && font.getStringWidth(rest.substring(0, end)) / 1000f * fontSize
                                > width) {
                            end--;
                        }
                        lines.add(rest.substring(0, end));
                        rest = rest.substring(end);
                    }
                    line.append(rest);
                }
            }
            lines.add(line.toString());
            if (lines.size() > MAX_LINES) {
                var kept = new ArrayList<String>(lines.subList(0, MAX_LINES - 1));
                kept.add(clip(font, fontSize, String.join(" ",
                        lines.subList(MAX_LINES - 1, lines.size())), width));
                return kept;
            }
            return lines;
        }

        int lines(ReportDocument.Row row, float[] widths) throws IOException {
            // A group row is one clipped line, so it always takes exactly one LINE.
            if (row.kind() == ReportDocument.RowKind.GROUP) {
                return 1;
            }
            var font = row.kind() == ReportDocument.RowKind.BODY && !row.style().bold() ? regular : bold;
            // The font size is capped at BODY + 1, which is 10, so text fits the fixed 13-point
            // row pitch. The same font and size rules are repeated in row() so that measuring and
            // drawing agree.
            float fontSize = row.style().fontSize() == null ? BODY
                    : Math.min(row.style().fontSize(), BODY + 1);
            int most = 1;
            for (int i = 0; i < row.cells().size() && i < widths.length; i++) {
                most = Math.max(most, cellLines(font, fontSize, printable(row.cells().get(i)),
                        widths[i] - 4).size());
            }
            return most;
        }

        void row(ReportDocument.Row row, float[] widths) throws IOException {
            int lines = lines(row, widths);
            // Moves y to the first baseline. Together with the move after drawing, the row uses
            // exactly lines × LINE.
            y -= LINE;
            float x = margin;
            float total = 0;
            for (float w : widths) {
                total += w;
            }
            if (row.kind() == ReportDocument.RowKind.GROUP || row.kind() == ReportDocument.RowKind.HEADER
                    || row.style().background() != null) {
                if (row.style().background() != null) {
                    color(row.style().background());
                } else {
                    // Without an explicit background, header rows get a darker grey (0.88) and
                    // group rows a lighter one (0.95).
                    stream.setNonStrokingColor(row.kind() == ReportDocument.RowKind.HEADER ? 0.88f
                            : 0.95f, row.kind() == ReportDocument.RowKind.HEADER ? 0.88f : 0.95f,
                            row.kind() == ReportDocument.RowKind.HEADER ? 0.88f : 0.95f);
                }
                // The band starts 3 points below the last line's baseline and is lines × LINE
                // tall. For a two-line row, it starts at y − 16 and is 26 points tall.
                stream.addRect(margin, y - 3 - (lines - 1) * LINE, total, LINE * lines);
                stream.fill();
                stream.setNonStrokingColor(0f, 0f, 0f);
            }
            if (row.kind() == ReportDocument.RowKind.TOTAL) {
                stream.setLineWidth(0.5f);
                // Total rows get a thin rule along the top edge of their band.
                stream.moveTo(margin, y + LINE - 3);
                stream.lineTo(margin + total, y + LINE - 3);
                stream.stroke();
            }
            var font = row.kind() == ReportDocument.RowKind.BODY && !row.style().bold() ? regular : bold;
            float fontSize = row.style().fontSize() == null ? BODY
                    : Math.min(row.style().fontSize(), BODY + 1);
            color(row.style().color());
            if (row.kind() == ReportDocument.RowKind.GROUP) {
                stream.beginText();
                stream.setFont(font, fontSize);
                stream.newLineAtOffset(x + 2, y);
                // A group row shows only its first cell, clipped to the full width of the table.
                stream.showText(clip(font, fontSize, printable(row.cells().getFirst()), total - 4));
                stream.endText();
            } else {
                for (int i = 0; i < row.cells().size() && i < widths.length; i++) {
                    var parts = cellLines(font, fontSize, printable(row.cells().get(i)), widths[i] - 4);
                    // Header rows are always left-aligned. Only body and total rows use the
                    // table's column alignments.
                    var align = row.kind() != ReportDocument.RowKind.BODY
                            && row.kind() != ReportDocument.RowKind.TOTAL ? "left" : alignOf(row, i);
                    for (int k = 0; k < parts.size(); k++) {
                        var cell = parts.get(k);
                        float cellWidth = font.getStringWidth(cell) / 1000f * fontSize;
                        float at = x + 2;
                        if (align.equals("right")) {
                            at = x + widths[i] - 2 - cellWidth;
                        } else if (align.equals("center")) {
                            at = x + (widths[i] - cellWidth) / 2;
                        }
                        stream.beginText();
                        stream.setFont(font, fontSize);
                        // Each further wrapped line of the cell sits one LINE lower.
                        stream.newLineAtOffset(at, y - k * LINE);
                        stream.showText(cell);
                        stream.endText();
                    }
                    x += widths[i];
                }
            }
            y -= (lines - 1) * LINE;
            color(null);
        }


        /**
         * Not cleared after a table ends. It is replaced only when the next table calls
         * tableAligns.
         */
        private List<String> currentAligns;

        private String alignOf(ReportDocument.Row row, int i) {
            var aligns = currentAligns;
            return aligns == null || i >= aligns.size() || aligns.get(i) == null ? "left" : aligns.get(i);
        }

        void image(ReportDocument.Image image) throws IOException {
            PDImageXObject object;
            try {
                // PDFBox picks the decoder from the bytes themselves. Data that cannot be decoded
                // becomes an INVALID_CONFIGURATION Failure.
                object = PDImageXObject.createFromByteArray(document, image.bytes(), "image");
            } catch (IOException bad) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Image data is not a PNG or JPEG");
            }
            // The height defaults to 120 points, and a missing width follows the image's aspect
            // ratio. For example, an 800×400 image becomes 240×120. An image wider than the
            // content width is scaled down with its proportions kept.
            float h = image.height() > 0 ? image.height() : 120;
            float w = image.width() > 0 ? image.width()
                    : object.getWidth() * h / Math.max(1, object.getHeight());
            if (w > width()) {
                h = h * width() / w;
                w = width();
            }
            // Keeps 3 points of space above and below the image.
            ensure(h + 6);
            y -= h + 3;
            stream.drawImage(object, margin, y, w, h);
            y -= 3;
        }

        void chart(ReportDocument.Chart chart) throws IOException {
            // The plot is at least 60 points tall. Its frame starts 40 points right of the margin
            // to make room for the value labels. The cursor ends 18 points below the plot, leaving
            // space for the legend. For example, y = 700 and h = 100 give top 694, bottom 600 and
            // a new y of 582.
            float h = Math.max(60, chart.height());
            ensure(h + 24);
            float left = margin + 40;
            float width = width() - 48;
            float top = y - 6;
            float bottom = y - h;
            y = bottom - 18;
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (var series : chart.series().values()) {
                for (var value : series) {
                    if (value != null) {
                        min = Math.min(min, value);
                        max = Math.max(max, value);
                    }
                }
            }
            // If there are no non-null values at all, a 0 to 1 range is used.
            if (min == Double.POSITIVE_INFINITY) {
                min = 0;
                max = 1;
            }
            if (chart.type().equals("BAR")) {
                // Bars always grow from zero, so zero must be inside the range.
                min = Math.min(0, min);
                max = Math.max(0, max);
            }
            if (max == min) {
                // A flat series would otherwise divide by zero when values are mapped to heights.
                max = min + 1;
            }
            stream.setLineWidth(0.5f);
            stream.setStrokingColor(0.4f, 0.4f, 0.4f);
            stream.moveTo(left, top);
            stream.lineTo(left, bottom);
            stream.lineTo(left + width, bottom);
            stream.stroke();
            label(String.valueOf(round(max)), margin, top - 6, 7);
            label(String.valueOf(round(min)), margin, bottom - 2, 7);
            int n = chart.xLabels().size();
            float[][] palette = {{0.1f, 0.4f, 0.8f}, {0.9f, 0.4f, 0.1f}, {0.2f, 0.6f, 0.3f},
                    {0.6f, 0.2f, 0.6f}, {0.5f, 0.5f, 0.1f}};
            int k = 0;
            for (var s : chart.series().entrySet()) {
                var c = palette[k % palette.length];
                stream.setStrokingColor(c[0], c[1], c[2]);
                stream.setNonStrokingColor(c[0], c[1], c[2]);
                var values = s.getValue();
                if (chart.type().equals("BAR")) {
                    // Each x label gets a slot, split into one bar width per series plus one
                    // spare, and bars start half a bar in. For example, a width of 400 with 4
                    // labels and 2 series gives slots of 100 and bars of about 33.3.
                    float slot = width / Math.max(1, n);
                    float barWidth = slot / (chart.series().size() + 1);
                    for (int i = 0; i < n && i < values.size(); i++) {
                        var v = values.get(i);
                        if (v == null) {
                            continue;
                        }
                        float zero = (float) (bottom + (0 - min) / (max - min) * (top - bottom));
                        float yv = (float) (bottom + (v - min) / (max - min) * (top - bottom));
                        stream.addRect(left + i * slot + k * barWidth + barWidth / 2, Math.min(zero, yv),
                                barWidth, Math.abs(yv - zero));
                        stream.fill();
                    }
                } else {
                    boolean started = false;
                    int drawn = 0;
                    float onlyX = 0;
                    float onlyY = 0;
                    for (int i = 0; i < n && i < values.size(); i++) {
                        var v = values.get(i);
                        if (v == null) {
                            continue;
                        }
                        // Points are spread evenly from the left edge to the right edge, and a
                        // single label is centred. Null values are skipped, so the line joins
                        // straight to the next value.
                        float xv = left + (n == 1 ? width / 2 : i * width / (n - 1));
                        float yv = (float) (bottom + (v - min) / (max - min) * (top - bottom));
                        if (started) {
                            stream.lineTo(xv, yv);
                        } else {
                            stream.moveTo(xv, yv);
                        }
                        started = true;
                        drawn++;
                        onlyX = xv;
                        onlyY = yv;
                    }
                    stream.stroke();
                    // A single point draws no visible line, so it is marked with a 4-point square.
                    if (drawn == 1) {
                        stream.addRect(onlyX - 2, onlyY - 2, 4, 4);
                        stream.fill();
                    }
                }
                // Legend entries are placed 90 points apart along the bottom.
                label(s.getKey(), left + k * 90, bottom - 10, 7);
                k++;
            }
            stream.setStrokingColor(0f, 0f, 0f);
            stream.setNonStrokingColor(0f, 0f, 0f);
            if (n > 0) {
                // Only the first and last x labels are drawn, just above the plot.
                label(printable(chart.xLabels().getFirst()), left, top + 2, 6);
                if (n > 1) {
                    label(printable(chart.xLabels().getLast()), left + width - 60, top + 2, 6);
                }
            }
        }

        private static double round(double v) {
            // Magnitudes of 100 or more are rounded to whole numbers, and smaller values to two
            // decimals. The result is a double, so 1234.56 is shown as "1235.0" and 3.14159 as
            // "3.14".
            return Math.abs(v) >= 100 ? Math.round(v) : Math.round(v * 100) / 100.0;
        }

        void label(String text, float x, float at, float fontSize) throws IOException {
            stream.beginText();
            stream.setFont(regular, fontSize);
            stream.newLineAtOffset(x, at);
            // Every label is clipped to 120 points.
            stream.showText(clip(regular, fontSize, printable(text), 120));
            stream.endText();
        }

        /**
         * Safe to call repeatedly: it does nothing once stream is null.
         */
        void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
            stream = null;
        }

        /**
         * Each finished page is reopened in append mode, with compression and a reset graphics
         * state, so the new text is drawn after the body content. The header starts 2 points above
         * the top margin, and because text() lowers y before each line, its first baseline falls
         * inside the header band. If there is no footer, a right-aligned "Page n of total" is
         * drawn in the bottom margin.
         */
        void decorate() throws IOException {
            decorating = true;
            int total = document.getNumberOfPages();
            for (int n = 0; n < total; n++) {
                var page = document.getPage(n);
                try (var s = new PDPageContentStream(document, page,
                        PDPageContentStream.AppendMode.APPEND, true, true)) {
                    stream = s;
                    // For example, an A4 page 842 points high with a margin of 36 gives y = 808,
                    // and a 9-point first line has its baseline at 795.
                    y = size.getHeight() - margin + 2;
                    for (var b : doc.header()) {
                        if (b instanceof ReportDocument.Text t) {
                            text(placeholders(t.text(), n + 1, total), t.style(), width(), margin);
                        }
                    }
                    y = margin + footerHeight - 4;
                    for (var b : doc.footer()) {
                        if (b instanceof ReportDocument.Text t) {
                            text(placeholders(t.text(), n + 1, total), t.style(), width(), margin);
                        }
                    }
                    if (doc.footer().isEmpty()) {
                        y = margin / 2 + 8;
                        text("Page " + (n + 1) + " of " + total, new ReportDocument.Style(8f, false,
                                null, null, "right"), width(), margin);
                    }
                    stream = null;
                }
            }
        }

        /**
         * Fills in the page tokens. For example, "Page {page} of {pages}" on page 3 of 7 becomes
         * "Page 3 of 7".
         */
        static String placeholders(String text, int page, int pages) {
            return text.replace("{page}", String.valueOf(page)).replace("{pages}", String.valueOf(pages));
        }

        void tableAligns(List<String> aligns) {
            this.currentAligns = aligns;
        }
    }
}
