/*
 * Defines the factory side of a data-source plug-in. descriptor() gives the kind, label and
 * settings schema. create turns stored settings JSON and a Host view of the report into a
 * ReportSource runtime, which the caller of create must close.
 */
package com.rennerio.scadaops.sdk.reports;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The SDK contract a plug-in implements to provide a report data source kind.
 */
public interface ReportSourceType {

    /** The shape of a kind identifier: {@code publisherId/localName}. */
    Pattern KIND_PATTERN = Pattern.compile("[a-z][a-z0-9.-]{0,63}/[a-z][A-Za-z0-9_-]{0,63}");

    /** The host's own publisher id. */
    String HOST_PUBLISHER = "com.rennerio.scadaops";

    /** This source type's identity. */
    Descriptor descriptor();

    /**
     * Build the runtime from the persisted settings JSON. {@code host}
     * identifies the report.
     */
    ReportSource create(String settingsJson, Host host);

    /**
     * A data-source kind's public identity: the kind, its display label, a short
     * description (defaulting to empty), and its settings schema (defaulting to {@code "{}"}).
     */
    record Descriptor(String kind, String label, String description, String settingsSchema) {
        public Descriptor {
            // Only kind and label are required here. Unlike a renderer's extension, the kind is
            // not matched against KIND_PATTERN in this constructor.
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(label, "label");
            description = description == null ? "" : description;
            settingsSchema = settingsSchema == null ? "{}" : settingsSchema;
        }
    }

    /** The host view a source type is created with. */
    record Host(UUID reportId, String reportName, boolean development) {
        public Host {
            // Only the name is normalised, so reportId may still be null.
            reportName = reportName == null ? "" : reportName;
        }
    }
}
