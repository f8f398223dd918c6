/* Working replacement for the game SDK's voice functions, which no registry serves: see SsjjEVDEVAN. */
package com.ssjj.evdevan.core;

import java.util.HashMap;

public class SsjjFNParams {
	private final HashMap<String, String> values = new HashMap<>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}
}
