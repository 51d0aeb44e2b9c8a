package com.solsatra.microwidget.installer.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Checksum;

public final class ChecksumInputStream extends FilterInputStream
{
	private Checksum checksum;

	private ChecksumInputStream(
		InputStream in,
		Checksum checksum)
	{
		super(in);
		this.checksum = checksum;
	}

	/**
	 * Returns the supplied Checksum object.
	 * @return the supplied Checksum object.
	 */
	private Checksum getChecksum()
	{
		return checksum;
	}

	/**
	 * Reads from the super InputStream and updates the supplied Checksum
	 * object with the returned byte of data.
	 * @return a byte read from the superclass InputStream.
	 * @exception java.io.IOException if an I/O error occurs.
	 */
	@Override
	final public int read() throws IOException
	{
		int b = in.read();
		if (b != -1)
			checksum.update(b);
		return b;
	}

	/**
	 * Reads from the super InputStream into the specified byte array. The
	 * read() method of the super InputStream is called to fill the byte array.
	 * The checksum is updated with the bytes read. The returned length is used
	 * as the argument to specify the number of bytes read for the update of the
	 * checksum.
	 * @param b the array into which bytes of data are read.
	 * @return the number of bytes actually read.
	 * @exception java.io.IOException if an I/O error occurs.
	 */
	@Override
	final public int read(byte b[], int off, int len) throws IOException
	{
		int length = in.read(b, off, len);
		if (length != -1)
			checksum.update(b, off, length);
		return length;
	}

	/**
	 * Skips over the specified number of bytes by reading them into a
	 * temporary array. The checksum is updated with the skipped bytes and
	 * reset once the skip is done.
	 * @return the number of bytes skipped.
	 * @exception java.io.IOException if an I/O error occurs.
	 */
	@Override
	final public long skip(long len) throws IOException
	{
		long length = 0;
		int l = 0;
		if (len == 0)
			return length;
		int tempLen = (int) Math.min(len, 1024L);
		byte[] temp = new byte[tempLen];
		while (len > 0)
		{
			l = in.read(temp, 0, tempLen);
			if (l == -1)
				break;
			len -= l;
			length += l;
			tempLen = (int) Math.min(len, 1024L);
			checksum.update(temp, 0, l);
		}
		checksum.reset();
		return length;
	}
}
