/*
 * Loads operator runbooks packaged as classpath resources. all reads an index, turns each ".md"
 * entry into an id and loads it through get, logging and skipping any entry that fails. get
 * validates the id before reading the file, then hands the text to parse. parse takes the id and
 * diagnostic checks from the first-line header, the title from the first "# " heading, and the
 * summary from the paragraph that follows.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Packaged operator runbooks, read from the classpath.
 *
 * <p>A runbook's first line declares its diagnostics by id
 * ({@code <!-- runbook id=database-unreachable checks=runtime.database,runtime.startup -->});
 * the kernel reads the association mechanically and never scrapes wording.
 */
public final class Runbooks {

    /** Where runbooks live on the classpath. */
    static final String BASE = "/com/rennerio/scadaops/kernel/runbooks/";

    /** One operator procedure, addressable by ID. */
    public record Runbook(String id, String title, String summary, List<String> checks, String markdown) {

        public Runbook {
            // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
            // reach the record.
            checks = List.copyOf(checks);
        }
    }

    /**
     * Group 1 is the id and group 2 is the comma list of checks, which may be empty.
     */
    private static final Pattern HEADER = Pattern
            .compile("<!--\\s*runbook\\s+id=([a-z0-9-]+)\\s+checks=([a-z0-9.,-]*)\\s*-->");
    /**
     * Only lowercase letters, digits and hyphens are allowed, so no slash or dot from an id
     * reaches the resource name built in get.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9-]{1,64}");

    private Runbooks() {
    }

    /** Every packaged runbook, in index order. */
    public static List<Runbook> all() {
        var result = new ArrayList<Runbook>();
        // With no index, there are no runbooks and the result is an empty list.
        var index = resource("index.txt");
        if (index == null) {
            return result;
        }
        for (var line : index.lines().map(String::strip).toList()) {
            if (!line.endsWith(".md")) {
                continue;
            }
            // "database-unreachable.md" gives the id "database-unreachable".
            var id = line.substring(0, line.length() - 3);
            try {
                // get also throws NOT_FOUND when an indexed file is absent, so such entries are
                // logged and skipped as well.
                result.add(get(id));
            } catch (Failure ex) {
                System.getLogger(Runbooks.class.getName()).log(System.Logger.Level.WARNING,
                        "Runbook " + line + " is malformed", ex);
            }
        }
        return result;
    }

    /**
     * One runbook by id.
     *
     * @throws Failure {@code NOT_FOUND} for an unknown or malformed id
     */
    public static Runbook get(String id) {
        if (id == null || !ID.matcher(id).matches()) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown runbook");
        }
        var text = resource(id + ".md");
        if (text == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown runbook");
        }
        return parse(id, text);
    }

    static Runbook parse(String id, String text) {
        // find rather than matches, so other text may share the header line. The id in the header
        // must equal the requested id.
        var header = HEADER.matcher(text.lines().findFirst().orElse(""));
        if (!header.find() || !header.group(1).equals(id)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Runbook header missing or wrong id");
        }
        // "runtime.database, runtime.startup" yields two checks, and "checks=" with nothing after
        // it yields an empty list.
        var checks = Arrays.stream(header.group(2).split(","))
                .map(String::strip)
                .filter(check -> !check.isEmpty())
                .toList();
        var lines = text.lines().skip(1).toList();
        String title = null;
        var summary = new StringBuilder();
        for (var line : lines) {
            // Lines before the first "# " heading are ignored.
            if (title == null) {
                if (line.startsWith("# ")) {
                    title = line.substring(2).strip();
                }
                continue;
            }
            // Blank lines between the title and the summary are skipped. The first blank line
            // after summary text ends the summary.
            if (line.isBlank()) {
                if (summary.isEmpty()) {
                    continue;
                }
                break;
            }
            // A following heading also ends the summary, so a heading directly after the title
            // leaves the summary empty.
            if (line.startsWith("#")) {
                break;
            }
            if (!summary.isEmpty()) {
                summary.append(' ');
            }
            summary.append(line.strip());
        }
        if (title == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Runbook has no title");
        }
        // markdown keeps the full text, including the header line.
        return new Runbook(id, title, summary.toString(), checks, text);
    }

    private static String resource(String name) {
        // A missing resource and a read failure both return null, and callers treat both the same
        // way.
        try (var in = Runbooks.class.getResourceAsStream(BASE + name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }
}
