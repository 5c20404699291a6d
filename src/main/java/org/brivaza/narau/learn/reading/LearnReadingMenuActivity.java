/*
 * Lists kana and kanji writing categories and opens the matching screen for the one tapped.
 * onCreate initialises Common when needed, finishing if that fails, and disables kanji rows when
 * CommonDB.haveDB reports the combined dictionary and kanji databases unavailable. onItemClick
 * opens KanjiToWordActivity for kanji categories and KanaChartActivity for the others, passing the
 * category as an extra.
 */
package org.brivaza.narau.learn.reading;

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
import org.brivaza.narau.models.kanji.KanjiData;

/**
 * The menu Activity for learning reading
 *
 * @see KanaChartActivity
 * @see KanjiToWordActivity
 *
 */
public class LearnReadingMenuActivity extends ListActivity implements AdapterView.OnItemClickListener {
    /**
     * Always returns true.
     */
    public static boolean haveDatabase() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Common.isInitDone()) {
            try {
                Common.init(getApplicationContext());
            } catch (AppException e) {
                super.finish();
                return;
            }
        }

        ListView listView = super.getListView();
        boolean dbAvail = CommonDB.haveDB(DatabaseType.dictonary.getValue() | DatabaseType.kanji.getValue());
        int disabledTypeMask = (!dbAvail) ? KanjiData.KANJI : 0; //Disable kanji when there is no database

        // The adapter offers the catalog types of both screens and greys out the types in
        // disabledTypeMask.
        KanjiArrayAdapter kaa = new KanjiArrayAdapter(
                getApplicationContext(),
                KanaChartActivity.TYPE_MASK | KanjiToWordActivity.TYPE_MASK,
                disabledTypeMask
        );

        listView.setAdapter(kaa);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Disabled rows and rows without a WritingCategory tag are ignored.
        if (view.isEnabled()) {
            Object tag = view.getTag();
            if (tag instanceof KanjiData.WritingCategory) {
                KanjiData.WritingCategory wc = (KanjiData.WritingCategory) tag;
                Intent intent;
                if (wc.type == Common.KanaType.KANJI) {
                    intent = new Intent(getApplicationContext(), KanjiToWordActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), KanaChartActivity.class);
                }
                intent.putExtra(KanjiArrayAdapter.ITEM_CATEGORY, wc);
                startActivity(intent);
            }
        }
    }
}
