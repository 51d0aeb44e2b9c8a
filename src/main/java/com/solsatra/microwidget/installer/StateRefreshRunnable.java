package com.solsatra.microwidget.installer;

/**
 * The screen refresh that refreshProgress requests in the download, verify and unzip states: its
 * changing part is the progress bar, set as ProgressUpdateRunnable sets it.
 */
final class StateRefreshRunnable implements Runnable
{
	private GameInstaller installer;

	StateRefreshRunnable(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public final void run()
	{
		new ProgressUpdateRunnable(installer).run();
	}
}
