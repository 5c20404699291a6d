/*
 * Builds every row of a selectable list of character catalogs once, at construction, and keeps
 * them as ready-made views. Rows are grouped by writing type, then writing category, then catalog.
 * A catalog is shown only if all its type bits lie within the requested mask and its database is
 * present, and a header appears only for a group that got at least one such catalog. Each catalog
 * row has a check box whose changes are written straight back to the catalog it is tagged with.
 */
package org.brivaza.narau.common.kanji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.brivaza.narau.R;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.models.kanji.KanjiData;

public class KanjiArrayAdapter
extends ArrayAdapter<KanjiData.CharacterCatalog>
implements CompoundButton.OnCheckedChangeListener {
	public static final String	ITEM_CATEGORY				= "ITEM_CATEGORY";

	private ArrayList<View> views;


	/**
	 * 
	 * @param typeMask Bit mask for character catalog categories.
	 * @param disableTypeMask If these types are also in the typeMask, don't enable them.
	 */
	public KanjiArrayAdapter(Context context, int typeMask, int disableTypeMask) {
		// The base adapter is given no items, so getCount and getView are overridden to serve the
		// prebuilt view list instead.
		super(context, R.layout.kanji_line_main_caterory);
		LayoutInflater inflator = (LayoutInflater) super.getContext().
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int numWType = KanjiData.writingType.length;
		ArrayList<View>	lviews		= new ArrayList<View>(31);

		for (int i= 0; i<numWType; i++) {
			KanjiData.WritingType wt = KanjiData.writingType[i];
			ArrayList<KanjiData.WritingCategory> alWC = wt.writingCategories;
			int numCat	= alWC.size();
			int addTypePosition		= lviews.size();
			int numCatAdd			= 0;

			for (int j= 0; j<numCat; j++) {
				KanjiData.WritingCategory wc = alWC.get(j);
				ArrayList<KanjiData.CharacterCatalog>	alCC		= wc.catalogList;
				int		numCC					= alCC.size();
				int		addCatPosition			= lviews.size();
				int		numCharAdd				= 0;
				boolean	haveDisabledItem		= false;
				
				for (int k= 0; k<numCC; k++) {
					KanjiData.CharacterCatalog cc = alCC.get(k);

					// A catalog passes only when every one of its own type bits is in typeMask:
					// with typeMask 0b0111, a catalog mask of 0b0110 passes but 0b1010 does not.
					if ((cc.typeMask & typeMask) == cc.typeMask &&
						CommonDB.haveDB(cc.dbMask)) {
						numCharAdd++;
						// Once a counted catalog hits disableTypeMask, the flag stays true for the
						// rest of this category, so every later catalog in it and the category
						// header are drawn disabled. Hidden catalogs are still counted and can set
						// the flag too.
						if(!haveDisabledItem &&
							(cc.typeMask & disableTypeMask) == 0) {
							haveDisabledItem		= false;
						} else {
							haveDisabledItem		= true;
						}
						if(cc.visible) {
							View		v			= makeViewCharCatalog(cc, context, inflator, haveDisabledItem);
							lviews.add(v);
						}
					}
				}
				if(numCharAdd > 0) {
					numCatAdd++;
					// Inserting at the size saved before the loop puts the category header above
					// its catalog rows.
					lviews.add(addCatPosition, makeViewCategory(wc, inflator, haveDisabledItem));
				}
			}
			if(numCatAdd > 0) {
				View viewType = inflator.inflate(R.layout.kanji_line_main_caterory, null);
				TextView	tv = (TextView) viewType.findViewById(R.id.kanjiLineMainCategoryTextView);
				tv.setText(wt.stringId);
				// The same happens one level up: the type header goes in before all of its
				// category headers and rows.
				lviews.add(addTypePosition, viewType);
			}
		}
		views	= lviews;
	}
	private View makeViewCharCatalog(KanjiData.CharacterCatalog cc, Context context, LayoutInflater inflator, boolean disabled) {
		View		viewCat					= inflator.inflate(R.layout.kanji_line_item_category, null);
		CheckBox	cb						= (CheckBox) viewCat.findViewById(R.id.kanjiLineItemCheckBox);
		cb.setTag(cc);
		cb.setOnCheckedChangeListener(this);
		// The listener is attached first, so if the catalog starts selected this call fires
		// onCheckedChanged, which writes the same value back.
		cb.setChecked(cc.isSelected());

		TextView	tv		= (TextView) viewCat.findViewById(R.id.kanjiLineItemTextView);
		if(cc.level > 0) {
			// A positive level is passed as the format argument of the catalog's string resource.
			tv.setText(context.getString(cc.stringId, cc.level));
		} else {
			tv.setText(cc.stringId);
		}
		viewCat.setTag(cc);
		if(disabled) {
			cb.setEnabled(false);
			tv.setEnabled(false);
			viewCat.setEnabled(false);
		}
		return viewCat;
	}
	private static View makeViewCategory(KanjiData.WritingCategory wc, LayoutInflater inflator, boolean disabled) {
		View	viewCat	= inflator.inflate(R.layout.kanji_line_sub_category, null);
		TextView	tv	= (TextView) viewCat.findViewById(R.id.kanjiLineSubCategoryTextView);
		tv.setText(wc.stringId);
		viewCat.setTag(wc);
		if(disabled) {
			tv.setEnabled(false);
			viewCat.setEnabled(false);
		}
		return viewCat;
	}

	@Override
	public int getCount() {
		return views.size();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and each position returns its one prebuilt view, so check box
		// state lives in these views for the adapter's lifetime.
		return views.get(position);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag set in makeViewCharCatalog links the box to its catalog.
		KanjiData.CharacterCatalog cc = (KanjiData.CharacterCatalog) buttonView.getTag();
		cc.setSelection(isChecked);
	}
}
