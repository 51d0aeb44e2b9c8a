package com.solsatra.microwidget.installer.utils;

import android.content.Context;

import java.io.File;

/**
 * Keeps the app's data folder, where the pack*.info files live, ready for the installer to list.
 */
public final class PackManager
{
	private File packFolder;

	public void init(Context context)
	{
		packFolder = new File("/data/data/" + context.getPackageName());
		if (!packFolder.exists())
			packFolder.mkdirs();
	}
}
