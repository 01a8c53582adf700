/*
 * Parses text with org.json, then copies it through the package-private constructor, which
 * lower-cases each member name and passes each value to convert. convert wraps nested objects and
 * arrays in this package's types, which repeat the copy, so the getters' casts hold at any depth.
 */
package wwk.common.json;

import java.util.Iterator;

import org.json.JSONException;

/**
 * org.json.JSONObject whose members read from text have lower-cased names, nested ones included.
 * put() keeps a name as given.
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
	}

	public JSONObject(String json) throws JSONException {
		this(new org.json.JSONObject(json));
	}

	JSONObject(org.json.JSONObject source) throws JSONException {
		Iterator<String> names = source.keys();
		while (names.hasNext()) {
			String name = names.next();
			// Names that differ only in case collapse to one key; whichever the iterator yields
			// last wins.
			put(name.toLowerCase(), convert(source.get(name)));
		}
	}

	static Object convert(Object value) throws JSONException {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}

	@Override
	public JSONObject getJSONObject(String name) throws JSONException {
		return (JSONObject) super.getJSONObject(name);
	}

	@Override
	public JSONArray getJSONArray(String name) throws JSONException {
		return (JSONArray) super.getJSONArray(name);
	}

	@Override
	public JSONArray toJSONArray(org.json.JSONArray names) throws JSONException {
		org.json.JSONArray values = super.toJSONArray(names);
		return values == null ? null : new JSONArray(values);
	}
}
