/*
 * Counts the bytes consumed through a wrapped stream and refuses reads past a movable limit, so a
 * caller can read one bounded region at a time. read returns -2 rather than the -1 of end of
 * stream once the limit is reached. resetBytesRead and setLimit start a new region, and
 * skipToLimit discards what is left of it. Every method locks this object.
 */
package com.solsatra.microwidget.installer.utils;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream
{
	private long bytesRead;
	/**
	 * Starts at 0, so every read returns -2 until setLimit is called.
	 */
	private long limit;

	public LimitedInputStream(InputStream in)
	{
		super(in);
		bytesRead = 0;
		limit = 0;
	}

	final synchronized private long getBytesRead()
	{
		return bytesRead;
	}

	final synchronized public void resetBytesRead()
	{
		bytesRead = 0;
	}

	final synchronized public void setLimit(long limit)
	{
		this.limit = limit;
	}

	final synchronized public void skipToLimit() throws IOException
	{
		long toSkip = limit - bytesRead;
		while (toSkip > 0)
		{
			// a short skip is followed by another; a stream that skips nothing is read a byte at a time
			if ((skip(toSkip) <= 0) && (read() < 0))
				throw new EOFException();
			toSkip = limit - bytesRead;
		}
	}

	@Override
	final synchronized public int read() throws IOException
	{
		if (bytesRead + 1 > limit)
		{
			return -2;
		}
		int bytes = this.in.read();
		if (bytes >= 0)
			bytesRead++;
		return bytes;
	}

	@Override
	final synchronized public int read(byte b[], int off, int len) throws IOException
	{
		if (bytesRead + len > limit)
		{
			// Clamps the request to what remains: with limit 100 and 90 bytes read, a request for
			// 32 becomes 10.
			len = (int) (limit - bytesRead);
			if (len <= 0)
			{
				return -2;
			}
		}
		int length = this.in.read(b, off, len);
		if (length > 0)
			bytesRead += length;
		return length;
	}

	@Override
	final synchronized public long skip(long n) throws IOException
	{
		long r = super.skip(n);
		if (r > 0)
			bytesRead += r;
		return r;
	}
}
