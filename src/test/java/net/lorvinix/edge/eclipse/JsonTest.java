package net.lorvinix.edge.eclipse;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class JsonTest {

    @Test
    public void parseValues() {
        Map<String, Object> m = Json.obj(Json.parse(
                " {\"a\" : [1, -2.5, 1e3, true, false, null, \"x\"],\n\"b\":{},\"c\":[]} "));
        assertEquals(Arrays.asList(1L, -2.5, 1000.0, true, false, null, "x"), m.get("a"));
        assertEquals(Map.of(), m.get("b"));
        assertEquals(List.of(), m.get("c"));
        assertEquals(Long.MAX_VALUE, Json.parse("9223372036854775807"));
        assertEquals(new BigInteger("99999999999999999999"), Json.parse("99999999999999999999"));
        assertEquals("\n\t\r\b\f\"\\/é한", Json.parse("\"\\n\\t\\r\\b\\f\\\"\\\\\\/\\u00e9\\uD55C\""));
    }

    @Test
    public void parseRefusals() {
        for (String s : new String[] {"1 2", "[truex]", "\"abc", "[1,", "{\"a\" 1}", "", "{\"a\":1,}", "-"})
            assertThrows(s, RuntimeException.class, () -> Json.parse(s));
        // 64 containers around a value are fine, 65 are not
        Json.parse("[".repeat(65) + "]".repeat(65));
        assertThrows(IllegalArgumentException.class,
                () -> Json.parse("[".repeat(66) + "]".repeat(66)));
    }

    @Test
    public void str() {
        String t = "{\"a\":[1,2.5,\"x\\\"y\\\\z\\nw\",true,null],\"b\":{}}";
        assertEquals(t, Json.str(Json.parse(t)));
        assertEquals("\"\\u0001\\u2028\\u007f\\t\\r\"", Json.str("\u0001\u2028\u007f\t\r"));
        assertEquals("[3,-2,2.5,1.0E15]", Json.str(List.of(3.0, -2.0, 2.5, 1e15)));
    }
}
