package com.solsatra.microwidget.installer;

import android.view.View;

/**
 * Shows or hides a button of the current screen; a hidden button leaves no gap in its row, as
 * ShowLayoutRunnable hides them. A screen without the view is left alone.
 */
final class LayoutVisibilityRunnable implements Runnable
{
	private GameInstaller installer;
	private int viewId;
	private boolean setVisible;

	LayoutVisibilityRunnable(GameInstaller installer, int viewId, boolean setVisible)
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
			view.setVisibility(setVisible ? View.VISIBLE : View.GONE);
	}
}
