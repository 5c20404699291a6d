/*
 * Shows a set of kanji, given as code points in the launching intent, together with all of their
 * radicals, and returns the index of the long-pressed kanji as the activity result. Tapping
 * radicals toggles them. While any radical is selected, only kanji containing all selected
 * radicals are listed, and radicals found in none of them are greyed. A position map turns the
 * filtered index back into the original index. Small sets load on the UI thread; large ones load
 * on a worker whose thread and handler sit in static fields, so a recreated activity can reattach.
 */
package org.brivaza.narau.common.kanji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import org.brivaza.narau.R;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.models.kanji.Kanji;

public class KanjiListSelectActivity
extends Activity implements View.OnTouchListener, View.OnLongClickListener {
	public static final	String	TAG								= KanjiListSelectActivity.class.getSimpleName();
	private static final String	KEY_KANJI_LIST		= "KL";
	private static final String	KEY_RADICAL_LIST	= "RL";
	private static final String	KEY_RADICAL_NUM_SELECT	= "RNS";
	/**
	 * Sets with at least this many code points are loaded on a worker thread behind a progress
	 * dialog.
	 */
	private static final int	NUM_KANJI_THRESHOLD		= 500;

	/**
	 * Index of the character under the last touch in either text view, read later by onLongClick;
	 * -1 when none.
	 */
	private int					position;
	private int					numRadSelected;
	/**
	 * Maps a displayed index to its index in kanjiList while a radical filter is active.
	 */
	private SparseIntArray		filterPositions; 
	private ArrayList<Kanji>	kanjiList;
	private ArrayList<Radical>	radicalsList;
	private TextView			textViewKanji;
	private TextView			textViewRadicals;
	private ScrollView			scrollViewRadicals;
	private ProgressDialog		progressDialog;
	private static RadicalLoaderThread										thread;
	private static ActivityHandler											handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position	= -1;
		numRadSelected = 0;
		filterPositions	= new SparseIntArray();
		progressDialog	= null;

		Bundle	extra = getIntent().getExtras();
		if(savedInstanceState != null) {
			numRadSelected = savedInstanceState.getInt(KEY_RADICAL_NUM_SELECT);
			kanjiList = savedInstanceState.getParcelableArrayList(KEY_KANJI_LIST);
			radicalsList = savedInstanceState.getParcelableArrayList(KEY_RADICAL_LIST);
			// A worker load started by an earlier instance is still running, so this shows a new
			// dialog and points the handler at this instance to receive the result.
			if(handler != null) {
				progressDialog	= ProgressDialog.show(
					this, "", super.getString(R.string.loading), true);
				handler.activity = this;
			} else if(kanjiList == null) {
				// saved during a load that ended with the process: load again
				loadRadicals(extra.getIntArray(TAG));
			} else {
				initUI();
				updateKanjiList();
			}
		} else if(extra != null) {
			loadRadicals(extra.getIntArray(TAG));
		} else {
			Log.e(TAG, "no text to display");
			super.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.kanji_list_select, menu);
		return true;
	}

	/**
	 * Every menu item toggles whether the radical panel is shown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if(View.GONE == scrollViewRadicals.getVisibility()) {
			scrollViewRadicals.setVisibility(View.VISIBLE);
		} else {
			scrollViewRadicals.setVisibility(View.GONE);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean		retVal		= false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// -1: no kanji chosen; the callers ignore negative results.
			super.setResult(-1);
			super.finish();
			retVal = true;
			break;
		}
		return retVal;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(KEY_RADICAL_NUM_SELECT, numRadSelected);
		savedInstanceState.putParcelableArrayList(KEY_KANJI_LIST, kanjiList);
		savedInstanceState.putParcelableArrayList(KEY_RADICAL_LIST, radicalsList);
		// The dialog is dismissed here so it does not outlive this instance; onCreate shows a
		// fresh one if the load is still running.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	public boolean onTouch(View view, MotionEvent mEvent) {
		boolean		retVal		= true;
		TextView	tv			= (TextView) view;
		Layout		layout		= tv.getLayout();
		int			x			= (int) mEvent.getX();
		int			y			= (int) mEvent.getY();

		// Both views hold one character plus one space per item, so the index is half the text
		// offset: offset 6 or 7 gives position 3.
		if(layout != null) {
			int line = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(line, x);
			// Each character is followed by a space
			position	= offset / 2;
		}

		switch(view.getId()) {
		case R.id.kanjiListSelectTextViewRadicals:
			// Radicals toggle on release; other actions return false so the view's own touch
			// handling, including long-press detection, still runs.
			if(mEvent.getAction() == MotionEvent.ACTION_UP) {
				int pos		= position;
				position	= -1;
				// A touch past the last radical gives an offset at the text end, which maps to
				// radicalsList.size() and is ignored here.
				if(pos < radicalsList.size()) {
					Radical rad	= radicalsList.get(pos);
					rad.selected	= !rad.selected;
					// Selecting adds one and deselecting subtracts one, never going below zero;
					// updateKanjiList recounts from the flags anyway.
					if(rad.selected) {
						numRadSelected++;
					} else if(numRadSelected > 0) {
						numRadSelected--;
					} else {
						numRadSelected = 0;
					}
					updateKanjiList();
				}
			} else {
				retVal = false;
			}
			break;
		default:
			retVal = false;
		}
		return retVal;
	}
	public boolean onLongClick(View v) {
		boolean		retVal		= true;

		switch(v.getId()) {
		case R.id.kanjiListSelectTextViewKanji:
			// Without a filter the displayed index is the list index. With a filter it is mapped
			// back: if only kanji 1 and 3 match, a long press on the second one shown returns 3.
			// SparseIntArray returns 0 for an unmapped index.
			if(0 == numRadSelected) {
				super.setResult(position);
			} else {
				super.setResult(filterPositions.get(position));
			}
			super.finish();
			break;
		default:
			retVal = false;
		}
		return retVal;
	}
	private void loadRadicals(int[] cp) {
		RadicalLoaderThread rlt = new RadicalLoaderThread(cp);

		// Loading is synchronous here, so the UI is built at once; the threaded branch builds it
		// later in ActivityHandler.handleMessage.
		if(cp.length < NUM_KANJI_THRESHOLD) {
			rlt.loadRadicals();
			kanjiList		= rlt.tKanjiList;
			radicalsList	= rlt.tRadicalsList;
			initUI();
			updateKanjiList();
		} else {
			progressDialog	= ProgressDialog.show(
				this, "", super.getString(R.string.loading), true);
			thread	= rlt;
			// The handler is created on the UI thread, so its handleMessage runs there and may
			// touch views.
			handler	= new ActivityHandler(this);
			rlt.start();
		}
	}
	private void initUI() {
		super.setContentView(R.layout.kanji_list_select);
		textViewKanji 			= (TextView)findViewById(R.id.kanjiListSelectTextViewKanji);
		textViewRadicals 		= (TextView)findViewById(R.id.kanjiListSelectTextViewRadicals);
		scrollViewRadicals		= (ScrollView)findViewById(R.id.kanjiListSelectScrollViewRadicals);

		textViewKanji.setOnTouchListener(this);
		textViewKanji.setOnLongClickListener(this);
		textViewRadicals.setOnTouchListener(this);
		textViewRadicals.setOnLongClickListener(this);

		super.setTitle(R.string.kanjiList);
	}
	private void updateKanjiList() {
		ArrayList<Kanji> lKanjiList	= kanjiList;
		int			len	= lKanjiList.size();
		// Capacity assumes two chars per kanji: the character and a space.
		StringBuilder	sb	= new StringBuilder(len * 2);
		int numRS			= this.numRadSelected;

		this.filterPositions.clear();
		if(0 == numRS) {
			for(int i = 0; i < len; i++) {
				Kanji kanji	= lKanjiList.get(i);
				sb.append(Character.toChars(kanji.codepoint));
				sb.append(" ");
			}
			ArrayList<Radical> lRadicalsList	= radicalsList;
			int numRads		= lRadicalsList.size();
			StringBuilder	sbRad		= new StringBuilder();
			sbRad.append("<html><body>");

			for(int i = 0; i < numRads; i++) {
				Radical radical				= lRadicalsList.get(i);
				// With no filter every radical is drawn as matching.
				radical.noMatch				= false;
				sbRad.append(radical.toString());
				sbRad.append(" ");
			}
			sbRad.append("</body></html>");
			textViewRadicals.setText(Html.fromHtml(sbRad.toString()));
		} else {
			ArrayList<Radical> lRadicalsList	= radicalsList;
			int numRads		= lRadicalsList.size();
			ArrayList<Integer> selectRads	= new ArrayList<Integer>(numRS);

			for(int i = 0; i < numRads; i++) {
				Radical r		= lRadicalsList.get(i);
				if(r.selected) {
					selectRads.add(r.codepoint);
				}
			}
			// Resynchronises the counter with the actual flags, for instance after state was
			// restored.
			if(numRS != selectRads.size()) {
				numRS	= selectRads.size();
				numRadSelected	= numRS;
			}

			int selectPos	= 0;
			TreeSet<Integer> kanjisRads	= new TreeSet<Integer>();
			for(int i = 0; i < len; i++) {
				Kanji kanji	= lKanjiList.get(i);
				// A kanji is kept only if it has every selected radical, so adding a selection can
				// only shrink the list.
				if(kanji.radicals.containsAll(selectRads)) {
					sb.append(Character.toChars(kanji.codepoint));
					sb.append(" ");
					filterPositions.append(selectPos, i);
					selectPos++;
					// Collects the union of radicals of the listed kanji; radicals outside it are
					// greyed below.
					kanjisRads.addAll(kanji.radicals);
				}
			}
			StringBuilder	sbRad		= new StringBuilder();
			sbRad.append("<html><body>");
			for(int i = 0; i < numRads; i++) {
				Radical radical	= lRadicalsList.get(i);
				if(kanjisRads.contains(radical.codepoint)) {
					radical.noMatch	= false;
				} else {
					radical.noMatch	= true;
				}
				sbRad.append(radical.toString());
				sbRad.append(" ");
			}
			sbRad.append("</body></html>");
			textViewRadicals.setText(Html.fromHtml(sbRad.toString()));
		}
		textViewKanji.setText(sb);
	}
	public static class Radical implements Parcelable {
		final int		codepoint;
		boolean			selected;
		boolean			noMatch;

		public static final Parcelable.Creator<Radical> CREATOR
		= new Parcelable.Creator<Radical>() {
			public Radical createFromParcel(Parcel in) {
				return new Radical(in);
			}
			public Radical[] newArray(int size) {
				return new Radical[size];
			}
		};
		
		public Radical(int cp) {
			this.selected	= false;
			this.noMatch	= false;
			this.codepoint	= cp;
		}
		/**
		 * Returns an HTML font tag for Html.fromHtml, where selected takes precedence over
		 * noMatch.
		 */
		@Override
		public String toString() {
			String	strCodepoint	= new String(Character.toChars(codepoint));
			if(selected) {
				return "<font color=\"#5555FF\">"+strCodepoint+"</font>";
			} else if(noMatch) {
				return "<font color=\"#AAAAAA\">"+strCodepoint+"</font>";
			} else {
				return "<font color=\"#FFFFFF\">"+strCodepoint+"</font>";
			}
		}
		/**
		 * Two radicals are equal only when both the code point and the selection match. Compared
		 * to an Integer, a radical is equal only while selected and holding that code point.
		 * hashCode uses the code point alone, which stays consistent with both cases.
		 */
		@Override
		public boolean equals(Object o) {
			boolean rVal	= true;
			if(o instanceof Radical) {
				Radical rO	= (Radical)o;
				if(this.codepoint != rO.codepoint ||
					this.selected != rO.selected) {
					rVal	= false;
				}
			} else if(o instanceof Integer) {
				Integer cp	= (Integer)o;
				if(this.selected == true &&
					this.codepoint == cp.intValue()) {
					rVal	= true;
				} else {
					rVal	= false;
				}
			} else {
				rVal	= false;
			}
			return rVal;
		}
		public Radical(Parcel in) {
			// Reads fields in the order writeToParcel writes them: the code point, then selected
			// and noMatch as one byte each.
			codepoint			= in.readInt();
			selected			= 1 == in.readByte();
			noMatch				= 1 == in.readByte();
		}
		@Override
		public int hashCode() {
			return codepoint;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(codepoint);
			out.writeByte((byte)(selected	? 1 : 0));
			out.writeByte((byte)(noMatch	? 1 : 0));
		}
	}
	private class RadicalLoaderThread extends Thread {
		private int[]	codepoints;

		private ArrayList<Kanji> tKanjiList		= null;
		private ArrayList<Radical> tRadicalsList	= null;

		public RadicalLoaderThread(int[] cp) {
			this.codepoints = cp;
		}
		@Override
		public void run() {
			loadRadicals();
			// Called on the worker thread; the message is handled on the UI thread where the
			// handler was made.
			ActivityHandler.sendLoadDone();
		}
		void loadRadicals() {
			int[] cp			= this.codepoints;
			int		numKanjis	= cp.length;
			tKanjiList	= new ArrayList<Kanji>(numKanjis);
			ArrayList<Kanji>	lKanjiList	= tKanjiList;
			// The TreeSet keeps radicals in ascending code point order, which is the order they
			// are displayed in.
			TreeSet<Integer>	setRadicals	= KanjiDB.getKanjiRadicals(cp);

			for(int i = 0; i < numKanjis; i++) {
				// Kanji order follows the input array, so result indices refer to positions in the
				// intent's code point array.
				lKanjiList.add(Kanji.getKanji(cp[i]));
			}
			int		numRads		= setRadicals.size();
			Integer[] radCP		= setRadicals.toArray(new Integer[0]);
			tRadicalsList		= new ArrayList<Radical>(numRads);
			ArrayList<Radical> lRadicalsList	= tRadicalsList;

			for(int i = 0; i < numRads; i++) {
				Radical rad	= new Radical(radCP[i].intValue());
				lRadicalsList.add(rad);
			}
		}
	}
	private static class ActivityHandler extends Handler {
		static final int LOAD_DONE = 0x0FE9;

		KanjiListSelectActivity activity;

		public ActivityHandler(KanjiListSelectActivity activity) {
			this.activity = activity;
		}
		static void sendLoadDone() {
			handler.sendEmptyMessage(LOAD_DONE);
		}
		@Override
		public void handleMessage(Message msg) {
			if(LOAD_DONE == msg.what &&
				this.activity != null) {
				if(this.activity.progressDialog != null) {
					this.activity.progressDialog.dismiss();
					this.activity.progressDialog = null;
				}
				// Copies the worker's lists into the attached activity and builds its UI. Both
				// static fields are then cleared, so a later recreation restores from the saved
				// bundle instead of waiting for a load.
				this.activity.kanjiList		= thread.tKanjiList;
				this.activity.radicalsList	= thread.tRadicalsList;
				this.activity.initUI();
				this.activity.updateKanjiList();
				thread = null;
				handler = null;
			}
		}
	}
}
