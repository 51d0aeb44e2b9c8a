package com.solsatra.microwidget.installer;

import android.widget.TextView;

import com.solsatra.microwidget.R;

/**
 * Sets the status line under the progress bar, such as the MB done and the total while
 * downloading. Only the linear progress bar screen has that line; other screens are left alone.
 */
final class StatusTextRunnable implements Runnable
{
	private GameInstaller installer;
	private String text;

	StatusTextRunnable(GameInstaller installer, String text)
	{
		this.installer = installer;
		this.text = text;
	}

	@Override
	public final void run()
	{
		TextView status = (TextView) installer.findViewById(R.id.data_downloader_status);
		if (status != null)
			status.setText(text);
	}
}
