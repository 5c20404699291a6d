/*
 * List fragment for dictionary entries backed by an EntryArrayAdapter. onAttach makes the adapter,
 * and onInflate reads an optional header layout from the fragment's XML attributes. onCreate
 * restores saved entries into the adapter and sets it on the list, and onCreateView adds the
 * header. onSaveInstanceState stores the adapter, and a click toggles the clicked entry's details.
 */
package org.brivaza.narau.common.dictionary;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import org.brivaza.narau.R;

public class EntryListFragment extends ListFragment
{
	// Log
	public static final String TAG = EntryListFragment.class.getSimpleName();

	// Keys
	private static final String KEY_LIST_ENTRIES = "LE";

	private EntryArrayAdapter adapter;

	/**
	 * Stays 0 when no header attribute was given or the fragment was not inflated from XML, and 0
	 * skips the header.
	 */
	private int headerLayoutId;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Default adapter; onCreate fills it when state is restored.
		this.adapter = new EntryArrayAdapter(activity);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
	{
		super.onInflate(activity, attrs, savedInstanceState);
		final TypedArray ta = activity.obtainStyledAttributes(attrs, R.styleable.FragmentArguments);
		this.headerLayoutId = ta.getResourceId(R.styleable.FragmentArguments_header, 0);
		ta.recycle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
		{
			// The saved adapter holds the activity it was made for: its entries and detail go to
			// the adapter of this one.
			final EntryArrayAdapter saved = savedInstanceState.getParcelable(KEY_LIST_ENTRIES);
			for(int i = 0; i < saved.getCount(); i++)
			{
				adapter.add(saved.getItem(i));
			}
			// The detail index is an adapter index, so it carries over as it is.
			adapter.positionWithDetail = saved.positionWithDetail;
			adapter.notifyDataSetChanged();
		}
		super.setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		if(headerLayoutId != 0)
		{
			// Layout params are set here because inflating with no parent gives the header none.
			final View header = super.getLayoutInflater(savedInstanceState).inflate(headerLayoutId, null);
			final ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			header.setLayoutParams(layoutParams);
			final ListView lv = (ListView) v.findViewById(android.R.id.list);
			lv.addHeaderView(header);
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_LIST_ENTRIES, adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// List positions count header views, so with one header the first entry is at position 1
		// and at adapter index 0.
		adapter.setShowHideDetail(position - super.getListView().getHeaderViewsCount());
	}

	public void clear()
	{
		adapter.clear();
	}
}
