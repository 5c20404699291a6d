/*
 * Shows a hiragana or katakana chart, chosen by the writing category passed in the intent, as a
 * scrollable table with each kana above its romanised reading. Built tables are cached per kana
 * type in a static map. buildTable builds a table only once, and later screens reuse it after it
 * is detached from any earlier parent; onDestroy empties the content frame for the same reason.
 * Chart rows with a single entry are drawn as centred headings across five columns. Longer rows
 * are drawn as kana cells, each followed by a thin white separator row. TableScrollView sets every
 * kana cell to a fifth of its own width whenever its size changes.
 */
package org.brivaza.narau.learn.reading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.brivaza.narau.common.Common;
import org.brivaza.narau.common.Common.KanaType;
import org.brivaza.narau.common.kanji.KanjiArrayAdapter;
import org.brivaza.narau.models.kanji.KanjiData;

public class KanaChartActivity extends Activity {
    static final int TYPE_MASK = KanjiData.KANA_CHART;

    /**
     * Shared by all instances and keyed by kana type. No shown code removes entries, so each table
     * outlives the screen that built it.
     */
    private static HashMap<KanaType, TableScrollView> views = new HashMap<KanaType, TableScrollView>(2);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extra = super.getIntent().getExtras();
        // The category extra is required; without any extras there is nothing to draw.
        if(extra == null)
            throw new RuntimeException("don't know what to display");
        KanjiData.WritingCategory wc = (KanjiData.WritingCategory)extra.getSerializable(KanjiArrayAdapter.ITEM_CATEGORY);

        TableScrollView view = buildTable(wc);
        // A null view means buildTable found an unsupported type and has already called finish.
        if(view != null)
            super.setContentView(view);
    }

    @Override
    public void onDestroy()
    {
        // The cached table leaves this content frame, so it keeps no closed screen's window alive.
        ((ViewGroup)super.findViewById(android.R.id.content)).removeAllViews();
        super.onDestroy();
    }

    /**
     * Returns the cached table for wc.type, or builds and caches a new one. For any type other
     * than hiragana or katakana it finishes the activity and returns null.
     */
    private TableScrollView buildTable(KanjiData.WritingCategory wc) {
        // A cached view still in a screen is detached from its previous parent below, because a
        // view can belong to only one parent at a time.
        TableScrollView view = views.get(wc.type);
        if(view == null)
        {
            // store the textviews so we can update the width
            ArrayList<TextView> listTV = new ArrayList<TextView>(10);

            Context context = super.getApplicationContext();
            TableLayout tableLayout;

            tableLayout = new TableLayout(context);
            final String[][] kanaChartArray;
            switch (wc.type) {
                case HIRAGANA:
                    kanaChartArray = KanjiData.HIRAGANA_CHART;
                    break;
                case KATAKANA:
                    kanaChartArray = KanjiData.KATAKANA_CHART;
                    break;
                default:
                    super.finish();
                    return null;
            }

            final int count = kanaChartArray.length;

            final TableRow.LayoutParams lpOne = new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // A heading cell spans the five cells of a kana row.
            lpOne.span = 5;

            // must be one and the same, otherwise padding seems to be off!
            final TableRow.LayoutParams lpSix = new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lpSix.setMargins(0, 3, 0, 3);

            for(int i=0; i<count; ++i)
            {
                String[] line = kanaChartArray[i];
                final TableRow row = new TableRow(context);

                // A row with one entry is a section heading rather than a row of kana.
                if(line.length == 1)
                {
                    final TextView tv = new TextView(context);
                    tv.setText(line[0]); // line name
                    tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    tv.setPadding(0, 5, 0, 0);
                    tv.setTextColor(Color.BLACK);
                    row.addView(tv, lpOne);

                    // in case the padding adds a non-white color on empty cells
                    row.setBackgroundColor(Color.WHITE);

                    tableLayout.addView(row);
                }
                else
                {
                    for(int j=0; j<line.length; j++)
                    {
                        String kana = line[j];
                        // Empty strings mark gaps in the chart; each gets a blank View so the
                        // cells after it stay in their columns.
                        if(kana.length() > 0)
                        {
                            final TextView tv = new TextView(context);
                            // The reading shown under the kana comes from converting it from its
                            // own kana type to romaji.
                            String romanji = Common.convertKana(line[j], wc.type, KanaType.ROMANJI);

                            tv.setTextSize(30.0f);
                            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            tv.setText(kana + '\n' + romanji);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
                            tv.setLayoutParams(lp);

                            row.addView(tv, lpSix);
                            listTV.add(tv);
                        }
                        else
                        {
                            // empty cell...
                            final View v = new View(context);
                            row.addView(v);
                        }
                    }
                    tableLayout.addView(row);

                    // must be inside the for loop to have an effect,
                    //   otherwise it won't stay for the next row...
                    TableRow row1 = new TableRow(context);
                    // line between each row
                    row1.setBackgroundColor(Color.WHITE);
                    // With a white background, this one-pixel bottom padding makes the otherwise
                    // empty row draw as a thin white line.
                    row1.setPadding(0,0,0,1);
                    tableLayout.addView(row1);
                }
            }
            tableLayout.setPadding(0, 0, 3, 0);

            view = new TableScrollView(context, listTV);
            view.addView(tableLayout);

            // Only newly built tables are stored; a cached table takes the else branch and is only
            // detached.
            views.put(wc.type, view);
        }
        else if(view.getParent() != null)
        {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        return(view);
    }

    @SuppressLint("ViewConstructor")
    private static class TableScrollView extends ScrollView {
        private ArrayList<TextView> listTV;

        public TableScrollView(Context context, ArrayList<TextView> listTV) {
            super(context);
            this.listTV = listTV;
        }

        // needed in order to have text views resize according to the
        // available screen real estate
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Five cells share each row's width, so w = 1080 gives 216 pixels per cell; integer
            // division drops any remainder. When the width is zero, the cells are left unchanged.
            int w2= w/5;
            if(w > 0)
            {
                for (TextView tv : listTV)
                    tv.setWidth(w2);
            }
        }
    }
}
