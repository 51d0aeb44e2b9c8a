package com.solsatra.microwidget.installer;

import com.solsatra.microwidget.installer.utils.DownloadComponent;

/**
 * Started when the user confirms cancelling the download: waits, off the UI thread, until every
 * component has closed its connection and its file.
 */
final class ConnectWaitThread extends Thread
{
	private GameInstaller installer;

	ConnectWaitThread(GameInstaller installer)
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
