package com.rennerio.scadaops.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;
import java.math.BigInteger;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ValuesTest {

    private static TypedValue v(Kind kind, Object data) {
        return new TypedValue(kind, data);
    }

    @Test
    void convertsStrictlyAndRefusesRangeAndKindErrors() throws Exception {
        assertEquals(v(Kind.INT16, BigInteger.valueOf(-12)), Values.convert(v(Kind.STRING, " -12 "), Kind.INT16));
        assertEquals(v(Kind.BOOLEAN, true), Values.convert(v(Kind.FLOAT64, 1.0), Kind.BOOLEAN));
        assertEquals("2.5", Values.text(v(Kind.FLOAT64, 2.5)));
        assertEquals("on", Values.text(v(Kind.STRING, "on")));
        assertThrows(Values.ConversionException.class, () -> Values.convert(v(Kind.INT32, BigInteger.valueOf(70000)), Kind.INT16));
        assertThrows(Values.ConversionException.class, () -> Values.convert(v(Kind.FLOAT64, 2.5), Kind.INT32));
        assertThrows(Values.ConversionException.class, () -> Values.convert(v(Kind.STRING, "abc"), Kind.UINT8));
        assertThrows(Values.ConversionException.class, () -> Values.convert(v(Kind.INT32, BigInteger.valueOf(16777217)), Kind.FLOAT32));
        assertThrows(Values.ConversionException.class, () -> Values.convert(v(Kind.STRUCT, Map.of()), Kind.STRING));
        assertThrows(Values.ConversionException.class, () -> Values.integral(v(Kind.FLOAT32, 0.5f)));
        assertEquals(BigInteger.valueOf(255), Values.fit(BigInteger.valueOf(255), Kind.UINT8));
        assertThrows(Values.ConversionException.class, () -> Values.fit(BigInteger.valueOf(256), Kind.UINT8));
    }
}
