/*
 * A preference whose dialog lets the user reorder the language priority list of one database,
 * either the dictionary or the kanji one. The db_origin XML attribute picks the database. Each
 * time the dialog opens, a new LangArrayAdapter is built. The OK and Cancel buttons both go to
 * onClick. Only OK passes the reordered list to Preferences.setLangsPriorities, which caches and
 * stores it.
 */
package org.brivaza.narau.preferences;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.brivaza.narau.R;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.utils.Language;

public class LangListPreference extends DialogPreference implements View.OnClickListener{

	private DatabaseType origin;
	private LangArrayAdapter langArrayAdapter;
	private Dialog mDialog;
		
	public LangListPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		// The attribute is read with no namespace. It must spell a DatabaseType constant: a
		// missing attribute gives null, and Enum.valueOf throws on null or on an unknown name.
		String origin = attrs.getAttributeValue(null, "db_origin");
		this.origin = DatabaseType.valueOf(origin);
		this.langArrayAdapter = null;
		this.mDialog = null;
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// Each opening builds the adapter on a copy of the order in use, so that only OK changes
		// that order. If the database is absent, init fails and no dialog is shown.
		boolean initDone = init();
		
		if( initDone ){
			Context context = super.getContext();
			
			// A theme id of 0 makes Dialog use the default dialog theme.
			Dialog dialog = new Dialog(context, 0);
			dialog.setContentView(R.layout.preference_dialog_dictionary_langs);
			// Only the dictionary origin gets its own title. Every other origin is titled as
			// kanji.
			if( origin == DatabaseType.dictonary ){
				dialog.setTitle(R.string.dictionary);
			}else{
				dialog.setTitle(R.string.kanji);
			}
			
			dialog.setCancelable(true);
			
			Button button = (Button)dialog.findViewById(R.id.prefDialogLangOrderButtonOk);
			button.setOnClickListener(this);

			button = (Button)dialog.findViewById(R.id.prefDialogLangOrderButtonCancel);
			button.setOnClickListener(this);


			
			ListView listView = (ListView)dialog.findViewById(R.id.prefDialogLangOrderList);
			
			listView.setAdapter(this.langArrayAdapter);
			
			mDialog = dialog;
			mDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, so the dialog is dismissed whichever one is pressed.
		mDialog.dismiss();
		
		if(v.getId() == R.id.prefDialogLangOrderButtonOk){
			// The list handed over is the copy made in init. setLangsPriorities keeps that same
			// list object in its cache.
			Preferences.setLangsPriorities(origin, this.langArrayAdapter.getList());
		}
	}

	private boolean init(){
		boolean result = false;
		// If the database is missing, no adapter is built and false is returned.
		if( CommonDB.haveDB(this.origin) ){
			ArrayList<Language> languages = Preferences.getLangsPriorities(this.origin);
			this.langArrayAdapter = new LangArrayAdapter(super.getContext(), new ArrayList<Language>(languages));
			result = true;
		}
		return result;
	}
}
