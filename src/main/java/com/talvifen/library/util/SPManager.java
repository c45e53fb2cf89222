/*
 * Reads and writes the private preferences file ebei; each getInstance wraps a fresh handle to it.
 */
package com.talvifen.library.util;

import android.content.*;

public class SPManager {

	private SharedPreferences sp;

	private SPManager(Context context) {
		sp = context.getSharedPreferences("ebei", Context.MODE_PRIVATE);
	}

	public static SPManager getInstance(Context context) {
		return new SPManager(context);
	}

	public void put(String key, Object value) {
		SharedPreferences.Editor editor = sp.edit();
		// Booleans and Integers keep their type, anything else is stored as its toString so 5L
		// becomes "5", and null becomes an empty string.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, value == null ? "" : value.toString());
		}
		editor.apply();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defValue) {
		Object value = sp.getAll().get(key);
		// defValue applies only to absent keys, so a key stored as an empty string returns that
		// empty string.
		return value == null ? defValue : (T) value;
	}
}
