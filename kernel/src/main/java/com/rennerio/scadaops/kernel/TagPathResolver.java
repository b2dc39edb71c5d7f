/*
 * Maps tag paths to signals by browsing each distinct parent folder through a Browser instead of
 * looking up each path on its own. resolve checks and normalizes the paths, groups them by folder,
 * and pages through each folder's direct children until every wanted path there is matched or the
 * page bound is reached. It then answers in the caller's order under the caller's own spelling;
 * the class holds no state and calls the Browser once per page.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves tag paths to the signal at each of them, browsing each folder that holds
 * a path once and reading only its direct children.
 */
final class TagPathResolver {
    /** The most paths one resolution may carry. */
    static final int MAX_PATHS = 64;

    /** Browse pages read per folder; entries beyond them are not resolved. */
    static final int MAX_PAGES = 16;

    private TagPathResolver() {
    }

    /**
     * The resolved paths, keyed as given and in the order asked. A path that names no
     * signal, or lies beyond the paging bounds, is absent from the result.
     */
    static Map<String, SignalProvider.Signal> resolve(List<String> paths, Browser browser) {
        if (paths.isEmpty() || paths.size() > MAX_PATHS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "paths must hold 1 to " + MAX_PATHS + " paths");
        }
        // Group by folder: one browse per folder, however many paths live directly in it.
        Map<String, Set<String>> byFolder = new LinkedHashMap<>();
        for (String raw : paths) {
            // The length and blank checks run on the raw text, so a path of only slashes passes,
            // trims to empty and is skipped.
            if (raw == null || raw.isBlank() || raw.length() > 1024) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "a path is empty or too long");
            }
            String path = trim(raw);
            if (path.isEmpty()) {
                continue;
            }
            int slash = path.lastIndexOf('/');
            // Everything before the last slash is the folder, e.g. Plant/Line1/Temp is looked for
            // in Plant/Line1; a path without a slash lives in the top folder.
            String folder = slash < 0 ? "" : path.substring(0, slash);
            byFolder.computeIfAbsent(folder, k -> new HashSet<>()).add(path);
        }

        Map<String, SignalProvider.Signal> found = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : byFolder.entrySet()) {
            // wanted shrinks as matches come in, and paging for the folder stops once it is empty.
            Set<String> wanted = new HashSet<>(entry.getValue());
            String cursor = null;
            // The bounds allow at most 16 pages of 256, i.e. 4096 entries per folder.
            for (int page = 0; page < MAX_PAGES && !wanted.isEmpty(); page++) {
                SignalProvider.NodePage nodes;
                try {
                    // The top folder is browsed with a null path.
                    nodes = browser.browse(entry.getKey().isEmpty() ? null : entry.getKey(), cursor, 256);
                } catch (Failure ex) {
                    // A missing folder resolves none of its paths.
                    if (ex.code() == Failure.Code.NOT_FOUND) {
                        break;
                    }
                    throw ex;
                }
                for (SignalProvider.Node node : nodes.nodes()) {
                    // A node counts only if it has a signal and its path equals a wanted trimmed
                    // path exactly.
                    if (node.signal() != null && wanted.remove(node.path())) {
                        found.put(node.path(), node.signal());
                    }
                }
                cursor = nodes.nextCursor();
                // A null cursor marks the last page.
                if (cursor == null) {
                    break;
                }
            }
        }

        // Answer in the order asked, under the path as written.
        Map<String, SignalProvider.Signal> out = new LinkedHashMap<>();
        for (String raw : new ArrayList<>(paths)) {
            // Lookup uses the trimmed form, so /A/B and A/B both receive the signal found for A/B,
            // each under its own key.
            SignalProvider.Signal signal = found.get(trim(raw));
            if (signal != null) {
                out.put(raw, signal);
            }
        }
        return out;
    }

    /** The node path the provider addresses, without slashes at either end. */
    private static String trim(String path) {
        // Strips surrounding whitespace first, then leading and trailing slashes, and keeps inner
        // ones; e.g. " /Plant/Temp/ " becomes Plant/Temp.
        String p = path.strip();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Takes a null path for the top folder and a null cursor for the first page; limit is the page
     * size.
     */
    @FunctionalInterface
    interface Browser {
        SignalProvider.NodePage browse(String path, String cursor, int limit);
    }
}
