/*
 * Builds one page of a single folder level from a flat list of slash-separated signal paths.
 * normalize trims outer slashes. page sorts the immediate child folders and leaf signals under the
 * folder prefix into one merged name list. It then slices that list by an offset carried in a text
 * cursor. The cursor embeds the session, the namespace revision and a folder hash, so a cursor
 * made for another browse context is refused with CONFLICT.
 */
package com.rennerio.scadaops.sdk.signals;

import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

final class FolderBrowse {
    private FolderBrowse() {
    }

    /**
     * Only outer slashes are stripped and inner ones stay, so "//a//b/" becomes "a//b".
     */
    static String normalize(String path) {
        var begin = 0;
        var end = path.length();
        while (begin < end && path.charAt(begin) == '/') {
            begin++;
        }
        while (end > begin && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(begin, end);
    }

    static SignalProvider.NodePage page(UUID session, String folder, String cursor, int limit,
            List<SignalProvider.Signal> signals, UUID revision) {
        var prefix = folder.isEmpty() ? "" : folder + '/';
        var leaves = new TreeMap<String, SignalProvider.Signal>();
        var folders = new TreeSet<String>();
        for (var signal : signals) {
            var path = normalize(signal.path());
            // Skips paths outside the folder, and a path equal to the folder itself, which has no
            // name below it.
            if (!path.startsWith(prefix) || path.length() == prefix.length()) continue;
            var suffix = path.substring(prefix.length());
            var slash = suffix.indexOf('/');
            // With prefix "a/", the path "a/b" adds leaf "b" and "a/b/c" adds folder "b". The
            // first signal for a leaf name wins, and a segment starting with a slash is dropped.
            if (slash < 0) leaves.putIfAbsent(suffix, signal);
            else if (slash > 0) folders.add(suffix.substring(0, slash));
        }
        var names = new TreeSet<>(folders);
        names.addAll(leaves.keySet());
        var ordered = new ArrayList<>(names);
        // The trailing colon separates the scope from the decimal offset, so the cursor text is
        // the scope followed by a number.
        var scope = session + ":" + revision + ":" + Integer.toHexString(folder.hashCode()) + ":";
        var offset = 0;
        if (cursor != null) {
            if (cursor.length() > 160 || !cursor.startsWith(scope)) {
                throw new Failure(Failure.Code.CONFLICT, "Browse session, folder or namespace changed");
            }
            try {
                offset = Integer.parseInt(cursor.substring(scope.length()));
            } catch (NumberFormatException ex) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Malformed browse cursor");
            }
            // An offset equal to the size is refused, so a cursor never points past the last
            // entry, and an empty folder accepts only a null cursor.
            if (offset < 0 || offset >= ordered.size()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Browse cursor outside folder");
            }
        }
        var end = Math.min(ordered.size(), offset + limit);
        var nodes = new ArrayList<SignalProvider.Node>();
        for (var name : ordered.subList(offset, end)) {
            var leaf = leaves.get(name);
            // A name can be both a folder and a leaf, and it then becomes a SIGNAL node with
            // hasChildren true.
            var hasChildren = folders.contains(name);
            nodes.add(new SignalProvider.Node(prefix + name, name,
                    leaf == null ? SignalProvider.NodeKind.FOLDER : SignalProvider.NodeKind.SIGNAL, leaf, hasChildren));
        }
        // For example, offset 0 and limit 2 over five names gives a next cursor of scope plus "2".
        // A null cursor marks the last page.
        return new SignalProvider.NodePage(nodes, end < ordered.size() ? scope + end : null, revision);
    }
}
