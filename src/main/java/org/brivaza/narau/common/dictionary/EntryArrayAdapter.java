/*
 * List adapter for dictionary entries in which at most one row, positionWithDetail, is expanded to
 * full HTML details with tappable links. The other rows show only the first kanji, reading and
 * gloss. setShowHideDetail toggles that row, and setEntries and clear reset it, so an old index
 * never carries over into a new list. Rows are striped and sized from the zoom preference on each
 * bind.
 */
package org.brivaza.narau.common.dictionary;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.brivaza.narau.R;
import org.brivaza.narau.models.dictionary.Entry;
import org.brivaza.narau.preferences.Preferences;

public class EntryArrayAdapter extends ArrayAdapter<Entry> implements Parcelable
{
	// Position of the entry showing its details, -1 if none
	int positionWithDetail;
	private final int colorBlack;
	private final int colorDarkGrey;

	public EntryArrayAdapter(Context context)
	{
		super(context, R.layout.dictionary_offline_item);
		this.colorBlack = context.getResources().getColor(android.R.color.black);
		this.colorDarkGrey = context.getResources().getColor(R.color.dark_grey);
		this.positionWithDetail = -1;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Ids come from each entry's sequence, and hasStableIds tells the list that these ids keep
	 * their identity across data changes.
	 */
	@Override
	public long getItemId(int position)
	{
		return super.getItem(position).sequence;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		View viewToUse = view;
		final float zoomValue = Preferences.getZoom();

		if(viewToUse == null)
		{
			// Inflate a new vue
			final LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			viewToUse = inflater.inflate(R.layout.dictionary_offline_item, null);
		}

		// Even positions get dark grey and odd ones black. This is set on every bind because
		// recycled views keep their old color.
		viewToUse.setBackgroundColor(position % 2 == 0 ? colorDarkGrey : colorBlack);

		final TextView tvKanji = (TextView) viewToUse.findViewById(R.id.dictionaryEntryTextViewKanji);
		final TextView tvReading = (TextView) viewToUse.findViewById(R.id.dictionaryEntryTextViewReading);
		final TextView tvSense = (TextView) viewToUse.findViewById(R.id.dictionaryEntryTextViewSense);
		// Sizes are in pixels, taken from the zoom value as it is.
		tvKanji.setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);
		tvReading.setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);
		tvSense.setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);

		final Entry entry = super.getItem(position);

		if(positionWithDetail == position)
		{
			// Display full info
			entry.loadFull();
			tvKanji.setText(Html.fromHtml(entry.getHTMLKanjiElems()));
			// LinkMovementMethod makes the links in the HTML respond to taps.
			tvKanji.setMovementMethod(LinkMovementMethod.getInstance());
			tvReading.setText(Html.fromHtml(entry.getHTMLReadingElems()));
			tvReading.setMovementMethod(LinkMovementMethod.getInstance());
			tvSense.setText(Html.fromHtml(entry.getHTMLSenses()));
			final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			tvSense.setLayoutParams(llp);
			tvSense.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			// Basic info
			tvKanji.setText(entry.getFirstKanjiElement());
			tvReading.setText(entry.getFirstReadingElement());
			tvSense.setText(entry.getFirstGloss());
			// Deactivate movement method if we have the possibility to show
			// description
			tvKanji.setMovementMethod(null);
			tvReading.setMovementMethod(null);
			tvSense.setMovementMethod(null);
		}

		return viewToUse;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Do nothing.
	}

	/**
	 * Clears first, which drops the detail row. It then adds with change notices off, so the list
	 * is told once at the end rather than once per entry.
	 */
	public void setEntries(ArrayList<Entry> items)
	{
		this.clear();
		super.setNotifyOnChange(false);
		final int count = items.size();
		for(int i = 0; i < count; i++)
		{
			super.add(items.get(i));
		}
		super.setNotifyOnChange(true);
		super.notifyDataSetChanged();
	}

	/**
	 * Tapping the expanded row collapses it, and tapping another row moves the detail there: 3
	 * then 3 gives -1, while 3 then 5 gives 5.
	 */
	public void setShowHideDetail(int position)
	{
		if(positionWithDetail == position)
		{
			positionWithDetail = -1;
		}
		else
		{
			positionWithDetail = position;
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void clear()
	{
		positionWithDetail = -1;
		super.clear();
	}
}
