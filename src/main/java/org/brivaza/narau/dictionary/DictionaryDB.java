package org.brivaza.narau.dictionary;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.brivaza.narau.AppException;
import org.brivaza.narau.Common;
import org.brivaza.narau.R;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.dictionary.jmdict.Entry;
import org.brivaza.narau.dictionary.jmdict.KanjiElement;
import org.brivaza.narau.dictionary.jmdict.ReadingElement;
import org.brivaza.narau.dictionary.jmdict.Sense;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

/**
 * Manage access to the dictionary database (JMdict.db)
 */
public class DictionaryDB {
    private static final String TAG = DictionaryDB.class.getSimpleName();

    /**
     * This is the schema version expected in the db_info table of JMdict.db.
     */
    public static final int VALUE_DB_VERSION = 1;

    private static final String TABLE_INFO = "dict_info";
    private static final String TABLE_KANJI_ELEM = "k_ele";
    private static final String TABLE_READING_ELEM = "r_ele";
    private static final String TABLE_SENSE = "sense";
    private static final String TABLE_GLOSS = "gloss_%1$s";

    private static final String COL_ID = "id";
    private static final String COL_KEB = "keb";
    private static final String COL_REB = "reb";
    private static final String COL_PRI = "pri";
    private static final String COL_INF = "inf";
    private static final String COL_STAGK = "stagk";
    private static final String COL_STAGR = "stagr";
    private static final String COL_POS = "pos";
    private static final String COL_XREF = "xref";
    private static final String COL_GLOSS_TEXT = "gloss";
    private static final String COL_NUM = "num";
    private static final String COL_INFO_LANG = "lang";
    private static final String COL_INFO_NBENTRIES = "nb_entries";

    /**
     * %1$s is the quoted gloss table name. The join keeps only entries that have a gloss in that
     * language. The gloss table can hold several rows per id, one per sense num, so DISTINCT
     * removes the duplicate ids. The LIMIT applies after DISTINCT.
     */
    private static final String QUERY_SEARCH_JPN = "SELECT DISTINCT %1$s.id FROM %1$s,%2$s"
            + " WHERE %1$s.id=%2$s.id AND %2$s.%3$s LIKE ? LIMIT %4$d;";
    private static final String QUERY_DROP_TABLE = "DROP TABLE IF EXISTS %1$s;";
    private static final String QUERY_DEL_LANG = "DELETE FROM dict_info WHERE lang=?;";
    private static final String QUERY_VACUUM = "VACUUM;";

    private static final String WHERE_ID_EQUAL = "id=%1$d";
    private static final String WHERE_ID_NUM_EQUAL = "id=%1$d AND num=%2$d";
    private static final String WHERE_LIKE = "%1$s LIKE ?";
    /**
     * There are nine LIKE terms. The argument array built in findMatchGloss must keep exactly nine
     * patterns in this order.
     */
    private static final String WHERE_LIKE_WORDMATCH = "%1$s LIKE ? OR %1$s LIKE ?" +
            " OR %1$s LIKE ? OR %1$s LIKE ? OR %1$s LIKE ? OR %1$s LIKE ?" +
            " OR %1$s LIKE ? OR %1$s LIKE ? OR %1$s LIKE ?";
    private static final String LIMIT = "%1$d";

    private static final String PERCENT = "%";
    private static final String DBL_QUOTES = "\"";


    private static final String[] ARRAY_COLS_ID = {COL_ID};
    private static final String[] ARRAY_COLS_KELE = {COL_KEB, COL_PRI, COL_INF};
    private static final String[] ARRAY_COLS_RELE = {COL_REB, COL_PRI, COL_INF};
    private static final String[] ARRAY_COLS_SENSE = {COL_STAGK, COL_STAGR, COL_POS, COL_XREF, COL_NUM};
    private static final String[] ARRAY_COLS_GLOSS = {COL_GLOSS_TEXT};

    private static Common.DatabseState state;
    private static String dbFullName = null;

    public static Common.DatabseState initDB() {
        dbFullName = Common.dataPath + File.separator + "JMdict.db";
        SQLiteDatabase db = null;
        // The state stays missing when the file is unreadable, when db_info has no version row, or
        // when the query fails. If several version rows exist, the last one read decides.
        state = Common.DatabseState.missing;
        File dbFile = new File(dbFullName);
        if (dbFile.canRead()) {
            // NO_LOCALIZED_COLLATORS lets a read-only open succeed without the android_metadata
            // locale table, which a read-only connection could not create.
            db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = null;
            try {
                cursor = db.query("db_info", Common.COLS_DBINFO, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    // COLS_DBINFO[0] holds the key name and COLS_DBINFO[2] holds its integer
                    // value.
                    int idxColKey = cursor.getColumnIndex(Common.COLS_DBINFO[0]);
                    int idxColValueInt = cursor.getColumnIndex(Common.COLS_DBINFO[2]);
                    String key;
                    do {
                        key = cursor.getString(idxColKey);
                        if ("version".equals(key)) {
                            int version = cursor.getInt(idxColValueInt);
                            // Any version other than VALUE_DB_VERSION marks the file as deprecated
                            // rather than ok.
                            if (VALUE_DB_VERSION == version) {
                                state = Common.DatabseState.ok;
                            } else {
                                state = Common.DatabseState.deprecated;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException se) {
                Log.e(TAG, se.getMessage(), se);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                db.close();
            }
        }
        return state;
    }

    /**
     * Reset the state of the databse
     */
    public static void clean() {
        // After this, isReady() is false until initDB() runs again.
        state = Common.DatabseState.missing;
        dbFullName = null;
    }

    public static boolean isReady() {
        return state == Common.DatabseState.ok;
    }

    public static Common.DatabseState getState() {
        return state;
    }

    /**
     * Get a list of language codes for which database contains translation
     * @return A list of language codes
     */
    public static ArrayList<String> getLangs() {
        // Returns null when the database is not ok, when there are no language rows, or on an
        // SQLite error. A returned list is never empty.
        ArrayList<String> langs = null;
        SQLiteDatabase db = null;

        if (Common.DatabseState.ok == state) {
            // TAG is a single static string, so it acts as a class-wide lock. Every method
            // synchronized on it opens and closes its own connection one at a time.
            synchronized (TAG) {
                try {
                    db = SQLiteDatabase.openDatabase(dbFullName, null,
                            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Cursor cursor = db.query(TABLE_INFO, new String[] {COL_INFO_LANG}, null, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        langs = new ArrayList<String>(cursor.getCount());
                        do {
                            Common.addLangToList(cursor.getString(0), langs);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (SQLiteException sle) {
                    langs = null;
                    Log.e(TAG, sle.getMessage(), sle);
                } finally {
                    if (null != db) {
                        db.close();
                    }
                }
            }
        }
        return langs;
    }

    /**
     * Remove a language from the database and reduce the size of the database
     * @param lang Language code to remove
     * @return True on success, false else
     */
    public static boolean delLang(String lang) {
        boolean delete = false;
        SQLiteDatabase db = null;

        synchronized (TAG) {
            try {
                // Opened without OPEN_READONLY, so this is the only method here that opens the
                // file for writing. The table drop and the vacuum need that access.
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                String drop = String.format(QUERY_DROP_TABLE, glossTable(lang));
                // Only the info row deletion is done inside the transaction
                db.beginTransaction();
                db.execSQL(QUERY_DEL_LANG, new Object[] {lang});
                db.setTransactionSuccessful();
                // VACUUM fails inside a transaction, so the row deletion is committed first
                db.endTransaction();
                db.execSQL(drop);
                db.execSQL(QUERY_VACUUM);
                delete = true;
            } catch (SQLiteException sle) {
                delete = false;
                Log.e(TAG, sle.getMessage(), sle);
            } catch (SQLException se) {
                delete = false;
                Log.e(TAG, se.getMessage(), se);
            } finally {
                if (null != db) {
                    // Still open only when the info row deletion threw: ending it here rolls it
                    // back. A drop or vacuum that throws comes after the row deletion is
                    // committed, so the method then returns false while the language row is gone.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();
                }
            }
        }

        return delete;
    }

    /**
     * Get from the informations table the exact number of entries for a language
     * @param lang Language code
     * @return Number of entries, 0 if unknown
     */
    public static int getNumEntries(String lang) {
        SQLiteDatabase db = null;
        // Stays 0 when the language has no info row or the query fails.
        int numEntries = 0;

        synchronized (TAG) {
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                Cursor cursor = db.query(TABLE_INFO, new String[] {COL_INFO_NBENTRIES}, COL_INFO_LANG
                        + "=?", new String[] {lang}, null, null, null);
                if (cursor.moveToFirst()) {
                    numEntries = cursor.getInt(0);
                }
                cursor.close();
            } catch (SQLiteException sle) {
                Log.e(TAG, sle.getMessage(), sle);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }

        return numEntries;
    }

    /**
     * Get the quoted name of the gloss table for a language
     * @param lang Language code
     * @return The gloss table name as a quoted SQL identifier
     */
    private static String glossTable(String lang) {
        // Table names cannot be bound as parameters, so the language code is put into a
        // double-quoted identifier, and any double quote inside it is doubled. For example "en"
        // gives "gloss_en" with the quotes, and a code of a"b gives "gloss_a""b".
        return DBL_QUOTES + String.format(TABLE_GLOSS, lang).replace(DBL_QUOTES, DBL_QUOTES + DBL_QUOTES)
                + DBL_QUOTES;
    }

    /**
     * Find a text in the database for a given language
     * @param lang Language used in the routines
     * @param text Text to find
     * @return A list of matching Ids
     */
    public static ArrayList<Integer> findMatchGloss(String lang, String text) {
        final String table = glossTable(lang);
        String[] selectionArg = null;
        String where;
        String orderby = null;
        final boolean wordMatch = Preferences.getBoolean(R.string.prefNameDictionaryWordMatch);
        String textToFind = text;

        if (wordMatch) {
            where = String.format(WHERE_LIKE_WORDMATCH, COL_GLOSS_TEXT);
            // Word match accepts the text as the whole gloss, or bounded by a space or '/' on each
            // side. For "cat", the patterns match "cat", "cat food", "black cat" and "a/cat/b",
            // but not "catalog".
            selectionArg = new String[] {text, text + " %", text + "/%", "% " + text, "%/" + text,
                    "% " + text + " %", "%/" + text + "/%", "%/" + text + " %", "% " + text + "/%"};
        } else {
            where = String.format(WHERE_LIKE, COL_GLOSS_TEXT);
            textToFind = PERCENT + text + PERCENT;
            selectionArg = new String[] {textToFind};

        }

        return findMatch(textToFind,table, where, selectionArg, orderby, null);
    }

    /**
     * Find Japanese text written in kanjis in the database for a given language
     * @param lang Language used in the routines
     * @param text Text to find
     * @return A list of matching Ids
     */
    public static ArrayList<Integer> findMatchKanji(String lang, String text) {
        final String[] toFind = {PERCENT + text + PERCENT};
        final int maxResults = Preferences.getInt(R.string.prefNameDictionaryMaxResult);
        // Locale.US keeps %d in ASCII digits whatever the default locale is, so the LIMIT clause
        // stays valid SQL.
        final String query = String.format(Locale.US, QUERY_SEARCH_JPN, glossTable(lang), TABLE_KANJI_ELEM, COL_KEB, maxResults);

        return findMatch(null, null, null, toFind, null, query);
    }

    /**
     * Find Japanese text written in kanas in the database for a given language
     * @param lang Language used in the routines
     * @param text Text to find
     * @return A list of matching Ids
     */
    public static ArrayList<Integer> findMatchKana(String lang, String text) {
        final String[] toFind = {PERCENT + text + PERCENT};
        final int maxResults = Preferences.getInt(R.string.prefNameDictionaryMaxResult);
        final String query = String.format(Locale.US, QUERY_SEARCH_JPN, glossTable(lang), TABLE_READING_ELEM, COL_REB, maxResults);

        return findMatch(null, null, null, toFind, null, query);
    }

    /**
     * fullSQL, when given, is run as a raw query with selectionArg bound to its placeholders.
     * Otherwise table, where and orderBy build the query. The result is null, never an empty list,
     * when nothing matches or an error occurs.
     */
    private static ArrayList<Integer> findMatch(String text,
            String table, String where, String[] selectionArg, String orderBy, String fullSQL) {
        SQLiteDatabase db = null;
        ArrayList<Integer> arrayIds = null;

        synchronized (TAG) {
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                Cursor cursor;
                if (null == fullSQL) {
                    int maxResults = Preferences.getInt(R.string.prefNameDictionaryMaxResult);
                    final String limit = String.format(Locale.US, LIMIT, maxResults);
                    cursor = db.query(false, table, ARRAY_COLS_ID, where, selectionArg,
                            null, null, orderBy, limit);
                }else {
                    cursor = db.rawQuery(fullSQL, selectionArg);
                }
                if (cursor.moveToFirst()) {
                    arrayIds = new ArrayList<Integer>();
                    do {
                        arrayIds.add(cursor.getInt(0));
                    } while(cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException sle) {
                Log.e(TAG, sle.getMessage(), sle);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }

        return arrayIds;
    }

    /**
     * Returns null on an SQLite error or when the entry has no reading element.
     */
    public static Entry fetchEntry(int id) {
        Entry entry = null;
        SQLiteDatabase db = null;

        synchronized (TAG) {
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                entry = fetchEntry(id, db);
            } catch (SQLiteException sle) {
                Log.e(TAG, sle.getMessage(), sle);
            } catch (AppException ae) {
                Log.e(TAG, ae.getMessage(), ae);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }

        return entry;
    }

    /**
     * Get an entry from its Id
     * @param id Id of the entry
     * @param db Access to the database
     * @return The entry
     * @throws AppException if no reading element was found
     */
    private static Entry fetchEntry(int id, SQLiteDatabase db) throws AppException {
        // The id is an int formatted with Locale.US, so the clause holds only ASCII digits.
        String where = String.format(Locale.US, WHERE_ID_EQUAL, id);

        ArrayList<KanjiElement> k_ele = fetchKanjiElements(db, where);
        // Reading elements are required. The kanji elements and senses may each be null when the
        // entry has none.
        ArrayList<ReadingElement> r_ele = fetchReadingElements(db, id, where);
        ArrayList<Sense> senses = fetchSenseElements(db, id, where);

        Entry entry = new Entry(id);
        entry.k_ele = k_ele;
        entry.r_ele = r_ele;
        entry.senses = senses;

        return entry;
    }

    /**
     * Get the Kanji elements for the entry Id in parameter
     * @param db Access to the database
     * @param where Where clause
     * @return Kanji elements found or null if non applicable
     */
    private static ArrayList<KanjiElement> fetchKanjiElements(SQLiteDatabase db, String where) {
        Cursor cursor = db.query(TABLE_KANJI_ELEM, ARRAY_COLS_KELE, where, null, null, null, COL_NUM);
        ArrayList<KanjiElement> k_ele = null;
        String tmp;

        if (cursor.moveToFirst()) {
            k_ele = new ArrayList<KanjiElement>(cursor.getCount());
            do {
                KanjiElement ke = new KanjiElement();
                ke.keb = cursor.getString(0);
                tmp = cursor.getString(1);
                if (null != tmp) {
                    ke.ke_pri = Common.splitString(tmp, '/');
                }
                tmp = cursor.getString(2);
                if (null != tmp) {
                    ke.ke_inf = Common.splitString(tmp, '/');
                }
                k_ele.add(ke);
            } while(cursor.moveToNext());
        }
        cursor.close();

        return k_ele;
    }

    /**
     * Get the reading elements for the entry Id in parameter
     * @param db Access to the database
     * @param id Entry Id number
     * @param where Where clause
     * @return Reading elements found
     * @throws AppException if no reading element was found
     */
    private static ArrayList<ReadingElement> fetchReadingElements(SQLiteDatabase db, int id, String where) throws AppException {
        Cursor cursor = db.query(TABLE_READING_ELEM, ARRAY_COLS_RELE, where, null, null, null, COL_NUM);
        String tmp;

        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new AppException("No reading element for id=" + id);
        }
        ArrayList<ReadingElement> r_ele = new ArrayList<ReadingElement>(cursor.getCount());
        do {
            ReadingElement re = new ReadingElement();
            re.reb = cursor.getString(0);
            tmp = cursor.getString(1);
            if (null != tmp) {
                re.re_pri = Common.splitString(tmp, '/');
            }
            tmp = cursor.getString(2);
            if (null != tmp) {
                re.re_inf = Common.splitString(tmp, '/');
            }
            r_ele.add(re);
        } while(cursor.moveToNext());
        cursor.close();

        return r_ele;
    }

    /**
     * Get the sense elements for the entry Id in parameter
     * @param db Access to the database
     * @param id Entry Id number
     * @param where Where clause
     * @return Sense elements found or null if non applicable
     */
    private static ArrayList<Sense> fetchSenseElements(SQLiteDatabase db, int id, String where) {
        Cursor cursor = db.query(TABLE_SENSE, ARRAY_COLS_SENSE, where, null, null, null, COL_NUM);
        ArrayList<Sense> senses = null;

        // Each sense is identified by its id and num, and that pair selects the matching row in
        // every gloss table. Languages without a gloss for the sense are left out of the map.
        if (cursor.moveToFirst()) {
            senses = new ArrayList<Sense>(cursor.getCount());
            ArrayList<Language> langs = Preferences.getLangsPriorities(DatabaseType.dictonary);
            do {
                String whereIdNum;
                Sense sense = new Sense();
                sense.stagk = cursor.getString(0);
                sense.stagr = cursor.getString(1);
                sense.pos = cursor.getString(2);
                sense.xref = cursor.getString(3);
                int num = cursor.getInt(4);
                sense.glosses = new HashMap<String, String>(langs.size());
                whereIdNum = String.format(Locale.US, WHERE_ID_NUM_EQUAL, id, num);
                for (int i=0; i < langs.size(); i++) {
                    String lang = langs.get(i).langISO3;
                    // If a gloss table for a listed language does not exist, the query throws
                    // SQLiteException. fetchEntry(int) catches it and returns null.
                    String gloss = fetchGloss(db, lang, whereIdNum);
                    if (null != gloss) {
                        sense.glosses.put(lang, gloss);
                    }
                }
                senses.add(sense);
            } while(cursor.moveToNext());
        }
        cursor.close();

        return senses;
    }

    /**
     * Get the gloss of the Id in parameter for the language in parameter
     * @param db Access to the database
     * @param lang Language gloss is look for
     * @param where Where clause
     * @return the language gloss or null
     */
    private static String fetchGloss(SQLiteDatabase db, String lang, String where) {
        String table = glossTable(lang);
        Cursor cursor = db.query(table, ARRAY_COLS_GLOSS, where, null, null, null, null);
        String gloss = null;

        // Only the first row is used when several rows share the same id and num.
        if (cursor.moveToFirst()) {
            gloss = cursor.getString(0);
        }
        cursor.close();

        return gloss;
    }

    /**
     * Provide a search iterator to find the words containing a kanji
     */
    public static class KanjiToWordsIterator implements Iterator<Entry> {
        private static final String SELECTION_KANJI = "keb like ? and num=?";
        private static final String SELECTION_READING = "id=?";
        private static final String SELECTION_GLOSS = "id=? and num=?";

        private static final String ORDER_GLOSS = "num asc";
        private static final String ORDER_READING = "num asc";

        private static final String[] ARRAY_COLS_KANJI = {COL_ID, COL_KEB, COL_PRI};
        private static final String[] ARRAY_COLS_READING = {COL_REB};
        private static final String[] ARRAY_COLS_GLOSS = {COL_GLOSS_TEXT};

        private SQLiteDatabase db = null;
        private Cursor cursor = null;
        /**
         * The limit preference is read once, when the iterator is constructed. Later preference
         * changes do not affect an existing iterator.
         */
        private final String limit = String.format(LIMIT, Preferences.getInt(R.string.prefNameKanjiToWordsNWTL));
        private final ArrayList<Language> langs = Preferences.getLangsPriorities(DatabaseType.dictonary);

        /**
         * This releases the cursor and connection if close() was never called, but callers should
         * call close() themselves.
         */
        @Override
        protected void finalize() throws Throwable {
            close();
            super.finalize();
        }

        /**
         * Open access to the database
         */
        public boolean open() {
            boolean ok = true;
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (SQLiteException sle) {
                ok = false;
                Log.e(TAG, sle.getMessage());
            }

            return ok;
        }

        /**
         * Close the database
         */
        public void close() {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
            if (null != db) {
                db.close();
                db = null;
            }
        }

        /**
         * Prepare the query for a Unicode codepoint
         * @param codepoint kanji Unicode codepoint
         * @param noLimit true if no maximum number of returned elements is to be applied
         * @return true is elements exist with the codepoint passed in parameter
         */
        public boolean setCodepoint(int codepoint, boolean noLimit) {
            // The previous query's cursor is closed before it is replaced, so the iterator can be
            // reused for another codepoint. open() must have succeeded first, because db is used
            // here.
            if (null != cursor) {
                cursor.close();
            }
            // Character.toChars turns a supplementary codepoint into a surrogate pair, so kanji
            // beyond the BMP also form a valid LIKE pattern. The second argument restricts matches
            // to kanji elements whose num is 0.
            String[] selectionArgs = {PERCENT + (new String(Character.toChars(codepoint))) + PERCENT, "0"};
            String limitClause = limit;
            if (noLimit) {
                // A null limit clause lets the query return every matching kanji element.
                limitClause = null;
            }
            cursor = db.query(TABLE_KANJI_ELEM, ARRAY_COLS_KANJI,
                    SELECTION_KANJI, selectionArgs, null, null, null, limitClause);
            return (0 != cursor.getCount());
        }

        @Override
        public boolean hasNext() {
            boolean ret = false;

            // A fresh cursor sits before the first row, so this is true until the last row has
            // been consumed. On an empty cursor isLast() is false, so the first next() returns
            // null.
            if ((null != cursor) && (!cursor.isLast())) {
                ret = true;
            }

            return ret;
        }

        public int getCount() {
            // Returns -1 when no query is active.
            return (null != cursor) && (!cursor.isClosed()) ? cursor.getCount() : -1;
        }

        @Override
        public Entry next() {
            Entry entry = null;
            Cursor readingCursor;
            Cursor glossCursor;
            String[] selectionArgs;
            if ((null != cursor) && (cursor.moveToNext())){
                int id = cursor.getInt(0);
                String keb = cursor.getString(1);
                String pri = cursor.getString(2);
                // Add the kanji element to the entry
                entry = new Entry(id);
                KanjiElement ke = new KanjiElement();
                ke.keb = keb;
                // Only the kanji element that matched is attached, not all of the entry's kanji
                // elements.
                ke.ke_pri = Common.splitString(pri, '/');
                entry.k_ele = new ArrayList<KanjiElement>(1);
                entry.k_ele.add(ke);
                // Add the reading element to the entry
                selectionArgs = new String[] {Integer.toString(id)};
                readingCursor = db.query(TABLE_READING_ELEM, ARRAY_COLS_READING,
                        SELECTION_READING, selectionArgs, null, null, ORDER_READING);
                // r_ele stays null when the entry has no reading element.
                if (readingCursor.moveToFirst()) {
                    entry.r_ele = new ArrayList<ReadingElement>(readingCursor.getCount());
                    do {
                        ReadingElement re = new ReadingElement();
                        re.reb = readingCursor.getString(0);
                        entry.r_ele.add(re);
                    } while(readingCursor.moveToNext());
                }
                readingCursor.close();
                // Add the first gloss found, following the languages priorities
                selectionArgs = new String[] {Integer.toString(id), Integer.toString(0)};
                ArrayList<Language> lLangs = langs;
                final int langCount = lLangs.size();
                entry.senses = new ArrayList<Sense>();
                for (int i=0; i < langCount; i++) {
                    String lang = lLangs.get(i).langISO3;
                    String tableGloss = glossTable(lang);
                    glossCursor = db.query(tableGloss, ARRAY_COLS_GLOSS,
                            SELECTION_GLOSS, selectionArgs, null, null, ORDER_GLOSS);
                    if (glossCursor.moveToFirst()) {
                        Sense sense = new Sense();
                        sense.glosses = new HashMap<String, String>(1);
                        sense.glosses.put(lang, glossCursor.getString(0));
                        entry.senses.add(sense);
                        // Setting the index to the count ends the loop after the first language
                        // that has a gloss.
                        i = langCount;
                    }
                    glossCursor.close();
                }
            } else {
                cursor.close();
                cursor = null;
            }
            return entry;
        }

        @Override
        public void remove() {
            // The dictionary is read-only through this iterator.
            throw new UnsupportedOperationException("Can't delete data from the dictionary databse");
        }

    }
}
