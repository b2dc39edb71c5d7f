/*
 * Keeps history exports and uploaded archives as gzip NDJSON files in one directory, and reads
 * them back with full checks. An export grows through repeated appendMember calls on a .partial
 * file. Each call first cuts the file back to the size the caller last got back, then appends one
 * gzip member. finish then rescans the file, appends the trailer and renames the file into place.
 * Reading goes through read, which parses the manifest, checks every sample line against its
 * decoded payload and the manifest's signals, and checks the trailer's count and SHA-256. list and
 * describe read only the manifest line, and store copies an upload to a temporary file before
 * renaming it.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.history.HistoryEncoding;
import com.rennerio.scadaops.sdk.history.HistoryOperations;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The on-disk side of history archives.
 *
 * <p>Exports are written in place as they are collected: each batch of lines becomes
 * one gzip member append. A growing export is visible as {@code <name>.partial} until
 * its trailer is appended and it is renamed into place.
 *
 * <p>Archive format, {@code scadaops.history.archive/1} — gzip NDJSON: line 1 is the
 * manifest, each sample line is a flat object with the payload in RFC 4648 standard
 * base64, and the final trailer line carries {@code rows} and the lowercase hex
 * {@code sha256} of every sample line's bytes including its newline.
 */
final class HistoryArchive {

    /**
     * manifest() compares the manifest's "format" value to this exact string, and any other value
     * rejects the archive.
     */
    static final String FORMAT = "scadaops.history.archive/1";
    /**
     * Both file() and list() filter by this pattern, so .partial exports and .upload temporaries
     * never match. A matching name holds no path separators, so resolving it against the directory
     * gives a direct child.
     */
    static final Pattern NAME = Pattern.compile("(history|upload)-[0-9]{8}T[0-9]{6}Z-[0-9a-f]{8}\\.ndjson\\.gz");
    /** Longest single NDJSON line accepted while reading. */
    static final int MAX_LINE = 6 << 20;
    /** Upper bound for an uploaded archive. */
    static final long MAX_UPLOAD = 1L << 32;

    /**
     * UTC formatting makes the stamp independent of the host zone and produces exactly the 8
     * digits, T, 6 digits, Z that NAME requires.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    /**
     * Used only by list(), to record archives it skips.
     */
    private static final System.Logger LOG = System.getLogger(HistoryArchive.class.getName());
    /**
     * The configured path, which may not exist yet; directory() creates it on every call that
     * needs it.
     */
    private final Path directory;

    /** A verified sample line. */
    record SampleLine(UUID event, UUID signal, Instant receiveTime, boolean sourceKnown,
            byte[] payload, HistoryProvider.Point point) { }

    /** The manifest of a verified archive and the number of samples it holds. */
    record Verified(Map<String, Object> manifest, long rows) { }

    HistoryArchive(Path directory) {
        this.directory = directory;
    }

    /** A fresh {@code <prefix>-<stamp>-<8 hex>.ndjson.gz} name for archives stored at {@code now}. */
    static String newName(String prefix, Instant now) {
        // The first 8 characters of a random UUID string are lowercase hex, matching [0-9a-f]{8}.
        // They keep two archives stamped in the same second apart.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // Only the prefixes "history" and "upload" produce names that file() and list() will later
        // accept.
        return prefix + "-" + STAMP.format(now) + "-" + suffix + ".ndjson.gz";
    }

    /** The archive directory, created on demand, as its real path. */
    Path directory() throws IOException {
        Files.createDirectories(directory);
        // toRealPath resolves symbolic links, so every file is resolved against the real
        // directory.
        return directory.toRealPath();
    }

    /** The final archive file for {@code name}, validated against the name pattern. */
    Path file(String name) throws IOException {
        // A null or ill-formed name gives the same NOT_FOUND as a missing file.
        if (name == null || !NAME.matcher(name).matches()) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such history archive");
        }
        Path path = directory().resolve(name);
        // Directories and absent files alike are reported as not found.
        if (!Files.isRegularFile(path)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such history archive");
        }
        return path;
    }

    /**
     * Unlike file(), this does not check the name against NAME.
     */
    Path partial(String name) throws IOException {
        return directory().resolve(name + ".partial");
    }

    /** Line 1 of an export's .partial, counts and trailer known later. */
    static String manifest(UUID store, Instant from, Instant to,
                           List<Map<String, Object>> signals, Instant createdAt) {
        // This line carries no counts. read() later requires format, store, from, to, createdAt
        // and a signals list whose entries each carry a signal UUID.
        return HistoryOpsJson.write(HistoryOpsJson.object("format", FORMAT, "store", store,
                "from", from, "to", to, "signals", signals, "createdAt", createdAt));
    }

    /** One sample line, payload as standard RFC 4648 base64. */
    static String sampleLine(UUID event, UUID signal, Instant receiveTime,
                             boolean sourceKnown, byte[] payload) {
        // The parts are joined without escaping. UUIDs, Instant.toString and base64 contain no
        // quotes or backslashes, so the line fits the escape-free shape that flat() accepts.
        return "{\"event\":\"" + event + "\",\"signal\":\"" + signal
                + "\",\"receiveTime\":\"" + receiveTime + "\",\"sourceKnown\":" + sourceKnown
                + ",\"payload\":\"" + Base64.getEncoder().encodeToString(payload) + "\"}";
    }

    /**
     * Appends {@code lines} as one complete gzip member at {@code size} and fsyncs.
     * Anything past {@code size} is truncated away first.
     *
     * @return the file size after the append
     */
    static long appendMember(Path file, long size, List<String> lines) throws IOException {
        // Compressing before the file is opened means a failure here leaves the file untouched.
        byte[] member = gzip(lines);
        try (FileChannel channel = FileChannel.open(file,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // Truncating first drops a member left half-written by an interrupted append, so the
            // new member starts exactly where the last good one ended.
            channel.truncate(size);
            channel.position(size);
            ByteBuffer buffer = ByteBuffer.wrap(member);
            // A single channel write may write fewer bytes than remain, hence the loop.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // The bytes are flushed to storage before the size is returned, so a size the caller
            // keeps always refers to durable data.
            channel.force(true);
            return channel.size();
        }
    }

    /**
     * Closing the GZIPOutputStream writes the gzip trailer, so the returned bytes form a complete
     * member. GZIPInputStream reads concatenated members as one stream.
     */
    private static byte[] gzip(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            for (String line : lines) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.write('\n');
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Appends the trailer (row count and SHA-256 recomputed by scanning the file) and
     * atomically renames the export into place. Idempotent: replaying a finished export
     * whose rename already landed is a no-op.
     */
    void finish(String name, long size, long rows) throws IOException {
        Path partial = partial(name);
        // A missing .partial together with an existing final file means an earlier call already
        // renamed it.
        if (!Files.exists(partial) && Files.isRegularFile(directory().resolve(name))) {
            return;
        }
        long[] counted = new long[1];
        MessageDigest digest = sha256();
        // The read is bounded at size, so bytes past the last recorded append are never counted.
        // The first readLine skips the manifest, and every remaining line is a sample because no
        // trailer exists yet.
        try (BufferedReader reader = reader(Files.newInputStream(partial), size)) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null;) {
                // The hash covers each line re-encoded to UTF-8 plus "\n", exactly as read()
                // computes it, so the trailer matches later verification.
                digest.update((line + "\n").getBytes(StandardCharsets.UTF_8));
                counted[0]++;
            }
        }
        // On a mismatch the .partial file stays as it is and nothing is appended.
        if (counted[0] != rows) {
            throw new Failure(Failure.Code.CONFLICT, "History archive rows differ from the export");
        }
        String trailer = HistoryOpsJson.write(HistoryOpsJson.object(
                "trailer", true, "rows", rows, "sha256", HexFormat.of().formatHex(digest.digest())));
        // Writing at size replaces any tail, including a trailer from an earlier attempt that
        // crashed before the rename. A rerun therefore recounts the same rows and writes the
        // trailer again.
        appendMember(partial, size, List.of(trailer));
        // The final name appears only together with a complete trailer. ATOMIC_MOVE throws if the
        // file system cannot move atomically.
        Files.move(partial, directory().resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Scans an archive and returns its manifest and row count; throws on any corruption. */
    Verified verify(Path file) throws IOException {
        // Passes skip 0 and a consumer that drops every sample, so only the checks and the result
        // matter.
        return scan(file, 0, line -> { });
    }

    /** A scan position to resume from and its consumer. */
    private record Skipping(long skip, Consumer<SampleLine> consumer) { }

    /**
     * Scans an archive once for verification, then hands every sample at index
     * {@code skip} or above to {@code consumer} in file order. Payloads are decoded and
     * cross-checked against the sample fields, and the trailer is verified, whether or
     * not anything is skipped.
     */
    Verified scan(Path file, long skip, Consumer<SampleLine> consumer) throws IOException {
        // The first pass verifies the whole file before any sample is delivered. The second pass
        // checks again while delivering. For example, with rows 10 and skip 4, the consumer
        // receives indexes 4 through 9 (six calls); with skip 10 no second pass runs.
        Verified verified = read(file, null);
        if (verified.rows() > skip) {
            read(file, new Skipping(skip, consumer));
        }
        return verified;
    }

    private Verified read(Path file, Skipping deliver) throws IOException {
        // Final archives are read unbounded; only finish passes a byte limit.
        try (BufferedReader reader = reader(Files.newInputStream(file), Long.MAX_VALUE)) {
            String first = reader.readLine();
            if (first == null) {
                throw invalid("The archive is empty");
            }
            Map<String, Object> manifest = manifest(first);
            Set<UUID> signals = manifestSignals(manifest);
            MessageDigest digest = sha256();
            long rows = 0;
            // A line is known to be the trailer only once the next readLine returns null, so each
            // line is held until its successor is read. For manifest, A, B, T: A and B are
            // samples, T is the trailer, and rows is 2.
            String line = reader.readLine();
            // A manifest with no further line fails. A manifest followed by exactly one line
            // treats that line as the trailer of zero rows.
            if (line == null) {
                throw invalid("The archive has no trailer");
            }
            for (;;) {
                String next = reader.readLine();
                if (next == null) {
                    // `line` is the trailer.
                    trailer(line, rows, HexFormat.of().formatHex(digest.digest()));
                    return new Verified(manifest, rows);
                }
                // Each sample is checked before it is hashed or delivered, so the consumer sees
                // only lines that have passed their checks.
                SampleLine sample = sample(line, signals);
                digest.update((line + "\n").getBytes(StandardCharsets.UTF_8));
                // rows is the zero-based index of the current sample here, because it is
                // incremented after delivery.
                if (deliver != null && rows >= deliver.skip()) {
                    deliver.consumer().accept(sample);
                }
                rows++;
                line = next;
            }
        }
    }

    static Map<String, Object> manifest(String line) {
        Map<String, Object> manifest;
        try {
            // Parse errors from Json are remapped, so every manifest problem surfaces as
            // INVALID_CONFIGURATION.
            manifest = Json.object(line);
        } catch (Failure e) {
            throw invalid("The archive manifest is not a JSON object");
        }
        if (!FORMAT.equals(manifest.get("format"))) {
            throw invalid("Unsupported history archive format");
        }
        // These lookups run only for whatever checks HistoryOpsJson performs, and their results
        // are discarded.
        HistoryOpsJson.uuid(manifest, "store");
        HistoryOpsJson.instant(manifest, "from");
        HistoryOpsJson.instant(manifest, "to");
        HistoryOpsJson.instant(manifest, "createdAt");
        manifestSignals(manifest);
        return manifest;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Set<UUID> manifestSignals(Map<String, Object> manifest) {
        // An empty signals list yields an empty set. Every sample then fails the contains check in
        // sample(), so such a manifest only fits a zero-row archive.
        if (!(manifest.get("signals") instanceof List<?> list)) {
            throw invalid("The archive manifest has no signals");
        }
        Set<UUID> out = new HashSet<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> entry)) {
                throw invalid("Invalid archive manifest signal");
            }
            // The raw cast is needed because entry is typed Map<?, ?>; this is why the method
            // suppresses the warnings.
            UUID signal = HistoryOpsJson.uuid((Map) entry, "signal");
            if (signal == null) {
                throw invalid("Invalid archive manifest signal");
            }
            out.add(signal);
        }
        return out;
    }

    /**
     * Parses one sample line: flat JSON with string/boolean values, payload decoded and
     * cross-checked against every field.
     */
    private static SampleLine sample(String line, Set<UUID> signals) {
        // flat() returns bare and quoted values alike as text, so the sourceKnown check below
        // accepts both forms of true and false.
        Map<String, String> fields = flat(line);
        try {
            UUID event = UUID.fromString(required(fields, "event"));
            UUID signal = UUID.fromString(required(fields, "signal"));
            Instant receive = Instant.parse(required(fields, "receiveTime"));
            String known = required(fields, "sourceKnown");
            if (!"true".equals(known) && !"false".equals(known)) {
                throw invalid("Invalid sourceKnown");
            }
            // The standard decoder rejects the URL-safe alphabet and line breaks with
            // IllegalArgumentException, which the RuntimeException handler below catches.
            byte[] payload = Base64.getDecoder().decode(required(fields, "payload"));
            HistoryProvider.Point point = HistoryEncoding.decode(payload);
            boolean sourceKnown = "true".equals(known);
            // The payload must agree with the line's fields and re-encode to the same bytes.
            if (!point.eventId().equals(event)
                    || !point.sample().signalId().equals(signal)
                    || !point.sample().receiveTime().equals(receive)
                    || (point.sample().sourceTime() != null) != sourceKnown
                    || !signals.contains(signal)
                    || !java.util.Arrays.equals(HistoryEncoding.encode(point), payload)) {
                // Requiring the payload to re-encode to the same bytes makes every payload
                // canonical, so the hash and the decoded samples correspond one to one.
                throw invalid("An archive sample line does not match its payload");
            }
            return new SampleLine(event, signal, receive, sourceKnown, payload, point);
        } catch (Failure e) {
            // Failures from invalid() keep their specific message; a Failure with any other code
            // is reported generically.
            if (e.code() == Failure.Code.INVALID_CONFIGURATION) {
                throw e;
            }
            throw invalid("Invalid archive sample");
        } catch (RuntimeException e) {
            // Bad base64, an invalid UUID, a malformed instant or an undecodable payload.
            throw invalid("Invalid archive sample line");
        }
    }

    private static void trailer(String line, long rows, String sha256) {
        Map<String, Object> trailer;
        try {
            // The trailer goes through Json rather than flat() because rows is a number.
            trailer = Json.object(line);
        } catch (Failure e) {
            throw invalid("The archive trailer is missing or invalid");
        }
        if (!Boolean.TRUE.equals(trailer.get("trailer"))) {
            throw invalid("The archive trailer is missing (the file is incomplete)");
        }
        Long count = HistoryOpsJson.number(trailer, "rows");
        // The null check comes first, so comparing the Long with rows never unboxes null.
        if (count == null || count != rows) {
            throw invalid("The archive trailer's row count does not match");
        }
        // The comparison is an exact string match, so the hex must be lowercase, as finish writes
        // it.
        if (!sha256.equals(trailer.get("sha256"))) {
            throw invalid("The archive trailer's SHA-256 does not match");
        }
    }

    private static String required(Map<String, String> fields, String key) {
        String value = fields.get(key);
        if (value == null) {
            throw invalid("An archive sample line lacks " + key);
        }
        return value;
    }

    /**
     * Parses a flat JSON object of string, boolean and null values — the sample line
     * shape (manifests and trailers are parsed by {@link Json}). Values must not contain
     * escapes and keys must be unique; anything else fails.
     */
    static Map<String, String> flat(String line) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        // expect also requires a character after the brace, so "{" alone fails.
        int at = expect(line, 0, '{');
        // "{}" yields an empty map, and sample() then fails on the first required key.
        if (line.charAt(at) == '}') {
            return end(line, at, out);
        }
        for (;;) {
            // There is no whitespace handling: any space between tokens makes the next
            // exact-character check fail. For {"a":"x"}, the key spans indexes 2 to 3, the value
            // "x" spans 6 to 7, and the closing brace at 8 is the last character.
            int keyEnd = line.indexOf('"', at + 1);
            if (line.charAt(at) != '"' || keyEnd < 0) {
                throw invalid("Invalid archive line");
            }
            String key = line.substring(at + 1, keyEnd);
            at = expect(line, keyEnd + 1, ':');
            String value;
            int valueEnd;
            // A quoted value ends at the next quote. An escaped quote therefore ends the value at
            // its backslash, and the backslash check below rejects it.
            if (line.charAt(at) == '"') {
                valueEnd = line.indexOf('"', at + 1);
                if (valueEnd < 0) {
                    throw invalid("Invalid archive line");
                }
                value = line.substring(at + 1, valueEnd);
                valueEnd++;
            } else {
                // A bare value is a run of letters, so numbers and other tokens are rejected.
                valueEnd = at;
                while (valueEnd < line.length() && Character.isLetter(line.charAt(valueEnd))) {
                    valueEnd++;
                }
                value = line.substring(at, valueEnd);
                if (!"true".equals(value) && !"false".equals(value) && !"null".equals(value)) {
                    throw invalid("Invalid archive line");
                }
            }
            // put returns the earlier value when a key repeats, which turns duplicate keys into a
            // failure.
            if (value.indexOf('\\') >= 0 || out.put(key, value) != null) {
                throw invalid("Invalid archive line");
            }
            // A value that ends the line without a closing brace fails here.
            if (valueEnd >= line.length()) {
                throw invalid("Invalid archive line");
            }
            if (line.charAt(valueEnd) == '}') {
                return end(line, valueEnd, out);
            }
            // After the comma the loop requires a quote, so a trailing comma fails.
            at = expect(line, valueEnd, ',');
        }
    }

    private static int expect(String line, int at, char c) {
        // The expected character must also be followed by something, since no token that uses
        // expect can end the line.
        if (at >= line.length() || line.charAt(at) != c || at + 1 >= line.length()) {
            throw invalid("Invalid archive line");
        }
        return at + 1;
    }

    private static Map<String, String> end(String line, int at, Map<String, String> out) {
        // The closing brace must be the last character, so trailing data is rejected.
        if (at != line.length() - 1) {
            throw invalid("Invalid archive line");
        }
        return out;
    }

    /** A gzip-decompressing reader over {@code raw} limited to the first {@code limit} bytes. */
    private static BufferedReader reader(InputStream raw, long limit) throws IOException {
        // Long.MAX_VALUE means no bound at all.
        InputStream bounded = limit == Long.MAX_VALUE ? raw : new BoundedInput(raw, limit);
        GZIPInputStream gzip;
        try {
            gzip = new GZIPInputStream(bounded, 64 << 10);
        } catch (IOException e) {
            // The gzip header could not be read, so no reader exists to close the file later.
            raw.close();
            throw e;
        }
        return new BufferedReader(new java.io.FilterReader(new InputStreamReader(
                gzip, StandardCharsets.UTF_8)) {
            // Characters since the last line break, so a line fails as soon as it grows past
            // MAX_LINE instead of being buffered whole first.
            private int run;

            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                for (int i = offset; i < offset + read; i++) {
                    run = buffer[i] == '\n' || buffer[i] == '\r' ? 0 : run + 1;
                    if (run > MAX_LINE) {
                        throw invalid("An archive line is too long");
                    }
                }
                return read;
            }
        }, 64 << 10) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                // The reader beneath already fails a longer line while it is read; like it, this
                // counts characters, not bytes.
                if (line != null && line.length() > MAX_LINE) {
                    throw invalid("An archive line is too long");
                }
                return line;
            }
        };
    }

    /**
     * The archives in the directory, newest first. Unreadable or corrupt files are
     * skipped and logged: a listing needs only the manifest, so a bad trailer must not
     * hide the archive from the operator.
     */
    List<HistoryOperations.Archive> list() throws IOException {
        List<HistoryOperations.Archive> out = new ArrayList<>();
        // Files.list is not recursive. Temporary and .partial files are dropped by the NAME
        // filter.
        try (Stream<Path> files = Files.list(directory())) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (!NAME.matcher(name).matches()) {
                    continue;
                }
                try {
                    // describe reads only the manifest, so an archive with a bad trailer or bad
                    // samples is still listed.
                    out.add(describe(file));
                } catch (Failure | IOException e) {
                    LOG.log(System.Logger.Level.WARNING, "History archive " + name + " is unreadable", e);
                }
            }
        }
        // Newest createdAt comes first and null createdAt values go last. Equal timestamps are
        // ordered by name, ascending.
        out.sort(Comparator.comparing(HistoryOperations.Archive::createdAt,
                        Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(HistoryOperations.Archive::name));
        return out;
    }

    /** The listing entry for one archive, from its manifest line and the file size. */
    HistoryOperations.Archive describe(Path file) throws IOException {
        String first;
        // Only the first line is decompressed; the rest of the file is never read.
        try (BufferedReader reader = reader(Files.newInputStream(file), Long.MAX_VALUE)) {
            first = reader.readLine();
        }
        if (first == null) {
            throw invalid("The archive is empty");
        }
        Map<String, Object> manifest = manifest(first);
        // The reported size is the compressed size on disk.
        return new HistoryOperations.Archive(file.getFileName().toString(), Files.size(file),
                HistoryOpsJson.instant(manifest, "createdAt"),
                HistoryOpsJson.uuid(manifest, "store"),
                HistoryOpsJson.instant(manifest, "from"),
                HistoryOpsJson.instant(manifest, "to"),
                List.copyOf(manifestSignals(manifest)));
    }

    /**
     * Streams an uploaded archive to disk, checks its manifest, and registers it under an
     * {@code upload-} name. The size bound is enforced while streaming.
     */
    HistoryOperations.Archive store(InputStream upload, Instant now) throws IOException {
        // The leading dot keeps the temporary name from matching NAME, so it stays invisible to
        // list() and file() while it is written.
        Path temporary = directory().resolve(".upload-" + UUID.randomUUID() + ".tmp");
        try {
            copy(upload, temporary);
            // Only the manifest line is checked here; the samples and the trailer are not read.
            describe(temporary);
            String name = newName("upload", now);
            Path target = directory().resolve(name);
            // The archive gets a fresh upload- name and appears atomically in the same directory.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            return describe(target);
        } catch (java.util.zip.ZipException notGzip) {
            throw invalid("The upload is not a gzip archive");
        } finally {
            // This removes the temporary file after any failure; after a successful move it no
            // longer exists and the call does nothing.
            Files.deleteIfExists(temporary);
        }
    }

    private static void copy(InputStream upload, Path target) throws IOException {
        // CREATE_NEW makes the copy fail instead of overwriting if the random name already exists.
        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
            byte[] buffer = new byte[64 << 10];
            long total = 0;
            for (int read; (read = upload.read(buffer)) > 0; ) {
                total += read;
                // The total is checked before writing, so at most MAX_UPLOAD bytes reach the disk.
                // An upload of exactly 1L << 32 (4,294,967,296) bytes is accepted.
                if (total > MAX_UPLOAD) {
                    throw invalid("The archive upload is too large");
                }
                out.write(buffer, 0, read);
            }
            if (out instanceof java.io.FileOutputStream file) {
                file.getFD().sync();
            }
        }
    }

    private static MessageDigest sha256() {
        try {
            // Every Java platform must support SHA-256, so the catch is not expected to run.
            return MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static Failure invalid(String message) {
        // sample() relies on this single code to tell its own messages apart from other failures.
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /** Reads at most {@code limit} bytes of the underlying stream. */
    private static final class BoundedInput extends java.io.FilterInputStream {
        /**
         * The number of bytes still allowed; it only decreases.
         */
        private long remaining;

        BoundedInput(InputStream in, long limit) {
            super(in);
            this.remaining = limit;
        }

        @Override
        public int read() throws IOException {
            // Once the limit is reached this reports end of stream, so GZIPInputStream stops there
            // even if the file holds more bytes.
            if (remaining <= 0) {
                return -1;
            }
            int value = super.read();
            if (value >= 0) {
                remaining--;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            // The request is capped at remaining, and the int cast is exact because the minimum
            // never exceeds length.
            int read = super.read(buffer, offset, (int) Math.min(length, remaining));
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }
    }
}
