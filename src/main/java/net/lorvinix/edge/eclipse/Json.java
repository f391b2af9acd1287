/*
 * Parses JSON text into LinkedHashMap, ArrayList, String, Boolean, Long, BigInteger, Double and
 * null, and writes such trees back out as compact JSON. parse builds a one-shot instance whose pos
 * cursor is shared by value, string, expect and ws, so each call resumes where the previous one
 * stopped. The static writer walks the tree through write and quote. obj and text give back a
 * value only when it has the expected type, and null otherwise.
 */
package net.lorvinix.edge.eclipse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 작은 JSON 파서/출력기.
 * 값은 표준 JSON 리터럴(Map/List/String/Number/Boolean/null)로 담는다.
 */
final class Json {

    private final String source;
    /**
     * Index of the next unread character. It only moves forward and must equal source.length()
     * once the whole document has been read.
     */
    private int pos;

    private Json(String source) {
        this.source = source;
    }

    static Object parse(String text) {
        Json j = new Json(text);
        j.ws();
        // The top-level value starts at depth 0, and every nested container adds one.
        Object v = j.value(0);
        j.ws();
        // Rejects trailing content, so "1 2" fails instead of returning 1.
        if (j.pos != j.source.length()) {
            throw new IllegalArgumentException("JSON 끝에 글이 더 있습니다");
        }
        return v;
    }

    /**
     * Returns null both when parsing fails and when the text is the literal null, so callers
     * cannot tell the two apart.
     */
    static Object tryParse(String text) {
        try {
            return parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void ws() {
        while (pos < source.length() && " \t\r\n".indexOf(source.charAt(pos)) >= 0) pos++;
    }

    private Object value(int depth) {
        // Bounds recursion: a value inside more than 64 nested containers throws instead of
        // growing the stack.
        if (depth > 64) throw new IllegalArgumentException("너무 깊습니다");
        if (pos >= source.length()) throw new IllegalArgumentException("JSON 이 끝났습니다");
        char c = source.charAt(pos);
        if (c == '{') {
            pos++;
            Map<String, Object> m = new LinkedHashMap<>();
            ws();
            if (source.charAt(pos) == '}') { pos++; return m; }
            while (true) {
                ws();
                String key = string();
                ws();
                expect(':');
                ws();
                // A duplicate key overwrites the earlier value but keeps the first key's position
                // in the LinkedHashMap.
                m.put(key, value(depth + 1));
                ws();
                // A comma after a member means another member follows. Anything else ends the loop
                // and must then be the closing brace.
                if (source.charAt(pos) == ',') { pos++; continue; }
                break;
            }
            expect('}');
            return m;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            ws();
            if (source.charAt(pos) == ']') { pos++; return list; }
            while (true) {
                ws();
                list.add(value(depth + 1));
                ws();
                if (source.charAt(pos) == ',') { pos++; continue; }
                break;
            }
            expect(']');
            return list;
        }
        if (c == '"') return string();
        // Literals are matched by prefix only, so text glued after them, as in truex, is left for
        // the end check in parse or for the caller's comma or bracket check.
        if (source.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (source.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (source.startsWith("null", pos)) { pos += 4; return null; }
        // A number is the longest run of sign, digit, dot and exponent characters. Double, Long or
        // BigInteger then decides whether that run is valid.
        int start = pos;
        while (pos < source.length() && "+-0123456789.eE".indexOf(source.charAt(pos)) >= 0) pos++;
        String num = source.substring(start, pos);
        if (num.isEmpty()) throw new IllegalArgumentException("JSON 을 읽을 수 없습니다");
        // A dot or exponent makes a Double, so "1e3" gives 1000.0. Otherwise the run becomes a
        // Long, and digits that overflow Long, such as twenty nines, fall back to BigInteger.
        if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
            return Double.valueOf(num);
        }
        try {
            return Long.valueOf(num);
        } catch (NumberFormatException e) {
            return new BigInteger(num);
        }
    }

    private void expect(char c) {
        if (pos >= source.length() || source.charAt(pos) != c) {
            throw new IllegalArgumentException("JSON 에 '" + c + "' 가 있어야 합니다");
        }
        pos++;
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true) {
            // Running off the end before a closing quote is an error rather than a truncated
            // string.
            if (pos >= source.length()) throw new IllegalArgumentException("문자열이 끝나지 않았습니다");
            char c = source.charAt(pos++);
            if (c == '"') break;
            if (c != '\\') { b.append(c); continue; }
            char e = source.charAt(pos++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    b.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Any other escaped character, including the quote, backslash and slash, is kept
                // as itself.
                default: b.append(e);
            }
        }
        return b.toString();
    }

    static String str(Object value) {
        StringBuilder b = new StringBuilder();
        write(b, value);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof String) {
            quote(b, (String) o);
        } else if (o instanceof Boolean || o instanceof Long || o instanceof Integer
                || o instanceof BigInteger) {
            // Booleans and integral numbers print through toString as plain digits or true/false.
            b.append(o);
        } else if (o instanceof Double) {
            double d = (Double) o;
            // Whole doubles below 1e15 in magnitude print without a fraction, so 3.0 becomes 3,
            // while 2.5 and 1e15 keep Double's own text.
            b.append(d == Math.rint(d) && Math.abs(d) < 1e15
                    ? String.valueOf((long) d) : String.valueOf(d));
        } else if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(b, e.getKey());
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object v : (List<Object>) o) {
                if (!first) b.append(',');
                first = false;
                write(b, v);
            }
            b.append(']');
        } else {
            // Any other type, for example a Float, is written as the quoted string of its
            // toString.
            quote(b, String.valueOf(o));
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == 0x7f) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
    }

    /** 받은 데이터는 믿지 않는다 — 확인된 모양으로만 꺼낸다. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /**
     * Like obj, this returns the value only if it is a String and null otherwise, so a number
     * where text was expected counts as absent.
     */
    static String text(Object o) {
        return o instanceof String ? (String) o : null;
    }
}
