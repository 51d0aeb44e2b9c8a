package com.solsatra.microwidget.installer.utils;

import com.solsatra.microwidget.GLUtils.SUtils;
import com.solsatra.microwidget.installer.GameInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One data archive of the game, fetched from its url; an empty url means the installer's data URL.
 * The archive is kept in its folder under fileName. What the server tells about it, asked by the
 * url with head=1, is kept beside it in fileName.info as lines VERSION=n, GENERIC_BUILD=0 or 1 and
 * SIZE=bytes. Each update makes one step of the download: open the connection, copy one buffer,
 * or close a finished file. A broken transfer starts again from the beginning, at most RETRY_COUNT
 * times, and then the component has failed.
 */
public final class DownloadComponent
{
	public String fileName;

	private String name;
	private String url;
	private String folder;
	private int version = 0;
	private boolean genericBuild = true;
	private int totalSize = 0;
	private int fileCount = 0;
	private long biggestFileSize = 0;
	private long downloadedSize = 0;
	private int attempts = 0;
	private boolean finished = false;
	private boolean failed = false;
	private HttpClient client;
	private InputStream input;
	private FileOutputStream output;
	private byte[] buffer = new byte[DownloadConstants.BUFFER_SIZE];

	public DownloadComponent(String name, String url)
	{
		this.name = name;
		this.url = url;
		fileName = name;
		// main and patch archives live in the market folder, the others in the data folder
		folder = (name.startsWith("main") || name.startsWith("patch")) ? GameInstaller.marketPath : GameInstaller.sd_folder;
	}

	public String getName()
	{
		return name;
	}

	public void setFolder(String folder)
	{
		this.folder = folder;
	}

	private String getArchivePath()
	{
		return folder + "/" + fileName;
	}

	private String getInfoPath()
	{
		return getArchivePath() + ".info";
	}

	public int getVersion()
	{
		return version;
	}

	public boolean isGenericBuild()
	{
		return genericBuild;
	}

	public boolean hasLocalInfo()
	{
		return new File(getInfoPath()).exists();
	}

	public void loadInfo()
	{
		version = readInfoNumber("VERSION", version);
		totalSize = readInfoNumber("SIZE", totalSize);
		String generic = SUtils.getOverriddenSetting(getInfoPath(), "GENERIC_BUILD");
		if (generic != null)
			genericBuild = generic.equals("1");
	}

	private int readInfoNumber(String key, int value)
	{
		try
		{
			return Integer.parseInt(SUtils.getOverriddenSetting(getInfoPath(), key));
		}
		catch (NumberFormatException e)
		{
			return value;
		}
	}

	/**
	 * Drops the local archive and its info, so that both are fetched again.
	 */
	public synchronized void invalidate()
	{
		cancel();
		new File(getArchivePath()).delete();
		new File(getInfoPath()).delete();
		finished = false;
	}

	/**
	 * Starts the component afresh: asks the server about the archive and stores the answer as its
	 * info, then counts the files of the local archive, if there is one.
	 */
	public synchronized void init(GameInstaller installer)
	{
		cancel();
		finished = false;
		failed = false;
		attempts = 0;
		downloadedSize = 0;
		if (url.equals(""))
			url = installer.resolveDataUrl();
		try
		{
			client = new HttpClient();
			InputStream in = client.getInputStream(url + (url.indexOf('?') < 0 ? "?" : "&") + "head=1");
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int count;
			while ((count = in.read(buffer)) > 0)
				head.write(buffer, 0, count);
			new File(folder).mkdirs();
			SUtils.WriteFile(getInfoPath(), head.toString("UTF-8"));
		}
		catch (IOException e)
		{
			// no answer: what the local info says is used
		}
		cancel();
		loadInfo();

		fileCount = 0;
		biggestFileSize = 0;
		try
		{
			ZipFile zipFile = new ZipFile(getArchivePath());
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if (entry.isDirectory())
					continue;
				fileCount++;
				if (entry.getSize() > biggestFileSize)
					biggestFileSize = entry.getSize();
			}
			zipFile.close();
		}
		catch (IOException e)
		{
			// no archive yet
		}
	}

	/**
	 * True while no transfer is open, so that the component may be set up again.
	 */
	public synchronized boolean isChecked()
	{
		return input == null;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public long getBiggestFileSize()
	{
		return biggestFileSize;
	}

	/**
	 * MB needed for what is still to be fetched, rounded up.
	 */
	public long getRequiredSpace()
	{
		return (getPendingSize() + 1048575L) / 1048576L;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	/**
	 * Bytes still to fetch: none when the local archive has the size the server gave, else all of
	 * it, because a broken download starts again from the beginning.
	 */
	public int getPendingSize()
	{
		return new File(getArchivePath()).length() == totalSize ? 0 : totalSize;
	}

	public long getDownloadedSize()
	{
		return downloadedSize;
	}

	public synchronized void update()
	{
		if (finished || failed)
			return;
		try
		{
			if (input == null)
			{
				if (getPendingSize() == 0)
				{
					finished = true;
					return;
				}
				new File(folder).mkdirs();
				downloadedSize = 0;
				output = new FileOutputStream(getArchivePath());
				client = new HttpClient();
				input = client.getInputStream(url);
				return;
			}
			int count = input.read(buffer);
			if (count >= 0)
			{
				output.write(buffer, 0, count);
				downloadedSize += count;
				return;
			}
			cancel();
			if (downloadedSize != totalSize)
				throw new IOException("incomplete download of " + fileName);
			finished = true;
		}
		catch (IOException e)
		{
			cancel();
			attempts++;
			if (attempts >= DownloadConstants.RETRY_COUNT)
				failed = true;
		}
	}

	public boolean isFinished()
	{
		return finished;
	}

	public boolean hasFailed()
	{
		return failed;
	}

	/**
	 * Closes the transfer; the next update starts it again.
	 */
	public synchronized void cancel()
	{
		try
		{
			if (output != null)
				output.close();
		}
		catch (IOException e)
		{
		}
		output = null;
		input = null;
		if (client != null)
		{
			client.close();
			client = null;
		}
	}
}
