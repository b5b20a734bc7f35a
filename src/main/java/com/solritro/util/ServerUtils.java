/*
 * Every call runs in the game's native library, so calling any of them before that library is
 * loaded throws UnsatisfiedLinkError.
 */
package com.solritro.util;

/**
 * The game server's settings, held by the native game library.
 */
public class ServerUtils {

	public static native String nativeGetHost();

	public static native boolean nativeRequiresHttpAuth();

	public static native String nativeGetHttpUser();

	public static native String nativeGetHttpPwd();
}
