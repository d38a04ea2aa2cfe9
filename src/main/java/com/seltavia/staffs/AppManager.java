/*
 * Keeps a process-wide registry of opened Activity instances so they can all be finished together,
 * and builds server base URLs from a JVM system property. getInstance creates the single instance
 * lazily under the class lock, while addActivity and exit share the stack under the instance lock.
 * The URL getters read the property on every call, so a changed value takes effect on the next
 * call.
 */
package com.seltavia.staffs;

import android.app.Activity;

import java.util.Stack;

/**
 * 管理已打开的界面，并给出服务器地址
 */
public class AppManager {

	/** 服务器地址的设置（JVM 系统属性） */
	public static final String SERVER_PROPERTY = "staffs.server";
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 结束所有登记的界面（不结束进程） */
	public synchronized void exit() {
		for (Activity activity : activityStack) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	/** 服务器根地址，不以 "/" 结尾 */
	public static String getOldApi() {
		String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}

	/** 服务器根地址，以 "/" 结尾 */
	public static String getApi() {
		return getOldApi() + "/";
	}

	/** 附件地址的前缀，以 "/" 结尾 */
	public static String getImageAttUrl() {
		return getOldApi() + "/";
	}
}
