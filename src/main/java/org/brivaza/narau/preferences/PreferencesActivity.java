/*
 * Loads each integer setting into its text entry when the screen is built and saves valid edits
 * through onPreferenceChange. A menu item opens a confirm dialog; confirming empties the stored
 * preferences and rebuilds the screen.
 */
package org.brivaza.narau.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import org.brivaza.narau.R;

/**
 * Shows R.xml.preferences_all. The numbers are read as ints, which an EditTextPreference does not
 * store: those entries are not persistent, and their text is saved here with Preferences.setInt.
 */
public class PreferencesActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, DialogInterface.OnClickListener {

	/**
	 * Resource ids of the keys that are edited as text but stored as ints; onCreate and
	 * onPreferenceChange both scan this list.
	 */
	private static final int[] INT_PREFS = { R.string.prefNameDictionaryMaxResult,
		R.string.prefNameHistoryDictionaryMax, R.string.prefNameKanjiToWordsNWTL };

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.addPreferencesFromResource(R.xml.preferences_all);
		for(int prefNameId : INT_PREFS) {
			// The cast throws if a listed key is missing from the XML or is not an
			// EditTextPreference.
			EditTextPreference pref = (EditTextPreference)super.findPreference(super.getString(prefNameId));
			pref.setText(Integer.toString(Preferences.getInt(prefNameId)));
			pref.setOnPreferenceChangeListener(this);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int value;
		try {
			// Text that is not a whole number, empty text included, returns false, so the entry
			// keeps its old text and nothing is saved; "25" is stored as 25.
			value = Integer.parseInt((String)newValue);
		} catch(NumberFormatException nfe) {
			return false;
		}
		for(int prefNameId : INT_PREFS) {
			if(super.getString(prefNameId).equals(preference.getKey())) {
				Preferences.setInt(prefNameId, value);
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.preferences, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menuPreferenceReset) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.preferencesReset);
			builder.setMessage(R.string.preferencesResetQuestion);
			// Only Yes gets this activity as its listener, so onClick runs only after
			// confirmation.
			builder.setPositiveButton(android.R.string.yes, this);
			builder.setNegativeButton(android.R.string.no, null);
			builder.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Preferences.clear(super.getApplicationContext());
		// Rebuilt so that every entry shows its default again.
		super.recreate();
	}
}
