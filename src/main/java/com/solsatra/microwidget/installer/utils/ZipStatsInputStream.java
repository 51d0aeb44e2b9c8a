/*
 * A ZipInputStream that exposes its inflater's counters. Only bytesRead is public; it gives the
 * number of compressed bytes the inflater has taken in so far.
 */
package com.solsatra.microwidget.installer.utils;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public final class ZipStatsInputStream extends ZipInputStream
{
	public ZipStatsInputStream(InputStream in)
	{
		super(in);
	}

	private long remaining()
	{
		return inf.getRemaining();
	}

	private long totalIn()
	{
		return inf.getTotalIn();
	}

	private long totalOut()
	{
		return inf.getTotalOut();
	}

	final public long bytesRead()
	{
		return inf.getBytesRead();
	}
}
