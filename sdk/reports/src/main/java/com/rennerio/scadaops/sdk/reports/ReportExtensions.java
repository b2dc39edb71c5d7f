package com.rennerio.scadaops.sdk.reports;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;

/**
 * The contract for registering report source types and renderers, and for
 * listing the registered source kinds and formats.
 */
public interface ReportExtensions {

    /** The reports wire family. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/reports");

    /** The reports extensions service. */
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.reports/extensions");

    /** The reports extend wire. */
    NamespacedId EXTEND = new NamespacedId("com.rennerio.scadaops/reports.extend");

    /** Every registered source-type descriptor. */
    List<ReportSourceType.Descriptor> sourceKinds(Invocation invocation);

    /** Every registered renderer format descriptor. */
    List<ReportRendererType.Descriptor> formats(Invocation invocation);

    /**
     * Register a data-source type. Returns an {@link AutoCloseable} that
     * deregisters it when closed.
     */
    AutoCloseable register(Invocation invocation, ReportSourceType source);

    /**
     * Register a renderer format. Returns an {@link AutoCloseable} that
     * deregisters it when closed.
     */
    AutoCloseable register(Invocation invocation, ReportRendererType renderer);
}
