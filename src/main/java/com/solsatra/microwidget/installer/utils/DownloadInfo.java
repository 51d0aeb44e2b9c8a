/*
 * Mutable record of one download: source URL, target file name and path, total and downloaded byte
 * counts, integer state, kind and attempt counters, a start offset and two display strings.
 * Callers fill it through the public setters and read progress back through the getters. Nothing
 * here checks or links the values, so downloadedSize is never compared with totalSize and attempts
 * has no upper bound.
 */
package com.solsatra.microwidget.installer.utils;

public final class DownloadInfo
{
	private String message;
	private String title;
	private String url;
	private String fileName;
	private String filePath;
	private long totalSize;
	private long downloadedSize;
	private int state;
	private int kind;
	private int attempts;
	/**
	 * Byte position for the download, written only through setOffset.
	 */
	private long offset;

	/**
	 * Starts every string field as empty rather than null and every counter at zero. offset is not
	 * assigned and keeps the Java default of 0.
	 */
	public DownloadInfo()
	{
		url = "";
		fileName = "";
		filePath = "";
		totalSize = 0;
		downloadedSize = 0;
		state = 0;
		kind = 0;
		attempts = 0;
		title = "";
		message = "";
	}

	/**
	 * Copies each argument as given, with no checks. title becomes empty, while message and offset
	 * keep their Java defaults of null and 0.
	 */
	private DownloadInfo(
			final String url,
			final String filename,
			final String filepath,
			final long totalsize,
			final long downloadedSize,
			final int state,
			final int kind,
			final int attempts)
	{
		this.url = url;
		this.fileName = filename;
		this.filePath = filepath;
		this.totalSize = totalsize;
		this.downloadedSize = downloadedSize;
		this.state = state;
		this.kind = kind;
		this.attempts = attempts;
		this.title = "";
	}

	/**
	 * Same as the eight-argument form but also takes the title; message is still left null and
	 * offset 0.
	 */
	private DownloadInfo(
			final String url,
			final String filename,
			final String filepath,
			final long totalsize,
			final long downloadedSize,
			final int state,
			final int kind,
			final int attempts,
			final String title)
	{
		this.url = url;
		this.fileName = filename;
		this.filePath = filepath;
		this.totalSize = totalsize;
		this.downloadedSize = downloadedSize;
		this.state = state;
		this.kind = kind;
		this.attempts = attempts;
		this.title = title;
	}

	private void setTitle(final String title)
	{
		this.message = title;
	}

	private void setMessage(final String message)
	{
		this.title = message;
	}

	private String getMessage()
	{
		return title;
	}

	private long getOffset()
	{
		return offset;
	}

	final public String getUrl()
	{
		return url;
	}

	final public void setState(final int state)
	{
		this.state = state;
	}

	final public void setTotalSize(final long length)
	{
		this.totalSize = length;
	}

	final public void setUrl(final String url)
	{
		this.url = url;
	}

	final public String getFileName()
	{
		return fileName;
	}

	final public void setKind(final int kind)
	{
		this.kind = kind;
	}

	final public void setDownloadedSize(final long length)
	{
		this.downloadedSize = length;
	}

	final public void setFileName(final String fileName)
	{
		this.fileName = fileName;
	}

	final public String getFilePath()
	{
		return filePath;
	}

	final public void setAttempts(final int attempts)
	{
		this.attempts = attempts;
	}

	final public void setOffset(final long offset)
	{
		this.offset = offset;
	}

	final public void setFilePath(final String filePath)
	{
		this.filePath = filePath;
	}

	final public long getTotalSize()
	{
		return totalSize;
	}

	final public long getDownloadedSize()
	{
		return downloadedSize;
	}

	final public int getState()
	{
		return state;
	}

	final public int getKind()
	{
		return kind;
	}

	final public int getAttempts()
	{
		return attempts;
	}

	final public String getTitle()
	{
		return message;
	}
}
