package com.solsatra.microwidget.installer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Positive button of the unknown-sources dialog: opens the security settings, where installing
 * apps from unknown sources is turned on. The update screen stays for the user's next answer.
 */
final class UnknownSourcesPositiveClick implements DialogInterface.OnClickListener
{
	private GameInstaller installer;

	UnknownSourcesPositiveClick(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		installer.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
	}
}
