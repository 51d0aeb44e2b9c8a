package com.solsatra.microwidget.GLUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;

/**
 * Preferences, text files and device names for the installer. The context is handed in by the
 * installer activity before any of the other methods is used.
 */
public final class SUtils
{
	private static final String VERSION_FILE = "/data/data/com.solsatra.microwidget/prefs/gl_ver";

	private static Context context;

	public static void setContext(Context ctx)
	{
		context = ctx;
	}

	private static SharedPreferences getPreferences(String prefsName)
	{
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public static String getPreferenceString(String key, String defaultValue, String prefsName)
	{
		return getPreferences(prefsName).getString(key, defaultValue);
	}

	public static boolean getPreferenceBoolean(String key, boolean defaultValue, String prefsName)
	{
		return getPreferences(prefsName).getBoolean(key, defaultValue);
	}

	public static int getPreferenceInt(String key, int defaultValue, String prefsName)
	{
		return getPreferences(prefsName).getInt(key, defaultValue);
	}

	public static void setPreference(String key, String value, String prefsName)
	{
		getPreferences(prefsName).edit().putString(key, value).commit();
	}

	public static void setPreference(String key, boolean value, String prefsName)
	{
		getPreferences(prefsName).edit().putBoolean(key, value).commit();
	}

	public static void setPreference(String key, int value, String prefsName)
	{
		getPreferences(prefsName).edit().putInt(key, value).commit();
	}

	/**
	 * The whole file as text, or an empty string when it can't be read.
	 */
	public static String ReadFile(String path)
	{
		try
		{
			return readText(new FileInputStream(path));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * The whole raw resource as text, or an empty string when it can't be read.
	 */
	public static String ReadFile(int rawResId)
	{
		try
		{
			return readText(context.getResources().openRawResource(rawResId));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static String readText(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		try
		{
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		finally
		{
			in.close();
		}
		return out.toString("UTF-8");
	}

	public static void WriteFile(String path, String text)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(path);
			out.write(text.getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the QA override file, one KEY=VALUE entry a line, and returns the value of key, or null
	 * when the file or the key is missing.
	 */
	public static String getOverriddenSetting(String path, String key)
	{
		if (!new File(path).isFile())
			return null;
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					int separator = line.indexOf('=');
					if ((separator > 0) && line.substring(0, separator).trim().equals(key))
						return line.substring(separator + 1).trim();
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static String getPhoneModel()
	{
		return Build.MODEL;
	}

	public static String getPhoneDevice()
	{
		return Build.DEVICE;
	}

	/**
	 * The installed version that the installer writes to prefs/gl_ver, empty before it wrote one.
	 */
	public static String getVersionInstalled()
	{
		return ReadFile(VERSION_FILE).trim();
	}
}
