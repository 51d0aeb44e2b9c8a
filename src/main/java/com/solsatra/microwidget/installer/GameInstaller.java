/*
 * Runs the installer activity that decides whether the game may start: it checks for an app
 * update, checks or downloads the data archives, unpacks them, and then finishes with result 1 or
 * 2. onStart starts a worker thread (run) that calls runStateMachine in a loop until layoutState
 * reaches 21 or the game is marked started. changeLayoutState switches the state code and posts
 * the matching screen, and onDialogButton turns button and back-key presses on that screen into
 * new states. Download work is split into downloadStep sub-steps in processDownloadStep, which
 * polls every DownloadComponent each tick. The worker thread and the UI callbacks share state
 * through plain fields such as layoutState, downloadStep, slotFlags, networkMode and the pause
 * flags, and onCreate must set up the system services before the worker's first tick needs them.
 */
package com.solsatra.microwidget.installer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.solsatra.microwidget.R;
import com.solsatra.microwidget.GLUtils.Device;
import com.solsatra.microwidget.GLUtils.SUtils;
import com.solsatra.microwidget.GLUtils.XPlayer;
import com.solsatra.microwidget.PushNotification.C2DMAndroidUtils;
import com.solsatra.microwidget.installer.utils.CRC;
import com.solsatra.microwidget.installer.utils.DownloadComponent;
import com.solsatra.microwidget.installer.utils.DownloadConstants;
import com.solsatra.microwidget.installer.utils.DownloadInfo;
import com.solsatra.microwidget.installer.utils.Downloader;
import com.solsatra.microwidget.installer.utils.GPUInstallerGLSurfaceView;
import com.solsatra.microwidget.installer.utils.HttpClient;
import com.solsatra.microwidget.installer.utils.LimitedInputStream;
import com.solsatra.microwidget.installer.utils.PackInfoReader;
import com.solsatra.microwidget.installer.utils.PackManager;
import com.solsatra.microwidget.installer.utils.Tracker;
import com.solsatra.microwidget.installer.utils.Tracking;
import com.solsatra.microwidget.installer.utils.ZipStatsInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameInstaller extends Activity implements DownloadConstants, Runnable
{
  /**
   * Layout types passed as the second argument of showLayout. onDialogButton, handleDialogCancel,
   * onKeyUp and ShowLayoutRunnable switch on them.
   */
  public static final int LAYOUT_BLACK = 24;
  public static final int LAYOUT_CHECKING_REQUIRED_FILES = 0;
  public static final int LAYOUT_CONFIRM_3G = 1;
  public static final int LAYOUT_CONFIRM_UPDATE = 2;
  public static final int LAYOUT_CONFIRM_WAITING_FOR_WIFI = 3;
  public static final int LAYOUT_DOWNLOAD_ANYTIME = 4;
  public static final int LAYOUT_DOWNLOAD_FILES = 5;
  public static final int LAYOUT_DOWNLOAD_FILES_CANCEL_QUESTION = 7;
  public static final int LAYOUT_DOWNLOAD_FILES_ERROR = 8;
  public static final int LAYOUT_DOWNLOAD_FILES_NO_WIFI_QUESTION = 9;
  public static final int LAYOUT_DOWNLOAD_FILES_QUESTION = 10;
  public static final int LAYOUT_LICENSE_INFO = 13;
  public static final int LAYOUT_LOGO = 14;
  public static final int LAYOUT_NO_DATA_CONNECTION_FOUND = 16;
  public static final int LAYOUT_RETRY_UPDATE_VERSION = 17;
  public static final int LAYOUT_SD_SPACE_INFO = 18;
  public static final int LAYOUT_SEARCHING_FOR_NEW_VERSION = 19;
  public static final int LAYOUT_SEARCHING_FOR_WIFI = 20;
  public static final int LAYOUT_SUCCESS_DOWNLOADED = 21;
  public static final int LAYOUT_UNZIP_FILES = 27;
  public static final int LAYOUT_UNZIP_FILES_CANCEL_QUESTION = 28;
  public static final int LAYOUT_VERIFYING_FILES = 22;
  public static final int LAYOUT_WAITING_FOR_WIFI = 23;
  public static final String UPDATE_HEP_URL = "https://update.example/partners/android/update_check_hep.php";
  /**
   * Set in onCreate. resolveWifiMode reads the phone type and SIM state from it, so state 3 must
   * not be entered before onCreate has run.
   */
  public static TelephonyManager mDeviceInfo;
  private static AlertDialog m_Dialog;
  /**
   * Byte total reported by all components. processDownloadStep recomputes it on every polling
   * tick, and downloadedKb is derived from it by a shift of 10 bits.
   */
  public static int m_iDownloadedSize;
  public static long m_iRealRequiredSize;
  public static Downloader m_pDownloader;
  /**
   * Ends the worker loop when true. It is set by startGame and after a successful run, and
   * onDestroy reports failure while it is still false.
   */
  public static boolean sbStarted = false;
  /**
   * True while the window has no focus. run waits for it to clear before finishing, so the game is
   * not started behind another window.
   */
  public static boolean s_isPauseGame = false;
  /**
   * Set at the end of onCreate and cleared in onDestroy. startGame calls through it, so startGame
   * is only valid while the activity exists.
   */
  public static GameInstaller m_sInstance = null;
  public static String mPreferencesName = "pss.PssPrefs";
  /**
   * Selects the branch taken in runUpdateStateMachine. When true, an app-update check runs through
   * XPlayer and the update endpoint. When false, each component's stored data version is compared
   * instead.
   */
  private static boolean sUpdateAPK = true;
  public static String m_portalCode = "";
  static String INSTALLER_ADS_URL = "http://ads.example/redir/androidwebnews.php?lg=#LANG#&from=#GAME#&udid=#ID#&version=100";
  /**
   * DATA_PATH is sd_folder plus a slash. Every place in this class that assigns sd_folder also
   * rebuilds DATA_PATH, and the data file paths are built from DATA_PATH.
   */
  public static String sd_folder = "/sdcard/solsatra/games/GloftPSSS";
  public static String DATA_PATH = sd_folder + "/";
  public static String LIBS_PATH = "/data/data/com.solsatra.microwidget/libs/";
  public static boolean s_files_changed = false;
  /**
   * Folder for components whose file name starts with main or patch. All other components are kept
   * under sd_folder or DATA_PATH.
   */
  public static String marketPath = Environment.getExternalStorageDirectory() + "/Android/obb/com.solsatra.microwidget";
  static long slLastIndex = 0L;
  /**
   * Written by ReachabilityThread. isServerReachable waits up to 2000 ms for it to stop being
   * null.
   */
  public static Boolean isReached = null;
  /**
   * Set by onPause and cleared by onResume. The worker loop and the progress code use it to choose
   * between updating the screen and updating the notification bar.
   */
  public static boolean bIsPaused = false;
  private static long lastTapTime = 0L;
  /**
   * Tap counter, time of the last counted tap, and the A/B/C flags that together track the hidden
   * corner-tap sequence in onTouchEvent.
   */
  private static int leftTapCount = 0;
  private static int rightTapCount = 0;
  private static int TAP_COUNT_MAX = 3;
  /**
   * Size in pixels of the corner hot spots. It is computed on the first touch and then reused.
   */
  private static int m_cornerSize = 0;
  /**
   * Longest gap in milliseconds allowed between taps of one gesture.
   */
  private static int m_delayTime = 1500;
  private static int m_cornerExtra = 20;
  private static Object m_errorLock = new Object();
  /**
   * Error codes of the current attempt, guarded by m_errorLock. clearErrorHistory moves them
   * to m_prevErrorMessage, and that previous list is what the debug dialog shows.
   */
  private static String m_errorMessage = "";
  private static String m_prevErrorMessage = "";
  private static boolean statePressA = false;
  private static boolean statePressB = false;
  private static boolean statePressC = false;
  /**
   * Filled by prepareComponents for the debug dialog. A value of -1 means not yet computed and is
   * shown as blank.
   */
  private static long pack_biggestFile = -1L;
  private static int pack_NoFiles = -1;

  private NotificationManager notificationManager;
  private DecimalFormat decimalFormat;
  /**
   * Sub-step within the current state. changeLayoutState sets it to -1 unless it is 5, and the
   * next runStateMachine tick turns -1 into 0 (or 6), so each state starts fresh. The value 5
   * marks a download held behind the cancel question, and it survives state changes.
   */
  private int downloadStep;
  /**
   * Sub-step put back when the cancel question is answered no.
   */
  private int savedDownloadStep;
  private String sessionTag;
  private AssetManager assetManager;
  private HttpClient httpClient;
  private String deviceSignature;
  private Device device;
  private XPlayer player;
  private PackInfoReader packInfoReader;
  private PackManager packManager;
  /**
   * Pairs of path and free MB measured by chooseSdFolder. setSdFolderForSpace takes the first pair
   * with enough room. sdFolderSizes keeps only the first path seen for each distinct free-space
   * value.
   */
  private Vector sdFolderCandidates;
  private Vector sdFolderSizes;
  /**
   * State before the latest change. It picks branches such as entering state 12 from states 9 or
   * 10, or going to state 40 only when state 23 follows the logo state 3.
   */
  private int previousLayoutState;
  private int spareLayoutState;
  private WifiManager wifiManager;
  private ConnectivityManager connectivityManager;
  private WifiManager.WifiLock wifiLock;
  private PowerManager.WakeLock wakeLock;
  private DataInputStream inputStream;
  private ArrayList downloadQueue;
  private Notification notification;
  private PendingIntent pendingIntent;
  /**
   * Handler on the main looper, used to post messages from the worker thread.
   */
  private Handler handler;
  /**
   * Current state code. The worker loop stops when it becomes 21.
   */
  public int layoutState;
  /**
   * Dialog built in onCreate. It is shown when an update is accepted while installing apps from
   * unknown sources is turned off.
   */
  private boolean unknownSourcesAllowed;
  private AlertDialog unknownSourcesDialog;
  private AlertDialog.Builder unknownSourcesBuilder;
  private int componentVersion = -1;
  private boolean isGenericBuild = true;
  /**
   * When a test data link is found, every component is invalidated and stored as version 1 and not
   * generic, which forces the data to be fetched again.
   */
  private boolean dataLinkOverridden = false;
  final String connectivityTestUrl;
  private final String packInfoPath;
  private boolean reservedFlagO;
  int reservedCounterP;
  private final boolean reservedFlagQ;
  private final boolean reservedFlagR;
  private final boolean reservedFlagS;
  private boolean testMode;
  private int reservedIntX;
  private final int reservedIntY;
  private final int reservedIntZ;
  private final int reservedIntA;
  /**
   * Result of resolveWifiMode. 1 allows Wi-Fi only, and isMobileConnected then returns false. 0
   * allows mobile data. 2 is the third server mode. It also picks the digit shown by
   * buildConfigString.
   */
  int networkType;
  /**
   * Set when the system Wi-Fi settings screen is opened. onResume and state 6 use it to move to
   * state 12 once Wi-Fi is connected after the user returns.
   */
  private boolean wifiSettingsOpened;
  private final int bufferSize;
  private final int notificationId;
  private final String gameClassName;
  private String downloadUrl;
  /**
   * DownloadComponent list. Size sums, readiness checks and the download polling all iterate it in
   * order.
   */
  ArrayList components;
  private Vector reservedVector;
  private Vector fileEntries;
  private Vector packFileEntries;
  private long sizeBytes;
  long freeSpaceMb;
  long requiredSpaceMb;
  private boolean checkingFiles;
  /**
   * Progress is baseDownloadedBytes plus downloadedKb, out of totalDownloadBytes. hasEnoughSpace
   * sets the total to the uncompressed size of all archive entries.
   */
  long totalDownloadBytes;
  long baseDownloadedBytes;
  long entryCount;
  private int statusNone;
  private int statusUnknown;
  private int statusError;
  private int statusCancelled;
  private int statusTimeout;
  private int statusAborted;
  /**
   * 0 means no error. openHttpStream sets -2 when the stream is null or the file is not found, and
   * -1 for other failures. run finishes with success only when this is 0.
   */
  private int downloadError;
  private boolean started;
  private final int shortTimeoutMs;
  private final int longTimeoutMs;
  /**
   * Start time of the logo state. State 3 moves on after 3000 ms.
   */
  private long launchTime;
  private long lastFocusTime;
  /**
   * Set when the unzip cancel is confirmed. The extraction loops stop reading further entries, and
   * state 41 then does not move on to 21.
   */
  private boolean cancelled;
  private int codeIdle;
  private int codeStart;
  private int codeChecking;
  private int codeFetching;
  private int codeDownloadPrompt;
  private int codeDownloadStart;
  private int codeConfirm;
  private int codeCancelPrompt;
  private int codeError;
  private int codeNoWifi;
  private int codeSelect;
  private int codeCancelled;
  private int codeDownloading;
  private int codeSuccess;
  private int codeFailed;
  private int codeFinishing;
  private int codeWaitWifi;
  private int codeDone;
  private int codeWaitResume;
  private int codeMain;
  private int codeVersionCheck;
  private int codeNoUpdate;
  private int codeUnzip;
  private int codeUnzipCancel;
  private int codeUpToDate;
  private int codeInstallFinish;
  private int codeCrcCheck;
  private int codeExtra;
  private int codeExtraTwo;
  private int codeVerify;
  private int codeExtract;
  private int codeUnset;
  private int codeZero;
  private int codeOne;
  private int codeTwo;
  private int codeThree;
  private int codeFour;
  private int codeFive;
  private int codeSix;
  private int codeSeven;
  private int codeEight;
  private int codeNine;
  private int codeTen;
  private int pendingCount;
  private int connStage0;
  private int connStage1;
  private int connStage2;
  private int connStage3;
  private int connState0;
  private int connState1;
  private int connState2;
  private int connState3;
  private int connState4;
  /**
   * Four flags that isSlotSet compares against 1. Slot 0 holds hasSDCard's result, which is 1 when
   * storage is not mounted. Slot 1 holds checkSpaceStatus's result, which is 1 when free space
   * does not exceed the requirement. The checks that read slots 2 and 3 reset them to 0 together
   * with slot 0.
   */
  private int[] slotFlags;
  /**
   * -1 means not chosen yet, 0 means downloading over mobile data, 1 means over Wi-Fi. Leaving
   * this mode during a download aborts it, and the wake and Wi-Fi locks are only taken when the
   * value is not 0.
   */
  int networkMode;
  /**
   * Records that the installer itself turned Wi-Fi on (Disable) or off (Enable), so run can
   * restore the earlier state before the game starts.
   */
  private boolean wifiNeedsDisable;
  private boolean wifiNeedsEnable;
  private FileOutputStream outputStream;
  private int spareCounter;
  private int downloadCounter;
  private DownloadInfo currentPackFile;
  private int spareIndex;
  private boolean loopBusy;
  /**
   * True once the update check has run. While it is false and launch is allowed, entering state 21
   * is redirected to state 23.
   */
  private boolean installChecked;
  private boolean gameLaunchAllowed;
  private int spareStep;
  /**
   * Current step of tickWifiConnect and the count of one-second waits it has made, which it
   * compares against wifiWaitLimit (30).
   */
  private int wifiStep;
  private int wifiWaitCount;
  private int wifiWaitLimit;
  private boolean downloadTracked;
  private boolean spareFlag;
  private boolean spareFlagEnabled;
  /**
   * Progress in KB for the current phase. It is reset when a download or an extraction begins.
   */
  public int downloadedKb;
  private NetworkInfo activeNetwork;
  /**
   * Set once an update request is under way. While it is false, runUpdateStateMachine ends every
   * tick by moving to state 21.
   */
  private boolean versionCheckPending;
  boolean airplaneModeOn;
  private final int connTypeNone;
  private final int connTypeWifi;
  private final int connTypeMobile;
  private final int connTypeOther;
  /**
   * Decides how completion or failure is reported: a notification when the window has no focus, or
   * bringing the activity to the front when it has.
   */
  private boolean windowFocused;
  private BroadcastReceiver airplaneReceiver;
  private BroadcastReceiver wifiReceiver;
  /**
   * True while waiting for Wi-Fi with WifiStateReceiver registered. It is cleared when the user
   * gives up on the waiting screen.
   */
  private boolean wifiWatchActive;
  private boolean pendingPause;
  public boolean reconnectFlag;
  private int spareValue;
  /**
   * Layout type and layout resource of the last screen shown. onResume shows them again, and
   * button and back-key handling switch on dialogType.
   */
  int dialogType;
  int dialogRequest;
  int spareDialogValue;
  public View.OnClickListener clickListener;
  private long lastNotifyTime;
  /**
   * Progress notifications are sent at most once per notifyIntervalMs, which is 1000 ms, measured
   * from lastNotifyTime.
   */
  private long notifyIntervalMs;
  private int spareCount;
  /**
   * Index into fileEntries of the file being fetched. Confirming a cancel deletes the partial copy
   * of that file.
   */
  private int currentFileIndex;

  /**
   * Gives every field its start value; run resets several of them again when the worker starts.
   * The last step hands this activity to SUtils, whose preference and file helpers the rest of the
   * class uses from onCreate onward.
   */
  public GameInstaller() {
    this.connectivityTestUrl = "http://www.google.com";
    this.packInfoPath = "/data/data/com.solsatra.microwidget/pack.info";
    this.reservedFlagO = false;
    this.reservedCounterP = 0;
    this.reservedFlagQ = false;
    this.reservedFlagR = false;
    this.reservedFlagS = true;
    this.testMode = false;
    this.reservedIntX = 1;
    this.reservedIntY = 0;
    this.reservedIntZ = 1;
    this.reservedIntA = 2;
    this.networkType = 0;
    this.wifiSettingsOpened = false;
    this.bufferSize = 32768;
    this.notificationId = 7176;
    this.gameClassName = "com.solsatra.microwidget.pss.Pss";
    this.downloadUrl = "";
    this.components = new ArrayList();
    this.reservedVector = null;
    this.fileEntries = new Vector();
    this.packFileEntries = new Vector();
    this.sizeBytes = 0L;
    this.freeSpaceMb = 0L;
    this.requiredSpaceMb = 0L;
    this.checkingFiles = false;
    this.totalDownloadBytes = 0L;
    this.baseDownloadedBytes = 0L;
    this.entryCount = 0L;
    this.statusNone = 0;
    this.statusUnknown = -1;
    this.statusError = -2;
    this.statusCancelled = -3;
    this.statusTimeout = -4;
    this.statusAborted = -5;
    this.downloadError = 0;
    this.started = false;
    this.shortTimeoutMs = 3000;
    this.longTimeoutMs = 30000;
    this.launchTime = 0L;
    this.lastFocusTime = 0L;
    this.cancelled = false;
    this.codeIdle = 0;
    this.codeStart = 1;
    this.codeChecking = 2;
    this.codeFetching = 3;
    this.codeDownloadPrompt = 4;
    this.codeDownloadStart = 5;
    this.codeConfirm = 6;
    this.codeCancelPrompt = 7;
    this.codeError = 8;
    this.codeNoWifi = 9;
    this.codeSelect = 10;
    this.codeCancelled = 11;
    this.codeDownloading = 12;
    this.codeSuccess = 13;
    this.codeFailed = 14;
    this.codeFinishing = 19;
    this.codeWaitWifi = 20;
    this.codeDone = 21;
    this.codeWaitResume = 23;
    this.codeMain = 24;
    this.codeVersionCheck = 25;
    this.codeNoUpdate = 26;
    this.codeUnzip = 27;
    this.codeUnzipCancel = 28;
    this.codeUpToDate = 29;
    this.codeInstallFinish = 30;
    this.codeCrcCheck = 31;
    this.codeExtra = 32;
    this.codeExtraTwo = 33;
    this.codeVerify = 40;
    this.codeExtract = 41;
    this.codeUnset = -1;
    this.codeZero = 0;
    this.codeOne = 1;
    this.codeTwo = 2;
    this.codeThree = 3;
    this.codeFour = 4;
    this.codeFive = 5;
    this.codeSix = 6;
    this.codeSeven = 7;
    this.codeEight = 8;
    this.codeNine = 9;
    this.codeTen = 10;
    this.pendingCount = 0;
    this.connStage0 = 0;
    this.connStage1 = 1;
    this.connStage2 = 2;
    this.connStage3 = 3;
    this.connState0 = 0;
    this.connState1 = 1;
    this.connState2 = 2;
    this.connState3 = 3;
    this.connState4 = 4;
    this.slotFlags = new int[] { 0, 0, 0, 0 };
    this.networkMode = -1;
    this.wifiNeedsDisable = false;
    this.wifiNeedsEnable = false;
    this.outputStream = null;
    this.spareCounter = 0;
    this.downloadCounter = 0;
    this.currentPackFile = null;
    this.spareIndex = 0;
    this.loopBusy = false;
    this.installChecked = false;
    this.gameLaunchAllowed = true;
    this.spareStep = 0;
    this.wifiStep = 0;
    this.wifiWaitCount = 0;
    this.wifiWaitLimit = 30;
    this.downloadTracked = false;
    this.spareFlag = false;
    this.spareFlagEnabled = true;
    this.downloadedKb = 0;
    this.activeNetwork = null;
    this.versionCheckPending = false;
    this.airplaneModeOn = false;
    this.connTypeNone = 0;
    this.connTypeWifi = 1;
    this.connTypeMobile = 2;
    this.connTypeOther = 3;
    this.windowFocused = false;
    this.airplaneReceiver = null;
    this.wifiReceiver = null;
    this.wifiWatchActive = false;
    this.pendingPause = false;
    this.reconnectFlag = true;
    this.spareValue = 0;
    this.dialogType = -1;
    this.dialogRequest = 0;
    this.spareDialogValue = 0;
    this.clickListener = new ButtonClickListener(this);
    this.lastNotifyTime = 0L;
    this.notifyIntervalMs = 1000L;
    this.spareCount = 0;
    this.currentFileIndex = 0;
    SUtils.setContext(this);
  }

  /**
   * Measures the free MB on the volume that holds the chosen SD folder and compares it with the
   * sum of every component's required space. A stored folder containing the package name is cut
   * back to the part before it, so an app folder under Android/data is measured at its parent. A
   * missing folder is created so StatFs has a path. Any failure leaves free space at 0. Example:
   * 300 MB free against components needing 120 and 200 MB gives 300 <= 320, so the result is 1.
   */
  private int checkSpaceStatus()
  {
    this.requiredSpaceMb = 0L;
    try {
      String customFolder = SUtils.getPreferenceString("SDFolder", "", mPreferencesName);
      File sdDir;
      if (customFolder.contains("com.solsatra.microwidget"))
      {
        sdDir = new File(customFolder.substring(0, customFolder.indexOf("com.solsatra.microwidget")));
      }
      else if (customFolder == "/sdcard/solsatra/games/GloftPSSS")
      {
        sdDir = new File("/sdcard/");
      }
      else
      {
        sdDir = new File(customFolder);
      }
      if (!sdDir.exists()) {
        sdDir.mkdirs();
      }
      StatFs stat = new StatFs(sdDir.getAbsolutePath());
      this.freeSpaceMb = (int)((long)stat.getBlockSize() * stat.getAvailableBlocks() / 1048576L);
      // When nothing is free, slot 0 is refreshed from the mount state unless it is already set.
      if ((this.freeSpaceMb == 0L) && (!isSlotSet(0)))
        this.slotFlags[0] = hasSDCard();
    }
    catch (Exception ex) {
      this.freeSpaceMb = 0L;
    }

    for (int compIndex = 0; compIndex < this.components.size(); compIndex++) {
      DownloadComponent component = (DownloadComponent)this.components.get(compIndex);
      this.requiredSpaceMb += component.getRequiredSpace();
    }

    // 1 means there is not enough free space
    return this.freeSpaceMb <= this.requiredSpaceMb ? 1 : 0;
  }

  /**
   * Result code 1 reports success to the caller and finishWithFailure below reports 2. Both notify
   * C2DMAndroidUtils before the activity finishes.
   */
  private void finishWithSuccess()
  {
    C2DMAndroidUtils.InstallerOnFinish();
    setResult(1);
    finish();
  }

  private void finishWithFailure()
  {
    C2DMAndroidUtils.InstallerOnFinish();
    setResult(2);
    finish();
  }

  /**
   * Builds the configuration line for the debug dialogs: five fixed digits, then one digit for
   * networkType (0 gives 1, 1 gives 0, 2 gives 2, any other value gives x), then the portal and
   * product suffixes. Example: networkType 2 gives 100002 followed by the suffixes.
   */
  private String buildConfigString()
  {
    String result = "";
    result = result + "1";
    result = result + "0";
    result = result + "0";
    result = result + "0";
    result = result + "0";
    switch (this.networkType) {
    case 0:
      result = result + "1";
      break;
    case 1:
      result = result + "0";
      break;
    case 2:
      result = result + "2";
      break;
    default:
      result = result + "x";
    }

    result = result + "-google_market";

    result = result + "-PRODUCT_ID";
    return result;
  }

  /**
   * Marks that the installer is waiting for Wi-Fi and registers WifiStateReceiver for Wi-Fi
   * state-change broadcasts. The receiver is created and registered only once, and reconnectFlag
   * is reset only on that first registration.
   */
  private void registerWifiReceiver()
  {
    this.wifiWatchActive = true;
    if (this.wifiReceiver == null) {
      this.reconnectFlag = true;
      this.wifiReceiver = new WifiStateReceiver(this);
      IntentFilter wifiFilter = new IntentFilter();
      wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      registerReceiver(this.wifiReceiver, wifiFilter);
    }
  }

  /**
   * Pairs with registerWifiReceiver. Because the field is nulled, a repeated call does nothing.
   */
  private void unregisterWifiReceiver()
  {
    if (this.wifiReceiver != null) {
      unregisterReceiver(this.wifiReceiver);
      this.wifiReceiver = null;
    }
  }

  /**
   * Maps cancelling the current screen to the button that dismisses it, using the same table as
   * the back key in onKeyUp. For type 9, no is pressed only on Wi-Fi-only builds, because no on
   * that screen otherwise switches the download to mobile data.
   */
  private void handleDialogCancel()
  {
    switch (this.dialogType) {
    case LAYOUT_CONFIRM_3G:
      onDialogButton(R.id.data_downloader_no);
      break;
    case LAYOUT_CONFIRM_UPDATE:
      onDialogButton(R.id.data_downloader_no);
      break;
    case LAYOUT_CONFIRM_WAITING_FOR_WIFI:
      onDialogButton(R.id.data_downloader_cancel);
      break;
    case LAYOUT_DOWNLOAD_ANYTIME:
      onDialogButton(R.id.data_downloader_yes);
      break;
    case LAYOUT_DOWNLOAD_FILES:
      onDialogButton(R.id.data_downloader_cancel);
      break;
    case LAYOUT_DOWNLOAD_FILES_CANCEL_QUESTION:
      onDialogButton(R.id.data_downloader_no);
      break;
    case LAYOUT_DOWNLOAD_FILES_ERROR:
      onDialogButton(R.id.data_downloader_no);
      break;
    case LAYOUT_DOWNLOAD_FILES_NO_WIFI_QUESTION:
      if (this.networkType == 1) {
        onDialogButton(R.id.data_downloader_no);
      }
      break;
    case LAYOUT_DOWNLOAD_FILES_QUESTION:
      onDialogButton(R.id.data_downloader_no);
      break;
    case LAYOUT_LICENSE_INFO:
      onDialogButton(R.id.data_downloader_yes);
      break;
    case LAYOUT_NO_DATA_CONNECTION_FOUND:
      onDialogButton(R.id.data_downloader_no);
      break;
    case LAYOUT_RETRY_UPDATE_VERSION:
      onDialogButton(R.id.data_downloader_no);
      break;
    case LAYOUT_SD_SPACE_INFO:
      onDialogButton(R.id.data_downloader_yes);
      break;
    case LAYOUT_SEARCHING_FOR_WIFI:
      onDialogButton(R.id.data_downloader_cancel);
      break;
    case LAYOUT_SUCCESS_DOWNLOADED:
      onDialogButton(R.id.data_downloader_yes);
      break;
    case LAYOUT_WAITING_FOR_WIFI:
      onDialogButton(R.id.data_downloader_no);
      break;
    case LAYOUT_UNZIP_FILES:
      onDialogButton(R.id.data_downloader_cancel);
      break;
    default:
      break;
    }
  }

  /**
   * Pulls the offered version out of an update-check response. With sUpdateAPK set, only the text
   * before DOWNLOAD_URL is used. The text after VERSION_AVAILABLE is then trimmed by two
   * characters at each end. Example: a part reading ="1.2" followed by a newline becomes 1.2. On
   * any failure the built-in default is returned.
   */
  private static String GetCurrentVersion(String str)
  {
    String version = "3.1.4";
    try
    {
      String[] find = {""};
      if (!sUpdateAPK)
        find = str.split("SERVER_URL");

      if (sUpdateAPK)
        find = str.split("DOWNLOAD_URL");

      version = find[0].split("VERSION_AVAILABLE")[1];
      version = version.substring(2, version.length() - 2);
    }
    catch (Exception e)
    {
    }

    return version;
  }

  /**
   * Maps a layout type to the constant name for log text. Numbers without a name come back as
   * Unknown Layout(n).
   */
  private static String GetLayoutName(int layoutType)
  {
    String str;

    switch (layoutType)
    {
    case LAYOUT_CHECKING_REQUIRED_FILES:
      str = "LAYOUT_CHECKING_REQUIRED_FILES";
      break;
    case LAYOUT_CONFIRM_3G:
      str = "LAYOUT_CONFIRM_3G";
      break;
    case LAYOUT_CONFIRM_UPDATE:
      str = "LAYOUT_CONFIRM_UPDATE";
      break;
    case LAYOUT_CONFIRM_WAITING_FOR_WIFI:
      str = "LAYOUT_CONFIRM_WAITING_FOR_WIFI";
      break;
    case LAYOUT_DOWNLOAD_ANYTIME:
      str = "LAYOUT_DOWNLOAD_ANYTIME";
      break;
    case LAYOUT_DOWNLOAD_FILES:
      str = "LAYOUT_DOWNLOAD_FILES";
      break;
    case LAYOUT_DOWNLOAD_FILES_CANCEL_QUESTION:
      str = "LAYOUT_DOWNLOAD_FILES_CANCEL_QUESTION";
      break;
    case LAYOUT_DOWNLOAD_FILES_ERROR:
      str = "LAYOUT_DOWNLOAD_FILES_ERROR";
      break;
    case LAYOUT_DOWNLOAD_FILES_NO_WIFI_QUESTION:
      str = "LAYOUT_DOWNLOAD_FILES_NO_WIFI_QUESTION";
      break;
    case LAYOUT_DOWNLOAD_FILES_QUESTION:
      str = "LAYOUT_DOWNLOAD_FILES_QUESTION";
      break;
    case LAYOUT_LICENSE_INFO:
      str = "LAYOUT_LICENSE_INFO";
      break;
    case LAYOUT_LOGO:
      str = "LAYOUT_LOGO";
      break;
    case LAYOUT_NO_DATA_CONNECTION_FOUND:
      str = "LAYOUT_NO_DATA_CONNECTION_FOUND";
      break;
    case LAYOUT_RETRY_UPDATE_VERSION:
      str = "LAYOUT_RETRY_UPDATE_VERSION";
      break;
    case LAYOUT_SD_SPACE_INFO:
      str = "LAYOUT_SD_SPACE_INFO";
      break;
    case LAYOUT_SEARCHING_FOR_NEW_VERSION:
      str = "LAYOUT_SEARCHING_FOR_NEW_VERSION";
      break;
    case LAYOUT_SEARCHING_FOR_WIFI:
      str = "LAYOUT_SEARCHING_FOR_WIFI";
      break;
    case LAYOUT_SUCCESS_DOWNLOADED:
      str = "LAYOUT_SUCCESS_DOWNLOADED";
      break;
    case LAYOUT_VERIFYING_FILES:
      str = "LAYOUT_VERIFYING_FILES";
      break;
    case LAYOUT_WAITING_FOR_WIFI:
      str = "LAYOUT_WAITING_FOR_WIFI";
      break;
    case LAYOUT_BLACK:
      str = "LAYOUT_MAIN";
      break;
    case LAYOUT_UNZIP_FILES:
      str = "LAYOUT_UNZIP_FILES";
      break;
    default:
      str = "Unknown Layout(" + layoutType + ")";
      break;
    }
    return str;
  }

  /**
   * Returns the text from the first occurrence of http to the end. When http is missing,
   * substring(-1) throws, and the caller in state 30 catches that.
   */
  private static String GetUrl(String text)
  {
    int index = text.indexOf("http");
    return text.substring(index);
  }

  /**
   * Creates the notification shell that opens this activity when tapped. updateNotification builds
   * the same shell itself when none exists yet.
   */
  private void initNotification() {
    if (this.notificationManager == null) {
      this.notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
    }

    this.pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GameInstaller.class), 0);

    this.notification = new Notification();
    this.notification.icon = R.drawable.icon;
    this.notification.when = System.currentTimeMillis();
    this.notification.contentIntent = this.pendingIntent;
  }

  /**
   * Reads InsTime, which holds epoch seconds followed by a slash. The check is due when at least
   * 86400 seconds (one day) have passed. Example: stored 1000 and now 90000 gives 89000, so it is
   * due and the time is rewritten. A missing file, a file with more than two fields, or a clock
   * that moved backwards only rewrites the time.
   */
  private boolean isUpdateCheckDue()
  {
    boolean dueForUpdate = false;

    if (!new File(DATA_PATH + "InsTime").exists())
    {
      SaveDateLastUpdate(DATA_PATH);
    } else {
      String[] lastUpdate = SUtils.ReadFile(DATA_PATH + "InsTime").split("/");
      long diff = Long.parseLong(lastUpdate[0]);
      long current = System.currentTimeMillis() / 1000L;
      if (lastUpdate.length > 2) {
        SaveDateLastUpdate(DATA_PATH);
      } else if (current - diff >= 86400L) {
        SaveDateLastUpdate(DATA_PATH);
        dueForUpdate = true;
      } else if (current - diff < 0L) {
        SaveDateLastUpdate(DATA_PATH);
      }
    }

    return dueForUpdate;
  }

  /**
   * Initialises every component and collects the total file count and the largest file size for
   * the debug dialog. It is called only after allComponentsChecked returns true.
   */
  private void prepareComponents() {
    this.deviceSignature = Build.MANUFACTURER + Build.MODEL;

    pack_biggestFile = -1L;
    pack_NoFiles = 0;
    for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
      DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
      component.init(this);
      pack_NoFiles += component.getFileCount();
      if (pack_biggestFile < component.getBiggestFileSize()) {
        pack_biggestFile = component.getBiggestFileSize();
      }
    }
  }

  /**
   * Logical AND of isChecked over all components. An empty list yields true.
   */
  private boolean allComponentsChecked() {
    boolean allReady = true;
    for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
      DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
      allReady &= component.isChecked();
    }
    return allReady;
  }

  private boolean isNetworkAvailable() {
    return (isWifiConnected()) || (isMobileConnected());
  }

  /**
   * Writes the current epoch seconds followed by a slash, for example 12345/. Splitting on the
   * slash when reading therefore gives one field, which is what isUpdateCheckDue expects.
   */
  private static boolean SaveDateLastUpdate(String path) {
    String timestamp = String.format("%d/", System.currentTimeMillis() / 1000L);
    SUtils.WriteFile(path + "InsTime", timestamp);
    return true;
  }

  private void setSlot(int slotIndex, int value) {
    this.slotFlags[slotIndex] = value;
  }

  /**
   * Types 13 and 14 post the success or failure message, and type 12 updates a progress bar. Only
   * type 12 is throttled by notifyIntervalMs, so the final messages are never dropped. Any
   * exception is swallowed so that a notification problem never stops the worker.
   */
  private void updateNotification(int notificationType, String text, int maxProgress, int progress)
  {
    try
    {
      // progress updates are throttled, final messages are always shown
      if ((notificationType != 12) || (System.currentTimeMillis() - this.lastNotifyTime > this.notifyIntervalMs))
      {
        if (this.notification == null) {
          if (this.notificationManager == null) {
            this.notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
          }

          this.pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GameInstaller.class), 0);

          this.notification = new Notification();
          this.notification.icon = R.drawable.icon;
          this.notification.when = System.currentTimeMillis();
          this.notification.contentIntent = this.pendingIntent;
        }

        switch (notificationType) {
        case 12:
          this.notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.gi_notification_progress_bar);
          this.notification.contentView.setProgressBar(R.id.notification_progress, maxProgress, progress, false);
          this.notification.contentView.setTextViewText(R.id.txDownloading_notif, text);
          // The ongoing flag keeps the progress entry until it is replaced or cancelled.
          this.notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
          break;
        case 13:
          this.notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.gi_notification_message);
          this.notification.contentView.setTextViewText(R.id.txDownloading_notif, getString(R.string.NOTIFY_MESSAGE_OK));
          this.notification.flags = Notification.FLAG_AUTO_CANCEL;
          postNotificationMessage(getString(R.string.NOTIFY_MESSAGE_OK));
          break;
        case 14:
          this.notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.gi_notification_message);
          this.notification.contentView.setTextViewText(R.id.txDownloading_notif, getString(R.string.NOTIFY_MESSAGE_FAIL));
          this.notification.flags = Notification.FLAG_AUTO_CANCEL;
          postNotificationMessage(getString(R.string.NOTIFY_MESSAGE_FAIL));
          break;
        default:
          break;
        }

        // Only types 12 to 14 set contentView above. Any other type reaches this line without one
        // and ends in the catch.
        this.notification.contentView.setImageViewResource(R.id.ImageView_notif, R.drawable.icon);
        this.notification.contentView.setTextViewText(R.id.title_notif, getString(R.string.app_name));

        this.lastNotifyTime = System.currentTimeMillis();
        // Uses the same id as cancelNotification, so onResume clears whatever the worker posted
        // while the activity was in the background.
        this.notificationManager.notify(this.notificationId, this.notification);
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * The worker thread calls this, so the visibility change is queued on the UI thread through
   * LayoutVisibilityRunnable.
   */
  private void postProgressVisibility(int viewId, boolean setVisible) {
    runOnUiThread(new LayoutVisibilityRunnable(this, viewId, setVisible));
  }

  /**
   * Acts only when no folder has been chosen. It takes the first measured candidate whose free MB
   * is at least the requirement, otherwise the default folder, and saves the choice. Example:
   * candidates (A, 100) and (B, 900) with 500 required picks B.
   */
  private void setSdFolderForSpace(long requiredSpace)
  {
    if (sd_folder.equals("")) {
      for (Iterator iterator = this.sdFolderCandidates.iterator(); iterator.hasNext(); ) {
        Pair candidate = (Pair)iterator.next();

        if (((Long)candidate.second).longValue() >= requiredSpace) {
          sd_folder = (String)candidate.first;
          SUtils.setPreference("SDFolder", sd_folder, mPreferencesName);
          DATA_PATH = sd_folder + "/";
          break;
        }
      }
    }

    if (sd_folder.equals("")) {
      sd_folder = "/sdcard/solsatra/games/GloftPSSS";
      DATA_PATH = sd_folder + "/";
      SUtils.setPreference("SDFolder", sd_folder, mPreferencesName);
    }
  }

  /**
   * Registers a new WifiStateReceiver on the given context without checking for an existing one.
   */
  private void registerWifiReceiverIn(Context ctx) {
    this.wifiReceiver = new WifiStateReceiver(this);
    IntentFilter wifiFilter = new IntentFilter();
    wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    ctx.registerReceiver(this.wifiReceiver, wifiFilter);
  }

  /**
   * Reads a pack made of an int header length, that many bytes of pack info, and then one zip
   * stream per listed file, each of its listed size. The info block is copied to pack.info and
   * parsed, and each file's single zip entry is written below extractPath. Any exception silently
   * abandons the remaining entries.
   */
  private void extractPackFiles(String packPath, String extractPath)
  {
    try {
      String infoPath = extractPath + "/" + "pack.info";
      DataInputStream dis = new DataInputStream(new FileInputStream(packPath));
      PackInfoReader reader = new PackInfoReader(this);

      // the pack starts with the size of its info block
      int infoSize = dis.readInt();
      FileOutputStream fos = new FileOutputStream(infoPath);
      int bytesRead = 0;

      while (bytesRead < infoSize) {
        // Copies at most 32768 bytes at a time. Example: an info block of 70000 bytes is read as
        // 32768, 32768 and 4464.
        int chunk = infoSize - bytesRead;
        if (chunk > this.bufferSize) chunk = this.bufferSize;
        byte[] buffer = new byte[chunk];
        dis.readFully(buffer);
        fos.write(buffer);
        fos.flush();
        bytesRead += chunk;
      }
      fos.close();

      Vector infoEntries = reader.readPackInfo(infoPath);
      int fileCount = infoEntries.size();
      // LimitedInputStream bounds reads to one entry's size, so each ZipStatsInputStream sees only
      // its own file. skipToLimit then moves past any unread bytes so the next entry starts at its
      // own header.
      LimitedInputStream limitedStream = new LimitedInputStream(dis);
      byte[] readBuffer = new byte[this.bufferSize];

      for (int entryIndex = 0; entryIndex < fileCount; entryIndex++)
      {
        if (this.cancelled) {
          break;
        }
        DownloadInfo entry = (DownloadInfo)infoEntries.elementAt(entryIndex);
        limitedStream.setLimit(entry.getTotalSize());

        ZipStatsInputStream zipStream = new ZipStatsInputStream(limitedStream);
        ZipEntry zipEntry = zipStream.getNextEntry();
        // Path text from the info uses backslashes and a leading .\ prefix, which are converted to
        // a relative slash path. Example: .\data\x becomes data/x.
        String entryName = extractPath + "/" + entry.getFilePath().replace(".\\\\", "").replace(".\\", "").replace("\\", "/") + "/" + zipEntry.getName();
        // An entry whose canonical path would fall outside extractPath is not written, but its
        // bytes are still skipped so the stream stays aligned.
        if (!isInsideFolder(extractPath, entryName)) {
          zipStream.closeEntry();
          limitedStream.skipToLimit();
          limitedStream.resetBytesRead();
          continue;
        }

        String dirPath = entryName.endsWith("/") ? entryName : new File(entryName).getParent();

        if ((dirPath != null) && (!new File(dirPath).exists())) {
          new File(dirPath).mkdirs();
        }

        int bytesWritten = 0;
        FileOutputStream extractStream = new FileOutputStream(entryName);
        BufferedOutputStream bufOut = new BufferedOutputStream(extractStream, readBuffer.length);
        int bytesCount;
        while ((bytesCount = zipStream.read(readBuffer, 0, readBuffer.length)) >= 0) {
          bytesWritten += bytesCount;
          bufOut.write(readBuffer, 0, bytesCount);
        }

        // Integer division per file, so a file below 1024 bytes adds nothing to the KB progress.
        this.downloadedKb += bytesWritten / 1024;
        if (!bIsPaused) {
          runOnUiThread(new ProgressUpdateRunnable(this));
        }

        bufOut.flush();
        bufOut.close();
        extractStream.close();
        zipStream.closeEntry();
        limitedStream.skipToLimit();
        limitedStream.resetBytesRead();
      }
    }
    catch (Exception ex)
    {
    }
  }

  private void setDownloadQueue(ArrayList queue) {
    this.downloadQueue = queue;
  }

  /**
   * Opens url through the shared HttpClient and wraps the stream in inputStream. It returns true
   * only when a stream was obtained. Every failure records an error number, closes the streams and
   * returns false. A timeout also raises HttpClient's connection timeout for later attempts.
   */
  private boolean openHttpStream(String url)
  {
    boolean success = false;

    try {
      if (this.httpClient == null) {
        this.httpClient = new HttpClient();
      }
      else {
        // An existing client is closed first, so only one connection is open at a time.
        this.httpClient.close();
      }

      InputStream rawStream = this.httpClient.getInputStream(url);
      if (rawStream == null) {
        this.downloadError = -2;
        addErrorNumber(220);
        return success;
      }

      if (this.inputStream != null) {
        this.inputStream.close();
        this.inputStream = null;
      }

      this.inputStream = new DataInputStream(rawStream);
      return true;
    }
    catch (SocketTimeoutException e) {
      addErrorNumber(221);
      HttpClient.incrementConnectionTimeout();
    }
    catch (FileNotFoundException e) {
      addErrorNumber(222);
      this.downloadError = -2;
    }
    catch (Exception e) {
      addErrorNumber(223);
      this.downloadError = -1;
    }

    closeStreams();
    return success;
  }

  /**
   * Unpacks one archive into destFolder/zipPrefix. Files that already exist are kept and only
   * counted toward progress. The result is true when at least one file was written. Entries that
   * resolve outside the destination are skipped, and any exception ends the whole archive
   * silently.
   */
  private boolean extractZipArchive(String obbFileName, String obbFolder, String zipPrefix, String destFolder, boolean checkCrc)
  {
    boolean extracted = false;
    String fullDestPath = destFolder + "/" + zipPrefix + "/";
    String zipFullPath = obbFolder + "/" + obbFileName;
    ZipFile zipFile = null;

    try {
      zipFile = new ZipFile(zipFullPath);
      Enumeration e = zipFile.entries();

      while ((e.hasMoreElements()) && (!this.cancelled)) {
        ZipEntry entry = (ZipEntry)e.nextElement();
        String destFileName = fullDestPath + entry.getName();
        if (!isInsideFolder(fullDestPath, destFileName)) {
          continue;
        }
        File dbFile = new File(destFileName);
        File parent = new File(dbFile.getParent());
        parent.mkdirs();

        // files already present are only counted for the progress
        if ((dbFile.exists()) && (!dbFile.isDirectory())) {
          this.downloadedKb = (int)(dbFile.length() / 1024L + this.downloadedKb);
          refreshProgress();
          continue;
        }

        // Names ending with a slash are directories. Their folder was already created by mkdirs
        // above.
        if (!destFileName.endsWith("/")) {
          extracted = true;
          InputStream is = zipFile.getInputStream(entry);
          BufferedInputStream bis = new BufferedInputStream(is);
          byte[] tmpBuff = new byte[16384];
          FileOutputStream fos = new FileOutputStream(destFileName);
          BufferedOutputStream bos = new BufferedOutputStream(fos, tmpBuff.length);
          int numBytesRead;
          while (true) {
            numBytesRead = bis.read(tmpBuff, 0, tmpBuff.length);
            // Checked for every block, so a cancel stops copying partway through the current file.
            if ((numBytesRead == -1) || (this.cancelled))
              break;

            bos.write(tmpBuff, 0, numBytesRead);
            this.downloadedKb += numBytesRead / 1024;
            refreshProgress();
          }
          refreshProgress();
          bos.flush();
          bos.close();
          fos.close();
          bis.close();
        }
      }
    } catch (IOException ioe) {
    }
    catch (Exception ex)
    {
    }
    finally {
      // closing the zip file also closes the entry streams left open by an exception
      try {
        if (zipFile != null) zipFile.close();
      } catch (IOException ignored) {
      }
    }
    return extracted;
  }

  /**
   * Checks the extracted files against the main, patch and extra archives, which are the three
   * slots filled in state 41. A file with the wrong size, or a bad CRC when checkCrc is set, is
   * deleted and makes the result false, as does a missing file. An archive that cannot be opened
   * ends the scan, and the result covers only the archives read so far.
   */
  private boolean verifyZipArchives(String[] obbFileNames, String obbFolder, String zipPrefix, String destFolder, boolean checkCrc)
  {
    boolean valid = true;
    String fullDestPath = destFolder + "/" + zipPrefix + "/";

    for (int zipIndex = 0; zipIndex < 3; zipIndex++) {
      // the third slot, any other component, is kept in the data folder
      String zipFullPath = ((zipIndex == 2) ? DATA_PATH : obbFolder) + "/" + obbFileNames[zipIndex];
      try {
        ZipFile zipFile = new ZipFile(zipFullPath);
        Enumeration e = zipFile.entries();

        while (e.hasMoreElements()) {
          ZipEntry entry = (ZipEntry)e.nextElement();
          String destFileName = fullDestPath + entry.getName();
          if (!isInsideFolder(fullDestPath, destFileName)) {
            continue;
          }
          File dbFile = new File(destFileName);
          File parent = new File(dbFile.getParent());
          parent.mkdirs();
          if (!destFileName.endsWith("/")) {
            // Progress here counts files checked, one per entry.
            this.downloadedKb += 1;
            boolean isBad = false;
            if (checkCrc) {
              isBad = !CRC.isValidChecksum(dbFile.getAbsolutePath(), entry.getCrc());
            }
            if (!dbFile.isDirectory()) {
              if (dbFile.exists()) {
                if ((dbFile.length() != entry.getSize()) || (isBad)) {
                  // an entry overridden by the next archive is not an error
                  boolean foundInOtherMain = false;
                  // zipIndex + 1 < 2 holds only for the main archive. So a main entry is excused
                  // only when the patch archive contains the same name.
                  if (zipIndex + 1 < 2) {
                    try {
                      String alternatePath = obbFolder + "/" + obbFileNames[(zipIndex + 1)];
                      ZipFile altZip = new ZipFile(alternatePath);
                      Enumeration altEntries = altZip.entries();
                      while (altEntries.hasMoreElements()) {
                        ZipEntry altEntry = (ZipEntry)altEntries.nextElement();
                        if (entry.getName().equals(altEntry.getName())) {
                          foundInOtherMain = true;
                        }
                      }
                      altZip.close();
                    } catch (Exception ignored) {
                    }
                  }
                  if (!foundInOtherMain) {
                    dbFile.delete();
                    valid = false;
                  }
                }
              } else {
                valid = false;
              }
            }
            refreshProgress();
          }
        }
        zipFile.close();
      }
      catch (IOException e1) {
        break;
      }
      catch (Exception ex) {
        break;
      }
    }
    return valid;
  }

  /**
   * Static entry points that let the helper listener and runnable classes call the private methods
   * of this activity.
   */
  static void changeLayoutStateOf(GameInstaller installer, int newState) {
    installer.changeLayoutState(newState);
  }

  static void postProgressVisibilityOf(GameInstaller installer, int viewId, boolean setVisible) {
    installer.postProgressVisibility(viewId, setVisible);
  }

  static void postViewStateOf(GameInstaller installer, int viewId, boolean setVisible) {
    installer.postViewState(viewId, setVisible);
  }

  /**
   * Appends a code to the error list under the shared lock. The code is added only if its digits
   * do not already occur in the list, so repeated reports of the same code appear once.
   */
  public static void addErrorNumber(int errorCode)
  {
    synchronized (m_errorLock)
    {
      if (!m_errorMessage.contains("" + errorCode))
        m_errorMessage = m_errorMessage + " " + errorCode;
    }
  }

  /**
   * Measures free MB at folderPath. A missing folder is created only so StatFs has a path, and it
   * is removed again when it was new or is empty. For a path ending in /files, the parent folder
   * is removed too. File.delete removes only empty directories, so existing content survives. On
   * failure 0 is returned.
   */
  private long measureFreeSpace(String folderPath)
  {
    long freeSpace = 0L;

    try
    {
      boolean isNewDir = true;
      File sdDir = new File(folderPath + "/");
      if (!sdDir.exists()) {
        sdDir.mkdirs();
      } else {
        isNewDir = false;
      }
      StatFs stat = new StatFs(folderPath);
      this.freeSpaceMb = (int)((long)stat.getBlockSize() * stat.getAvailableBlocks() / 1048576L);
      // remove folders that were only created for the measurement
      if ((isNewDir) || (sdDir.list().length == 0)) {
        if ((!sdDir.getAbsolutePath().endsWith("/files")) && (!sdDir.getAbsolutePath().endsWith("/files/")))
        {
          sdDir.delete();
        } else {
          sdDir.delete();
          new File(sdDir.getAbsolutePath().substring(0, sdDir.getAbsolutePath().lastIndexOf("/files"))).delete();
        }
      }
      this.slotFlags[0] = 1;
    }
    catch (Exception ex) {
      return freeSpace;
    }
    freeSpace = this.freeSpaceMb;
    return freeSpace;
  }

  /**
   * Each screen change starts with a fresh empty download queue, then the layout is built on the
   * UI thread by ShowLayoutRunnable with the application context.
   */
  private void showLayout(int layoutId, int layoutType)
  {
    this.downloadQueue = new ArrayList();
    Context applicationContext = getApplicationContext();
    runOnUiThread(new ShowLayoutRunnable(this, layoutId, layoutType, applicationContext));
  }

  private void postViewState(int viewId, boolean setVisible) {
    runOnUiThread(new ViewStateRunnable(this, viewId, setVisible));
  }

  /**
   * Posts a MessagePostRunnable with the body text through the main-looper handler. The subject
   * argument is not used.
   */
  private void postMessage(String msgSub, String msgBody)
  {
    this.handler.post(new MessagePostRunnable(this, msgBody, null));
  }

  /**
   * Single-archive form of verifyZipArchives without the cross-archive exception. A missing file
   * or a mismatched one makes the result false, and a mismatched file is also deleted.
   */
  private boolean verifyZipFile(String obbFileName, String obbFolder, String zipPrefix, String destFolder, boolean checkCrc)
  {
    boolean valid = true;

    String fullDestPath = destFolder + "/" + zipPrefix + "/";
    String zipFullPath = obbFolder + "/" + obbFileName;
    try {
      ZipFile zipFile = new ZipFile(zipFullPath);
      Enumeration e = zipFile.entries();

      while (e.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)e.nextElement();
        String destFileName = fullDestPath + entry.getName();
        if (!isInsideFolder(fullDestPath, destFileName)) {
          continue;
        }
        File dbFile = new File(destFileName);
        File parent = new File(dbFile.getParent());
        parent.mkdirs();

        if (!destFileName.endsWith("/")) {
          this.downloadedKb = (int)(this.downloadedKb + dbFile.length());

          boolean isBad = false;
          if (checkCrc) {
            long crc = entry.getCrc();
            isBad = !CRC.isValidChecksum(dbFile.getAbsolutePath(), crc);
          }
          if (!dbFile.isDirectory()) {
            if (dbFile.exists()) {
              if ((dbFile.length() != entry.getSize()) || (isBad)) {
                dbFile.delete();
                valid = false;
              }
            } else {
              valid = false;
            }
          }
          refreshProgress();
        }
      }
      zipFile.close();
    }
    catch (IOException ioe) {
    }
    catch (Exception ex)
    {
    }
    return valid;
  }

  /**
   * Replaces $ with the size in whole MB plus one. Example: 5242880 bytes gives 5 + 1 = 6.
   */
  private String replaceSizePlaceholder(String template) {
    long totalMb = this.sizeBytes / 1048576L + 1L;
    return template.replace("$", "" + totalMb);
  }

  /**
   * Switches to newState. It posts the screen for that state, runs its entry actions, and then
   * records previousLayoutState and layoutState. States without a case, such as 12, 23 or 40,
   * change only the state code. The loop exists only so that 21 can be turned into 23 and handled
   * again.
   */
  private void changeLayoutState(int newState)
  {
    while (true) {
      // These states begin a new error list. The old list is kept as the previous one, which the
      // debug dialog shows only while in these same states.
      if ((newState == 1) || (newState == 14) || (newState == 5) || (newState == 31))
      {
        clearErrorHistory();
      }

      switch (newState) {
      case 1:
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_LICENSE_INFO);
        break;
      case 3:
        // Logo state. It stamps the start time for the 3-second wait, loads the data URL if
        // needed, and records tracking. resolveWifiMode may block on a server request, and it runs
        // on the calling thread.
        this.launchTime = System.currentTimeMillis();
        showLayout(R.layout.gi_layout_logo, LAYOUT_LOGO);

        if (this.downloadUrl.equals(""))
          loadDownloadUrl();
        C2DMAndroidUtils.InstallerOnDownload(this);
        Tracking.onLaunchGame(1);
        this.networkType = resolveWifiMode();
        Tracker.launchInstallerTracker(this.networkType, isWifiConnected());
        break;
      case 4:
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_SD_SPACE_INFO);
        break;
      case 5:
        showLayout(R.layout.data_downloader_progressbar_layout, LAYOUT_DOWNLOAD_FILES_NO_WIFI_QUESTION);
        break;
      case 6:
        {
          PackageManager packageManager = getApplicationContext().getPackageManager();
          if (((this.networkType != 0) && (this.networkType != 2)) || (packageManager.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, "com.solsatra.microwidget") != PackageManager.PERMISSION_GRANTED))
          {
            // wifi cannot be switched on here, let the user do it in the settings
            Intent settingsIntent;
            if (m_portalCode.equals("amazon")) {
              settingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            } else {
              settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            }
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsIntent);
            // Remembered so that onResume and state 6 can continue once the user comes back with
            // Wi-Fi connected.
            this.wifiSettingsOpened = true;
          } else {
            showLayout(R.layout.data_downloader_progressbar_layout, LAYOUT_SEARCHING_FOR_WIFI);
          }
        }
        break;
      case 7:
        registerWifiReceiver();
        this.lastFocusTime = System.currentTimeMillis();
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_WAITING_FOR_WIFI);
        break;
      case 8:
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_CONFIRM_WAITING_FOR_WIFI);
        break;
      case 9:
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_DOWNLOAD_FILES_QUESTION);
        break;
      case 10:
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_CONFIRM_3G);
        break;
      case 11:
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_NO_DATA_CONNECTION_FOUND);
        break;
      case 13:
        showLayout(R.layout.data_downloader_progressbar_layout, LAYOUT_SUCCESS_DOWNLOADED);
        // When waiting on Wi-Fi or not focused, the user is told about completion: by a
        // notification when the window has no focus, or by bringing the activity back to the front
        // otherwise.
        if ((this.wifiWatchActive) || (!this.windowFocused)) {
          if (!this.windowFocused) {
            updateNotification(13, "", 0, 0);
          } else {
            Intent resumeIntent = getIntent();
            resumeIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            resumeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            resumeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(resumeIntent);
          }
        }
        // After a successful download the stored installed version is refreshed when slot 3 is
        // set.
        if (isSlotSet(3)) {
          saveVersion("220");
        }
        break;
      case 14:
        // A failure arriving after the download-anytime screen has been shown does not replace it.
        if (this.dialogType != LAYOUT_DOWNLOAD_ANYTIME) {
          showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_DOWNLOAD_FILES_ERROR);
          new DownloadFailedThread(this).start();
          if ((this.wifiWatchActive) || (!this.windowFocused)) {
            if (!this.windowFocused) {
              updateNotification(14, "", 0, 0);
            } else {
              Intent resumeIntent = getIntent();
              resumeIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
              resumeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              resumeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              startActivity(resumeIntent);
            }
          }
        }
        break;
      case 19:
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_DOWNLOAD_ANYTIME);
        break;
      case 20:
        showLayout(R.layout.data_downloader_linear_progressbar_layout, LAYOUT_VERIFYING_FILES);
        break;
      case 21:
        // the install check has to run once before the game starts
        if ((!this.installChecked) && (this.gameLaunchAllowed)) {
          newState = 23;
          // Re-runs the switch as state 23, so the update check happens first. installChecked is
          // set later in runUpdateStateMachine, which stops this redirect on later calls.
          continue;
        }
        break;
      case 24:
        showLayout(R.layout.data_downloader_progressbar_layout, LAYOUT_SEARCHING_FOR_NEW_VERSION);
        break;
      case 27:
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_CONFIRM_UPDATE);
        break;
      default:
        break;
      }

      // The old state is recorded before it is overwritten, because several branches check which
      // state led here.
      this.previousLayoutState = this.layoutState;
      this.layoutState = newState;

      // A held download (step 5) keeps its step. Any other step becomes -1, so runStateMachine's
      // next tick restarts the new state's sub-steps.
      if (this.downloadStep != 5)
        this.downloadStep = -1;
      return;
    }
  }

  private static void cancelDialog()
  {
    if (m_Dialog != null)
      m_Dialog.cancel();
  }

  /**
   * Moves the current error list into the previous slot and empties the current one.
   */
  private static void clearErrorHistory()
  {
    m_prevErrorMessage = m_errorMessage;
    m_errorMessage = "";
  }

  /**
   * Creates the folder if needed and places a .nomedia file in it, which makes the Android media
   * scanner skip the downloaded data. Failures are ignored.
   */
  private static void createNoMedia(String folderPath)
  {
    if (folderPath != null)
    {
      try {
        File dirFile = new File(folderPath);
        if (!dirFile.exists()) {
          dirFile.mkdirs();
        }
        File noMediaFile = new File(folderPath + "/.nomedia");
        if (!noMediaFile.exists())
          noMediaFile.createNewFile();
      }
      catch (Exception e) {
      }
    }
  }

  private void resetSlots() {
    for (int slotIndex = 0; slotIndex < this.slotFlags.length; slotIndex++)
      this.slotFlags[slotIndex] = 0;
  }

  private void postNotificationMessage(String msg)
  {
    this.handler.post(new MessagePostRunnable(this, msg, null));
  }

  /**
   * Sums the bytes still to fetch over all components in an int. sumTotalBytes below does the same
   * for the full size.
   */
  private int sumPendingBytes() {
    int total = 0;
    for (int i = 0; i < this.components.size(); i++) {
      total = ((DownloadComponent)this.components.get(i)).getPendingSize() + total;
    }
    return total;
  }

  private void addComponent(String componentName) {
    DownloadComponent component = new DownloadComponent(componentName, "");
    this.components.add(component);
  }

  private int sumTotalBytes() {
    int total = 0;
    for (int i = 0; i < this.components.size(); i++) {
      total = ((DownloadComponent)this.components.get(i)).getTotalSize() + total;
    }
    return total;
  }

  /**
   * Turns the build fingerprint into a URL-safe value. A null or empty fingerprint becomes
   * UnknownFingerPrint. Otherwise the part after the first colon keeps only letters, digits,
   * spaces and dots, and is then trimmed and URL-encoded. Example: abc:x y-1 becomes x+y1. Without
   * a colon, the whole trimmed value is encoded.
   */
  private static String formatFingerprint(String fingerprint)
  {
    String output = null;

    if ((fingerprint == null) || (fingerprint.length() <= 0)) {
      fingerprint = "UnknownFingerPrint";
    }
    else {
      int pos = fingerprint.indexOf(":");
      try {
        if ((pos != -1) && (pos < fingerprint.length() - 1)) {
          output = URLEncoder.encode(fingerprint.substring(pos + 1).replaceAll("[^a-zA-Z 0-9.]+", "").trim(), "UTF-8");
        } else {
          fingerprint.replaceAll("[^a-zA-Z 0-9.]+", "");
          output = URLEncoder.encode(fingerprint.trim(), "UTF-8");
        }
      }
      catch (Exception ex)
      {
      }

      if (output != null) {
        fingerprint = output;
      }
    }
    return fingerprint;
  }

  private void markVersionSaved()
  {
    saveVersion("220");
  }

  private static String getSDFolder() {
    return sd_folder;
  }

  /**
   * Compares canonical paths, so relative segments and links are resolved first. The target must
   * be the base itself or lie below base plus a separator. Example: base /a/b with entry ../c
   * resolves to /a/c and is rejected, while /a/bc is rejected because the separator is required.
   */
  private static boolean isInsideFolder(String baseFolder, String destPath) throws IOException {
    String basePath = new File(baseFolder).getCanonicalPath();
    String targetPath = new File(destPath).getCanonicalPath();
    String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
  }

  /**
   * Sum of the uncompressed entry sizes. ZipEntry reports -1 for an unknown size, and such entries
   * lower the total.
   */
  private static long getZipRealSpace(ZipFile zipFile) {
    long totalSize = 0L;
    Enumeration e = zipFile.entries();
    while (e.hasMoreElements()) {
      ZipEntry entry = (ZipEntry)e.nextElement();
      totalSize += entry.getSize();
    }
    return totalSize;
  }

  /**
   * Closes the current input and output streams and the HTTP connection. The HttpClient object
   * itself is kept for reuse. Errors while closing are ignored.
   */
  private void closeStreams()
  {
    try
    {
      if (this.inputStream != null) {
        this.inputStream.close();
        this.inputStream = null;
      }
      if (this.outputStream != null) {
        this.outputStream.close();
        this.outputStream = null;
      }
      if (this.httpClient != null) {
        this.httpClient.close();
      }
    }
    catch (Exception ex)
    {
    }
  }

  private static int hasNativeError()
  {
    return 0;
  }

  /**
   * Returns 0 when external storage is mounted read-write or read-only, and 1 in every other
   * state. This is the value stored in slot 0.
   */
  private static int hasSDCard()
  {
    String extStorageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(extStorageState) ? 0 : Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState) ? 0 : 1;
  }

  /**
   * Takes DATA_LINK from the test config file in the SD folder when present, and marks the link as
   * overridden. Otherwise it reads the raw data resource, takes the text after DYNAMIC: up to a
   * carriage return or the end of the text, and adds model, device, product, version and portal
   * parameters. Whitespace becomes %20. Example: DYNAMIC:abc followed by a carriage return gives
   * the base abc.
   */
  private void loadDownloadUrl() {
    String url = SUtils.getOverriddenSetting(SUtils.getPreferenceString("SDFolder", "", mPreferencesName) + "/qaTestingConfigs.txt", "DATA_LINK");
    if (url != null) {
      this.dataLinkOverridden = true;
    } else {
      this.dataLinkOverridden = false;

      String dataConfig = SUtils.ReadFile(R.raw.data);
      int startIndex = dataConfig.indexOf("DYNAMIC:") + "DYNAMIC:".length();
      int endIndex = dataConfig.indexOf('\r', startIndex);
      int validIndex = endIndex == -1 ? dataConfig.length() : endIndex;
      String baseUrl = dataConfig.substring(startIndex, validIndex);

      url = baseUrl + "?model=" + SUtils.getPhoneModel() + "&device=" + SUtils.getPhoneDevice() + "&product=PRODUCT_ID&version=2.2.0";
      url += "&portal=" + m_portalCode;
      url = url.replaceAll("\\s+", "%20");
    }
    this.downloadUrl = url;
  }

  public static boolean isAirplaneModeOn(Context context)
  {
    return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
  }

  private static boolean isEnoughInternalSpace()
  {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    stat.getBlockSize();
    stat.getAvailableBlocks();
    return true;
  }

  private static boolean isKoreanOperator()
  {
    return (mDeviceInfo.getNetworkOperatorName().equals("SKTelecom")) || (mDeviceInfo.getNetworkOperatorName().equals("olleh")) || (mDeviceInfo.getNetworkOperatorName().equals("AT&T")) || (mDeviceInfo.getNetworkOperatorName().equals("LG U+"));
  }

  private static boolean isValidResourceVersion()
  {
    return false;
  }

  /**
   * Decides whether the unpacked data fits. When no folder is stored yet, it first picks one with
   * enough room for the archives' total uncompressed size. It then counts, for each archive entry,
   * the full size of a missing file or the extra bytes of a smaller local one. Example: a 10 MB
   * entry with a 4 MB local copy adds 6 MB. totalDownloadBytes is set in both outcomes, and
   * requiredSpaceMb only on failure.
   */
  private boolean hasEnoughSpace() {
    if (SUtils.getPreferenceString("SDFolder", "", mPreferencesName).equals("")) {
      long extraSize = 0L;
      for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
        DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
        try {
          String zipFullPath = component.fileName.startsWith("main") ? marketPath + "/" + component.fileName : component.fileName.startsWith("patch") ? marketPath + "/" + component.fileName : DATA_PATH + "/" + component.fileName;
          ZipFile zipFile = new ZipFile(zipFullPath);
          extraSize += getZipRealSpace(zipFile);
        }
        catch (Exception ignored)
        {
        }
      }
      if (extraSize > 0L) {
        long extraSizeMB = extraSize / 1048576L;
        setSdFolderForSpace(extraSizeMB);
      }
    }
    String cacheFolder = SUtils.getPreferenceString("SDFolder", "", mPreferencesName);
    File cacheDir;
    if (cacheFolder.contains("com.solsatra.microwidget")) {
      cacheDir = new File(cacheFolder.substring(0, cacheFolder.indexOf("com.solsatra.microwidget")));
    }
    else if (cacheFolder == "/sdcard/solsatra/games/GloftPSSS")
    {
      cacheDir = new File("/sdcard/");
    }
    else
    {
      cacheDir = new File(cacheFolder);
    }
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    StatFs stat = new StatFs(cacheDir.getAbsolutePath());

    long availBytes = (long)stat.getBlockSize() * stat.getAvailableBlocks();

    this.freeSpaceMb = (int)(availBytes / 1048576L);

    long neededBytes = 0L;
    long totalUncompressed = 0L;

    for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
      DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
      if (!component.fileName.equals(""))
      {
        String zipFullPath = component.fileName.startsWith("main") ? marketPath + "/" + component.fileName : component.fileName.startsWith("patch") ? marketPath + "/" + component.fileName : DATA_PATH + "/" + component.fileName;
        Enumeration zipEntries;
        try {
          ZipFile zipFile = new ZipFile(zipFullPath);
          zipEntries = zipFile.entries();

          while (zipEntries.hasMoreElements()) {
            this.entryCount += 1L;
            ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
            File localFile = new File(DATA_PATH + "/" + zipEntry.getName());
            if (!localFile.isDirectory()) {
              if (localFile.exists()) {
                long sizeDiff = zipEntry.getSize() - localFile.length();
                if (sizeDiff > 0L) {
                  neededBytes += sizeDiff;
                }
              }
              else {
                neededBytes += zipEntry.getSize();
              }
            }

            totalUncompressed += zipEntry.getSize();
          }
        }
        catch (IOException ignored)
        {
        }
      }
    }
    boolean enoughSpace;
    if (neededBytes >= availBytes)
    {
      this.totalDownloadBytes = totalUncompressed;
      this.requiredSpaceMb = (int)(neededBytes / 1048576L);
      enoughSpace = false;
    } else {
      this.totalDownloadBytes = totalUncompressed;
      enoughSpace = true;
    }
    return enoughSpace;
  }

  /**
   * One tick of the worker. After a state change (step -1) it only sets the starting sub-step.
   * Otherwise it runs the current state's work. Update states 23 to 30 are passed to
   * runUpdateStateMachine, and download state 12 is passed to processDownloadStep.
   */
  private void runStateMachine()
  {
    if (this.downloadStep == -1) {
      if (this.layoutState == 12) {
        // Entering the download state from the question screens 9 or 10 goes straight to step 6,
        // which sets up folders and starts polling. Any other entry begins at step 0 and then runs
        // the full connect sequence.
        if ((this.previousLayoutState != 9) && (this.previousLayoutState != 10)) {
          if (this.downloadStep != 5) this.downloadStep = 0;
        } else {
          this.pendingCount = this.fileEntries.size();
          this.downloadStep = 6;
        }
      } else {
        if (this.downloadStep != 5) this.downloadStep = 0;
        try {
          // Pauses 50 ms before the state's first real tick.
          Thread.sleep(50L);
        }
        catch (Exception ignored)
        {
        }
      }
    }
    else {
      switch (this.layoutState) {
      case 0:
        // The start of run goes through 0, then 2, then 21. Because installChecked is still false
        // and launch is allowed, 21 is turned into 23, which begins the update check.
        changeLayoutState(2);
        break;
      case 2:
        changeLayoutState(21);
        break;
      case 3:
        // The logo is held for 3000 ms before moving to the update check in state 23.
        if (System.currentTimeMillis() - this.launchTime > 3000L) {
          s_files_changed = true;
          changeLayoutState(23);
        }
        break;
      case 5:
        if (this.downloadStep == 0) {
          // Only modes that allow mobile data show the no button, which lets the user download
          // without Wi-Fi. The progress bar is hidden on this question screen.
          if ((this.networkType == 0) || (this.networkType == 2)) {
            postProgressVisibility(R.id.data_downloader_no, true);
            postViewState(R.id.data_downloader_progress_bar, false);
          }
          this.downloadStep = 1;
        }
        break;
      case 6:
        {
          // Without permission to change Wi-Fi, or on a Wi-Fi-only build, the state only waits for
          // the user to come back from the settings screen with Wi-Fi connected.
          if (((this.networkType != 0) && (this.networkType != 2)) || (getApplicationContext().getPackageManager().checkPermission(Manifest.permission.CHANGE_WIFI_STATE, "com.solsatra.microwidget") != PackageManager.PERMISSION_GRANTED))
          {
            if ((this.wifiSettingsOpened) && (isWifiConnected())) {
              changeLayoutState(12);
              this.wifiSettingsOpened = false;
            }
            break;
          }
          // tickWifiConnect returns 1 when connected and -1 when it gives up. While the receiver
          // is watching, a success unregisters it and a failure moves to the waiting state 7.
          // Without watching, a first failure shows the confirm screen 8, and a failure after that
          // screen goes to state 7.
          int wifiResult = tickWifiConnect();
          if (this.wifiWatchActive) {
            if (wifiResult > 0) {
              unregisterWifiReceiver();
              break;
            }
            if (wifiResult < 0) {
              changeLayoutState(7);
            }
            break;
          }
          if (wifiResult < 0) {
            if (this.previousLayoutState == 8) {
              changeLayoutState(7);
              break;
            }
            changeLayoutState(8);
          }
        }
        break;
      case 7:
        // While the waiting screen has focus, the task is sent to the background once 30 seconds
        // have passed since the last focus change.
        if ((this.windowFocused) && (System.currentTimeMillis() - this.lastFocusTime > 30000L)) {
          moveTaskToBack(true);
        }
        break;
      case 12:
        // Download start. Progress counters are cleared and the sub-steps begin at step 2.
        if (this.downloadStep == 0) {
          this.downloadedKb = 0;
          this.downloadCounter = 0;
          this.downloadStep = 2;
          break;
        }
        processDownloadStep();
        break;
      case 13:
        if (this.downloadStep == 0) {
          if (this.downloadTracked) {
            Tracker.downloadFinishTracker(this.networkType, this.networkMode == 0);
            postProgressVisibility(R.id.data_downloader_yes, true);
            postViewState(R.id.data_downloader_progress_bar, false);
            this.downloadTracked = false;
            releaseLocks();
          }
          this.downloadStep = 1;
        }
        break;
      case 20:
        // Verification state. Components are prepared once all are checked. Pending bytes lead to
        // the download question (state 9) or the storage screen (state 4), and no pending bytes
        // lead straight to state 21.
        this.checkingFiles = true;
        if (allComponentsChecked()) {
          prepareComponents();
        }
        if (sumPendingBytes() > 0) {
          this.checkingFiles = false;
          saveVersion("220");
          this.slotFlags[0] = hasSDCard();
          this.slotFlags[2] = 0;
          this.slotFlags[1] = checkSpaceStatus();
          if ((!isSlotSet(0)) && (!isSlotSet(1))) {
            changeLayoutState(9);
          } else {
            changeLayoutState(4);
          }
        }
        else {
          saveVersion("220");
          changeLayoutState(21);
        }
        break;
      case 23:
      case 24:
      case 25:
      case 27:
      case 28:
      case 29:
      case 30:
        runUpdateStateMachine();
        break;
      case 40:
        // Data-check state. With no total size known, it goes to the no-Wi-Fi question without
        // Wi-Fi, to the error state when the server does not answer within 2 s, and otherwise to
        // the download state. The same order applies when storage is present and space is
        // sufficient. Otherwise the storage screen is shown.
        if (sumTotalBytes() <= 0) {
          if (!isWifiConnected()) {
            addErrorNumber(243);
            changeLayoutState(5);
            break;
          }
          if ((isWifiConnected()) && (!isServerReachable())) {
            addErrorNumber(263);
            changeLayoutState(14);
            break;
          }
          changeLayoutState(12);
          break;
        }
        if ((!isSlotSet(0)) && (!isSlotSet(1))) {
          if (isSlotSet(3)) {
            changeLayoutState(20);
            break;
          }
          if (!isWifiConnected()) {
            addErrorNumber(242);
            changeLayoutState(5);
            break;
          }
          if ((isWifiConnected()) && (!isServerReachable())) {
            addErrorNumber(262);
            changeLayoutState(14);
            break;
          }
          changeLayoutState(12);
          break;
        }
        changeLayoutState(4);
        break;
      case 41:
        {
          // Verifies the unpacked data against the stored archive names and re-extracts when
          // anything is wrong. Unless the user cancelled, it then allows launch and ends in state
          // 21.
          this.downloadedKb = 0;
          String extraZipName = SUtils.getPreferenceString("ExtraFile", "", mPreferencesName);

          String mainZipName = SUtils.getPreferenceString("mainFileName", "", "ExpansionPrefs");
          String patchZipName = SUtils.getPreferenceString("patchFileName", "", "ExpansionPrefs");
          boolean useCRCtest = SUtils.getPreferenceBoolean("ZipHasCRCtest", false, mPreferencesName);
          boolean allValid = true;
          // Slot 0 holds the main archive, slot 1 the patch and slot 2 any other component, which
          // is the order verifyZipArchives expects.
          String[] mainZipNames = new String[3];

          for (int i = 0; i < this.components.size(); i++)
          {
            DownloadComponent component = (DownloadComponent)this.components.get(i);

            if (component.fileName.startsWith("main")) {
              mainZipNames[0] = component.fileName;
            } else if (component.fileName.startsWith("patch")) {
              mainZipNames[1] = component.fileName;
            } else {
              mainZipNames[2] = component.fileName;
            }
          }
          // The verifying screen is shown only when the slower CRC check will run.
          if (useCRCtest) {
            showLayout(R.layout.data_downloader_linear_progressbar_layout, LAYOUT_VERIFYING_FILES);
          }

          allValid &= verifyZipArchives(mainZipNames, marketPath, "", DATA_PATH, useCRCtest);

          if (!allValid) {
            this.downloadedKb = 0;
            showLayout(R.layout.data_downloader_linear_progressbar_layout, LAYOUT_UNZIP_FILES);

            // extras first, then patches, then the main archives
            for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
              DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
              if ((!component.fileName.startsWith("main")) && (!component.fileName.startsWith("patch")))
                extractZipArchive(component.fileName, DATA_PATH, "", DATA_PATH, false);
            }
            // extractZipArchive keeps files that already exist, so the first archive to write a
            // path wins: extras take precedence over patches, and patches over the main archive.
            for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
              DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
              if (component.fileName.startsWith("patch")) {
                extractZipArchive(component.fileName, marketPath, "", DATA_PATH, false);
              }
            }
            for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
              DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
              if (component.fileName.startsWith("main")) {
                extractZipArchive(component.fileName, marketPath, "", DATA_PATH, false);
              }
            }

            // Clears the CRC flag so the next verification compares sizes only.
            SUtils.setPreference("ZipHasCRCtest", false, mPreferencesName);
          }

          if (!this.cancelled) {
            this.gameLaunchAllowed = true;
            this.downloadError = 0;
            changeLayoutState(21);
          }
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Runs one sub-step of the download state. The connect sequence is 2, then 10, then 3, then 8.
   * Step 8 either branches to a screen or goes to step 9, which ends in state 13. Entering from
   * the question screens uses step 6 and then step 7, where the components are polled each tick.
   * Step 5 keeps polling while the cancel question is shown.
   */
  private void processDownloadStep()
  {
    switch (this.downloadStep) {
    case 2:
      // Takes the Wi-Fi and wake locks before any network work. They are released again on success
      // in state 13 or in onDestroy.
      acquireLocks();

      this.httpClient = new HttpClient();
      this.downloadError = 0;
      this.downloadStep = 10;
      showLayout(R.layout.data_downloader_progressbar_layout, LAYOUT_CHECKING_REQUIRED_FILES);
      break;
    case 3:
      if (openHttpStream(this.downloadUrl))
      {
        if (allComponentsChecked()) {
          prepareComponents();
          this.downloadStep = 8;
        } else {
          addErrorNumber(203);
          changeLayoutState(14);
        }
      } else {
        addErrorNumber(204);
        changeLayoutState(14);
        if (this.httpClient != null) {
          this.httpClient.close();
          this.httpClient = null;
        }
      }
      break;
    case 5:
    case 7:
      {
        // the connection type changed while downloading
        if (((this.networkMode == 1) && (!isWifiConnected())) || ((this.networkMode == 0) && ((isWifiConnected()) || (!isMobileConnected())))) {
          // A change of connection type cancels every component before reporting the failure, so
          // none keeps transferring.
          for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
            ((DownloadComponent)this.components.get(componentIndex)).cancel();
          }
          addErrorNumber(246);
          changeLayoutState(14);
          return;
        }
        for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
          ((DownloadComponent)this.components.get(componentIndex)).update();
        }
        // The sizes are summed as int and converted to KB by a right shift of 10. Example: 3145728
        // bytes become 3072 KB.
        m_iDownloadedSize = 0;
        for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
          m_iDownloadedSize += (int)((DownloadComponent)this.components.get(componentIndex)).getDownloadedSize();
        }
        this.downloadedKb = (m_iDownloadedSize >> 10);

        boolean complete = true;
        for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
          complete &= ((DownloadComponent)this.components.get(componentIndex)).isFinished();
        }
        // Finished and failed are both checked in the same tick. A failure found after completion
        // still moves on to the error state.
        if (complete) {
          changeLayoutState(13);
        }
        boolean hasFatalError = false;
        for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
          hasFatalError |= ((DownloadComponent)this.components.get(componentIndex)).hasFailed();
        }
        if (hasFatalError) {
          addErrorNumber(550);
          changeLayoutState(14);
        }
      }
      break;
    case 6:
      acquireLocks();

      // main and patch components are stored under marketPath, and the others under sd_folder.
      for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
        DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
        if ((!component.getName().startsWith("patch")) && (!component.getName().startsWith("main")))
        {
          component.setFolder(sd_folder);
        }
        else
        {
          component.setFolder(marketPath);
        }
      }
      // A component whose version differs from the stored one is invalidated so it is fetched
      // again, and the new version and generic flag are stored.
      for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
        DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
        if (component.getVersion() != SUtils.getPreferenceInt("CurrentVersion" + component.getName(), 0, mPreferencesName)) {
          component.invalidate();
          SUtils.setPreference("CurrentVersion" + component.getName(), component.getVersion(), mPreferencesName);
          SUtils.setPreference("IsGenericBuild" + component.getName(), component.isGenericBuild(), mPreferencesName);
        }
      }
      this.downloadStep = 7;
      break;
    case 8:
      // Refreshes the storage flags and checks the sizes now known from the server. A zero total
      // is an error, and storage or space problems lead to the storage screen.
      this.currentFileIndex = 0;
      this.slotFlags[0] = hasSDCard();
      this.slotFlags[3] = 0;
      this.slotFlags[2] = 0;
      if (isSlotSet(2)) {
        this.slotFlags[1] = checkSpaceStatus();
      }
      if (sumTotalBytes() <= 0) {
        addErrorNumber(202);
        changeLayoutState(14);
        break;
      }
      if ((!isSlotSet(0)) && (!isSlotSet(1))) {
        if (isSlotSet(3)) {
          changeLayoutState(20);
        } else if (isSlotSet(2)) {
          if (sumPendingBytes() <= 0) {
            addErrorNumber(201);
            changeLayoutState(14);
          } else {
            changeLayoutState(9);
          }
        } else {
          this.downloadStep = 9;
        }
        break;
      }
      changeLayoutState(4);
      break;
    case 9:
      for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
        DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
        if (component.getVersion() != SUtils.getPreferenceInt("CurrentVersion" + component.getName(), 0, mPreferencesName)) {
          component.invalidate();
          SUtils.setPreference("CurrentVersion" + component.getName(), component.getVersion(), mPreferencesName);
          SUtils.setPreference("IsGenericBuild" + component.getName(), component.isGenericBuild(), mPreferencesName);
        }
      }
      SaveDateLastUpdate(DATA_PATH);
      changeLayoutState(13);
      break;
    case 10:
      // Loads the data URL if needed. With a test link, every component is reset. Otherwise,
      // components with local info are invalidated when their stored version differs. Both paths
      // continue with the connection in step 3.
      if (this.downloadUrl.equals("")) {
        loadDownloadUrl();
      }
      if (this.dataLinkOverridden) {
        this.componentVersion = 1;
        this.isGenericBuild = false;
        for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
          DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
          component.invalidate();
          SUtils.setPreference("CurrentVersion" + component.getName(), this.componentVersion, mPreferencesName);
          SUtils.setPreference("IsGenericBuild" + component.getName(), this.isGenericBuild, mPreferencesName);
        }
        this.downloadStep = 3;
        break;
      }
      for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
        DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
        if (component.hasLocalInfo()) {
          component.loadInfo();
          if (component.getVersion() != SUtils.getPreferenceInt("CurrentVersion" + component.getName(), 0, mPreferencesName)) {
            component.invalidate();
            SUtils.setPreference("CurrentVersion" + component.getName(), component.getVersion(), mPreferencesName);
            SUtils.setPreference("IsGenericBuild" + component.getName(), component.isGenericBuild(), mPreferencesName);
          }
        }
      }
      this.downloadStep = 3;
      break;
    default:
      break;
    }

    // A failure while waiting for Wi-Fi in the background does not leave the error screen up. The
    // download state is reset and the installer returns to waiting for Wi-Fi.
    if ((this.wifiWatchActive) && (!this.windowFocused) && (this.layoutState == 14))
    {
      this.currentFileIndex = 0;
      closeStreams();
      changeLayoutState(7);
    }
    refreshProgress();
    updateProgressDisplay();
  }

  private static void loadPreferences()
  {
  }

  /**
   * Keeps Wi-Fi and the CPU awake during a download. It does nothing when the download runs over
   * mobile data (networkMode 0). Locks already held are not acquired again.
   */
  private void acquireLocks() {
    if (this.networkMode != 0) {
      this.airplaneModeOn = isAirplaneModeOn(this);
      if (this.wifiLock == null) {
        this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
      }
      if (!this.wifiLock.isHeld()) {
        this.wifiLock.acquire();
      }
      if (this.wakeLock == null) {
        PowerManager pMgr = (PowerManager)getSystemService(POWER_SERVICE);
        this.wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Installer_PowerLock");
      }
      if (!this.wakeLock.isHeld())
        this.wakeLock.acquire();
    }
  }

  /**
   * Mirror of acquireLocks. It releases only what is held and drops both lock objects, in any
   * network mode, since a Wi-Fi connect attempt may have taken the Wi-Fi lock before mobile data
   * was chosen.
   */
  final void releaseLocks()
  {
    if (this.wifiLock != null) {
      if (this.wifiLock.isHeld()) {
        this.wifiLock.release();
      }
      this.wifiLock = null;
    }
    if (this.wakeLock != null) {
      if (this.wakeLock.isHeld()) {
        this.wakeLock.release();
      }
      this.wakeLock = null;
    }
  }

  /**
   * Shows MB done and MB total while downloading. The condition reduces to state 12 with step 7,
   * or step 5 while paused. Example: no base bytes and 5120 KB give 5.00 MB. The done value is
   * capped at the total.
   */
  private void updateProgressDisplay() {
    if ((this.layoutState == 12) && ((this.layoutState != 12) || (this.downloadStep == 7) || ((this.downloadStep == 5) && (bIsPaused))))
    {
      float downloadedMb = (float)((this.baseDownloadedBytes / 1024.0 + this.downloadedKb) / 1024.0);
      float totalMb = (float)(this.totalDownloadBytes / 1.048576E+006);

      if (downloadedMb > totalMb) downloadedMb = totalMb;

      String sizeTemplate = getString(R.string.DOWNLOADING).replace("{SIZE}", this.decimalFormat.format(downloadedMb));
      sizeTemplate = sizeTemplate.replace("{TOTAL_SIZE}", this.decimalFormat.format(totalMb));

      // on screen while visible, in the notification bar while paused
      if ((!bIsPaused) && (this.downloadStep != 5)) {
        // Visible and not held behind the cancel question: the text goes to the screen. Paused: it
        // goes to the progress notification, measured in KB.
        runOnUiThread(new StatusTextRunnable(this, sizeTemplate));
      }
      else if (bIsPaused) {
        updateNotification(12, sizeTemplate, (int)(this.totalDownloadBytes / 1024L + 1L), (int)(this.baseDownloadedBytes / 1024L) + this.downloadedKb);
      }
    }
  }

  /**
   * Reads the WIFI_MODE value from the test config file in DATA_PATH, or returns null when there
   * is none.
   */
  private static String ovWifiMode()
  {
    return SUtils.getOverriddenSetting(DATA_PATH + "qaTestingConfigs.txt", "WIFI_MODE");
  }

  /**
   * Runs the update-check states 23 to 30 for whichever mode sUpdateAPK selects. Any tick that
   * ends with no update request pending finishes by moving to state 21. That final call is also
   * what settles state 21 when a call inside a case was turned back into 23 because installChecked
   * was not yet set.
   */
  private void runUpdateStateMachine()
  {
    switch (this.layoutState) {
    case 23:
      // Data mode. A check is made at most once a day, using the same InsTime rules as
      // isUpdateCheckDue.
      if (!sUpdateAPK) {
        if ((!this.installChecked) && (!this.versionCheckPending)) {
          boolean timeExpired = false;
          String instTimePath = DATA_PATH + "InsTime";
          if (!new File(instTimePath).exists()) {
            SaveDateLastUpdate(DATA_PATH);
          }
          else {
            String[] lastUpdate = SUtils.ReadFile(instTimePath).split("/");
            long diff = Long.parseLong(lastUpdate[0]);
            long current = System.currentTimeMillis() / 1000L;
            if (lastUpdate.length > 2) {
              SaveDateLastUpdate(DATA_PATH);
            }
            else if (current - diff >= 86400L) {
              SaveDateLastUpdate(DATA_PATH);
              timeExpired = true;
            }
            else if (current - diff < 0L) {
              SaveDateLastUpdate(DATA_PATH);
            }
          }
          if (timeExpired) {
            this.installChecked = true;
            sbStarted = false;
            this.downloadError = 0;
            this.versionCheckPending = true;
            changeLayoutState(24);
          }
          else {
            this.installChecked = true;
            this.gameLaunchAllowed = true;
            changeLayoutState(21);
          }
        }
        else {
          this.installChecked = true;
          this.gameLaunchAllowed = true;
          changeLayoutState(21);
        }
      }
      // APK mode. It checks for an update only when launch is allowed, no check has run yet and a
      // network is up. Without a network it goes on to the data check when coming from the logo,
      // and otherwise to state 21.
      if (sUpdateAPK) {
        File internalDir = Environment.getDataDirectory();
        StatFs internalStat = new StatFs(internalDir.getPath());
        internalStat.getBlockSize();
        internalStat.getAvailableBlocks();

        boolean anyNet = false;
        if ((this.gameLaunchAllowed) && (!this.installChecked) && (!this.versionCheckPending)) {
          anyNet = isWifiConnected() || isMobileConnected();
        }
        if (anyNet) {
          sbStarted = false;
          this.device = new Device();
          this.player = new XPlayer(this.device);
          this.versionCheckPending = true;
          changeLayoutState(24);
        }
        else {
          if (this.previousLayoutState == 3) {
            this.slotFlags[0] = hasSDCard();
            this.slotFlags[3] = 0;
            this.slotFlags[2] = 0;

            changeLayoutState(40);
            this.installChecked = true;
            return;
          }
          changeLayoutState(21);
        }

        this.installChecked = true;
      }
      break;
    case 24:
      if (!sUpdateAPK) {
        boolean allReady = true;
        for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
          allReady &= ((DownloadComponent)this.components.get(componentIndex)).hasLocalInfo();
        }
        if (allReady) {
          changeLayoutState(25);
        } else if ((!openHttpStream(this.downloadUrl + "&head=1")) && (isServerReachable()))
        {
          this.downloadError = 0;
          changeLayoutState(21);
        } else {
          changeLayoutState(28);
        }
      }
      if (sUpdateAPK) {
        String url = "";
        try
        {
          // Query for the update request: the cleaned fingerprint, the SDK level, the installed
          // version and the test flag.
          String fingerprint = formatFingerprint(Build.FINGERPRINT);
          url = "igpcode=IGP_CODE" + "&bn=" + fingerprint + "&lvl=" + Build.VERSION.SDK_INT + "&car=" + 0 + "&ver=" + SUtils.getVersionInstalled() + (this.testMode ? "&test=1" : "&test=0");
        }
        catch (Exception ex)
        {
        }

        this.player.sendUpdateCheckRequest(UPDATE_HEP_URL, url);
        changeLayoutState(25);
      }
      break;
    case 25:
      // Data mode. New files are needed when a component moved from a generic build to a specific
      // one, or when its version is above the stored one.
      if (!sUpdateAPK) {
        boolean newFiles = false;
        for (int componentIndex = 0; componentIndex < this.components.size(); componentIndex++) {
          DownloadComponent component = (DownloadComponent)this.components.get(componentIndex);
          component.loadInfo();
          if ((!component.isGenericBuild()) && (SUtils.getPreferenceBoolean("IsGenericBuild" + component.getName(), false, mPreferencesName))) {
            newFiles = true;
          }
          else newFiles |= component.getVersion() > SUtils.getPreferenceInt("CurrentVersion" + component.getName(), 0, mPreferencesName);
        }

        if (newFiles) {
          changeLayoutState(27);
        } else {
          SaveDateLastUpdate(DATA_PATH);
          changeLayoutState(29);
        }
      }
      if (sUpdateAPK) {
        // Blocks the worker in 50 ms sleeps until XPlayer finishes the update request.
        while (!this.player.isUpdateCheckDone()) {
          try {
            Thread.sleep(50L);
          }
          catch (Exception e) {
          }
        }
        if (this.player.lastResponse != null)
        {
          // The server answers with this text when it offers no release, which counts as up to
          // date.
          if (this.player.lastResponse.contains("Error: No live release"))
          {
            changeLayoutState(29);
          }
          else {
            String strCurrentVersion = "";
            String currentVersion = "";
            try
            {
              strCurrentVersion = SUtils.ReadFile(R.raw.infoversion).trim();
              currentVersion = GetCurrentVersion(this.player.lastResponse).trim();
            }
            catch (Exception ex)
            {
              this.versionCheckPending = false;
            }

            // An exact string match with the built-in version means no update. Any difference,
            // including a failed parse, leads to the update screen in state 27.
            if (strCurrentVersion.compareTo(currentVersion) == 0) {
              changeLayoutState(29);
            }
            else
              changeLayoutState(27);
          }
        }
        else
        {
          changeLayoutState(28);
        }
      }
      break;
    case 27:
      // Waits on the update screen. onDialogButton decides the next state.
      this.gameLaunchAllowed = true;
      break;
    case 28:
      if (sUpdateAPK) {
        this.slotFlags[0] = hasSDCard();
        this.slotFlags[3] = 0;
        this.slotFlags[2] = 0;
        if ((!isSlotSet(2)) && (!isSlotSet(3)))
        {
          changeLayoutState(21);
        } else
          changeLayoutState(40);
      }
      break;
    case 29:
      if (sUpdateAPK) {
        this.slotFlags[0] = hasSDCard();
        this.slotFlags[3] = 0;
        this.slotFlags[2] = 0;
        if ((!isSlotSet(2)) && (!isSlotSet(3)))
        {
          changeLayoutState(21);
        } else {
          changeLayoutState(40);
        }
      }
      break;
    case 30:
      if (!sUpdateAPK) {
        changeLayoutState(12);
      }
      // Opens the download link from the response in a browser and forbids launching the game, so
      // the installer finishes with failure after state 21.
      if (sUpdateAPK) {
        try
        {
          String url = GetUrl(this.player.lastResponse);
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(browserIntent);
          this.gameLaunchAllowed = false;
        }
        catch (Exception ex)
        {
        }
        changeLayoutState(21);
      }
      break;
    default:
      break;
    }

    if (!this.versionCheckPending) {
      changeLayoutState(21);
    }
  }

  private void showUpdateConfirm() {
    changeLayoutState(2);
  }

  /**
   * Works out which connections the download may use. A WIFI_MODE value in the test config decides
   * first. A non-CDMA phone with no SIM detected (SIM state absent or unknown) gets Wi-Fi only.
   * Otherwise the server is asked, and the worker blocks in 50 ms sleeps until it answers. No
   * reply, an error, or an unknown answer falls back to 0, which allows mobile data.
   */
  private int resolveWifiMode() {
    int mode = 2;
    String wifiOverride = SUtils.getOverriddenSetting(DATA_PATH + "qaTestingConfigs.txt", "WIFI_MODE");
    if (wifiOverride != null) {
      if ((wifiOverride.equals("WIFI_ONLY")) || (wifiOverride.equals("TRUE")))
        return 1;
      if ((wifiOverride.equals("WIFI_3G")) || (wifiOverride.equals("FALSE")))
        return 0;
      if (wifiOverride.equals("WIFI_3G_ORANGE_IL"))
        return mode;
    }

    if ((mDeviceInfo.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) && ((mDeviceInfo.getSimState() == TelephonyManager.SIM_STATE_ABSENT) || (mDeviceInfo.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)))
    {
      mode = 1;
    }
    else
    {
      // ask the server which connection types are allowed
      this.device = new Device();
      this.player = new XPlayer(this.device);
      this.player.sendWifiModeRequest();
      while (!this.player.isWifiModeRequestDone()) {
        try {
          Thread.sleep(50L);
        }
        catch (Exception ignored)
        {
        }
      }
      if (XPlayer.getWHTTP().response == null) {
        mode = 0;
      } else {
        if (XPlayer.getLastErrorCode() == 0) {
          if (XPlayer.getWHTTP().response.equals("WIFI_ONLY"))
            return 1;
          if (XPlayer.getWHTTP().response.equals("WIFI_3G"))
            return 0;
          if (XPlayer.getWHTTP().response.equals("WIFI_3G_ORANGE_IL"))
            return mode;
        }
        mode = 0;
      }
    }
    return mode;
  }

  private static String readVersion()
  {
    String versionPath = "/data/data/com.solsatra.microwidget/prefs/gl_ver";
    return SUtils.ReadFile(versionPath);
  }

  /**
   * True only when Wi-Fi is switched on and the network of type 1 (Wi-Fi) reports connected.
   */
  private boolean isWifiConnected() {
    boolean networkConnected = false;

    if ((this.connectivityManager != null) && (this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)) {
      networkConnected = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    return (this.wifiManager.isWifiEnabled()) && (networkConnected);
  }

  /**
   * Replaces the installed-version file with the given text, creating its folder when the file
   * does not exist yet. Errors are ignored.
   */
  private static void saveVersion(String version)
  {
    try {
      String fileName = "/data/data/com.solsatra.microwidget/prefs/gl_ver";
      File prefsFile = new File(fileName);

      if (!prefsFile.exists())
      {
        new File(prefsFile.getParent()).mkdirs();
      }
      else
      {
        prefsFile.delete();
      }

      SUtils.WriteFile(fileName, version);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Marks the game as started, which ends the worker loop, and finishes with success. It needs a
   * live m_sInstance.
   */
  public static void startGame() {
    sbStarted = true;
    m_sInstance.finishWithSuccess();
  }

  /**
   * Brings up Wi-Fi one step per call and returns 0 while working, 1 when connected and -1 on a
   * timeout. Each call ends by adding 1 to wifiStep. A step that still has to wait subtracts 1
   * first, so the next call repeats it. The steps are: enable Wi-Fi, create the lock, hold it,
   * wait for connection info, wait for the connection.
   */
  private int tickWifiConnect()
  {
    int result = 0;

    switch (this.wifiStep) {
    case 0:
      if (!this.wifiManager.isWifiEnabled()) {
        this.wifiManager.setWifiEnabled(true);
        this.wifiStep -= 1;
      }
      break;
    case 1:
      if (this.wifiLock == null) {
        this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
        this.wifiStep -= 1;
      }
      break;
    case 2:
      if (!this.wifiLock.isHeld()) {
        this.wifiLock.acquire();
        this.wifiStep -= 1;
      }
      break;
    case 3:
      if (this.wifiManager.getConnectionInfo() == null)
      {
        this.wifiStep -= 1;
        this.wifiWaitCount += 1;

        try {
          // Each repeat waits one second. After 31 waits, about 31 seconds, the result is -1 while
          // the step stays the same.
          Thread.sleep(1000L);
        }
        catch (Exception ignored) {
        }
        if (this.wifiWaitCount > this.wifiWaitLimit)
        {
          if (this.httpClient != null) {
            this.httpClient.close();
            this.httpClient = null;
          }
          result = -1;
        }
        break;
      }
      this.wifiWaitCount = 0;
      break;
    case 4:
      if (!isWifiConnected()) {
        this.wifiStep -= 1;
        this.wifiWaitCount += 1;

        try {
          Thread.sleep(1000L);
        }
        catch (Exception ignored) {
        }
        if (this.wifiWaitCount > this.wifiWaitLimit)
        {
          if ((this.activeNetwork == null) && (this.httpClient != null)) {
            this.httpClient.close();
            this.httpClient = null;
          }

          // Setting -1 means the increment at the end restarts the sequence at step 0 for the next
          // attempt.
          this.wifiStep = -1;
          this.wifiWaitCount = 0;
          result = -1;
        }
        break;
      }
      // Connected. Wi-Fi mode is recorded, the download state is entered, and Wi-Fi is marked to
      // be switched off again before the game starts.
      this.wifiWaitCount = -1;
      this.wifiStep = 0;
      this.networkMode = 1;
      changeLayoutState(12);
      this.wifiNeedsDisable = true;
      result = 1;
      break;
    default:
      break;
    }

    this.wifiStep += 1;
    return result;
  }

  /**
   * Always false on Wi-Fi-only builds. Otherwise true when the active network is not Wi-Fi and is
   * connected. The active network is also cached for tickWifiConnect.
   */
  private boolean isMobileConnected() {
    boolean networkConnected = false;

    if (this.networkType != 1) {
      this.activeNetwork = this.connectivityManager.getActiveNetworkInfo();
      if ((this.activeNetwork != null) && (this.activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) && (this.activeNetwork.isConnected()))
      {
        networkConnected = true;
      }
    }

    return networkConnected;
  }

  /**
   * Starts ReachabilityThread and spins until it sets isReached or 2000 ms pass. A timeout is
   * recorded as false.
   */
  private boolean isServerReachable()
  {
    long startTime = System.currentTimeMillis();
    new ReachabilityThread(this).start();
    while ((isReached == null) && (System.currentTimeMillis() - startTime < 2000L))
    {
    }
    if (isReached == null) {
      isReached = Boolean.FALSE;
    }
    return isReached.booleanValue();
  }

  private static int validateFiles()
  {
    return 0;
  }

  /**
   * Parses every pack*.info file in the app data folder and appends their entries to
   * packFileEntries. A file that fails to parse is skipped.
   */
  private void loadPackInfoFiles()
  {
    File dataDir = new File("/data/data/com.solsatra.microwidget");
    String[] fileList = dataDir.list();
    for (int fileIndex = 0; fileIndex < fileList.length; fileIndex++) {
      if ((fileList[fileIndex].startsWith("pack")) && (fileList[fileIndex].endsWith(".info")))
      {
        try {
          PackInfoReader reader = new PackInfoReader(this);
          Vector newEntries = reader.readPackInfo("/data/data/com.solsatra.microwidget/" + fileList[fileIndex]);
          this.packFileEntries.addAll(newEntries);
        }
        catch (Exception ignored)
        {
        }
      }
    }
  }

  /**
   * Lists the possible data folders in order: the app's external files folder, then every mounted
   * SD card path from /proc/mounts with the app folder appended, then the default folder last.
   */
  private Vector getStorageCandidates() {
    Vector candidates = new Vector();
    try
    {
      File filesDir = getExternalFilesDir(null);
      if (filesDir != null) {
        String filesPath = filesDir.getAbsolutePath();
        candidates.add(filesPath);
        if ((filesDir.exists()) || (filesDir.list().length == 0)) {
          filesDir.delete();
          String parentPath = filesDir.getAbsolutePath().substring(0, filesDir.getAbsolutePath().lastIndexOf("/files"));
          new File(parentPath).delete();
        }
      }
    } catch (Exception ignored) { }
    try {
      FileInputStream fis = new FileInputStream("/proc/mounts");
      DataInputStream dis = new DataInputStream(fis);
      BufferedReader reader = new BufferedReader(new InputStreamReader(dis));
      String line;

      // the mount point is the second field of a /proc/mounts line
      while ((line = reader.readLine()) != null) {
        if (((line.contains("/mnt/sdcard")) || (line.contains("/storage/sdcard"))) && (!line.contains("android_secure")))
        {
          // Example: the line /dev/x /mnt/sdcard vfat rw gives /mnt/sdcard.
          String drivePath = line.substring(line.indexOf(' ') + 1);
          drivePath = drivePath.substring(0, drivePath.indexOf(' '));
          drivePath = drivePath + "/Android/data/com.solsatra.microwidget/files";
          candidates.add(drivePath);
        }
      }

      reader.close();
      dis.close();
    } catch (Exception ignored) { }

    candidates.add("/sdcard/solsatra/games/GloftPSSS");
    return candidates;
  }

  /**
   * Picks a data folder on API level 8 and above. The first candidate that already holds files
   * wins, so an earlier install is reused. The free space of every candidate is measured for
   * setSdFolderForSpace. An empty result leaves the choice to that method. Older devices and a
   * failure before any match use the default folder.
   */
  private String chooseSdFolder() {
    String selectedFolder = "";
    if (Build.VERSION.SDK_INT >= 8) {
      try {
        Vector allCandidates = getStorageCandidates();

        for (Object candidate : allCandidates) {
          String path = (String)candidate;
          File folder = new File(path);
          if ((folder.exists()) && (folder.list().length > 0)) {
            selectedFolder = path;
            break;
          }
        }

        this.sdFolderCandidates = new Vector();
        this.sdFolderSizes = new Vector();

        for (Object candidate : allCandidates) {
          String path = (String)candidate;
          this.sdFolderCandidates.add(new Pair(path, Long.valueOf(measureFreeSpace(path))));

          boolean unique = true;
          // Paths with the same free space are taken as the same volume, so only the first one is
          // kept in sdFolderSizes.
          for (Object existing : this.sdFolderSizes) {
            if (((Long)((Pair)existing).second).equals(Long.valueOf(measureFreeSpace(path)))) {
              unique = false;
              break;
            }
          }

          if (unique)
            this.sdFolderSizes.add(new Pair(path, Long.valueOf(measureFreeSpace(path))));
        }

        return selectedFolder;
      }
      catch (Exception ex) {
        if (selectedFolder.equals("")) {
          selectedFolder = "/sdcard/solsatra/games/GloftPSSS";
        }
      }
    }
    else {
      selectedFolder = "/sdcard/solsatra/games/GloftPSSS";
    }
    return selectedFolder;
  }

  /**
   * Builds the same URL as loadDownloadUrl and returns it instead of storing it, while still
   * setting dataLinkOverridden.
   */
  public String resolveDataUrl() {
    String url = SUtils.getOverriddenSetting(SUtils.getPreferenceString("SDFolder", "", mPreferencesName) + "/qaTestingConfigs.txt", "DATA_LINK");
    if (url != null) {
      this.dataLinkOverridden = true;
    } else {
      this.dataLinkOverridden = false;

      String dataConfig = SUtils.ReadFile(R.raw.data);
      int startIndex = dataConfig.indexOf("DYNAMIC:") + "DYNAMIC:".length();
      int endIndex = dataConfig.indexOf('\r', startIndex);
      int validIndex = endIndex == -1 ? dataConfig.length() : endIndex;
      String baseUrl = dataConfig.substring(startIndex, validIndex);

      url = baseUrl + "?model=" + SUtils.getPhoneModel() + "&device=" + SUtils.getPhoneDevice() + "&product=PRODUCT_ID&version=2.2.0";
      url = url + "&portal=" + m_portalCode;
      url = url.replaceAll("\\s+", "%20");
    }
    return url;
  }

  /**
   * Reads a string resource and replaces pattern with value. A null pattern means {SIZE}.
   */
  public final String getStringReplaced(int resId, String pattern, String value)
  {
    String text = getString(resId);
    if (pattern == null) {
      pattern = "{SIZE}";
    }
    return text.replace(pattern, value);
  }

  /**
   * Requests a screen refresh on the UI thread. This happens in the download, verify and extract
   * states, not while the download is held, in state 12 only during polling step 7, and never
   * while paused.
   */
  public final void refreshProgress()
  {
    if (((this.layoutState == 12) || (this.layoutState == 20) || (this.layoutState == 41)) && (this.downloadStep != 5) && (((this.layoutState != 12) || (this.downloadStep == 7))) && (!bIsPaused)) {
      runOnUiThread(new StateRefreshRunnable(this));
    }
  }

  public final boolean isSlotSet(int slotIndex)
  {
    return this.slotFlags[slotIndex] == 1;
  }

  public final ArrayList getDownloadQueue() {
    return this.downloadQueue;
  }

  /**
   * Applies a button press to the screen given by dialogType. Download-related answers choose the
   * network mode, then move to the download state (12), the no-data state (11) or the
   * download-anytime screen (19). Answers that end the installer clear gameLaunchAllowed so run
   * finishes with failure.
   */
  public final void onDialogButton(int buttonId)
  {
    switch (this.dialogType)
    {
    case LAYOUT_CONFIRM_3G:
      if (buttonId == R.id.data_downloader_yes)
      {
        // Choosing mobile data turns Wi-Fi off when it is on and the permission is granted, and
        // remembers to turn it back on. The download starts only if mobile data is then connected.
        if ((this.wifiManager.isWifiEnabled()) && (getApplicationContext().getPackageManager().checkPermission(Manifest.permission.CHANGE_WIFI_STATE, "com.solsatra.microwidget") == PackageManager.PERMISSION_GRANTED))
        {
          this.wifiManager.setWifiEnabled(false);
          try {
            Thread.sleep(50L);
          }
          catch (Exception ignored)
          {
          }
          this.wifiNeedsEnable = true;
        }
        if (isMobileConnected()) {
          this.networkMode = 0;
          changeLayoutState(12);
        } else {
          changeLayoutState(11);
        }
      }
      else if (buttonId == R.id.data_downloader_no) {
        changeLayoutState(19);
      }
      break;
    case LAYOUT_CONFIRM_UPDATE:
      if (buttonId == R.id.data_downloader_yes) {
        try {
          this.unknownSourcesAllowed = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
        }
        catch (Settings.SettingNotFoundException e) {
          this.unknownSourcesAllowed = true;
        }

        // An accepted update needs installing from unknown sources. When that is off, the settings
        // dialog is shown. Otherwise the stored version is lowered and state 30 opens the download
        // link.
        if ((!this.unknownSourcesAllowed) && (this.unknownSourcesDialog != null))
        {
          this.unknownSourcesDialog.show();
        } else {
          saveVersion("0.0.1");
          changeLayoutState(30);
        }
      } else if (buttonId == R.id.data_downloader_no) {
        this.slotFlags[0] = hasSDCard();
        this.slotFlags[3] = 0;
        this.slotFlags[2] = 0;
        if ((!isSlotSet(2)) && (!isSlotSet(3)))
        {
          changeLayoutState(21);
        } else {
          changeLayoutState(40);
        }
      }
      break;
    case LAYOUT_CONFIRM_WAITING_FOR_WIFI:
      if (buttonId == R.id.data_downloader_yes)
      {
        changeLayoutState(6);
      } else if (buttonId == R.id.data_downloader_no)
      {
        if ((this.wifiManager.isWifiEnabled()) && (getApplicationContext().getPackageManager().checkPermission(Manifest.permission.CHANGE_WIFI_STATE, "com.solsatra.microwidget") == PackageManager.PERMISSION_GRANTED))
        {
          this.wifiManager.setWifiEnabled(false);
          try {
            Thread.sleep(50L);
          }
          catch (Exception ignored)
          {
          }
          this.wifiNeedsEnable = true;
        }
        if (isMobileConnected()) {
          this.networkMode = 0;
          changeLayoutState(12);
        } else {
          changeLayoutState(11);
        }
      } else if (buttonId == R.id.data_downloader_cancel)
      {
        if (this.httpClient != null) {
          this.httpClient.close();
          this.httpClient = null;
        }
        this.gameLaunchAllowed = false;
        changeLayoutState(19);
      }
      break;
    case LAYOUT_DOWNLOAD_ANYTIME:
      if (buttonId == R.id.data_downloader_yes)
      {
        this.gameLaunchAllowed = false;
        changeLayoutState(21);
        finishWithFailure();
      }
      break;
    case LAYOUT_DOWNLOAD_FILES:
      if ((buttonId == R.id.data_downloader_cancel) && (this.layoutState == 12))
      {
        // The current step is stored, and step 5 keeps the download polling while the cancel
        // question is on screen.
        this.savedDownloadStep = this.downloadStep;
        this.downloadStep = 5;
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_DOWNLOAD_FILES_CANCEL_QUESTION);
      }
      break;
    case LAYOUT_DOWNLOAD_FILES_CANCEL_QUESTION:
      if (buttonId == R.id.data_downloader_yes)
      {
        new ConnectWaitThread(this).start();
        changeLayoutState(19);
        try {
          this.gameLaunchAllowed = false;
          closeStreams();

          // remove the partly downloaded file
          DownloadInfo entry = (DownloadInfo)this.fileEntries.get(this.currentFileIndex);
          // Rebuilds the local path of the file being fetched, in the same form as the pack info
          // paths, so its partial copy can be removed.
          String localPath = DATA_PATH + entry.getFilePath().replace(".\\\\", "").replace(".\\", "").replace("\\", "/") + "/" + entry.getFileName();
          File localFile = new File(localPath);
          if (localFile.exists())
            localFile.delete();
        }
        catch (Exception ignored)
        {
        }
      } else if ((buttonId == R.id.data_downloader_no) && (this.layoutState == 12)) {
        this.downloadStep = this.savedDownloadStep;
        showLayout(R.layout.data_downloader_linear_progressbar_layout, LAYOUT_DOWNLOAD_FILES);
      }
      break;
    case LAYOUT_DOWNLOAD_FILES_ERROR:
      if (buttonId == R.id.data_downloader_yes) {
        this.currentFileIndex = 0;
        closeStreams();
        if (!isWifiConnected()) {
          addErrorNumber(244);
          changeLayoutState(5);
        } else {
          changeLayoutState(12);
        }
      } else if (buttonId == R.id.data_downloader_no) {
        if (this.httpClient != null) {
          this.httpClient.close();
          this.httpClient = null;
        }
        this.gameLaunchAllowed = false;
        changeLayoutState(19);
      }
      break;
    case LAYOUT_DOWNLOAD_FILES_NO_WIFI_QUESTION:
      if (buttonId == R.id.data_downloader_yes) {
        changeLayoutState(6);
      } else if (buttonId == R.id.data_downloader_no) {
        if (this.networkType == 1) {
          changeLayoutState(19);
        }
        else
        {
          if ((this.wifiManager.isWifiEnabled()) && (getApplicationContext().getPackageManager().checkPermission(Manifest.permission.CHANGE_WIFI_STATE, "com.solsatra.microwidget") == PackageManager.PERMISSION_GRANTED))
          {
            this.wifiManager.setWifiEnabled(false);
            try {
              Thread.sleep(50L);
            }
            catch (Exception ignored)
            {
            }
            this.wifiNeedsEnable = true;
          }
          if (isMobileConnected()) {
            this.networkMode = 0;
            changeLayoutState(12);
          } else {
            changeLayoutState(11);
          }
        }
      }
      break;
    case LAYOUT_DOWNLOAD_FILES_QUESTION:
      if (buttonId == R.id.data_downloader_yes) {
        // Wi-Fi mode requires Wi-Fi to be connected. Mobile mode is refused when Wi-Fi is
        // connected, because the connection-type check during the download would abort it.
        if (this.networkMode != 0) {
          this.networkMode = 1;
          if (!isWifiConnected()) {
            addErrorNumber(245);
            changeLayoutState(5);
            return;
          }
        } else if (isWifiConnected()) {
          this.networkMode = 1;
          addErrorNumber(517);
          changeLayoutState(14);
          return;
        }
        if (!this.downloadTracked) {
          Tracker.downloadStartTracker(this.networkType, this.networkMode == 0);
          this.downloadTracked = true;
        }
        // Marks the data folder to be skipped by the media scanner before any file is written
        // there.
        createNoMedia(DATA_PATH);
        this.downloadError = 0;
        changeLayoutState(12);
        showLayout(R.layout.data_downloader_linear_progressbar_layout, LAYOUT_DOWNLOAD_FILES);
      } else if (buttonId == R.id.data_downloader_no) {
        changeLayoutState(19);
      }
      break;
    case LAYOUT_LICENSE_INFO:
      if (buttonId == R.id.data_downloader_yes) {
        this.gameLaunchAllowed = false;
        changeLayoutState(21);
        finishWithFailure();
      }
      break;
    case LAYOUT_NO_DATA_CONNECTION_FOUND:
      if (buttonId == R.id.data_downloader_yes) {
        changeLayoutState(6);
      } else if (buttonId == R.id.data_downloader_no) {
        if (this.httpClient != null) {
          this.httpClient.close();
          this.httpClient = null;
        }
        this.gameLaunchAllowed = false;
        changeLayoutState(19);
      }
      break;
    case LAYOUT_RETRY_UPDATE_VERSION:
      if (buttonId == R.id.data_downloader_yes) {
        changeLayoutState(24);
      } else if (buttonId == R.id.data_downloader_no) {
        this.downloadError = 0;
        changeLayoutState(21);
      }
      break;
    case LAYOUT_SD_SPACE_INFO:
      if (buttonId == R.id.data_downloader_yes) {
        this.gameLaunchAllowed = false;
        changeLayoutState(21);
        finishWithFailure();
      }
      break;
    case LAYOUT_SEARCHING_FOR_WIFI:
      if (buttonId == R.id.data_downloader_cancel) {
        if (this.httpClient != null) {
          this.httpClient.close();
          this.httpClient = null;
        }
        this.gameLaunchAllowed = false;
        changeLayoutState(19);
      }
      break;
    case LAYOUT_SUCCESS_DOWNLOADED:
      if (buttonId == R.id.data_downloader_yes) {
        this.gameLaunchAllowed = true;
        this.downloadError = 0;
        changeLayoutState(21);
      }
      break;
    case LAYOUT_WAITING_FOR_WIFI:
      if (buttonId == R.id.data_downloader_yes)
      {
        moveTaskToBack(true);
      } else if (buttonId == R.id.data_downloader_no) {
        this.wifiWatchActive = false;
        this.gameLaunchAllowed = false;
        changeLayoutState(19);
      }
      break;
    case LAYOUT_UNZIP_FILES:
      if (buttonId == R.id.data_downloader_cancel) {
        // Asks for confirmation (screen 28) instead of stopping the extraction at once.
        showLayout(R.layout.data_downloader_buttons_layout, LAYOUT_UNZIP_FILES_CANCEL_QUESTION);
      }
      break;
    case LAYOUT_UNZIP_FILES_CANCEL_QUESTION:
      if (buttonId == R.id.data_downloader_yes)
      {
        this.cancelled = true;
        changeLayoutState(19);
      } else if (buttonId == R.id.data_downloader_no) {
        showLayout(R.layout.data_downloader_linear_progressbar_layout, LAYOUT_UNZIP_FILES);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Clears the installer's notification, which uses the same id as updateNotification.
   */
  final void cancelNotification()
  {
    this.notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
    this.notificationManager.cancel(this.notificationId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  }

  /**
   * Picks or restores the data folder, then either finishes at once when started with the
   * finishGame extra, or builds the waiting screen and sets up the system services, pack info,
   * receivers and dialogs that the worker thread uses. The worker itself is started later by
   * onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent startIntent = getIntent();

    // The first run chooses a folder and stores it, and later runs reuse the stored one.
    if (SUtils.getPreferenceString("SDFolder", "", mPreferencesName).equals("")) {
      sd_folder = chooseSdFolder();
      SUtils.setPreference("SDFolder", sd_folder, mPreferencesName);
    } else {
      sd_folder = SUtils.getPreferenceString("SDFolder", "", mPreferencesName);
    }

    DATA_PATH = sd_folder + "/";

    if ((startIntent != null) && (startIntent.getExtras() != null) && (startIntent.getExtras().getBoolean("finishGame")))
    {
      finishWithFailure();
    }
    else
    {
      this.handler = new Handler(Looper.getMainLooper());

      C2DMAndroidUtils.InstallerInit(this);
      C2DMAndroidUtils.InstallerOnCreate(getIntent());

      // The screen is a full-size GL view with a large spinner centred over it until the first
      // layout is posted.
      GPUInstallerGLSurfaceView view = new GPUInstallerGLSurfaceView(getApplication());
      RelativeLayout layout = new RelativeLayout(this);

      RelativeLayout.LayoutParams params_wrap = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params_wrap.addRule(RelativeLayout.CENTER_VERTICAL);
      params_wrap.addRule(RelativeLayout.CENTER_HORIZONTAL);
      RelativeLayout.LayoutParams params_fill = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params_wrap.addRule(RelativeLayout.CENTER_VERTICAL);
      params_wrap.addRule(RelativeLayout.CENTER_HORIZONTAL);
      layout.addView(view, params_fill);
      layout.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleLarge), params_wrap);
      setContentView(layout);

      new InitThread(this).start();

      m_portalCode = "google_market";

      // The worker uses these services from its first ticks, so they must be assigned here.
      this.wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
      mDeviceInfo = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      this.connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

      this.packManager = new PackManager();
      this.packManager.init(this);

      loadPackInfoFiles();

      // With a test data link, the saved pack info files are deleted so stale entries are not
      // used.
      if (this.dataLinkOverridden)
      {
        File dataDir = new File("/data/data/com.solsatra.microwidget");
        String[] fileList = dataDir.list();
        for (int fileIndex = 0; fileIndex < fileList.length; fileIndex++) {
          if ((fileList[fileIndex].startsWith("pack")) && (fileList[fileIndex].endsWith(".info")))
          {
            try {
              File packFile = new File("/data/data/com.solsatra.microwidget/" + fileList[fileIndex]);
              if (packFile.exists())
                packFile.delete();
            }
            catch (Exception ignored)
            {
            }
          }
        }
      }

      this.downloadError = 0;
      this.gameLaunchAllowed = false;

      Tracking.init(mDeviceInfo);

      // AirplaneModeReceiver follows airplane-mode changes, and onDestroy unregisters it.
      IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
      this.airplaneReceiver = new AirplaneModeReceiver(this);
      registerReceiver(this.airplaneReceiver, airplaneFilter);
      m_sInstance = this;

      // The builder is dropped after creating the dialog. Any failure leaves unknownSourcesDialog
      // null, and the update path then skips the dialog.
      try {
        this.unknownSourcesBuilder = new AlertDialog.Builder(this);

        this.unknownSourcesBuilder.setTitle(getString(R.string.UNKNOWN_SOURCES_DIALOG_TITLE));
        this.unknownSourcesBuilder.setMessage(getString(R.string.UNKNOWN_SOURCES_DIALOG_MESSAGE)).setCancelable(false);
        this.unknownSourcesBuilder.setPositiveButton(getString(R.string.UNKNOWN_SOURCES_DIALOG_OPTION1), new UnknownSourcesPositiveClick(this)).setNegativeButton(getString(R.string.UNKNOWN_SOURCES_DIALOG_OPTION2), new UnknownSourcesNegativeClick(this));

        this.unknownSourcesDialog = this.unknownSourcesBuilder.create();
        this.unknownSourcesBuilder = null;
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Releases the connection, the locks and the Wi-Fi and airplane receivers. When the game was not
   * started, it also reports failure.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.httpClient != null) {
      this.httpClient.close();
      this.httpClient = null;
    }

    releaseLocks();
    unregisterWifiReceiver();

    if (this.airplaneReceiver != null) {
      unregisterReceiver(this.airplaneReceiver);
      this.airplaneReceiver = null;
    }
    m_sInstance = null;
    this.assetManager = null;
    if (!sbStarted)
    {
      finishWithFailure();
    }
  }

  /**
   * Lets the system handle the volume and camera keys and consumes every other key.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP) && (keyCode != KeyEvent.KEYCODE_CAMERA);
  }

  /**
   * The back key, on its first press without repeat, is mapped to a button of the current
   * screen using the same table as handleDialogCancel. Volume and camera keys are left unhandled.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean handled = true;
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      switch (this.dialogType)
      {
      case LAYOUT_CONFIRM_3G:
        onDialogButton(R.id.data_downloader_no);
        break;
      case LAYOUT_CONFIRM_UPDATE:
        onDialogButton(R.id.data_downloader_no);
        break;
      case LAYOUT_CONFIRM_WAITING_FOR_WIFI:
        onDialogButton(R.id.data_downloader_cancel);
        break;
      case LAYOUT_DOWNLOAD_ANYTIME:
        onDialogButton(R.id.data_downloader_yes);
        break;
      case LAYOUT_DOWNLOAD_FILES:
        onDialogButton(R.id.data_downloader_cancel);
        break;
      case LAYOUT_DOWNLOAD_FILES_CANCEL_QUESTION:
        onDialogButton(R.id.data_downloader_no);
        break;
      case LAYOUT_DOWNLOAD_FILES_ERROR:
        onDialogButton(R.id.data_downloader_no);
        break;
      case LAYOUT_DOWNLOAD_FILES_NO_WIFI_QUESTION:
        if (this.networkType == 1) {
          onDialogButton(R.id.data_downloader_no);
        }
        break;
      case LAYOUT_DOWNLOAD_FILES_QUESTION:
        onDialogButton(R.id.data_downloader_no);
        break;
      case LAYOUT_LICENSE_INFO:
        onDialogButton(R.id.data_downloader_yes);
        break;
      case LAYOUT_NO_DATA_CONNECTION_FOUND:
        onDialogButton(R.id.data_downloader_no);
        break;
      case LAYOUT_RETRY_UPDATE_VERSION:
        onDialogButton(R.id.data_downloader_no);
        break;
      case LAYOUT_SD_SPACE_INFO:
        onDialogButton(R.id.data_downloader_yes);
        break;
      case LAYOUT_SEARCHING_FOR_WIFI:
        onDialogButton(R.id.data_downloader_cancel);
        break;
      case LAYOUT_SUCCESS_DOWNLOADED:
        onDialogButton(R.id.data_downloader_yes);
        break;
      case LAYOUT_WAITING_FOR_WIFI:
        onDialogButton(R.id.data_downloader_no);
        break;
      case LAYOUT_UNZIP_FILES:
        onDialogButton(R.id.data_downloader_cancel);
        break;
      default:
        break;
      }
    }
    else
    {
      if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_CAMERA)) {
        handled = false;
      }
    }
    return handled;
  }

  /**
   * Marks the activity as paused so progress goes to the notification bar, and closes any debug
   * dialog.
   */
  @Override
  protected void onPause() {
    super.onPause();
    bIsPaused = true;
    if (m_Dialog != null)
      m_Dialog.cancel();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onResume() {
    // Shows the last screen again, because screens are posted from the worker thread while the
    // activity may be in the background.
    if (this.dialogType != -1) {
      showLayout(this.dialogRequest, this.dialogType);
    }
    super.onResume();
    bIsPaused = false;

    // A Wi-Fi-only download waiting on the settings screen continues once Wi-Fi is connected.
    if ((this.networkType == 1) && (this.wifiSettingsOpened) && (this.layoutState != 1)) {
      if (isWifiConnected()) {
        changeLayoutState(12);
      }
      this.wifiSettingsOpened = false;
    }
    cancelNotification();
  }

  /**
   * Starts the worker thread only once, even when the activity is started again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    if (!this.started) {
      this.started = true;
      this.assetManager = getAssets();
      new Thread(this).start();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Handles a hidden gesture that opens debug dialogs. Three quick taps in the top-left corner
   * show the error report. Tapping left, right, left, right within 1500 ms of each other shows the
   * install path and file statistics. Touches anywhere else reset the sequence.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean dialogShown = false;
    if (m_cornerSize == 0) {
      // The corner size is the title bar height from resources plus 25 and m_cornerExtra (20)
      // pixels.
      m_cornerSize = Integer.parseInt(getString(R.dimen.gi_tittle_bar_size_h).replaceAll("[\\D]+[^.]", "")) + 25 + m_cornerExtra;
    }
    int action = event.getAction();
    Display display = getWindowManager().getDefaultDisplay();
    int width = display.getWidth();

    // hidden debug info: taps in the top-left corner, then in the top-right corner
    if ((event.getX() < m_cornerSize) && (event.getY() < m_cornerSize))
    {
      // only finished taps count
      switch (action) {
      case MotionEvent.ACTION_UP:
        // A tap that comes too late after the previous one resets the count and is not counted.
        if ((leftTapCount != 0) && (System.currentTimeMillis() - lastTapTime >= m_delayTime)) {
          leftTapCount = 0;
          break;
        }
        leftTapCount += 1;
        lastTapTime = System.currentTimeMillis();
        // The first left tap sets A. A left tap after A and B sets C. Any other left tap starts
        // the sequence again with A.
        if ((!statePressA) && (!statePressB) && (!statePressC)) {
          statePressA = true;
        }
        else if ((statePressA) && (statePressB) && (!statePressC)) {
          statePressC = true;
        }
        else {
          statePressC = false;
          statePressB = false;
          statePressA = true;
        }
        if (leftTapCount == TAP_COUNT_MAX) {
          leftTapCount = 0;

          // The error report appears only when an earlier error list exists and the state is one
          // that started a new list.
          if ((m_prevErrorMessage != "") && ((this.layoutState == 1) || (this.layoutState == 14) || (this.layoutState == 5) || (this.layoutState == 31)))
          {
            m_Dialog = new AlertDialog.Builder(this).setNeutralButton("Close", null).create();
            String str = "Configuration: " + buildConfigString();
            str = str + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
            str = str + "\nGame: " + getString(R.string.app_name) + " " + "2.2.0";
            str = str + "\nError:" + m_prevErrorMessage;
            m_Dialog.setMessage(str);
            m_Dialog.setTitle("Installer version 3.5.");
            m_Dialog.show();
            dialogShown = true;
          }
        }
        break;
      default:
        break;
      }
    }
    else if ((event.getX() < width) && (event.getX() > width - m_cornerSize) && (event.getY() < m_cornerSize))
    {
      // Any right-corner tap breaks the three-tap left sequence.
      leftTapCount = 0;
      switch (action) {
      case MotionEvent.ACTION_UP:
        // Inside the time window, a right tap after A sets B, and a right tap after A, B and C
        // shows the info dialog. Otherwise, or when too late, all flags reset.
        if (System.currentTimeMillis() - lastTapTime < m_delayTime) {
          if ((statePressA) && (!statePressB)) {
            lastTapTime = System.currentTimeMillis();
            statePressB = true;
            break;
          }
          if ((statePressA) && (statePressB) && (statePressC)) {
            statePressC = false;
            statePressB = false;
            statePressA = false;
            m_Dialog = new AlertDialog.Builder(this).setNeutralButton("Close", null).create();
            String str = "Configuration: " + buildConfigString();
            str = str + "\nInstallation Path: " + DATA_PATH;
            String strBiggest = "";
            if (pack_biggestFile != -1L) {
              DecimalFormat mFormat = new DecimalFormat("#,##0.00");
              strBiggest = mFormat.format((pack_biggestFile >> 10) / 1024.0) + " MB";
            }
            str = str + "\nBiggest file: " + strBiggest;
            str = str + "\nNumber of files: " + (pack_NoFiles != -1 ? "" + pack_NoFiles : "");
            m_Dialog.setMessage(str);
            m_Dialog.setTitle("Installer version 3.5.");
            m_Dialog.show();
            dialogShown = true;
            break;
          }
          statePressC = false;
          statePressB = false;
          statePressA = false;
          break;
        }
        statePressC = false;
        statePressB = false;
        statePressA = false;
        rightTapCount = 0;
        break;
      default:
        break;
      }
    }
    else
    {
      statePressC = false;
      statePressB = false;
      statePressA = false;
      rightTapCount = 0;
    }

    return dialogShown;
  }

  /**
   * Records focus for reporting by notification or by bringing the activity forward, for the
   * 30-second limit in state 7, and for the wait at the end of run.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    this.windowFocused = hasFocus;
    s_isPauseGame = !hasFocus;
    this.lastFocusTime = System.currentTimeMillis();
  }

  /**
   * Worker thread. It runs the state machine until the game may start or the user has decided,
   * then restores the earlier Wi-Fi state, waits for window focus and finishes with success or
   * failure. It needs a Looper because parts of the state machine create Handler-based helpers
   * from this thread.
   */
  @Override
  public void run() {
    Looper.prepare();

    this.layoutState = 0;
    this.downloadStep = 0;
    this.downloadError = 0;
    this.gameLaunchAllowed = true;
    this.downloadTracked = false;

    this.decimalFormat = new DecimalFormat("#,##0.00");

    while ((this.layoutState != 21) && (!sbStarted)) {
      this.loopBusy = false;
      long loopStart = System.currentTimeMillis();

      if (bIsPaused) {
        // while paused only a running download keeps working
        if (((this.layoutState != 12) && (this.layoutState != 20)) || ((this.layoutState == 12) && (this.downloadStep != 7) && (this.downloadStep != 5))) {
          try {
            Thread.sleep(50L);
          }
          catch (Exception ignored)
          {
          }
          continue;
        }
        // A paused download still polls, but more slowly, with 100 ms extra per tick.
        if ((this.layoutState == 12) && (this.downloadStep == 7)) {
          try {
            Thread.sleep(100L);
          }
          catch (Exception ignored)
          {
          }
        }
      }

      runStateMachine();

      // While polling, the pause shrinks as the tick takes longer. Example: a 10 ms tick sleeps
      // 50/10 = 5 ms, and a tick longer than 50 ms sleeps 0. Other states sleep 20 ms per tick.
      if ((this.layoutState == 12) && (this.downloadStep == 7)) {
        if (System.currentTimeMillis() - loopStart == 0L) {
          try {
            Thread.sleep(50L);
          }
          catch (Exception ignored)
          {
          }
        } else {
          try {
            Thread.sleep(50L / (System.currentTimeMillis() - loopStart));
          }
          catch (Exception ignored)
          {
          }
        }
      } else {
        try {
          Thread.sleep(20L);
        }
        catch (Exception ignored)
        {
        }
      }
      this.loopBusy = true;
    }

    if ((this.downloadError == 0) && (this.gameLaunchAllowed))
    {
      // restore the wifi state from before the install
      if (getApplicationContext().getPackageManager().checkPermission(Manifest.permission.CHANGE_WIFI_STATE, "com.solsatra.microwidget") == PackageManager.PERMISSION_GRANTED) {
        // wifiNeedsDisable means the installer turned Wi-Fi on, and wifiNeedsEnable means it
        // turned Wi-Fi off, so the opposite change is applied here.
        if (this.wifiNeedsDisable) {
          this.wifiManager.setWifiEnabled(false);
        }
        else if (this.wifiNeedsEnable) {
          this.wifiManager.setWifiEnabled(true);
        }
      }

      Tracking.onLaunchGame(2);
      sbStarted = true;
      // Waits until the window has focus again before finishing.
      while (s_isPauseGame)
        try {
          Thread.sleep(100L);
        }
        catch (Exception ignored)
        {
        }
    }
    C2DMAndroidUtils.InstallerOnFinish();
    // Success needs no download error and launch still allowed. An empty folder preference at this
    // point is filled by setSdFolderForSpace before finishing.
    if ((this.downloadError == 0) && (this.gameLaunchAllowed)) {
      String sdFolderPref = SUtils.getPreferenceString("SDFolder", "", mPreferencesName);
      if (sdFolderPref.equals("")) {
        setSdFolderForSpace(0L);
        createNoMedia(sd_folder);
        SaveDateLastUpdate(DATA_PATH);
      }

      finishWithSuccess();
    }
    else {
      finishWithFailure();
    }
  }
}
