/*
 * Shows one dictionary entry or a short information text. It opens either from a URI or from an
 * intent carrying an entry number. A URI whose host is Entry.HOST_ENTRY takes the sequence number
 * from its last path segment and looks the entry up through DictionaryActivityThread.
 * Entry.HOST_INF shows the matching information text as a toast and closes. Extras instead give
 * the sequence under the key TAG, and that entry is fetched from DictionaryDB.
 */
package org.brivaza.narau.dictionary;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.brivaza.narau.R;
import org.brivaza.narau.dictionary.jmdict.Entry;
import org.brivaza.narau.preferences.Preferences;

public class EntryActivity extends Activity
{
    public static final String TAG = EntryActivity.class.getSimpleName();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Try to create activity from search
        final Uri uri = super.getIntent().getData();

        if (uri != null)
        {
            final String host = uri.getHost();
            final String lastPathValue = uri.getLastPathSegment();

            // Open the dictionary entry
            if (Entry.HOST_ENTRY.equals(host))
            {
                super.setContentView(R.layout.dictionary_entry);

                try
                {
                    // A non-numeric segment is only logged, and the layout stays without entry
                    // text.
                    final int entrySeq = Integer.parseInt(lastPathValue);
                    final Entry entry = DictionaryActivityThread.getEntry(entrySeq);
                    displayEntry(entry);
                }
                catch (NumberFormatException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // Open the dictionary information
            else if (Entry.HOST_INF.equals(host))
            {
                final String infText = Informations.getInfText(lastPathValue);

                if (infText != null)
                {
                    Toast.makeText(this, infText, Toast.LENGTH_LONG).show();
                }
                // Finishes even when there is no text for that value, so this kind of link never
                // leaves a screen open.
                super.finish();
            }
        }
        // Try to create the activity from intent
        else if (super.getIntent().getExtras() != null)
        {
            super.setContentView(R.layout.dictionary_entry);
            final Bundle extras = super.getIntent().getExtras();
            // Bundle.getInt gives 0 when the key is absent.
            int seq = extras.getInt(TAG);
            final Entry entry = DictionaryDB.fetchEntry(seq);
            displayEntry(entry);
        }
        else
        {
            // No URI or intent parameter found
            super.finish();
        }
    }

    /**
     * The text view is set up even for a null entry, which keeps the layout's own text.
     */
    private void displayEntry(final Entry entry)
    {
        final TextView textViewEntry = (TextView) super.findViewById(R.id.dictEntryTextView);
        textViewEntry.setMovementMethod(LinkMovementMethod.getInstance());

        if (entry != null)
        {
            final String doc = "<html><body>\n" + entry.toString() + "</body></html>";
            textViewEntry.setText(Html.fromHtml(doc));

            // This is the zoom stored by DictionaryActivity; zero means none has been stored, so
            // the layout size is kept.
            float textSize = Preferences.getFloat(R.string.prefNameTextZoom);
            if (0 != textSize)
            {
                textViewEntry.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    public void close(final View view)
    {
        super.finish();
    }
}
