/*
 * Robolectric tests of the drill screens, each reached through the main menu and a category list
 * by the static helpers imported from the writing tests, then driven by clicking answer buttons
 * and pumping the main looper while background loaders post kanji. setUp installs the databases,
 * marks the first run done and initialises Common before each test. Tests change catalog
 * selections in the static KanjiData tables before opening a screen, so the drill is built from
 * that selection. The private helpers read a view's text, gather the six answer buttons and fetch
 * a writing category.
 */
package org.brivaza.narau.exercise;

import static org.brivaza.narau.learn.writing.LearnWritingTest.controller;
import static org.brivaza.narau.learn.writing.LearnWritingTest.idleUntil;
import static org.brivaza.narau.learn.writing.LearnWritingTest.open;
import static org.brivaza.narau.learn.writing.LearnWritingTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.brivaza.narau.NarauTestCase;
import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.learn.writing.LearnWritingMenuActivity;
import org.brivaza.narau.models.kanji.Kanji;
import org.brivaza.narau.models.kanji.KanjiData;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrillTest extends NarauTestCase {

	@Before
	public void setUp() throws Exception {
		installDatabases();
		firstRunDone();
		Common.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void kanaDrillAnsweredToItsResultsListsTheWrongAnswer() throws Exception {
		// Hiragana: combinations (33) and deprecated (2) only.
		category(0, 0).catalogList.get(0).setSelection(false);
		// The drill is opened only after the selection change, so its question count reflects the
		// catalogs still selected.
		Activity drill = open(R.string.drillFromJap, DrillMenuFromActivity.class, R.string.hiragana);
		String wrong = null;
		for(int n = 0; n < 35; n++) {
			String question = text(drill, R.id.drillTextViewQuestion);
			// The expected answer is the question converted from hiragana to romanji, the text the
			// right button should show.
			String answer = Common.convertKana(question, Common.KanaType.HIRAGANA, Common.KanaType.ROMANJI);
			// The first answered wrong, the others right.
			for(Button button : buttons(drill)) {
				// One test serves both cases: on the first pass it clicks the first button whose
				// text differs from the answer, on later passes the one that equals it.
				if(answer.equals(button.getText().toString()) != (n == 0)) {
					// Only the first pass sets wrong, as question, answer and picked text joined
					// by newlines, the text its red result cell is expected to hold; later passes
					// keep it.
					wrong = n == 0 ? question + ": " + answer + "\n" + button.getText() : wrong;
					button.performClick();
					break;
				}
			}
		}
		// After the last click the same activity shows the results and keeps the drill's name as
		// its title.
		assertEquals(drill.getString(R.string.drillFromJap), drill.getTitle().toString());
		assertEquals("Question 35/35, 1 mistake", text(drill, R.id.drillResultTextViewSummary));
		ViewGroup table = (ViewGroup)drill.findViewById(R.id.drillResultTable);
		ArrayList<String> red = new ArrayList<String>();
		for(int row = 0; row < table.getChildCount(); row++) {
			ViewGroup cells = (ViewGroup)table.getChildAt(row);
			for(int i = 0; i < cells.getChildCount(); i++) {
				TextView cell = (TextView)cells.getChildAt(i);
				// A cell counts as a mistake when its background ColorDrawable has the light_red
				// colour; every cell must be a TextView with a ColorDrawable background, or the
				// casts throw.
				if(((ColorDrawable)cell.getBackground()).getColor() == drill.getResources().getColor(R.color.light_red)) {
					red.add(cell.getText().toString());
				}
			}
		}
		// Five a row.
		assertEquals(7, table.getChildCount());
		// Exactly one red cell, holding the text built on the first pass.
		assertEquals(Arrays.asList(wrong), red);
	}

	@Test
	public void kanjiDrillStartsOnceSevenKanjiHaveArrived() throws Exception {
		Activity drill = open(R.string.drillToJap, DrillMenuToActivity.class, R.string.kanjiKyouiku);
		// The loader posts kanji to the main looper, so the looper is pumped until a question
		// appears.
		idleUntil(() -> text(drill, R.id.drillTextViewQuestion).length() > 0);
		// The title first counts 7 questions, the drill having started on seven kanji before the
		// rest arrived.
		assertEquals("Question 1/7, 0 mistakes", drill.getTitle().toString());
		View progress = drill.findViewById(R.id.drillProgressBarLoading);
		// Waiting for the loading bar to go lets the full count reach the title, checked below as
		// 20.
		idleUntil(() -> progress.getVisibility() == View.GONE);

		// A meaning asked, six kanji of the stand-in offered, one of them the kanji meaning it.
		String question = text(drill, R.id.drillTextViewQuestion);
		Button pick = buttons(drill).get(0);
		String picked = pick.getText().toString();
		pick.performClick();
		// The good-answer view reads "question = kanji"; removing that prefix leaves the right
		// kanji, whose meanings must contain the question.
		String answer = text(drill, R.id.drillTextViewGoodAnswer).replace(question + " = ", "");
		assertTrue(Kanji.getKanji(answer.codePointAt(0)).meanings.containsValue(question));
		// The first button is clicked whatever it shows, so the expected mistake count and
		// bad-answer text depend on whether it held the answer.
		int mistakes = picked.equals(answer) ? 0 : 1;
		assertEquals(mistakes == 0 ? "" : question + " \u2260 " + picked, text(drill, R.id.drillTextViewBadAnswer));
		// Kyōiku grades 1 and 2 of the stand-in: 20 kanji.
		assertEquals("Question 2/20, " + mistakes + (mistakes == 1 ? " mistake" : " mistakes"), drill.getTitle().toString());
	}

	@Test
	public void kanjiDrillWaitsForTheLoaderOrGoesOnWithFewerThanSevenKanji() throws Exception {
		// Only create() is run, so the looper's queued tasks can be handled one at a time below.
		Activity drill = controller(start(R.string.drillToJap, DrillMenuToActivity.class, R.string.kanjiKyouiku)).create().get();
		// The loader's messages handled one at a time, up to the seventh kanji, which starts the drill.
		for(int i = 0; i < 1000 && text(drill, R.id.drillTextViewQuestion).length() == 0; i++) {
			// At most 1000 rounds of a 5 ms sleep and one task, ending as soon as a question is
			// shown.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// All seven answered before the eighth has come: it is asked once it has.
		for(int n = 0; n < 7; n++) {
			// The first button is clicked seven times, answering each loaded question right or
			// wrong.
			buttons(drill).get(0).performClick();
		}
		// Question 8 can only be asked once the looper has delivered the eighth kanji.
		idleUntil(() -> drill.getTitle().toString().startsWith("Question 8/"));

		// JLPT level 3 alone: one kanji.
		category(1, 0).catalogList.get(0).setSelection(false);
		Activity one = open(R.string.drillToJap, DrillMenuToActivity.class, R.string.jlpt);
		idleUntil(() -> one.getTitle().toString().equals("Question 1/1, 0 mistakes"));
	}

	@Test
	public void drillRestoredInANewProcessStartsAgain() throws Exception {
		Activity drill = open(R.string.drillFromJap, DrillMenuFromActivity.class, R.string.hiragana);
		// The title is read before any answer, so the restored screen must match a fresh start.
		String title = drill.getTitle().toString();
		buttons(drill).get(0).performClick();
		Bundle saved = new Bundle();
		((DrillCharActivity)drill).onSaveInstanceState(saved);
		// The end of its process drops the drill's statics, as back does.
		drill.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The same screen is rebuilt from its Intent and created with the saved Bundle.
		Activity restored = controller(drill.getIntent()).setup(saved).get();
		assertEquals(title, restored.getTitle().toString());
	}

	@Test
	public void categoryWithNothingSelectedClosesAtOnce() throws Exception {
		// Every JLPT catalog is deselected, leaving the category empty.
		for(KanjiData.CharacterCatalog cc : category(1, 0).catalogList) {
			cc.setSelection(false);
		}
		assertTrue(open(R.string.learnWriting, LearnWritingMenuActivity.class, R.string.jlpt).isFinishing());
		assertTrue(open(R.string.drillToJap, DrillMenuToActivity.class, R.string.jlpt).isFinishing());
		// The closed kanji drill leaves no loader behind for the next drill to wait for.
		Activity drill = open(R.string.drillFromJap, DrillMenuFromActivity.class, R.string.katakana);
		// The kana drill shows a question right after setup, with no looper idling.
		assertTrue(text(drill, R.id.drillTextViewQuestion).length() > 0);
	}

	@Test
	public void kanjiIteratorEndsOnAnEmptyCatalogAndLeavesReadingsToLoadLater() throws Exception {
		// JLPT level 1: no kanji of the stand-in.
		KanjiDB.KanjiDBIterator none = KanjiDB.getKanjiIterator("jlpt=?", new String[] {"1"}, true, false, false);
		// An iterator over no rows reports neither a next nor a previous kanji.
		assertFalse(none.hasNext());
		assertFalse(none.hasPrevious());
		none.close();
		// The drills read kanji without readings; the writing screen's getKanji reads them later.
		KanjiDB.KanjiDBIterator level4 = KanjiDB.getKanjiIterator("jlpt=?", new String[] {"4"}, true, false, false);
		Kanji kanji = level4.first();
		level4.close();
		// getKanji returns true and fills the readings into the same object; on readings are
		// joined with a slash.
		assertTrue(KanjiDB.getKanji(kanji));
		assertEquals("イチ/イツ", kanji.readingsOn);
	}

	/** Category j of writing type i (kana, kanji). */
	private static KanjiData.WritingCategory category(int i, int j) {
		return KanjiData.writingType[i].writingCategories.get(j);
	}

	private static String text(Activity activity, int id) {
		// A missing view makes getText throw a NullPointerException, so the id must name a
		// TextView on screen.
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static ArrayList<Button> buttons(Activity drill) {
		// The buttons are kept in their fixed order, answer 1 to 6, so index 0 is always the first
		// one.
		ArrayList<Button> buttons = new ArrayList<Button>();
		for(int id : new int[] {R.id.drillButtonAnswer1, R.id.drillButtonAnswer2, R.id.drillButtonAnswer3,
				R.id.drillButtonAnswer4, R.id.drillButtonAnswer5, R.id.drillButtonAnswer6}) {
			buttons.add((Button)drill.findViewById(id));
		}
		return buttons;
	}
}
