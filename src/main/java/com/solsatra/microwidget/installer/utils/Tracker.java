package com.solsatra.microwidget.installer.utils;

import android.content.Context;

import com.solsatra.microwidget.GLUtils.Device;
import com.solsatra.microwidget.GLUtils.XPlayer;

/**
 * Installer tracking events. Each event is sent by its own QueryThread, one at a time under lock,
 * through XPlayer. context is set by the installer before the first event.
 */
public final class Tracker
{
	static final int TYPE_LAUNCH_INSTALLER = 1;
	static final int TYPE_DOWNLOAD_START = 2;
	static final int TYPE_DOWNLOAD_FINISH = 3;
	static final int TYPE_LAUNCH_GAME = 4;

	static final Object lock = new Object();
	public static Context context;
	static Device device;
	static XPlayer player;

	/**
	 * The query of a request, which is also its key in the cache of requests already sent.
	 * Example: type 1, mode 0, not forced, extra &net=2 gives type=1&mode=0&force=0&net=2.
	 */
	static String getQryRequestType(int type, int mode, boolean force, boolean checkCache, String extra)
	{
		return "type=" + type + "&mode=" + mode + "&force=" + (force ? 1 : 0) + extra;
	}

	/**
	 * The first launch of the installer, sent once: a later launch finds it in the cache.
	 */
	public static void launchInstallerTracker(int networkType, boolean wifiConnected)
	{
		new QueryThread(TYPE_LAUNCH_INSTALLER, 0, false, true, networkQuery(networkType, wifiConnected)).start();
	}

	public static void downloadStartTracker(int networkType, boolean mobileData)
	{
		new QueryThread(TYPE_DOWNLOAD_START, 0, false, false, networkQuery(networkType, !mobileData)).start();
	}

	public static void downloadFinishTracker(int networkType, boolean mobileData)
	{
		new QueryThread(TYPE_DOWNLOAD_FINISH, 0, false, false, networkQuery(networkType, !mobileData)).start();
	}

	private static String networkQuery(int networkType, boolean wifi)
	{
		return "&net=" + networkType + "&wifi=" + (wifi ? 1 : 0);
	}
}
