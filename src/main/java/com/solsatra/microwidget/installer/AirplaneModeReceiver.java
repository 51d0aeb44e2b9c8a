/*
 * Airplane mode is not read from the intent; each broadcast asks GameInstaller.isAirplaneModeOn
 * again and stores the answer on the installer given at construction.
 */
package com.solsatra.microwidget.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the installer's airplaneModeOn current when airplane mode is switched.
 */
final class AirplaneModeReceiver extends BroadcastReceiver
{
	private GameInstaller installer;

	AirplaneModeReceiver(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		installer.airplaneModeOn = GameInstaller.isAirplaneModeOn(context);
	}
}
