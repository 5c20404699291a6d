/*
 * Drives the offline dictionary through its screens under Robolectric, after a start that is not a
 * first run, with the built databases in place. Each test opens the dictionary from the main menu,
 * types into the input, clicks buttons and menu items, and reads list rows rebuilt through their
 * adapters. A search runs off the main thread and ends with a toast, so search and waitForToast
 * count toasts before a click and then poll the main looper until a new toast appears, for at most
 * five seconds. startHeld, called inside a block synchronized on the main thread, leaves a search
 * running so that the next click can stop it or replace it.
 */
package org.brivaza.narau.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.brivaza.narau.Narau;
import org.brivaza.narau.NarauTestCase;
import org.brivaza.narau.R;
import org.brivaza.narau.common.dictionary.EntryDetailFragment;
import org.brivaza.narau.common.dictionary.EntryListFragment;
import org.brivaza.narau.models.dictionary.Informations;
import org.brivaza.narau.preferences.Preferences;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DictionaryOfflineTest extends NarauTestCase {

	/**
	 * The main-menu activity built before each test; open() clicks its menu and builds the
	 * activity it started, and the history-maximum test builds a new one after newProcess.
	 */
	private Narau narau;

	/**
	 * firstRunDone comes first, so this start of Narau shows the menu and does not start the
	 * downloader; the databases are copied before Narau is built so that its init finds and opens
	 * them.
	 */
	@Before
	public void startWithDatabases() throws Exception {
		firstRunDone();
		installDatabases();
		narau = Robolectric.buildActivity(Narau.class).setup().get();
	}

	@Test
	public void searchesFromAndToJapaneseAndShowsAnInformationLink() throws Exception {
		ActivityController<DictionaryOfflineActivity> controller = open();
		DictionaryOfflineActivity dictionary = controller.get();
		// The end-of-search toast reads "term: N words", so this checks both that the search ran
		// and how many entries it found.
		assertEquals("おとな: 1 words", search(dictionary, "おとな"));
		ListView list = entries(dictionary).getListView();
		// Before any tap a row shows its gloss alone: "adult".
		assertEquals("adult", text(list, 0, R.id.dictionaryEntryTextViewSense));

		// Tapped, the entry shows its details: senses with their part of speech, glosses in the
		// user's language order, and the reading's information link.
		list.performItemClick(null, 0, 0);
		// Row 0 is built again through the adapter after the click, so the text read here is that
		// of the expanded entry.
		String senses = text(list, 0, R.id.dictionaryEntryTextViewSense);
		assertTrue(senses, senses.contains("Sense 1") && senses.contains(Informations.getInfText("n"))
				&& senses.indexOf("English:") < senses.indexOf("French:") && senses.contains("adulte"));
		TextView reading = (TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.dictionaryEntryTextViewReading);
		// The reading is a Spanned text; if it holds no URLSpan, links[0] throws and the test
		// fails there.
		URLSpan[] links = ((Spanned)reading.getText()).getSpans(0, reading.length(), URLSpan.class);
		// Clicking the span starts a view intent from the dictionary activity; Robolectric records
		// that intent rather than opening it.
		links[0].onClick(reading);
		Intent link = shadowOf(dictionary).getNextStartedActivity();
		assertEquals("narau://dictionary.inf/gikun", link.getDataString());
		// Only create() is run: the detail activity shows the link's information as a toast and
		// finishes while it is being created.
		Activity detail = Robolectric.buildActivity(EntryDetailFragment.class, link).create().get();
		assertEquals(Informations.getInfText("gikun"), ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());

		// English to Japanese, chosen in the language list of a long press on the search button
		dictionary.findViewById(R.id.dictionaryButtonSearch).performLongClick();
		// Item 2 of the language list is the one that switches the search to English, as the
		// button text checked next confirms.
		shadowOf((AlertDialog)ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		assertEquals("Search in English", ((TextView)dictionary.findViewById(R.id.dictionaryButtonSearch)).getText().toString());
		assertEquals("water: 1 words", search(dictionary, "water"));
		// English to Japanese: the first result for "water" is the kanji 水.
		assertEquals("水", text(list, 0, R.id.dictionaryEntryTextViewKanji));

		// Turned, the screen keeps its results in a list of the new activity
		dictionary = controller.recreate().get();
		// After recreate() the fragment and its adapter must belong to the new activity;
		// assertSame fails if the adapter still holds the destroyed one as its context.
		ArrayAdapter<?> results = (ArrayAdapter<?>)entries(dictionary).getListAdapter();
		assertSame(dictionary, results.getContext());
		assertEquals("水", text(entries(dictionary).getListView(), 0, R.id.dictionaryEntryTextViewKanji));
	}

	@Test
	public void wordMatchStopAndRemovedCharacters() throws Exception {
		// Word match is on when the screen opens, so the first search counts only whole-word hits.
		DictionaryOfflineActivity dictionary = open().get();
		// "day" as a word: 日 (day) and 元日 (New Year's Day); as any part: today and days too.
		assertEquals("day: 2 words", search(dictionary, "day"));
		// A term with spaces and an apostrophe still matches as one whole phrase.
		assertEquals("New Year's Day: 1 words", search(dictionary, "New Year's Day"));
		// Clicking the menu item switches matching from whole words to any part of a gloss, so
		// "day" goes from 2 hits to 4.
		shadowOf(dictionary).clickMenuItem(R.id.menuDictionaryWordMatch);
		assertEquals("day: 4 words", search(dictionary, "day"));

		// Only characters the search removes: nothing starts.
		EditText input = (EditText)dictionary.findViewById(R.id.dictionaryEditTextInput);
		// Every character of this input is one the search removes, leaving an empty term.
		input.setText(" --;\" ");
		dictionary.findViewById(R.id.dictionaryButtonSearch).performClick();
		// The input stays enabled because no search was started.
		assertTrue(input.isEnabled());

		TextView button = (TextView)dictionary.findViewById(R.id.dictionaryButtonSearch);
		// Counted before the held search so that waitForToast picks up the message of the
		// interrupted search and not the last one shown.
		int toasts = ShadowToast.shownToastCount();
		// Holding the main thread's monitor keeps the search from reporting its end, so the second
		// click lands while the button reads "Stop loading" and stops the search.
		synchronized(Thread.currentThread()) {
			startHeld(dictionary, "日");
			button.performClick();
		}
		// The label is back to "Search" right after the stop click, before the search's own toast
		// arrives.
		assertEquals("Search", button.getText().toString());
		String message = waitForToast(toasts);
		// How many words were found before the stop depends on timing, so only the term and the
		// suffix are checked.
		assertTrue(message, message.startsWith("日: ") && message.endsWith(" words (interrupted)"));
		assertTrue(input.isEnabled());
	}

	@Test
	public void historyReplaysASearchAfterTheScreenIsOpenedAgain() throws Exception {
		ActivityController<DictionaryOfflineActivity> controller = open();
		// This first search is what the history keeps and later replays.
		assertEquals("ひ: 2 words", search(controller.get(), "ひ"));
		// finish() and then the remaining lifecycle steps close the screen fully before a new one
		// is opened from the menu.
		controller.get().finish();
		controller.pause().stop().destroy();

		// Picked while a search runs, the entry stops it and takes its place.
		controller = open();
		DictionaryOfflineActivity dictionary = controller.get();
		int toasts;
		// From here until the block ends the 日 search is held running, so the history pick below
		// has to stop it.
		synchronized(Thread.currentThread()) {
			startHeld(dictionary, "日");
			shadowOf(dictionary).clickMenuItem(R.id.menuDictionaryHistory);
			// Paused, as a screen is when another activity covers it.
			controller.pause();
			Intent intent = shadowOf(dictionary).getNextStartedActivity();
			HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
			ListView searches = (ListView)history.findViewById(android.R.id.list);
			// The history row shows the term and the number of results it gave: 2.
			assertEquals("ひ", text(searches, 0, R.id.dictionarySearchResultText));
			assertEquals("2", text(searches, 0, R.id.dictionarySearchResultNumResult));
			searches.performItemClick(null, 0, 0);
			assertTrue(history.isFinishing());
			// Counted before the result is handed back, so the toast of the replayed search is the
			// next new one.
			toasts = ShadowToast.shownToastCount();
			// The history's result code and intent are passed to the dictionary as if the history
			// activity had returned.
			shadowOf(dictionary).receiveResult(intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		}
		// Only after resume does waitForToast run the looper that delivers the replayed search's
		// work.
		controller.resume();
		assertEquals("ひ: 2 words", waitForToast(toasts));
		assertEquals("ひ", ((TextView)dictionary.findViewById(R.id.dictionaryEditTextInput)).getText().toString());
		// The replay rebuilt the list: two entries, the second being 火.
		assertEquals(2, entries(dictionary).getListAdapter().getCount());
		assertEquals("火", text(entries(dictionary).getListView(), 1, R.id.dictionaryEntryTextViewKanji));
	}

	@Test
	public void historyOverItsMaximumKeepsTheNewestSearchesOnTheNextStart() throws Exception {
		// With a maximum of 1, the history holds a single search once it is loaded again.
		Preferences.setInt(R.string.prefNameHistoryDictionaryMax, 1);
		DictionaryOfflineActivity dictionary = open().get();
		assertEquals("ひ: 2 words", search(dictionary, "ひ"));
		assertEquals("water: 1 words", search(dictionary, "water"));
		dictionary.finish();
		// Clears Common as the end of the process does, so the history is read again on the next
		// start.
		newProcess();
		// A new Narau stands for the next start; open() uses this field.
		narau = Robolectric.buildActivity(Narau.class).setup().get();
		dictionary = open().get();
		shadowOf(dictionary).clickMenuItem(R.id.menuDictionaryHistory);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(dictionary).getNextStartedActivity()).setup().get();
		ListView searches = (ListView)history.findViewById(android.R.id.list);
		// Only one row remains, and it is the newer search, "water"; "ひ" was dropped.
		assertEquals(1, searches.getCount());
		assertEquals("water", text(searches, 0, R.id.dictionarySearchResultText));
	}

	/** The offline dictionary, opened from the main menu. */
	private ActivityController<DictionaryOfflineActivity> open() {
		// Rows are matched by their title text rather than by position.
		ListView menu = (ListView)narau.findViewById(android.R.id.list);
		for(int i = 0; i < menu.getCount(); i++) {
			// There is no break: each row with this title is clicked, and getNextStartedActivity
			// then takes the first intent recorded.
			if(narau.getString(R.string.dictionaryOffline).equals(text(menu, i, android.R.id.title))) {
				menu.performItemClick(null, i, 0);
			}
		}
		// setup() runs create, start and resume, so the screen is ready for clicks.
		return Robolectric.buildActivity(DictionaryOfflineActivity.class, shadowOf(narau).getNextStartedActivity()).setup();
	}

	/**
	 * Starts a search that reports its end only once the main thread waits for it: the caller
	 * holds the main thread's monitor, on which the search reports its end and which
	 * stopDictionaryThread waits on.
	 */
	private static void startHeld(DictionaryOfflineActivity dictionary, String text) {
		TextView button = (TextView)dictionary.findViewById(R.id.dictionaryButtonSearch);
		((EditText)dictionary.findViewById(R.id.dictionaryEditTextInput)).setText(text);
		button.performClick();
		// Polls until the button shows its running label or five seconds pass; on a timeout it
		// returns anyway, and the assertions that follow fail.
		for(long end = System.currentTimeMillis() + 5000; !button.getText().toString().equals("Stop loading") && System.currentTimeMillis() < end; ) {
			poll();
		}
	}

	private static EntryListFragment entries(DictionaryOfflineActivity dictionary) {
		// The entry list is a support fragment found by its layout id.
		return (EntryListFragment)dictionary.getSupportFragmentManager().findFragmentById(R.id.dictionaryFragmentEntryList);
	}

	/** The text of a view in a row of a list. */
	private static String text(ListView list, int position, int id) {
		Adapter adapter = list.getAdapter();
		// Passing null as the recycled view makes the adapter build a fresh row from its current
		// data, so the text reflects the latest results and not a view left on screen.
		View row = adapter.getView(position, null, list);
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/** Types a text, presses search and waits for the end of the search: its message. */
	private static String search(DictionaryOfflineActivity dictionary, String text) {
		((EditText)dictionary.findViewById(R.id.dictionaryEditTextInput)).setText(text);
		// Counted before the click, so any toast shown afterwards counts as the end of this
		// search.
		int toasts = ShadowToast.shownToastCount();
		dictionary.findViewById(R.id.dictionaryButtonSearch).performClick();
		return waitForToast(toasts);
	}

	private static String waitForToast(int toasts) {
		// Loops while no new toast has come, for at most five seconds.
		for(long end = System.currentTimeMillis() + 5000; ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end; ) {
			poll();
		}
		// On a timeout this returns whatever toast was shown last, possibly an older one, which
		// makes the failing assertion show it.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs what the search has sent to the main thread, after a short wait. */
	private static void poll() {
		try {
			// The short sleep lets the search thread post its work before the looper is run.
			Thread.sleep(5);
		} catch(InterruptedException e) {
			// An interrupt ends the test as a failure rather than being swallowed.
			throw new AssertionError(e);
		}
		// idle() runs every task already queued on the main looper, including what the search
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
