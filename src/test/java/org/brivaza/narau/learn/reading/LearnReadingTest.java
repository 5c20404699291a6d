/*
 * Robolectric tests of the reading screens, each reached as a user would: the main menu is built,
 * its Learn reading row clicked, and each Intent a click starts is built into the next activity.
 * Menu rows are found by their shown text, and kanji-to-words screens are read back as one string
 * of the meaning followed by the first kanji element of each listed word. Their loaders post to
 * the main looper, so waitFor pumps it until the header shows the expected kanji. Common.clean
 * stands for a restart between menu starts, and the kanji-to-words tests end their screens with
 * back.
 */
package org.brivaza.narau.learn.reading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.brivaza.narau.Narau;
import org.brivaza.narau.NarauTestCase;
import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.common.dictionary.EntryListFragment;
import org.brivaza.narau.common.kanji.KanjiListSelectActivity;
import org.brivaza.narau.models.dictionary.Entry;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LearnReadingTest extends NarauTestCase {

	/** Narau's main menu, then its Learn reading entry. */
	private static LearnReadingMenuActivity startReadingMenu() {
		// setup() takes the main menu to its resumed state so its list has an adapter.
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		ListView list = (ListView)narau.findViewById(android.R.id.list);
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			texts(list.getAdapter().getView(i, null, list), texts);
			// Each row's view is built and searched for the Learn reading label, and the matching
			// row is clicked.
			if(texts.contains(narau.getString(R.string.learnReading))) list.performItemClick(null, i, i);
		}
		// The Intent the row click started is built into the reading menu.
		return Robolectric.buildActivity(LearnReadingMenuActivity.class, shadowOf(narau).getNextStartedActivity()).setup().get();
	}

	private static ListAdapter rows(Activity menu) {
		return ((ListView)menu.findViewById(android.R.id.list)).getAdapter();
	}

	private static String rowText(View v) {
		View tv = v.findViewById(R.id.kanjiLineItemTextView);
		// Catalog rows keep their label in kanjiLineItemTextView; any other row is taken to be a
		// TextView itself.
		return ((TextView)(tv != null ? tv : v)).getText().toString();
	}

	/** The row of the menu showing that text, or -1. */
	private static int row(Activity menu, String text) {
		for(int i = 0; i < rows(menu).getCount(); i++) {
			// Views are built fresh, with no view to reuse and no parent; the first exact match
			// wins.
			if(text.equals(rowText(rows(menu).getView(i, null, null)))) return i;
		}
		// Callers hand the result straight to the adapter, so the text must be on the menu.
		return -1;
	}

	private static View rowView(Activity menu, String text) {
		return rows(menu).getView(row(menu, text), null, null);
	}

	/** Taps a row of the menu and builds the screen it starts. */
	private static <T extends Activity> T open(Activity menu, String text, Class<T> cls) {
		int i = row(menu, text);
		((ListView)menu.findViewById(android.R.id.list)).performItemClick(rows(menu).getView(i, null, null), i, i);
		// The started screen is built from the Intent the click recorded.
		return Robolectric.buildActivity(cls, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	@Test
	public void menuListsKanaChartsAndKanjiCatalogsByTheirDatabases() throws Exception {
		firstRunDone();
		LearnReadingMenuActivity menu = startReadingMenu();
		// Before installDatabases the menu holds three rows, the katakana chart third.
		assertEquals(3, rows(menu).getCount());
		assertEquals(2, row(menu, "Katakana chart"));
		// Static state is cleared so the next menu start is built anew from the files then on
		// disk.
		Common.clean();

		// The kanji database alone: its catalogs are listed, disabled without the dictionary.
		installDatabases();
		for(File f : RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles()) {
			// Files named from dict_ are deleted from the app's external files directory, leaving
			// only the kanji database.
			if(f.getName().startsWith("dict_")) f.delete();
		}
		menu = startReadingMenu();
		assertFalse(rowView(menu, "JLPT").isEnabled());
		// A catalog row's checkbox is disabled too, not only its category row.
		assertFalse(rowView(menu, "Grade 1").findViewById(R.id.kanjiLineItemCheckBox).isEnabled());
		assertTrue(rowView(menu, "Hiragana chart").isEnabled());
		Common.clean();

		// Installing again restores the dictionary files, enabling the catalogs.
		installDatabases();
		menu = startReadingMenu();
		assertTrue(rowView(menu, "Level 4").isEnabled());
		// Only the JLPT and grade catalogs have words to show.
		assertEquals(-1, row(menu, "Names"));
	}

	@Test
	public void hiraganaChartShowsEachKanaOverItsRomanji() throws Exception {
		firstRunDone();
		KanaChartActivity chart = open(startReadingMenu(), "Hiragana chart", KanaChartActivity.class);
		List<String> cells = new ArrayList<String>();
		// All TextViews of the window are gathered depth first, so the first is the chart's first
		// heading.
		texts(chart.getWindow().getDecorView(), cells);
		assertEquals("清音", cells.get(0));
		// Each kana cell shows the kana above its romanji, split by a newline.
		assertEquals("あ\na", cells.get(1));
		assertTrue(cells.contains("きゃ\nkya"));
	}

	private static void texts(View v, List<String> out) {
		if(v instanceof TextView) out.add(((TextView)v).getText().toString());
		if(v instanceof ViewGroup) {
			// Parents come before their children, and children in index order, keeping the
			// layout's order.
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++) texts(((ViewGroup)v).getChildAt(i), out);
		}
	}

	/** Runs the main looper until the loader threads have shown the kanji. */
	private static void waitFor(KanjiToWordActivity k2w, String kanji) throws InterruptedException {
		TextView header = (TextView)k2w.findViewById(R.id.kanjiToWordsTextHeader);
		// At most 500 rounds of 10 ms before the assertion fails.
		for(int i = 0; i < 500 && !kanji.equals(header.getText().toString()); i++) {
			Thread.sleep(10);
			// idle runs every task the loader threads have posted so far.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(kanji, header.getText().toString());
	}

	private static String shown(KanjiToWordActivity k2w) {
		// The words come from the entry list fragment's adapter, whose items are Entry objects.
		ListAdapter words = ((EntryListFragment)k2w.getSupportFragmentManager().findFragmentById(R.id.kanjiToWordsEntryList)).getListAdapter();
		// The string starts with the meaning, then a space and each word's first kanji element,
		// e.g. "one 一 一月".
		StringBuilder sb = new StringBuilder(((TextView)k2w.findViewById(R.id.kanjiToWordsTextMeaning)).getText());
		for(int i = 0; i < words.getCount(); i++) sb.append(' ').append(((Entry)words.getItem(i)).getFirstKanjiElement());
		return sb.toString();
	}

	/** Kanji to words on the JLPT catalogs, from the app's start with its databases. */
	private static KanjiToWordActivity jlptKanjiToWords() throws Exception {
		installDatabases();
		firstRunDone();
		KanjiToWordActivity k2w = open(startReadingMenu(), "JLPT", KanjiToWordActivity.class);
		// The JLPT catalogs begin at 一, so the helper returns only once that kanji is shown.
		waitFor(k2w, "一");
		return k2w;
	}

	@Test
	public void kanjiToWordsShowsMeaningAndWordsThenNextAndPrevious() throws Exception {
		KanjiToWordActivity k2w = jlptKanjiToWords();
		assertEquals("one 一 一月", shown(k2w));
		// At the first kanji, Previous is disabled.
		assertFalse(k2w.findViewById(R.id.kanjiToWordsButtonPrevious).isEnabled());
		k2w.findViewById(R.id.kanjiToWordsButtonNext).performClick();
		waitFor(k2w, "三");
		assertEquals("three 三 三月", shown(k2w));
		k2w.findViewById(R.id.kanjiToWordsButtonPrevious).performClick();
		waitFor(k2w, "一");
		assertFalse(k2w.findViewById(R.id.kanjiToWordsButtonPrevious).isEnabled());
		// Back ends the screen and its loaders before the next test.
		k2w.onBackPressed();
	}

	@Test
	public void kanjiToWordsRestoredInANewProcessLoadsAgain() throws Exception {
		KanjiToWordActivity k2w = jlptKanjiToWords();
		// Back drops the loaders and the list, as the end of a process does; then its saved state.
		k2w.onBackPressed();
		Bundle saved = new Bundle();
		k2w.onSaveInstanceState(saved);
		// Built from the same Intent with the saved Bundle, the screen must load from the database
		// again and reach 一.
		KanjiToWordActivity restored = Robolectric.buildActivity(KanjiToWordActivity.class, k2w.getIntent()).setup(saved).get();
		waitFor(restored, "一");
		assertEquals("one 一 一月", shown(restored));
		restored.onBackPressed();
	}

	/** A touch on the first character of a list, as Robolectric lays the text out without glyph widths. */
	private static void touchFirst(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void pickInTheKanjiListMovesToThatKanji() throws Exception {
		KanjiToWordActivity k2w = jlptKanjiToWords();
		k2w.findViewById(R.id.kanjiToWordsButtonNext).performClick();
		waitFor(k2w, "三");
		// The Show all menu item starts the kanji list, whose Intent is then built into its own
		// screen.
		shadowOf(k2w).clickMenuItem(R.id.kanjiToWordsMenuShowAll);
		Intent showAll = shadowOf(k2w).getNextStartedActivity();
		KanjiListSelectActivity list = Robolectric.buildActivity(KanjiListSelectActivity.class, showAll).setup().get();
		shadowOf(list).clickMenuItem(R.id.menuKanjiListLinksFilterRadicals);
		// Idling lets the radical filter's view fill before it is touched.
		shadowOf(Looper.getMainLooper()).idle();
		// The first radical, 一, keeps the kanji that hold it.
		touchFirst(list.findViewById(R.id.kanjiListSelectTextViewRadicals), MotionEvent.ACTION_UP);
		TextView kanjis = (TextView)list.findViewById(R.id.kanjiListSelectTextViewKanji);
		// The kanji holding the radical, each followed by a space.
		assertEquals("一 三 上 ", kanjis.getText().toString());
		touchFirst(kanjis, MotionEvent.ACTION_DOWN);
		// A press on the first kanji, then a long click, picks it and finishes the list.
		kanjis.performLongClick();
		assertTrue(list.isFinishing());
		// The list's result code is handed back with no data Intent, taking the reading screen
		// from 三 to 一.
		shadowOf(k2w).receiveResult(showAll, shadowOf(list).getResultCode(), null);
		assertEquals("one 一 一月", shown(k2w));
		k2w.onBackPressed();
	}

	@Test
	public void catalogSelectionSurvivesTheMenusRestart() throws Exception {
		installDatabases();
		firstRunDone();
		LearnReadingMenuActivity menu = startReadingMenu();
		((CheckBox)rowView(menu, "Level 4").findViewById(R.id.kanjiLineItemCheckBox)).setChecked(false);
		Common.clean();

		menu = startReadingMenu();
		// The unchecked box stays unchecked while Level 3 stays checked.
		assertFalse(((CheckBox)rowView(menu, "Level 4").findViewById(R.id.kanjiLineItemCheckBox)).isChecked());
		assertTrue(((CheckBox)rowView(menu, "Level 3").findViewById(R.id.kanjiLineItemCheckBox)).isChecked());
		// JLPT level 3 alone holds one kanji.
		KanjiToWordActivity k2w = open(menu, "JLPT", KanjiToWordActivity.class);
		// With level 4 off, the first kanji shown is 元.
		waitFor(k2w, "元");
		// Several meanings are joined by newlines before the word list.
		assertEquals("beginning\norigin\nformer 元日", shown(k2w));
		k2w.onBackPressed();
	}
}
