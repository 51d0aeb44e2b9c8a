/*
 * START COMMAND, not part of the app: starts the installer under Robolectric as Android's launcher
 * would, with the server stand-in (StubServer) as update and tracking server, and prints what a
 * user sees. Run it with
 *   mvn test -Dtest=InstallerStart -Dsurefire.failIfNoSpecifiedTests=false [-Drelease=2.3.0] [-Dbutton=yes|no|back]
 * release: the version the stand-in offers (none: it has no live release); button: the answer on
 * the update screen (default no).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsatra.microwidget.GLUtils.SUtils;
import com.solsatra.microwidget.R;
import com.solsatra.microwidget.installer.GameInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs GameInstaller against a StubServer that qaTestingConfigs.txt names, in the SDFolder folder,
 * idling the main looper itself every 20 ms for at most 30 seconds rather than leaving that to
 * Android. Each changed screen prints as its visible texts and buttons, a screen showing [Yes]
 * gets the chosen answer, and new dialogs print too. Afterwards it lists the started intents, the
 * result code and the server's requests.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerStart
{
	@Test
	public void start() throws Exception
	{
		String release = System.getProperty("release", "none");
		String button = System.getProperty("button", "no");
		File dataFolder = Files.createTempDirectory("installer-data").toFile();
		StubServer server = new StubServer(Files.createTempDirectory("installer-files").toFile());
		if (!release.equals("none"))
			server.addRelease("IGP_CODE", release, "game.apk");
		SUtils.WriteFile(dataFolder + "/qaTestingConfigs.txt", "XPLAYER_SERVER=" + server.baseUrl() + "\n");
		RuntimeEnvironment.getApplication().getSharedPreferences(GameInstaller.mPreferencesName, 0).edit().putString("SDFolder", dataFolder.getPath()).commit();
		System.out.println("stand-in server " + server.baseUrl() + ", release offered: " + release + ", button on the update screen: " + button);

		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).setup().get();
		String lastScreen = "";
		AlertDialog lastDialog = null;
		long end = System.currentTimeMillis() + 30000;
		for (boolean finished = false; !finished && (System.currentTimeMillis() < end); )
		{
			finished = installer.isFinishing();
			shadowOf(Looper.getMainLooper()).idle();
			String screen = describe(installer.findViewById(android.R.id.content));
			if (!screen.equals(lastScreen))
			{
				System.out.println("screen:" + screen);
				lastScreen = screen;
				if (installer.findViewById(R.id.data_downloader_yes) != null && screen.contains("[Yes]"))
				{
					System.out.println("user presses: " + button);
					if (button.equals("back"))
						installer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
					else
						installer.findViewById(button.equals("yes") ? R.id.data_downloader_yes : R.id.data_downloader_no).performClick();
				}
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if ((dialog != null) && (dialog != lastDialog) && dialog.isShowing())
			{
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
				lastDialog = dialog;
			}
			Thread.sleep(20);
		}
		for (Intent intent; (intent = shadowOf(installer).getNextStartedActivity()) != null; )
			System.out.println("intent started: " + intent.getAction() + " " + intent.getDataString());
		System.out.println("result code: " + shadowOf(installer).getResultCode() + (shadowOf(installer).getResultCode() == 1 ? " (the game may start)" : " (the game may not start)"));
		Thread.sleep(1000);
		for (String request : server.requests)
			System.out.println("stand-in got: " + request);
		server.stop();
	}

	/** The texts and the visible buttons of a screen, in layout order. */
	private static String describe(View view)
	{
		if ((view == null) || (view.getVisibility() != View.VISIBLE))
			return "";
		if (view instanceof Button)
			return " [" + ((Button) view).getText() + "]";
		if (view instanceof TextView)
			return ((TextView) view).getText().length() == 0 ? "" : " \"" + ((TextView) view).getText() + "\"";
		String text = "";
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += describe(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}
}
