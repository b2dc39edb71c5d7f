/*
 * Tests the expression language end to end: each case compiles source text against a type table
 * where only line/a and line/b are known, both as INT64, then evaluates the program against a
 * fixed context. The compile helper fails the test with the diagnostics text when compilation does
 * not succeed. The evaluate helper supplies 20 with uncertain quality for line/a and a missing
 * value with bad quality for every other name, with the clock fixed at T2. The cases cover how
 * quality and time propagate, the probe functions, the JSON functions, the function list and
 * syntax diagnostics.
 */
package com.rennerio.scadaops.expressions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;
import java.math.BigInteger;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class ExpressionLanguageTest {

    private static final Map<String, Kind> TYPES = Map.of("line/a", Kind.INT64, "line/b", Kind.INT64);
    private static final Instant T1 = Instant.parse("2026-01-01T00:00:00Z");
    private static final Instant T2 = Instant.parse("2026-01-01T00:00:05Z");

    private static Program compile(String source) {
        // The "line" base lets a relative reference such as {./a} resolve to line/a, as the first
        // test checks; the lookup returns empty for any path outside TYPES.
        CompileResult result = ExpressionLanguage.compile(source,
                new CompileOptions("line", path -> Optional.ofNullable(TYPES.get(path)), null, null));
        assertTrue(result.ok(), () -> result.diagnostics().toString());
        return result.program();
    }

    /** Only {line/a} has a value: UNCERTAIN at T1; {line/b} is GOOD at T2 but without a value. */
    private static Result evaluate(Program program) {
        return program.evaluate(new EvaluationContext() {
            @Override
            public Input input(String name) {
                return name.equals("line/a")
                        ? new Input(new TypedValue(Kind.INT64, BigInteger.valueOf(20)),
                                Quality.of(QualityCode.UNCERTAIN_LAST_KNOWN_VALUE, null, null), T1)
                        : new Input(new TypedValue(Kind.MISSING, null),
                                Quality.of(QualityCode.BAD_COMM_FAILURE, null, null), T2);
            }

            @Override
            public Instant now() {
                return T2;
            }
        });
    }

    @Test
    void evaluatesWithInputQualityAndTime() {
        Program program = compile("{./a} * 2 + 1");
        assertEquals(java.util.List.of("line/a"), program.references());
        Result result = evaluate(program);
        // 20 * 2 + 1 gives 41, and the quality and source time come from line/a's input (T1), not
        // from now() (T2).
        assertEquals(new TypedValue(Kind.INT64, BigInteger.valueOf(41)), result.value());
        assertEquals("UNCERTAIN_LAST_KNOWN_VALUE", result.quality().code());
        assertEquals(T1, result.sourceTime());
        assertNull(result.error());
    }

    @Test
    void missingInputGivesItsQualityAndProbesConsumeIt() {
        Result missing = evaluate(compile("{line/b} + 1"));
        assertEquals(Kind.MISSING, missing.value().type());
        assertEquals("BAD_COMM_FAILURE", missing.quality().code());
        // A missing input still carries an error message alongside its MISSING value and bad
        // quality.
        assertNotNull(missing.error());
        // try and isGood probe the missing input: no failure, and its bad quality does not leak.
        Result probed = evaluate(compile("if(isGood({line/b}), 0, try({line/b}, 7))"));
        assertEquals(new TypedValue(Kind.INT64, BigInteger.valueOf(7)), probed.value());
        assertEquals(Quality.Severity.GOOD, probed.quality().severity());
        // forceQuality replaces the quality of what it wraps.
        Result forced = evaluate(compile("forceQuality({line/a}, \"GOOD\")"));
        assertEquals(Quality.Severity.GOOD, forced.quality().severity());
    }

    @Test
    void documentsRoundTripThroughJson() {
        Result encoded = evaluate(compile("jsonEncode(jsonDecode(\"{\\\"b\\\": 1.5, \\\"a\\\": [true, null, \\\"x\\\\n\\\"]}\"))"));
        // The re-encoded text sorts members by key (a before b), drops whitespace, keeps 1.5 and
        // re-escapes the newline.
        assertEquals("{\"a\":[true,null,\"x\\n\"],\"b\":1.5}", encoded.value().data());
        // Setting index 1 of the one-element array [1] appends the value, which gives [1,2].
        Result set = evaluate(compile("jsonSet(\"{\\\"a\\\": [1]}\", \"a[1]\", 2)"));
        assertEquals("{\"a\":[1,2]}", set.value().data());
        Result got = evaluate(compile("jsonGet(jsonSet(\"{}\", \"p.q\", {line/a}), \"p.q\")"));
        assertEquals(new TypedValue(Kind.INT64, BigInteger.valueOf(20)), got.value());
        // Duplicate keys are caught at evaluation rather than at compile time, so the value is
        // MISSING and the error names the duplicate member.
        Result duplicate = evaluate(compile("jsonEncode(jsonDecode(\"{\\\"a\\\": 1, \\\"a\\\": 2}\"))"));
        assertEquals(Kind.MISSING, duplicate.value().type());
        assertTrue(duplicate.error().contains("duplicate member"), duplicate.error());
        // The malformed path a..b inside a literal is rejected at compile time, even with an empty
        // base and no known paths.
        assertFalse(ExpressionLanguage.compile("jsonGet(\"{}\", \"a..b\")",
                new CompileOptions("", path -> Optional.empty(), null, null)).ok());
    }

    @Test
    void listsFunctions() {
        var names = ExpressionLanguage.functions().stream().map(FunctionDescriptor::name).toList();
        assertTrue(names.containsAll(java.util.List.of("abs", "coalesce", "jsonGet", "isGood")), names::toString);
    }

    @Test
    void badExpressionGivesDiagnostics() {
        CompileResult result = ExpressionLanguage.compile("{line/a} +",
                new CompileOptions("line", path -> Optional.ofNullable(TYPES.get(path)), null, null));
        assertFalse(result.ok());
        assertTrue(result.diagnostics().stream().anyMatch(Diagnostic::error));
    }
}
