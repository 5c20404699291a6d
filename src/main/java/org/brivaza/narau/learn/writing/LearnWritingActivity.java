package org.brivaza.narau.learn.writing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.common.kanji.KanjiArrayAdapter;
import org.brivaza.narau.common.kanji.KanjiListSelectActivity;
import org.brivaza.narau.common.kanji.KanjiView;
import org.brivaza.narau.common.kanji.KanjiViewDialogSeekBar;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.models.kanji.Kanji;
import org.brivaza.narau.models.kanji.KanjiData;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

public class LearnWritingActivity extends FragmentActivity implements KanjiViewDialogSeekBar.OnDismissListener
{
	private static final String TAG = LearnWritingActivity.class.getSimpleName();
	/** Bit mask from KanjiData, including what to display */
	static final int TYPE_MASK = KanjiData.KANA_CHAR | KanjiData.KANJI_JLPT | KanjiData.KANJI_GRADE | KanjiData.KANJI_NAME| KanjiData.KANJI_OTHER;
	/** Current kanji list */
	private static ArrayList<Kanji> listKanji = null;
	/** Our Handler used to execute operations on the main thread. */
	private static ActivityHandler handler = null;
	/** Loading thread */
	private static LoadKanjiListThread thread = null;
	
	private static final int ALL_KANJI_CODE = 456;
	
	private static final String CURRENT_POSITION = "CP";
	
	/** Kanji view */
	private KanjiView kanjiView;
	/** Next button */
	private ImageButton buttonNext;
	/** Previous button */
	private ImageButton buttonPrevious;
	private int currentPosition;
	
	private ProgressDialog progressDialog;
	
	public LearnWritingActivity()
	{
		// The list is static so it outlives a recreated instance, for example after rotation; it
		// is only created when absent, so a loaded or loading list is kept.
		if(listKanji == null)
		{
			listKanji = new ArrayList<Kanji>();
		}
		currentPosition = 0;
		progressDialog = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Bundle extra = this.getIntent().getExtras();
		if(extra == null)
		{
			throw new RuntimeException("don't know what to display");
		}
		// The handler is static and outlives instances, so it is pointed at the newest activity to
		// have LOAD_DONE reach a live screen.
		if(handler == null)
		{
			handler = new ActivityHandler(this);
		}
		else
		{
			handler.activity = this;
		}
		
		// get kanji IDs to display
		KanjiData.WritingCategory wc = (KanjiData.WritingCategory) extra.getSerializable(KanjiArrayAdapter.ITEM_CATEGORY);
		final ArrayList<KanjiData.CharacterCatalog> alCC = wc.catalogList;
		
		final int numCC = alCC.size();
		final StringBuilder sbSelection = new StringBuilder();
		ArrayList<String> selectionArgsList = new ArrayList<String>(numCC);
		boolean haveCatalogSelected = false;
		for (int i = 0; i < numCC; i++)
		{
			KanjiData.CharacterCatalog cc = alCC.get(i);
			// we constraint on the selected character type
			if(cc.isSelected() && (cc.typeMask & TYPE_MASK) == cc.typeMask)
			{
				haveCatalogSelected = true;
				
				// Selected catalog conditions are ORed, and their arguments are appended in the
				// same order so the placeholders line up.
				if(sbSelection.length() > 0)
				{
					sbSelection.append(" or ");
				}
				sbSelection.append(cc.selection);
				selectionArgsList.addAll(cc.selectionArgs);
			}
		}//for CC
		
		if(haveCatalogSelected)
		{
			//
			// Init view
			//
			super.setContentView(R.layout.learn_writing);
			kanjiView = (KanjiView) super.findViewById(R.id.learnWritingKanjiView);
			
			kanjiView.setShowGrid(Preferences.getBoolean(R.string.prefNameKanjiShowGrid));
			kanjiView.setShowStrokesNumbers(Preferences.getBoolean(R.string.prefNameKanjiShowStrokesNumber));
			
			buttonNext = (ImageButton) super.findViewById(R.id.learnWritingButtonNext);
			buttonPrevious = (ImageButton) super.findViewById(R.id.learnWritingButtonPrevious);
			
			//
			// Initiate loading kanji list
			//
			final String selection = sbSelection.toString();
			final String[] selectionArgs = selectionArgsList.toArray(new String[0]);
			// A fresh start, or a restore in a new process (no loader), loads the list anew; a
			// restored instance keeps the static list and only restores the position.
			if(savedInstanceState == null || thread == null)
			{
				progressDialog = ProgressDialog.show(this, "", Common.getString(R.string.loading), true);
				
				// A screen left other than by the back key leaves its list behind.
				listKanji.clear();
				thread = new LoadKanjiListThread(selection, selectionArgs);
				thread.start();
			}
			else
			{
				this.currentPosition = savedInstanceState.getInt(CURRENT_POSITION);
				// While the loader still fills the list, LOAD_DONE shows the kanji.
				if(thread.isAlive())
				{
					progressDialog = ProgressDialog.show(this, "", Common.getString(R.string.loading), true);
				}
				else
				{
					this.updateCurrentPosition();
				}
			}
		}
		else
		{
			// No catalog qualified, so there is nothing to show.
			Log.e(TAG, "No kanji to display");
			super.finish();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.learn_writing, menu);
		

		MenuItem item;
		item = menu.findItem(R.id.menuLearnWritingShowGrid);
		// The title offers the opposite of the current setting, so "hide" is shown while the grid
		// is on.
		if ( Preferences.getBoolean(R.string.prefNameKanjiShowGrid) ) {
			item.setTitle(R.string.prefKanjiHideGrid);
		} else {
			item.setTitle(R.string.prefKanjiShowGrid);
		}

		item = menu.findItem(R.id.menuLearnWritingShowStrokeNumber);
		if ( Preferences.getBoolean(R.string.prefNameKanjiShowStrokesNumber) ) {
			item.setTitle(R.string.prefKanjiHideStrokeNumber);
		} else {
			item.setTitle(R.string.prefKanjiShowStrokeNumber);
		}
	
        return true;
	}

	/**
	 * Event Handling for Individual menu item selected Identify single menu
	 * item by it's id
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
		switch (item.getItemId()) {
		case R.id.menuLearnWritingShowAll:
			showAllKanji();
			ret = true;
			break;
		case R.id.menuLearnWritingShowGrid:
			// The flipped value is saved first, then applied to the view and the menu title.
			boolean newVal = !Preferences.getBoolean(R.string.prefNameKanjiShowGrid);
			Preferences.setBoolean(R.string.prefNameKanjiShowGrid, newVal);
			kanjiView.setShowGrid(newVal);
			
			if ( newVal ) {
				item.setTitle(R.string.prefKanjiHideGrid);
			} else {
				item.setTitle(R.string.prefKanjiShowGrid);
			}
			ret = true;
			
			break;
		
		case R.id.menuLearnWritingShowStrokeNumber:
			newVal = !Preferences.getBoolean(R.string.prefNameKanjiShowStrokesNumber);
			Preferences.setBoolean(R.string.prefNameKanjiShowStrokesNumber, newVal);
			kanjiView.setShowStrokesNumbers(newVal);
			
			if ( newVal ) {
				item.setTitle(R.string.prefKanjiHideStrokeNumber);
			} else {
				item.setTitle(R.string.prefKanjiShowStrokeNumber);
			}
			ret = true;
			
			break;
		
		case R.id.menuLearnWritingDrawSpeed:
		{
			KanjiViewDialogSeekBar dialogFragment = new KanjiViewDialogSeekBar();
			Bundle args = new Bundle();
			args.putInt(KanjiViewDialogSeekBar.ID_PREF_NAME, R.string.prefNameKanjiDrawSpeed);
			args.putInt(KanjiViewDialogSeekBar.ID_MIN, R.string.prefValueKanjiStrokeMinDrawSpeed);
			args.putInt(KanjiViewDialogSeekBar.ID_MAX, R.string.prefValueKanjiStrokeMaxDrawSpeed);
			args.putInt(KanjiViewDialogSeekBar.ID_DIVIDER, R.string.prefValueKanjiStrokeDividerDrawSpeed);
			args.putInt(KanjiViewDialogSeekBar.ID_TITLE, R.string.prefKanjiDrawingSpeed);
			dialogFragment.setArguments(args);
			
			dialogFragment.show(super.getSupportFragmentManager(), "Speed");
			
			ret = true;
			break;
		}
		
		case R.id.menuLearnWritingStrokeWidth:
		{
			KanjiViewDialogSeekBar dialogFragment = new KanjiViewDialogSeekBar();
			Bundle args = new Bundle();
			args.putInt(KanjiViewDialogSeekBar.ID_PREF_NAME, R.string.prefNameKanjiStrokesWidth);
			args.putInt(KanjiViewDialogSeekBar.ID_MIN, R.string.prefValueKanjiStrokeMinWidth);
			args.putInt(KanjiViewDialogSeekBar.ID_MAX, R.string.prefValueKanjiStrokeMaxWidth);
			args.putInt(KanjiViewDialogSeekBar.ID_DIVIDER, R.string.prefValueKanjiStrokeDividerWidth);
			args.putInt(KanjiViewDialogSeekBar.ID_TITLE, R.string.prefKanjiStrokeWidth);
			dialogFragment.setArguments(args);
			// Only the width dialog reports its dismissal, which redraws the kanji view.
			dialogFragment.setOnDismissListener(this);
			
			dialogFragment.show(super.getSupportFragmentManager(), "Width");
			
			ret = true;
			break;
		}
		default:
			// Do the default
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
        return ret;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(kanjiView != null) 
		{
			kanjiView.setKanji(null);
			kanjiView = null;
		}
		
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if(handler != null)
		{
			// Detached so a LOAD_DONE arriving after destruction is ignored by handleMessage.
			handler.activity = null;
		}
	}
	
	/**
	 * Clean everything when backing up
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		boolean ret;
		ret = kanjiView.onKeyDown(keyCode, event);
		if(!ret && KeyEvent.KEYCODE_BACK == keyCode)
		{
			// cleanup the thread
			if(thread != null)
			{
				thread.setPrematureEnd();
				while(thread.isAlive())
				{
					try
					{
						Thread.sleep(50);
					}
					catch(InterruptedException e) {}
				}
				thread = null;
			}
			
			// cleanup other variables; the handler is detached first, so a LOAD_DONE still queued
			// is ignored
			handler.activity = null;
			handler = null;
			listKanji.clear();
			listKanji = null;
			
			super.finish();
			System.gc();
			System.runFinalization();
			
			ret = true;
		}
		else
		{
			if(!ret)
			{
				ret = super.onKeyDown(keyCode, event);
			}
		}
		
		return ret;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the index is saved; the kanji list stays in the static field.
		savedInstanceState.putInt(CURRENT_POSITION, this.currentPosition);
	}

	/**
	 * Show a list of all the kanji to display
	 */
	private void showAllKanji()
	{
		// LIMITATION: can only display as much as intent can put
		final ArrayList<Kanji> lListKanji = listKanji;
		final int numKanji = lListKanji.size();
		final int[] arrayCodepoint = new int[numKanji];
		for(int i=0; i<numKanji; i++)
		{
			arrayCodepoint[i] = lListKanji.get(i).codepoint;
		}
		
		final Intent intent = new Intent(this, KanjiListSelectActivity.class);
		intent.putExtra(KanjiListSelectActivity.TAG, arrayCodepoint);
		super.startActivityForResult(intent, ALL_KANJI_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code carries the chosen index. Indexes past the end are clamped: with 10
		// kanji, 15 becomes 9.
		if( (ALL_KANJI_CODE == requestCode) && (resultCode >= 0) )
		{
			currentPosition = resultCode;
			final int numKanji = listKanji.size();
			if( currentPosition >= (numKanji-1) )
			{
				currentPosition = numKanji-1;
			}
			updateCurrentPosition();
		}
	}
	
	@SuppressWarnings("unused")
	public void playKanji(View v)
	{
		kanjiView.playKanji();
	}
	
	@SuppressWarnings("unused")
	public void nextKanji(View v)
	{
		// Moves only while a next entry exists, whatever the button state.
		if( (currentPosition+1) < listKanji.size())
		{
			currentPosition++;
			updateCurrentPosition();
		}
	}
	
	@SuppressWarnings("unused")
	public void previousKanji(View v)
	{
		if( currentPosition > 0 )
		{
			currentPosition--;
			updateCurrentPosition();
		}
	}
	
	private void updateButtonEnabled()
	{
		final int numKanjis = listKanji.size();
		if(currentPosition == 0)
		{
			buttonPrevious.setEnabled(false);
			buttonNext.setEnabled(true);
		}
		else
		{
			if(currentPosition+1 == numKanjis)
			{
				buttonPrevious.setEnabled(true);
				buttonNext.setEnabled(false);
			}
			else
			{
				buttonPrevious.setEnabled(true);
				buttonNext.setEnabled(true);
			}
		}
	}
	
	/**
	 * Get the kanji from database and display it
	 */
	private void updateCurrentPosition()
	{
		// The loader builds entries from codepoints alone; KanjiDB.getKanji is called for the
		// entry before each display.
		final Kanji kanji = listKanji.get(currentPosition);
		KanjiDB.getKanji(kanji);
		updateKanji(kanji);
		
		updateButtonEnabled();
	}
	
	@SuppressWarnings("unused")
	public void clearUserDrawing(View v)
	{
		kanjiView.clearUserDrawing();
	}
	
	private void updateKanji(Kanji kanji)
	{
		if(kanji != null)
		{
			kanjiView.setKanji(kanji);
			
			final TextView tv = (TextView) super.findViewById(R.id.learnWritingTextView);
			tv.setText(kanjiToString(kanji));
		}
	}

	/**
	 * This method create the text to display
	 * @param kanji kanji to describe
	 * @return position, character and meaning of the kanji
	 */
	private String kanjiToString(Kanji kanji)
	{
		StringBuilder sb = new StringBuilder();
		if(kanji != null)
		{
			// Casting to char gives one UTF-16 unit, so this text form covers codepoints up to
			// 0xFFFF only.
			final String txtKanji = ""+(char)kanji.codepoint;
			// position
			sb.append((currentPosition+1) + "/" + listKanji.size());
			sb.append("\t");
			// kanji
			sb.append(txtKanji);
			// meaning
			sb.append("\t(");
			if(kanji.meanings != null && !kanji.meanings.isEmpty())
			{
				final ArrayList<Language> languages = Preferences.getLangsPriorities(DatabaseType.kanji);
				String meaning = null;
				// The first language, in priority order, that has a meaning wins; otherwise a
				// placeholder message is shown.
				for(Language language:languages)
				{
					meaning = kanji.meanings.get(language);
					if(meaning != null)
					{
						break;
					}
				}
				
				if(meaning == null)
				{
					meaning = super.getString(R.string.noDescriptionAvailForSelectLangs);
				}
				sb.append(meaning);
			}
			else if(KanjiData.isHiragana(kanji.codepoint))
			{
				// Kana entries have no meanings, so their romanized reading is shown instead.
				sb.append(Common.convertKana(txtKanji, Common.KanaType.HIRAGANA, Common.KanaType.ROMANJI));
			}
			else if(KanjiData.isKatakana(kanji.codepoint))
			{
				sb.append(Common.convertKana(txtKanji, Common.KanaType.KATAKANA, Common.KanaType.ROMANJI));
			}
			else
			{
				sb.append("?? TODO codepoint "+(kanji.codepoint)+" ??");
			}
			sb.append(")");
		}
		
		return sb.toString();
	}

	/* (non-Javadoc)
	 * 
	 * Implements OnDismiss
	 * 
	 * @see org.brivaza.narau.common.kanji.KanjiViewDialogSeekBar.OnDismissListener#onDialogDismiss(org.brivaza.narau.common.kanji.KanjiViewDialogSeekBar)
	 */
	@Override
	public void onDialogDismiss(KanjiViewDialogSeekBar dialog)
	{
		this.kanjiView.invalidate();
	}
	
	/**
	 * Handler receiving the end of the kanji list loading on the main thread,
	 * then displaying the first kanji.
	 */
	private static class ActivityHandler extends Handler
	{
		/** Kanji list loading done */
		@SuppressWarnings("hiding")
		final static int LOAD_DONE = 4073;
		LearnWritingActivity activity;
		
		public ActivityHandler(LearnWritingActivity activity)
		{
			this.activity = activity;
		}
		
		/**
		 * Relies on the static handler still being set; onKeyDown clears it only after the loader
		 * thread has ended.
		 */
		static void sendLoadDone()
		{
			handler.sendEmptyMessage(LOAD_DONE);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if(LOAD_DONE == msg.what && activity != null)
			{
				if(activity.progressDialog != null)
				{
					activity.progressDialog.dismiss();
					activity.progressDialog = null;
				}
				// The display always starts from the first kanji once loading is done; with no
				// kanji found there is nothing to show, as with no catalog selected.
				activity.currentPosition = 0;
				if(listKanji.isEmpty())
				{
					activity.finish();
				}
				else
				{
					activity.updateCurrentPosition();
				}
			}
		}
	}
	
	/**
	 * The LoadKanjiListThread is used to get all kanji identifier to display.
	 */
	private static class LoadKanjiListThread extends Thread
	{
		/** query condition to the database for which kanji from catalog to load */
		final private String selection;
		/** the argument associated with conditions */
		final private String[] selectionArgs;
		/** set to stop the loading before its end */
		private boolean prematureEnd;
		
		/**
		 * Constructor<br>
		 * This constructor will get all kanji from selected catalogs
		 * @param sbSelection query condition
		 * @param selectionArgs arguments of the condition
		 */
		public LoadKanjiListThread(String sbSelection, String[] selectionArgs)
		{
			this.selection = sbSelection;
			this.selectionArgs = selectionArgs;
			this.prematureEnd = false;
			
			super.setName("LoadKanjiListThread");
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{
			final KanjiDB.KanjiSVGIterator kanjiIteratorUnicode;
			kanjiIteratorUnicode = KanjiDB.getKanjiSVGIterator(selection, selectionArgs);
			// -1 marks the end of the iterator.
			int codepoint = kanjiIteratorUnicode.first();
			while(codepoint != -1)
			{
				final Kanji kanji = Kanji.getKanji(codepoint);
				// The loader fills the shared static list from its own thread; the UI reads it
				// after LOAD_DONE.
				listKanji.add(kanji);
				// The check and setPrematureEnd share this lock; when stopped, the loop ends after
				// the current kanji is added.
				synchronized(this)
				{
					if(this.prematureEnd)
					{
						codepoint = -1;
					}
					else
					{
						codepoint = kanjiIteratorUnicode.next();
					}
				}//synchronized
			}//while codepoint
			// The iterator is closed and LOAD_DONE sent even after an early stop.
			kanjiIteratorUnicode.close();
			ActivityHandler.sendLoadDone();
		}//run
		
		public synchronized void setPrematureEnd()
		{
			this.prematureEnd = true;
		}
	}//LoadKanjiListThread
}//LearnWritingActivity
