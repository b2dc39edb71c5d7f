/*
 * Writes one column chunk of a row group: an optional dictionary page, then data pages (version 1)
 * of about pageBytes each, every page body compressed with the file's codec and preceded by its
 * Thrift page header. Levels are RLE/bit-packed hybrid with a 4-byte length in front, values are
 * PLAIN or dictionary indices. write returns the chunk's ColumnChunk metadata for the footer.
 */
package com.rennerio.scadaops.pipelines;

import com.github.luben.zstd.Zstd;
import org.xerial.snappy.Snappy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** Writes the pages of one column into the file and describes them. */
final class ParquetChunkWriter {

    /** The chunk's uncompressed size, headers included, and its ColumnChunk struct. */
    record Written(long uncompressed, ThriftCompact.Struct chunk) {}

    private final int codec;
    private final boolean dictionary;
    private final int pageBytes;

    ParquetChunkWriter(int codec, boolean dictionary, int pageBytes) {
        this.codec = codec;
        this.dictionary = dictionary;
        this.pageBytes = pageBytes;
    }

    Written write(ByteArrayOutputStream out, ParquetWriter.Column column, int physicalType) {
        long start = out.size();
        long uncompressed = 0;
        long dictionaryOffset = -1;
        List<Object> entries = null;
        int[] indices = null;
        if (dictionary && physicalType != ParquetEncodings.BOOLEAN && !column.values.isEmpty()) {
            // Byte arrays are keyed by their content; the dictionary pays off only with repeats.
            Map<Object, Integer> ids = new LinkedHashMap<>();
            List<Object> distinct = new ArrayList<>();
            indices = new int[column.values.size()];
            for (int i = 0; i < indices.length; i++) {
                Object v = column.values.get(i);
                Object key = v instanceof byte[] b ? ByteBuffer.wrap(b) : v;
                Integer id = ids.get(key);
                if (id == null) {
                    id = distinct.size();
                    ids.put(key, id);
                    distinct.add(v);
                }
                indices[i] = id;
            }
            if (distinct.size() < indices.length) {
                entries = distinct;
            } else {
                indices = null;
            }
        }
        List<Integer> encodings = new ArrayList<>(List.of(ParquetEncodings.RLE));
        if (entries != null) {
            dictionaryOffset = out.size();
            byte[] body = ParquetEncodings.plain(physicalType, entries);
            uncompressed += page(out, 2, 7, new ThriftCompact.Struct()
                    .i32(1, entries.size()).i32(2, ParquetEncodings.PLAIN), body);
            encodings.add(ParquetEncodings.PLAIN);
            encodings.add(ParquetEncodings.RLE_DICTIONARY);
        } else {
            encodings.add(ParquetEncodings.PLAIN);
        }
        long dataOffset = out.size();
        int width = entries == null ? 0 : ParquetEncodings.bitWidth(entries.size() - 1);
        int slot = 0;
        int value = 0;
        while (slot < column.count) {
            // A page ends at a record start once its values reach pageBytes.
            int from = slot;
            int firstValue = value;
            long bytes = 0;
            while (slot < column.count && (slot == from || column.reps[slot] != 0 || bytes < pageBytes)) {
                if (column.defs[slot] == column.maxDef) {
                    bytes += size(column.values.get(value++));
                }
                slot++;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            levels(body, column.reps, from, slot, column.maxRep);
            levels(body, column.defs, from, slot, column.maxDef);
            if (entries == null) {
                body.writeBytes(ParquetEncodings.plain(physicalType, column.values.subList(firstValue, value)));
            } else {
                body.write(width);
                body.writeBytes(ParquetEncodings.hybrid(indices, firstValue, value, width));
            }
            uncompressed += page(out, 0, 5, new ThriftCompact.Struct()
                    .i32(1, slot - from)
                    .i32(2, entries == null ? ParquetEncodings.PLAIN : ParquetEncodings.RLE_DICTIONARY)
                    .i32(3, ParquetEncodings.RLE)
                    .i32(4, ParquetEncodings.RLE), body.toByteArray());
        }
        ThriftCompact.Struct meta = new ThriftCompact.Struct()
                .i32(1, physicalType)
                .list(2, ThriftCompact.I32, encodings)
                .list(3, ThriftCompact.BINARY, column.path)
                .i32(4, codec)
                .i64(5, column.count)
                .i64(6, uncompressed)
                .i64(7, out.size() - start)
                .i64(9, dataOffset);
        if (dictionaryOffset >= 0) {
            meta.i64(11, dictionaryOffset);
        }
        return new Written(uncompressed, new ThriftCompact.Struct().i64(2, start).struct(3, meta));
    }

    /**
     * Writes one page header, with the page type's own header under field id, and the compressed
     * body; returns the uncompressed size, header included.
     */
    private int page(ByteArrayOutputStream out, int type, int id, ThriftCompact.Struct typed, byte[] body) {
        byte[] compressed = compress(body);
        byte[] header = new ThriftCompact.Struct()
                .i32(1, type)
                .i32(2, body.length)
                .i32(3, compressed.length)
                .struct(id, typed)
                .bytes();
        out.writeBytes(header);
        out.writeBytes(compressed);
        return header.length + body.length;
    }

    /** Levels of slots from..to as a length-prefixed hybrid run; nothing when the maximum is 0. */
    private static void levels(ByteArrayOutputStream out, int[] levels, int from, int to, int max) {
        if (max == 0) {
            return;
        }
        byte[] encoded = ParquetEncodings.hybrid(levels, from, to, ParquetEncodings.bitWidth(max));
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(encoded.length).array());
        out.writeBytes(encoded);
    }

    private static int size(Object value) {
        return value instanceof byte[] b ? b.length + 4 : value instanceof Boolean ? 1 : 8;
    }

    private byte[] compress(byte[] data) {
        try {
            return switch (codec) {
                case 0 -> data;
                case 1 -> Snappy.compress(data);
                case 2 -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (var gzip = new GZIPOutputStream(out)) {
                        gzip.write(data);
                    }
                    yield out.toByteArray();
                }
                case 6 -> Zstd.compress(data);
                default -> throw new IllegalArgumentException("cannot write Parquet codec " + codec);
            };
        } catch (IOException e) {
            throw new StageFailure("Parquet compression failed: " + e.getMessage(), e);
        }
    }
}
