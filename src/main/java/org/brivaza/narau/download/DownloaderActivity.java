package org.brivaza.narau.download;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.brivaza.narau.Narau;
import org.brivaza.narau.R;
import org.brivaza.narau.common.AppException;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.db.InfosDB;

public class DownloaderActivity extends FragmentActivity {

	public static final String KEY_LOG_MSGS = "log";
	public static final String KEY_CURRENT_DB = "db";
	public static final String UPDATE_PROCESS = "upd";

	private static final String TAG = DownloaderActivity.class.getSimpleName();

	private enum CurrentScreen {
		NONE, FIRST_RUN, QUESTION, DOWNLOADING, DOWNLOAD_DONE, INIT_ERROR
	}

	// The source which triggered the launch of the downloader activity 

	public enum LauncherSource {
		NONE, FIRST_RUN, UPDATE, NOTIFICATION
	}

	/**
	 * Kept static so the current screen survives the activity being recreated, for example on
	 * rotation. onCreate switches on it to rebuild the same screen, and isActive reads it.
	 */
	private static CurrentScreen currentScreen = CurrentScreen.NONE;
	
	private ProgressBar progressBar = null;
	private ProgressBar progressBarTotal = null;
	private ProgressDialog progressDialog = null;
	private TextView textViewDatabase = null;
	private TextView textViewDownloadSpeed = null;
	private TextView textViewLog = null;
	private LauncherSource launcherSource = LauncherSource.NONE;


	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (false == Common.isInitDone()) {
			try {
				Common.init(super.getApplicationContext());
			} catch (AppException ae) {
				super.setContentView(R.layout.menu_init_error);
				TextView tv = (TextView)super.findViewById(R.id.initErrorTextView);
				tv.setText(ae.getMessage());
				currentScreen = CurrentScreen.INIT_ERROR;
			}
		}

		// A missing extra yields null, which takes the cancel branch.
		launcherSource = (LauncherSource) super.getIntent().getSerializableExtra(UPDATE_PROCESS);
		if (launcherSource != LauncherSource.NOTIFICATION) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(R.id.download_db_notification);
		}
		else {
			Narau.finishOnUpdateDB();
		}

		switch (currentScreen) {
		case NONE: {
			// test if we are in read/only mode - can't do anything interesting
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
				super.setContentView(R.layout.menu_init_error);
				TextView tv = (TextView)super.findViewById(R.id.initErrorTextView);
				tv.setText(R.string.initSdcardReadOnly);
			}
			else {
				// Any launcher other than FIRST_RUN skips the welcome screen and goes straight to
				// fetching the DB infos.
				if (launcherSource != LauncherSource.FIRST_RUN) {
					onClickButtonFirstRunContinue(null);
				}
				else {
					showFirstRunScreen();
				}
			}
			// inform user about some obsolete files which may be deleted
			if (!CommonDB.oldDBFiles.isEmpty()) {
				DialogDeleteOldDB dialog = new DialogDeleteOldDB();
				dialog.show(super.getSupportFragmentManager(), "DeleteOldDB");
			}
		}
		break;
		case FIRST_RUN: showFirstRunScreen(); break;
		case QUESTION: showDownloadViewQuestion(); break;
		case DOWNLOADING:
		case DOWNLOAD_DONE: showDownloadView(); break;
		case INIT_ERROR: // do nothing on rotate
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches this instance from the downloader so a destroyed activity gets no UI updates.
		// showDownloadView attaches the new instance.
		DownloaderGzipDB.updateUIActivity(null);
	}

	// Avoid back navigation: go to the home screen instead

	@Override
	public void onBackPressed() {
		// Going to the home screen instead of finishing keeps this activity and any running
		// download alive.
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(setIntent);
	}

	/************************** EVENT LISTENERS WHEN WE HIT A BUTTON **************************/

	// Question screen: start downloading the selected DBs

	public void onClickButtonQuestionContinue(View v) {

		// The state is set before the views so a recreated activity returns to the download view.
		currentScreen = CurrentScreen.DOWNLOADING;

		// No database stays open while the downloader runs.
		CommonDB.closeDatabases();
		showDownloadView();
		DownloaderGzipDB.download(this);
	}
	
	
	// Just starting: proceed to fetch lookup infos

	public void onClickButtonFirstRunContinue(View v) {

		// The error layout is set first so that dbInfoJobDone can write a failure message into its
		// initErrorTextView.
		super.setContentView(R.layout.menu_init_error);
		String waitMessage = super.getString(R.string.downloadQuestionFetchURL);
		progressDialog = ProgressDialog.show(this, "", waitMessage, true);
		DownloaderDBInfos.startDownload(this);
	}


	// Download done: go back to the main activity

	public void onClickButtonDownloadContinue(View v) {

		// Resetting the static state lets the next launch start from the NONE branch of onCreate.
		currentScreen = CurrentScreen.NONE;
		DownloaderGzipDB.clean();
		Intent intent = new Intent(super.getApplicationContext(), Narau.class);
		super.startActivity(intent);
		super.finish();
	}


	// User has chosen from question screen to cancel the process

	public void onClickButtonCancel(View v) {

		if (null != progressDialog) {
			progressDialog.dismiss(); progressDialog = null;
		}
		// Clears the static state first, so isActive reports false once the download is stopped.
		currentScreen = CurrentScreen.NONE;
		DownloaderGzipDB.prematureThreadStop();
		super.finish();
		Common.clean();
		Intent intent = new Intent(super.getApplicationContext(), Narau.class);
		super.startActivity(intent);
	}

	
	// Checkbox state changed on the DB download question screen

	public void onClickCheckBoxDB(View v) {

		ArrayList<InfosDB> iDBList = CommonDB.listDBInfos;
		int count = iDBList.size();
		ColorStateList orange = super.getResources().getColorStateList(R.color.text_color_orange);
		ColorStateList green = super.getResources().getColorStateList(R.color.text_color_green);
		String textDelete = super.getString(R.string.downloadQuestionDelete);
		String textHaveLatest = super.getString(R.string.downloadQuestionHaveLatest);
		String textUpdateAvail = super.getString(R.string.downloadQuestionUpdateAvail);

		InfosDB iDB;

		// first pass:
		// if an action is implied when checkbox has just been checked,
		// implement it

		if (null != v) {
			iDB = (InfosDB)v.getTag();
			CheckBox cb = (CheckBox)v;
			// For a DB already at the latest version the checkbox is inverted: checking it means
			// delete rather than download.
			if (iDB.haveLatest() && cb.isChecked()) {
				// uncheck and delete: if I have update, don't waste bandwidth by
				// re-downloading each time I switch the checkbox!
				iDB.action = InfosDB.Action.delete;
			}
			else {
				if (cb.isChecked()) {
					iDB.action = InfosDB.Action.download;
				}
				else {
					iDB.action = InfosDB.Action.none;
				}
			}
		}

		// second pass: enforce consistency on the DBs checkboxes:
		// get through the DB list, when we come by a Main DB,
		// update the checkboxes according right after

		InfosDB currentDB;

		// Rows are indexed by their position in the full list, including skipped entries. This
		// keeps the same i that showDownloadViewQuestion used for genNewViewIds.
		for (int i = 0; i < count; i++) {
			iDB = iDBList.get(i);
			// ignore DB which weren't fetched (passed to the constructor as
			// parameters, but none was found on the server)
			if (null == iDB.downloadCreationDate) {
				iDB.action = InfosDB.Action.none;
				continue;
			}
			if (iDB.isMain()) {
				currentDB = iDB;
				if (iDB.haveLatest()) {
					ViewGroup vg = (ViewGroup) iDB.checkBox.getParent();
					TextView tvInfos = (TextView)findViewByNewId(i, vg, R.id.downloadQuestionPartTextViewInfosOther);
					// make sure it is displayed
					tvInfos.setVisibility(View.VISIBLE);
					// get other views
					View tvDate = findViewByNewId(i, vg, R.id.downloadQuestionPartTextViewInfosDate);
					View tvTrans = findViewByNewId(i, vg, R.id.downloadQuestionPartTextViewTranslation);
					// disable or re-enable main DB infos according to user's choice
					if (iDB.checkBox.isChecked()) {
						iDB.action = InfosDB.Action.delete;
						tvInfos.setText(textDelete);
						tvInfos.setTextColor(orange);
						tvInfos.setEnabled(false);
						tvDate.setEnabled(false);
						tvTrans.setEnabled(false);
					}
					else {
						iDB.action = InfosDB.Action.none;
						tvInfos.setText(textHaveLatest);
						tvInfos.setTextColor(green);
						tvInfos.setEnabled(true);
						tvDate.setEnabled(true);
						tvTrans.setEnabled(true);
					}
					// ensure right consistency for sublang DB checkboxes
					int wouldHaveActionsSub = 0;
					InfosDB firstSub = null;
					for (int j = i + 1; j < count; j++) {
						iDB = iDBList.get(j);
						if (iDB.type != currentDB.type) {
							break;
						}
						// a sub DB which wasn't fetched has no checkbox
						if (null == iDB.downloadCreationDate) continue;
						if (null == firstSub) {
							firstSub = iDB;
						}
						ViewGroup vgSub = (ViewGroup) iDB.checkBox.getParent();
						tvInfos = (TextView)findViewByNewId(j, vgSub, R.id.downloadQuestionPartTextViewInfosOther);
						// While the main DB is set for deletion its sub DBs are locked. Existing
						// ones are shown checked as deletions.
						if (InfosDB.Action.delete == currentDB.action) {
							// if main DB will be deleted, sub DBs can't be
							// selected: delete those which exist
							iDB.checkBox.setEnabled(false);
							if (iDB.exists()) {
								iDB.action = InfosDB.Action.delete;
								tvInfos.setVisibility(View.VISIBLE);
								tvInfos.setText(textDelete);
								tvInfos.setTextColor(orange);
								iDB.checkBox.setChecked(true);
							}
							else {
								iDB.action = InfosDB.Action.none;
								tvInfos.setVisibility(View.GONE);
								iDB.checkBox.setChecked(false);
							}
							continue;
						}
						else {
							// most frequent case, main DB is kept, count sub DBs
							// which would be downloaded or deleted
							iDB.checkBox.setEnabled(true);
							// A click on the main checkbox resets all of its sub DBs to unchecked
							// with no action, before they are counted.
							if (v == currentDB.checkBox) {
								iDB.checkBox.setChecked(false);
								iDB.action = InfosDB.Action.none;
								tvInfos.setVisibility(View.GONE);
							}
							boolean iDBIsLatest = iDB.haveLatest();
							boolean iDBCheckBoxChecked = iDB.checkBox.isChecked();
							// Counts sub DBs whose checkbox differs from what is on disk. Latest
							// and unchecked means delete; outdated and checked means download.
							if ( (iDBIsLatest && iDBCheckBoxChecked == false) ||
									(false == iDBIsLatest && iDBCheckBoxChecked == true)) {
								wouldHaveActionsSub++;
							}
						}
					}
					// The main DB is kept unchanged but none of its sub DBs would change, while at
					// least one exists.
					if (0 == wouldHaveActionsSub && InfosDB.Action.none == currentDB.action && null != firstSub) {
						// The click came from elsewhere, so a main DB with no sub languages left
						// is marked for deletion.
						if (v != currentDB.checkBox) {
							// force deletion on main DB now we'll miss all its sub lang DB
							currentDB.checkBox.setChecked(true);
							currentDB.action = InfosDB.Action.delete;
						}
						else {
							// user has just unchecked main DB: keep an action on first sub DB
							if (firstSub.haveLatest()) {
								firstSub.checkBox.setChecked(false);
								firstSub.action = InfosDB.Action.none;
							}
							else {
								firstSub.checkBox.setChecked(true);
								firstSub.action = InfosDB.Action.download;
							}
						}
						// redo onClickCheckBoxDB checking right now cause not done
						onClickCheckBoxDB(null);
						return;
					}
				}
				else {
					// new available DB
					ViewGroup vg = (ViewGroup) iDB.checkBox.getParent();
					TextView tvInfos = (TextView)findViewByNewId(i, vg, R.id.downloadQuestionPartTextViewInfosOther);
					tvInfos.setTextColor(green);
					tvInfos.setText(textUpdateAvail);
					// A main DB being downloaded needs at least one sub DB with an action. When
					// none has one, the first sub DB is forced to download, or kept if it is
					// already latest.
					if (iDB.checkBox.isChecked()) {
						// main DB will be downloaded: make sure at least one sub DB has an action
						iDB.action = InfosDB.Action.download;
						int wouldHaveActionsSub = 0;
						InfosDB firstSub = null;
						for (int j = i + 1; j < count; j++) {
							iDB = iDBList.get(j);
							if (iDB.type != currentDB.type) {
								break;
							}
							// a sub DB which wasn't fetched has no checkbox
							if (null == iDB.downloadCreationDate) continue;
							iDB.checkBox.setEnabled(true);
							if (null == firstSub) {
								firstSub = iDB;
							}
							if (iDB.checkBox.isChecked() && false == iDB.haveLatest()) {
								wouldHaveActionsSub++;
							}
							else if (false == iDB.checkBox.isChecked() && iDB.haveLatest()) {
								wouldHaveActionsSub++;
							}
						}
						if (0 == wouldHaveActionsSub && null != firstSub) {
							if (firstSub.haveLatest()) {
								firstSub.checkBox.setChecked(false);
								firstSub.action = InfosDB.Action.none;
							}
							else {
								firstSub.checkBox.setChecked(true);
								firstSub.action = InfosDB.Action.download;
							}
						}
					}
					else {
						// this is most frequent case: user unchecked main DB,
						// propagate to disable all sub-lang DBs, plus delete
						// those which exist
						if (iDB.exists()) {
							iDB.action = InfosDB.Action.delete;
							tvInfos.setText(textDelete);
							tvInfos.setTextColor(orange);
						}
						else {
							iDB.action = InfosDB.Action.none;
							tvInfos.setText(textUpdateAvail);
							tvInfos.setTextColor(green);
						}
						for (int j = i + 1; j < count; j++) {
							iDB = iDBList.get(j);
							if (iDB.type != currentDB.type) {
								break;
							}
							// a sub DB which wasn't fetched has no checkbox
							if (null == iDB.downloadCreationDate) continue;
							// update text infos about its sub-lang DBs
							iDB.checkBox.setEnabled(false);
							vg = (ViewGroup) iDB.checkBox.getParent();
							tvInfos = (TextView)findViewByNewId(j, vg, R.id.downloadQuestionPartTextViewInfosOther);
							if (iDB.exists()) {
								iDB.action = InfosDB.Action.delete;
								iDB.checkBox.setChecked(true);
								tvInfos.setVisibility(View.VISIBLE);
								tvInfos.setText(textDelete);
								tvInfos.setTextColor(orange);
								tvInfos.setEnabled(false);
							}
							else {
								iDB.checkBox.setChecked(false);
								iDB.action = InfosDB.Action.none;
								tvInfos.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			else {
				// sub language DB already managed from main DB above
				ViewGroup vg = (ViewGroup) iDB.checkBox.getParent();
				TextView tvInfos = (TextView)findViewByNewId(i, vg, R.id.downloadQuestionPartTextViewInfosOther);
				// Disabled sub DBs already had their action set while their main DB was handled
				// above.
				if (iDB.checkBox.isEnabled()) {
					// update sub DB infos according to user's choice
					tvInfos.setEnabled(true);
					if (iDB.haveLatest()) {
						if (iDB.checkBox.isChecked()) {
							iDB.action = InfosDB.Action.delete;
							tvInfos.setVisibility(View.VISIBLE);
							tvInfos.setText(textDelete);
							tvInfos.setTextColor(orange);
						}
						else {
							iDB.action = InfosDB.Action.none;
							tvInfos.setVisibility(View.VISIBLE);
							tvInfos.setText(textHaveLatest);
							tvInfos.setTextColor(green);
						}
					}
					else {
						// An outdated sub DB that exists is either downloaded again (checked) or
						// deleted (unchecked). It is never left as it is.
						if (iDB.exists()) {
							if (iDB.checkBox.isChecked()) {
								iDB.action = InfosDB.Action.download;
								tvInfos.setVisibility(View.VISIBLE);
								tvInfos.setText(textUpdateAvail);
								tvInfos.setTextColor(green);
							}
							else {
								iDB.action = InfosDB.Action.delete;
								tvInfos.setVisibility(View.VISIBLE);
								tvInfos.setText(textDelete);
								tvInfos.setTextColor(orange);
							}
						}
						else {
							tvInfos.setVisibility(View.GONE);
							if (iDB.checkBox.isChecked()) {
								iDB.action = InfosDB.Action.download;
							}
							else {
								iDB.action = InfosDB.Action.none;
							}
						}
					}
				}
				else {
					tvInfos.setEnabled(false);
				}
			}
		}

		// summarize potentiel downloads and update available space

		long totalDownloadSize = 0L;
		long totalSDUsage = 0L;

		for (int i = 0; i < count; i++) {
			iDB = iDBList.get(i);
			if (InfosDB.Action.download == iDB.action) {
				// A download replaces any existing file, so only the size difference counts on the
				// SD card. For example, a 40 MB DB over a 35 MB file adds 5 MB.
				totalDownloadSize += iDB.gzSize;
				totalSDUsage += iDB.dbSize;
				if (iDB.exists()) {
					totalSDUsage -= iDB.file.length();
				}
			}
			else if (InfosDB.Action.delete == iDB.action) {
				// A deletion subtracts the announced DB size, not the size of the file on disk.
				totalSDUsage -= iDB.dbSize;
			}
		}

		StringBuilder sbTotalMsg = new StringBuilder();

		if (totalDownloadSize > 0L) {
			sbTotalMsg.append(String.format(super.getString(R.string.downloadQuestionDownloadTotalSize), bytesToHumanSize(totalDownloadSize)));
		}
		if (totalSDUsage > 0L) {
			if (sbTotalMsg.length() > 0) {
				sbTotalMsg.append('\n');
			}
			sbTotalMsg.append(String.format(super.getString(R.string.downloadQuestionSDUsedSize), bytesToHumanSize(totalSDUsage)));
		}
		else if (totalSDUsage < 0L) {
			if (sbTotalMsg.length() > 0) {
				sbTotalMsg.append('\n');
			}
			sbTotalMsg.append(String.format(super.getString(R.string.downloadQuestionSDFreeSize), bytesToHumanSize(totalSDUsage)));
		}

		TextView tvTotal = (TextView)super.findViewById(R.id.downloadQuestionTextViewTotal);
		if (sbTotalMsg.length() > 0) {
			tvTotal.setVisibility(View.VISIBLE);
			tvTotal.setText(sbTotalMsg);
		}
		else {
			tvTotal.setVisibility(View.GONE);
		}

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The cast to long comes before the multiply so large cards don't overflow int. For
		// example, 2,000,000 blocks of 4096 bytes is about 8.2e9 bytes.
		long availSpace_bytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();

		TextView tvLow = (TextView)super.findViewById(R.id.downloadQuestionTextViewWarnLowSpace);

		// warn user if DBs will consume all left space on SD card

		if (availSpace_bytes <= totalSDUsage) {
			String msgLowSpace = String.format(super.getString(R.string.downloadQuestionWarnLowSpace), bytesToHumanSize(availSpace_bytes), bytesToHumanSize(totalSDUsage));
			tvLow.setText(msgLowSpace);
			tvLow.setVisibility(View.VISIBLE);
		}
		else {
			tvLow.setVisibility(View.GONE);
		}

		// disable OK button if no action configured or not enough space

		Button btOK = (Button)super.findViewById(R.id.downloadQuestionButtonContinue);
		// OK is enabled only when there is something to summarize and no low-space warning is
		// shown.
		if (tvTotal.getVisibility() == View.VISIBLE && tvLow.getVisibility() == View.GONE) {
			btOK.setEnabled(true);
		}
		else {
			btOK.setEnabled(false);
		}
	}

	/************************** UTILITY METHODS **************************/

	// Display the first run screen

	private void showFirstRunScreen() {


		super.setContentView(R.layout.download_firstrun);

		// fill text view with welcome message 

		// Decoded as one stream, so a character split between two reads stays whole.
		InputStreamReader is = new InputStreamReader(getResources().openRawResource(R.raw.welcome), Charset.forName(Common.CHARSET_UTF8));
		char[] buffer = new char[512];
		StringBuilder sbWelcome = new StringBuilder(512);
		boolean eof = false;
		try {
			do {
				int count = is.read(buffer);
				if (-1 == count) eof = true;
				else {
					sbWelcome.append(new String(buffer, 0, count));
				}
			} while (false == eof);
		}
		catch (IOException ioe) { Log.e(TAG, ioe.getMessage(), ioe); }
		try { is.close(); }
		catch (IOException ioe) { Log.e(TAG, ioe.getMessage(), ioe); }
		Spanned spWelcome = Html.fromHtml(sbWelcome.toString());
		TextView tv = (TextView) super.findViewById(R.id.downloadFirstRunTextViewWelcome);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(spWelcome);
		currentScreen = CurrentScreen.FIRST_RUN;
	}

	// Some utility functions to build different views when
	// downloading a lot of files

	private static int getNewViewId(int i, int oldId) {

		// Row position goes in the high part and the layout id's low 8 bits in the low part. For
		// example, row 2 and an id whose low byte is 21 give 2*256+21 = 533. Ids in one row stay
		// distinct only while the row layout's ids differ in their low 8 bits.
		return 256*i+(oldId % 256);
	}

	/**
	 * Renumbers only leaf views, recursing through nested groups. Every later lookup must go
	 * through findViewByNewId with the same row index i.
	 */
	private static void genNewViewIds(int i, ViewGroup vg) {

		int childCount = vg.getChildCount();
		for (int j = 0; j < childCount; j++) {
			View v = vg.getChildAt(j);
			if (v instanceof ViewGroup) {
				genNewViewIds(i, (ViewGroup)v);
			}
			else {
				int oldId = v.getId();
				// Views without an id (zero or negative, e.g. View.NO_ID) are left untouched.
				if (oldId > 0) {
					int id = getNewViewId(i, oldId);
					v.setId(id);
				}
			}
		}
	}

	private static View findViewByNewId(int i, ViewGroup vg, int oldId) {

		int newId = getNewViewId(i, oldId);
		return vg.findViewById(newId);
	}

	// Show the download question activity

	private void showDownloadViewQuestion() {

		super.setContentView(R.layout.download_question);
		currentScreen = CurrentScreen.QUESTION;

		LinearLayout ll = (LinearLayout) super.findViewById(R.id.downloadQuestionLayoutCheckboxes);
		LayoutInflater inflater = super.getLayoutInflater();
		ArrayList<InfosDB> iDBList = CommonDB.listDBInfos;
		int count = iDBList.size();
		ViewGroup vg;
		TextView tvUpdate;		
		InfosDB iDB, mainDB = null;

		for (int i = 0; i < count; i++) {

			vg = null;
			iDB = iDBList.get(i);
			// ignore DB which weren't fetched (passed to the constructor as
			// parameters, but none was found on the server)
			if (null == iDB.downloadCreationDate) continue;
			if (iDB.isMain()) {
				mainDB = iDB;
				// main dictionary
				vg = (ViewGroup) inflater.inflate(R.layout.download_question_cb_main, null);
				// make view ids unique for each position in the list
				genNewViewIds(i, vg);
				CheckBox cb = (CheckBox)findViewByNewId(i, vg, R.id.downloadQuestionPartCheckBox);
				String cbText = String.format(super.getString(R.string.downloadQuestionSizeMain), iDB.userNameDBType,
						bytesToHumanSize(iDB.gzSize), bytesToHumanSize(iDB.dbSize));
				cb.setText(cbText); 
				cb.setTag(iDB);
				iDB.checkBox = cb;
				TextView tvDate = (TextView)findViewByNewId(i, vg, R.id.downloadQuestionPartTextViewInfosDate);
				DateFormat df = DateFormat.getDateTimeInstance();
				tvDate.setText(super.getString(R.string.downloadQuestionUpdateDate, df.format(iDB.downloadCreationDate)));
				tvUpdate = (TextView)findViewByNewId(i, vg, R.id.downloadQuestionPartTextViewInfosOther);
				if (iDB.exists()) {
					tvUpdate.setVisibility(View.VISIBLE);
					if (iDB.haveLatest()) {
						iDB.action = InfosDB.Action.none;
						tvUpdate.setText(R.string.downloadQuestionHaveLatest);
						tvUpdate.setTextColor(super.getResources().getColorStateList(R.color.text_color_orange));
						cb.setChecked(false);
					}
					else {
						iDB.action = InfosDB.Action.download;
						cb.setChecked(true);
						tvUpdate.setText(R.string.downloadQuestionUpdateAvail);
						tvUpdate.setTextColor(super.getResources().getColorStateList(R.color.text_color_green));
					}
				}
				else {
					iDB.action = InfosDB.Action.download;
					cb.setChecked(true);
					tvUpdate.setVisibility(View.GONE);
				}
			}
			else {
				// sub dictionary
				if (null != mainDB) {
					vg = (ViewGroup) inflater.inflate(R.layout.download_question_cb_sub, null);
					// make view ids unique for each position in the list
					genNewViewIds(i, vg);
					CheckBox cb = (CheckBox)findViewByNewId(i, vg, R.id.downloadQuestionPartCheckBox);
					String cbText = String.format(super.getString(R.string.downloadQuestionSizeSub), iDB.language,
							bytesToHumanSize(iDB.gzSize), bytesToHumanSize(iDB.dbSize));
					cb.setText(cbText);
					iDB.checkBox = cb;
					cb.setTag(iDB);
					// Initial sub DB state. With the main DB at latest, nothing is selected. With
					// an outdated main DB present, existing sub DBs are downloaded again. With no
					// main DB present, any sub DB not at latest is downloaded.
					if (mainDB.haveLatest()) {
						cb.setChecked(false);
						iDB.action = InfosDB.Action.none;
					}
					else if (mainDB.exists()) {
						if (iDB.exists()) {
							cb.setChecked(true);
							iDB.action = InfosDB.Action.download;
						}
						else {
							cb.setChecked(false);
							iDB.action = InfosDB.Action.none;
						}
					}
					else {
						if (iDB.haveLatest()) {
							cb.setChecked(false);
							iDB.action = InfosDB.Action.none;
						}
						else {
							cb.setChecked(true);
							iDB.action = InfosDB.Action.download;
						}
					}
				}
			}
			if (null != vg) {
				// The row container takes the plain list position as its id; only its children
				// were renumbered.
				vg.setId(i);
				ll.addView(vg);
			}
		}
		// refresh actions, infos texts and totals
		onClickCheckBoxDB(null);
	}

	// Shows a particular screen showing a progress bar and logs

	private void showDownloadView() {

		super.setContentView(R.layout.download);
		textViewDownloadSpeed = (TextView) super.findViewById(R.id.downloadTextViewSpeed);
		textViewLog = (TextView) super.findViewById(R.id.downloadTextViewLogs);
		textViewDatabase = (TextView) super.findViewById(R.id.downloadTextViewDatabase);
		progressBar = (ProgressBar) super.findViewById(R.id.downloadProgressBarDatabase);
		progressBarTotal = (ProgressBar) super.findViewById(R.id.downloadProgressBarTotal);
		DownloaderGzipDB.updateUIActivity(this);
	}

	// Call-back method

	void dbInfoJobDone(boolean retValue, String message) {

		// Assumes the wait dialog created in onClickButtonFirstRunContinue is still showing.
		progressDialog.dismiss(); progressDialog = null;
		if (retValue) {
			// sort the DB infos and display them on the checkboxes view
			Collections.sort(CommonDB.listDBInfos);
			showDownloadViewQuestion();
		}
		else {
			TextView tv = (TextView)super.findViewById(R.id.initErrorTextView);
			tv.setText(message);
		}
	}

	// Updates of the UI thread

	/**
	 * @param progressTotal progress of the whole download
	 * @param progress progress of the current database
	 * @param speed in byte/second, -1 if can't be determined
	 */
	public void updateDownloadProgressAndSpeed(int progressTotal, int progress, long speed) {

		// A speed of -1 clears the speed text.
		if (null != textViewDownloadSpeed && speed >= 0) {
			String text = super.getString(R.string.downloadSpeed, bytesToHumanSize(speed));
			textViewDownloadSpeed.setText(text);
		}
		else {
			textViewDownloadSpeed.setText("");
		}
		progressBar.setProgress(progress);
		progressBarTotal.setProgress(progressTotal);
	}

	public void updateDownloadLog(StringBuilder log) {

		textViewLog.setText(Html.fromHtml(log.toString()));
	}

	public void updateDownloadName(String value) {

		textViewDatabase.setText(value);
	}

	// Inform the UI units are downloaded
	public void downloadComplete() {

		super.findViewById(R.id.downloadButtonCancel).setVisibility(View.GONE);
		super.findViewById(R.id.downloadButtonContinue).setVisibility(View.VISIBLE);
		textViewDownloadSpeed.setText("");
		// Passing -1 as speed blanks the speed text while both bars are filled.
		updateDownloadProgressAndSpeed(100, 100, -1);
		currentScreen = CurrentScreen.DOWNLOAD_DONE;
		Common.clean();
	}
	
	private String bytesToHumanSize(long bytes) {
		
		String[] byteSizeHumanDisplay = super.getResources().getStringArray(R.array.byteSizeHumanDisplay);
		float fValue = Math.abs(bytes);
		int i = 0;
		// Divides by 1024 only while the value is strictly above 1024, so exactly 1024 bytes stays
		// at index 0. For example, 1,572,864 bytes gives 1.5 with suffix index 2.
		while (fValue > 1024 && i < byteSizeHumanDisplay.length) {
			fValue /= 1024;
			i++;
		}

		// Locale.US keeps '.' as the decimal separator whatever the device locale.
		return String.format(Locale.US, "%1$.1f%2$s", fValue, byteSizeHumanDisplay[i]);
	}

	/**
	 * True whenever any downloader screen is in use, including the init error screen.
	 */
	public static boolean isActive() {

		boolean ret = false;

		switch (currentScreen) {
		case FIRST_RUN:
		case QUESTION:
		case DOWNLOADING:
		case DOWNLOAD_DONE:
		case INIT_ERROR:
			ret = true;
			break;
		case NONE:
			ret = false;
			break;
		}
		return ret;
	}

	public static boolean isDownloadDone() {
		return currentScreen == CurrentScreen.DOWNLOAD_DONE;
	}

	public static void resetState() {
		currentScreen = CurrentScreen.NONE;
	}
}
