package com.solsatra.microwidget.installer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET connection at a time. A missing file (HTTP 404) throws FileNotFoundException and a
 * connection that takes too long throws SocketTimeoutException; after a timeout the installer
 * calls incrementConnectionTimeout, so that later connections wait longer.
 */
public final class HttpClient
{
	private static int connectionTimeout = DownloadConstants.TIMEOUT_MS;

	private HttpURLConnection connection;

	public static void incrementConnectionTimeout()
	{
		connectionTimeout += DownloadConstants.TIMEOUT_MS;
	}

	public InputStream getInputStream(String url) throws IOException
	{
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(DownloadConstants.TIMEOUT_MS);
		return connection.getInputStream();
	}

	public void close()
	{
		if (connection != null)
		{
			connection.disconnect();
			connection = null;
		}
	}
}
