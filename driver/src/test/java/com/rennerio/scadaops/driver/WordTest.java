package com.rennerio.scadaops.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennerio.scadaops.sdk.data.TypedValue;
import java.math.BigInteger;
import java.util.List;
import org.junit.jupiter.api.Test;

class WordTest {

    private static WordPlan.Span<String> p(String name, int area, int start, int words) {
        return new WordPlan.Span<>(area, start, words, List.of(name));
    }

    private static List<List<String>> members(List<WordPlan.Span<String>> spans) {
        return spans.stream().map(WordPlan.Span::members).toList();
    }

    @Test
    void mergesWithinGapAndSizeAndPacksPointsByCost() {
        var points = List.of(p("d5", 1, 5, 1), p("d0", 1, 0, 2), p("d20", 1, 20, 1), p("w5", 2, 5, 1),
                p("d40", 1, 40, 2), p("s", 1, 60, 40));
        var plan = WordPlan.of(points, new WordPlan.Limits(3, 16, 3, w -> w));
        // d0..d1 and d5 lie 3 words apart and merge into a 6-word block; other areas never join.
        assertEquals(List.of(List.of("d0", "d5"), List.of("s")), members(plan.blocks()));
        assertEquals(6, plan.blocks().get(0).words());
        // Costs 1 + 2 fill the first batch of 3; the next one-word point starts another.
        assertEquals(List.of(List.of(List.of("d20"), List.of("d40")), List.of(List.of("w5"))),
                plan.points().stream().map(WordTest::members).toList());

        var narrow = WordPlan.of(points, new WordPlan.Limits(2, 5, 3, w -> 1));
        assertEquals(List.of(List.of("s")), members(narrow.blocks()));
        assertEquals(List.of(List.of(List.of("d0"), List.of("d5"), List.of("d20")), List.of(List.of("d40"), List.of("w5"))),
                narrow.points().stream().map(WordTest::members).toList());
    }

    record At(int start, WordType type, int bit, int length) implements WordAddress {
        public int areaCode() {
            return 0;
        }

        public String canonical() {
            return "D" + start;
        }
    }

    @Test
    void codecFollowsWordAndByteOrder() throws Exception {
        var dint = new At(0, WordType.DINT, -1, 0);
        var value = new TypedValue(TypedValue.Kind.INT32, BigInteger.valueOf(-2));
        var cdab = new WordCodec.Layout(WordCodec.WordOrder.CDAB, true);
        var abcd = new WordCodec.Layout(WordCodec.WordOrder.ABCD, false);
        assertEquals(List.of(0xFFFE, 0xFFFF), List.of(WordCodec.encode(dint, value, cdab)[0], WordCodec.encode(dint, value, cdab)[1]));
        assertEquals(value, WordCodec.decode(dint, new int[] {7, 0xFFFF, 0xFFFE}, 1, abcd));
        var text = new At(0, WordType.STRING, -1, 4);
        int[] low = WordCodec.encode(text, new TypedValue(TypedValue.Kind.STRING, "ABC"), cdab);
        assertEquals(List.of(0x4241, 0x0043), List.of(low[0], low[1]));
        assertEquals("AB", WordCodec.decode(text, new int[] {0x4142, 0x0043}, 0, abcd).data());
        assertEquals(true, WordCodec.decode(new At(0, WordType.BOOL, 3, 0), new int[] {8}, 0, cdab).data());
    }
}
