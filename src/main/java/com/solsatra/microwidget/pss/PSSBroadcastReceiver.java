/*
 * Relays download progress and install requests inside this app through broadcasts.
 * sendBroadcastIntent packs a message, type, APK path and name, and three size counters into
 * extras under the fixed keys below. onReceive reads the same keys back and forwards them to
 * Pss.listener. An intent whose install extra equals 1 instead opens InstallActivity for the APK
 * path and notifies the listener that installation started.
 */
package com.solsatra.microwidget.pss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PSSBroadcastReceiver extends BroadcastReceiver {

	private static String ACTION_NAME = "com.solsatra.microwidget.BROADCAST_RECEIVER";
	private static String KEY_MESSAGE = "bMessage";
	private static String KEY_TYPE = "bType";

	private static String KEY_APK_PATH = "bApkPath";
	private static String KEY_APK_NAME = "bApkName";

	private static String KEY_MAX_SIZE = "bMaxSize";
	private static String KEY_PROGRESS_SIZE = "bProgressSize";
	private static String KEY_APK_LENGTH = "bApkLength";

	private static String KEY_INSTALL = "bInstall";
	private static String KEY_PACKAGE_NAME = "bPackageName";

	static void sendBroadcastIntent(Context context, String message, int type, String apkPath, String apkName, int maxSize, int progressSize, int apkLength) {
		Intent intent = new Intent(ACTION_NAME);
		// Setting the package limits delivery to receivers in this app, so other apps do not get
		// the progress broadcast.
		intent.setPackage(context.getPackageName());
		intent.putExtra(KEY_MESSAGE, message);
		intent.putExtra(KEY_TYPE, type);
		intent.putExtra(KEY_APK_PATH, apkPath);
		intent.putExtra(KEY_APK_NAME, apkName);
		intent.putExtra(KEY_MAX_SIZE, maxSize);
		intent.putExtra(KEY_PROGRESS_SIZE, progressSize);
		intent.putExtra(KEY_APK_LENGTH, apkLength);
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing install extra reads as -1, so broadcasts from sendBroadcastIntent, which never
		// sets it, take the progress branch.
		if (intent.getIntExtra(KEY_INSTALL, -1) == 1) {
			String apkPath = intent.getStringExtra(KEY_APK_PATH);
			Intent installIntent = new Intent();
			// The class name is built from the application package, so InstallActivity must sit in
			// its ".pss" subpackage or the launch fails.
			installIntent.setClassName(context.getPackageName(), context.getPackageName() + ".pss.InstallActivity");
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.putExtra(KEY_APK_PATH, apkPath);
			context.startActivity(installIntent);
			if (Pss.listener != null) {
				Pss.listener.onInstallStarted();
			}
		} else {
			// With no listener registered, progress broadcasts are dropped without being read.
			if (Pss.listener != null) {
				String message = intent.getStringExtra(KEY_MESSAGE);
				int type = intent.getIntExtra(KEY_TYPE, -1);
				String apkPath = intent.getStringExtra(KEY_APK_PATH);
				String apkName = intent.getStringExtra(KEY_APK_NAME);
				// Missing counters read as 0 and a missing type as -1.
				int maxSize = intent.getIntExtra(KEY_MAX_SIZE, 0);
				int progressSize = intent.getIntExtra(KEY_PROGRESS_SIZE, 0);
				int apkLength = intent.getIntExtra(KEY_APK_LENGTH, 0);
				Pss.listener.onDownloadUpdate(message, type, apkPath, apkName, maxSize, progressSize, apkLength);
			}
		}
	}
}
