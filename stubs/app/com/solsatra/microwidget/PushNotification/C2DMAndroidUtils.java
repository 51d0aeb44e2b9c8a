/*
 * STAND-IN, not part of the app: the bridge to the push-message service, which is not rebuilt here.
 * The installer tells it about its life cycle; with no push service behind it, each call only lets
 * the installer's own code go on.
 */
package com.solsatra.microwidget.PushNotification;

import android.content.Context;
import android.content.Intent;

public final class C2DMAndroidUtils
{
	public static void InstallerInit(Context context)
	{
	}

	public static void InstallerOnCreate(Intent intent)
	{
	}

	public static void InstallerOnDownload(Context context)
	{
	}

	public static void InstallerOnFinish()
	{
	}
}
