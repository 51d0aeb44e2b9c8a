/*
 * Computes a CRC32 over the first 2048 bytes of a file opened at construction and compares it with
 * an expected value. The constructor wraps the file in a CheckedInputStream that feeds the CRC32.
 * matches rewinds and skips through the file, and CheckedInputStream still passes skipped bytes to
 * the checksum.
 */
package com.solsatra.microwidget.installer.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class ChecksumVerifier
{
	private CRC32 crc = null;
	private CheckedInputStream stream = null;
	private FileInputStream file = null;

	public ChecksumVerifier(final String filePath)
	{
		try
		{
			crc = new CRC32();
			file = new FileInputStream(filePath);
			stream = new CheckedInputStream(file, crc);
		}
		catch (FileNotFoundException ex)
		{
		}
	}

	private long computeChecksum()
	{
		// -1 is the result whenever any step throws, for example after close or when the file
		// could not be opened.
		long result = -1;
		try
		{
			crc.reset();
			// the checksum covers the first 2048 bytes of the file, read again from its start each time
			file.getChannel().position(0);
			stream.skip(2048L);
			result = stream.getChecksum().getValue();
		}
		catch(Exception e)
		{
		}
		return result;
	}

	public final void close()
	{
		try
		{
			if (stream != null)
			{
				stream.close();
				stream = null;
			}
			crc = null;
		}
		catch (Exception e)
		{
		}
	}

	public final boolean matches(final long checksum)
	{
		long realChecksum = computeChecksum();

		if (realChecksum == checksum)
			return true;

		return false;
	}
}
