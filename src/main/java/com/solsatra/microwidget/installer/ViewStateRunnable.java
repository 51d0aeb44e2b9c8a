package com.solsatra.microwidget.installer;

import android.view.View;

/**
 * Shows or hides the progress bar of the current screen; hidden, it keeps its place, so the text
 * and buttons do not move. A screen without the view is left alone.
 */
final class ViewStateRunnable implements Runnable
{
	private GameInstaller installer;
	private int viewId;
	private boolean setVisible;

	ViewStateRunnable(GameInstaller installer, int viewId, boolean setVisible)
	{
		this.installer = installer;
		this.viewId = viewId;
		this.setVisible = setVisible;
	}

	@Override
	public final void run()
	{
		View view = installer.findViewById(viewId);
		if (view != null)
			view.setVisibility(setVisible ? View.VISIBLE : View.INVISIBLE);
	}
}
