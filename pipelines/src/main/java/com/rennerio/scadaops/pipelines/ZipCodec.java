/*
 * Packs one byte payload into a single-entry zip archive, and unpacks an archive into a map
 * listing its file entries. Unzipping streams entries one at a time against shared limits. read
 * copies each entry within what is left of MAX_TOTAL, unzip checks the running total against the
 * expansion ratio, and entry turns the bytes into text, base64 or parsed JSON. Entry names are
 * UTF-8 both ways, and every failure surfaces as a StageFailure.
 */
package com.rennerio.scadaops.pipelines;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives as one in-line value: writing one entry into an archive, and reading an archive's entries back.
 *
 * <p>Reading is guarded: the number of entries is capped, the total expanded size is capped, and an archive that
 * expands far beyond its own size is refused as a likely zip bomb.
 */
final class ZipCodec {
    /**
     * Counts file entries only, since directory entries are skipped before the count.
     */
    static final int MAX_ENTRIES = 64;
    /**
     * 16 MiB (16,777,216 bytes) of expanded data across all entries together.
     */
    static final long MAX_TOTAL = 16L << 20;
    /** Below this total, expansion is not judged; the ratio applies only once an archive has produced this much. */
    static final long RATIO_FLOOR = 1 << 20;

    /**
     * A total is refused only when it exceeds both RATIO_FLOOR and 100 times the archive size. A
     * 10 KiB archive (100 times is 1,024,000 bytes) therefore fails just past 1 MiB, while a 100
     * KiB archive may reach 10,240,000 bytes.
     */
    static final long MAX_RATIO = 100;

    private ZipCodec() {}

    /** An archive holding one entry with the given name and content. */
    static byte[] zip(String entryName, byte[] content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // entry names are written as UTF-8, the charset the reader decodes them with
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            ZipEntry entry = new ZipEntry(entryName);
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        } catch (IOException e) {
            throw new StageFailure("cannot write the zip archive: " + e.getMessage(), e);
        }
        // Read only after the try block has closed the stream, because closing a ZipOutputStream
        // writes the archive's central directory.
        return bytes.toByteArray();
    }

    /** The archive as {@code {"entries": [{"name": …, "text"|"base64"|"value": …}]}}. */
    static Map<String, Object> unzip(byte[] archive, boolean parseJson) {
        List<Object> entries = new ArrayList<>();
        long total = 0;
        // entry names are decoded as UTF-8, matching the writer
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                if (entries.size() >= MAX_ENTRIES) throw new StageFailure("the zip archive has more than " + MAX_ENTRIES + " entries");
                // Each entry gets the budget still left, so one huge entry and many moderate ones
                // fail alike once the running total would pass 16 MiB.
                byte[] data = read(zip, MAX_TOTAL - total);   // the size budget left for the whole archive
                total += data.length;
                // the expansion ratio judges what the archive holds against what it costs
                if (total > RATIO_FLOOR && total > MAX_RATIO * archive.length)
                    throw new StageFailure("the zip archive expands more than " + MAX_RATIO + " times (a zip bomb?)");
                // The ratio has already been checked for this entry, before its bytes are decoded
                // or parsed.
                entries.add(entry(entry.getName(), data, parseJson));
            }
        } catch (ZipException e) {
            throw new StageFailure("invalid zip archive: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new StageFailure("cannot read the zip archive: " + e.getMessage(), e);
        }
        // data that is not an archive can read back as zero entries; a real archive leads with its signature
        if (entries.isEmpty() && !startsLikeZip(archive)) throw new StageFailure("the data is not a zip archive");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entries", entries);
        return result;
    }

    private static boolean startsLikeZip(byte[] archive) {
        // Only the first two bytes are compared to "PK", though at least four bytes are required.
        return archive.length >= 4 && archive[0] == 'P' && archive[1] == 'K';
    }

    private static byte[] read(InputStream in, long remaining) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long left = remaining;
        int n;
        // The loop ends when read returns -1 at the end of the current entry, which ZipInputStream
        // reports per entry.
        while ((n = in.read(buffer)) > 0) {
            // The check comes before the write, so an entry that exactly uses up the budget
            // passes; with 5 bytes left, a chunk of 8,192 fails without being kept.
            if (n > left) throw new StageFailure("the zip archive expands beyond " + (MAX_TOTAL >> 20) + " MiB");
            out.write(buffer, 0, n); // left counts down the archive's remaining budget
            left -= n;
        }
        return out.toByteArray();
    }

    private static Map<String, Object> entry(String name, byte[] data, boolean parseJson) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", name);
        // Null means the bytes are not valid UTF-8, so they are returned as base64 instead.
        String text = utf8(data);
        if (text == null) { // binary members come back as base64 instead of failing the whole archive
            entry.put("base64", Base64.getEncoder().encodeToString(data));
            return entry;
        }
        if (!parseJson) {
            entry.put("text", text);
            return entry;
        }
        try {
            // One text entry that fails JSON parsing fails the whole archive; binary entries never
            // reach this step.
            entry.put("value", Json.parse(text));
            return entry;
        } catch (IllegalArgumentException e) {
            throw new StageFailure("entry " + name + " is not JSON: " + e.getMessage());
        }
    }

    /** Strict decoding: data that is not valid UTF-8 gives null, so it is returned as base64 rather than as mojibake. */
    static String utf8(byte[] data) {
        try {
            // A new decoder is built on each call, because a CharsetDecoder holds state and is not
            // meant to be shared.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
