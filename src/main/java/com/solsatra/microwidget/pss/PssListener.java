/*
 * Receives DownloadService's reports: install started, and each download update.
 */
package com.solsatra.microwidget.pss;

public interface PssListener
{
	void onInstallStarted();

	void onDownloadUpdate(String message, int type, String apkPath, String apkName, int maxSize, int progressSize, int apkLength);
}
