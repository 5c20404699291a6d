/*
 * Shows a list of kanji, given as codepoints in the intent extra keyed by TAG, above the radicals
 * those kanji use. Tapping radicals narrows the list to kanji that contain every selected radical.
 * Long-pressing a kanji finishes with its index in the original list as the result code, and back
 * finishes with -1. Fewer than 500 codepoints load on the UI thread; larger sets load on
 * RadicalLoaderThread behind a progress dialog, with the thread and handler held in static fields
 * so a recreated activity can reattach and receive the result. The lists and the selection count
 * go into the saved instance state, and the filter is rebuilt from them.
 */
package org.brivaza.narau.kanji;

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

public class KanjiListSelectActivity extends Activity
		implements View.OnTouchListener, View.OnLongClickListener {
	public static final String TAG=KanjiListSelectActivity.class.getSimpleName();
	private static final String  KEY_RADICAL_NUM_SELECT = "RNS";
	private static final String  KEY_KANJI_LIST = "KL";
	private static final String  KEY_RADICAL_LIST = "RL";
	private static final int NUM_KANJI_THRESHOLD = 500;
	/**
	 * Non-null only while a background load runs: set in loadRadicals and cleared in handleMessage
	 * once the results are delivered.
	 */
	private static ActivityHandler handler;
	private static RadicalLoaderThread thread;
	
	/**
	 * Index of the character under the last touch, set by onTouch and read by onLongClick; -1 when
	 * there is none.
	 */
	private int position;
	private int numRadSelected;
	private ArrayList<Kanji> kanjiList;
	private ArrayList<Radical> radicalsList;
	/**
	 * Maps a kanji's index in the filtered text to its index in kanjiList; rebuilt on each
	 * updateKanjiList.
	 */
	private SparseIntArray filterPositions;
	
	private ProgressDialog progressDialog;
	private TextView textViewKanji;
	private TextView textViewRadicals;
	private ScrollView scrollViewRadicals;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		position=-1;
		numRadSelected=0;
		filterPositions= new SparseIntArray();
		progressDialog=null;
		
		Bundle extra=getIntent().getExtras();
		
		if (savedInstanceState != null) {
			numRadSelected=savedInstanceState.getInt(KEY_RADICAL_NUM_SELECT);
			kanjiList=savedInstanceState.getParcelableArrayList(KEY_KANJI_LIST);
			radicalsList=savedInstanceState.getParcelableArrayList(KEY_RADICAL_LIST);
			
			// A surviving handler means the load is still running, so this shows a fresh dialog
			// and points the handler at this instance so the results land in its views.
			if (handler != null) {
				progressDialog = ProgressDialog.show(this, "", super.getString(R.string.loading), true);
				handler.activity=this;
			} else if (kanjiList == null) {
				// saved during a load that ended with the process: load again
				loadRadicals(extra.getIntArray(TAG));
			} else {
				// Saved radicals keep their selected flags, so the filter is reapplied as it was.
				initUI();
				updateKanjiList();
			}			
		} else if ( extra!=null){
			loadRadicals(extra.getIntArray(TAG));
		} else {
			Log.e(TAG,"no text to display");
			super.finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.kanji_list_select, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item toggles the radicals panel.
		if ( View.GONE == scrollViewRadicals.getVisibility() ) {
			scrollViewRadicals.setVisibility(View.VISIBLE);
		} else {
			scrollViewRadicals.setVisibility(View.GONE);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean r=false;
		
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// -1: no kanji chosen
			super.setResult(-1);
			super.finish();
			r=true;
		}
		return r;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	
		savedInstanceState.putInt(KEY_RADICAL_NUM_SELECT,numRadSelected);
		savedInstanceState.putParcelableArrayList(KEY_KANJI_LIST,kanjiList);
		savedInstanceState.putParcelableArrayList(KEY_RADICAL_LIST,radicalsList);
		
		// The dialog belongs to this instance; onCreate shows a new one if the load is still
		// running.
		if ( progressDialog != null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	
	// ////////////////////////////////////////////////////////////////////
	// Interface Implementations //
	// ////////////////////////////////////////////////////////////////////

	// ========== OnTouchListener ==========
	@Override
	public boolean onTouch(View view, MotionEvent mEvent) {
		boolean r=true;
		TextView tv=(TextView)view;
		Layout layout=tv.getLayout();
		
		int x=(int) mEvent.getX();
		int y=(int) mEvent.getY();
		
		if ( layout != null) {
			int line = layout.getLineForVertical(y);
			// Each item is followed by one space, so the text offset is halved: in "日 月 木 " a
			// touch on the third character, at offset 4, gives item 2.
			position = layout.getOffsetForHorizontal(line, x)/2;
		}
		
		// Only a finger lift on the radicals view toggles a radical; every other event returns
		// false so the view's own handling, such as long-click detection on the kanji list, still
		// runs.
		if ( R.id.kanjiListSelectTextViewRadicals == view.getId() && mEvent.getAction() == MotionEvent.ACTION_UP ) {
			int pos = position;
			position=-1;
			// Touches past the last radical give an index beyond the list and are ignored.
			if (  pos < radicalsList.size()){
				Radical r2= radicalsList.get(pos);
				r2.selected =! r2.selected;
				// The counter is kept at or above 0; updateKanjiList recounts it from the flags
				// anyway.
				if ( r2.selected)
					++numRadSelected;
				else if ( numRadSelected > 0)
					--numRadSelected;
				else
					numRadSelected=0;
				updateKanjiList();
			}
		} else {
			r=false;
		}	
		return r;
	}
	
	// ========== OnLongClickListener ==========
	@Override
	public boolean onLongClick(View v) {
		boolean r=true;
		
		if ( R.id.kanjiListSelectTextViewKanji == v.getId()) {
			// Without a filter the displayed index is already the list index; otherwise it is
			// mapped. For example, with shown kanji at list indices 3 and 7, a long press on the
			// second gives position 1 and result 7.
			if ( 0 == numRadSelected) {
				super.setResult(position);
			} else {
				super.setResult(filterPositions.get(position));
			}
			super.finish();
		} else {
			r=false;
		}
		return r;
	}
	// ////////////////////////////////////////////////////////////////////
	// Private Methods (Update UI) //
	// ////////////////////////////////////////////////////////////////////
	private void loadRadicals(int[] cp) {
		RadicalLoaderThread t = new RadicalLoaderThread(cp);
		
		// Small inputs load inline; at 500 codepoints or more the work moves to the thread.
		if ( cp.length < NUM_KANJI_THRESHOLD) {
			t.loadRadicals();
			kanjiList=t.kanjiList;
			radicalsList=t.radicalsList;
			initUI();
			updateKanjiList();
		} else {
			progressDialog = ProgressDialog.show(this, "", super.getString(R.string.loading), true);
			// Both statics are set before start because run ends with sendLoadDone, which posts
			// through the static handler.
			thread=t;
			handler=new ActivityHandler(this);
			t.start();
		}
	}

	private void initUI() {
		// Must run before updateKanjiList, which writes into these text views.
		super.setContentView(R.layout.kanji_list_select);
		textViewKanji=(TextView) super.findViewById(R.id.kanjiListSelectTextViewKanji);
		textViewRadicals=(TextView) super.findViewById(R.id.kanjiListSelectTextViewRadicals);
		scrollViewRadicals=(ScrollView) super.findViewById(R.id.kanjiListSelectScrollViewRadicals);
		
		textViewKanji.setOnTouchListener(this);
		textViewKanji.setOnLongClickListener(this);
		textViewRadicals.setOnTouchListener(this);
		textViewRadicals.setOnLongClickListener(this);
		
		super.setTitle(R.string.kanjiList);	
	}
	
	private void updateKanjiList() {
		ArrayList<Kanji> lKanjiList=kanjiList;
		
		int len=lKanjiList.size();
		// Room for one character and one space per kanji.
		StringBuilder sb = new StringBuilder(len*2);
		int numRS = numRadSelected;
		filterPositions.clear();
		
		// No selection: list every kanji and show every radical in its plain colour, clearing grey
		// marks left by an earlier filter.
		if ( 0 == numRS) {
			for (int i=0;i<len;++i) {
				Kanji kanji=lKanjiList.get(i);
				sb.append( Character.toChars(kanji.codepoint));
				sb.append(" ");
			}
			ArrayList<Radical> lRadicalsList= radicalsList;
			int numRads= lRadicalsList.size();
			StringBuilder sbRad=new StringBuilder();
			
			sbRad.append("<html><body>");
			for (int i=0;i<numRads;++i) {
				Radical radical = lRadicalsList.get(i);
				radical.noMatch=false;//Reset noMatch state
				sbRad.append(radical.toString());
				sbRad.append(" ");
			}			
			sbRad.append("</body></html>");
			textViewRadicals.setText(Html.fromHtml(sbRad.toString()));
		} else {
			ArrayList<Radical> lRadicalsList= radicalsList;
			int numRads= lRadicalsList.size();
			ArrayList<Integer> selectRads = new ArrayList<Integer>(numRS);
			
			for (int i=0;i<numRads;++i) {
				Radical r=lRadicalsList.get(i);
				if (r.selected) {
					selectRads.add(r.codepoint);
				}
			}
			// Resyncs the counter with the actual flags so later checks use the real count.
			if ( numRS != selectRads.size()) {
				numRS=selectRads.size();
				numRadSelected=numRS;
			}
			int selectPos=0;

			TreeSet<Integer> kanjisRads = new TreeSet<Integer>();
			for (int i=0;i<len;++i) {
		         Kanji kanji=lKanjiList.get(i);
		         // A kanji matches only if its radicals include every selected codepoint.
		         if ( kanji.radicals.containsAll(selectRads)) {
		        	 sb.append( Character.toChars(kanji.codepoint));
		        	 sb.append(" ");
		        	 filterPositions.append(selectPos,i);
		        	 ++selectPos;
		        	 // Collects the radicals of all matching kanji; radicals outside this set are
		        	 // greyed below, since selecting one of them would leave no kanji matching.
		        	 kanjisRads.addAll(kanji.radicals);
		         }
			} 
			StringBuilder sbRad=new StringBuilder();
			sbRad.append("<html><body>");
			for (int i=0;i<numRads;++i) {
				Radical radical = lRadicalsList.get(i);
				if ( kanjisRads.contains(radical.codepoint)) {
					radical.noMatch=false;
				} else {
					radical.noMatch=true;
				}
				sbRad.append(radical.toString());
				sbRad.append(" ");
			}			
			sbRad.append("</body></html>");
			textViewRadicals.setText(Html.fromHtml(sbRad.toString()));
		}

		textViewKanji.setText(sb);
	}
	// ////////////////////////////////////////////////////////////////////
	// Inner Class //
	// ////////////////////////////////////////////////////////////////////

	private static class ActivityHandler extends Handler {
		static final int LOAD_DONE = 4073;
		KanjiListSelectActivity activity;

		public ActivityHandler(KanjiListSelectActivity activity){
			this.activity=activity;
		}
		
		static void sendLoadDone(){
			// Posts through the static field, so whichever handler is current when the thread
			// finishes receives the message.
			handler.sendEmptyMessage(LOAD_DONE);
		}
		
		/**
		 * Hands the thread's lists to the activity currently attached, then clears both statics so
		 * a later onCreate treats the load as finished.
		 */
		@Override
		public void handleMessage(Message msg) {
			if ( LOAD_DONE == msg.what && activity!= null) {
				if ( activity.progressDialog != null) {
					activity.progressDialog.dismiss();
					activity.progressDialog=null;
				}
				activity.kanjiList= thread.kanjiList;
				activity.radicalsList= thread.radicalsList;
				activity.initUI();
				activity.updateKanjiList();
				thread=null;
				handler=null;
			}
		}
	}

	/**
	 * Its loadRadicals serves both the inline path and run on the background thread.
	 */
	private class RadicalLoaderThread extends Thread {
		private ArrayList<Kanji> kanjiList=null;
		private ArrayList<Radical> radicalsList=null;
		private int[] codepoints;

		public RadicalLoaderThread(int[] m_codepoints) {
			codepoints=m_codepoints;
		}

		public void run() {
			loadRadicals();
			
			ActivityHandler.sendLoadDone();
		}
		
		void loadRadicals() {
			int[] cp = codepoints;
			int numKanjis = cp.length;
			ArrayList<Kanji> kList = new ArrayList<Kanji>(numKanjis);
			kanjiList=kList;
			// The set is a TreeSet, so radicals come out in ascending codepoint order.
			TreeSet<Integer> setRadicals = KanjiDB.getKanjiRadicals(cp);
			
			for (int i=0;i<numKanjis;++i) {
				kList.add( Kanji.getKanji(cp[i]) );
			}
			
			int numRads=setRadicals.size();
			Integer[] radCP = setRadicals.toArray(new Integer[]{});
			ArrayList<Radical> rList = new ArrayList<Radical>(numRads);
			radicalsList=rList;
			
			for (int i=0;i<numRads;++i) {
				Radical r = new Radical(radCP[i]);
				rList.add(r);
			}
		}
	}
	
	/**
	 * Parcels codepoint, selected and noMatch in that order, and the Parcel constructor reads them
	 * back in the same order.
	 */
	public static class Radical implements Parcelable {
		final int codepoint;
		boolean selected;
		boolean noMatch;
		
		public Radical(int codepoint) {
			selected=false;
			noMatch=false;
			this.codepoint = codepoint;
		}
		public Radical(Parcel in) {
			this.codepoint=in.readInt();
			this.selected=in.readByte()==1;
			this.noMatch=in.readByte()==1;
		}
		/**
		 * Renders the radical as an HTML font span: selected takes precedence as blue, then
		 * noMatch as grey, otherwise white.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			String strCodepoint= new String(Character.toChars(codepoint));
			if (selected)
				sb.append("<font color=\"#5555FF\">").append(strCodepoint).append("</font>");
			else if (noMatch)
				sb.append("<font color=\"#AAAAAA\">").append(strCodepoint).append("</font>");
			else
				sb.append("<font color=\"#FFFFFF\">").append(strCodepoint).append("</font>");
			return sb.toString();
		}
		/**
		 * Equal to a Radical with the same codepoint and selected state, and to an Integer only
		 * when this radical is selected and the codepoint matches.
		 */
		public boolean equals(Object o) {
			boolean r=false;
			if(o instanceof Radical) {
				Radical rO=(Radical)o;
				if ( this.codepoint == rO.codepoint && this.selected == rO.selected) 
					r=true;
			} else if(o instanceof Integer) {
				Integer cp=(Integer)o;
				if (this.selected && this.codepoint == cp.intValue())
					r=true;
			}
			return r;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(codepoint);
			dest.writeByte((byte)(selected ? 1 : 0));
			dest.writeByte((byte)(noMatch ? 1 : 0));
			
		}

		public static final Parcelable.Creator<Radical> CREATOR
		= new Parcelable.Creator<Radical>() {
		public Radical createFromParcel(Parcel in) {
			return new Radical(in);
		}
		
		public Radical[] newArray(int size) {
			return new Radical[size];
		}
		};
	}
}
