/*
 * Hosts a HistoryFragment listing past searches of one DictionaryType and returns the picked entry
 * to its caller. The type comes from the launching intent's extras, or from saved state after
 * recreation, and the fragment reads it back through getDictionaryType. Picking an entry sets a
 * RESULT_OK result holding it under KEY_RESULT_SEARCH and finishes.
 */
package org.brivaza.narau.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import org.brivaza.narau.models.history.SearchResult;

public class HistoryActivity extends FragmentActivity
	implements HistoryFragment.OnSearchSelectedListener {

	static final String KEY_RESULT_SEARCH = "KRS";

	private DictionaryType type = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle;
		if(savedInstanceState == null) {
			final Intent intent = super.getIntent();
			bundle = intent.getExtras();
		} else
			bundle = savedInstanceState;

		// Same key the fragment uses, so one bundle serves both.
		type = (DictionaryType) bundle.getSerializable(HistoryFragment.KEY_DICTIONARY_TYPE);

		// A recreated activity gets its fragment back from the fragment manager
		if(savedInstanceState == null) {
			final HistoryFragment historyFragment =
				new HistoryFragment();

			// The fragment receives the whole extras bundle as its arguments.
			historyFragment.setArguments(bundle);

			final FragmentTransaction transaction = super.getSupportFragmentManager().beginTransaction();
			transaction.add(android.R.id.content, historyFragment);
			transaction.commit();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(HistoryFragment.KEY_DICTIONARY_TYPE, type);
	}

	@Override
	public void onHistorySearchSelected(SearchResult sr) {
		final Intent result = new Intent();
		// Passed through putExtra, so the entry travels as a Serializable or Parcelable extra.
		result.putExtra(KEY_RESULT_SEARCH, sr);
		super.setResult(Activity.RESULT_OK, result);
		super.finish();
	}

	@Override
	public DictionaryType getDictionaryType() {
		return type;
	}

}
