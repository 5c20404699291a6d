/*
 * Shows, one kanji at a time, the dictionary words that contain it, for the kanji in the catalogs
 * selected in the category passed by the launching intent. onCreate joins the selected catalogs
 * into one selection and starts a kanji thread that appends a KanjiWords per kanji to a static
 * list. That thread later starts a words thread, which fills each entry's word list, working
 * outward from the displayed position in the user's direction. Both threads report through a
 * static LoaderHandler that updates whichever activity instance is attached. The list and loaders
 * are static so they outlive activity recreation, the string TAG is the one lock guarding the list
 * and every entry's words, and onBackPressed stops the threads and drops all of it.
 */
package org.brivaza.narau.learn.reading;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.common.dictionary.EntryArrayAdapter;
import org.brivaza.narau.common.dictionary.EntryListFragment;
import org.brivaza.narau.common.kanji.KanjiArrayAdapter;
import org.brivaza.narau.common.kanji.KanjiListSelectActivity;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.db.DictionaryDB;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.models.dictionary.Entry;
import org.brivaza.narau.models.kanji.Kanji;
import org.brivaza.narau.models.kanji.KanjiData;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

public class KanjiToWordActivity extends FragmentActivity {
    private static final String TAG = KanjiToWordActivity.class.getSimpleName();
    /**
     * The mask of character catalog
     */
    static final int TYPE_MASK = KanjiData.KANJI_JLPT | KanjiData.KANJI_GRADE;

    private TextView textKanjiHeader = null;
    private TextView textKanjiMeaning = null;
    private ImageButton buttonNext;
    private ImageButton buttonPrevious;

    // List of kanji with their words
    private static ArrayList<KanjiWords> listKanjiWords = null;

    private ProgressDialog progressDialog = null;
    private EntryListFragment entryListFragment = null;

    private int currentPosition = 0;
    /**
     * Word count a normal load is expected to give; when a loaded kanji's list has another size,
     * updateDisplay shows a toast with the real count.
     */
    private int defaultLimit = Preferences.getInt(R.string.prefNameKanjiToWordsNWTL);

    /**
     * Static so a recreated instance reattaches to loaders already running instead of starting new
     * ones; onBackPressed sets all three to null.
     */
    private static LoaderHandler loaderHandler;
    private static LoaderThreadKanji loaderThreadKanji;
    private static LoaderThreadWords loaderThreadWords;

    private static final String CURRENT_POSITION = "CP";
    /**
     * Message bundle keys: the single-done key carries the position whose words were loaded, the
     * done key a negative position, the wait key marks that the words thread is about to block.
     */
    private static final String LOAD_KANJIS_SINGLE_DONE = "lksd";
    private static final String LOAD_KANJIS_DONE = "lkd";
    private static final String LOAD_KANJIS_WAIT = "lkw";

    /**
     * Creates the shared list only when there is none, so a recreated instance keeps the kanji
     * already loaded; onBackPressed nulls it so the next launch starts empty.
     */
    public KanjiToWordActivity() {
        if (listKanjiWords == null) {
            listKanjiWords = new ArrayList<>(100);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();
        // Loading starts on first creation, and on a restore in a new process, which has no
        // loaders. On recreation the static loaders keep running and onRestoreInstanceState
        // reattaches to them.
        if ((savedInstanceState == null || loaderHandler == null) && extra != null) {
            // The extras must hold a WritingCategory under ITEM_CATEGORY; its catalog list is read
            // without a null check.
            KanjiData.WritingCategory wc = (KanjiData.WritingCategory) extra.getSerializable(KanjiArrayAdapter.ITEM_CATEGORY);
            ArrayList<KanjiData.CharacterCatalog> alCC = wc.catalogList;

            boolean haveCatalogSelected = false;

            int numCC = alCC.size();
            StringBuilder sbSelection = new StringBuilder();
            ArrayList<String> selectionArgsList = new ArrayList<>(numCC);

            for (int i = 0; i < numCC; i++) {
                KanjiData.CharacterCatalog cc = alCC.get(i);
                // A catalog is used only if selected and its typeMask has no bit outside
                // TYPE_MASK, so only JLPT or grade catalogs (or both) pass.
                if (cc.isSelected() && (cc.typeMask & TYPE_MASK) == cc.typeMask) { //user has selected this catalog, ...
                    haveCatalogSelected = true;
                    // Two selected catalogs with selections A and B give "A or B", and their args
                    // are appended in the same catalog order so they stay aligned with their
                    // selections.
                    if (sbSelection.length() > 0) {
                        sbSelection.append(" or ");
                    }
                    sbSelection.append(cc.selection);
                    selectionArgsList.addAll(cc.selectionArgs);
                }
            }

            if (haveCatalogSelected) {
                // Views are set up before the dialog and before any loader message can reach
                // updateDisplay.
                setContentView();
                progressDialog = ProgressDialog.show(this, "", Common.getString(R.string.loading), true);
                currentPosition = 0;

                String selection = sbSelection.toString();
                String[] selectionArgs = selectionArgsList.toArray(new String[0]);

                // The handler must exist before the threads run, since they post through the
                // static loaderHandler; the words thread is only created here and is started by
                // the kanji thread.
                loaderHandler = new LoaderHandler(this);
                loaderThreadWords = new LoaderThreadWords();
                loaderThreadWords.setPriority(Thread.MIN_PRIORITY);
                loaderThreadKanji = new LoaderThreadKanji(selection, selectionArgs);
                loaderThreadKanji.setPriority(Thread.MIN_PRIORITY);
                loaderThreadKanji.start();
            } else {
                Log.e(TAG, "No kanji to display");
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //---------- Prevent memory leak
        buttonNext = null;
        buttonPrevious = null;
        textKanjiHeader = null;
        textKanjiMeaning = null;
        // Detaches only when the handler still points at this instance, so later messages are
        // dropped by handleMessage instead of reaching views released above.
        if ((loaderHandler != null) && (this == loaderHandler.activity)) {
            loaderHandler.activity = null;
        }
        //----------
        System.gc();
        System.runFinalization();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the position needs saving; the loaded kanji stay in the static list.
        savedInstanceState.putInt(CURRENT_POSITION, currentPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A handler already on this instance means onCreate started loading anew, views included.
        if (loaderHandler.activity == this) {
            super.onRestoreInstanceState(savedInstanceState);
            return;
        }
        // Recreation with loaders still running: rebuild the views, attach this instance to the
        // handler and show the header and meaning of the saved position if its words are loaded.
        setContentView();

        loaderHandler.activity = this;
        currentPosition = savedInstanceState.getInt(CURRENT_POSITION);
        KanjiWords kanjiWords = getKanjiWords(currentPosition);
        if ((kanjiWords != null) && (kanjiWords.entries != null)) {
            textKanjiHeader.setText(kanjiWords.headerText);
            textKanjiMeaning.setText(kanjiWords.meaningText);
        }
        updateButtonPrevNextState();
        //-----------

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        //Disconnect the threads and activity ---
        loaderHandler.activity = null;

        // The kanji thread checks its flag after each kanji; the words thread's request also wakes
        // it if it is waiting, and this loop polls every 50 ms until both threads have exited.
        loaderThreadKanji.requestPrematureEnd();
        loaderThreadWords.requestPrematureEnd();
        while (loaderThreadWords.isAlive() || loaderThreadKanji.isAlive()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        loaderThreadWords = null;
        loaderThreadKanji = null;
        loaderHandler = null;
        // End disconnect

        if (listKanjiWords != null) {
            // Dropping the list lets the next instance's constructor create a fresh one.
            listKanjiWords.clear();
            listKanjiWords = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        entryListFragment.clear();

        System.gc();
        System.runFinalization();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kanji_to_words, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.kanjiToWordsMenuShowAll:
                showAllKanjis();
                break;
            case R.id.kanjiToWordsMenuLoadAll:
                // The words thread serves this request first, loading the current kanji with
                // noLimit, and its single-done message redraws the list and dismisses the dialog.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "", Common.getString(R.string.loading), true);
                }
                loaderThreadWords.loadAllWords(currentPosition);
                break;
        }
        return true;
    }

    /**
     * Request code used when asking the user to select a Kanji in the list of Kanjis
     */
    private static final int ALL_KANJI_CODE = 456;

    /**
     * Inflates the layout and caches the views; called from onCreate and onRestoreInstanceState
     * before any of these fields is used.
     */
    public void setContentView() {
        Log.d(TAG, "setContentView " + R.layout.kanji_to_words);
        super.setContentView(R.layout.kanji_to_words);
        Log.d(TAG, "setContentView done");

        textKanjiHeader = (TextView) super.findViewById(R.id.kanjiToWordsTextHeader);
        textKanjiMeaning = (TextView) super.findViewById(R.id.kanjiToWordsTextMeaning);
        buttonNext = (ImageButton) super.findViewById(R.id.kanjiToWordsButtonNext);
        buttonPrevious = (ImageButton) super.findViewById(R.id.kanjiToWordsButtonPrevious);
        entryListFragment = (EntryListFragment) super.getSupportFragmentManager().findFragmentById(R.id.kanjiToWordsEntryList);
    }

    private void showAllKanjis() {
        int numKanji = getNumKanjiWords();
        // Codepoints go in list order, so the index the user picks is also a position in
        // listKanjiWords.
        int arrayCodepoint[] = new int[numKanji];
        for (int i = 0; i < numKanji; i++) {
            arrayCodepoint[i] = listKanjiWords.get(i).kanji.codepoint;
        }

        Intent intent = new Intent(this, KanjiListSelectActivity.class);
        intent.putExtra(KanjiListSelectActivity.TAG, arrayCodepoint);
        super.startActivityForResult(intent, ALL_KANJI_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chosen position comes back as the result code; negative codes are ignored.
        if ((ALL_KANJI_CODE == requestCode) && (resultCode >= 0)) {
            currentPosition = resultCode;
            int direction = 1;
            int numKanji = getNumKanjiWords();
            // Positions past the end are clamped to the last kanji and prefetch turns backward;
            // with 20 kanji a result of 25 gives position 19 and direction -1.
            if (currentPosition >= numKanji - 1) {
                currentPosition = numKanji - 1;
                direction = -1;
            }
            // Moves the words thread to the new position and wakes it; updateDisplay then shows
            // the kanji at once or waits for it with a dialog.
            loaderThreadWords.setDisplayPosition(currentPosition, direction);
            updateDisplay();
            updateButtonPrevNextState();
        }
    }

    public void nextKanji(View nextButton) {
        int numKanjis = getNumKanjiWords();
        if ((currentPosition + 1) < numKanjis) {
            currentPosition++;
            loaderThreadWords.setDisplayPosition(currentPosition, 1);
            updateDisplay();
            entryListFragment.getListView().scrollTo(0, 1);
        }
        updateButtonPrevNextState();
    }

    public void previousKanji(View previousButton) {
        if (currentPosition > 0) {
            currentPosition--;
            loaderThreadWords.setDisplayPosition(currentPosition, -1);
            updateDisplay();
            entryListFragment.getListView().scrollTo(0, 1);

        }
        updateButtonPrevNextState();
    }

    private void updateButtonPrevNextState() {
        int numKanjis = getNumKanjiWords();

        // With a single kanji the first branch applies and leaves next enabled; nextKanji checks
        // the bound itself.
        if (currentPosition == 0) {
            buttonPrevious.setEnabled(false);
            buttonNext.setEnabled(true);
        } else if ((currentPosition + 1) == numKanjis) {
            buttonPrevious.setEnabled(true);
            buttonNext.setEnabled(false);
        } else {
            buttonPrevious.setEnabled(true);
            buttonNext.setEnabled(true);
        }
    }

    /**
     * Redraws the current kanji if its words are loaded; otherwise shows a dialog and asks the
     * words thread to post the next load, whose handler comes back here.
     */
    private void updateDisplay() {
        KanjiWords kanjiWords = getKanjiWords(currentPosition);

        if (kanjiWords == null || kanjiWords.entries == null) {
            // Uses the words thread's own monitor, the one sendNotification holds, so setting the
            // flag cannot interleave with a notification being sent.
            synchronized (loaderThreadWords) {
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "", Common.getString(R.string.loading), true);
                }
                loaderThreadWords.setNotifyLoaded();
            }
        } else { //We have Kanjis to display
            textKanjiHeader.setText(kanjiWords.headerText);
            textKanjiMeaning.setText(kanjiWords.meaningText);

            ArrayList<Entry> entries = kanjiWords.entries;
            EntryArrayAdapter listAdapter = ((EntryArrayAdapter) entryListFragment.getListAdapter());
            listAdapter.setEntries(entries);
            if (defaultLimit != entries.size()) {
                String msg = String.format(super.getString(R.string.toastNumWords), kanjiWords.headerText, listAdapter.getCount());
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One kanji and its words; entries stays null until the words thread loads them, which is how
     * the loaders and updateDisplay tell loaded from pending, and position equals its index in
     * listKanjiWords.
     */
    private static class KanjiWords {
        final Kanji kanji;
        final int position;
        ArrayList<Entry> entries;
        String headerText;
        String meaningText;

        KanjiWords(Kanji kanji, int pos) {
            this.kanji = kanji;
            entries = null;
            headerText = null;
            meaningText = null;
            position = pos;
        }

        void setNumWords(int num) {
            // TAG is a static string used as the one lock shared by the UI and both loader threads
            // for the list and every entry's words.
            synchronized (TAG) {
                entries = new ArrayList<>(num);
            }
        }

        void addWord(Entry entry) {
            synchronized (TAG) {
                entries.add(entry);
            }
        }
    }

    private static void addKanjiWords(KanjiWords kanjiWords) {
        synchronized (TAG) {
            listKanjiWords.add(kanjiWords);
        }
    }

    private static KanjiWords getKanjiWords(int pos) {
        KanjiWords kanjiWords = null;
        synchronized (TAG) {
            if ((pos >= 0) && (pos < listKanjiWords.size())) {
                kanjiWords = listKanjiWords.get(pos);
            }
        }
        return kanjiWords;
    }

    /**
     * Walks from startPos in direction and returns the first entry whose entries is null, or null
     * when startPos is out of range or the walk leaves the list. With 10 entries, start 3,
     * direction 1, and 3 and 4 loaded, it returns entry 5; with 3 to 9 all loaded, pos reaches 10
     * and it returns null.
     */
    private static KanjiWords getNextKanjiWordsToLoad(int startPos, int direction) {
        KanjiWords kw = null;
        synchronized (TAG) {
            int numKW = listKanjiWords.size();
            int pos = startPos;

            boolean loop = ((pos >= 0) && (pos < numKW));
            while (loop) {
                kw = listKanjiWords.get(pos);
                pos += direction;
                if (kw.entries == null) {
                    break;
                }
                if ((pos < 0) || (pos >= numKW)) {
                    kw = null;
                    break;
                }
            }
        }
        return kw;
    }

    private static int getNumKanjiWords() {
        synchronized (TAG) {
            return listKanjiWords.size();
        }
    }

    /**
     * Prefetches word lists around the user's position and sleeps when far enough ahead or at an
     * end of the list; setDisplayPosition, loadAllWords and requestPrematureEnd wake it with
     * notify.
     */
    private static class LoaderThreadWords extends Thread {
        private int userPosition = 0;
        private int userDirection = 1;
        private int currentPosition = 0;
        /**
         * -1 means no full load is pending.
         */
        private int loadAllWordsPosition = -1;
        /**
         * Starts true so the first kanji loaded is posted to the UI.
         */
        private boolean notifyLoaded = true;

        private DictionaryDB.KanjiToWordsIterator wordsIterator;
        /**
         * How far the loaded position may run ahead of, or behind, the user's position before the
         * thread waits.
         */
        private static final int MAX_ADVANCE = 5;
        private boolean requestEnd = false;

        public LoaderThreadWords() {
            super.setName("KanjiToWords: LoaderThreadWords");
        }

        @Override
        public void run() {
            boolean loop = true;
            // The iterator is created and closed on this thread, used only by loadWords.
            wordsIterator = new DictionaryDB.KanjiToWordsIterator();
            while (loop) {
                doLoadAllWords();
                KanjiWords kanjiWords = getNextKanjiWordsToLoad(currentPosition, userDirection);
                if (kanjiWords != null) {
                    currentPosition = kanjiWords.position;
                    loadWords(kanjiWords, false);
                    sendNotification();
                } else {
                    // Nothing left to load in this direction: park at that end so waitIfNeeded
                    // blocks until the user moves.
                    if (userDirection == 1) {
                        currentPosition = getNumKanjiWords() - 1;
                    } else {
                        currentPosition = 0;
                    }
                }
                if (!waitIfNeeded()) {
                    loop = true;
                } else {
                    loop = false;
                }
            }
            wordsIterator.close();
            wordsIterator = null;
        }

        /**
         * Waits when the loaded position is more than MAX_ADVANCE from the user's, or at the end
         * the user is heading to; with the user at 2 and the thread at 8, 6 > 5 so it waits. A
         * single wait with no loop: any notify wakes it and run re-evaluates. Returns the end
         * request, which stops run.
         */
        private synchronized boolean waitIfNeeded() {
            int cP = currentPosition;
            int uP = userPosition;
            int uD = userDirection;

            boolean nWait = false;
            if (Math.abs(cP - uP) > MAX_ADVANCE) nWait = true;
            if ((cP == 0) && (uD == -1)) nWait = true;
            if (((cP + 1) == getNumKanjiWords()) && (uD == +1)) nWait = true;
            if (nWait && !requestEnd) {
                try {
                    // The wait message dismisses the loading dialog before the thread blocks.
                    loaderHandler.sendLoadWait();
                    super.wait();
                } catch (InterruptedException e) {
                }
            }
            return requestEnd;
        }

        /**
         * Posts at most one load per setNotifyLoaded request; it posts the position just loaded,
         * and the handler's updateDisplay re-reads the activity's own position.
         */
        private synchronized void sendNotification() {
            if (notifyLoaded) {
                loaderHandler.sendLoadDone(currentPosition);
                notifyLoaded = false;
            }
        }

        synchronized void setNotifyLoaded() {
            notifyLoaded = true;
        }

        /**
         * Records the position and wakes the thread; run serves it at the start of its next pass.
         */
        synchronized void loadAllWords(int pos) {
            loadAllWordsPosition = pos;
            super.notify();
        }

        void doLoadAllWords() {
            // A value of -1 means no full load is pending; the request is served before any
            // prefetch. It is taken under the lock and served outside it, so the UI does not wait
            // for the whole load.
            int position;
            synchronized (this) {
                position = loadAllWordsPosition;
                loadAllWordsPosition = -1;
            }
            if (position != -1) {
                KanjiWords kanjiWords = getKanjiWords(position);
                loadWords(kanjiWords, true);
                loaderHandler.sendLoadDone(position);
                System.runFinalization();
                System.gc();
            }
        }

        /**
         * Also resets currentPosition so prefetch restarts from the new place; jumping from 3 to
         * 40 with direction 1 makes the next load the first unloaded entry at or after 40.
         */
        synchronized void setDisplayPosition(int newPos, int direction) {
            userPosition = newPos;
            currentPosition = newPos;
            userDirection = direction;
            super.notify();
        }

        synchronized void requestPrematureEnd() {
            requestEnd = true;
            super.notify();
        }

        /**
         * Reads every entry the iterator yields for the codepoint, drops nulls and sorts by
         * Entry's natural order before publishing; noLimit is handed to setCodepoint. When
         * setCodepoint returns false the list is set empty, so the kanji counts as loaded and is
         * not tried again.
         */
        private void loadWords(KanjiWords kanjiWords, boolean noLimit) {
            DictionaryDB.KanjiToWordsIterator wi = wordsIterator;

            if (wi.setCodepoint(kanjiWords.kanji.codepoint, noLimit)) {
                int wiCount = wi.getCount();
                ArrayList<Entry> entries = new ArrayList<>(wiCount);
                Entry entry;
                do {
                    entry = wi.next();
                    if (entry != null) {
                        entries.add(entry);
                    }
                } while (wi.hasNext());
                Collections.sort(entries);
                int numEntrie = entries.size();
                // The list is made and filled under the shared lock, so the UI sees the kanji as
                // loaded only with all its words.
                synchronized (TAG) {
                    kanjiWords.setNumWords(wiCount);
                    for (int i = 0; i < numEntrie; i++) {
                        kanjiWords.addWord(entries.get(i));
                    }
                }
            } else {
                kanjiWords.setNumWords(0);
            }
        }
    }

    /**
     * Reads the kanji matching the selection and appends one KanjiWords per kanji in iterator
     * order, so each position equals its list index, and starts the words thread once.
     */
    private static class LoaderThreadKanji extends Thread {
        private final String selection;
        private final String[] selectionArgs;
        final ArrayList<Language> languages;
        private boolean prematureEnd;

        LoaderThreadKanji(String selection, String[] selectionArgs) {
            super();

            this.selection = selection;
            this.selectionArgs = selectionArgs;

            prematureEnd = false;
            // Language priorities are read once, on the creating thread.
            languages = Preferences.getLangsPriorities(DatabaseType.kanji);

            super.setName("KanjiToWords: LoaderThreadKanji");
        }

        @Override
        @SuppressLint("FieldGetter")
        public void run() {
            KanjiDB.KanjiDBIterator kanjiIterator = KanjiDB.getKanjiIterator(selection, selectionArgs, true, false, true);

            int count = 0;
            Kanji kanji = kanjiIterator.first();
            while (kanji != null) {
                loadKanji(kanji, count);
                // Started after the sixth kanji, at index 5, so the words thread has entries to
                // work on.
                if (count == 5) {
                    loaderThreadWords.start();
                }
                // The end request is checked after each kanji is added.
                if (isEndRequested()) {
                    kanji = null;
                    Log.i(TAG, "LoaderThreadKanji premature end");
                } else {
                    kanji = kanjiIterator.next();
                }
                count++;
            }
            // With five kanji or fewer, the words thread was not started in the loop.
            if (count <= 5) {
                loaderThreadWords.start();
            }

            kanjiIterator.close();
        }

        synchronized boolean isEndRequested() {
            return prematureEnd;
        }

        synchronized void requestPrematureEnd() {
            prematureEnd = true;
        }

        private void loadKanji(Kanji kanji, int pos) {
            KanjiWords kanjiWords = new KanjiWords(kanji, pos);
            // Character.toChars yields one or two chars, so codepoints beyond the basic plane
            // display too.
            String kanjiString = new String(Character.toChars(kanji.codepoint));
            kanjiWords.headerText = kanjiString;

            String meaning = null;
            if (kanji.meanings != null) {
                final ArrayList<Language> lLanguages = languages;
                int langsCount = lLanguages.size();
                // Takes the meaning in the first language, by priority, that has one; with none
                // the text is empty.
                for (int i = 0; i < langsCount; i++) {
                    Language language = lLanguages.get(i);
                    meaning = kanji.meanings.get(language);
                    if (meaning != null) break;
                }
            }
            if (meaning == null) meaning = "";
            // Each '/' in the meaning becomes a line break, so "sun/day" shows on two lines.
            kanjiWords.meaningText = meaning.replace('/', '\n');

            KanjiToWordActivity.addKanjiWords(kanjiWords);
        }
    }

    /**
     * Created in onCreate on the UI thread, so its messages are handled there; while activity is
     * null every message is dropped.
     */
    private static class LoaderHandler extends Handler {
        private KanjiToWordActivity activity;

        public LoaderHandler(KanjiToWordActivity activity) {
            this.activity = activity;
        }

        /**
         * A non-negative position sends single-done, a negative one sends done; both go out
         * through the static loaderHandler.
         */
        void sendLoadDone(int position) {
            Message message = Message.obtain(this);
            Bundle bundle = message.getData();
            bundle.clear();
            if (position >= 0) { //the words of this kanji are loaded
                bundle.putInt(LOAD_KANJIS_SINGLE_DONE, position);
            } else {
                bundle.putInt(LOAD_KANJIS_DONE, position);
            }
            loaderHandler.sendMessage(message);
        }

        void sendLoadWait() {
            Message message = Message.obtain(this);
            Bundle bundle = message.getData();
            bundle.clear();
            bundle.putBoolean(LOAD_KANJIS_WAIT, true);
            loaderHandler.sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity == null) return;

            Bundle bundle = msg.getData();
            // Single-done redraws the current kanji and buttons and dismisses the dialog; wait
            // only dismisses it.
            if (bundle.containsKey(LOAD_KANJIS_SINGLE_DONE) == true) {
                activity.updateDisplay();
                activity.updateButtonPrevNextState();
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
            } else if (bundle.containsKey(LOAD_KANJIS_WAIT) == true) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
            } else if (bundle.containsKey(LOAD_KANJIS_DONE) == true) {
                // nothing to do
            }
        }
    }
}
