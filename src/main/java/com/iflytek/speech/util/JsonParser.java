/*
 * Turns one dictation result in the recognizer's JSON form into plain text. It throws
 * JSONException when ws, cw or w is absent.
 */
package com.iflytek.speech.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* 听写结果解析 */
public class JsonParser {

	/**
	 * @return 每个词的第一个候选, 连在一起
	 */
	public static String parseIatResult(String json) throws JSONException {
		StringBuilder text = new StringBuilder();
		JSONArray words = new JSONObject(json).getJSONArray("ws");
		for (int i = 0; i < words.length(); i++) {
			// Each ws entry gives its cw[0].w. For example, entries 今天 and 天气 give 今天天气, and an
			// empty ws gives an empty string.
			text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
		}
		return text.toString();
	}
}
