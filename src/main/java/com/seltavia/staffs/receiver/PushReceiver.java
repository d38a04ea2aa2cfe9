/*
 * Handles two JPush broadcasts and ignores every other action. A custom message is re-sent as a
 * local broadcast to MainActivity, but only while that activity is in the foreground; otherwise it
 * is dropped, not queued. An opened notification starts MessageDetailedActivity.
 */
package com.seltavia.staffs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.seltavia.staffs.activity.MainActivity;
import com.seltavia.staffs.activity.MessageDetailedActivity;
import com.seltavia.staffs.util.LocalBroadcastManager;

/**
 * 接收推送服务的广播：自定义消息转给前台的MainActivity，点开通知时打开消息详情
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// 只在主界面显示时转发
			if (MainActivity.isForeground) {
				Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
				// The message text goes under MainActivity's message key, and the extras are added
				// only when present.
				msgIntent.putExtra(MainActivity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
				String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
				if (extras != null) {
					msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
				}
				LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent detailIntent = new Intent(context, MessageDetailedActivity.class);
			// Every extra of the push intent is copied, so the detail screen reads the
			// notification data from its own intent.
			detailIntent.putExtras(intent);
			// 从广播启动界面需要新任务
			detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(detailIntent);
		}
	}
}
