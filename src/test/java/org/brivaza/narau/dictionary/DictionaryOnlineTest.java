/*
 * Exercises the online dictionary screen with each translation service, its history and its error
 * messages. Both tests reach the screen through the main menu with startFromMenu, then switch
 * service and languages by clicking rows of the latest dialog with choose, positions being the
 * dialogs' row order. translate types a term, clicks search and keeps running the main looper
 * until the button is enabled again, the sign that the request has ended, then returns the result
 * text. Text reads replace non-breaking spaces and trim, so comparisons ignore layout spacing.
 */
package org.brivaza.narau.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.brivaza.narau.Narau;
import org.brivaza.narau.NarauTestCase;
import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.HistoryDB;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The services answer from the stand-in (stubs/server.py), where narau.services.host points. */
public class DictionaryOnlineTest extends NarauTestCase {

	/**
	 * hdpi makes pixels and density-independent units differ, so the zoom checks below can tell
	 * them apart.
	 */
	@Test
	@Config(qualifiers = "hdpi")
	public void eachServiceTranslatesAndHistoryShowsAResultAgain() throws Exception {
		// History is kept in a file once the dictionary database is there.
		firstRunDone();
		installDatabases();
		// With no saved choice, the source language follows the device's, English here.
		DictionaryOnlineActivity online = startFromMenu();
		// First start: MyMemory, from the device's language (English) to Japanese.
		assertEquals("Search with MyMemory", search(online).getText().toString());
		assertEquals("English", text(online, R.id.dictionaryOnlineButtonLanguageSource));
		String myMemory = translate(online, "water");
		assertTrue(myMemory, myMemory.contains("water: 水 (みず)"));
		// The zoom is kept in pixels
		assertEquals(Preferences.getZoom(), ((TextView)online.findViewById(R.id.dictionaryOnlineTextResult)).getTextSize(), 0.01f);

		// A long press on the search button opens the service list; row 1 is the second service,
		// whose answer is checked next.
		search(online).performLongClick();
		choose(1);
		String day = translate(online, "day");
		assertTrue(day, day.contains("日") && day.contains("元日"));
		// Swapping makes the next search go from Japanese to English.
		online.findViewById(R.id.dictionaryOnlineButtonLanguageSwap).performClick();
		String bing = translate(online, "水");
		assertTrue(bing, bing.contains("水 (みず)\n1. noun water"));

		shadowOf(online).clickMenuItem(R.id.menuDictionarySelectService);
		// Row 2 of the service list is the service that later labels the button "Search with
		// Google".
		choose(2);
		online.findViewById(R.id.dictionaryOnlineButtonLanguageDest).performClick();
		// French's position in Language.LIST is its row in the destination dialog.
		choose(Language.LIST.indexOf(Language.MAP_ISO3.get("fra")));
		String google = translate(online, "今日");
		assertTrue(google, google.startsWith("今日:\naujourd'hui") && google.contains("aujourd'hui de nos jours"));
		// The Google answer left cookies, which the history database keeps under the service's
		// name.
		assertFalse(HistoryDB.getHistoryDB().getCookies("Google").getCookies().isEmpty());

		// A new start (the process ended) keeps the last service and languages.
		Common.clean();
		// Narau is built again inside startFromMenu, so this start reads the saved service and
		// languages afresh.
		online = startFromMenu();
		assertEquals("Search with Google", search(online).getText().toString());
		assertEquals("French", text(online, R.id.dictionaryOnlineButtonLanguageDest));

		shadowOf(online).clickMenuItem(R.id.menuDictionaryHistory);
		Intent intent = shadowOf(online).getNextStartedActivity();
		// Turned, the history screen shows its list once
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().recreate().get();
		assertEquals(1, ((ViewGroup)history.findViewById(android.R.id.content)).getChildCount());
		ListView list = (ListView)history.findViewById(android.R.id.list);
		// Four searches, newest first: 今日 with Google, 水 and day with the second service, water
		// with MyMemory.
		assertEquals(4, list.getCount());
		TextView term = (TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.dictionarySearchResultText);
		assertEquals(Preferences.getZoom(), term.getTextSize(), 0.01f);
		// Bing's two answers for "day"
		assertEquals("2", ((TextView)list.getAdapter().getView(2, null, list).findViewById(R.id.dictionarySearchResultNumResult)).getText().toString());
		// The oldest, last: the MyMemory search.
		list.performItemClick(null, 3, 0);
		// Handing back RESULT_OK with the history's intent restores that search's service,
		// languages, term and text.
		shadowOf(online).receiveResult(intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		assertEquals("Search with MyMemory", search(online).getText().toString());
		assertEquals("English", text(online, R.id.dictionaryOnlineButtonLanguageSource));
		assertEquals("Japanese", text(online, R.id.dictionaryOnlineButtonLanguageDest));
		assertEquals("water", text(online, R.id.dictionaryEditTextInput));
		assertEquals(myMemory, text(online, R.id.dictionaryOnlineTextResult));
	}

	@Test
	public void emptyInputSendsNothingAndErrorsShowTheirMessage() throws Exception {
		// No databases are installed here, so the history is not kept in a file.
		firstRunDone();
		DictionaryOnlineActivity online = startFromMenu();
		// With empty input the click sends nothing, and the button stays enabled because no
		// request is running.
		search(online).performClick();
		assertTrue(search(online).isEnabled());

		online.findViewById(R.id.dictionaryOnlineButtonLanguageDest).performClick();
		choose(Language.LIST.indexOf(Language.ENGLISH));
		// The service's refusal is shown as its message with the status code in parentheses.
		assertEquals("PLEASE SELECT TWO DISTINCT LANGUAGES (403)", translate(online, "water"));

		// A term with '&', '=' and '+' reaches the service whole: Google gives a text it does not
		// know back as it is, and its answer joins the MyMemory one in the history.
		shadowOf(online).clickMenuItem(R.id.menuDictionarySelectService);
		choose(2);
		// The result reads "term:\nanswer"; the answer is the term as it was sent, so no character
		// was lost or changed on the way.
		assertEquals("a&b=c+d:\na&b=c+d", translate(online, "a&b=c+d"));
		// Two stored results: the earlier MyMemory answer and this one.
		assertEquals(2, HistoryDB.getHistoryDB().getAllOnlineResults().size());
	}

	private static DictionaryOnlineActivity startFromMenu() {
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		ListView menu = (ListView)narau.findViewById(android.R.id.list);
		Intent intent = null;
		// Clicks rows in order until a click starts an activity whose class name ends with
		// "Online"; each click's intent is consumed as it is read.
		for(int i = 0; i < menu.getCount() && (intent == null || !intent.getComponent().getClassName().endsWith("Online")); i++) {
			menu.performItemClick(null, i, 0);
			intent = shadowOf(narau).getNextStartedActivity();
		}
		// If no row matched, the last intent read, or null, is used and the build fails.
		return Robolectric.buildActivity(DictionaryOnlineActivity.class, intent).setup().get();
	}

	private static String translate(DictionaryOnlineActivity online, String term) throws InterruptedException {
		((EditText)online.findViewById(R.id.dictionaryEditTextInput)).setText(term);
		search(online).performClick();
		// At most 200 turns of 50 ms, about ten seconds, running the main looper each time so the
		// answer posted back can re-enable the button.
		for(int i = 0; i < 200 && !search(online).isEnabled(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text(online, R.id.dictionaryOnlineTextResult);
	}

	/** Picks an item of the open service or language dialog. */
	private static void choose(int position) {
		// The latest dialog is the one the previous click or menu item just opened.
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, position, 0);
		// Runs the looper so the choice is applied before the next step reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button search(Activity a) {
		return (Button)a.findViewById(R.id.dictionaryButtonSearch);
	}

	private static String text(Activity a, int id) {
		// Non-breaking spaces become plain ones before trimming, so labels and results compare as
		// typed strings.
		return ((TextView)a.findViewById(id)).getText().toString().replace('\u00a0', ' ').trim();
	}
}
