/*
 * Copies an org.json array element by element through JSONObject.convert, so nested objects and
 * arrays become this package's types and the narrowing casts in the getters hold.
 */
package wwk.common.json;

import org.json.JSONException;

/**
 * org.json.JSONArray holding wwk.common.json objects and arrays.
 */
public class JSONArray extends org.json.JSONArray {

	JSONArray(org.json.JSONArray source) throws JSONException {
		for (int i = 0; i < source.length(); i++) {
			put(JSONObject.convert(source.get(i)));
		}
	}

	@Override
	public JSONObject getJSONObject(int index) throws JSONException {
		return (JSONObject) super.getJSONObject(index);
	}

	@Override
	public JSONArray getJSONArray(int index) throws JSONException {
		return (JSONArray) super.getJSONArray(index);
	}
}
