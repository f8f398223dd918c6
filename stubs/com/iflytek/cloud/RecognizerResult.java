/* Stand-in for iFlytek's cloud recogniser, which can't be had here: see SpeechRecognizer. */
package com.iflytek.cloud;

public class RecognizerResult {
	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
