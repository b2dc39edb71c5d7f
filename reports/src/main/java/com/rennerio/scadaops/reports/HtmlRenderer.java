/*
 * Turns a ReportDocument into one self-contained HTML string: html writes a fixed stylesheet, then
 * passes each header, body and footer block to block, which picks markup by the block's type and
 * hands tables and charts to their own builders. Every builder appends to the one StringBuilder
 * passed down from html, and all document text goes through escape before it reaches element
 * content or an attribute. Charts become inline SVG scaled from the data, and images become base64
 * data URLs, so the page needs no other files. The class keeps no state between calls.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.reports.ReportDocument;

import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Semantic HTML + inline SVG. */
final class HtmlRenderer {
    private HtmlRenderer() { }

    /**
     * Blocks are written in list order: header, then body, then footer. The max-width in the
     * stylesheet depends on orientation, 1100px for landscape pages and 800px otherwise.
     */
    static String html(ReportDocument doc) {
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(escape(doc.title()))
                .append("</title><style>")
                .append("body{font-family:Helvetica,Arial,sans-serif;font-size:12px;color:#111;margin:24px;max-width:")
                .append(doc.page().landscape() ? 1100 : 800).append("px}")
                .append("table{border-collapse:collapse;width:100%;margin:6px 0}th,td{padding:3px 6px;border-bottom:1px solid #ddd;text-align:left;font-size:11px}")
                .append("th{background:#e0e0e0}tr.group td{background:#f2f2f2;font-weight:bold}tr.total td{font-weight:bold;border-top:1px solid #333}")
                .append("header,footer{color:#555;font-size:11px}.block{margin:4px 0}.err{color:#b00020}</style></head><body>");
        b.append("<header>");
        for (ReportDocument.Block block : doc.header()) {
            block(b, block);
        }
        b.append("</header>");
        for (ReportDocument.Block block : doc.body()) {
            block(b, block);
        }
        b.append("<footer>");
        for (ReportDocument.Block block : doc.footer()) {
            block(b, block);
        }
        b.append("</footer></body></html>");
        return b.toString();
    }

    /**
     * The switch has no default, so it compiles only while these cases cover every Block type. A
     * new Block type needs a case here.
     */
    private static void block(StringBuilder b, ReportDocument.Block block) {
        switch (block) {
            // The HTML output is one continuous page, so both page placeholders become "1". For
            // example, "Page {page} of {pages}" becomes "Page 1 of 1".
            case ReportDocument.Text t -> b.append("<div class=\"block\" style=\"").append(escape(style(t.style())))
                    .append("\">").append(escape(t.text().replace("{page}", "1").replace("{pages}", "1")))
                    .append("</div>");
            // The cast truncates the height, so a spacer of 12.7 gives 12px.
            case ReportDocument.Spacer s -> b.append("<div style=\"height:").append((int) s.height()).append("px\"></div>");
            case ReportDocument.PageBreak p -> b.append("<div style=\"page-break-after:always\"></div>");
            // Width and height are emitted only when positive. For example, width 0 and height 50
            // give just "height:50px", and the browser scales the width. The data URL declares PNG
            // whatever the bytes hold.
            case ReportDocument.Image i -> b.append("<img class=\"block\" src=\"data:image/png;base64,")
                    .append(Base64.getEncoder().encodeToString(i.bytes())).append("\" style=\"")
                    .append(i.width() > 0 ? "width:" + (int) i.width() + "px;" : "")
                    .append(i.height() > 0 ? "height:" + (int) i.height() + "px" : "").append("\">");
            case ReportDocument.Chart c -> chart(b, c);
            case ReportDocument.Table t -> table(b, t);
        }
    }

    /**
     * n, the number of column labels, is the colspan that lets a group row stretch across the
     * whole table. Header rows become th cells, group rows show only their first cell, and every
     * other kind becomes a body or total row with per-cell alignment.
     */
    private static void table(StringBuilder b, ReportDocument.Table t) {
        b.append("<table data-source=\"").append(escape(t.source())).append("\">");
        int n = t.labels().size();
        for (ReportDocument.Row row : t.rows()) {
            switch (row.kind()) {
                case HEADER -> {
                    b.append("<tr>");
                    for (int i = 0; i < row.cells().size(); i++) {
                        b.append("<th").append(width(t, i)).append(">").append(escape(row.cells().get(i))).append("</th>");
                    }
                    b.append("</tr>");
                }
                // getFirst on an empty cells list throws NoSuchElementException, so a group row
                // needs at least one cell.
                case GROUP -> b.append("<tr class=\"group\"><td colspan=\"").append(n).append("\">")
                        .append(escape(row.cells().getFirst())).append("</td></tr>");
                default -> {
                    b.append("<tr class=\"").append(row.kind() == ReportDocument.RowKind.TOTAL ? "total" : "body")
                            .append("\" style=\"").append(escape(style(row.style()))).append("\">");
                    for (int i = 0; i < row.cells().size(); i++) {
                        // Alignment falls back to "left" when the aligns list is shorter than the
                        // row or holds null. For example, aligns [null, "right"] on a three-cell
                        // row gives left, right, left.
                        String align = i < t.aligns().size() && t.aligns().get(i) != null ? t.aligns().get(i) : "left";
                        b.append("<td style=\"text-align:").append(escape(align)).append("\">")
                                .append(escape(row.cells().get(i))).append("</td>");
                    }
                    b.append("</tr>");
                }
            }
        }
        b.append("</table>");
    }

    /**
     * Returns an empty string when there is no width for column i, so the th gets no style.
     * intValue truncates, so 33.9 becomes "width:33%".
     */
    private static String width(ReportDocument.Table t, int i) {
        Float w = i < t.widths().size() ? t.widths().get(i) : null;
        return w == null ? "" : " style=\"width:" + w.intValue() + "%\"";
    }

    /**
     * The SVG is always 720 wide and at least 80 tall. The plot spans x 44 to 710 and y 8 to h-20,
     * leaving room for the axis labels on the left and the x labels and legend below. The value
     * range comes from all non-null values across every series.
     */
    private static void chart(StringBuilder b, ReportDocument.Chart c) {
        int w = 720;
        int h = (int) Math.max(80, c.height());
        int left = 44;
        int plotW = w - left - 10;
        int top = 8;
        int bottom = h - 20;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (List<Double> s : c.series().values()) {
            for (Double v : s) {
                if (v != null) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        // With no non-null values at all, the range defaults to 0..1 so the scaling below still
        // has a valid span.
        if (min == Double.POSITIVE_INFINITY) {
            min = 0; max = 1;
        }
        // Bar charts force zero into the range so bars rise from a real baseline. For example,
        // values 5..9 give a range of 0..9.
        if (c.type().equals("BAR")) {
            min = Math.min(0, min);
            max = Math.max(0, max);
        }
        // Flat data would make max-min zero and divide by zero in the scaling. So all values of 3
        // give a range of 3..4.
        if (max == min) {
            max = min + 1;
        }
        b.append("<svg class=\"block\" width=\"").append(w).append("\" height=\"").append(h)
                .append("\" viewBox=\"0 0 ").append(w).append(' ').append(h)
                .append("\" font-size=\"9\">");
        // axes
        b.append("<line x1=\"").append(left).append("\" y1=\"").append(top).append("\" x2=\"").append(left)
                .append("\" y2=\"").append(bottom).append("\" stroke=\"#666\"/>");
        b.append("<line x1=\"").append(left).append("\" y1=\"").append(bottom).append("\" x2=\"").append(left + plotW)
                .append("\" y2=\"").append(bottom).append("\" stroke=\"#666\"/>");
        // Only two y-axis labels are drawn: max at the top and min at the bottom.
        b.append("<text x=\"2\" y=\"").append(top + 8).append("\">").append(escape(num(max))).append("</text>")
                .append("<text x=\"2\" y=\"").append(bottom).append("\">").append(escape(num(min))).append("</text>");
        // Colors cycle by series index, so a sixth series reuses the first color.
        String[] palette = {"#1a66cc", "#e6661a", "#339950", "#994d99", "#808019"};
        int n = c.xLabels().size();
        int k = 0;
        for (Map.Entry<String, List<Double>> s : c.series().entrySet()) {
            String color = palette[k % palette.length];
            List<Double> values = s.getValue();
            if (c.type().equals("BAR")) {
                // Each x label gets an equal slot, and a bar is slot/(series+1) wide, which leaves
                // one bar's width of gap. For example, with plotW 666, n=3 and 2 series, slot is
                // 222 and bw is 74. Series k=1 at i=0 then starts at 44+0+74+37=155.
                double slot = (double) plotW / Math.max(1, n);
                double bw = slot / (c.series().size() + 1);
                for (int i = 0; i < n && i < values.size(); i++) {
                    Double v = values.get(i);
                    if (v == null) {
                        continue;
                    }
                    // zero is the y of the value 0. Taking min and abs lets negative values draw
                    // downward from that line.
                    double zero = bottom - (0 - min) / (max - min) * (bottom - top);
                    double yv = bottom - (v - min) / (max - min) * (bottom - top);
                    b.append("<rect x=\"").append(fmt(left + i * slot + k * bw + bw / 2)).append("\" y=\"")
                            .append(fmt(Math.min(zero, yv))).append("\" width=\"").append(fmt(bw)).append("\" height=\"")
                            .append(fmt(Math.abs(yv - zero))).append("\" fill=\"").append(color).append("\"/>");
                }
            } else {
                StringBuilder points = new StringBuilder();
                int drawn = 0;
                double onlyX = 0, onlyY = 0;
                for (int i = 0; i < n && i < values.size(); i++) {
                    Double v = values.get(i);
                    if (v == null) {
                        continue;
                    }
                    // Points spread evenly from the left edge to the right edge, and a single
                    // label sits in the center. With n=3 the x values are 44, 377 and 710.
                    double xv = left + (n == 1 ? plotW / 2.0 : (double) i * plotW / (n - 1));
                    // Maps a value linearly so that min lands at bottom and max at top. Smaller
                    // values get larger y because SVG y grows downward.
                    double yv = bottom - (v - min) / (max - min) * (bottom - top);
                    points.append(fmt(xv)).append(',').append(fmt(yv)).append(' ');
                    drawn++;
                    onlyX = xv;
                    onlyY = yv;
                }
                // A lone point gives a polyline with one coordinate, so a circle marks it.
                if (drawn == 1) {
                    b.append("<circle r=\"3\" fill=\"").append(color).append("\" cx=\"").append(fmt(onlyX))
                            .append("\" cy=\"").append(fmt(onlyY)).append("\"/>");
                }
                b.append("<polyline fill=\"none\" stroke=\"").append(color).append("\" stroke-width=\"1.5\" points=\"")
                        .append(points.toString().trim()).append("\"/>");
            }
            // Legend entries sit 110px apart along the bottom edge, in the map's iteration order.
            b.append("<text x=\"").append(left + k * 110).append("\" y=\"").append(h - 4).append("\" fill=\"")
                    .append(color).append("\">").append(escape(s.getKey())).append("</text>");
            k++;
        }
        // Only the first and last x labels are drawn. The last one is shifted 80px left of the
        // plot's end so it stays inside the SVG.
        if (n > 0) {
            b.append("<text x=\"").append(left).append("\" y=\"").append(bottom + 10).append("\">")
                    .append(escape(c.xLabels().getFirst())).append("</text>");
        }
        if (n > 1) {
            b.append("<text x=\"").append(left + plotW - 80).append("\" y=\"").append(bottom + 10).append("\">")
                    .append(escape(c.xLabels().getLast())).append("</text>");
        }
        b.append("</svg>");
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale, as SVG number
     * syntax requires.
     */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Values of magnitude 100 or more round to whole numbers, and smaller ones to two decimals.
     * For example, 1234.56 gives "1235" and 3.14159 gives "3.14".
     */
    private static String num(double v) {
        return Math.abs(v) >= 100 ? String.valueOf(Math.round(v)) : String.valueOf(Math.round(v * 100) / 100.0);
    }

    /**
     * Only properties that are set are emitted. For example, fontSize 10.5 with bold gives
     * "font-size:10px;font-weight:bold;". Callers escape the result before placing it in a style
     * attribute.
     */
    static String style(ReportDocument.Style s) {
        StringBuilder b = new StringBuilder();
        if (s.fontSize() != null) {
            b.append("font-size:").append(s.fontSize().intValue()).append("px;");
        }
        if (s.bold()) {
            b.append("font-weight:bold;");
        }
        if (s.color() != null) {
            b.append("color:").append(s.color()).append(';');
        }
        if (s.background() != null) {
            b.append("background:").append(s.background()).append(';');
        }
        if (s.align() != null) {
            b.append("text-align:").append(s.align()).append(';');
        }
        return b.toString();
    }

    /**
     * null becomes "". Single quotes pass through unchanged, and every attribute this renderer
     * writes uses double quotes.
     */
    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }
}
