/*
 * Lists the writing categories to practise and opens the writing screen for the chosen one.
 * onCreate makes sure the shared setup has run, checks whether the kanji database exists, and
 * builds the list adapter with the display mask that LearnWritingActivity also uses. A click on a
 * row tagged with a WritingCategory starts LearnWritingActivity with that category as an extra.
 */
package org.brivaza.narau.learn.writing;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.brivaza.narau.common.AppException;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.common.kanji.KanjiArrayAdapter;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.models.kanji.KanjiData;

public class LearnWritingMenuActivity extends ListActivity implements AdapterView.OnItemClickListener
{
	public static final String TAG = LearnWritingMenuActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Setup runs once per process; if it fails, the screen closes and returns before any list
		// is built.
		if(!Common.isInitDone())
		{
			try
			{
				Common.init(this.getApplicationContext());
			}
			catch(AppException e)
			{
				super.finish();
				return;
			}
		}
		
		final boolean haveDatabase = CommonDB.haveDB(DatabaseType.kanji.getValue());
		final int disabledTypeMask;
		if(haveDatabase)
		{
			disabledTypeMask = 0; // nothing disabled
		}
		else
		{
			// Without the kanji database, only kanji catalogs are disabled, so kana can still be
			// practised.
			disabledTypeMask = KanjiData.KANJI; // disable kanji
		}
		
		
		final ListView listView = super.getListView();
		final KanjiArrayAdapter kaa;
		kaa = new KanjiArrayAdapter(this.getApplicationContext(), LearnWritingActivity.TYPE_MASK, disabledTypeMask);
		listView.setAdapter(kaa);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Object tag = view.getTag();
		// Clicks on rows not tagged with a category are ignored.
		if(tag instanceof KanjiData.WritingCategory)
		{
			final KanjiData.WritingCategory wc = (KanjiData.WritingCategory) tag;
			
			final Intent intent = new Intent(this.getApplicationContext(), LearnWritingActivity.class);
			// LearnWritingActivity throws when it gets no extras, so this category must always be
			// attached.
			intent.putExtra(KanjiArrayAdapter.ITEM_CATEGORY, wc);
			super.startActivity(intent);
		}
	}
	
	/**
	 * Check for database
	 * @return true: database available
	 */
	public static boolean haveDatabase()
	{
		return KanjiDB.isReady();
	}
}
