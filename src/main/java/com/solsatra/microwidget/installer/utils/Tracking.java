/*
 * Sends the game-launch event with the step and the URL-encoded network operator name, for example
 * step 2 giving &step=2&op=...; without a TelephonyManager from init, or when encoding fails, op
 * is sent empty.
 */
package com.solsatra.microwidget.installer.utils;

import android.telephony.TelephonyManager;

import java.net.URLEncoder;

/**
 * The game-launch event, sent through Tracker's QueryThread with the network operator's name.
 */
public final class Tracking
{
	private static TelephonyManager telephonyManager;

	public static void init(TelephonyManager manager)
	{
		telephonyManager = manager;
	}

	public static void onLaunchGame(int step)
	{
		String operator = "";
		try
		{
			if ((telephonyManager != null) && (telephonyManager.getNetworkOperatorName() != null))
				operator = URLEncoder.encode(telephonyManager.getNetworkOperatorName(), "UTF-8");
		}
		catch (Exception e)
		{
		}
		new QueryThread(Tracker.TYPE_LAUNCH_GAME, 0, false, false, "&step=" + step + "&op=" + operator).start();
	}
}
