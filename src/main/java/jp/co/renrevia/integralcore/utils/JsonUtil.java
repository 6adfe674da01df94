/*
 * Reads typed values out of org.json objects without throwing. Each typed reader hands its class
 * to readJsonNode, which picks the matching getter. It returns null on null arguments, a missing
 * key or a failed conversion. readJsonArrayAsJsonList turns an array of objects into a list of
 * key/value maps and quietly stops at the first element it cannot read.
 */
package jp.co.renrevia.integralcore.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * JSONからString型の変数を取得する
     */
    static public String readJsonNodeAsString(JSONObject json, String key) {
        // readJsonNode was asked for String, so a non-null result is already a String and the cast
        // holds.
        Object result =readJsonNode(json, key, String.class);
        if (result == null) {
            return null;
        }
        else {
            return (String) result;
        }
    }

    static public Long readJsonNodeAsLong(JSONObject json, String key) {
        Object result = readJsonNode(json, key, Long.class);
        if (result == null) {
            return null;
        }
        else {
            return (Long) result;
        }
    }

    static public Boolean readJsonNodeAsBoolean(JSONObject json, String key) {
        Object result = readJsonNode(json, key, Boolean.class);
        if (result == null) {
            return null;
        }
        else {
            return (Boolean) result;
        }
    }


    static public Integer readJsonNodeAsInteger(JSONObject json, String key) {
        Object result = readJsonNode(json, key, Integer.class);
        if (result == null) {
            return null;
        }
        else {
            return (Integer) result;
        }
    }

    /**
     * Only String, Long, Integer, Double and Boolean are handled. Any other class leaves result
     * null without reading the object.
     */
    static public Object readJsonNode(JSONObject json, String key, Class clazz) {
        // 引数がnullの場合はnullを返す
        if (json == null || key == null || clazz == null) return null;

        Object result = null;
        // Any exception, for example a JSONException for an absent key "age", is swallowed and
        // null is returned. Callers cannot tell a missing key from a value that would not convert.
        try {
            if (clazz.equals(String.class)) {
                result = json.getString(key);
            } else if (clazz.equals(Long.class)) {
                result = json.getLong(key);
            } else if (clazz.equals(Integer.class)) {
                result = json.getInt(key);
            } else if (clazz.equals(Double.class)){
                result = json.getDouble(key);
            } else if (clazz.equals(Boolean.class)) {
                result = json.getBoolean(key);
            }
        } catch (Exception e) {
        }
        return result;
    }

    static public ArrayList<HashMap<String, Object>> readJsonArrayAsJsonList(JSONArray jsonarray) throws JSONException {
        // A null array gives null, while an empty array gives an empty list.
        if (jsonarray == null) return null;
        ArrayList jsonlist = new ArrayList();
        // A failing element ends the loop, and the maps built so far are still returned. For
        // [{"a":1}, 3, {"b":2}] the result holds only the map for {"a":1}.
        try {
            for (int i = 0; i < jsonarray.length(); i++) {
                jsonlist.add(toMap(jsonarray.getJSONObject(i)));
            }
        } catch (Exception e) {
        }

        return jsonlist;
    }

    static private HashMap<String, Object> toMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retval = new HashMap<String, Object>();
        // Values go in as json.get returns them, so nested objects and arrays stay JSONObject and
        // JSONArray rather than becoming maps.
        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            retval.put(key, value);
        }
        return retval;
    }

}
