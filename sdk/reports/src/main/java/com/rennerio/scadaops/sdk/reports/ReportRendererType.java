/*
 * Defines what a renderer plug-in supplies: a Descriptor naming its format, label, content type
 * and file extension, and a render method that turns a ReportDocument into artifact bytes. The
 * RenderContext for the run goes with the document.
 */
package com.rennerio.scadaops.sdk.reports;

import com.rennerio.scadaops.sdk.Invocation;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The SDK contract a plug-in implements to render a report's output format.
 */
public interface ReportRendererType {

    /** The shape of a format identifier: {@code publisherId/localName}. */
    Pattern FORMAT_PATTERN = Pattern.compile("[a-z][a-z0-9.-]{0,63}/[a-z][A-Za-z0-9_-]{0,63}");

    /** The host's own publisher id. */
    String HOST_PUBLISHER = "com.rennerio.scadaops";

    /** This renderer's format identity. */
    Descriptor descriptor();

    /**
     * Render {@code document} into the artifact bytes.
     */
    byte[] render(Invocation invocation, ReportDocument document, RenderContext context);

    /** A format's public identity; {@code extension} is 1 to 8 lowercase letters or digits. */
    record Descriptor(String format, String label, String contentType, String extension) {
        public Descriptor {
            Objects.requireNonNull(format, "format");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(contentType, "contentType");
            Objects.requireNonNull(extension, "extension");
            // String.matches tests the whole string, so "pdf" or "xlsx" pass, while "PDF",
            // "tar.gz" or a nine-character extension throw.
            if (!extension.matches("[a-z0-9]{1,8}")) {
                throw new IllegalArgumentException("extension must be 1 to 8 lowercase letters or digits");
            }
        }
    }

    /** The render handoff: report identity, parameters (defaulting to {@code "{}"}), the current time, and the output byte cap. */
    record RenderContext(UUID reportId, String reportName, String parametersJson, Instant now, int maxBytes) {
        public RenderContext {
            reportName = reportName == null ? "" : reportName;
            // Missing parameters become an empty JSON object, so a renderer always has text it can
            // parse. maxBytes is passed through without a range check.
            parametersJson = parametersJson == null ? "{}" : parametersJson;
            Objects.requireNonNull(now, "now");
        }
    }
}
