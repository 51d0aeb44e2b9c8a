package com.solsatra.microwidget.GLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET request at a time on a background thread. response holds the answer's body, or null
 * when no answer came; errorCode is 0 on success, the HTTP status for another answer and -1 when
 * the server could not be reached.
 */
public final class HTTP
{
	private static final int TIMEOUT_MS = 15000;

	public String response;
	int errorCode;
	private volatile boolean done = true;

	void sendByGet(final String url)
	{
		done = false;
		response = null;
		new Thread()
		{
			@Override
			public void run()
			{
				get(url);
				done = true;
			}
		}.start();
	}

	boolean isDone()
	{
		return done;
	}

	private void get(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				errorCode = status;
				return;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			in.close();
			response = out.toString("UTF-8");
			errorCode = 0;
		}
		catch (Exception e)
		{
			errorCode = -1;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
