/*
 * Runs dictionary searches on one background thread shared by the app, so lookups stay off the
 * caller's thread. Callers hand a query in with setSearchText, which stores it and wakes the
 * thread. The thread tries the user's prioritised languages one by one, posts a progress message
 * to the activity for each, and posts KEY_RESULT_AVAIL when done. Results stay in a list read
 * through getLastSearch and in a cache of entries by sequence number read through getEntry. The
 * static accessors do nothing or return null or 0 until init has created the thread, and clean
 * stops the thread and drops it.
 */
package org.brivaza.narau.dictionary;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

import org.brivaza.narau.Common;
import org.brivaza.narau.R;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.dictionary.jmdict.Entry;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

public class DictionaryActivityThread extends Thread
{
    /**
     * Size past which the entry cache is emptied at the start of the next search; also the cache's
     * initial capacity.
     */
    private static final int MAX_MAP_ENTRIES = 1000;
    private static final String TAG = DictionaryActivityThread.class.getSimpleName();
    public static final char CHAR_SPACE = ' ';
    public static final char CHAR_SLASH = '/';

    /**
     * The single search thread, created by init and set back to null by clean; the static
     * accessors act on it.
     */
    private static DictionaryActivityThread instance = null;
    private DictionaryActivity view;
    /**
     * True while the search loop should keep waiting for queries; set by loopSearch and cleared by
     * clean or an interrupt, either of which ends the loop.
     */
    private boolean ready;
    private String searchText;  // Le texte à rechercher
    /**
     * Direction and starting language of the next search, as an index into the language priority
     * list. A value of 0 or more searches glosses of that language; a negative value n searches
     * Japanese text against index -n - 1, so -1 means the first language and -3 the third. After a
     * search it holds the language that matched.
     */
    private int langSearchId;
    /**
     * Entries of the last search, in the order the database returned their indexes.
     */
    private ArrayList<Entry> arrayLastSearch;
    /**
     * Entries already fetched, keyed by sequence number and kept across searches, so repeated
     * results skip the database.
     */
    private SparseArray<Entry> mapLastSearch;

    private DictionaryActivityThread(final DictionaryActivity view)
    {
        this.view = view;
        ready = false;
        langSearchId = 0;
        arrayLastSearch = new ArrayList<>();
        mapLastSearch = new SparseArray<>(MAX_MAP_ENTRIES);
        searchText = "";
    }

    /**
     * A null view is ignored. The first call starts the thread and blocks until loopSearch signals
     * it is ready; later calls only point the existing thread at the new view.
     */
    public static void init(final DictionaryActivity view)
    {
        synchronized (TAG)
        {
            if (view != null)
            {
                // No Instance, create the thread
                if (instance == null)
                {
                    instance = new DictionaryActivityThread(view);
                    instance.start();
                    // The thread notifies TAG after setting ready; wait releases TAG so that
                    // loopSearch can take it to do so.
                    try
                    {
                        // Wait for the thread inizialization
                        TAG.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // Ignore
                    }
                }
                else
                {
                    // Instance found, initiazlize the view
                    synchronized (instance)
                    {
                        instance.view = view;
                    }
                }
            }
        }
    }

    /**
     * Stops the thread and waits for it to end, then drops the instance so the next init starts a
     * fresh one.
     */
    public static void clean()
    {
        synchronized (TAG)
        {
            if (instance != null)
            {
                synchronized (instance)
                {
                    // Clearing ready and notifying wakes the loop out of wait; it sees ready
                    // false, skips the search and leaves the loop, which ends the thread.
                    instance.ready = false;
                    instance.notify();
                }

                instance.view = null;
                instance.arrayLastSearch.clear();
                instance.arrayLastSearch = null;
                instance.mapLastSearch.clear();
                instance.mapLastSearch = null;
                instance.searchText = "";

                // Polls every 100 ms until run returns, so instance is nulled only after the
                // thread has finished.
                while (instance.isAlive())
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (final InterruptedException e)
                    {
                        // Ignore
                    }
                }
            }

            instance = null;
        }
    }

    /**
     * Runs the search loop. On an exception it sends the message and stack trace to the activity,
     * then enters run again on the same thread, which sets ready back to true and resumes waiting
     * for queries.
     */
    @Override
    public void run()
    {
        try
        {
            loopSearch();
        }
        catch (Exception e)
        {
            // Print the error
            final StackTraceElement[] traces = e.getStackTrace();
            StringBuilder textTrace = new StringBuilder();

            final String msg = e.getLocalizedMessage();
            // getLocalizedMessage can be null; the app's unknown-error text is used in that case.
            textTrace.append((msg != null) ? msg : Common.getString(R.string.unknownError));
            textTrace.append("\n\n:");
            for (int i = 0; i < traces.length; ++i)
            {
                textTrace.append(traces[i].toString());
                textTrace.append("\n");
            }

            view.sendMessage(DictionaryActivity.KEY_MESSAGE, textTrace.toString());

            // Restart the thread
            run();
            ready = false;
            Log.e(TAG, "re-run()", e);
        }
    }

    // Waits for search requests and runs them
    private synchronized void loopSearch()
    {
        // Setting ready before notifying TAG lets init return with a loop that already accepts
        // queries.
        ready = true;
        synchronized (TAG)
        {
            TAG.notify();
        }

        final String dictSearchLangsMessage = Common.getString(R.string.dictSearchLangsMessage);

        while (ready)
        {
            try
            {
                // The method holds the thread's monitor throughout a search and releases it only
                // here, so setSearchText, getLastSearch and getEntry block while a search runs.
                wait();
            }
            catch (final InterruptedException e)
            {
                ready = false;
            }

            // A wake that brings no text, such as the one from clean, falls through to the next
            // wait.
            if (searchText.length() > 0 && ready)
            {
                arrayLastSearch.clear();  // clear text result
                // clear the map of already found entries
                if (mapLastSearch.size() > MAX_MAP_ENTRIES)
                {
                    // The size is only checked before a search, so one large result can leave the
                    // cache above the limit until the next query clears it.
                    Log.i(TAG, "clear map search (>MAX_MAP_ENTRIES)");
                    mapLastSearch.clear();
                }

                ArrayList<Integer> searchResultIndexes = null;
                // Languages in the user's priority order for the dictionary; an index into this
                // list is what langSearchId stores.
                ArrayList<Language> langsPriorities = Preferences.getLangsPriorities(DatabaseType.dictonary);
                final int langCount = langsPriorities.size();
                int index;

                if (langSearchId >= 0)
                {
                    // Search for translation
                    langSearchId = langSearchId >= langCount ? 0 : langSearchId;
                    // An index past the end of the list falls back to the first language: with 2
                    // languages, a stored 5 restarts at 0. The first language that returns indexes
                    // is kept as langSearchId and ends the loop.
                    for (index = langSearchId; index < langCount; ++index)
                    {
                        final String lang = langsPriorities.get(index).langISO3;
                        String langName = Common.getLocale(lang).getDisplayLanguage();
                        String str = String.format(dictSearchLangsMessage, langName, Common.JPN_LANG_NAME);

                        view.sendMessage(DictionaryActivity.KEY_MESSAGE, str);

                        // A null result means no match in that language, so the next language in
                        // priority order is tried.
                        searchResultIndexes = DictionaryDB.findMatchGloss(lang, searchText);
                        if (searchResultIndexes != null)
                        {
                            langSearchId = index;
                            break;
                        }
                    }
                }
                else
                {
                    // Search translation from Japanese (kana & kanji)
                    int startIndex = (-langSearchId) - 1;
                    // Same fallback: with 2 languages, -4 gives start index 3, which restarts at
                    // 0.
                    startIndex = startIndex >= langCount ? 0 : startIndex;
                    for (index = startIndex; index < langCount && searchResultIndexes == null; ++index)
                    {
                        final String lang = langsPriorities.get(index).langISO3;
                        String langName = Common.getLocale(lang).getDisplayLanguage();
                        String str = String.format(dictSearchLangsMessage, Common.JPN_LANG_NAME, langName);
                        view.sendMessage(DictionaryActivity.KEY_MESSAGE, str);

                        // Kana readings are tried first, and kanji only when they give nothing,
                        // both for the same language before moving to the next.
                        searchResultIndexes = DictionaryDB.findMatchKana(lang, searchText);

                        if (searchResultIndexes == null)
                        {
                            searchResultIndexes = DictionaryDB.findMatchKanji(lang, searchText);
                        }

                        if (searchResultIndexes != null)
                        {
                            // Stores the matching language back in negative form; a match at index
                            // 1 gives -2.
                            langSearchId = -index - 1;
                        }
                    }
                }

                // Fetch entries
                if (searchResultIndexes != null)
                {
                    final int size = searchResultIndexes.size();
                    final SparseArray<Entry> mapResult = mapLastSearch;
                    final ArrayList<Entry> arrayResult = arrayLastSearch;
                    arrayResult.ensureCapacity(size);
                    int key;
                    Entry value;
                    for (index = 0; index < size; ++index)
                    {
                        key = searchResultIndexes.get(index);
                        // Only entries missing from the cache are fetched from the database and
                        // added to it; cached ones are reused as they are.
                        final int keyIndex = mapResult.indexOfKey(key);
                        if (keyIndex >= 0)
                        {
                            // Fetch from map
                            value = mapResult.get(key);
                            arrayResult.add(value);
                        }
                        else
                        {
                            // Fetch from database and apppend in map
                            value = DictionaryDB.fetchEntry(searchResultIndexes.get(index));
                            arrayResult.add(value);
                            mapResult.put(key, value);
                        }
                    }
                }
                else
                {
                    // With no match in any language, the next search starts over as a gloss search
                    // from the first language.
                    langSearchId = 0;
                    arrayLastSearch.clear();
                }

                // Notify that the results are available
                view.sendMessage(DictionaryActivity.KEY_RESULT_AVAIL, "");

                // Reset search text
                searchText = "";
            }
        }
    }

    /**
     * Returns null when no thread exists, and an empty list before any search or after one that
     * found nothing.
     */
    public static ArrayList<Entry> getLastSearch()
    {
        ArrayList<Entry> temp;
        if (instance != null)
        {

            synchronized (instance)
            {
                // A copy: the next search clears and refills the list
                temp = new ArrayList<Entry>(instance.arrayLastSearch);
            }
        }
        else
        {
            temp = null;
        }

        return temp;
    }

    /**
     * Null text is ignored. An empty string wakes the thread but runs no search.
     */
    public static void setSearchText(final String searchText)
    {
        if (instance != null && searchText != null)
        {
            synchronized (instance)
            {
                instance.searchText = searchText;
                instance.notify();
            }
        }
    }

    /**
     * Sets the direction and language of the next search, encoded as described on the field.
     */
    public static void setLangSearchId(final int langSearchId)
    {
        if (instance != null)
        {
            instance.langSearchId = langSearchId;
        }
    }

    /**
     * With no thread it returns 0, the same value as a gloss search from the first language.
     */
    public static int getLangSearchId()
    {
        return (instance != null) ? instance.langSearchId : 0;
    }

    /**
     * Looks up an entry by sequence number in the cache that searches fill. It returns null when
     * no thread exists, when the entry was never fetched, or when the cache has been cleared
     * since.
     */
    public static Entry getEntry(final int seq)
    {
        Entry result = null;

        if (instance != null)
        {
            // The search adds to and clears the cache under the same monitor
            synchronized (instance)
            {
                result = instance.mapLastSearch.get(seq);
            }
        }

        return result;
    }
}
