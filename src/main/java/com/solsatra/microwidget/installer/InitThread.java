package com.solsatra.microwidget.installer;

import com.solsatra.microwidget.installer.utils.Tracker;

/**
 * Start-up work beside onCreate: hands the application context to Tracker, whose QueryThreads
 * need it for the tracking requests.
 */
final class InitThread extends Thread
{
	private GameInstaller installer;

	InitThread(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void run()
	{
		Tracker.context = installer.getApplicationContext();
	}
}
