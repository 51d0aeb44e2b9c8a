/*
 * Each run swaps in a new content view and rebuilds it from layoutType. The switch turns the type
 * into one string resource and a mask of button bits, and the three buttons are then shown or
 * removed according to that mask. The context is used only to read the OK label; every view is
 * looked up on the activity.
 */
package com.solsatra.microwidget.installer;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsatra.microwidget.R;

/**
 * Puts up a screen of the installer: records its layout type and layout on the activity, sets the
 * layout, fills in the text of that type and shows the buttons that onDialogButton and onKeyUp
 * expect for it, each wired to the activity's clickListener. A type with the yes button alone
 * labels it OK.
 */
final class ShowLayoutRunnable implements Runnable
{
	/**
	 * Distinct powers of two, so a mask such as YES | NO | CANCEL is 7 and each & test picks out
	 * one button.
	 */
	private static final int YES = 1;
	private static final int NO = 2;
	private static final int CANCEL = 4;

	private GameInstaller installer;
	private int layoutId;
	private int layoutType;
	private Context context;

	ShowLayoutRunnable(GameInstaller installer, int layoutId, int layoutType, Context context)
	{
		this.installer = installer;
		this.layoutId = layoutId;
		this.layoutType = layoutType;
		this.context = context;
	}

	@Override
	public final void run()
	{
		// Both fields are written before the layout is set, so the activity's record of the
		// current screen changes together with its views.
		installer.dialogType = layoutType;
		installer.dialogRequest = layoutId;
		// Every findViewById below searches only this new layout; a view it lacks gives null and
		// is skipped.
		installer.setContentView(layoutId);

		int text = 0;
		int buttons = 0;
		// Example: LAYOUT_CONFIRM_WAITING_FOR_WIFI gives 1 | 2 | 4 = 7, so yes, no and cancel all
		// show; LAYOUT_VERIFYING_FILES leaves buttons at 0 and none shows.
		switch (layoutType)
		{
		case GameInstaller.LAYOUT_CHECKING_REQUIRED_FILES:
			text = R.string.CHECKING_REQUIRED_FILES;
			break;
		case GameInstaller.LAYOUT_CONFIRM_3G:
			text = R.string.CONFIRM_3G;
			buttons = YES | NO;
			break;
		case GameInstaller.LAYOUT_CONFIRM_UPDATE:
			text = R.string.CONFIRM_UPDATE;
			buttons = YES | NO;
			break;
		case GameInstaller.LAYOUT_CONFIRM_WAITING_FOR_WIFI:
			text = R.string.CONFIRM_WAITING_FOR_WIFI;
			buttons = YES | NO | CANCEL;
			break;
		case GameInstaller.LAYOUT_DOWNLOAD_ANYTIME:
			text = R.string.DOWNLOAD_ANYTIME;
			buttons = YES;
			break;
		case GameInstaller.LAYOUT_DOWNLOAD_FILES:
			text = R.string.DOWNLOAD_FILES;
			buttons = CANCEL;
			break;
		case GameInstaller.LAYOUT_DOWNLOAD_FILES_CANCEL_QUESTION:
			text = R.string.DOWNLOAD_FILES_CANCEL_QUESTION;
			buttons = YES | NO;
			break;
		case GameInstaller.LAYOUT_DOWNLOAD_FILES_ERROR:
			text = R.string.DOWNLOAD_FILES_ERROR;
			buttons = YES | NO;
			break;
		case GameInstaller.LAYOUT_DOWNLOAD_FILES_NO_WIFI_QUESTION:
			// the no button is shown by state 5 for the modes that allow mobile data
			text = R.string.DOWNLOAD_FILES_NO_WIFI_QUESTION;
			buttons = YES;
			break;
		case GameInstaller.LAYOUT_DOWNLOAD_FILES_QUESTION:
			text = R.string.DOWNLOAD_FILES_QUESTION;
			buttons = YES | NO;
			break;
		case GameInstaller.LAYOUT_LICENSE_INFO:
			text = R.string.LICENSE_INFO;
			buttons = YES;
			break;
		case GameInstaller.LAYOUT_NO_DATA_CONNECTION_FOUND:
			text = R.string.NO_DATA_CONNECTION_FOUND;
			buttons = YES | NO;
			break;
		case GameInstaller.LAYOUT_RETRY_UPDATE_VERSION:
			text = R.string.RETRY_UPDATE_VERSION;
			buttons = YES | NO;
			break;
		case GameInstaller.LAYOUT_SD_SPACE_INFO:
			text = R.string.SD_SPACE_INFO;
			buttons = YES;
			break;
		case GameInstaller.LAYOUT_SEARCHING_FOR_NEW_VERSION:
			text = R.string.SEARCHING_FOR_NEW_VERSION;
			break;
		case GameInstaller.LAYOUT_SEARCHING_FOR_WIFI:
			text = R.string.SEARCHING_FOR_WIFI;
			buttons = CANCEL;
			break;
		case GameInstaller.LAYOUT_SUCCESS_DOWNLOADED:
			text = R.string.SUCCESS_DOWNLOADED;
			buttons = YES;
			break;
		case GameInstaller.LAYOUT_VERIFYING_FILES:
			text = R.string.VERIFYING_FILES;
			break;
		case GameInstaller.LAYOUT_WAITING_FOR_WIFI:
			text = R.string.WAITING_FOR_WIFI;
			buttons = YES | NO;
			break;
		case GameInstaller.LAYOUT_UNZIP_FILES:
			text = R.string.UNZIP_FILES;
			buttons = CANCEL;
			break;
		case GameInstaller.LAYOUT_UNZIP_FILES_CANCEL_QUESTION:
			text = R.string.UNZIP_FILES_CANCEL_QUESTION;
			buttons = YES | NO;
			break;
		// An unlisted type keeps text 0 and buttons 0: the layout keeps its own text and all three
		// buttons are removed.
		default:
			break;
		}

		TextView textView = (TextView) installer.findViewById(R.id.data_downloader_text);
		// With text 0 the layout's own text stays; otherwise requiredSpaceMb is passed as a
		// decimal string, 120 giving "120".
		if ((textView != null) && (text != 0))
			textView.setText(installer.getStringReplaced(text, null, "" + installer.requiredSpaceMb));
		showButton(R.id.data_downloader_yes, (buttons & YES) != 0);
		showButton(R.id.data_downloader_no, (buttons & NO) != 0);
		showButton(R.id.data_downloader_cancel, (buttons & CANCEL) != 0);
		// Only the exact mask 1 relabels; YES | NO is 3 and keeps the layout's label. No null
		// check here, so a layout shown with a yes-only type must contain data_downloader_yes.
		if (buttons == YES)
			((Button) installer.findViewById(R.id.data_downloader_yes)).setText(context.getString(R.string.OK));
	}

	/**
	 * The listener is attached even to hidden buttons, so one later shown by
	 * LayoutVisibilityRunnable already answers clicks.
	 */
	private void showButton(int buttonId, boolean visible)
	{
		View button = installer.findViewById(buttonId);
		if (button != null)
		{
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
			button.setOnClickListener(installer.clickListener);
		}
	}
}
