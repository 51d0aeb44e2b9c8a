package com.solsatra.microwidget.installer;

import com.solsatra.microwidget.installer.utils.HttpClient;

/**
 * Tells isServerReachable whether the connectivity test address answers: isReached becomes true
 * when a connection to it gives a page and false when it fails. It is cleared when the thread is
 * made, so that the waiting caller reads this check's answer and not an earlier one.
 */
final class ReachabilityThread extends Thread
{
	private GameInstaller installer;

	ReachabilityThread(GameInstaller installer)
	{
		this.installer = installer;
		GameInstaller.isReached = null;
	}

	@Override
	public final void run()
	{
		HttpClient client = new HttpClient();
		try
		{
			client.getInputStream(installer.connectivityTestUrl).close();
			GameInstaller.isReached = Boolean.TRUE;
		}
		catch (Exception e)
		{
			GameInstaller.isReached = Boolean.FALSE;
		}
		client.close();
	}
}
