package com.solsatra.microwidget.installer;

import com.solsatra.microwidget.installer.utils.DownloadComponent;

/**
 * Started when the download failed (state 14): stops every component's transfer, so that none goes
 * on behind the error screen. It runs apart because a stop waits for a read under way to end.
 */
final class DownloadFailedThread extends Thread
{
	private GameInstaller installer;

	DownloadFailedThread(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void run()
	{
		for (int i = 0; i < installer.components.size(); i++)
			((DownloadComponent) installer.components.get(i)).cancel();
	}
}
