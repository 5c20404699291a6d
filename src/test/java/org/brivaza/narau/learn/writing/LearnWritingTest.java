package org.brivaza.narau.learn.writing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.brivaza.narau.Narau;
import org.brivaza.narau.NarauTestCase;
import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.common.kanji.KanjiListSelectActivity;
import org.brivaza.narau.common.kanji.KanjiView;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.models.kanji.Kanji;
import org.brivaza.narau.models.kanji.KanjiData;
import org.brivaza.narau.preferences.Preferences;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

public class LearnWritingTest extends NarauTestCase {

	@Test
	public void kanjiIsDrawnStrokeByStrokeFromItsPaths() throws Exception {
		installDatabases();
		firstRunDone();
		Activity writing = open(R.string.learnWriting, LearnWritingMenuActivity.class, R.string.jlpt);
		TextView text = (TextView)writing.findViewById(R.id.learnWritingTextView);
		idleUntil(() -> text.length() > 0);
		// JLPT levels 4 and 3 of the stand-in, by codepoint.
		assertEquals("1/20\t一\t(one)", text.getText().toString());
		View view = writing.findViewById(R.id.learnWritingKanjiView);
		assertEquals("S", strokes(frame(view)));

		writing.findViewById(R.id.learnWritingButtonNext).performClick();
		assertEquals("2/20\t三\t(three)", text.getText().toString());
		writing.findViewById(R.id.learnWritingButtonPlay).performClick();
		ArrayList<String> frames = new ArrayList<String>();
		for(int i = 0; i < 2000 && !frames.contains("SSS"); i++) {
			ShadowLegacyCanvas canvas = frame(view);
			if(frames.isEmpty()) {
				// 三's first stroke, M25,24c19.33,-1.33,38.67,-1.67,58,-1, at the view's scale: its
				// points span x 25 to 83, y 22.33 to 24.
				RectF bounds = bounds(canvas.getDrawnPath(1));
				assertEquals(24f / 25f, bounds.bottom / bounds.left, 0.001f);
				assertEquals(83f / 25f, bounds.right / bounds.left, 0.001f);
			}
			String strokes = strokes(canvas);
			if(frames.isEmpty() || !strokes.equals(frames.get(frames.size() - 1))) {
				frames.add(strokes);
			}
		}
		// D: the stroke being drawn, S: a stroke drawn whole.
		assertEquals(Arrays.asList("D", "SD", "SSD", "SSS"), frames);
		writing.findViewById(R.id.learnWritingButtonPrevious).performClick();
		assertEquals("1/20\t一\t(one)", text.getText().toString());
		assertFalse(writing.findViewById(R.id.learnWritingButtonPrevious).isEnabled());

		// Stroke width: the dialog's value reaches the view.
		assertEquals(3f, frame(view).getDrawnPathPaint(1).getStrokeWidth(), 0f);
		shadowOf(writing).clickMenuItem(R.id.menuLearnWritingStrokeWidth);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment)((FragmentActivity)writing).getSupportFragmentManager().findFragmentByTag("Width");
		((SeekBar)dialog.getView().findViewById(R.id.prefDialogSeekBarBar)).setProgress(45);
		dialog.getView().findViewById(R.id.prefDialogSeekBarButtonOk).performClick();
		assertEquals(5.5f, frame(view).getDrawnPathPaint(1).getStrokeWidth(), 0f);

		shadowOf(writing).clickMenuItem(R.id.menuLearnWritingShowGrid);
		assertFalse(Preferences.getBoolean(R.string.prefNameKanjiShowGrid));
		shadowOf(writing).clickMenuItem(R.id.menuLearnWritingShowAll);
		Intent all = shadowOf(writing).getNextStartedActivity();
		assertEquals(KanjiListSelectActivity.class.getName(), all.getComponent().getClassName());
		assertEquals(20, all.getIntArrayExtra(KanjiListSelectActivity.TAG).length);

		// KanjiVG's coordinates run up to 109: numbers of three digits, and of three decimals.
		Kanji kanji = Kanji.getKanji(0x9F8D);
		kanji.group = new Kanji.Group(0);
		kanji.group.elements = Arrays.<Kanji.Element>asList(new Kanji.Path(1, null, "M10.5,100.25c0,0,12.125,-0.5,12.125,-0.5"));
		((KanjiView)view).setKanji(kanji);
		RectF bounds = bounds(frame(view).getDrawnPath(0));
		assertEquals(100.25f / 10.5f, bounds.bottom / bounds.left, 0.001f);
		assertEquals(22.625f / 10.5f, bounds.right / bounds.left, 0.001f);

		// Back, with no stroke of the user's to take back, leaves and drops the list.
		assertTrue(writing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(writing.isFinishing());
	}

	@Test
	public void listLoadEndsWithoutCrashAfterBackInANewProcessOrWithNoKanji() throws Exception {
		installDatabases();
		firstRunDone();
		Intent jlpt = start(R.string.learnWriting, LearnWritingMenuActivity.class, R.string.jlpt);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back before the end of the loading is handled: its message, still queued, finds no screen.
		controller(jlpt).create().get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		shadowOf(Looper.getMainLooper()).idle();

		// Restored in a new process, whose statics are as back leaves them: the list loads anew.
		Activity writing = controller(jlpt).setup().get();
		idleUntil(() -> ((TextView)writing.findViewById(R.id.learnWritingTextView)).length() > 0);
		Bundle saved = new Bundle();
		((LearnWritingActivity)writing).onSaveInstanceState(saved);
		writing.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Activity restored = controller(jlpt).setup(saved).get();
		TextView text = (TextView)restored.findViewById(R.id.learnWritingTextView);
		idleUntil(() -> "1/20\t一\t(one)".equals(text.getText().toString()));

		// JLPT levels 2 and 1, which hold no kanji of the stand-in: the screen closes.
		KanjiData.writingType[1].writingCategories.get(0).catalogList.get(0).setSelection(false);
		KanjiData.writingType[1].writingCategories.get(0).catalogList.get(1).setSelection(false);
		Activity none = open(R.string.learnWriting, LearnWritingMenuActivity.class, R.string.jlpt);
		idleUntil(() -> none.isFinishing());
	}

	@Test
	public void kanjiListOfAnEmptyCatalogEnds() throws Exception {
		installDatabases();
		firstRunDone();
		Common.init(RuntimeEnvironment.getApplication());
		// JLPT level 1: no kanji of the stand-in.
		KanjiDB.KanjiSVGIterator none = KanjiDB.getKanjiSVGIterator("jlpt=?", new String[] {"1"});
		assertFalse(none.hasNext());
		none.close();
	}

	/** The bounds of path's points, control points included. */
	private static RectF bounds(Path path) {
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		return bounds;
	}

	/** One frame of view, drawn on a canvas that records it. */
	private static ShadowLegacyCanvas frame(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return (ShadowLegacyCanvas)Shadow.extract(canvas);
	}

	/** The strokes a frame drew, grids (hairlines) left out: S drawn whole, D being drawn. */
	private static String strokes(ShadowLegacyCanvas canvas) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
			if(canvas.getDrawnPathPaint(i).getStrokeWidth() > 0) {
				sb.append(canvas.getDrawnPathPaint(i).getPathEffect() == null ? 'S' : 'D');
			}
		}
		return sb.toString();
	}

	/**
	 * Taps the main menu's entry named entry, then, in the list of catalogs it opens (a
	 * menuClass), the category named category: the screen that tap starts.
	 */
	public static Activity open(int entry, Class<? extends Activity> menuClass, int category) throws Exception {
		return controller(start(entry, menuClass, category)).setup().get();
	}

	/** The Intent of those taps. */
	public static Intent start(int entry, Class<? extends Activity> menuClass, int category) {
		Narau narau = Robolectric.buildActivity(Narau.class).setup().get();
		Intent intent = tap(narau, android.R.id.title, entry);
		Activity menu = Robolectric.buildActivity(menuClass, intent).setup().get();
		return tap(menu, R.id.kanjiLineSubCategoryTextView, category);
	}

	/** The screen intent starts, not yet created. */
	public static ActivityController<? extends Activity> controller(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Taps the row of activity's list whose textViewId shows text: the Intent the tap started. */
	private static Intent tap(Activity activity, int textViewId, int text) {
		ListView list = (ListView)activity.findViewById(android.R.id.list);
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView tv = (TextView)row.findViewById(textViewId);
			if(tv != null && activity.getString(text).equals(tv.getText().toString())) {
				list.performItemClick(row, i, i);
				break;
			}
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Runs the main looper until done holds: the app's loading threads post there (5 s at most). */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
