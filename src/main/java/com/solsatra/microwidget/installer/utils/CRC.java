/*
 * Streams the file through a CRC32 in 32 KB blocks; a missing or unreadable file gives false, just
 * as a mismatch does.
 */
package com.solsatra.microwidget.installer.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Checks a whole file against the CRC32 that its zip entry records.
 */
public final class CRC
{
	public static boolean isValidChecksum(String path, long crc)
	{
		CRC32 checksum = new CRC32();
		try
		{
			InputStream in = new FileInputStream(path);
			byte[] buffer = new byte[32768];
			int count;
			try
			{
				while ((count = in.read(buffer)) > 0)
					checksum.update(buffer, 0, count);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return false;
		}
		// getValue is the unsigned 32-bit checksum, so only a crc from 0 to 4294967295 can match.
		return checksum.getValue() == crc;
	}
}
