/*
 * Null-tolerant accessors over the wwk.common.json JSONObject and JSONArray types. Each getter
 * returns null, or the caller's default, when the container is null, the key or index is absent,
 * or the lookup throws a JSONException, which is printed instead of propagated. The key-based
 * getters for objects, arrays, strings, ints, booleans and doubles lower-case the key before
 * lookup, so data must be stored under lower-case keys; getObject and isObjectExists use the key
 * as given.
 */
package wwk.common.util;

import org.json.JSONException;

import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;

public class JsonUtil {
	
	/**
	 * 创建一个JsonObject
	 */
	public static JSONObject createJsonObject(String json) {
		JSONObject jsonObject = null;

		// Null input returns null; malformed JSON also returns null once the exception is printed.
		if (json == null) {
			return null;
		}
		
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	/**
	 * 创建一个JsonObject
	 * @param content	使用默认字符集编码的json内容
	 */
	public static JSONObject createJsonObject(byte []content) {
		if (content == null) {
			return null;
		}
		
		// new String(byte[]) decodes with the platform default charset, which is UTF-8 on Android.
		String json = new String(content);
		return createJsonObject(json);
	}
	
	/**
	 * 判断key对应的Object是否存在
	 * @return true:存在	false: 不存在
	 */
	public static boolean isObjectExists(JSONObject jsonObject, String key) {
		if (jsonObject == null) {
			return false;
		}
		
		// Existence is decided by isNull, so any key that isNull reports counts as absent.
		return !jsonObject.isNull(key);
	}
	
	/**
	 * 通过一个数组获得一个JsonObject
	 * @param jsonArray 指定的Json数组
	 * @param index 从0开始的元素索引
	 */
	public static JSONObject getJsonObject(JSONArray jsonArray, int index) {
		if (jsonArray == null) {
			return null;
		}
		JSONObject jsonObject = null;
		
		// A slot that isNull reports returns null without calling getJSONObject.
		if (!jsonArray.isNull(index)) {
			try {
				jsonObject = jsonArray.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonObject;
	}
	
	/**
	 * 获取指定索引的数组
	 * @param jsonArray 要获取数组的json数组
	 * @param index 从0起的索引
	 * @return
	 */
	public static JSONArray getJsonArray(JSONArray jsonArray, int index) {
		if (jsonArray == null) {
			return null;
		}
		JSONArray childArray = null;
		if (!jsonArray.isNull(index)) {
			try {
				childArray = jsonArray.getJSONArray(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return childArray;
	}
	
	/**
	 * get a JsonObject
	 */
	public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
		if (jsonObject == null) {
			return null;
		}
		
		JSONObject childObject = null;
		// Lower-casing means "UserName" looks up "username"; a mixed-case stored key is never
		// found.
		key = key.toLowerCase();
		if (jsonObject.has(key)) {
			try {
				childObject = jsonObject.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return childObject;
	}
	
	/**
	 * get the value in jsonObject
	 */
	public static Object getObject(JSONObject jsonObject, String key) {
		if (jsonObject == null) {
			return null;
		}
		
		Object obj = null;
		// Unlike the typed getters, the key keeps its case here.
		if (jsonObject.has(key)) {
			try {
				obj = jsonObject.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	/**
	 * get the valueKey
	 */
	public static String getString(JSONObject jsonObject, String key) {
		if (jsonObject == null) {
			return null;
		}
		
		String valuekey = null;
		key = key.toLowerCase();
	
		if (jsonObject.has(key)) {
			try {
				valuekey = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return valuekey;
	}
	
	/**
	 * get the valueKey
	 */
	public static String getString(JSONObject jsonObject, String key, String defValue) {
		// defValue replaces only a null result: null container, absent key or failed lookup.
		String value = getString(jsonObject, key);
		if (value == null) {
			value = defValue;
		}
		
		return value;
	}

	public static String getString(JSONArray jsonArray, int index) {
		if (jsonArray == null) {
			return null;
		}
		
		String value = null;
		
		if (!jsonArray.isNull(index)) {
			try {
				value = jsonArray.getString(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * defValue doubles as the result, so it comes back unchanged when the array is null, the slot
	 * isNull, or getInt throws.
	 */
	public static int getInt(JSONArray jsonArray, int index, int defValue) {
		if (jsonArray != null && !jsonArray.isNull(index)) {
			try {
				defValue = jsonArray.getInt(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defValue;
	}	
	
	public static int getInt(JSONObject jsonObject, String key, int defValue) {
		if (jsonObject == null) {
			return defValue;
		}
		
		// With a stored key "count", looking up "Count" still finds it; an absent key returns
		// defValue.
		key = key.toLowerCase();
		
		if (jsonObject.has(key)) {
			try {
				defValue = jsonObject.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return defValue;
	}
	
	public static boolean getBoolean(JSONObject jsonObject, String key, boolean defValue) {
		if (jsonObject == null) {
			return defValue;
		}
		
		key = key.toLowerCase();
		
		if (jsonObject.has(key)) {
			try {
				defValue = jsonObject.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return defValue;
	}
	
	public static double getDouble(JSONObject jsonObject, String key, double defValue) {
		if (jsonObject == null) {
			return defValue;
		}
		
		key = key.toLowerCase();
		
		if (jsonObject.has(key)) {
			try {
				defValue = jsonObject.getDouble(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return defValue;
	}
	
	
	
	public static JSONArray getJsonArray(JSONObject jsonObject, String key) {
		if (jsonObject == null) {
			return null;
		}
		JSONArray jsonArray = null;
		key = key.toLowerCase();
		if (jsonObject.has(key)) {
			try {
				jsonArray = jsonObject.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonArray;
	}
	
	/**
	 * Delegates to toJSONArray, which pulls the values for the given names; null when jsonObject
	 * is null or the call throws.
	 */
	public static JSONArray toJsonArray(JSONObject jsonObject, JSONArray names) {
		if (jsonObject == null) {
			return null;
		}
		
		JSONArray jsonArray = null;
		try {
			jsonArray = jsonObject.toJSONArray(names);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}
	
	/**
	 * A JSONException from put is printed and swallowed, so the caller gets no sign that the value
	 * was not stored.
	 */
	public static void putToJsonObject(JSONObject jsonObject, String key, Object value) {
		try {
			jsonObject.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
