/*
 * Round-trips records through ParquetCodec and checks that damaged input is refused with
 * StageFailure.
 */
package com.rennerio.scadaops.pipelines;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ParquetCodecTest {

    /**
     * The rows cover nulls, an empty list, nested objects and ISO-8601 text that becomes
     * timestamps.
     */
    static final String ROWS = """
            [{"id":1,"name":"a","tags":["x","y"],"at":"2024-01-01T00:00:00Z","nested":{"v":1.5,"ok":true}},
             {"id":2,"name":"a","tags":[],"at":null,"nested":null},
             {"id":3,"name":null,"tags":["z"],"at":"2024-01-02T10:30:00Z","nested":{"v":2.5,"ok":false}}]""";

    @Test
    void recordsComeBackThroughEveryCodecRowGroupAndPage() {
        Object rows = Json.parse(ROWS);
        String expected = Json.render(rows);
        for (ParquetCodec.Compression compression : ParquetCodec.Compression.values()) {
            // With 2 rows per group the three rows span two row groups.
            var options = new ParquetCodec.Options(compression, 2, true);
            assertEquals(expected, Json.render(ParquetCodec.read(ParquetCodec.write(rows, options))), compression.name());
            // Without a dictionary and with tiny pages every value gets its own page.
            byte[] paged = new ParquetWriter(options, false, 1).write(rows);
            assertEquals(expected, Json.render(ParquetCodec.read(paged)), compression.name());
        }
    }

    @Test
    void damagedDataIsRefused() {
        byte[] file = ParquetCodec.write(Json.parse(ROWS), new ParquetCodec.Options(ParquetCodec.Compression.GZIP, 10, false));
        byte[] damaged = file.clone();
        // Bytes 4 to 39 lie just past the four-byte PAR1 magic, so the damage lands in the first
        // column chunk's data.
        Arrays.fill(damaged, 4, 40, (byte) 0x55);
        assertThrows(StageFailure.class, () -> ParquetCodec.read(damaged));
        // base64 refuses the text itself, so read is never reached.
        assertThrows(StageFailure.class, () -> ParquetCodec.read(ParquetCodec.base64("not base64!")));
    }
}
