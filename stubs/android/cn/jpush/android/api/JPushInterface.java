package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push service's client library, which can't be had here.
 * It names the broadcasts and extras the service sends to the app; the push service itself
 * (its connection and server) is not rebuilt: a test, or a person through adb, sends its
 * broadcasts as the service would.
 */
public class JPushInterface {

	/** A custom message arrived. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** The user opened a notification of the service. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/** Starts the service for the app; this stand-in has nothing to connect to. */
	public static void init(Context context) {
	}
}
