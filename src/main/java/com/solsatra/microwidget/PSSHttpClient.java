package com.solsatra.microwidget;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP on its own thread, in chunks of CHUNK_SIZE bytes.
 * state: 0 created, 1 connecting, 2 receiving, 3 finished (failed tells how).
 */
public class PSSHttpClient
{
	private static final int CHUNK_SIZE = 16 * 1024;

	private String url;
	private String dir;
	private boolean isSaveOnSDCard;
	private String name;

	public volatile int contentLength = -1;
	public volatile int chunkCount = 0;// number of all chunks, 0 while the length is unknown
	public volatile int chunksDone = 0;
	public volatile boolean failed = false;
	public volatile int state = 0;

	public PSSHttpClient(String url, String dir, boolean isSaveOnSDCard, String name)
	{
		this.url = url;
		this.dir = dir;
		this.isSaveOnSDCard = isSaveOnSDCard;
		this.name = name;
	}

	// the Content-Length of url, -1 if it can't be had
	public static int getResLength(String url)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				return conn.getContentLength();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		return -1;
	}

	public void startDownload(final Context context)
	{
		state = 1;
		new Thread()
		{
			public void run()
			{
				download(context);
			}
		}.start();
	}

	private void download(Context context)
	{
		HttpURLConnection conn = null;
		OutputStream out = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				failed = true;
				return;
			}
			contentLength = conn.getContentLength();
			if (contentLength > 0)
				chunkCount = (contentLength + CHUNK_SIZE - 1) / CHUNK_SIZE;

			// the package installer must be able to read the file in the app's private folder
			if (isSaveOnSDCard)
				out = new FileOutputStream(dir + "/" + name);
			else
				out = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
			state = 2;

			InputStream in = conn.getInputStream();
			byte[] chunk = new byte[CHUNK_SIZE];
			int filled = 0;
			int read;
			while ((read = in.read(chunk, filled, CHUNK_SIZE - filled)) != -1)
			{
				filled += read;
				if (filled == CHUNK_SIZE)
				{
					out.write(chunk, 0, filled);
					filled = 0;
					chunksDone++;
				}
			}
			if (filled > 0)
			{
				out.write(chunk, 0, filled);
				chunksDone++;
			}
			in.close();
		}
		catch (Exception e)
		{
			failed = true;
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
				failed = true;
			}
			if (conn != null)
				conn.disconnect();
			state = 3;
		}
	}
}
