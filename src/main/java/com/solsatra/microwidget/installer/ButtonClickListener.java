package com.solsatra.microwidget.installer;

import android.view.View;

/**
 * The click listener of the yes, no and cancel buttons: hands the button's id to onDialogButton.
 */
final class ButtonClickListener implements View.OnClickListener
{
	private GameInstaller installer;

	ButtonClickListener(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void onClick(View view)
	{
		installer.onDialogButton(view.getId());
	}
}
