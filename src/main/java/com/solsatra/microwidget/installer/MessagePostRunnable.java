package com.solsatra.microwidget.installer;

import android.widget.Toast;

/**
 * Shows a message as a toast, with the title in front of it when one is given.
 */
final class MessagePostRunnable implements Runnable
{
	private GameInstaller installer;
	private String message;
	private String title;

	MessagePostRunnable(GameInstaller installer, String message, String title)
	{
		this.installer = installer;
		this.message = message;
		this.title = title;
	}

	@Override
	public final void run()
	{
		Toast.makeText(installer, title == null ? message : title + "\n" + message, Toast.LENGTH_LONG).show();
	}
}
