/*
 * Flattens only the body's Table blocks into CSV text, each preceded by a "# source" line and
 * separated from the previous table by a blank line, with CRLF line ends; header, footer, text,
 * charts and images are left out.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.reports.ReportDocument;

/** Spreadsheet sibling of the PDF: the report body's tables as rows. */
final class CsvRenderer {

    private CsvRenderer() {
    }

    static String csv(ReportDocument doc) {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (ReportDocument.Block block : doc.body()) {
            if (block instanceof ReportDocument.Table t) {
                if (!first) {
                    b.append("\r\n");
                }
                first = false;
                b.append("# ").append(t.source()).append("\r\n");
                for (ReportDocument.Row row : t.rows()) {
                    // Group rows emit only their single label cell; header, body and total rows
                    // emit every cell comma-joined.
                    if (row.kind() == ReportDocument.RowKind.GROUP) {
                        b.append(cell(row.cells().getFirst())).append("\r\n");
                        continue;
                    }
                    for (int i = 0; i < row.cells().size(); i++) {
                        if (i > 0) {
                            b.append(',');
                        }
                        b.append(cell(row.cells().get(i)));
                    }
                    b.append("\r\n");
                }
            }
        }
        return b.toString();
    }

    /**
     * A cell is quoted only when it holds a comma, quote, CR or LF, with inner quotes doubled:
     * a"b,c becomes "a""b,c". null becomes empty.
     */
    static String cell(String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
