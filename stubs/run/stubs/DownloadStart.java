/*
 * START COMMAND, not part of the app: starts the download service as Android would, against the
 * server stand-in on this machine, and prints what a user would see: the notifications, the
 * broadcasts, the toast, and the install screen that touching the "complete" notification opens.
 * mvn test -Dtest=DownloadStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapk=FILE] [-Dgame=TITLE]
 * Without -Dapk it serves a small file that it writes itself.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solsatra.microwidget.R;
import com.solsatra.microwidget.pss.DownloadService;
import com.solsatra.microwidget.pss.InstallActivity;
import com.solsatra.microwidget.pss.Pss;
import com.solsatra.microwidget.pss.PssListener;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the download service against a local StubServer and prints what the user would see, driving
 * the main looper itself: Android runs queued main-thread work on its own, but here the loop idles
 * the looper every 20 ms until the service stops itself or 120 seconds pass, and prints the
 * notification only when its texts change. Afterwards it fires the first notification's content
 * intent and, if that starts InstallActivity, builds that activity to print the install intent it
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadStart
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("apks").toFile();
		String apk = System.getProperty("apk");
		String name = apk == null ? "sample.apk" : new File(apk).getName();
		if (apk == null)
			Files.write(new File(dir, name).toPath(), new byte[64 * 1024]);
		else
			Files.copy(new File(apk).toPath(), new File(dir, name).toPath());
		String game = System.getProperty("game", "");
		StubServer server = new StubServer(dir);
		Pss.listener = new PssListener()
		{
			public void onInstallStarted()
			{
				System.out.println("listener: install started");
			}

			public void onDownloadUpdate(String message, int type, String apkPath, String apkName, int maxSize, int progressSize, int apkLength)
			{
				System.out.println("broadcast: type " + type + ", message \"" + message + "\", path " + apkPath + ", " + progressSize + "/" + maxSize + " chunks, " + apkLength);
			}
		};

		String url = server.baseUrl() + StubServer.FILES_PATH + name + (game.isEmpty() ? "" : "?game=" + URLEncoder.encode(game, "UTF-8"));
		System.out.println("start: DownloadService, iApkURL=" + url);
		Intent intent = new Intent(app, DownloadService.class).putExtra("iApkURL", url);
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String shown = "";
		long end = System.currentTimeMillis() + 120000;
		while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			shown = printNotification(app, manager, shown);
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		printNotification(app, manager, shown);
		if (ShadowToast.getLatestToast() != null)
		{
			View toast = ShadowToast.getLatestToast().getView();
			System.out.println("toast: \"" + text(toast, R.id.data_downloader_toast_title) + "\" \"" + text(toast, R.id.data_downloader_toast_message) + "\"");
		}
		server.stop();

		List<Notification> all = shadowOf(manager).getAllNotifications();
		if (all.isEmpty())
			return;
		System.out.println("touch: the notification");
		all.get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started == null || started.getComponent() == null || !started.getComponent().getClassName().equals(InstallActivity.class.getName()))
		{
			System.out.println("started: " + started);
			return;
		}
		System.out.println("started: " + started.getComponent().getClassName() + ", bApkPath " + started.getStringExtra("bApkPath"));
		InstallActivity activity = Robolectric.buildActivity(InstallActivity.class, started).create().get();
		Intent install = shadowOf(activity).getNextStartedActivity();
		System.out.println("install: action " + install.getAction() + ", data " + install.getData() + ", type " + install.getType() + "; install screen finishing: " + activity.isFinishing());
	}

	// prints the download notification when its texts have changed since `shown`
	private static String printNotification(Context context, NotificationManager manager, String shown)
	{
		List<Notification> all = shadowOf(manager).getAllNotifications();
		if (all.isEmpty() || all.get(0).contentView == null)
			return shown;
		Notification notification = all.get(0);
		View view = notification.contentView.apply(context, null);
		String now = "\"" + text(view, R.id.title_notif) + "\" \"" + text(view, R.id.txDownloading_notif) + "\"" + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : "");
		if (!now.equals(shown))
			System.out.println("notification: " + now);
		return now;
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
