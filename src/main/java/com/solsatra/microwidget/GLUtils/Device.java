package com.solsatra.microwidget.GLUtils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * What XPlayer tells the servers about this device. The fields stay empty until init is called.
 */
public class Device
{
	String model = "";
	String device = "";
	String carrier = "";
	int sdkLevel = 0;

	public void init(Context context)
	{
		model = Build.MODEL;
		device = Build.DEVICE;
		sdkLevel = Build.VERSION.SDK_INT;
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephony != null) && (telephony.getNetworkOperatorName() != null))
			carrier = telephony.getNetworkOperatorName();
	}
}
