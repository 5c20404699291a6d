/*
 * Robolectric tests that build the Narau start activity, PreferencesActivity and AboutActivity,
 * then drive them through clicks and menu items. They check started intents, enabled menu entries,
 * dialogs and stored preferences. Tests that call firstRunDone before building Narau get the menu,
 * while the test without it sees the hand-over to the downloader. Helpers read menu states from
 * the list adapter, open a preference's dialog by tapping its row, and move the last language up
 * in the order dialog.
 */
package org.brivaza.narau;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.download.DownloaderActivity;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.preferences.PreferencesActivity;
import org.brivaza.narau.utils.Language;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class NarauTest extends NarauTestCase {

	@Test
	public void firstRunHandsOverToTheDownloader() {
		// setup runs the activity through create, start and resume, so whatever it launches is
		// already queued for getNextStartedActivity.
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		Intent next = shadowOf(narau).getNextStartedActivity();
		assertEquals(DownloaderActivity.class.getName(), next.getComponent().getClassName());
		// The launch reason travels as a serializable extra under the key "upd".
		assertEquals(DownloaderActivity.LauncherSource.FIRST_RUN, next.getSerializableExtra("upd"));
		assertTrue(narau.isFinishing());
	}

	@Test
	public void laterRunShowsTheMenuWithItsEntriesEnabledByTheDatabases() throws Exception {
		firstRunDone();
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		// The writing and drill entries need the kanji database; reading and online need none.
		assertEquals("{DictionaryOfflineActivity=false, DictionaryOnlineActivity=true, DrillMenuFromActivity=false, "
				+ "DrillMenuToActivity=false, LearnReadingMenuActivity=true, LearnWritingMenuActivity=false}",
				menuStates(narau).toString());
		// The missing-database notice is read back from the shadow NotificationManager by its
		// notification id.
		NotificationManager nm = (NotificationManager)narau.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(narau.getString(R.string.notificationDBMissing),
				shadowOf(nm).getNotification(R.id.download_db_notification).tickerText);
		Common.clean();

		installDatabases();
		// Built again after Common.clean and installDatabases, this activity is expected to have
		// no disabled entry.
		narau = Robolectric.buildActivity(Narau.class).setup().get();
		assertFalse(menuStates(narau).containsValue(false));
	}

	/** The enabled state of each menu entry, by its activity. */
	private static Map<String, Boolean> menuStates(Narau narau) {
		ListView list = (ListView)narau.findViewById(android.R.id.list);
		// A TreeMap sorts by name, so the toString asserted above lists entries alphabetically,
		// whatever the adapter order.
		Map<String, Boolean> states = new TreeMap<String, Boolean>();
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			Narau.MenuActivity entry = (Narau.MenuActivity)list.getAdapter().getItem(i);
			// Keeps only the text after the last dot, so both a.b.SomeActivity and .b.SomeActivity
			// become SomeActivity.
			states.put(entry.intent.getComponent().getShortClassName().replaceAll(".*\\.", ""), entry.enabled);
		}
		return states;
	}

	@Test
	public void initErrorShowsItsMessage() {
		// With external storage reported as removed, Narau shows its init error view and the SD
		// card message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		TextView message = (TextView)narau.findViewById(R.id.initErrorTextView);
		assertEquals(narau.getString(R.string.initSdcardNotMounted), message.getText().toString());
		narau.findViewById(R.id.initErrorButtonQuit).performClick();
		assertTrue(narau.isFinishing());
	}

	@Test
	public void optionsMenuOpensItsFourScreens() throws Exception {
		firstRunDone();
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		// Each click queues one started intent, and getNextStartedActivity takes them in order, so
		// each assert checks the intent from the click just before it.
		shadowOf(narau).clickMenuItem(R.id.menuMainPreferences);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(narau).getNextStartedActivity().getComponent().getClassName());
		shadowOf(narau).clickMenuItem(R.id.menuMainAbout);
		assertEquals(AboutActivity.class.getName(), shadowOf(narau).getNextStartedActivity().getComponent().getClassName());
		shadowOf(narau).clickMenuItem(R.id.menuMainUpdateDB);
		Intent update = shadowOf(narau).getNextStartedActivity();
		// The update screen is launched with the same "upd" extra key as the first run, but with
		// UPDATE as its value.
		assertEquals(DownloaderActivity.LauncherSource.UPDATE, update.getSerializableExtra("upd"));
		narau = Robolectric.buildActivity(Narau.class).setup().get();
		shadowOf(narau).clickMenuItem(R.id.menuMainQuit);
		assertTrue(narau.isFinishing());
		// The process would end after the delay; NarauTestCase cancels it.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "QuitThread".equals(t.getName())));
	}

	@Test
	public void preferencesSaveAChangeAndReset() throws Exception {
		firstRunDone();
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		shadowOf(narau).clickMenuItem(R.id.menuMainPreferences);
		Intent intent = shadowOf(narau).getNextStartedActivity();
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		EditTextPreference maxResult = (EditTextPreference)prefs.findPreference(prefs.getString(R.string.prefNameDictionaryMaxResult));
		// 50 is the default maximum result count, and it is expected again after the reset.
		assertEquals("50", maxResult.getText());
		// Types into the dialog's field, presses OK and dismisses, which sends "25" through
		// onPreferenceChange to be stored as an int.
		maxResult.getEditText().setText("25");
		maxResult.onClick(null, DialogInterface.BUTTON_POSITIVE);
		maxResult.onDismiss(null);
		assertEquals(25, Preferences.getInt(R.string.prefNameDictionaryMaxResult));
		CheckBoxPreference grid = (CheckBoxPreference)prefs.findPreference(prefs.getString(R.string.prefNameKanjiShowGrid));
		// The checkbox saves its value on setChecked without any listener, as the next assert
		// shows.
		grid.setChecked(false);
		assertFalse(Preferences.getBoolean(R.string.prefNameKanjiShowGrid));

		shadowOf(prefs).clickMenuItem(R.id.menuPreferenceReset);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog delivers button clicks as messages on the main looper, so idling it runs the
		// reset and the recreate before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, Preferences.getInt(R.string.prefNameDictionaryMaxResult));
		assertTrue(Preferences.getBoolean(R.string.prefNameKanjiShowGrid));
	}

	@Test
	public void languageOrderAndStrokeWidthDialogsSave() throws Exception {
		firstRunDone();
		installDatabases();
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		ArrayList<Language> langs = Preferences.getLangsPriorities(DatabaseType.dictonary);
		// last names the lowest-priority language; after one move up it is expected second to
		// last.
		String last = langs.get(langs.size() - 1).toString();
		String order = langs.toString();
		// A tap moves a language up one place; Cancel leaves the order in use as it was.
		Dialog dialog = moveLastUp(prefs, langs.size());
		dialog.findViewById(R.id.prefDialogLangOrderButtonCancel).performClick();
		assertEquals(order, Preferences.getLangsPriorities(DatabaseType.dictonary).toString());
		dialog = moveLastUp(prefs, langs.size());
		dialog.findViewById(R.id.prefDialogLangOrderButtonOk).performClick();
		// Common is reinitialised before the order is read again. For example, with [a, b, c],
		// tapping c and pressing OK gives [a, c, b].
		Common.clean();
		Common.init(narau.getApplicationContext());
		langs = Preferences.getLangsPriorities(DatabaseType.dictonary);
		assertEquals(last, langs.get(langs.size() - 2).toString());

		// Progress 45 on the seek bar is saved as a stroke width of 5.5, and the reopened dialog
		// shows 45 again.
		dialog = openDialog(prefs, R.string.prefNameKanjiStrokesWidth);
		((SeekBar)dialog.findViewById(R.id.prefDialogSeekBarBar)).setProgress(45);
		dialog.findViewById(R.id.prefDialogSeekBarButtonOk).performClick();
		assertEquals(5.5f, Preferences.getFloat(R.string.prefNameKanjiStrokesWidth), 0.01f);
		dialog = openDialog(prefs, R.string.prefNameKanjiStrokesWidth);
		assertEquals(45, ((SeekBar)dialog.findViewById(R.id.prefDialogSeekBarBar)).getProgress());
	}

	private static Dialog moveLastUp(PreferencesActivity prefs, int size) {
		// Builds the last row's view from the adapter and clicks its text, the tap that moves a
		// language up one place.
		Dialog dialog = openDialog(prefs, R.string.prefNameDictionaryLangPrio);
		ListView list = (ListView)dialog.findViewById(R.id.prefDialogLangOrderList);
		list.getAdapter().getView(size - 1, null, list).findViewById(R.id.langLineTextView).performClick();
		return dialog;
	}

	/** Taps the preference with that key in the list and returns the dialog it opens. */
	private static Dialog openDialog(PreferencesActivity prefs, int keyId) {
		// Scans every adapter row and clicks only a Preference whose key equals the string of
		// keyId.
		ListView list = prefs.getListView();
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if(item instanceof Preference && prefs.getString(keyId).equals(((Preference)item).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		// If no row matched, nothing was clicked, and the dialog shown last before the call is
		// returned.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aboutShowsItsThreeTabs() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The asserts below expect tab 0 to show the about text, tab 1 the license and tab 2 the
		// thanks.
		TabHost tabs = (TabHost)about.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		String text = ((TextView)about.findViewById(R.id.aboutTextViewLicense)).getText().toString();
		assertTrue(text, text.contains("GNU General Public License"));
		// Robolectric's TabHost does not select the first tab as it is added: chosen here.
		tabs.setCurrentTab(0);
		text = ((TextView)about.findViewById(R.id.aboutTextViewAbout)).getText().toString();
		assertTrue(text, text.contains("Narau") && text.contains("Changes"));
		tabs.setCurrentTab(2);
		text = ((TextView)about.findViewById(R.id.aboutTextViewThanks)).getText().toString();
		assertTrue(text, text.startsWith("Thanks"));
	}
}
