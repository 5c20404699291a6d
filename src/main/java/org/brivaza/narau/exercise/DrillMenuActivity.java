/*
 * Shows a list of writing categories and, when one is tapped, starts a character drill for that
 * category in the direction fixed when the activity was constructed. Subclasses pass "from" or
 * "to" through the constructor. onCreate builds the adapter and registers the activity as its own
 * click listener. onItemClick reads the category from the tapped row's tag and sends it, with the
 * direction, as intent extras. When the kanji database is absent, the adapter is given the kanji
 * type as a mask of items to disable.
 */
package org.brivaza.narau.exercise;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.brivaza.narau.common.kanji.KanjiArrayAdapter;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.models.kanji.KanjiData;

public abstract class DrillMenuActivity extends ListActivity implements AdapterView.OnItemClickListener {
    public static final String DRILL_DIRECTION = "dir";
    protected static final String DRILL_DIRECTION_FROM = "from";
    protected static final String DRILL_DIRECTION_TO = "to";
    /**
     * Set once per instance by the subclass constructor; any value other than "from" leads to the
     * "to" drill.
     */
    protected final String direction;

    public DrillMenuActivity(String dir) {
        super();
        this.direction = dir;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply mask of types that should be disabled
        //  (kanji items will be disabled if the kanji database
        //  is not available)
        int disabledTypeMask;
        if(!CommonDB.haveDB(DatabaseType.kanji.getValue()))
            disabledTypeMask = KanjiData.KANJI;
        else
            disabledTypeMask = 0;

        ListView listView = super.getListView();
        KanjiArrayAdapter adapter = new KanjiArrayAdapter(
                super.getApplicationContext(),
                DrillCharActivity.TYPE_MASK,
                disabledTypeMask
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object tag = view.getTag();
        // Rows whose tag is not a writing category do nothing when tapped.
        if(tag instanceof KanjiData.WritingCategory)
        {
            KanjiData.WritingCategory wc = (KanjiData.WritingCategory)tag;
            final Intent intent;
            // The drill activity is chosen by the direction, and the direction is also passed on
            // as an extra.
            if(DRILL_DIRECTION_FROM.equals(direction))
                intent = new Intent(super.getApplicationContext(), DrillCharFromActivity.class);
            else
                intent = new Intent(super.getApplicationContext(), DrillCharToActivity.class);
            intent.putExtra(KanjiArrayAdapter.ITEM_CATEGORY, wc);
            intent.putExtra(DRILL_DIRECTION, direction);
            super.startActivity(intent);
        }
    }

    /**
     * Checks readiness through KanjiDB, which is a different test from the CommonDB check that
     * onCreate uses.
     */
    public static boolean haveDatabase() {
        return(KanjiDB.isReady());
    }
}
