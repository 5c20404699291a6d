/*
 * Lets the user type a query, cycle it between romaji, hiragana and katakana, and see the matching
 * entries as linked HTML in a text view. A search starts in launchSearch, which disables the
 * controls and hands the trimmed text to DictionaryActivityThread. sendMessage posts a Bundle to
 * HandlerEdictThread on the UI thread, and a result-available message makes displayResult read the
 * last search back from that thread. The language search id, shared with DictionaryActivityThread
 * through setLangSearchId, picks the language of the next search. Id 0 is the default, a positive
 * id n names language index n, shown before Japanese on the button, and a negative id -n names
 * index n-1, shown after Japanese. Text zoom is kept in a preference that EntryActivity also
 * reads.
 */
package org.brivaza.narau.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.brivaza.narau.Common;
import org.brivaza.narau.R;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.dictionary.jmdict.Entry;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

/**
 * Dictionary search screen. Searches run on DictionaryActivityThread and results come back through
 * HandlerEdictThread. The controls stay disabled from launchSearch until displayResult re-enables
 * them.
 */
public class DictionaryActivity extends Activity implements TextView.OnEditorActionListener
{
    private static final String TAG = DictionaryActivity.class.getSimpleName();

    private TextView textViewResult = null;
    private EditText editTextSearch = null;
    private Button buttonSearch = null;
    private Button buttonConvRomanji = null;
    /**
     * Tracks which script the search text is in, and so which conversion the next press of
     * buttonConvRomanji applies; the button label always shows the same state.
     */
    private Common.KanaType buttonConvstate = Common.KanaType.ROMANJI;
    private Button buttonDeleteText = null;

    /**
     * Labels shown on buttonConvRomanji for each kana state, set in onCreate, convCharacters,
     * deleteText and onRestoreInstanceState.
     */
    public static final String A_ROMANJI = "a";
    public static final String A_HIRAGANA = "\u3042";
    public static final String A_KATAKANA = "\u30A2";

    /**
     * Bundle keys read by HandlerEdictThread: KEY_MESSAGE carries text to show as is, while
     * KEY_RESULT_AVAIL only signals that the last search can be read, and its value is not used.
     */
    public static final String KEY_MESSAGE = "INFO";
    public static final String KEY_RESULT_AVAIL = "RA";

    /**
     * Keys under which onSaveInstanceState stores the result text, the query and the kana state
     * name.
     */
    private static final String KEY_TXT_RESULT = "result";
    private static final String KEY_TXT_SEARCH = "search";
    private static final String KEY_BUTTON_CONF = "conv";


    /**
     * Set only when the database was ready in onCreate, and cleared in onDestroy; sendMessage
     * drops messages while it is null.
     */
    private HandlerEdictThread handler = null;

    /**
     * Search button labels: the plain label for id 0, and a format taking two language display
     * names for all other ids.
     */
    private String dictSearch = Common.getString(R.string.dictSearch);
    private String dictSearchLangs = Common.getString(R.string.dictSearchLangs);

    /**
     * Makes the same check as onCreate; when it is false the activity finishes right after
     * creation.
     */
    public static boolean haveDatabase()
    {
        return DictionaryDB.isReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (DictionaryDB.isReady())
        {
            // Created on the UI thread, so handleMessage runs there and may touch views. It must
            // exist before DictionaryActivityThread.init hands this activity to the thread.
            handler = new HandlerEdictThread(this);

            super.setContentView(R.layout.dictionary);

            buttonSearch = (Button) findViewById(R.id.dictionaryButtonSearch);

            buttonConvRomanji = (Button) findViewById(R.id.dictionaryButtonConvRomanji);
            // Gives the kana button its romaji label when the layout leaves it blank, matching the
            // initial ROMANJI state.
            if (buttonConvRomanji.getText().length() == 0)
            {
                buttonConvRomanji.setText(A_ROMANJI);
                buttonConvstate = Common.KanaType.ROMANJI;
            }

            buttonDeleteText = (Button) findViewById(R.id.dictionaryButtonDeleteSearchText);

            textViewResult = (TextView) super.findViewById(R.id.dictionaryTextViewResult);
            // Makes the links in the result HTML clickable, including the translator links shown
            // when nothing is found.
            textViewResult.setMovementMethod(LinkMovementMethod.getInstance());

            // Retrieve previous zoom scale
            float txtSize = Preferences.getFloat(R.string.prefNameTextZoom);
            // Zero means no zoom has been stored yet, so the layout's size in pixels becomes the
            // stored value; otherwise the stored pixel size is applied.
            if (0.0f == txtSize)
            {
                Preferences.setFloat(R.string.prefNameTextZoom, textViewResult.getTextSize());
            }
            else
            {
                textViewResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            }

            editTextSearch = (EditText) super.findViewById(R.id.dictionaryEditTextSearch);
            editTextSearch.setOnEditorActionListener(this); // needed for action on enter key processing


            // Initialize the thread
            DictionaryActivityThread.init(this);
        }
        else
        {
            // Without the database there is nothing to show, and every view field stays null.
            Log.e(TAG, "DictionaryDB not available");
            super.finish();
        }
    }

    /**
     * Can be called from any thread, since the handler delivers on the UI thread. The key decides
     * how HandlerEdictThread treats the message, and a null handler drops it, which happens before
     * the database check passes and after onDestroy.
     */
    public void sendMessage(final String key, final String message)
    {
        // Read once: onDestroy may clear the field between the check and the send
        final HandlerEdictThread h = handler;
        if (h != null)
        {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString(key, message);
            msg.setData(bundle);
            h.sendMessage(msg);
        }
    }

    /**
     * Static, so it holds the activity only through da, which onDestroy clears; messages handled
     * after that are ignored.
     */
    private static class HandlerEdictThread extends Handler
    {
        private DictionaryActivity da = null;

        public HandlerEdictThread(final DictionaryActivity da)
        {
            this.da = da;
        }

        @Override
        public void handleMessage(final Message msg)
        {
            if (da != null)
            {
                final Bundle bundle = msg.getData();
                // A message key wins over a result key if both are present, and a bundle with
                // neither is ignored.
                if (bundle.containsKey(KEY_MESSAGE))
                {
                    final String text = bundle.getString(KEY_MESSAGE);
                    da.textViewResult.setText(text);
                }
                else if (bundle.containsKey(KEY_RESULT_AVAIL))
                {
                    da.displayResult();
                }
            }
        }
    }

    /**
     * Stores the id for the next search in DictionaryActivityThread and shows it on the search
     * button. Ids outside the list fall back: with three languages, id 3 becomes 0 but the button
     * still shows language 0 in the format, and id -4 becomes -1.
     */
    private void setLangSearchId(int langSearchId)
    {
        if (langSearchId == 0)
        {
            buttonSearch.setText(dictSearch);
        }
        else if (langSearchId > 0)
        {
            ArrayList<Language> langsPriorities = Preferences.getLangsPriorities(DatabaseType.dictonary);
            if (langSearchId >= langsPriorities.size())
            {
                langSearchId = 0;
            }

            String lang = langsPriorities.get(langSearchId).langISO3;
            String langName = Common.getLocale(lang).getDisplayLanguage();
            String text = String.format(dictSearchLangs, langName, Common.JPN_LANG_NAME);
            buttonSearch.setText(text);
        }
        else if (langSearchId < 0)
        {
            ArrayList<Language> langsPriorities = Preferences.getLangsPriorities(DatabaseType.dictonary);
            if (langsPriorities.size() < -langSearchId)
            {
                langSearchId = -1;
            }
            // -id - 1 maps -1 to index 0 and -2 to index 1.
            String lang = langsPriorities.get(-langSearchId - 1).langISO3;
            String langName = Common.getLocale(lang).getDisplayLanguage();
            String text = String.format(dictSearchLangs, Common.JPN_LANG_NAME, langName);
            buttonSearch.setText(text);
        }

        DictionaryActivityThread.setLangSearchId(langSearchId);
    }

    /**
     * Renders the last search in the language of the id that produced it. It then moves the id one
     * step further in the same direction, so a repeated search tries the next language.
     */
    private void displayResult()
    {
        ArrayList<Entry> arrayLastSearch = DictionaryActivityThread.getLastSearch();
        if (arrayLastSearch != null && arrayLastSearch.size() > 0)
        {
            int arraySize = arrayLastSearch.size();
            // The default id 0 also uses index 0, so entries render in the first priority
            // language. After a search with id 1, nextId is 2, and after -1 it is -2;
            // setLangSearchId wraps ids past the list.
            int langSearchId = DictionaryActivityThread.getLangSearchId();
            int nextId = langSearchId;
            String languageCode;
            if (langSearchId >= 0)
            {
                languageCode = Preferences.getLangsPriorities(DatabaseType.dictonary).get(langSearchId).langISO3;
                nextId++;
            }
            else
            {
                languageCode = Preferences.getLangsPriorities(DatabaseType.dictonary).get(-1 - langSearchId).langISO3;
                nextId--;
            }

            // Each entry adds its own HTML fragment; the wrapper joins them into one document for
            // Html.fromHtml.
            StringBuilder docBuilder = new StringBuilder();
            docBuilder.append("<html><body>");

            for (int i = 0; i < arraySize; i++)
            {
                Entry e = arrayLastSearch.get(i);
                docBuilder.append(e.toString(languageCode));
            }

            docBuilder.append("</body></html>");

            textViewResult.setText(Html.fromHtml(docBuilder.toString()));

            setLangSearchId(nextId);

            // dictNumResult is a format that takes the result count as its argument.
            Toast.makeText(this, String.format(getString(R.string.dictNumResult), arraySize), Toast.LENGTH_LONG).show();

            textViewResult.requestFocus();
        }
        else
        {
            String errorMessage = super.getString(R.string.dictNoResult);
            String googleMessage = super.getString(R.string.dictTryGoogle);
            String bingMessage = super.getString(R.string.dictTryBing);
            textViewResult.setText(Html.fromHtml("<html><body>" + errorMessage
                    + "<br/><br/><a href=\"http://translate.google.com/m/translate?source=mog\">" + googleMessage
                    + "</a><br/><br/>\n<a href=\"http://www.microsofttranslator.com/\">" + bingMessage
                    + "</a><br/><br/>\n</body></html>"));
            // A failed search resets the button to the default id.
            setLangSearchId(0);

            // Bring the keyboard back so the query can be edited; a disabled field gets none.
            editTextSearch.setEnabled(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editTextSearch, 0);
        }

        // Re-enable all buttons
        buttonSearch.setEnabled(true);
        buttonConvRomanji.setEnabled(true);
        buttonDeleteText.setEnabled(true);
        editTextSearch.setEnabled(true);
    }

    // Invoked when the user clicks on the search button
    public void launchSearch(final View view)
    {
        // Trimmed so a query of only spaces counts as empty; in that case the controls stay
        // enabled and no search starts.
        final String text = editTextSearch.getText().toString().trim();
        if (text.isEmpty())
        {
            textViewResult.setText(R.string.dictNothingToSearch);
        }
        else
        {
            // Disable all buttons while searching
            buttonSearch.setEnabled(false);
            buttonConvRomanji.setEnabled(false);
            buttonDeleteText.setEnabled(false);
            editTextSearch.setEnabled(false);

            // Signal the thread to begin the search
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the keyboard; displayResult shows it again only when nothing was found.
            imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);

            // The query is handed over last, after the controls are disabled, so no second search
            // can be started from the screen while this one runs.
            DictionaryActivityThread.setSearchText(text);
        }
    }

    // On select keyboard key (ActionSearch)
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returns true only for the search action from the search field; any other action is left
        // to default handling.
        boolean eventProcessed = false;

        // Invoke search when search key is pressed
        if (EditorInfo.IME_ACTION_SEARCH == actionId && R.id.dictionaryEditTextSearch == v.getId())
        {
            launchSearch(v);
            eventProcessed = true;
        }

        return eventProcessed;
    }

    /**
     * Resets the screen for a new query: empty text, the default search id, the romaji state, and
     * the keyboard shown on the search field.
     */
    public void deleteText(final View view)
    {
        editTextSearch.setText("");
        setLangSearchId(0);
        buttonConvRomanji.setText(A_ROMANJI);
        buttonConvstate = Common.KanaType.ROMANJI;
        editTextSearch.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextSearch, 0);
    }

    /**
     * Each press converts the current text one step along romaji, hiragana, katakana and back to
     * romaji, and updates the label to the new state. Both kana states set id -1, the first
     * language shown after Japanese, and returning to romaji sets the default id 0.
     */
    public void convCharacters(final View view)
    {
        String convText = editTextSearch.getText().toString();
        switch (buttonConvstate)
        {
            case ROMANJI:
            {
                buttonConvRomanji.setText(A_HIRAGANA);
                buttonConvstate = Common.KanaType.HIRAGANA;
                convText = Common.convertKana(convText, Common.KanaType.ROMANJI, Common.KanaType.HIRAGANA);
                setLangSearchId(-1);
            }
            break;
            case HIRAGANA:
            {
                buttonConvRomanji.setText(A_KATAKANA);
                buttonConvstate = Common.KanaType.KATAKANA;
                convText = Common.convertKana(convText, Common.KanaType.HIRAGANA, Common.KanaType.KATAKANA);
                setLangSearchId(-1);
            }
            break;
            case KATAKANA:
            {
                buttonConvRomanji.setText(A_ROMANJI);
                buttonConvstate = Common.KanaType.ROMANJI;
                convText = Common.convertKana(convText, Common.KanaType.KATAKANA, Common.KanaType.ROMANJI);
                setLangSearchId(0);
            }
            break;

            default:
            {
                throw new RuntimeException("invalid convertion");
            }
        }

        editTextSearch.setText(convText);
    }

    public void zoomIn(View view)
    {
        // Each step scales by ten percent and stores the result, so the zoom persists and is
        // shared with EntryActivity: 20 px becomes 22 px.
        final float txtSize = textViewResult.getTextSize() * 1.1f;
        textViewResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
        Preferences.setFloat(R.string.prefNameTextZoom, txtSize);
    }

    public void zoomOut(View view)
    {
        // 20 px becomes 18 px; a zoom in followed by a zoom out does not return exactly, as 20 ×
        // 1.1 × 0.9 is 19.8.
        final float txtSize = textViewResult.getTextSize() * 0.9f;
        textViewResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
        Preferences.setFloat(R.string.prefNameTextZoom, txtSize);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handleResult;

        switch (item.getItemId())
        {
            // Toggles the zoom controls row and sets the menu title to the action the next tap
            // will perform.
            case R.id.menuDictionaryShowControls:
            {
                final LinearLayout layout = (LinearLayout) super.findViewById(R.id.dictionaryZoomControls);
                if (layout.getVisibility() == View.VISIBLE)
                {
                    layout.setVisibility(View.GONE);
                    item.setTitle(R.string.dictMenuShowControls);
                }
                else
                {
                    layout.setVisibility(View.VISIBLE);
                    item.setTitle(R.string.dictMenuHideControls);
                }
                handleResult = true;
            }
            break;

            default:
            {
                handleResult = super.onOptionsItemSelected(item);
            }
        }

        return handleResult;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dictionary, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest one rather than the
        // one that created the activity.
        super.setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves what is shown and typed, plus the kana state by enum name, which
        // onRestoreInstanceState turns back with valueOf.
        outState.putCharSequence(KEY_TXT_RESULT, textViewResult.getText());
        outState.putCharSequence(KEY_TXT_SEARCH, editTextSearch.getText());
        outState.putString(KEY_BUTTON_CONF, buttonConvstate.name());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        textViewResult.setText(savedInstanceState.getCharSequence(KEY_TXT_RESULT));
        editTextSearch.setText((savedInstanceState.getCharSequence(KEY_TXT_SEARCH)));

        // valueOf needs the exact name written by onSaveInstanceState; the label is then set from
        // it, so the label and the next conversion agree.
        buttonConvstate = Common.KanaType.valueOf(savedInstanceState.getString(KEY_BUTTON_CONF));

        switch (buttonConvstate)
        {
            case ROMANJI:
            {
                buttonConvRomanji.setText(A_ROMANJI);
            }
            break;
            case HIRAGANA:
            {
                buttonConvRomanji.setText(A_HIRAGANA);
            }
            break;
            case KATAKANA:
            {
                buttonConvRomanji.setText(A_KATAKANA);
            }
            break;

            default:
            {
                throw new RuntimeException("invalid convertion");
            }

        }
    }

    @Override
    public void onDestroy()
    {
        // Views are dropped, and the editor listener is cleared because it refers back to this
        // activity.
        buttonConvRomanji = null;
        buttonDeleteText = null;
        buttonSearch = null;
        textViewResult = null;

        if (editTextSearch != null)
        {
            editTextSearch.setOnEditorActionListener(null);
            editTextSearch = null;
        }

        if (handler != null)
        {
            // Clearing da makes HandlerEdictThread ignore messages already queued, and clearing
            // handler makes sendMessage drop later ones.
            handler.da = null;
            handler = null;
        }

        super.onDestroy();
    }

}
