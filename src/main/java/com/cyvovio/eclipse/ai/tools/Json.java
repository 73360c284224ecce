/*
 * Turns JSON text into plain Java values with one cursor, i, moving forward over the single string
 * s. value() skips blanks and branches on the next character: objects and arrays call value()
 * again for each member, strings are copied up to the closing quote with escapes resolved, and
 * anything else is read as a bare word up to a delimiter. skip, peek and expect make the other
 * cursor moves, so each call leaves i just past what it consumed.
 */
package com.cyvovio.eclipse.ai.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The plug-in's hand-rolled JSON reader (no JSON library in the plug-in). */
public final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Reads one JSON value: Map / List / String / Long or Double / Boolean / null. */
    public static Object parse(String json) {
        return new Json(json).value();
    }

    private Object value() {
        skip();
        if (i >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            skip();
            if (peek('}')) return m;
            do {
                skip();
                String k = (String) value();
                skip();
                expect(':');
                // A repeated key keeps its last value, at the position where the key first
                // appeared.
                m.put(k, value());
                skip();
            } while (peek(','));
            expect('}');
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            skip();
            if (peek(']')) return l;
            do {
                l.add(value());
                skip();
            } while (peek(','));
            expect(']');
            return l;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            // Starts past the opening quote; an escaped quote does not end the loop, because the
            // backslash branch moves i onto it before the check.
            for (i++; s.charAt(i) != '"'; i++) {
                char ch = s.charAt(i);
                if (ch == '\\') {
                    ch = s.charAt(++i);
                    switch (ch) {
                        case 'n': ch = '\n'; break;
                        case 'r': ch = '\r'; break;
                        case 't': ch = '\t'; break;
                        case 'b': ch = '\b'; break;
                        case 'f': ch = '\f'; break;
                        case 'u': ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
                        default: break;
                    }
                }
                sb.append(ch);
            }
            i++;
            return sb.toString();
        }
        int start = i;
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String word = s.substring(start, i);
        switch (word) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                // Only -?digits become Long, e.g. "42"; "1.5" or "1e3" go to Double.valueOf, which
                // throws NumberFormatException for any other word.
                return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean peek(char c) {
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!peek(c)) throw new IllegalArgumentException("expected '" + c + "' at " + i);
    }
}
