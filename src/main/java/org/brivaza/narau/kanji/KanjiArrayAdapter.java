/*
 * Builds every row of a three-level selection list once, in its constructor, from the writing
 * types in KanjiData: a header per writing type, a subheader per writing category and a checkbox
 * row per character catalog. A catalog is kept only when all its type bits lie within typeMask and
 * all its databases are available. Headers are inserted at remembered positions only after at
 * least one child was kept. getView returns these prebuilt views, and checkbox changes are written
 * straight into the catalog tagged on the box.
 */
package org.brivaza.narau.kanji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.brivaza.narau.Common;
import org.brivaza.narau.R;
import org.brivaza.narau.models.kanji.KanjiData;

public class KanjiArrayAdapter extends ArrayAdapter<KanjiData.CharacterCatalog> implements CompoundButton.OnCheckedChangeListener {
	public static final String ITEM_CATEGORY="ITEM_CATEGORY";
	
	private ArrayList<View> views;
	
	public KanjiArrayAdapter(Context context, int typeMask, int disableTypeMask) {
		super(context, R.layout.kanji_line_main_caterory);
		LayoutInflater inflator = (LayoutInflater) super.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int numWType = KanjiData.writingType.length;
		ArrayList<View> lviews = new ArrayList<View>(31); // just guess the
															// size
		for (int i = 0; i < numWType; ++i) {
			KanjiData.WritingType wt = KanjiData.writingType[i];
			ArrayList<KanjiData.WritingCategory> alWC = wt.writingCategories;

			int numCat = alWC.size();
			int addTypePosition = lviews.size();
			int numCatAdd = 0;
			for (int j = 0; j < numCat; ++j) {
				KanjiData.WritingCategory wc = alWC.get(j);
				ArrayList<KanjiData.CharacterCatalog> alCC = wc.catalogList;
				int numCC = alCC.size();
				int addCatPosition = lviews.size();
				int numCharAdd = 0;
				boolean haveDisabledItem = false;
				for (int k = 0; k < numCC; ++k) {
					KanjiData.CharacterCatalog cc = alCC.get(k);
					// Subset test: a catalog mask of 0b0101 against a typeMask of 0b0111 gives
					// 0b0101 and is kept, while against 0b0011 it gives 0b0001 and is skipped.
					if ( ((cc.typeMask & typeMask) == cc.typeMask)
							&& (Common.haveAllDBAvail(cc.dbMask))
							) {
						++numCharAdd;
						// Once set, haveDisabledItem stays true for the rest of this category, so
						// every later kept catalog is disabled too, and the subheader uses the
						// final value.
						if ( haveDisabledItem || ((cc.typeMask & disableTypeMask) != 0))
							haveDisabledItem = true;
						else
							haveDisabledItem=false;
						// Hidden catalogs still count in numCharAdd, so a category can get a
						// subheader with no rows under it.
						if (cc.visible) {
							View v = makeViewCharCatalog(cc, context, inflator, haveDisabledItem);
							lviews.add(v);
						}
					}
				}
				if (numCharAdd > 0) {
					++numCatAdd;
					// Inserting at the index taken before the catalog loop puts the subheader
					// ahead of its rows; the type header is placed the same way after all its
					// categories.
					lviews.add(addCatPosition, makeViewCategory(wc, inflator,haveDisabledItem));
				}
			}
			if (numCatAdd > 0) {
				View viewType = inflator.inflate(
						R.layout.kanji_line_main_caterory, null);
				TextView tv = (TextView) viewType
						.findViewById(R.id.kanjiLineMainCategoryTextView);
				tv.setText(wt.stringId);
				lviews.add(addTypePosition, viewType);
			}
		}
		views = lviews;
	}

	private View makeViewCharCatalog(KanjiData.CharacterCatalog cc,
			Context context, LayoutInflater inflator, boolean disabled) {
		View viewChar = inflator.inflate(R.layout.kanji_line_item_category,
				null);
		CheckBox cb = (CheckBox) viewChar
				.findViewById(R.id.kanjiLineItemCheckBox);
		cb.setTag(cc);
		cb.setOnCheckedChangeListener(this);
		// The listener is attached first, so any state change made here is also passed to
		// cc.setSelection.
		cb.setChecked(cc.isSelected());
		TextView tv = (TextView) viewChar
				.findViewById(R.id.kanjiLineItemTextView);
		// A positive level is passed as a format argument to the catalog's string.
		if (cc.level > 0) {
			tv.setText(context.getString(cc.stringId, cc.level));
		} else {
			tv.setText(cc.stringId);
		}
		viewChar.setTag(cc);
		if ( disabled) {
			cb.setEnabled(false);
			tv.setEnabled(false);
			viewChar.setEnabled(false);
		}	
		return viewChar;
	}

	private static View makeViewCategory(KanjiData.WritingCategory wc,
			LayoutInflater inflator, boolean disabled) {
		View viewCat = inflator.inflate(R.layout.kanji_line_sub_category, null);
		TextView tv = (TextView) viewCat
				.findViewById(R.id.kanjiLineSubCategoryTextView);
		tv.setText(wc.stringId);
		viewCat.setTag(wc);
		if ( disabled) {
			tv.setEnabled(false);
			viewCat.setEnabled(false);
		}	
		return viewCat;
	}

	// ////////////////////////////////////////////////////////////////////
	// Getter //
	// ////////////////////////////////////////////////////////////////////

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; each position always maps to its own prebuilt view.
		return views.get(position);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		KanjiData.CharacterCatalog cc = (KanjiData.CharacterCatalog)buttonView.getTag();
		cc.setSelection(isChecked);
	}
}
