/*
 * Shows past searches of one dictionary type and reports a tapped entry to the host activity,
 * which must implement OnSearchSelectedListener. On every onResume the list is rebuilt from
 * HistoryDB for the type the listener gives. addSearch and setTextSize change the current adapter
 * in place.
 */
package org.brivaza.narau.dictionary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import org.brivaza.narau.R;
import org.brivaza.narau.db.HistoryDB;
import org.brivaza.narau.models.history.SearchResult;
import org.brivaza.narau.preferences.Preferences;

public class HistoryFragment extends ListFragment {

	/**
	 * add puts an entry at the top, first removing an equal one; addArray keeps the given order by
	 * calling the base add.
	 */
	public static class SearchAdapter extends ArrayAdapter<SearchResult> {

		private LayoutInflater mInflater;
		private float textSize;

		public SearchAdapter(Context context, DictionaryType type) {
			super(context, R.layout.dictionary_search_result_item);
			mInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(DictionaryType.offline == type)
				this.addArray(HistoryDB.getHistoryDB().getAllOfflineResult());
			else
				this.addArray(HistoryDB.getHistoryDB().getAllOnlineResults());

			// The zoom preference, in pixels, read once per adapter.
			textSize = Preferences.getFloat(R.string.prefNameTextZoom);
		}

		@Override
		public long getItemId(int position) {
			final SearchResult sr = super.getItem(position);
			// Ids are hash codes of the term, so two entries with the same term share an id.
			return sr.searchTerm.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SearchResult sr = super.getItem(position);
			final View view;
			if(convertView == null)
				view = mInflater.inflate(R.layout.dictionary_search_result_item,
					parent, false);
			else
				view = convertView;

			final TextView
				tvSearch = (TextView) view.findViewById(R.id.dictionarySearchResultText),
				tvNumResult = (TextView) view.findViewById(R.id.dictionarySearchResultNumResult),
				tvLang = (TextView) view.findViewById(R.id.dictionarySearchResultLang),
				tvDate = (TextView) view.findViewById(R.id.dictionarySearchResultDate);

			final DateFormat df = DateFormat.getInstance();

			// Only the term is resized to the zoom below; the other three fields keep their layout
			// size.
			tvSearch.setText(sr.searchTerm);
			tvNumResult.setText(Integer.toString(sr.numResults));
			tvLang.setText(sr.getDisplayLanguage());
			tvDate.setText(df.format(sr.date));

			// The zoom is stored in pixels
			tvSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			return view;
		}

		@Override
		public void add(SearchResult sr) {
			// remove relies on SearchResult.equals, so an entry equal to a listed one is moved to
			// the top instead of shown twice.
			super.remove(sr);
			super.insert(sr, 0);
		}

		/**
		 * Calls the base add so the list keeps the given order; the overridden add would reverse
		 * it.
		 */
		public void addArray(ArrayList<SearchResult> list) {

			final int count = list.size();
			for(int i = 0; i < count; i++)
				super.add(list.get(i));
		}
	}

	static final String KEY_DICTIONARY_TYPE = "KEY_DICT_TYPE";

	private OnSearchSelectedListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the activity implements the listener.
		mListener = (OnSearchSelectedListener) activity;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new adapter on each resume picks up entries saved while paused and the current zoom.
		final SearchAdapter searchAdapter = new SearchAdapter(super.getActivity(),
			mListener.getDictionaryType());

		setListAdapter(searchAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final SearchResult sr = (SearchResult) super.getListAdapter().getItem(position);
		mListener.onHistorySearchSelected(sr);
	}

	/**
	 * Needs the adapter set in onResume; goes through the overridden add so the entry lands first.
	 */
	public void addSearch(SearchResult searchResult) {
		((SearchAdapter) super.getListAdapter()).add(searchResult);
	}

	public void setTextSize(float textSize) {
		final SearchAdapter adapter = (SearchAdapter) super.getListAdapter();
		// Changes the adapter's field directly, then redraws the rows; the value is in pixels, as
		// getView expects.
		adapter.textSize = textSize;
		adapter.notifyDataSetChanged();
	}

	public interface OnSearchSelectedListener {

		DictionaryType getDictionaryType();
		void onHistorySearchSelected(SearchResult r);
	}

}
