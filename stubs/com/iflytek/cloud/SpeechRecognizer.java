/* Stand-in for iFlytek's cloud recogniser, which can't be had here. No microphone or cloud: the caller
 * that plays the microphone hands in, through speak(), the words said and their 16-bit PCM; stopListening
 * saves the PCM to "asr_audio_path" and gives each word back as one result in the cloud's JSON form. */
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeechRecognizer {
	public static final int ERROR_BUSY = 1;
	public static final int ERROR_DESTROYED = 2;
	public static final int ERROR_NO_SPEECH = 3;
	public static final int ERROR_AUDIO_FILE = 4;

	private static SpeechRecognizer recognizer;

	private final HashMap<String, String> params = new HashMap<>();
	private final List<String> words = new ArrayList<>();
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private RecognizerListener listener;
	private boolean destroyed;

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
		recognizer = new SpeechRecognizer();
		initListener.onInit(0);
		return recognizer;
	}

	public static SpeechRecognizer getRecognizer() {
		return recognizer;
	}

	/** "params" with a null value clears every parameter. */
	public void setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			params.clear();
		} else {
			params.put(key, value);
		}
	}

	public int startListening(RecognizerListener listener) {
		if (destroyed) {
			return ERROR_DESTROYED;
		}
		if (isListening()) {
			return ERROR_BUSY;
		}
		this.listener = listener;
		words.clear();
		pcm.reset();
		listener.onBeginOfSpeech();
		return 0;
	}

	public boolean isListening() {
		return listener != null;
	}

	/** What the microphone hears in the running session: space-separated words and their PCM. */
	public void speak(String said, byte[] audio) {
		for (String word : said.trim().split("\\s+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		pcm.write(audio, 0, audio.length);
	}

	public void stopListening() {
		RecognizerListener current = listener;
		listener = null;
		String path = params.get("asr_audio_path");
		if (path != null) {
			try (FileOutputStream out = new FileOutputStream(path)) {
				pcm.writeTo(out);
			} catch (IOException e) {
				current.onError(new SpeechError(ERROR_AUDIO_FILE, "录音保存失败:" + e.getMessage()));
				return;
			}
		}
		current.onEndOfSpeech();
		if (words.isEmpty()) {
			current.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦"));
			return;
		}
		for (int i = 0; i < words.size(); i++) {
			boolean last = i == words.size() - 1;
			current.onResult(new RecognizerResult("{\"sn\":" + (i + 1) + ",\"ls\":" + last
					+ ",\"ws\":[{\"cw\":[{\"w\":" + JSONObject.quote(words.get(i)) + "}]}]}"), last);
		}
	}

	public void cancel() {
		listener = null;
	}

	public void destroy() {
		cancel();
		destroyed = true;
	}
}
