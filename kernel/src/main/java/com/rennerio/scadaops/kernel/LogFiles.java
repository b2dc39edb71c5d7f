/*
 * Gathers the log files of one directory for disclosure, newest first, within a file count and a
 * total byte budget. candidates lists regular files whose names match NAME, without following
 * links, and sorts them by modification time. collect then reads each one with read, passing what
 * is left of the budget, and names every file it passes over or cannot read in the skipped list.
 * read takes the file's tail through tail, drops the partial first line, redacts, and drops whole
 * leading lines again if redaction left it above the budget. Only redacted bytes count against the
 * budget, and the first truncated file uses up what remains.
 */
package com.rennerio.scadaops.kernel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Collection of the log files in a directory: the active file and its rotations.
 *
 * <p><b>Redaction happens here, not downstream.</b> Every byte retained passes through the
 * redactor before it is returned.
 *
 * <p><b>Bounded.</b> The byte cap applies to the whole collection, spread over the newest files
 * first. Files beyond the limits are listed in {@link Result#skipped()} rather than silently
 * dropped.
 */
public final class LogFiles {

    private static final System.Logger LOG = System.getLogger(LogFiles.class.getName());

    /**
     * Most bytes collected, across all files and after redaction.
     */
    public static final long MAX_TOTAL_BYTES = 16L << 20;

    /**
     * Most files collected.
     *
     * <p>Bounds the work for a directory of many small files, which {@link #MAX_TOTAL_BYTES}
     * alone would not.
     */
    public static final int MAX_FILES = 20;

    /**
     * The only names accepted for a log file; anything else in the directory is ignored.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]{1,128}\\.log");

    /**
     * One file, in the form it is disclosed.
     *
     * @param name       the file name, without a path
     * @param bytes      the content after redaction
     * @param sourceBytes the size of the file on disk, before redaction and before the size cap
     *                   trimmed it
     * @param lines      its length in lines
     * @param truncated  whether only the end of the file was kept, to stay within the limit
     * @param modified   when it was last written, which is what orders the selection
     */
    public record File(String name, byte[] bytes, long sourceBytes, int lines, boolean truncated,
                       Instant modified) {
    }

    /**
     * A file that was not disclosed.
     *
     * @param name   the file name
     * @param reason why, in words that can be shown
     */
    public record Skipped(String name, String reason) {
    }

    /**
     * The collection.
     *
     * @param enabled {@code false} when the log directory is not a directory
     * @param files   what was kept, newest first
     * @param skipped what was not
     */
    public record Result(boolean enabled, List<File> files, List<Skipped> skipped) {

        public Result {
            // Copies so the result's lists cannot change after the result is built.
            files = List.copyOf(files);
            skipped = List.copyOf(skipped);
        }
    }

    /**
     * The size and time are those seen when listing; tail takes the size again when it opens the
     * file.
     */
    private record Candidate(Path path, long size, Instant modified) {
    }

    private LogFiles() {
    }

    /**
     * Collects the logs of a directory.
     *
     * @param directory if this is not a directory, {@link Result#enabled()} is {@code false}
     * @param redactor  applied to every byte retained
     */
    public static Result collect(Path directory, Redactor redactor) {
        // The defaults are 16L << 20 = 16 777 216 bytes and 20 files.
        return collect(directory, MAX_TOTAL_BYTES, MAX_FILES, redactor);
    }

    /**
     * Collects the logs of a directory, against given limits.
     *
     * @param maxFiles the most files collected, newest first
     */
    public static Result collect(Path directory, long maxTotal, int maxFiles, Redactor redactor) {
        // With NOFOLLOW_LINKS, a symbolic link to a directory counts as not a directory and gives
        // a disabled result.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return new Result(false, List.of(), List.of());
        }
        List<Candidate> candidates;
        try {
            candidates = candidates(directory);
        } catch (IOException ex) {
            // Reported as skipped so the result does not look complete.
            LOG.log(System.Logger.Level.WARNING, "Log directory unreadable: " + directory, ex);
            // "*" stands for the directory as a whole rather than a file name.
            return new Result(true, List.of(),
                    List.of(new Skipped("*", "directory unreadable")));
        }

        List<File> files = new ArrayList<>();
        List<Skipped> skipped = new ArrayList<>();
        long remaining = maxTotal;
        for (Candidate candidate : candidates) {
            String name = candidate.path().getFileName().toString();
            // Once maxFiles are kept, every later, older file is still named in skipped, so the
            // result accounts for every candidate.
            if (files.size() >= maxFiles) {
                skipped.add(new Skipped(name, "more than " + maxFiles + " files"));
                continue;
            }
            // Example: budget 100 and files of 60 and 70 bytes: the first is kept whole, leaving
            // 40; the second is cut to its last whole lines within 40, which sets remaining to 0;
            // any third file is skipped for size.
            if (remaining <= 0) {
                skipped.add(new Skipped(name, "size limit of " + maxTotal + " bytes reached"));
                continue;
            }
            try {
                File file = read(candidate, remaining, redactor);
                files.add(file);
                // Counts the redacted bytes kept, not the size on disk.
                remaining = file.truncated() ? 0 : remaining - file.bytes().length;
            } catch (IOException ex) {
                // An unreadable file uses neither budget nor a place in the file count.
                LOG.log(System.Logger.Level.WARNING, "Log file unreadable: " + candidate.path(), ex);
                skipped.add(new Skipped(name, "unreadable"));
            }
        }
        return new Result(true, files, skipped);
    }

    /** Every log file in the directory, newest first. */
    private static List<Candidate> candidates(Path directory) throws IOException {
        List<Candidate> result = new ArrayList<>();
        // Files.list holds the directory open, so it is closed here; the listing is collected
        // before any attributes are read.
        try (Stream<Path> listing = Files.list(directory)) {
            for (Path path : listing.toList()) {
                // Names are checked first, so other entries are never examined.
                if (!NAME.matcher(path.getFileName().toString()).matches()) {
                    continue;
                }
                // Without following links, a link reports as a link and isRegularFile drops it.
                BasicFileAttributes attributes = Files.readAttributes(path,
                        BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (!attributes.isRegularFile()) {
                    continue;
                }
                result.add(new Candidate(path, attributes.size(), attributes.lastModifiedTime().toInstant()));
            }
        }
        // Newest first, so what is kept when the limit bites is what happened last.
        result.sort(Comparator.comparing(Candidate::modified).reversed()
                .thenComparing(c -> c.path().getFileName().toString()));
        // Files with equal times are ordered by name, ascending, so the order does not depend on
        // listing order.
        return result;
    }

    /** Reads one file, keeping the end of it. */
    private static File read(Candidate candidate, long budget, Redactor redactor) throws IOException {
        // Example: a 1 000-byte file with a budget of 300 reads its last 300 bytes and is marked
        // cut.
        boolean cut = candidate.size() > budget;
        byte[] raw = tail(candidate.path(), Math.min(candidate.size(), budget));
        // A tail that starts inside a multi-byte character decodes those bytes as replacement
        // characters; they lie on the first line, which fromNextLine drops when cut.
        String text = new String(raw, StandardCharsets.UTF_8);
        if (cut) {
            text = fromNextLine(text);
        }
        // Redaction runs after trimming, so every byte kept is redactor output.
        String redacted = redactor.text(text);
        // Redaction may leave the text over the budget; whole lines are dropped from the front
        // until it fits, so the most recent lines are kept.
        byte[] bytes = redacted.getBytes(StandardCharsets.UTF_8);
        // Each pass skips at least as many characters as there are excess bytes, at least one,
        // then the rest of that line. Since a character is at least one byte, this never skips too
        // little. Example: 320 bytes against a budget of 300 skip 20 characters and then the rest
        // of that line. Empty text, 0 bytes, ends the loop.
        while (bytes.length > budget && !redacted.isEmpty()) {
            cut = true;
            redacted = fromNextLine(redacted.substring(
                    Math.max(1, (int) Math.min(redacted.length(), bytes.length - budget))));
            bytes = redacted.getBytes(StandardCharsets.UTF_8);
        }
        String name = candidate.path().getFileName().toString();
        // sourceBytes is the size seen when listing; lines counts the redacted text that was kept.
        return new File(name, bytes, candidate.size(), lines(redacted), cut, candidate.modified());
    }

    /**
     * The last {@code count} bytes of a file.
     *
     * <p>The size is taken again from the open file, which may have changed since it was listed.
     */
    private static byte[] tail(Path path, long count) throws IOException {
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            long size = channel.size();
            long start = Math.max(0, size - count);
            channel.position(start);
            // Example: listed at 500 bytes with count 500; if the file has shrunk to 400, start is
            // 0 and the buffer is 400; if it has grown to 600, start is 100 and the last 500 bytes
            // are read.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, size - start));
            // read returns -1 at end of file, which ends the loop like 0.
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                // Reads until the whole buffer has been filled, or the file ends.
            }
            // Trimmed to the bytes actually read in case the file ended before the buffer filled.
            return Arrays.copyOf(buffer.array(), buffer.position());
        }
    }

    /** Drops a line that was cut in the middle, so the text does not open half way through one. */
    private static String fromNextLine(String text) {
        int newline = text.indexOf('\n');
        // Text without a newline is one partial line, so nothing of it is kept.
        return newline < 0 ? "" : text.substring(newline + 1);
    }

    /** Counts lines; a last line without a newline counts too. */
    private static int lines(String text) {
        if (text.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        // Example: "a\nb" and "a\nb\n" both count 2.
        return text.endsWith("\n") ? count : count + 1;
    }
}
