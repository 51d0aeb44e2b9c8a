package com.solsatra.microwidget.GLUtils;

import com.solsatra.microwidget.installer.GameInstaller;

import java.net.URLEncoder;

/**
 * Sends the installer's requests to its servers: the update check, tracking events and the Wi-Fi
 * mode question. Each request runs on a background thread; the isXxxDone methods tell when it has
 * ended. The XPLAYER_SERVER entry of the QA override file (qaTestingConfigs.txt in the data folder)
 * replaces the scheme and host of every address, so that the requests reach another server.
 */
public class XPlayer
{
	private static final String TRACKING_URL = "https://tracking.example/android/tracking.php";
	private static final String WIFI_MODE_URL = "https://tracking.example/android/wifi_mode.php";
	private static final String SERVER_SETTING = "XPLAYER_SERVER";

	/** The HTTP object of the latest request; getLastErrorCode reports its result. */
	private static HTTP whttp = new HTTP();

	private Device device;
	private HTTP http = new HTTP();
	/** Answer of the update check, null while none came. */
	public String lastResponse;

	public XPlayer(Device device)
	{
		this.device = device;
	}

	public static HTTP getWHTTP()
	{
		return whttp;
	}

	public static int getLastErrorCode()
	{
		return whttp.errorCode;
	}

	public void sendUpdateCheckRequest(String url, String query)
	{
		lastResponse = null;
		send(serverUrl(url) + "?" + query);
	}

	public boolean isUpdateCheckDone()
	{
		if (!http.isDone())
			return false;
		lastResponse = http.response;
		return true;
	}

	/** Sends a tracking request with its query and what the device told. */
	public void sendRequest(String query)
	{
		send(serverUrl(TRACKING_URL) + "?" + query + deviceQuery());
	}

	public boolean isRequestDone()
	{
		return http.isDone();
	}

	public void sendWifiModeRequest()
	{
		send(serverUrl(WIFI_MODE_URL) + "?" + deviceQuery().substring(1));
	}

	public boolean isWifiModeRequestDone()
	{
		return http.isDone();
	}

	private void send(String url)
	{
		whttp = http;
		http.sendByGet(url);
	}

	private String deviceQuery()
	{
		try
		{
			return "&model=" + URLEncoder.encode(device.model, "UTF-8") + "&device=" + URLEncoder.encode(device.device, "UTF-8") + "&car=" + URLEncoder.encode(device.carrier, "UTF-8") + "&lvl=" + device.sdkLevel;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static String serverUrl(String url)
	{
		String server = SUtils.getOverriddenSetting(SUtils.getPreferenceString("SDFolder", "", GameInstaller.mPreferencesName) + "/qaTestingConfigs.txt", SERVER_SETTING);
		if (server == null)
			return url;
		return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}
}
