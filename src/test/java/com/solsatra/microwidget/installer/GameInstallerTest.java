/*
 * Drives GameInstaller under Robolectric against a local StubServer, which serves release data and
 * files and records each request in its requests list. setUp clears the static sbStarted flag,
 * points XPLAYER_SERVER in a temporary data folder's qaTestingConfigs.txt at the server, and
 * stores that folder as SDFolder in pss.PssPrefs. Each test launches the activity, idles the main
 * looper through runUntil until the installer finishes or shows a given screen, and checks the
 * result code: 1 where the installer ends without taking an update, 2 where the update is accepted
 * or finishGame is passed.
 */
package com.solsatra.microwidget.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solsatra.microwidget.GLUtils.SUtils;
import com.solsatra.microwidget.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private StubServer server;
	private File dataFolder;

	@Before
	public void setUp() throws Exception
	{
		// sbStarted is static, so a launch in an earlier test would otherwise leave it set for
		// this one.
		GameInstaller.sbStarted = false;
		server = new StubServer(temp.newFolder("files"));
		dataFolder = temp.newFolder("data");
		// With this line in the data folder the installer's requests reach StubServer, which the
		// request assertions below depend on.
		SUtils.WriteFile(dataFolder + "/qaTestingConfigs.txt", "XPLAYER_SERVER=" + server.baseUrl() + "\n");
		prefs().edit().putString("SDFolder", dataFolder.getPath()).commit();
	}

	/**
	 * The wait is at most 250 passes of 20 ms, about 5 s, after which the test goes on even if the
	 * worker still runs.
	 */
	@After
	public void tearDown() throws Exception
	{
		server.stop();
		// the installer's worker ends before the next test resets the installer's static state
		for (int i = 0; (i < 250) && workerRunning(); i++)
			Thread.sleep(20);
	}

	/**
	 * Scans every live thread's stack for a GameInstaller.run frame, which finds the worker
	 * without needing a reference to its thread.
	 */
	private static boolean workerRunning()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				if (frame.getClassName().equals(GameInstaller.class.getName()) && frame.getMethodName().equals("run"))
					return true;
			}
		}
		return false;
	}

	/**
	 * The same preferences file the installer reads SDFolder from, as the first test shows by
	 * reading back the folder the installer chose.
	 */
	private static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("pss.PssPrefs", Context.MODE_PRIVATE);
	}

	private static GameInstaller launch()
	{
		// setup() takes the activity through create, start, resume and visible, so the installer's
		// own start-up begins here.
		return Robolectric.buildActivity(GameInstaller.class).setup().get();
	}

	/** Idles the main looper until the installer shows the screen of layout type stopType or finishes; returns the types seen. */
	private static List<Integer> runUntil(GameInstaller installer, int stopType) throws InterruptedException
	{
		List<Integer> screens = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			// isFinishing is read before idling, so one more idle runs after the installer
			// finishes and its last screen change is still recorded.
			boolean finished = installer.isFinishing();
			shadowOf(Looper.getMainLooper()).idle();
			// A type is added only when it differs from the last recorded one and is not -1, so a
			// screen that stays up across passes is listed once.
			if ((screens.isEmpty() || (screens.get(screens.size() - 1) != installer.dialogType)) && (installer.dialogType != -1))
				screens.add(installer.dialogType);
			// Tests that wait for the end pass -2 as stopType; the 20 s limit returns the list
			// without failing, so a stall shows up in the caller's assertions.
			if (finished || (installer.dialogType == stopType) || (System.currentTimeMillis() > end))
				return screens;
			Thread.sleep(20);
		}
	}

	private static int resultOf(GameInstaller installer)
	{
		return shadowOf(installer).getResultCode();
	}

	private GameInstaller showUpdateScreen() throws InterruptedException
	{
		// Release 2.3.0 for IGP_CODE brings up the update prompt, whereas the up-to-date test
		// serves 2.2.0 and reaches result 1 without any click.
		server.addRelease("IGP_CODE", "2.3.0", "game.apk");
		GameInstaller installer = launch();
		runUntil(installer, GameInstaller.LAYOUT_CONFIRM_UPDATE);
		assertEquals(GameInstaller.LAYOUT_CONFIRM_UPDATE, installer.dialogType);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.CONFIRM_UPDATE), ((TextView) installer.findViewById(R.id.data_downloader_text)).getText().toString());
		return installer;
	}

	private void waitForRequest(String part) throws InterruptedException
	{
		// Tracking events go out on their own threads and may arrive after the installer finished;
		// this returns quietly after about 5 s, leaving the next assertion to fail if the request
		// never came.
		for (int i = 0; (i < 250) && !server.requests.toString().contains(part); i++)
			Thread.sleep(20);
	}

	@Test
	public void withoutNetworkTheGameMayStartAndTheDataFolderIsChosen() throws Exception
	{
		// An empty SDFolder and no active network: the installer must still choose a folder,
		// create .nomedia and InsTime in it and end with 1.
		prefs().edit().putString("SDFolder", "").commit();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		GameInstaller installer = launch();
		runUntil(installer, -2);
		assertEquals(1, resultOf(installer));
		String folder = prefs().getString("SDFolder", "");
		assertFalse(folder.equals(""));
		assertTrue(new File(folder, ".nomedia").exists());
		assertTrue(new File(folder, "InsTime").exists());
	}

	@Test
	public void upToDateShowsTheSearchScreenSendsTheCheckAndTracksTheLaunch() throws Exception
	{
		server.addRelease("IGP_CODE", "2.2.0", "game.apk");
		GameInstaller installer = launch();
		List<Integer> screens = runUntil(installer, -2);
		assertEquals(1, resultOf(installer));
		assertTrue(screens.contains(GameInstaller.LAYOUT_SEARCHING_FOR_NEW_VERSION));
		// The first recorded request is the update check; its query is matched as igpcode, bn,
		// then lvl=35, car=0, ver and finally test=0.
		String check = server.requests.get(0);
		assertTrue(check, check.startsWith(StubServer.UPDATE_PATH + "?igpcode=IGP_CODE&bn="));
		assertTrue(check, check.contains("&lvl=35&car=0&ver=") && check.endsWith("&test=0"));
		// Type 4 is Tracker.TYPE_LAUNCH_GAME as sent by Tracking.onLaunchGame with step 2, so the
		// query starts type=4&mode=0&force=0&step=2 and only this prefix is matched, since &op=
		// follows.
		waitForRequest("type=4");
		assertTrue(server.requests.toString(), server.requests.toString().contains(StubServer.TRACKING_PATH + "?type=4&mode=0&force=0&step=2"));
	}

	@Test
	public void noLiveReleaseOrNoAnswerLetsTheGameStart() throws Exception
	{
		// No release is added here; the second launch in the same test first stops the server and
		// resets sbStarted, covering the case where no answer comes at all.
		GameInstaller installer = launch();
		runUntil(installer, -2);
		assertEquals(1, resultOf(installer));

		server.stop();
		GameInstaller.sbStarted = false;
		installer = launch();
		runUntil(installer, -2);
		assertEquals(1, resultOf(installer));
	}

	@Test
	public void refusingTheUpdateLetsTheGameStart() throws Exception
	{
		GameInstaller installer = showUpdateScreen();
		installer.findViewById(R.id.data_downloader_no).performClick();
		runUntil(installer, -2);
		assertEquals(1, resultOf(installer));
	}

	@Test
	public void acceptingTheUpdateOpensItsDownloadAndStopsTheGame() throws Exception
	{
		// With install_non_market_apps at 1 the yes button goes straight to the update, with no
		// dialog in between.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "install_non_market_apps", 1);
		GameInstaller installer = showUpdateScreen();
		installer.findViewById(R.id.data_downloader_yes).performClick();
		runUntil(installer, -2);
		assertEquals(2, resultOf(installer));
		// After accepting, getVersionInstalled reads 0.0.1 and the next started activity is a
		// browser view of the served game.apk.
		assertEquals("0.0.1", SUtils.getVersionInstalled());
		Intent browser = shadowOf(installer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.baseUrl() + "/files/game.apk", browser.getDataString());
	}

	@Test
	public void withUnknownSourcesOffTheDialogOpensSettingsOrGoesOnWithoutUpdate() throws Exception
	{
		// With the setting at 0, yes opens a dialog: its positive button starts the security
		// settings screen, and after a second yes its negative button lets the installer go on and
		// end with 1.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "install_non_market_apps", 0);
		GameInstaller installer = showUpdateScreen();
		installer.findViewById(R.id.data_downloader_yes).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(installer).getNextStartedActivity().getAction());

		installer.findViewById(R.id.data_downloader_yes).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runUntil(installer, -2);
		assertEquals(1, resultOf(installer));
	}

	@Test
	public void backKeyOnTheUpdateScreenAnswersNo() throws Exception
	{
		GameInstaller installer = showUpdateScreen();
		// Only the ACTION_UP of the back key is dispatched, and it leads to the same result 1 as
		// pressing no.
		installer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		runUntil(installer, -2);
		assertEquals(1, resultOf(installer));
	}

	@Test
	public void finishGameExtraFinishesAtOnceWithoutStart() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameInstaller.class).putExtra("finishGame", true);
		// create() alone is enough: with finishGame set the installer is already finishing with
		// result 2 before start or resume would run.
		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class, intent).create().get();
		assertTrue(installer.isFinishing());
		assertEquals(2, resultOf(installer));
	}

	@Test
	public void cornerTapsShowTheInstallerInfo() throws Exception
	{
		GameInstaller installer = launch();
		int width = installer.getWindowManager().getDefaultDisplay().getWidth();
		// Four taps at y 10, alternating x 10 and width minus 10, so left and right top corners
		// twice each, every one sent as a single ACTION_UP.
		float[] taps = { 10, width - 10, 10, width - 10 };
		for (float x : taps)
		{
			long now = SystemClock.uptimeMillis();
			installer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Installer version 3.5.", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("Configuration: 100001-google_market-PRODUCT_ID\nInstallation Path: " + dataFolder.getPath() + "/"));
		assertTrue(message, message.contains("\nBiggest file: ") && message.contains("\nNumber of files: "));
		// Runs the installer on to its end before tearDown stops the server.
		runUntil(installer, -2);
	}

	@Test
	public void verifyingTheArchivesFindsTheOtherComponentInTheDataFolder() throws Exception
	{
		// main.zip and patch.zip each hold a 3-byte entry in the obb folder, while extra.zip in
		// the data folder holds c.bin, next to a 1-byte c.bin already extracted.
		File obb = temp.newFolder("obb");
		zip(new File(obb, "main.zip"), "a.bin");
		zip(new File(obb, "patch.zip"), "b.bin");
		zip(new File(dataFolder, "extra.zip"), "c.bin");
		Files.write(new File(dataFolder, "c.bin").toPath(), new byte[1]);
		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).create().get();
		// verifyZipArchives is private, so it is reached through reflection with its exact
		// parameter types.
		Method verify = GameInstaller.class.getDeclaredMethod("verifyZipArchives", String[].class, String.class, String.class, String.class, boolean.class);
		verify.setAccessible(true);

		// state 41's check: main and patch lie in the obb folder, any other component in the data folder
		assertEquals(false, verify.invoke(installer, new String[] { "main.zip", "patch.zip", "extra.zip" }, obb.getPath(), "", GameInstaller.DATA_PATH, false));
		assertFalse("the extracted file of the wrong size is deleted", new File(dataFolder, "c.bin").exists());
	}

	/**
	 * Writes a zip with one entry of 3 zero bytes, the size the verify test's 1-byte extracted
	 * file fails to match.
	 */
	private static void zip(File file, String entry) throws Exception
	{
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry(entry));
		out.write(new byte[3]);
		out.close();
	}

	@Test
	public void startGameFinishesWithSuccess() throws Exception
	{
		GameInstaller installer = showUpdateScreen();
		// startGame is static and acts on the running installer, finishing it with 1 even while
		// the update prompt is up.
		GameInstaller.startGame();
		assertTrue(installer.isFinishing());
		assertEquals(1, resultOf(installer));
	}
}
