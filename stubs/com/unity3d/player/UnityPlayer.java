/* Stand-in for the Unity engine, which can't run here: a message sent to the game's scripts is only logged. */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
