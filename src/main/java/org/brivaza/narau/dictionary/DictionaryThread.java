package org.brivaza.narau.dictionary;

import java.util.ArrayList;

import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.db.DictionaryDB;
import org.brivaza.narau.dictionary.DictionaryOfflineActivity.DictionaryHandler;
import org.brivaza.narau.models.dictionary.Entry;
import org.brivaza.narau.models.history.OfflineResult;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

/**
 * Runs one offline search, or replays a history entry, and reports its entries through the
 * activity's DictionaryHandler. While the activity is paused the messages wait for the handler
 * of the resumed activity. The end is reported under the monitor of the waiting thread, which it
 * then wakes: stopDictionaryThread waits on that monitor.
 */
public class DictionaryThread extends Thread
{
    private final Thread waiting;
    private DictionaryHandler handler;
    private boolean paused;
    private volatile boolean stop;

    private final String search;
    private final Language language;
    private final boolean withLimit;

    /**
     * Read by the handler on the end message
     */
    int numResults;
    String searchText;
    OfflineResult offlineResult;

    /**
     * A null language searches Japanese, then the languages in the user's order; the first that
     * finds something gives the results.
     */
    public DictionaryThread(final Thread waiting, final DictionaryHandler handler, final String search,
            final Language language, final boolean withLimit)
    {
        this.waiting = waiting;
        this.handler = handler;
        this.search = search;
        this.language = language;
        this.withLimit = withLimit;
        this.paused = false;
        this.stop = false;
        this.numResults = 0;
        this.searchText = search;
        this.offlineResult = null;
    }

    /**
     * Replays the entries of a history search
     */
    public DictionaryThread(final Thread waiting, final DictionaryHandler handler, final OfflineResult offlineResult)
    {
        this(waiting, handler, offlineResult.searchTerm, offlineResult.sourceLang, false);
        this.offlineResult = offlineResult;
    }

    @Override
    public void run()
    {
        try
        {
            getHandler().searchStart();
            if (offlineResult != null)
            {
                final ArrayList<Integer> ids = offlineResult.dictionaryIds;
                for (int i = 0; i < ids.size() && !stop; ++i)
                {
                    getHandler().addResult(DictionaryDB.loadEntry(ids.get(i)));
                    ++numResults;
                }
            }
            else
            {
                search();
            }
        }
        finally
        {
            final DictionaryHandler endHandler = getHandler();
            synchronized (waiting)
            {
                endHandler.searchEnd(!stop);
                waiting.notify();
            }
        }
    }

    private void search()
    {
        final DictionaryDB.DictionaryIterator iterator = new DictionaryDB.DictionaryIterator();
        Language lang = language;
        if ((language == null) || Language.JAPANESE.equals(language))
        {
            lang = Language.JAPANESE;
            boolean found = iterator.searchFromJpnKana(search, withLimit)
                    || iterator.searchFromJpnKanji(search, withLimit);
            if (language == null)
            {
                for (final Language l : Preferences.getLangsPriorities(DatabaseType.dictonary))
                {
                    if (found)
                    {
                        break;
                    }
                    lang = l;
                    found = iterator.searchToJpn(search, l, withLimit);
                }
            }
        }
        else
        {
            iterator.searchToJpn(search, language, withLimit);
        }

        final OfflineResult result = new OfflineResult(search, lang, 0);
        final ArrayList<Integer> ids = result.dictionaryIds;
        while (!stop && iterator.hasNext())
        {
            final Entry entry = iterator.next();
            if (entry == null)
            {
                break;
            }
            // A gloss search gives a row for each matching sense: each entry is sent once
            if (!ids.contains(entry.sequence))
            {
                ids.add(entry.sequence);
                getHandler().addResult(entry);
            }
        }
        iterator.close();

        numResults = ids.size();
        result.numResults = numResults;
        offlineResult = result;
    }

    /**
     * The handler to send to, once the activity is resumed or the thread stopped
     */
    private synchronized DictionaryHandler getHandler()
    {
        while (paused && !stop)
        {
            try
            {
                wait();
            }
            catch (final InterruptedException e)
            {
                // Nothing to do
            }
        }
        return handler;
    }

    /**
     * The activity is paused: hold the messages
     */
    public synchronized void pause()
    {
        paused = true;
    }

    /**
     * The activity is resumed: send to its handler
     */
    public synchronized void setStopWaitingActivity(final DictionaryHandler handler)
    {
        this.handler = handler;
        paused = false;
        notify();
    }

    public synchronized void requestStop()
    {
        stop = true;
        notify();
    }
}
