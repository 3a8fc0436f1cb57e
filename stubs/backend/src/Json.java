/*
 * Part of the replacement for the app's backend (stubs/backend), for local runs and tests: a tiny JSON
 * writer and reader, so the replacement needs nothing beyond the JDK.
 * write: Map (keys in its own order), List, String, Number, Boolean and null.
 * parse: objects become LinkedHashMap, arrays ArrayList, numbers Double, plus String, Boolean, null;
 * anything malformed throws IllegalArgumentException.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private Json() {}

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            quote(sb, (String) value);
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) value) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else {
            quote(sb, value.toString());
        }
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder();
        quote(sb, s);
        return sb.toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    static Object parse(String text) {
        Reader r = new Reader(text);
        Object value = r.value();
        r.skipSpace();
        if (r.pos != text.length()) throw r.fail("text after the value");
        return value;
    }

    private static final class Reader {
        final String s;
        int pos;

        Reader(String s) { this.s = s; }

        IllegalArgumentException fail(String why) {
            return new IllegalArgumentException("bad JSON at " + pos + ": " + why);
        }

        /**
         * Skips every character that Character.isWhitespace accepts, such as form feed or vertical
         * tab, while JSON allows only space, tab, line feed and carriage return between tokens.
         */
        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        char next() {
            skipSpace();
            if (pos >= s.length()) throw fail("unexpected end");
            return s.charAt(pos);
        }

        void expect(char c) {
            if (next() != c) throw fail("expected " + c);
            pos++;
        }

        Object value() {
            char c = next();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            // Takes any run of sign, digit, dot and exponent characters and leaves the check to
            // Double.valueOf, so forms that JSON rejects, such as "+1", ".5", "1." or "01", are
            // read as numbers here.
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            if (start == pos) throw fail("unexpected " + c);
            try {
                return Double.valueOf(s.substring(start, pos));
            } catch (NumberFormatException e) {
                throw fail("bad number");
            }
        }

        Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            expect('{');
            if (next() == '}') { pos++; return map; }
            while (true) {
                if (next() != '"') throw fail("expected a key");
                String key = string();
                expect(':');
                map.put(key, value());
                char c = next();
                pos++;
                if (c == '}') return map;
                if (c != ',') throw fail("expected , or }");
            }
        }

        List<Object> array() {
            List<Object> list = new ArrayList<>();
            expect('[');
            if (next() == ']') { pos++; return list; }
            while (true) {
                list.add(value());
                char c = next();
                pos++;
                if (c == ']') return list;
                if (c != ',') throw fail("expected , or ]");
            }
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw fail("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                // Raw control characters such as a tab are kept as they are, while JSON requires
                // them to be escaped inside a string.
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw fail("unterminated escape");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw fail("short \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw fail("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default: sb.append(e); // \" \\ \/
                }
            }
        }
    }
}
