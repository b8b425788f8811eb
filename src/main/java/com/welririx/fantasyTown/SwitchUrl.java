/*
 * Eagerly created singleton holding a debug flag that stays false until setIsDebug changes it.
 */
package com.welririx.fantasyTown;

/**
 * Holds whether the game talks to its debug servers; SdkApi.initSdk sets it from SdkConfig.DEBUG.
 */
public class SwitchUrl {
	private static SwitchUrl instance = new SwitchUrl();
	private boolean isDebug = false;

	public static SwitchUrl getIntance() {
		return instance;
	}

	public void setIsDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}
}
