/*
 * Asks the system package installer to open the file named by bApkPath, as an ACTION_VIEW of the
 * package-archive type, in a new task, then finishes at once and leaves no screen of its own.
 */
package com.solsatra.microwidget.pss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

// hands the downloaded APK (extra bApkPath) to the system package installer
public class InstallActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String apkPath = getIntent().getStringExtra("bApkPath");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
