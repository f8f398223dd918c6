/* Stand-in for iFlytek's cloud recogniser, which can't be had here: see SpeechRecognizer. */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
