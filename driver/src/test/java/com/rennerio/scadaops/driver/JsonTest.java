package com.rennerio.scadaops.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonTest {

    enum Mode { FAST, SLOW }

    @Test
    void parsesInOrderWithDecimalNumbersAndRendersBack() {
        Object parsed = Json.parse(" {\"b\":1,\"a\":[true,null,\"x\\u0041\\n\"],\"c\":-1.50e2} ");
        Map<?, ?> map = (Map<?, ?>) parsed;
        assertEquals(List.of("b", "a", "c"), List.copyOf(map.keySet()));
        assertEquals(new BigDecimal("1"), map.get("b"));
        assertEquals("{\"b\":1,\"a\":[true,null,\"xA\\n\"],\"c\":-150}", Json.render(parsed));
        for (String bad : new String[] {"{", "[1,]", "01", "{\"a\":1,\"a\":2}", "nul", "\"a\tb\"", "1 2", ""}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
        assertEquals(com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION,
                assertThrows(com.rennerio.scadaops.sdk.Failure.class, () -> Json.object("[1]")).code());
    }

    @Test
    void objReadsDefaultsChecksBoundsAndRejectsUnreadKeys() {
        Json.Obj o = Json.Obj.parse("s", "{\"port\":70000,\"name\":null,\"mode\":\"FAST\",\"tls\":{\"on\":1},"
                + "\"id\":\"1-2-3-4-5\",\"tags\":[\"a\",\"\"],\"extra\":true}");
        assertEquals(5007, o.integer("retries", 5007, 0, 9));
        assertEquals("dflt", o.string("name", "dflt", 10));
        assertNull(o.optionalInteger("missing", 0, 1));
        assertEquals(Mode.FAST, o.enumeration("mode", Mode.class, Mode.SLOW));
        assertEquals("s.port must be 1 to 65535",
                assertThrows(IllegalArgumentException.class, () -> o.integer("port", 1, 1, 65535)).getMessage());
        Json.Obj tls = o.object("tls");
        assertEquals("s.tls.on must be true or false",
                assertThrows(IllegalArgumentException.class, () -> tls.bool("on", false)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> o.uuid("id"));
        assertThrows(IllegalArgumentException.class, () -> o.strings("tags", List.of(), 5, 10));
        assertThrows(IllegalArgumentException.class, () -> o.required("name", 10));
        assertEquals("s.extra is not a known field",
                assertThrows(IllegalArgumentException.class, o::done).getMessage());
        o.raw("extra");
        o.done();
    }
}
