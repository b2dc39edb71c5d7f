/*
 * The stages' one entry to Parquet: read turns a file into row maps through ParquetReader, write
 * turns records into a file through ParquetWriter, options reads the writer settings of a stage,
 * base64 decodes the Base64 text that binary payloads travel as, and decompress expands one page
 * with the column chunk's codec (Snappy and Zstandard through snappy-java and zstd-jni, GZIP
 * through the JDK).
 */
package com.rennerio.scadaops.pipelines;

import com.github.luben.zstd.Zstd;
import org.xerial.snappy.Snappy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/** Parquet reading and writing for the FORMAT/PARSE, file, object and messaging stages. */
final class ParquetCodec {

    private ParquetCodec() {
    }

    /** The writer's compression, with the Parquet codec id it is stored as. */
    enum Compression {
        UNCOMPRESSED(0), SNAPPY(1), GZIP(2), ZSTD(6);

        final int code;

        Compression(int code) {
            this.code = code;
        }
    }

    /** Writer settings: the codec, the rows per row group, and whether ISO-8601 text becomes timestamps. */
    record Options(Compression compression, int rowGroupRows, boolean timestamps) {
    }

    /** The writer settings of a stage's configuration (compression, rowGroupRows, timestamps). */
    static Options options(Cfg cfg) {
        String compression = cfg.choice("compression", "SNAPPY", "UNCOMPRESSED", "SNAPPY", "GZIP", "ZSTD");
        int rows = (int) cfg.integer("rowGroupRows", 10_000, 1, 1_000_000);
        boolean timestamps = cfg.bool("timestamps", false);
        return new Options(Compression.valueOf(compression), rows, timestamps);
    }

    /** The records of a Parquet file, one map per row. */
    static Object read(byte[] file) {
        return new ParquetReader(file).read();
    }

    /** A record or list of records as a Parquet file. */
    static byte[] write(Object value, Options options) {
        return new ParquetWriter(options).write(value);
    }

    /** The bytes of Base64 text; line breaks and surrounding blanks are allowed. */
    static byte[] base64(Object value) {
        if (!(value instanceof String text)) {
            throw new StageFailure("binary data must be Base64 text");
        }
        try {
            return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new StageFailure("the value is not valid Base64: " + e.getMessage());
        }
    }

    /** Expands len bytes at off of file with the Parquet codec id; the result must be size bytes. */
    static byte[] decompress(int codec, byte[] file, int off, int len, int size) {
        if (off < 0 || len < 0 || size < 0 || (long) off + len > file.length) {
            throw new IllegalArgumentException("a page runs past the end of the file");
        }
        byte[] out;
        try {
            out = switch (codec) {
                case 0 -> Arrays.copyOfRange(file, off, off + len);
                case 1 -> {
                    byte[] data = new byte[size];
                    int n = Snappy.uncompress(file, off, len, data, 0);
                    yield n == size ? data : Arrays.copyOf(data, n);
                }
                case 2 -> {
                    try (var in = new GZIPInputStream(new ByteArrayInputStream(file, off, len))) {
                        yield in.readNBytes(size + 1);
                    }
                }
                case 6 -> {
                    byte[] data = new byte[size];
                    long n = Zstd.decompressByteArray(data, 0, size, file, off, len);
                    if (Zstd.isError(n)) throw new IllegalArgumentException(Zstd.getErrorName(n));
                    yield n == size ? data : Arrays.copyOf(data, (int) n);
                }
                default -> throw new StageFailure("Parquet compression codec " + codec + " is not supported");
            };
        } catch (IOException e) {
            throw new IllegalArgumentException("a page does not decompress: " + e.getMessage(), e);
        }
        if (out.length != size) {
            throw new IllegalArgumentException("a page expands to " + out.length + " bytes, not " + size);
        }
        return out;
    }
}
