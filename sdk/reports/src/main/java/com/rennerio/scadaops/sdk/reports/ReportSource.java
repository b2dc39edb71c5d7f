/*
 * Defines the runtime side of a data source. fetch takes a SourceContext for one run and returns
 * Rows. Because the interface extends AutoCloseable, whoever obtains a source must close it.
 */
package com.rennerio.scadaops.sdk.reports;

import com.rennerio.scadaops.sdk.Invocation;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The runtime a {@link ReportSourceType} creates: fetches a tabular result set
 * from one data source.
 */
public interface ReportSource extends AutoCloseable {

    /** The per-run handoff: report identity, parameters (defaulting to {@code "{}"}), run instant, and the row cap. */
    record SourceContext(UUID reportId, String reportName, String parametersJson, Instant now, int maxRows) {
        public SourceContext {
            reportName = reportName == null ? "" : reportName;
            // Like RenderContext, a null parameter string becomes "{}", and now is required.
            // maxRows is not range-checked here.
            parametersJson = parametersJson == null ? "{}" : parametersJson;
            Objects.requireNonNull(now, "now");
        }
    }

    /** A tabular result: column labels and rows of positional cell values. */
    record Rows(List<String> columns, List<List<Object>> rows) {
        public Rows {
            // Null column labels and null row lists throw, but cell values inside a row are
            // neither copied nor checked, so they may be null.
            columns = List.copyOf(columns);
            rows = List.copyOf(rows); // shallow copy; the inner row lists are not copied
        }
    }

    /** Fetch the source's rows for this run. */
    Rows fetch(Invocation invocation, SourceContext context);

    /** Release source resources; does nothing by default. */
    @Override
    default void close() {
    }
}
