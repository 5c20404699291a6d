/*
 * Shows an int array of code points, passed in the intent extras under TAG, as one large,
 * scrollable, space-separated text. A touch records the character offset under the finger. A long
 * press then returns that offset as the activity's result code and closes the activity, so each
 * long click reports the most recent touch.
 */
package org.brivaza.narau.kanji;

import android.app.Activity;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.brivaza.narau.R;

public class KanjiListLinksActivity extends Activity implements View.OnTouchListener,
        View.OnLongClickListener
{
    public static final String TAG = KanjiListLinksActivity.class.getSimpleName();
    private TextView textView;
    private int position;
    private int[] codepoints;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Backing out reports -1, no kanji, as offset 0 is the first kanji.
        super.setResult(-1);
        Bundle bundle;
        if ((bundle = getIntent().getExtras()) == null)
        {
            Log.e(TAG, "no text to display");
            // The result stays -1 and no content view is set.
            return;
        }
        position = -1;
        textView = new TextView(this);
        textView.setOnTouchListener(this);
        textView.setOnLongClickListener(this);
        // The extras key is the class's simple name, so the caller must put the array under TAG.
        codepoints = bundle.getIntArray(TAG);
        textView.setText(codepointToString());
        textView.setTextSize(25);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        super.setContentView(scrollView);
        super.setTitle(R.string.kanjiList);
    }
    
    private String codepointToString()
    {
        int len = codepoints.length; 
        int[] cp = codepoints;
        // Each code point in the Basic Multilingual Plane gives one char plus one space, hence len
        // * 2.
        StringBuilder s = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++)
        {
            s.append(Character.toChars(cp[i]));
            s.append(" ");
        }
        return s.toString();
    }

    // Remembers the character offset under the touch point.
    public boolean onTouch(View v, MotionEvent event)
    {
        TextView textView = (TextView)v;
        Layout layout = textView.getLayout();
        int x = (int)event.getX();
        int y = (int)event.getY();
        if(layout != null)
        {
            int line = layout.getLineForVertical(y);
            // Offsets count spaces too, so for two kanji, "A B ", touching B gives 2.
            position = layout.getOffsetForHorizontal(line,x); 
        }
        // Returning false lets the TextView go on handling the event, so long-click detection
        // still fires.
        return false;
    }
    
    // Returns the last touched offset as the result code.
    public boolean onLongClick(View v)
    {
        super.setResult(position);
        super.finish(); 
        return true;
    }
}
