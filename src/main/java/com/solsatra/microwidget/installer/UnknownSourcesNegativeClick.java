package com.solsatra.microwidget.installer;

import android.content.DialogInterface;

import com.solsatra.microwidget.R;

/**
 * Negative button of the unknown-sources dialog: goes on without the update, as the no button of
 * the update screen does.
 */
final class UnknownSourcesNegativeClick implements DialogInterface.OnClickListener
{
	private GameInstaller installer;

	UnknownSourcesNegativeClick(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		installer.onDialogButton(R.id.data_downloader_no);
	}
}
