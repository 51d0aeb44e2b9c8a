package com.solsatra.microwidget.pss;

public class Pss
{
	// handed in by the app that embeds the download service; told of its broadcasts
	public static PssListener listener;
}
