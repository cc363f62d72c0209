/*
 * Checks Json on one input that mixes every value kind, nesting and string escapes, and checks
 * that seven malformed texts each raise IOException.
 */
package me.lanveto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest {
    @Test
    public void readsNestedValuesAndGivesThemAsText() throws IOException {
        Map<String, Object> json = Json.object(" { \"port\": 25565, \"x\": -1.5e2, \"on\": true, \"none\": null,"
                + " \"name\": \"Стив \\\"\\u0411\\\"\\n\", \"list\": [ {}, [ ], \"a\" ] } ");
        assertEquals("25565", Json.str(json, "port"));
        // -1.5e2 parses as a Double, so its text is -150.0 rather than -150.
        assertEquals("-150.0", Json.str(json, "x"));
        assertEquals("true", Json.str(json, "on"));
        // A JSON null and a missing key both read as the empty string.
        assertEquals("", Json.str(json, "none"));
        assertEquals("", Json.str(json, "missing"));
        assertEquals("Стив \"Б\"\n", Json.str(json, "name"));
        List<?> list = (List<?>) json.get("list");
        assertEquals(3, list.size());
        assertEquals(Arrays.asList(), list.get(1));
    }

    @Test
    public void brokenTextIsAnError() {
        // One failure each: empty text, a top-level array, an unclosed object, a missing colon, an
        // unclosed string, trailing text and an unknown word.
        for (String text : new String[] {"", "[1]", "{\"a\": 1", "{\"a\" 1}", "{\"a\": \"b}", "{\"a\": 1} x", "{\"a\": nope}"}) {
            try {
                Json.object(text);
                fail("accepted " + text);
            } catch (IOException expected) {
                // ok
            }
        }
    }
}
