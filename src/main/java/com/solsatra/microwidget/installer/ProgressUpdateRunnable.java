package com.solsatra.microwidget.installer;

import android.widget.ProgressBar;

import com.solsatra.microwidget.R;

/**
 * Sets the screen's progress bar in KB: baseDownloadedBytes plus downloadedKb, out of
 * totalDownloadBytes. A screen without the bar is left alone.
 */
final class ProgressUpdateRunnable implements Runnable
{
	private GameInstaller installer;

	ProgressUpdateRunnable(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void run()
	{
		ProgressBar bar = (ProgressBar) installer.findViewById(R.id.data_downloader_progress_bar);
		if (bar != null)
		{
			bar.setMax((int) (installer.totalDownloadBytes / 1024L));
			bar.setProgress((int) (installer.baseDownloadedBytes / 1024L) + installer.downloadedKb);
		}
	}
}
