/*
 * Turns Java maps and lists into org.json objects and arrays, recursing into nested maps and
 * lists. It also reads optional booleans from a JSONObject. Other values are put unchanged, so
 * they must be types that org.json accepts.
 */
package com.elvivo.neomobile.utils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	public static <T> JSONObject toJSON(Map<String, T> from) throws JSONException {
		JSONObject result = new JSONObject();
		for (String key : from.keySet()) {
			result.put(key, convert(from.get(key)));
		}
		return result;
	}

	public static <T> JSONArray toJSON(List<T> from) throws JSONException {
		JSONArray result = new JSONArray();
		for (T item : from) {
			result.put(convert(item));
		}
		return result;
	}

	/**
	 * Maps become JSONObject and lists become JSONArray, and anything else, null included, passes
	 * through as is. Nested maps must have String keys, since toJSON reads their keys as String.
	 */
	private static Object convert(Object source) throws JSONException {
		if (source instanceof Map<?, ?>) {
			//noinspection unchecked
			source = toJSON((Map) source);
		}
		if (source instanceof List<?>) {
			//noinspection unchecked
			source = toJSON((List) source);
		}
		return source;
	}

	public static <T> JSONArray arrayOf(Object... values) throws JSONException {
		JSONArray result = new JSONArray();
		for (Object item : values) {
			result.put(convert(item));
		}
		return result;
	}

	/**
	 * Returns null when json is null, when the key is absent or JSON null, or when the value is
	 * not a boolean or the string "true" or "false". For example, "true" gives TRUE.
	 */
	public static Boolean getOptBoolean(JSONObject json, String name){
		Boolean var = null;
		if (json != null && !json.isNull(name)) {
			try {
				var = json.getBoolean(name);
			} catch (JSONException ignore) {
			}
		}
		return var;
	}

	/**
	 * Same lookup with a fallback: value is returned in every case where the one-argument version
	 * gives null.
	 */
	public static boolean getOptBoolean(JSONObject json, String name, boolean value) {
		boolean var = value;
		if (json == null || json.isNull(name)) {
			return var;
		}
		try {
			var = json.getBoolean(name);
		} catch (JSONException ignore) {
		}
		return var;
	}
}
