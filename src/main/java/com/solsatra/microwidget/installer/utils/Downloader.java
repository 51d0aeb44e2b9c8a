package com.solsatra.microwidget.installer.utils;

/**
 * Only the type of GameInstaller.m_pDownloader, which nothing sets or reads: the downloads are
 * made by the DownloadComponents themselves.
 */
public final class Downloader
{
}
