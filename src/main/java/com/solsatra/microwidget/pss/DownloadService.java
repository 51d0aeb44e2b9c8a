/*
 * Downloads one APK named by the iApkURL extra and reports progress through a status-bar
 * notification, broadcasts and toasts. onHandleIntent splits the URL into the address, an optional
 * game title and the file name. prepareApkPath then picks a storage location, and PSSHttpClient
 * performs the transfer while this thread polls its counters every 100 ms. When the client's state
 * reaches 3, the final notification, toast and broadcast report success or failure. IntentService
 * handles intents one at a time, so the per-download fields are reset at the start of each one.
 */
package com.solsatra.microwidget.pss;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.widget.RemoteViews;

import com.solsatra.microwidget.PSSHttpClient;
import com.solsatra.microwidget.R;

import java.io.File;
import java.net.URLDecoder;
import java.text.DecimalFormat;

public class DownloadService extends IntentService {
	/**
	 * Each notification uses this id, tagged by the APK name, so every file gets its own entry.
	 */
	private static int NOTIFICATION_ID = 7177;
	private static String EXTRA_APK_URL = "iApkURL";

	private NotificationManager notificationManager;// link to android NotificationManager
	private Notification notification;// notification sign
	private PendingIntent contentIntent;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	// encoded sequences in the game title and their replacements
	private String[][] REPLACEMENTS = { { "%99", "\ufffd" },
			                            { "%A9", "\ufffd" } };

	/**
	 * _APKdir holds a directory when saving to external storage but the full file path otherwise.
	 * isSaveOnSDCard decides how the APK path is rebuilt from it.
	 */
	private String _APKurl, _gameTitle, _APKname, _APKdir = null;// url as the user put it in

	private boolean isSaveOnSDCard = false;// internal or external memory flag, true if external
	private PSSHttpClient httpClient;

	private DecimalFormat sizeFormat;

	/**
	 * updateNotification drops progress updates that arrive within timeout milliseconds of the
	 * last posted one.
	 */
	private long lastTime = 0;
	private long timeout = 1000;

	Bitmap icon;

	public DownloadService()
	{
		super("DownloadService");
	}

	/**
	 * The default result is getFileStreamPath(_APKname), a full file path in private storage. The
	 * public Downloads directory is used instead, and isSaveOnSDCard is set, only when external
	 * storage is mounted (even read-only), the remote size is known and checkSDAvailable reports
	 * room. Any exception while preparing that directory falls back to the private path.
	 */
	private String prepareApkPath()
	{
		String path = getFileStreamPath(_APKname).getPath();

		isSaveOnSDCard = false;

		String storageState = Environment.getExternalStorageState();
		boolean extMediaAvail = false;
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			extMediaAvail = true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
		{
			extMediaAvail = true;
		}
		else
		{
			extMediaAvail = false;
		}

		if(extMediaAvail)
		{
			// A length of 0 or less means the size is unknown, and the private path is kept.
			int length = PSSHttpClient.getResLength(_APKurl);
			int spaceStatus = 0;
			if (length > 0)
				spaceStatus = checkSDAvailable(length);
			if(length > 0 && spaceStatus == 0)
			{
				path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

				try
				{
					File saveDir = new File(path);
					if(!saveDir.isDirectory())
					{
						saveDir.mkdir();
					}
					isSaveOnSDCard = true;
				}
				catch(Exception e)
				{
					path = getFileStreamPath(_APKname).getPath();
					isSaveOnSDCard = false;
				}
			}
		}
		return path;
	}

	/**
	 * Builds the broadcast intent fired when the notification is tapped, carrying the install
	 * flag, APK path and name. It must run after prepareApkPath, because the path extra depends on
	 * isSaveOnSDCard and _APKdir. The time-based request code keeps one download's PendingIntent
	 * from reusing an earlier one's extras.
	 */
	private void prepareNotification()
	{
		if (notificationManager == null)// prepare notification manager
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent intent = new Intent("com.solsatra.microwidget.BROADCAST_RECEIVER");
		intent.setPackage(getApplicationInfo().packageName);
		intent.putExtra("bInstall", 1);// set install flag
		intent.putExtra("bApkPath", isSaveOnSDCard ? _APKdir + "/" + _APKname : _APKdir);
		intent.putExtra("bApkName", _APKname);
		intent.putExtra("bPackageName", getApplicationInfo().packageName);

		contentIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent, 0);

		notification = new Notification();
		notification.icon = R.drawable.pss_notification_icon;// set icon
		notification.when = System.currentTimeMillis();// set display time
		notification.contentIntent = contentIntent;
	}

	private void cancelNotification()
	{
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if(_APKname.equals("") && _APKname == null)
		{
			notificationManager.cancel(NOTIFICATION_ID);
		}
		else
		{
			notificationManager.cancel(_APKname, NOTIFICATION_ID);
		}
	}

	/**
	 * 
	 * @param type
	 *            1. 0: download queue
	 *            2. 1: download complete
	 *            3. 2: download error
	 * @param description
	 *            1. if type = 0, is content of description
	 *            2. if type = 1, is no need to use
	 *            3. if type = 2, is no need to use.
	 * @param totalBytes
	 *            in case type = 0, that is total bytes need download
	 * @param receivedBytes
	 *            in case type = 0, that is bytes has downloaded
	 */
	private void updateNotification(int type, String description, int totalBytes, int receivedBytes, int contentLength)// used only to post save Notification or update progress notification
	{
		try
		{
			// Progress updates are throttled: with timeout 1000, one arriving 600 ms after the
			// last is dropped, while completion and error updates always go through.
			if (type == 0 && (System.currentTimeMillis() - lastTime) <= timeout)
			{
				return;
			}

			if (notification == null)// prepare first
				prepareNotification();

			switch (type) {
			// The bar shows chunk counts, not bytes. The same figures, plus the content length,
			// are broadcast with the generic text in which the game title replaces the ellipsis.
			case 0:
				notification.contentView = new RemoteViews(getApplicationContext().getPackageName(),
						R.layout.pss_notification_progress_bar);
				notification.contentView.setProgressBar(R.id.notification_progress,
						totalBytes, receivedBytes, false);

				notification.contentView.setTextViewText(R.id.txDownloading_notif, description);

				PSSBroadcastReceiver.sendBroadcastIntent(getApplicationContext(), getString(R.string.pss_progressBarDownloadTextGeneric).replace("...", _gameTitle), 1, null, null, totalBytes, receivedBytes, contentLength);

				notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				break;

			case 1:
				notification.contentView = new RemoteViews(getApplicationContext().getPackageName(),
						R.layout.pss_notification_message);
				PackageManager pm = getPackageManager();

				// Same path rule as prepareNotification: directory plus name on external storage,
				// otherwise _APKdir itself.
				String fullPath = "";
				if (isSaveOnSDCard)
				{
					fullPath = _APKdir + "/" + _APKname;
				}
				else
				{
					fullPath = _APKdir;
				}

				PackageInfo packageInfo = pm.getPackageArchiveInfo(fullPath, PackageManager.GET_ACTIVITIES);

				String gameName = "";
				// If the archive cannot be parsed, packageInfo is null and the view gets no icon,
				// message or title here.
				if (packageInfo != null)
				{
					ApplicationInfo appInfo = packageInfo.applicationInfo;
					// Pointing both source paths at the file lets the package manager load the
					// icon and label from the uninstalled archive.
					appInfo.sourceDir = fullPath;
					appInfo.publicSourceDir = fullPath;

					Drawable d = pm.getApplicationIcon(appInfo);
					if (d instanceof BitmapDrawable)
					{
						icon = ((BitmapDrawable) d).getBitmap();
					}
					else
					{
						// an icon of another kind, such as an adaptive icon, is drawn into a bitmap
						icon = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
						d.setBounds(0, 0, icon.getWidth(), icon.getHeight());
						d.draw(new Canvas(icon));
					}

					gameName = pm.getApplicationLabel(appInfo).toString();

					notification.contentView.setImageViewBitmap(R.id.ImageView_notif, icon);//game logo
					notification.contentView.setTextViewText(R.id.txDownloading_notif, getString(R.string.pss_DownloadCompleteTouchToInstall));//notification message

					if (!_gameTitle.equals(""))
					{
						notification.contentView.setTextViewText(R.id.title_notif, _gameTitle);//game title
					}
					else
					{
						notification.contentView.setTextViewText(R.id.title_notif, gameName);//game title
					}
				}
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_VIBRATE;
				notification.contentIntent = contentIntent;//set intent

				// With no title from the URL, the toast names the APK's own label; otherwise
				// showResultToast uses the URL title, or no name when both are empty.
				if(_gameTitle.equals("") && !gameName.equals(""))
				{
					postToast(gameName, getString(R.string.pss_notifyMessageOK));
				}
				else
				{
					showResultToast(getString(R.string.pss_notifyMessageOK));
				}
				break;
			// Tapping a failure notification fires an empty intent instead of the install
			// broadcast.
			case 2:
				notification.contentView = new RemoteViews(getApplicationContext().getPackageName(),
						R.layout.pss_notification_message);
				notification.contentView.setTextViewText(R.id.txDownloading_notif,
						getString(R.string.pss_notifyMessageFail));
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_VIBRATE;
				notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
				showResultToast(getString(R.string.pss_notifyMessageFail));

				break;
			}

			notification.contentView.setTextColor(R.id.title_notif, 0xffcccccc);
			notification.contentView.setTextColor(R.id.txDownloading_notif, 0xffcccccc);

			// Completion already set its icon and title from the APK. Only progress and error
			// views get the default icon and the URL title or app name.
			if (type != 1)
			{
				notification.contentView.setImageViewResource(R.id.ImageView_notif, R.drawable.pss_notification_icon);
				if (!_gameTitle.equals(""))
				{
					notification.contentView.setTextViewText(R.id.title_notif, _gameTitle);//game title
				}
				else
				{
					notification.contentView.setTextViewText(R.id.title_notif, getString(R.string.app_name));//game title
				}
			}

			lastTime = System.currentTimeMillis();

			if(_APKname.equals("") && _APKname == null)
			{
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
			else
			{
				notificationManager.notify(_APKname, NOTIFICATION_ID, notification);
			}

			// After a final update the manager is dropped; the next prepareNotification looks it
			// up again.
			if (type != 0)
				notificationManager = null;
		}
		catch(Exception ex)
		{
		}
	}

	// shows the message with the game title in front of it, if one is known
	private void showResultToast(String message) {
		if (!_gameTitle.equals(""))
		{
			postToast(_gameTitle, message);
		}
		else
		{
			postToast(null, message);
		}
	}

	private void postToast(String nameOfTheApp, String message) {
		mHandler.post(new ToastRunnable(this, message, nameOfTheApp));
	}

	private static boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
	}

	/**
	 * Returns 0 when /sdcard has at least the needed whole megabytes free, and 1 otherwise,
	 * including when free space rounds down to 0 MB or any error occurs. Both sizes truncate:
	 * neededSize 6186598 (5.9 MB) counts as 5 and passes with 5 MB free.
	 */
	private static int checkSDAvailable(int neededSize) {

		int neededMb = neededSize/(1024*1024);// MB
		try
		{
			File sdcardDir = new File("/sdcard/");

			if(!sdcardDir.exists())
			{
				sdcardDir.mkdirs();
			}

			StatFs sf = new StatFs(sdcardDir.getAbsolutePath());

			long blockSize = sf.getBlockSize();
			long blockCount = sf.getAvailableBlocks();
			int freeMb = (int)((blockSize * blockCount) / (1024 * 1024));

			if(freeMb != 0)
			{
				if(freeMb < neededMb)
				{
					return 1;
				}
			}
			else
				if(freeMb == 0) { return 1; }
		}
		catch(Exception ex)
		{
			return 1;
		}

		return 0;
	}

	/**
	 * Runs one download to its end on the worker thread and returns only after the client's state
	 * reaches 3, so the next queued intent waits.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (sizeFormat == null)
			sizeFormat = new DecimalFormat("#,##0.00");

		// Clearing it makes the first update build a new notification with this download's paths.
		notification = null;

		_APKurl = "";
		_gameTitle = "";
		_APKname = "";
		_APKdir = null;
		isSaveOnSDCard = false;

		this._APKurl = intent.getStringExtra(EXTRA_APK_URL);
		// The regex needs the escaped question mark. Without a query, the whole URL is the address
		// and the title stays empty.
		String [] arrURL = _APKurl.split("\\?");

		// get _gameTitle from the query string
		if (arrURL.length ==1)
		{
			_gameTitle = "";//
		}
		else
		{
			_APKurl = arrURL[0];
			try
			{
				arrURL = arrURL[1].split("&");

				// Only the first query parameter is checked: for ?game=My%20Game&x=1 the title
				// becomes "My Game". A value-less game= throws on the index, and the catch turns
				// that into an empty title.
				if(arrURL[0].contains("game="))
				{
					String strGameTitle = URLDecoder.decode(arrURL[0].split("=")[1],"UTF-8");

					int i;
					for(i=0;i<REPLACEMENTS[0].length;i++)
					{
						if( strGameTitle.contains(REPLACEMENTS[i][0]) )
						{
							strGameTitle = strGameTitle.replace(REPLACEMENTS[i][0], REPLACEMENTS[i][1]);
						}
					}

					_gameTitle = strGameTitle;
				}
				else
				{
					_gameTitle = "";
				}
			}
			catch(Exception ex)
			{
				_gameTitle = "";
			}
		}

		// _APKname is the last segment of the URL path
		arrURL = _APKurl.split("/");
		_APKname= arrURL[arrURL.length-1];

		// Must follow the _APKname assignment, since both the private path and the size lookup use
		// it.
		_APKdir = prepareApkPath();

		httpClient = new PSSHttpClient(_APKurl,_APKdir, isSaveOnSDCard, _APKname);
		httpClient.startDownload(this);

		PSSBroadcastReceiver.sendBroadcastIntent(getApplicationContext(), "", 0, null, null, 0, 0, 0);

		icon = null;

		while (httpClient.state != 3)
		{
			int bytesReceived = httpClient.chunksDone;
			int totalBytes = httpClient.chunkCount;
			int contentLength = httpClient.contentLength;

			try {
				if (totalBytes > 0)
				{
					// Shown sizes are estimated from chunk progress: for a 10485760-byte file with
					// 3 of 8 chunks done, {SIZE} becomes 3.75 and {TOTAL_SIZE} 10.00.
					float totalMb = (float) (contentLength / 1048576.0);

					String sDescribe = getString(R.string.pss_progressBarDownloadText).replace("{SIZE}", sizeFormat.format(totalMb * ((float) bytesReceived / totalBytes)));
					sDescribe = sDescribe.replace("{TOTAL_SIZE}", sizeFormat.format(totalMb));

					updateNotification(0, sDescribe, totalBytes, bytesReceived,contentLength);
				}
				else
					updateNotification(0, getString(R.string.pss_downloadStartText), totalBytes, bytesReceived,contentLength);
			}
			catch(Exception ex)
			{
			}

			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
		
		if(httpClient.state == 3)//finished
		{
			if(httpClient.failed)
			{
				updateNotification(2, "", 0, 0,0);
			}
			else
			{
				updateNotification(1, "", 0, 0,0);
			}
			
			// On external storage the name is appended to the Downloads directory; privately,
			// _APKdir already ends with the name.
			String apkPath = _APKdir;
			if(isSaveOnSDCard)
			{
				apkPath = _APKdir + "/" + _APKname;
			}
			
			int downloadFailed;
			if(httpClient.failed)
				downloadFailed = 1;
			else
				downloadFailed = 0;

			// The result broadcast is type 2 in both cases. Its last argument is 1 for failure and
			// 0 for success, and the message names the game when the URL gave a title.
			if(httpClient.failed)
			{
				if(!_gameTitle.equals(""))
				{
					PSSBroadcastReceiver.sendBroadcastIntent(getApplicationContext(), getString(R.string.pss_notifyMessageFailExtended).replace("{GAME_TITLE}", _gameTitle), 2, apkPath, _APKname, 0, 0, downloadFailed);
				}
				else
				{
					PSSBroadcastReceiver.sendBroadcastIntent(getApplicationContext(), getString(R.string.pss_notifyMessageFail), 2, apkPath, _APKname, 0, 0, downloadFailed);
				}
			}
			else
			{
				if(!_gameTitle.equals(""))
				{
					PSSBroadcastReceiver.sendBroadcastIntent(getApplicationContext(), getString(R.string.pss_notifyMessageOKExtended).replace("{GAME_TITLE}", _gameTitle), 2, apkPath, _APKname, 0, 0, downloadFailed);
				}
				else
				{
					PSSBroadcastReceiver.sendBroadcastIntent(getApplicationContext(), getString(R.string.pss_notifyMessageOK), 2, apkPath, _APKname, 0, 0, downloadFailed);
				}
			}
		}
	}

}
