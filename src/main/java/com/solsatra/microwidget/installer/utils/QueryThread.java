/*
 * Sends one tracking request on a background thread while holding Tracker.lock, so one QueryThread
 * at a time replaces the shared Tracker.device and Tracker.player. The request string comes from
 * Tracker.getQryRequestType. The thread polls the player every 100 ms until it is done, and on
 * error code 0 stores the string as a true preference.
 */
package com.solsatra.microwidget.installer.utils;

import com.solsatra.microwidget.GLUtils.Device;
import com.solsatra.microwidget.GLUtils.SUtils;
import com.solsatra.microwidget.GLUtils.XPlayer;

final class QueryThread extends Thread
{
	private int requestType;
	private int requestMode;
	private boolean force;
	private boolean checkCache;
	private String extra;

	QueryThread(
			int requestType,
			int requestMode,
			boolean force,
			boolean checkCache,
			String extra)
	{
		this.requestType = requestType;
		this.requestMode = requestMode;
		this.force = force;
		this.checkCache = checkCache;
		this.extra = extra;
	}

	@Override
	final public void run()
	{
		synchronized (Tracker.lock)
		{
			String qryRequestType = Tracker.getQryRequestType(requestType, requestMode, force, checkCache, extra);
			// skip a request that was already sent successfully
			if ((requestMode == 0) && checkCache && SUtils.getPreferenceBoolean(qryRequestType, false, "pss.PssTInfo"))
				return;

			Tracker.device = new Device();
			Tracker.device.init(Tracker.context);
			Tracker.player = new XPlayer(Tracker.device);
			Tracker.player.sendRequest(qryRequestType);
			while (!Tracker.player.isRequestDone())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
			}
			if (XPlayer.getLastErrorCode() == 0)
				SUtils.setPreference(qryRequestType, true, "pss.PssTInfo");
			// Clears the shared player before the lock is released; Tracker.device stays set.
			Tracker.player = null;
		}
	}
}
