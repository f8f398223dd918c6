/*
 * Hosts the game on Android and owns one SpeechIat voice module for the activity's lifetime,
 * creating and initialising it in onCreate and destroying it before the activity itself. Unity
 * scripts reach the module through the getter. Results travel back as JSON strings to
 * SDKManager.OnActionBack, with short toasts for notices.
 */
package com.telvatia.evdevan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.iflytek.voicedemo.SpeechIat;
import com.telvatia.evdevan.utils.ACTION_BACK;
import com.unity3d.player.UnityPlayer;

/* 游戏的Activity: 启动语音模块, 并把消息发给Unity */
public class EvdeVanUnityActivity extends Activity {

	// Unity中接收消息的对象和方法
	public static final String UNITY_OBJECT = "SDKManager";
	public static final String UNITY_METHOD = "OnActionBack";

	private SpeechIat mSpeechIat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSpeechIat = new SpeechIat();
		mSpeechIat.onInit(this);
	}

	@Override
	protected void onDestroy() {
		mSpeechIat.onDestroy();
		super.onDestroy();
	}

	/**
	 * Unity脚本通过它调用语音模块
	 */
	public SpeechIat getSpeechIat() {
		return mSpeechIat;
	}

	public void showTip(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @param fields 不带大括号的字段列表
	 */
	public void onActionToUnity(String fields, ACTION_BACK action) {
		// fields is inserted as is, so it must already be valid JSON members. For example,
		// "key":"k1" with ACT_VOICE_TEXT gives {"action":"ACT_VOICE_TEXT","key":"k1"}.
		String message = "{\"action\":\"" + action.name() + "\"," + fields + "}";
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, message);
	}
}
