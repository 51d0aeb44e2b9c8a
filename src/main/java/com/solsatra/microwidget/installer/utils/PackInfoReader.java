package com.solsatra.microwidget.installer.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a pack info file: one entry a line, as path|file name|size in bytes, for example
 * .\data\sounds|music.zip|120456. Blank lines are skipped; a malformed line throws.
 */
public final class PackInfoReader
{
	private Context context;

	public PackInfoReader(Context context)
	{
		this.context = context;
	}

	public Vector readPackInfo(String path) throws IOException
	{
		Vector entries = new Vector();
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().length() == 0)
					continue;
				String[] fields = line.split("\\|");
				if (fields.length != 3)
					throw new IOException("bad pack info line: " + line);
				DownloadInfo entry = new DownloadInfo();
				entry.setFilePath(fields[0]);
				entry.setFileName(fields[1]);
				entry.setTotalSize(Long.parseLong(fields[2].trim()));
				entries.add(entry);
			}
		}
		catch (NumberFormatException e)
		{
			throw new IOException("bad pack info size in " + path);
		}
		finally
		{
			reader.close();
		}
		return entries;
	}
}
