/*
 * Runs a six-choice drill over the kana or kanji catalogs named in the intent's WritingCategory
 * extra. Kana questions are built at once. Kanji questions are read from the database by a
 * background ThreadLoadKanji, which posts each entry to a static ProgressHandler on the main
 * thread. That handler holds the question list, the counters and the current question, so they
 * outlive a recreated activity. The drill starts once seven entries are loaded, asks each entry
 * once in random order, and ends on a result table. onCreate either builds a new drill or restores
 * a saved screen over the handler's data.
 */
package org.brivaza.narau.exercise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.common.kanji.KanjiArrayAdapter;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.models.kanji.Kanji;
import org.brivaza.narau.models.kanji.KanjiData;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

public abstract class DrillCharActivity extends Activity implements View.OnClickListener {
	/**
	 * Also the lock object shared by the loading thread and prematureEnd, so the stop flag is read
	 * and set in step with the handler calls.
	 */
	private static final String TAG = DrillCharActivity.class.getSimpleName();

	/**
	 * The single loader of the current drill; its finally block sets this back to null, which
	 * onCreate and onKeyDown poll for after asking it to stop.
	 */
	private static ThreadLoadKanji threadLoadKanji = null;

	/**
	 * Keys under which onSaveInstanceState stores the test state, the test type, the two answer
	 * texts and the six button labels.
	 */
	private static final String ST_TS = "testState";

	private static final String ST_TT = "testType";

	private static final String ST_TG = "textViewGood";

	private static final String ST_TB = "textViewBad";

	private static final String ST_BT = "buttonsTexts";

	/**
	 * A catalog is used only if every bit of its typeMask lies inside this mask.
	 */
	static final int TYPE_MASK = KanjiData.KANA_CHAR | KanjiData.KANA_STRING | KanjiData.KANJI_JLPT
			| KanjiData.KANJI_GRADE | KanjiData.KANJI_NAME | KanjiData.KANJI_OTHER;

	/**
	 * Number of answer buttons; initUI looks up exactly six, drillButtonAnswer1 to
	 * drillButtonAnswer6.
	 */
	private static final int NUM_ANSWERS = 6;

	/**
	 * Static so the drill data outlives the activity instance; set to null by a back key press,
	 * and created anew by onCreate when null.
	 */
	private static ProgressHandler progressHandler = null;

	/**
	 * ERROR when no catalog was usable, NEW for a freshly built drill, IN_PROGRESS while asking,
	 * DONE once the results show.
	 */
	private enum TestState {
		ERROR, NEW, IN_PROGRESS, DONE
	}

	private enum TestType {
		UNKNOWN, KANA_ROMANJI, KANJI_ROMANJI, ROMANJI_KANA, ROMANJI_KANJI
	}

	private TestState testState;

	private TestType testType;

	private TextView textViewQuestion;

	private TextView textViewGood;

	private TextView textViewBad;

	private Random randomKanji;

	/**
	 * The six answer buttons in layout order; nextQuestion picks one index at random for the right
	 * answer.
	 */
	private ArrayList<Button> listButtons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras carry the category and direction; without them there is nothing to drill.
		Bundle extra = this.getIntent().getExtras();
		if (extra == null) {
			throw new RuntimeException("don't know what to display");
		}

		this.testType = TestType.UNKNOWN;
		this.randomKanji = new Random();
		// A new handler with a saved state means a new process, which lost the questions that state
		// refers to, so the drill starts again.
		if (progressHandler == null) {
			progressHandler = new ProgressHandler();
			savedInstanceState = null;
		}

		// Stays ERROR unless a new drill finds data or the saved state names another state; ERROR
		// ends the activity in the switch below.
		this.testState = TestState.ERROR;
		if (savedInstanceState == null) {
			// An earlier loader is asked to stop and polled until its finally block clears the
			// field, so it no longer posts entries into the handler cleared next.
			if (threadLoadKanji != null) {
				threadLoadKanji.prematureEnd();
				while (threadLoadKanji != null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			progressHandler.clear();
			Serializable itemCategory = extra.getSerializable(KanjiArrayAdapter.ITEM_CATEGORY);
			String direction = extra.getString(DrillMenuActivity.DRILL_DIRECTION);
			if (this.initDrillQA(itemCategory, direction)) {
				this.testState = TestState.NEW;
			}
		} else {
			// Restoring keeps the handler's list, counters and current question as they were; only
			// the screen is rebuilt.
			this.testState = TestState.valueOf(savedInstanceState.getString(ST_TS));
			this.testType = TestType.valueOf(savedInstanceState.getString(ST_TT));

			// try to display the progress dialog
			if (this.testState == TestState.IN_PROGRESS && threadLoadKanji != null
					&& progressHandler.activity != null) {
				// A non-null handler activity means the first or the next question awaits its entry,
				// so the loading dialog is opened again for this instance.
				progressHandler.setActivity(this);
				progressHandler.progressDialog = ProgressDialog.show(this, "", super.getString(R.string.loading), true);
			}
		}

		// NEW falls through to IN_PROGRESS, so a fresh drill and a restored one both build the
		// question screen.
		switch (this.testState) {
		case NEW:
			this.testState = TestState.IN_PROGRESS;
		case IN_PROGRESS:
			this.initUI(savedInstanceState);
			break;

		case DONE:
			this.initUIResult();
			break;

		default:
			Log.e(TAG, "No question to display");
			this.finish();
		}
	}

	/**
	 * Fills the kana questions, or prepares the thread loading the kanji questions
	 * 
	 * @param category
	 *            WritingCategory object contains all the information about what we
	 *            need to display
	 * @param direction
	 *            a String containing the direction ("from" asks the Japanese characters)
	 * @return true if at least one catalog is selected
	 */
	private boolean initDrillQA(Serializable category, final String direction) {
		boolean haveData = false;
		KanjiData.WritingCategory writingCategory = (KanjiData.WritingCategory) category;
		final ArrayList<KanjiData.CharacterCatalog> catalogList = writingCategory.catalogList;
		final int numCatalogs = catalogList.size();
		final Common.KanaType charType = writingCategory.type;

		// define the type of the test
		switch (charType) {
		// Direction "from" shows the Japanese and asks for romaji; any other value, null included,
		// asks the reverse.
		case HIRAGANA:
		case KATAKANA:
			if (DrillMenuActivity.DRILL_DIRECTION_FROM.equals(direction))
				this.testType = TestType.KANA_ROMANJI;
			else
				this.testType = TestType.ROMANJI_KANA;
			break;

		case KANJI:
			if (DrillMenuActivity.DRILL_DIRECTION_FROM.equals(direction))
				this.testType = TestType.KANJI_ROMANJI;
			else
				this.testType = TestType.ROMANJI_KANJI;
			break;

		case ROMANJI: {
			String msg = "No drill for " + charType.toString();
			Log.e(TAG, msg);
			throw new RuntimeException(msg);
		}

		// Any other type leaves testType UNKNOWN, which initUI rejects with an exception.
		default:
			break;
		}

		// retrieve selected elements
		ArrayList<DrillQA> drillQA = progressHandler.drillQA;
		StringBuilder sbSelection = new StringBuilder();
		ArrayList<String> selectionArgsList = new ArrayList<String>(numCatalogs);
		for (int i = 0; i < numCatalogs; i++) {
			KanjiData.CharacterCatalog cc = writingCategory.catalogList.get(i);
			// A catalog counts only when selected and when its typeMask is a subset of TYPE_MASK;
			// a mask of KANA_CHAR alone passes, while one with a bit outside TYPE_MASK is skipped.
			if (cc.isSelected() && ((cc.typeMask & TYPE_MASK) == cc.typeMask)) {
				haveData = true;
				// Kana catalogs give one question per character at once, the other side being
				// produced by Common.convertKana.
				if (this.testType == TestType.KANA_ROMANJI || this.testType == TestType.ROMANJI_KANA) {
					final String[] charCatalog = cc.charCatalog;
					for (int j = 0, max = charCatalog.length; j < max; j++) {
						DrillQA dqa = new DrillQA();
						if (this.testType == TestType.KANA_ROMANJI) {
							dqa.question = charCatalog[j];
							dqa.answer = Common.convertKana(dqa.question, charType, Common.KanaType.ROMANJI);
						} else {
							dqa.answer = charCatalog[j];
							dqa.question = Common.convertKana(dqa.answer, charType, Common.KanaType.ROMANJI);
						}
						drillQA.add(dqa);
					}
				} else {
					// Kanji catalogs only add to the query: their selections are joined with " or
					// " and their arguments appended in catalog order, so arguments stay in the
					// order of their clauses.
					if (sbSelection.length() > 0) {
						sbSelection.append(" or ");
					}
					sbSelection.append(cc.selection);
					selectionArgsList.addAll(cc.selectionArgs);
				}
			}
		}
		// Without a catalog no loader is made: one never started would hold up the next drill.
		if (haveData && (this.testType == TestType.KANJI_ROMANJI || this.testType == TestType.ROMANJI_KANJI)) {
			String selection = sbSelection.toString();
			String[] selectionArgs = selectionArgsList.toArray(new String[0]);
			// Created here but started only in initUI, after the loading dialog is shown.
			threadLoadKanji = new ThreadLoadKanji(selection, selectionArgs, testType);
		} else {	
			// kana questions are already all loaded
			final int count = progressHandler.drillQA.size();
			// With both counts equal for kana, nextQuestion never has to wait for entries.
			progressHandler.numKanji = count;
			progressHandler.numLoadedKanji = count;
		}

		return haveData;
	}

	/**
	 * Sets the layout for the test type and wires the six buttons. It then either restores a saved
	 * question, starts the kanji loader, or asks the first kana question.
	 */
	private void initUI(Bundle savedInstanceState) {
		this.listButtons = new ArrayList<Button>(NUM_ANSWERS);
		switch (this.testType) {
		case KANA_ROMANJI:
		case ROMANJI_KANA:
			super.setContentView(R.layout.drill_kana);
			break;
		case KANJI_ROMANJI:
			super.setContentView(R.layout.drill_kanji_trad);
			break;
		case ROMANJI_KANJI:
			super.setContentView(R.layout.drill_trad_kanji);
			break;
		default:
			throw new RuntimeException("Unknown drill type");
		}
		// The handler keeps the bar to show loading; setProgressBar sets its range and position
		// from the current counts.
		ProgressBar progressBar = (ProgressBar) super.findViewById(R.id.drillProgressBarLoading);
		progressHandler.setProgressBar(progressBar);

		Button answerButton1 = (Button) super.findViewById(R.id.drillButtonAnswer1);
		answerButton1.setOnClickListener(this);
		this.listButtons.add(answerButton1);
		Button answerButton2 = (Button) super.findViewById(R.id.drillButtonAnswer2);
		answerButton2.setOnClickListener(this);
		this.listButtons.add(answerButton2);
		Button answerButton3 = (Button) super.findViewById(R.id.drillButtonAnswer3);
		answerButton3.setOnClickListener(this);
		this.listButtons.add(answerButton3);
		Button answerButton4 = (Button) super.findViewById(R.id.drillButtonAnswer4);
		answerButton4.setOnClickListener(this);
		this.listButtons.add(answerButton4);
		Button answerButton5 = (Button) super.findViewById(R.id.drillButtonAnswer5);
		answerButton5.setOnClickListener(this);
		this.listButtons.add(answerButton5);
		Button answerButton6 = (Button) super.findViewById(R.id.drillButtonAnswer6);
		answerButton6.setOnClickListener(this);
		this.listButtons.add(answerButton6);
		this.textViewQuestion = (TextView) super.findViewById(R.id.drillTextViewQuestion);
		this.textViewGood = (TextView) super.findViewById(R.id.drillTextViewGoodAnswer);
		this.textViewBad = (TextView) super.findViewById(R.id.drillTextViewBadAnswer);
		// Romaji questions are shown in a larger text size.
		if (this.testType == TestType.ROMANJI_KANA) {			
			this.textViewQuestion.setTextAppearance(super.getApplicationContext(),
					android.R.style.TextAppearance_Large);
			this.textViewQuestion.setTextSize(30);
		}

		// test properties for appropriate data setting
		if (threadLoadKanji != null && threadLoadKanji.isAlive() && progressHandler.progressDialog != null) {
			// the kanjis are still loading
			progressBar.setVisibility(View.VISIBLE);
		} else {
			// Restored screen: the question comes from the handler's currentTest. Each button gets
			// that entry as its tag, since onClick compares the clicked label with the tag's
			// answer.
			if (savedInstanceState != null) {
				final CharSequence textGood = savedInstanceState.getCharSequence(ST_TG);
				final CharSequence textBad = savedInstanceState.getCharSequence(ST_TB);
				final ArrayList<CharSequence> buttonsText = savedInstanceState.getCharSequenceArrayList(ST_BT);
				this.textViewGood.setText(textGood);
				this.textViewBad.setVisibility(View.VISIBLE);
				this.textViewBad.setText(textBad);
				this.textViewQuestion.setText(progressHandler.currentTest.question);
				for (int i = 0; i < NUM_ANSWERS; i++) {
					Button button = this.listButtons.get(i);
					button.setText(buttonsText.get(i));
					button.setTag(progressHandler.currentTest);
				}
				if (threadLoadKanji != null)
					progressBar.setVisibility(View.VISIBLE);
				// display the progresss
				String title = super.getResources().getQuantityString(R.plurals.drillProgress,
						progressHandler.numBadResponse, progressHandler.numTestDone + 1, progressHandler.numLoadedKanji,
						progressHandler.numBadResponse);
				super.setTitle(title);
			} else if (threadLoadKanji != null) {
				// First kanji drill: the handler gets this activity, so it asks the first question
				// and closes the dialog once seven entries arrive. The dialog is opened before the
				// thread starts, so it exists by then.
				progressHandler.setActivity(this);
				progressHandler.progressDialog = ProgressDialog.show(this, "", super.getString(R.string.loading), true);
				threadLoadKanji.start();
			} else {
				// Kana drill: every question is already loaded, so the first is asked directly.
				this.nextQuestion();
			}
		}
	}

	/**
	 * Shows the summary and a table of every entry, green when answered right, red with the chosen
	 * wrong label otherwise.
	 */
	private void initUIResult() {
		super.setContentView(R.layout.drill_results);
		super.setTitle(R.string.drillFromJap);

		// fill the progress text view
		TextView textViewResult = (TextView) super.findViewById(R.id.drillResultTextViewSummary);
		// numTestDone was stepped back after the last answer, so numTestDone + 1 is the count
		// asked: after ten answers it holds 9 and shows 10.
		String text = super.getResources().getQuantityString(R.plurals.drillProgress, progressHandler.numBadResponse,
				progressHandler.numTestDone + 1, progressHandler.numLoadedKanji, progressHandler.numBadResponse);
		textViewResult.setText(text);

		// fill the table
		TableLayout tableLayout = (TableLayout) super.findViewById(R.id.drillResultTable);
		// numKanji is the expected total; for kanji it is the database count minus each entry
		// dropped by recount for lacking a meaning.
		final int max = progressHandler.numKanji;
		final Context context = super.getApplicationContext();
		final ArrayList<DrillQA> drillQA = progressHandler.drillQA;
		// Each cell takes a third of the row's weight.
		final TableRow.LayoutParams lpTv = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT, 0.333333333333f);
		lpTv.setMargins(0, 3, 0, 3);
		TextView tv;
		final int lightGreen = super.getResources().getColor(R.color.light_green);
		final int lightRed = super.getResources().getColor(R.color.light_red);
		final int white = super.getResources().getColor(android.R.color.white);
		final int textAppearance;
		// The text size follows screen density; densities not listed get the medium size.
		switch (context.getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
		case DisplayMetrics.DENSITY_XHIGH:
			textAppearance = android.R.style.TextAppearance_Large;
			break;
		case DisplayMetrics.DENSITY_LOW:
			textAppearance = android.R.style.TextAppearance_Small;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			textAppearance = android.R.style.TextAppearance_Medium;
			break;
		default:
			textAppearance = android.R.style.TextAppearance_Medium;
			break;
		}

		// Kanji entries get one per row; kana entries five per row.
		int numPerLine;
		if (this.testType == TestType.KANJI_ROMANJI || this.testType == TestType.ROMANJI_KANJI) {
			numPerLine = 1;
		} else {
			numPerLine = 5;
		}
		// i is advanced by the inner loop, one row at a time
		for (int i = 0; i < max;) {
			TableRow row = new TableRow(context);
			int lmax;
			// The last row may be short: with 12 entries at five per row the rows hold 5, 5 and 2.
			if (i + numPerLine > max) {
				lmax = max;
			} else {
				lmax = i + numPerLine;
			}
			for (; i < lmax; i++) {
				tv = getTVResult(context, drillQA, i, lightGreen, lightRed, white, textAppearance);
				row.addView(tv, lpTv);
			}
			tableLayout.addView(row);
		}
	}

	private static TextView getTVResult(Context context, ArrayList<DrillQA> drillQA, int i, final int lightGreen,
			final int lightRed, final int white, final int textAppearance) {
		TextView tvRow = new TextView(context);
		DrillQA dqa = drillQA.get(i);
		String text = dqa.question + ": " + dqa.answer;
		// A non-null userAnswer marks a wrong answer and is shown below the pair.
		if (dqa.userAnswer != null) {
			text += "\n" + dqa.userAnswer;
			tvRow.setBackgroundColor(lightRed);
		} else {
			tvRow.setBackgroundColor(lightGreen);
		}
		tvRow.setText(text);
		tvRow.setGravity(Gravity.CENTER_HORIZONTAL);
		tvRow.setTypeface(null, Typeface.BOLD);
		tvRow.setTextColor(white);
		tvRow.setTextAppearance(context, textAppearance);
		return tvRow;
	}

	@Override
	public void onClick(View v) {
		// Every button carries the current entry as its tag, so the answer is right only when the
		// clicked label equals that entry's answer.
		DrillQA dqa = (DrillQA) v.getTag();
		Button button = (Button) v;

		if (!button.getText().toString().equals(dqa.answer)) {
			// update the view
			textViewBad.setText(dqa.question + " \u2260 " + button.getText().toString());
			textViewBad.setVisibility(View.VISIBLE);
			// update the DrillQA object
			dqa.userAnswer = button.getText().toString();
			// update statistic
			progressHandler.numBadResponse++;
		} else {
			this.textViewBad.setText("");
			textViewBad.setVisibility(View.GONE);
			// Null marks a right answer for the result table.
			dqa.userAnswer = null;
		}

		this.textViewGood.setText(dqa.question + " = " + dqa.answer);

		// we update the number of test done
		progressHandler.numTestDone++;
		// numKanji is the expected total, so the drill can go past the loaded count while the
		// loader runs; nextQuestion then waits.
		if (progressHandler.numTestDone < progressHandler.numKanji)
			this.nextQuestion();
		else {
			// Stepped back so the summary's numTestDone + 1 shows the number asked, not one more.
			progressHandler.numTestDone--;
			this.testState = TestState.DONE;
			this.initUIResult();
		}
	}

	/**
	 * Picks an unasked loaded entry, shows it, and fills the buttons. The right answer goes on one
	 * random button; answers of other random entries go on the rest.
	 */
	private void nextQuestion() {
		int kanjisCount = progressHandler.numLoadedKanji;
		// Every loaded entry was asked while the loader still runs: the handler asks the next one
		// when it arrives, behind the loading dialog.
		if (progressHandler.numTestDone >= kanjisCount) {
			progressHandler.setActivity(this);
			progressHandler.progressDialog = ProgressDialog.show(this, "", super.getString(R.string.loading), true);
			return;
		}
		
		// select a random challenge
		ArrayList<DrillQA> drillQA = progressHandler.drillQA;
		int testId = 0;
		boolean alreadySee = true;
		DrillQA dqa = null;
		// Draws until an unasked entry comes up. One exists because the check above ensures fewer
		// entries were asked than are loaded, and each asked entry is marked here.
		while (alreadySee) {
			testId = this.randomKanji.nextInt(kanjisCount);
			dqa = drillQA.get(testId);
			if (dqa.see == false) {
				alreadySee = false;
				dqa.see = true;
			}
		}
		if (dqa == null) {
			Log.e(TAG, "nextQuestion: dqa must not be null at this point");
		} else {
			progressHandler.currentTest = dqa;

			// set the question
			textViewQuestion.setText(dqa.question);

			// randomly dispatch the response and the possible wrong ones
			Random random = new Random();
			int goodButtonIdx = random.nextInt(NUM_ANSWERS);
			Button answerButton = this.listButtons.get(goodButtonIdx);
			answerButton.setText(dqa.answer);
			answerButton.setTag(dqa); // attach the DrillQA to the button

			// Starts with the right entry's index so that no wrong button repeats it while enough
			// entries exist.
			ArrayList<Integer> usedVal = new ArrayList<Integer>(NUM_ANSWERS);
			usedVal.add(testId);
			// With more than six entries the other buttons get distinct entries. With six or
			// fewer, repeats are allowed; otherwise, with five loaded, five other distinct entries
			// would be sought among four and the loop would not end.
			final boolean haveEnoughQuestions =	kanjisCount > NUM_ANSWERS;
			for (int i = 0; i < NUM_ANSWERS; i++) {
				if (i != goodButtonIdx) {
					int rand;
					do {
						rand = random.nextInt(kanjisCount);
					} while (usedVal.contains(rand) && haveEnoughQuestions);
					usedVal.add(rand);
					DrillQA dqaError = drillQA.get(rand);
					Button errorButton = this.listButtons.get(i);
					errorButton.setText(dqaError.answer);
					// Wrong buttons also carry the right entry, so onClick sees the same answer
					// whichever button is pressed.
					errorButton.setTag(dqa); // attach the good DrillQA
				}
			}

			// display progress
			String title = super.getResources().getQuantityString(R.plurals.drillProgress,
					progressHandler.numBadResponse, progressHandler.numTestDone + 1, progressHandler.numLoadedKanji,
					progressHandler.numBadResponse);
			super.setTitle(title);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {// on back key
			// Back stops the loader, then drops the handler, so the next onCreate starts a new
			// drill.
			if (threadLoadKanji != null) {
				threadLoadKanji.prematureEnd();
				while (threadLoadKanji != null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

			if (progressHandler != null) {
				progressHandler.clear();
				progressHandler = null;
			}

			System.gc();
			System.runFinalization();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop() {
		// A non-null handler activity means a loading dialog is open on this window; it is closed
		// here and onCreate reopens it.
		if (progressHandler != null && progressHandler.activity != null) {
			progressHandler.progressDialog.dismiss();
			progressHandler.progressDialog = null;
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString(ST_TS, this.testState.name());
		savedInstanceState.putString(ST_TT, this.testType.name());
		// The done screen has no buttons or answer texts, so only state and type are stored then.
		if (this.testState != TestState.DONE) {
			savedInstanceState.putCharSequence(ST_TG, this.textViewGood.getText());
			savedInstanceState.putCharSequence(ST_TB, this.textViewBad.getText());
			ArrayList<CharSequence> buttonsText = new ArrayList<CharSequence>(NUM_ANSWERS);
			for (int i = 0; i < NUM_ANSWERS; i++) {
				buttonsText.add(this.listButtons.get(i).getText());
			}
			savedInstanceState.putCharSequenceArrayList(ST_BT, buttonsText);
		}
	}

	/**
	 * One drill entry: userAnswer holds the wrong label chosen or null, and see marks it as asked.
	 */
	private static class DrillQA implements Serializable {
		private static final long serialVersionUID = -6144763261950047681L;

		String question = null;
		String answer = null;
		String userAnswer = null;
		boolean see = false;
	}

	/**
	 * Created on the main thread, so handleMessage runs there. The loader thread calls
	 * setDrillCount, addKanji, recount and loadFinish. Each posts a message whose bundle key names
	 * its kind, and the messages are applied in the order sent.
	 */
	private static class ProgressHandler extends Handler {
		private static final String MSG_DRILL_COUNT = "dc";

		private static final String MSG_QUESTION = "q";

		private static final String MSG_RECOUNT = "r";

		private static final String MSG_DONE = "d";

		private static final String MSG_ANSWER = "a";

		/**
		 * Set only while a drill waits for entries; handleMessage clears it after resuming that
		 * drill.
		 */
		private DrillCharActivity activity;

		private ProgressDialog progressDialog;

		private ProgressBar progressBar;

		/**
		 * Expected number of questions; numLoadedKanji counts the entries in drillQA so far.
		 */
		private int numKanji;

		private int numLoadedKanji;

		/**
		 * Number of answers given, stepped back by one when the drill ends.
		 */
		private int numTestDone;

		private int numBadResponse;

		private ArrayList<DrillQA> drillQA;

		/**
		 * Entry on screen, kept so a restored screen can show it again.
		 */
		private DrillQA currentTest;

		public ProgressHandler() {
			this.drillQA = new ArrayList<DrillQA>();
			this.clear();
		}

		/**
		 * Resets the list and counters for a new drill and closes any open dialog.
		 */
		public void clear() {
			this.progressBar = null;
			this.drillQA.clear();
			this.numKanji = 0;
			this.numLoadedKanji = 0;
			this.numTestDone = 0;
			this.numBadResponse = 0;
			this.currentTest = null;
			this.activity = null;

			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
		}

		public void setProgressBar(ProgressBar progressBar) {
			this.progressBar = progressBar;
			if (this.progressBar != null) {
				this.progressBar.setMax(this.numKanji);
				this.progressBar.setProgress(this.numLoadedKanji);
			}
		}

		public void setActivity(DrillCharActivity activity) {
			this.activity = activity;
		}

		/**
		 * Sent once by the loader before any entry, giving the database row count.
		 */
		public void setDrillCount(final int size) {
			Message msg = this.obtainMessage();
			Bundle bundle = msg.getData();
			bundle.clear();
			bundle.putInt(MSG_DRILL_COUNT, size);
			this.sendMessage(msg);
		}

		public void addKanji(final String question, final String answer) {
			Message msg = this.obtainMessage();
			Bundle bundle = msg.getData();
			bundle.clear();
			bundle.putString(MSG_QUESTION, question);
			bundle.putString(MSG_ANSWER, answer);
			this.sendMessage(msg);
		}

		public void recount() {
			Message msg = this.obtainMessage();
			Bundle bundle = msg.getData();
			bundle.clear();
			bundle.putString(MSG_RECOUNT, MSG_RECOUNT);
			this.sendMessage(msg);
		}

		public void loadFinish() {
			Message msg = this.obtainMessage();
			Bundle bundle = msg.getData();
			bundle.clear();
			bundle.putBoolean(MSG_DONE, true);
			this.sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// The message kind is found by which key the bundle holds.
			if (bundle.containsKey(MSG_QUESTION)) {
				final String question = bundle.getString(MSG_QUESTION);
				final String answer = bundle.getString(MSG_ANSWER);

				this.numLoadedKanji++;
				DrillQA dqa = new DrillQA();
				dqa.question = question;
				dqa.answer = answer;
				this.drillQA.add(dqa);
				if (this.progressBar != null) {
					this.progressBar.setProgress(this.numLoadedKanji);
				}
				// The drill starts at NUM_ANSWERS + 1 = 7 loaded entries, enough for one answer
				// plus six distinct others; a drill waiting for its next entry goes on with it.
				// Clearing activity makes each start only once.
				if (this.activity != null && this.numLoadedKanji >= (NUM_ANSWERS + 1)) {
					// progress dialog
					if (this.progressDialog != null) {
						this.progressDialog.dismiss();
						this.progressDialog = null;
					}

					// we start the drill
					this.activity.nextQuestion();
					this.activity = null;
				}
			} else if (bundle.containsKey(MSG_RECOUNT)) {
				// An entry without a meaning is never added, so the expected total drops by one.
				this.numKanji--;
				if (this.progressBar != null) {
					this.progressBar.setMax(this.numKanji);
				}
			} else if (bundle.containsKey(MSG_DRILL_COUNT)) {
				final int size = bundle.getInt(MSG_DRILL_COUNT);
				this.drillQA.ensureCapacity(size);
				// Any earlier entries are dropped before loading starts.
				this.drillQA.clear();
				this.numKanji = size;
				if (this.progressBar != null) {
					this.progressBar.setMax(size);
					this.progressBar.setVisibility(View.VISIBLE);
				}
			} else if (bundle.containsKey(MSG_DONE)) {
				if (this.progressBar != null) {
					this.progressBar.setVisibility(View.GONE);
				}
				// No more entries come for an activity still waiting: it asks from the loaded ones,
				// fewer than seven, or shows the results once all were asked.
				if (this.activity != null) {
					if (this.progressDialog != null) {
						this.progressDialog.dismiss();
						this.progressDialog = null;
					}
					// Questions remain while fewer were asked than loaded; otherwise the drill
					// ends here, as in onClick.
					if (this.numTestDone < this.numLoadedKanji) {
						this.activity.nextQuestion();
					} else {
						this.numTestDone--;
						this.activity.testState = TestState.DONE;
						this.activity.initUIResult();
					}
					this.activity = null;
				}
				System.gc();
			}
		}
	}

	private static class ThreadLoadKanji extends Thread {
		private String selection;

		private String[] selectionArgs;

		private boolean requestStop;

		private final TestType testType;

		public ThreadLoadKanji(String selection, String[] selectionArgs, TestType testType) {
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.requestStop = false;

			this.setName("Drill-ThreadLoadKanji");
			
			this.testType = testType;
		}

		@Override
		public void run() {
			// Only the loader registered in the static field runs; any other just logs.
			if (threadLoadKanji != this) {
				Log.e(TAG, "Another loading thread is running");
			} else {
				final TestType type = this.testType;
				threadLoadKanji = this;
				KanjiDB.KanjiDBIterator kanjiIterator = KanjiDB.getKanjiIterator(this.selection, this.selectionArgs,
						true, false, false);
				kanjiIterator.first();
				// The count comes after first() and sets the expected total before any entry is
				// posted.
				final int num = kanjiIterator.getCount();
				progressHandler.setDrillCount(num);
				
				try {
					for (int i = 0; i < num; i++) {
						Kanji kanji = kanjiIterator.get(i);
						String meaning = null;
						Language language;
						if (kanji.meanings != null) {
							// The meaning is taken in the user's language priority order; the
							// first language with a meaning wins.
							ArrayList<Language> languages = Preferences.getLangsPriorities(DatabaseType.kanji);
							Iterator<Language> languageIterator = languages.iterator();
							while (languageIterator.hasNext()) {
								language = languageIterator.next();
								meaning = kanji.meanings.get(language);
								if (meaning == null) {
									continue;
								}
								break;
							}
						}
						if (meaning == null) {
							progressHandler.recount();
						} else {
							String nihongo = new String(Character.toChars(kanji.codepoint));
							// The stop flag is checked under the same lock as prematureEnd, so
							// once that returns no further entry is posted.
							synchronized (TAG) {
								if (this.requestStop == true) {
									break;
								} else if (progressHandler != null) {
									if (type == TestType.KANJI_ROMANJI)
										progressHandler.addKanji(nihongo, meaning);
									else
										progressHandler.addKanji(meaning, nihongo);
								}
							}
						}
					}
				} finally {
					kanjiIterator.close();
					// loadFinish is sent only when not stopped. The field is cleared last, which
					// releases the threads polling for it.
					synchronized (TAG) {
						if (progressHandler != null && this.requestStop == false) {
							progressHandler.loadFinish();
						}
						threadLoadKanji = null;
					}
				}
			}
		}

		public void prematureEnd() {
			synchronized (TAG) {
				this.requestStop = true;
			}
		}
	}
}
