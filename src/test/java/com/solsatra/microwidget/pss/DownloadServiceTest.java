/*
 * Runs DownloadService against StubServer, serving files from a temporary folder, and records what
 * Pss.listener hears as type:message:path strings. download builds the service with an iApkURL
 * carrying a game parameter, calls onHandleIntent on the test thread, idles the main looper so
 * posted work such as toasts runs, and returns the last notification posted. The tests then check
 * the saved file in the app's files folder, the toast, the notification's views and the
 * broadcasts, and that touching the finished notification leads through InstallActivity to the
 * system install intent.
 */
package com.solsatra.microwidget.pss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solsatra.microwidget.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final List<String> calls = new ArrayList<String>();
	private Application app;
	private StubServer server;
	private File served;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		served = temp.newFolder("served");
		server = new StubServer(served);
		// Pss.listener is static, so each test sets its own here and tearDown clears it.
		Pss.listener = new PssListener()
		{
			public void onInstallStarted()
			{
				calls.add("install");
			}

			public void onDownloadUpdate(String message, int type, String apkPath, String apkName, int maxSize, int progressSize, int apkLength)
			{
				calls.add(type + ":" + message + ":" + apkPath);
			}
		};
	}

	@After
	public void tearDown()
	{
		server.stop();
		Pss.listener = null;
	}

	private Notification download(String name)
	{
		Intent intent = new Intent(app, DownloadService.class);
		// Race%20Nine decodes to the title Race Nine that the toast, the notification and the
		// messages are expected to show.
		intent.putExtra("iApkURL", server.baseUrl() + "/files/" + name + "?game=Race%20Nine");
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
		// Called directly rather than through startService, so the download is over when this
		// returns.
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The last notification posted is the final state, complete or failed.
		return all.get(all.size() - 1);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadsTheApkAndTellsItIsComplete() throws Exception
	{
		byte[] apk = new byte[40000];
		// 40000 zero bytes ending in a 7, so a copy that is cut short or not flushed fails the
		// byte comparison.
		apk[39999] = 7;
		Files.write(new File(served, "race.apk").toPath(), apk);

		Notification done = download("race.apk");

		// The file is saved under the URL's last path segment, without the query, in the app's
		// private files folder.
		String path = app.getFileStreamPath("race.apk").getPath();
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
		assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("Download complete.", text(ShadowToast.getLatestToast().getView(), R.id.data_downloader_toast_message));
		assertEquals("Race Nine", text(ShadowToast.getLatestToast().getView(), R.id.data_downloader_toast_title));
		// The first broadcast is type 0 with an empty message and a null path; the last is type 2
		// with the title and the saved path.
		assertEquals("0::null", calls.get(0));
		assertEquals("2:Race Nine was downloaded. Touch the notification to install it.:" + path, calls.get(calls.size() - 1));
	}

	@Test
	public void anApkWhoseIconIsNoBitmapIsStillToldComplete() throws Exception
	{
		// the app's own resource package is a parsable APK; the icon that it is given is no bitmap
		Files.copy(new File(System.getProperty("basedir"), "target/resources.ap_").toPath(), new File(served, "widget.apk").toPath());

		// contentView is applied to real views so that its texts can be read.
		View view = download("widget.apk").contentView.apply(app, null);

		assertEquals(app.getString(R.string.pss_DownloadCompleteTouchToInstall), text(view, R.id.txDownloading_notif));
		assertEquals("Race Nine", text(view, R.id.title_notif));
		assertEquals("Download complete.", text(ShadowToast.getLatestToast().getView(), R.id.data_downloader_toast_message));
	}

	@Test
	public void aMissingApkEndsInFailure()
	{
		// gone.apk was never written to the served folder; the failure broadcast still carries the
		// path the file would have had.
		Notification failed = download("gone.apk");

		View view = failed.contentView.apply(app, null);
		assertEquals("Download failed.", text(view, R.id.txDownloading_notif));
		assertEquals("Race Nine", text(view, R.id.title_notif));
		assertEquals("Download failed.", text(ShadowToast.getLatestToast().getView(), R.id.data_downloader_toast_message));
		assertEquals("2:The download of Race Nine failed.:" + app.getFileStreamPath("gone.apk").getPath(), calls.get(calls.size() - 1));
	}

	@Test
	public void touchingTheCompleteNotificationInstallsTheApk() throws Exception
	{
		Files.write(new File(served, "race.apk").toPath(), new byte[] { 1, 2, 3 });
		Notification done = download("race.apk");
		calls.clear();

		// Sending the PendingIntent must call onInstallStarted and start InstallActivity, which is
		// then created from that intent and must start the install view and finish.
		done.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(InstallActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("[install]", calls.toString());
		InstallActivity activity = Robolectric.buildActivity(InstallActivity.class, started).create().get();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(app.getFileStreamPath("race.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(activity.isFinishing());
	}
}
