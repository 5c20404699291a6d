package org.brivaza.narau.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.brivaza.narau.Narau;
import org.brivaza.narau.NarauTestCase;
import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.db.InfosDB;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

public class DownloaderActivityTest extends NarauTestCase {

	/**
	 * The app's external files folder, where downloads land and the tests edit or create database
	 * files.
	 */
	private File dataDir;

	@Before
	public void storageWithRoom() {
		// 4 GB free on the external storage
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		// Set after the free-space stats are registered, before any test builds an activity.
		dataDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	@Test
	public void firstRunDownloadsTheTickedDatabasesThenUpdateShowsWhatIsCurrent() throws Exception {
		// Without firstRunDone this is a first start, so Narau starts the downloader rather than
		// showing its menu.
		DownloaderActivity downloader = (DownloaderActivity)next(Robolectric.buildActivity(Narau.class).setup().get());
		downloader.findViewById(R.id.downloadFirstRunButtonContinue).performClick();
		waitFor(() -> downloader.findViewById(R.id.downloadQuestionLayoutCheckboxes) != null);
		// Five rows, one for each database the server lists.
		assertEquals(5, ((ViewGroup)downloader.findViewById(R.id.downloadQuestionLayoutCheckboxes)).getChildCount());
		// The user unticks the French dictionary.
		infos("dict_fra-2.db").checkBox.performClick();
		View continueButton = downloader.findViewById(R.id.downloadQuestionButtonContinue);
		// Continue stays enabled with four of the five ticked.
		assertTrue(continueButton.isEnabled());
		continueButton.performClick();
		waitFor(() -> downloader.findViewById(R.id.downloadButtonContinue).getVisibility() == View.VISIBLE);
		String log = ((TextView)downloader.findViewById(R.id.downloadTextViewLogs)).getText().toString();
		// Counts the CRC-ok message in the log: split with limit -1 keeps empty trailing parts, so
		// n occurrences give n + 1 parts, and 4 means four files were checked.
		assertEquals(log, 4, log.split(downloader.getString(R.string.downloadInfoCRCOk), -1).length - 1);
		// The unticked database was not fetched.
		assertFalse(new File(dataDir, "dict_fra-2.db").exists());

		// The server now holds a newer kanji database than the one downloaded.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dataDir, "kanjis_jpn-4.db").getPath(), null, 0);
		// A creation time of 0 makes the local copy older than the server's, so the update screen
		// offers it again.
		db.execSQL("UPDATE db_info SET value_int = 0 WHERE key = 'creation_time'");
		db.close();
		downloader.findViewById(R.id.downloadButtonContinue).performClick();
		Narau narau = (Narau)next(downloader);
		ListView menu = (ListView)narau.findViewById(android.R.id.list);
		// With the databases present, all six menu rows are enabled.
		assertEquals(6, menu.getAdapter().getCount());
		for(int i = 0; i < 6; i++) {
			assertTrue(menu.getAdapter().getView(i, null, menu).isEnabled());
		}

		shadowOf(narau).clickMenuItem(R.id.menuMainUpdateDB);
		DownloaderActivity update = (DownloaderActivity)next(narau);
		waitFor(() -> update.findViewById(R.id.downloadQuestionLayoutCheckboxes) != null);
		// The dictionary is reported as current while the kanji file, made older above, is offered
		// as an update.
		assertTrue(rowText("dict_jpn-2.db").contains(update.getString(R.string.downloadQuestionHaveLatest)));
		assertTrue(rowText("kanjis_jpn-4.db").contains(update.getString(R.string.downloadQuestionUpdateAvail)));
		// An update that is available is ticked by default.
		assertTrue(infos("kanjis_jpn-4.db").checkBox.isChecked());
		// The French dictionary, never downloaded, is left alone on update.
		assertEquals(InfosDB.Action.none, infos("dict_fra-2.db").action);
		update.findViewById(R.id.downloadQuestionButtonCancel).performClick();
		assertTrue(update.isFinishing());
	}

	@Test
	public void aDigestMismatchFallsBackToTheNextUrl() throws Exception {
		// Started directly as a first run, skipping Narau, so the test can hand-build the single
		// entry to download.
		Intent intent = new Intent().putExtra(DownloaderActivity.UPDATE_PROCESS, DownloaderActivity.LauncherSource.FIRST_RUN);
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
		// The fallback list gives a 404 URL, then a corrupt copy, then the good one.
		String list = new String(new URL("http://127.0.0.1:8097/db/infos-fallback.txt").openStream().readAllBytes(), "US-ASCII");
		// The regex keeps the kanjis_eng-4.db line that follows a newline, and that line is parsed
		// into an entry with its URLs.
		InfosDB infos = InfosDB.getDBInfoFromLine(list.replaceAll("(?s).*\n(kanjis_eng-4.db [^\n]*).*", "$1"));
		assertEquals(3, infos.url.length);
		// The download action marks this entry as the one to fetch.
		infos.action = InfosDB.Action.download;
		// The button handler is called directly with a null view, starting the download of every
		// entry marked download.
		downloader.onClickButtonQuestionContinue(null);
		waitFor(() -> downloader.findViewById(R.id.downloadButtonContinue).getVisibility() == View.VISIBLE);
		String log = ((TextView)downloader.findViewById(R.id.downloadTextViewLogs)).getText().toString();
		// The log must show, in this order, the 404, the digest mismatch, the move to the next URL
		// and a good check.
		assertTrue(log, log.matches("(?s).*404.*" + downloader.getString(R.string.downloadWarnCRCKo) + ".*"
				+ downloader.getString(R.string.downloadWarnCRCKoNextUrl) + ".*" + downloader.getString(R.string.downloadInfoCRCOk) + ".*"));
		// The file kept is byte for byte the built database, so the corrupt copy was not left in
		// place.
		assertArrayEquals(Files.readAllBytes(new File("stubs/build/kanjis_eng-4.db").toPath()), Files.readAllBytes(infos.file.toPath()));
		downloader.findViewById(R.id.downloadButtonContinue).performClick();
	}

	@Test
	public void noFileIsLeftWhenTheLastUrlFails() throws Exception {
		Intent intent = new Intent().putExtra(DownloaderActivity.UPDATE_PROCESS, DownloaderActivity.LauncherSource.FIRST_RUN);
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
		// The corrupt copy, then a 404.
		String url = " http://127.0.0.1:8097/db/%s/kanjis_eng-4.db.gz";
		InfosDB infos = InfosDB.getDBInfoFromLine("kanjis_eng-4.db 1735689600000 16384 719 e62b71c8a0b48bf2a5bacb94ff09dd0b"
				+ String.format(url, "bad") + String.format(url, "missing"));
		infos.action = InfosDB.Action.download;
		downloader.onClickButtonQuestionContinue(null);
		// Waits for the controller thread to end, so the file check below runs only after every
		// download attempt is over.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "Downloader Controller".equals(t.getName())));
		// After the corrupt copy and then the failed URL, nothing is left at the target path.
		assertFalse(infos.file.exists());
		downloader.findViewById(R.id.downloadButtonCancel).performClick();
	}

	@Test
	public void listLinesTheAppRefuses() throws Exception {
		// Common is initialised first so the parser has its app state.
		Common.init(RuntimeEnvironment.getApplication());
		String fields = " 1735689600000 16384 719 e62b71c8a0b48bf2a5bacb94ff09dd0b ";
		// Each of these three lines is refused with null: a name with no language and number, the
		// same kanji file numbered 3 while 4 is accepted below, and a URL without a scheme.
		assertNull(InfosDB.getDBInfoFromLine("kanjis.db" + fields + "http://127.0.0.1:8097/db/kanjis.db.gz"));
		assertNull(InfosDB.getDBInfoFromLine("kanjis_eng-3.db" + fields + "http://127.0.0.1:8097/db/kanjis_eng-3.db.gz"));
		assertNull(InfosDB.getDBInfoFromLine("kanjis_eng-4.db" + fields + "127.0.0.1/kanjis_eng-4.db.gz"));
		// Refused lines add nothing to the shared list.
		assertTrue(CommonDB.listDBInfos.isEmpty());
		// "nowhere" is dropped as a URL while the line is still accepted with the one valid
		// address.
		InfosDB infos = InfosDB.getDBInfoFromLine("kanjis_eng-4.db" + fields + "nowhere http://127.0.0.1:8097/db/kanjis_eng-4.db.gz");
		assertEquals(1, infos.url.length);
		assertEquals(1, CommonDB.listDBInfos.size());
	}

	@Test
	public void aLanguageTheServerDoesNotListGetsNoRow() throws Exception {
		// Installed first, because the German file is copied from the French dictionary.
		installDatabases();
		// A German dictionary on the device that the list does not name.
		File deu = new File(dataDir, "dict_deu-2.db");
		Files.copy(new File(dataDir, "dict_fra-2.db").toPath(), deu.toPath());
		// The copy now names a language the server's list does not contain.
		execSQL(deu, "UPDATE db_info SET value_str = 'deu' WHERE key = 'lang'");
		// Made after the files are in place, so the next Narau start shows the menu.
		firstRunDone();
		DownloaderActivity update = openUpdate(Robolectric.buildActivity(Narau.class).setup().get());
		// Still five rows: the German file gets none.
		assertEquals(5, ((ViewGroup)update.findViewById(R.id.downloadQuestionLayoutCheckboxes)).getChildCount());
		assertEquals(InfosDB.Action.none, infos("dict_deu-2.db").action);

		// The same with an update of the Japanese dictionary, which the user then unticks.
		execSQL(new File(dataDir, "dict_jpn-2.db"), "UPDATE db_info SET value_int = 0 WHERE key = 'creation_time'");
		update.findViewById(R.id.downloadQuestionButtonCancel).performClick();
		// Cancel returns to Narau; next builds it and the update screen is opened again, now with
		// the update.
		update = openUpdate((Narau)next(update));
		assertTrue(infos("dict_jpn-2.db").checkBox.isChecked());
		infos("dict_jpn-2.db").checkBox.performClick();
		// Unticking the Japanese dictionary turns the English dictionary's action to delete, while
		// the German file stays untouched.
		assertEquals(InfosDB.Action.delete, infos("dict_eng-2.db").action);
		assertEquals(InfosDB.Action.none, infos("dict_deu-2.db").action);
	}

	/** Update databases from the menu, up to the choice screen. */
	private static DownloaderActivity openUpdate(Narau narau) throws Exception {
		shadowOf(narau).clickMenuItem(R.id.menuMainUpdateDB);
		DownloaderActivity update = (DownloaderActivity)next(narau);
		// The checkboxes appear only after the server's list has been read on another thread.
		waitFor(() -> update.findViewById(R.id.downloadQuestionLayoutCheckboxes) != null);
		return update;
	}

	private static void execSQL(File file, String sql) {
		// Flag 0 is SQLiteDatabase.OPEN_READWRITE, needed for the updates.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
		db.execSQL(sql);
		db.close();
	}

	@Test
	public void oldFilesAreOfferedForDeletion() throws Exception {
		// Empty files under these names are enough for the start to list them in
		// CommonDB.oldDBFiles and ask about them in a dialog.
		File jmdict = new File(dataDir, "JMdict.db");
		File kanjis = new File(dataDir, "kanjis.db");
		jmdict.createNewFile();
		kanjis.createNewFile();
		DownloaderActivity downloader = (DownloaderActivity)next(Robolectric.buildActivity(Narau.class).setup().get());
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		// The user keeps the old kanji file.
		shadowOf(dialog).clickOnItem(CommonDB.oldDBFiles.indexOf(kanjis));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion runs on the main looper after the positive button.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(jmdict.exists());
		assertTrue(kanjis.exists());
		// Once handled, the list of old files is emptied.
		assertTrue(CommonDB.oldDBFiles.isEmpty());
		downloader.findViewById(R.id.downloadFirstRunButtonQuit).performClick();
	}

	/** The activity that the given one started. */
	private static Activity next(Activity activity) throws Exception {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The intent is consumed, so calling next twice without a new start gets null and fails.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private static InfosDB infos(String dbName) {
		for(InfosDB infos : CommonDB.listDBInfos) {
			if(infos.dbName.equals(dbName)) {
				return infos;
			}
		}
		// Returns null when no entry has this name; callers dereference it, so a missing database
		// fails the test with an exception.
		return null;
	}

	/** The visible texts of a database's row on the question screen. */
	private static String rowText(String dbName) {
		// The checkbox's parent is the row; each child is read as a TextView, which the checkbox
		// itself also is.
		ViewGroup row = (ViewGroup)infos(dbName).checkBox.getParent();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < row.getChildCount(); i++) {
			if(row.getChildAt(i).getVisibility() == View.VISIBLE) {
				sb.append(((TextView)row.getChildAt(i)).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Runs the main looper until the download threads have brought the condition about. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Twenty seconds in all, to cover list fetches and full downloads.
		long end = System.currentTimeMillis() + 20000;
		// One run of the looper before the first check, so a condition already brought about by
		// queued work passes at once.
		shadowOf(Looper.getMainLooper()).idle();
		while(!condition.getAsBoolean()) {
			// Fails with "timed out" once the limit passes and the condition still does not hold.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
