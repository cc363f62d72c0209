/*
 * Recursive-descent JSON reader over one string, with a single cursor, at, that every private
 * method advances. object is the way in: it parses one value, skips trailing whitespace, and
 * accepts the result only when it is an object and nothing is left over. value dispatches on the
 * first character to objects, arrays, strings, literals or numbers, string decodes escapes, and
 * errors carry the cursor position. str is the lookup the rest of the code uses to read fields as
 * text.
 */
package me.lanveto.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Маленький разбор JSON: объекты — Map, массивы — List, числа — Long или Double. */
public final class Json {
    private final String text;
    /**
     * Index of the next unread character; it only moves forward.
     */
    private int at;

    private Json(String text) {
        this.text = text;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) throws IOException {
        Json json = new Json(text);
        Object value = json.value();
        json.space();
        // Both checks share one message, so [1] (not an object) and {"a": 1} x (text left over)
        // fail alike.
        if (!(value instanceof Map) || json.at < text.length()) throw json.error("ждал один объект");
        return (Map<String, Object>) value;
    }

    /** Значение как текст; нет его или null — пустая строка. */
    public static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // Numbers come back through String.valueOf, so 25565 reads as "25565" and -1.5e2 as
        // "-150.0"; booleans give "true" or "false".
        return value == null ? "" : String.valueOf(value);
    }

    private Object value() throws IOException {
        space();
        if (at >= text.length()) throw error("текст кончился");
        char c = text.charAt(at);
        if (c == '{') {
            // LinkedHashMap keeps fields in document order; a repeated key keeps its first
            // position but takes the later value.
            Map<String, Object> map = new LinkedHashMap<>();
            at++;
            space();
            // Handles {} and { }; after that each round needs a quoted key, a colon and a value,
            // and a comma loops back for the next field.
            if (skip('}')) return map;
            do {
                space();
                // A trailing comma, as in {"a": 1,}, fails here because the loop demands another
                // quoted key after it.
                if (!skip('"')) throw error("ждал имя поля");
                String key = string();
                space();
                if (!skip(':')) throw error("ждал двоеточие");
                map.put(key, value());
                space();
            } while (skip(','));
            if (!skip('}')) throw error("ждал }");
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at++;
            space();
            if (skip(']')) return list;
            do {
                list.add(value());
                space();
            } while (skip(','));
            if (!skip(']')) throw error("ждал ]");
            return list;
        }
        if (c == '"') {
            at++;
            return string();
        }
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        // Returns Java null, so map.put stores the key with a null value and str later reads it as
        // empty.
        if (text.startsWith("null", at)) { at += 4; return null; }
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        try {
            // A whole number with an optional minus becomes Long, so 25565 is a Long; anything
            // with a dot, exponent or plus goes to Double, so -1.5e2 becomes -150.0.
            if (number.matches("-?\\d+")) return Long.parseLong(number);
            return Double.parseDouble(number);
        } catch (NumberFormatException bad) {
            throw error("непонятное значение");
        }
    }

    private String string() throws IOException {
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            // Entered with at just past the opening quote; returns with at just past the closing
            // quote.
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash as the last character falls through to the unclosed-string error.
            if (at >= text.length()) break;
            char e = text.charAt(at++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    if (at + 4 > text.length()) throw error("обрывок \\u");
                    try {
                        // Takes exactly four hex digits as one UTF-16 unit; a surrogate pair
                        // arrives as two such escapes and ends up as two chars in the builder.
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException bad) {
                        throw error("плохой \\u");
                    }
                    at += 4;
                    break;
                // Covers \", \\ and \/, which stand for themselves; any other escaped character is
                // kept as it is.
                default: out.append(e);
            }
        }
        throw error("строка не закрыта");
    }

    private boolean skip(char c) {
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw error(...) and the
     * compiler sees the branch end.
     */
    private IOException error(String what) {
        return new IOException("ошибка в JSON (символ " + at + "): " + what);
    }
}
