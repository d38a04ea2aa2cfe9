/*
 * Wraps the support library's in-process broadcast manager, passing registration, unregistration
 * and sends straight through.
 */
package com.seltavia.staffs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 应用内广播，交给支持库的 LocalBroadcastManager
 */
public class LocalBroadcastManager {

	private final android.support.v4.content.LocalBroadcastManager manager;

	private LocalBroadcastManager(Context context) {
		manager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Each call makes a new wrapper, but the support library's getInstance returns one shared
	 * manager per process, so a receiver registered through one wrapper can be removed through
	 * another.
	 */
	public static LocalBroadcastManager getInstance(Context context) {
		return new LocalBroadcastManager(context);
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	public boolean sendBroadcast(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
