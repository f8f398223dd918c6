/* Working replacement for the game SDK's voice functions, which no registry serves: see SsjjEVDEVAN. */
package com.ssjj.evdevan.core;

public interface SsjjFNListener {
	/** code 0 is success. */
	void onCallback(int code, String msg, SsjjFNParams data);
}
