package com.solsatra.microwidget.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Watches Wi-Fi while the installer waits for it (state 7). When Wi-Fi connects, the installer
 * goes back to state 6, which finishes connecting and starts the download, or returns to waiting.
 * reconnectFlag makes one connection count once: it is cleared when it is used and set again when
 * Wi-Fi drops.
 */
final class WifiStateReceiver extends BroadcastReceiver
{
	private GameInstaller installer;

	WifiStateReceiver(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if ((info == null) || !info.isConnected())
		{
			installer.reconnectFlag = true;
			return;
		}
		if (installer.reconnectFlag && (installer.layoutState == 7))
		{
			installer.reconnectFlag = false;
			GameInstaller.changeLayoutStateOf(installer, 6);
		}
	}
}
