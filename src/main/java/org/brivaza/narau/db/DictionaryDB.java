/*
 * Reads dictionary entries from a main Japanese SQLite database and from one gloss database per
 * other language, all taken from the shared listDBInfos of CommonDB. initDB sorts the registered
 * databases into mainDB and langsDB and must run before any load or search; cleanDB resets that
 * state. loadEntry builds a full Entry from kanji, reading and sense rows keyed by id, pulls
 * glosses from every language database, and caches the result. The two iterators first run a query
 * that yields ids (the search methods or setCodepoint), then turn rows into Entry objects in
 * next(): DictionaryIterator goes through loadEntry, while KanjiToWordsIterator builds lighter
 * partial entries itself.
 */
package org.brivaza.narau.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.models.dictionary.Entry;
import org.brivaza.narau.models.dictionary.KanjiElement;
import org.brivaza.narau.models.dictionary.ReadingElement;
import org.brivaza.narau.models.dictionary.Sense;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

public class DictionaryDB extends CommonDB {

    private static final String TAG = DictionaryDB.class.getSimpleName();

    // db version

    /* package */ static final int VALUE_DB_VERSION = 2;

    // the different tables

    private static final String TABLE_KANJI_ELEM = "k_ele";
    private static final String TABLE_READING_ELEM = "r_ele";
    private static final String TABLE_SENSE = "sense";
    private static final String TABLE_GLOSS = "gloss";

    // columns of the different tables

    private static final String COL_ID = "id";
    private static final String COL_KEB = "keb";
    private static final String COL_PRI = "pri";
    private static final String COL_INF = "inf";
    private static final String COL_REB = "reb";
    private static final String COL_STAGK = "stagk";
    private static final String COL_STAGR = "stagr";
    private static final String COL_POS = "pos";
    private static final String COL_XREF = "xref";
    private static final String COL_GLOSS_TEXT = "gloss";
    private static final String COL_NUM = "num";

    /**
     * Search queries project only the id; the full rows are fetched later, when next() turns each
     * id into an Entry.
     */
    private static final String[] ARRAY_COL_ID = new String[]{COL_ID};

    private static final String[] ARRAY_COLS_KELE = new String[]{COL_KEB, COL_PRI, COL_INF};

    private static final String[] ARRAY_COLS_RELE = new String[]{COL_REB, COL_PRI, COL_INF};

    private static final String[] ARRAY_COLS_SENSE = new String[]{COL_STAGK, COL_STAGR, COL_POS,
            COL_XREF, COL_NUM};

    private static final String[] ARRAY_COLS_GLOSS = new String[]{COL_GLOSS_TEXT};

    // different where clauses

    private static final String WHERE_ID_EQUAL = COL_ID + " = ?";

    /**
     * Bound with the entry id first and the sense number second, so one gloss row is matched to
     * one sense of one entry; loadSenseElements fills the two arguments in that order.
     */
    private static final String WHERE_ID_NUM_EQUAL = WHERE_ID_EQUAL + " AND " + COL_NUM + " = ?";

    /**
     * Format template: String.format replaces %1$s with a column name, while the ? stays a bound
     * parameter that carries the search pattern.
     */
    private static final String WHERE_LIKE = "%1$s LIKE ?";

    /**
     * Nine LIKE clauses over one column, one for each pattern in
     * WHERE_LIKE_WORDMATCH_SELECTION_ARGS; the clause count must equal that array's length or the
     * bind arguments will not line up.
     */
    private static final String WHERE_LIKE_WORDMATCH_SELECTION =
            WHERE_LIKE + " OR " + WHERE_LIKE
                    + " OR " + WHERE_LIKE + " OR " + WHERE_LIKE +
                    " OR " + WHERE_LIKE + " OR " + WHERE_LIKE +
                    " OR " + WHERE_LIKE + " OR " + WHERE_LIKE +
                    " OR " + WHERE_LIKE;

    /**
     * Each pattern is formatted with the search word, and "%%" becomes a literal % wildcard after
     * String.format. For "cat", "%% %1$s/%%" becomes "% cat/%", which matches "big cat/feline" but
     * not "category": the word must be bounded by spaces, slashes or the ends of the text.
     */
    private static final String[] WHERE_LIKE_WORDMATCH_SELECTION_ARGS = new String[]{
            // "word"
            "%1$s",
            // "word ..."
            "%1$s %%",
            // "word/..."
            "%1$s/%%",
            // "... word"
            "%% %1$s",
            // ".../word"
            "%%/%1$s",
            // "... word ..."
            "%% %1$s %%",
            // ".../word/..."
            "%%/%1$s/%%",
            // ".../word ..."
            "%%/%1$s %%",
            // "... word/..."
            "%% %1$s/%%"
    };


    /**
     * Set to good only when initDB has found both a Japanese dictionary database and at least one
     * dictionary database in another language.
     */
    private static DatabaseState state;

    private static InfosDB mainDB = null;
    /**
     * initDB appends to this list without clearing it, so cleanDB must run before a second initDB
     * or each language would appear twice.
     */
    private final static ArrayList<InfosDB> langsDB = new ArrayList<>();

    /**
     * Cache of fully loaded entries keyed by id. It is created in initDB and set to null in
     * cleanDB, and loadEntry reads it without a null check, so initDB has to come first.
     */
    private static SparseArray<Entry> loadedEntries = null;

    /* package */
    static void initDB() {
        // Starts as bad so that a scan missing either kind of database leaves the dictionary
        // unusable.
        state = DatabaseState.bad;
        boolean haveMain = false;
        boolean haveLang = false;
        ArrayList<InfosDB> listDBs = listDBInfos;
        int size = listDBs.size();
        for (int i = 0; i < size; ++i) {
            InfosDB db = listDBs.get(i);
            if (db.type == DatabaseType.dictonary) {
                // Any Japanese dictionary database becomes the main one, and if several are
                // registered the last one seen wins; every other dictionary database becomes a
                // gloss source.
                if (Language.JAPANESE.equals(db.language)) {
                    haveMain = true;
                    mainDB = db;
                } else {
                    haveLang = true;
                    langsDB.add(db);
                }
            }
        }
        if (haveMain && haveLang) {
            state = DatabaseState.good;
        }
        // Replacing the map drops any entries cached from a previous set of databases.
        loadedEntries = new SparseArray<>();
    }

    protected static void cleanDB() {
        state = DatabaseState.bad;
        langsDB.clear();
        mainDB = null;
        if (loadedEntries != null) {
            loadedEntries.clear();
            loadedEntries = null;
        }
    }

    /* package */
    static boolean isReady() {
        return state == DatabaseState.good;
    }

    /**
     * Returns null rather than an empty list when the dictionary is not ready, so callers must
     * check for null.
     */
    public static ArrayList<Language> getLangs() {
        ArrayList<Language> languages = null;
        if (DatabaseState.good == state) {
            languages = new ArrayList<>(langsDB.size());
            for (InfosDB infosDB : langsDB) {
                languages.add(infosDB.language);
            }
            Collections.sort(languages);
        }
        return languages;
    }

    /**
     * Orders the language databases by the user's priority list. A language that has no database
     * is skipped, and a database whose language is not in the preferences is left out.
     */
    private static ArrayList<InfosDB> getSortedListLangDB() {
        ArrayList<InfosDB> listLangDB = new ArrayList<>();
        ArrayList<Language> languages = Preferences.getLangsPriorities(DatabaseType.dictonary);
        for (Language language : languages) {
            for (InfosDB dbInfos : langsDB) {
                if (language.equals(dbInfos.language)) {
                    listLangDB.add(dbInfos);
                }
            }
        }
        return listLangDB;
    }

    /**
     * A cache miss costs three queries on the main database, plus one gloss query per sense for
     * each language database. A hit returns the same Entry object that is stored in the cache. An
     * id with no rows is still cached, with null lists.
     */
    public static Entry loadEntry(int id) {
        Entry entry = loadedEntries.get(id);

        if (entry == null) {
            // A single argument array serves all three queries, because each of them filters by id
            // alone.
            String[] selectionArgs = new String[]{Integer.toString(id)};
            ArrayList<KanjiElement> k_ele = loadKanjiElements(selectionArgs);
            ArrayList<ReadingElement> r_ele = loadReadingElements(selectionArgs);
            ArrayList<Sense> senses = loadSenseElements(selectionArgs);
            entry = new Entry(id);
            entry.k_ele = k_ele;
            entry.r_ele = r_ele;
            entry.senses = senses;
            loadedEntries.put(id, entry);
        }

        return entry;
    }

    /**
     * Returns null, not an empty list, when the entry has no kanji rows; rows come ordered by num.
     * The pri and inf columns hold slash-separated lists and are split only when they are not
     * null.
     */
    private static ArrayList<KanjiElement> loadKanjiElements(String[] selectionArgs) {
        ArrayList<KanjiElement> k_ele = null;

        Cursor cursor = mainDB.db.query(TABLE_KANJI_ELEM, ARRAY_COLS_KELE, WHERE_ID_EQUAL, selectionArgs,
                null, null, COL_NUM);

        if (cursor.moveToFirst()) {
            k_ele = new ArrayList<>(cursor.getCount());
            do {
                KanjiElement ke = new KanjiElement();
                ke.keb = cursor.getString(0);
                String tmp = cursor.getString(1);
                if (tmp != null) {
                    ke.ke_pri = Common.splitString(tmp, '/');
                }
                tmp = cursor.getString(2);
                if (tmp != null) {
                    ke.ke_inf = Common.splitString(tmp, '/');
                }

                k_ele.add(ke);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return k_ele;
    }

    /**
     * Follows the same pattern as loadKanjiElements, except that an entry with no reading rows is
     * logged as an error before null is returned.
     */
    private static ArrayList<ReadingElement> loadReadingElements(String[] selectionArgs) {
        ArrayList<ReadingElement> r_ele = null;

        Cursor cursor = mainDB.db.query(TABLE_READING_ELEM, ARRAY_COLS_RELE, WHERE_ID_EQUAL, selectionArgs,
                null, null, COL_NUM);

        if (cursor.moveToFirst()) {
            r_ele = new ArrayList<>(cursor.getCount());
            do {
                ReadingElement re = new ReadingElement();
                re.reb = cursor.getString(0);
                String tmp = cursor.getString(1);
                if (tmp != null) {
                    re.re_pri = Common.splitString(tmp, '/');
                }
                tmp = cursor.getString(2);
                if (tmp != null) {
                    re.re_inf = Common.splitString(tmp, '/');
                }
                r_ele.add(re);
            } while (cursor.moveToNext());
        } else {
            Log.e(TAG, "no reading element for: " + selectionArgs[0]);
        }

        cursor.close();

        return r_ele;
    }

    /**
     * For each sense row, glosses are fetched from every language database in langsDB order, not
     * in priority order; a language with no gloss for that sense has no key in the map.
     */
    private static ArrayList<Sense> loadSenseElements(String[] selectionArgs) {
        ArrayList<Sense> senses = null;

        final Cursor cursor = mainDB.db.query(TABLE_SENSE, ARRAY_COLS_SENSE, WHERE_ID_EQUAL, selectionArgs,
                null, null, COL_NUM);
        if (cursor.moveToFirst()) {

            senses = new ArrayList<>(cursor.getCount());

            final ArrayList<InfosDB> langs = langsDB;
            final int numLangs = langs.size();
            // Reused for every sense: slot 0 keeps the entry id and slot 1 is overwritten with
            // each row's num, for example {"1000", "2"} for sense 2 of entry 1000.
            final String[] glossSelectionArgs = new String[2];
            glossSelectionArgs[0] = selectionArgs[0];

            do {
                final Sense sense = new Sense();
                sense.stagk = cursor.getString(0);
                sense.stagr = cursor.getString(1);
                sense.pos = cursor.getString(2);
                sense.xref = cursor.getString(3);

                final int num = cursor.getInt(4);

                sense.glosses = new HashMap<>(numLangs);

                glossSelectionArgs[1] = Integer.toString(num);

                for (int i = 0; i < numLangs; i++) {
                    final InfosDB infosDB = langs.get(i);
                    final String gloss = loadGloss(infosDB, glossSelectionArgs);
                    if (gloss != null) {
                        sense.glosses.put(infosDB.language, gloss);
                    }
                }
                senses.add(sense);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return senses;
    }

    /**
     * Returns the text of the first matching row, or null when the language has no gloss for that
     * id and sense.
     */
    private static String loadGloss(InfosDB infosDB, String[] selectionArgs) {
        String gloss = null;

        final Cursor cursor = infosDB.db.query(TABLE_GLOSS, ARRAY_COLS_GLOSS,
                WHERE_ID_NUM_EQUAL, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            gloss = cursor.getString(0);
        }

        cursor.close();

        return gloss;
    }

    /**
     * Holds a single result cursor that subclasses open in their search methods and advance in
     * next(). dbLangs is read from the preferences once at construction, so later priority changes
     * do not reach an existing iterator.
     */
    private abstract static class InternalIterator implements Iterator<Entry> {
        protected final ArrayList<InfosDB> dbLangs;
        protected Cursor cursor;
        protected String limit;

        public InternalIterator() {
            dbLangs = getSortedListLangDB();

            cursor = null;
            limit = null;
        }

        /**
         * Fallback that releases the cursor if a caller drops the iterator without calling close.
         */
        @Override
        protected void finalize() throws Throwable {
            close();
            super.finalize();
        }

        public void close() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        /**
         * Relies only on the cursor position: it stays true until next() has moved onto the last
         * row, and it is false when there is no cursor, whether before any search or after close.
         */
        @Override
        public boolean hasNext() {
            boolean ret = false;
            if ((cursor != null) && (!cursor.isLast())) {
                ret = true;
            }
            return ret;
        }

        /**
         * -1 means that no search is open, which keeps it distinct from a search that returned 0
         * rows.
         */
        public int getCount() {
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : -1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't delete data from the dictionary database");
        }
    }

    /**
     * The row limit and word-match mode are read from the preferences once, when the iterator is
     * built. Each search closes the previous cursor and opens a new cursor of ids.
     */
    public static class DictionaryIterator extends InternalIterator {
        private boolean wordMatch;

        public DictionaryIterator() {
            super();
            limit = Integer.toString(Preferences.getInt(R.string.prefNameDictionaryMaxResult));
            wordMatch = Preferences.getBoolean(R.string.prefNameDictionaryWordMatch);
        }

        /**
         * In word-match mode the text is the whole LIKE pattern, so the entire reading must match;
         * otherwise it is wrapped to "%text%" for a substring match. When withLimit is false the
         * preference row cap is dropped.
         */
        public boolean searchFromJpnKana( String text, boolean withLimit) {
            boolean hasResult = false;

            super.close();

            final String selection = String.format(WHERE_LIKE, COL_REB);
            final String[] selectionArgs = new String[1];
            if( wordMatch){
                selectionArgs[0] = text;
            } else {
                selectionArgs[0] = "%" + text + "%";
            }
            String limitClause;
            if (withLimit) {
                limitClause = limit;
            } else {
                limitClause = null;
            }
            cursor = mainDB.db.query(TABLE_READING_ELEM, ARRAY_COL_ID,
                    selection , selectionArgs, null, null, null, limitClause);
            hasResult = cursor.getCount() > 0;

            return hasResult;
        }

        public boolean searchFromJpnKanji( String text, boolean withLimit) {
            boolean hasResult = false;

            // Closing through the base class also sets cursor to null, so if a search fails
            // partway, hasNext and getCount report that no search is open.
            super.close();

            final String selection = String.format(WHERE_LIKE, COL_KEB);
            final String[] selectionArgs = new String[1];
            if (wordMatch) {
                selectionArgs[0] = text;
            } else {
                selectionArgs[0] = "%" + text + "%";
            }
            String limitClause;
            if (withLimit) {
                limitClause = limit;
            } else {
                limitClause = null;
            }
            cursor = mainDB.db.query(TABLE_KANJI_ELEM, ARRAY_COL_ID,
                    selection, selectionArgs, null, null , null, limitClause);
            hasResult = cursor.getCount() > 0;

            return hasResult;
        }

        /**
         * Returns false with no cursor when no database is loaded for the requested language.
         * Because the gloss table holds one row per sense, an entry with several matching senses
         * yields its id several times.
         */
        public boolean searchToJpn( String text, Language language, boolean withLimit) {
            boolean hasResult = false;

            super.close();

            SQLiteDatabase db = null;
            for (InfosDB infosDB : langsDB) {
                if (infosDB.language.equals(language)) {
                    db = infosDB.db;
                    break;
                }
            }
            if (db == null) {
                return false;
            }

            String selection;
            String[] selectionArgs;
            if (wordMatch) {
                // All nine word-boundary patterns are bound to the same text, and a row matches if
                // any one of them does.
                selection = String.format(WHERE_LIKE_WORDMATCH_SELECTION, COL_GLOSS_TEXT);
                final int lenWhere = WHERE_LIKE_WORDMATCH_SELECTION_ARGS.length;
                selectionArgs = new String[lenWhere];
                for (int i = 0; i < lenWhere; i++) {
                    selectionArgs[i] = String.format(WHERE_LIKE_WORDMATCH_SELECTION_ARGS[i], text);
                }
            } else {
                selection = String.format(WHERE_LIKE, COL_GLOSS_TEXT);
                selectionArgs = new String[1];
                selectionArgs[0] = "%" + text + "%";
            }
            String limitClause;
            if (withLimit) {
                limitClause = limit;
            } else {
                limitClause = null;
            }
            cursor = db.query(TABLE_GLOSS, ARRAY_COL_ID,
                    selection, selectionArgs, null, null, null, limitClause);
            hasResult = cursor.getCount() > 0;

            return hasResult;
        }

        /**
         * Returns null when no search is open or the rows are exhausted; each id goes through
         * loadEntry and is therefore served from the shared cache.
         */
        @Override
        public Entry next() {
            Entry entry = null;
            if ((cursor != null) && (!cursor.isClosed())) {
                if (cursor.moveToNext()) {
                    final int id = cursor.getInt(0);
                    entry = loadEntry(id);
                }
            }
            return entry;
        }
    }

    /**
     * Lists words that contain a given kanji, using a row limit from a preference separate from
     * DictionaryIterator's.
     */
    public static class KanjiToWordsIterator extends InternalIterator {
        private static final String[] ARRAY_COLS_KANJI = {COL_ID, COL_KEB, COL_PRI};
        /**
         * The num=0 condition keeps only each entry's first kanji form, so an entry appears at
         * most once, and an entry whose first form lacks the kanji is not listed.
         */
        private static final String SELECTION_KANJI = COL_KEB + " like ? and " + COL_NUM + "=?";
        private static final String ORDER_GLOSS = COL_NUM + " asc";
        private static final String[] ARRAY_COLS_READING = {COL_REB};
        private static final String SELECTION_READING = COL_ID + "=?";
        private static final String ORDER_READING = COL_NUM + " asc";
        private static final String SELECTION_GLOSS = COL_ID + "=? and " + COL_NUM + "=?";

        public KanjiToWordsIterator() {
            super();

            limit = Integer.toString(Preferences.getInt(R.string.prefNameKanjiToWordsNWTL));
        }

        /**
         * The previous cursor is closed and then replaced at once. Character.toChars turns a
         * codepoint above 0xFFFF into a surrogate pair, so the LIKE pattern still holds the whole
         * character. noLimit is the inverse of withLimit in DictionaryIterator.
         */
        public boolean setCodepoint(int codepoint, boolean noLimit) {
            boolean success = false;

            if (cursor != null) {
                cursor.close();
            }
            final String[] selectionArgs = new String[]{
                    "%" + new String(Character.toChars(codepoint)) + "%",
                    "0"
            };
            String limitClause = limit;
            if( noLimit ){
                limitClause = null;
            }
            cursor = mainDB.db.query(TABLE_KANJI_ELEM, ARRAY_COLS_KANJI, SELECTION_KANJI, selectionArgs,
                    null, null, null, limitClause);
            success = cursor.getCount() != 0;

            return success;
        }

        /**
         * Builds a partial entry that is not cached: the first kanji form with its priority tags,
         * the reading texts in num order, and at most one sense holding the first gloss of sense 0
         * from the highest-priority language that has one. When rows run out it closes the cursor,
         * so hasNext turns false.
         */
        @Override
        public Entry next() {
            Entry entry;
            if ((cursor != null) && (cursor.moveToNext())) {
                int id = cursor.getInt(0);
                final String keb = cursor.getString(1);
                final String pri = cursor.getString(2);

                entry = new Entry(id);
                entry.partial = true;
                KanjiElement kanjiElement = new KanjiElement();
                kanjiElement.keb = keb;
                kanjiElement.ke_pri = Common.splitString(pri, '/');
                entry.k_ele = new ArrayList<>(1);
                entry.k_ele.add(kanjiElement);

                String[] selectionArgs = new String[]{
                        Integer.toString(id)
                };

                Cursor subCursor = mainDB.db.query(TABLE_READING_ELEM, ARRAY_COLS_READING, SELECTION_READING,
                        selectionArgs, null, null, ORDER_READING);
                if (subCursor.moveToFirst()) {
                    // r_ele stays null when the entry has no readings, just as loadReadingElements
                    // leaves it.
                    entry.r_ele = new ArrayList<>(subCursor.getCount());
                    do {
                        final ReadingElement re = new ReadingElement();
                        re.reb = subCursor.getString(0);
                        entry.r_ele.add(re);
                    } while (subCursor.moveToNext());
                }
                subCursor.close();

                selectionArgs = new String[]{
                        Integer.toString(id),
                        Integer.toString(0)
                };
                ArrayList<InfosDB> langDBs = dbLangs;
                final int langCount = langDBs.size();
                // Stays an empty list when no language database has a gloss for sense 0.
                entry.senses = new ArrayList<>();
                for (int i = 0; i < langCount; i++) {
                    InfosDB infosDB = langDBs.get(i);
                    subCursor = infosDB.db.query(TABLE_GLOSS, ARRAY_COLS_GLOSS, SELECTION_GLOSS,
                            selectionArgs, null, null, ORDER_GLOSS);
                    if (subCursor.moveToFirst()) {
                        final Sense sense = new Sense();
                        sense.glosses = new HashMap<>(1);
                        sense.glosses.put(infosDB.language, subCursor.getString(0));
                        entry.senses.add(sense);
                        // only the first language having a gloss is kept
                        i = langCount;
                    }
                    // Because the loop is stopped by setting i past the end instead of breaking,
                    // this close still runs for the cursor that found the gloss.
                    subCursor.close();
                }

            } else {
                entry = null;
                close();
            }
            return entry;
        }
    }
}
