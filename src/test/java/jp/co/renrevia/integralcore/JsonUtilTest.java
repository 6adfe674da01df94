/*
 * Checks JsonUtil's typed reads on one fixed JSON object. A present value of the asked type comes
 * back boxed, while a missing key, a value of another type, an unsupported target class or a null
 * object gives null. It also checks how arrays turn into lists of maps.
 */
package jp.co.renrevia.integralcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import jp.co.renrevia.integralcore.utils.JsonUtil;

public class JsonUtilTest {
    /**
     * 12345678901 is beyond int range, so "l" exercises the long read.
     */
    private final JSONObject json = new JSONObject("{\"s\":\"text\",\"l\":12345678901,\"i\":7,\"b\":true,\"d\":1.5}");

    /**
     * The field initializer can throw a checked JSONException, so Java requires the constructor to
     * declare it.
     */
    public JsonUtilTest() throws Exception {
    }

    @Test
    public void typedReadsGiveTheValues() throws Exception {
        assertEquals("text", JsonUtil.readJsonNodeAsString(json, "s"));
        assertEquals(Long.valueOf(12345678901L), JsonUtil.readJsonNodeAsLong(json, "l"));
        assertEquals(Integer.valueOf(7), JsonUtil.readJsonNodeAsInteger(json, "i"));
        assertEquals(Boolean.TRUE, JsonUtil.readJsonNodeAsBoolean(json, "b"));
        assertEquals(1.5, JsonUtil.readJsonNode(json, "d", Double.class));
        ArrayList<HashMap<String, Object>> list = JsonUtil.readJsonArrayAsJsonList(new JSONArray("[{\"a\":1},{\"b\":\"x\"}]"));
        assertEquals(2, list.size());
        assertEquals(1, list.get(0).get("a"));
        assertEquals("x", list.get(1).get("b"));
    }

    @Test
    public void missingOrUnconvertibleValuesGiveNull() throws Exception {
        assertNull(JsonUtil.readJsonNodeAsString(json, "missing"));
        assertNull(JsonUtil.readJsonNodeAsInteger(json, "s"));
        assertNull(JsonUtil.readJsonNodeAsBoolean(json, "i"));
        assertNull(JsonUtil.readJsonNode(json, "s", Character.class));
        assertNull(JsonUtil.readJsonNode(null, "s", String.class));
        // The list ends at the first element that is not an object, so {"b":2}, which comes after
        // the 5, is not kept either.
        ArrayList<HashMap<String, Object>> list = JsonUtil.readJsonArrayAsJsonList(new JSONArray("[{\"a\":1},5,{\"b\":2}]"));
        assertEquals(1, list.size());
        assertEquals(1, list.get(0).get("a"));
    }
}
