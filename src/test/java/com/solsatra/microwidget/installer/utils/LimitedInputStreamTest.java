package com.solsatra.microwidget.installer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class LimitedInputStreamTest
{
	@Test
	public void skipToLimitGoesPastShortSkipsAndTellsOfAShortStream() throws Exception
	{
		// a buffered stream skips only what it holds, here 3 of the 5 bytes left of the first section
		LimitedInputStream stream = new LimitedInputStream(new BufferedInputStream(new ByteArrayInputStream(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }), 4));
		stream.setLimit(6);
		assertEquals(0, stream.read());
		stream.skipToLimit();
		stream.resetBytesRead();
		stream.setLimit(8);
		assertEquals(6, stream.read());

		try
		{
			stream.skipToLimit();
			fail("the stream ends before the limit");
		}
		catch (EOFException expected)
		{
		}
	}
}
