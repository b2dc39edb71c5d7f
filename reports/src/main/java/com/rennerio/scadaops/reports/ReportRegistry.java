/*
 * Tracks the report output formats and source kinds that can be used. Built-in renderers are
 * loaded at construction, and callers add more through register, which returns a handle whose
 * close undoes that registration. Every map access is synchronized on the instance, and each add
 * or remove notifies the listeners given to onChange. Built-in source kinds are not stored here:
 * they come from Sources and are only checked for conflicts and included in listings. Lookup
 * methods resolve a format or kind, with fallback content type and extension for unknown formats.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.reports.ReportDocument;
import com.rennerio.scadaops.sdk.reports.ReportExtensions;
import com.rennerio.scadaops.sdk.reports.ReportRendererType;
import com.rennerio.scadaops.sdk.reports.ReportSourceType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Registry of report source kinds and output formats. */
final class ReportRegistry implements ReportExtensions {
    /**
     * Insertion order is kept, so formats() and sourceKinds() list entries in registration order.
     */
    private final Map<String, ReportRendererType> renderers = new LinkedHashMap<>();
    private final Map<String, ReportSourceType> sources = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * Built-ins take their format codes as keys, so a later register using the same code fails
     * with CONFLICT.
     */
    ReportRegistry() {
        for (ReportRendererType r : builtInRenderers()) {
            renderers.put(r.descriptor().format(), r);
        }
    }

    void onChange(Runnable listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized AutoCloseable register(Invocation invocation, ReportSourceType type) {
        ReportSourceType.Descriptor descriptor = type.descriptor();
        String kind = descriptor.kind();
        if (!ReportSourceType.KIND_PATTERN.matcher(kind).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Source kind must be <publisher>/<name>: " + kind);
        }
        reserved(kind.substring(0, kind.indexOf('/')), invocation);
        // Built-in kinds are not in the map, so they must be checked separately to keep them from
        // being shadowed.
        if (Sources.isBuiltIn(kind) || sources.containsKey(kind)) {
            throw new Failure(Failure.Code.CONFLICT, "Source kind " + kind + " is already registered");
        }
        sources.put(kind, type);
        changed();
        // The handle removes the entry only if this same instance is still registered. Closing it
        // twice does nothing, and a stale handle cannot remove a later registration of the same
        // kind.
        return () -> {
            synchronized (this) {
                if (sources.get(kind) == type) {
                    sources.remove(kind);
                    changed();
                }
            }
        };
    }

    @Override
    public synchronized AutoCloseable register(Invocation invocation, ReportRendererType type) {
        ReportRendererType.Descriptor descriptor = type.descriptor();
        String format = descriptor.format();
        if (!ReportRendererType.FORMAT_PATTERN.matcher(format).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Format must be <publisher>/<name>: " + format);
        }
        reserved(format.substring(0, format.indexOf('/')), invocation);
        if (renderers.containsKey(format)) {
            throw new Failure(Failure.Code.CONFLICT, "Format " + format + " is already registered");
        }
        renderers.put(format, type);
        changed();
        return () -> {
            synchronized (this) {
                if (renderers.get(format) == type) {
                    renderers.remove(format);
                    changed();
                }
            }
        };
    }

    /**
     * The reserved publisher can only be used by the module's own actor; any other actor gets
     * PERMISSION_DENIED.
     */
    private static void reserved(String publisher, Invocation invocation) {
        if (publisher.equals("com.rennerio.scadaops") && !ReportsModule.MODULE_ACTOR.equals(invocation.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The publisher com.rennerio.scadaops is reserved for the reports module");
        }
    }

    /**
     * Callers always hold the lock here. Iterating a copy lets a listener call onChange, which
     * re-enters the same lock, without causing a ConcurrentModificationException.
     */
    private void changed() {
        for (Runnable listener : List.copyOf(listeners)) {
            listener.run();
        }
    }

    @Override
    public synchronized List<ReportSourceType.Descriptor> sourceKinds(Invocation invocation) {
        // Built-in descriptors come first, then registered kinds in registration order. The
        // returned list is unmodifiable.
        List<ReportSourceType.Descriptor> out = new ArrayList<>(Sources.BUILT_IN_DESCRIPTORS);
        for (ReportSourceType t : sources.values()) {
            out.add(t.descriptor());
        }
        return List.copyOf(out);
    }

    @Override
    public synchronized List<ReportRendererType.Descriptor> formats(Invocation invocation) {
        List<ReportRendererType.Descriptor> out = new ArrayList<>();
        for (ReportRendererType r : renderers.values()) {
            out.add(r.descriptor());
        }
        return List.copyOf(out);
    }

    synchronized ReportSourceType source(String kind) {
        return sources.get(kind);
    }

    synchronized ReportRendererType renderer(String format) {
        return renderers.get(format);
    }

    synchronized boolean hasFormat(String format) {
        return renderers.containsKey(format);
    }

    /**
     * An unknown format yields the generic binary content type, and extension returns "bin" in the
     * same case.
     */
    synchronized String contentType(String format) {
        ReportRendererType r = renderers.get(format);
        return r == null ? "application/octet-stream" : r.descriptor().contentType();
    }

    synchronized String extension(String format) {
        ReportRendererType r = renderers.get(format);
        return r == null ? "bin" : r.descriptor().extension();
    }

    /**
     * The HTML and CSV strings are encoded as UTF-8 to match the charset in their content types.
     */
    static List<ReportRendererType> builtInRenderers() {
        return List.of(
                builtIn("PDF", "PDF", "application/pdf", "pdf", PdfRenderer::pdf),
                builtIn("HTML", "HTML", "text/html; charset=utf-8", "html",
                        d -> HtmlRenderer.html(d).getBytes(StandardCharsets.UTF_8)),
                builtIn("CSV", "CSV", "text/csv; charset=utf-8", "csv",
                        d -> CsvRenderer.csv(d).getBytes(StandardCharsets.UTF_8)),
                builtIn("PNG", "PNG (first page)", "image/png", "png", PdfRenderer::png));
    }

    private static ReportRendererType builtIn(String format, String label, String contentType, String extension,
                                              Function<ReportDocument, byte[]> render) {
        ReportRendererType.Descriptor descriptor = new ReportRendererType.Descriptor(format, label, contentType, extension);
        return new ReportRendererType() {
            @Override
            public ReportRendererType.Descriptor descriptor() {
                return descriptor;
            }

            @Override
            public byte[] render(Invocation invocation, ReportDocument document, RenderContext context) {
                return render.apply(document);
            }
        };
    }
}
