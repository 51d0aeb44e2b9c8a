/*
 * Shared download settings: a 131072-byte buffer, a 15000 ms timeout, 8 retries, and section and
 * joined-file names.
 */
package com.solsatra.microwidget.installer.utils;

public interface DownloadConstants
{
	public static final int BUFFER_SIZE = 0x20000;
	public static final int TIMEOUT_MS = 15000;
	public static final int RETRY_COUNT = 8;

	public static final String SECTION_PREFIX = "section.";
	public static final String JOINED_FILE_NAME = "joinedFile.zip";
}
