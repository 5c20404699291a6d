package org.brivaza.narau.kanji;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.brivaza.narau.Common;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

/**
 * Static facade giving access to the kanji database
 */
public class KanjiDB {
    private static final String TAG = KanjiDB.class.getSimpleName();
    /**
     *  Value for the current DB version
     *
     * This value must be changed whenever any change make the db content
     * inappropriate to the app.
     */
    public static final int VALUE_DB_VERSION = 3;

    // Table kdict
    private static final String TABLE_DICT_KANJI = "kdict_kanji";
    private static final String TABLE_DICT_LANG_MEANINGS = "kdict_meanings_%1$s";
    private static final String TABLE_DICT_LANGS = "kdict_langs";

    // View kvg_school
    private static final String VIEW_KVG_SCHOOL = "kvg_school";

    // Table KVG
    private static final String TABLE_KVG_POS = "kvg_positions";
    private static final String TABLE_KVG_RAD = "kvg_radicals";
    private static final String TABLE_KVG_GROUP = "kvg_group";
    private static final String TABLE_KVG_PATH = "kvg_path";

    // Colums Table kdict_kanji
    private static final String COL_CODEPOINT = "codepoint";
    private static final String COL_KANJI_GRADE = "grade";
    private static final String COL_KANJI_FREQUENCY = "frequency";
    private static final String COL_KANJI_JLPT = "jlpt";
    private static final String COL_KANJI_STROKE_COUNT = "stroke_count";
    private static final String COL_KANJI_READING_ON = "reading_on";
    private static final String COL_KANJI_READING_KUN = "reading_kun";

    // Colums Table kvg_group
    private static final String COL_KVG_GROUPS_ELEMENT = "element";
    private static final String COL_KVG_GROUPS_ORIGINAL = "original";

    // Order default
    private static final String ORDER_BY_CODEPOINT = COL_CODEPOINT + " asc";
    private static final String ORDER_BY_ID = "id asc";
    private static final String ORDER_BY_PARENT = "parent ASC";

    // Enum describing the status of the DB
    private static Common.DatabseState state;

    // Default columns for KanjiDB queries
    private static final String[] COLS_KANJI_WITH_READING ={
        COL_CODEPOINT, COL_KANJI_GRADE, COL_KANJI_FREQUENCY, COL_KANJI_JLPT,
        COL_KANJI_STROKE_COUNT, COL_KANJI_READING_ON, COL_KANJI_READING_KUN
    };

    private static final String[] COLS_KANJI_NO_READING ={
        COL_CODEPOINT, COL_KANJI_GRADE, COL_KANJI_FREQUENCY, COL_KANJI_JLPT,
        COL_KANJI_STROKE_COUNT,
    };

    private static final String[] COLS_KANJIVG_CODEPOINT = {
        COL_CODEPOINT,
    };

    private static final String[] COLS_KVG_RADPOS = {
        "value",
    };

    private static final String[] COLS_DICT_LANG_MEANINGS = {
        "meanings",
    };

    private static final String[] COLS_KVG_GROUPS = {
        "id", "parent", COL_KVG_GROUPS_ELEMENT, "position", "radical", COL_KVG_GROUPS_ORIGINAL
    };

    private static final String[] COLS_KVG_GROUPS_RADS = {
        COL_KVG_GROUPS_ELEMENT, COL_KVG_GROUPS_ORIGINAL,
    };

    private static final String[] COLS_KVG_PATH = {
        "parent", "type", "draw",
    };

    private static final String[] COLS_DICT_LANGS = {
        "lang",
    };

    // Default clauses for KanjiDB queries
    public static final String WHERE_CODEPOINT = COL_CODEPOINT + "=?";
    public static final String WHERE_CP_IS_AND_RAD_NOT_NULL = WHERE_CODEPOINT + " AND radical IS NOT NULL";

    // Full name of db db file
    private static String dbFullName = null;

    // Lookup tables for position and radical names, indexed by their id
    private static String[] radicals = null;
    private static String[] positions = null;


    /**
     * init db connection
     *
     * @return the state of the database: ok if present with the expected version
     */
    public static Common.DatabseState initDB() {

        SQLiteDatabase db = null;
        Cursor cursor = null;

        dbFullName = Common.dataPath + File.separator  + Common.DB_KANJI_NAME;
        // Starts as missing so an unreadable file, a db_info table without a "version" row, or an
        // SQLException before the check all leave the state at missing.
        state = Common.DatabseState.missing;
        File dbFile = new File(dbFullName);
        if (dbFile.canRead()) {
            try {
                // Read-only, and without localized collators, so the file needs no
                // android_metadata locale table and is never written to.
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // Only the key column and the integer value column of db_info are read below,
                // found by name from Common.COLS_DBINFO.
                cursor = db.query(Common.TABLE_DBINFO, Common.COLS_DBINFO, null, null, null, null, null);
                // Check DBInfo: if it's not the table we think, we will not use it
                if (cursor.moveToFirst()) {
                    int idxColKey = cursor.getColumnIndex(Common.COLS_DBINFO[0]);
                    int idxColValueInt = cursor.getColumnIndex(Common.COLS_DBINFO[2]);

                    do {
                        String key = cursor.getString(idxColKey);
                        // Every row is scanned; if several "version" rows exist, the last one
                        // decides the state.
                        if (Common.KEY_DB_VERSION.equals(key)) {
                            int version = cursor.getInt(idxColValueInt);
                            if (KanjiDB.VALUE_DB_VERSION == version) {
                                state = Common.DatabseState.ok;
                            } else {
                                state = Common.DatabseState.deprecated;
                            }
                        }
                    } while (cursor.moveToNext());

                }

                cursor.close();
                // The lookup tables are loaded only for a database of the expected version, so
                // positions and radicals stay null otherwise.
                if (Common.DatabseState.ok == state) {

                    // Ordered by id so that array index equals id; kvg_group rows refer to
                    // positions by that index, so ids must run 0, 1, 2, … without gaps.
                    cursor = db.query(KanjiDB.TABLE_KVG_POS, KanjiDB.COLS_KVG_RADPOS, null, null, null, null, KanjiDB.ORDER_BY_ID);
                    if (cursor.moveToFirst()) {
                        int colIdxVal = cursor.getColumnIndex(KanjiDB.COLS_KVG_RADPOS[0]);
                        int count = cursor.getCount();
                        positions = new String[count];
                        // Loops over getCount() rather than the return of moveToNext(), which is
                        // safe because the cursor was moved to the first row above.
                        for (int i = 0; i < count; ++i) {
                            positions[i] = cursor.getString(colIdxVal);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();

                    // Same indexing rule as positions: the radical ids in kvg_radicals must be
                    // 0-based and contiguous.
                    cursor = db.query(KanjiDB.TABLE_KVG_RAD, KanjiDB.COLS_KVG_RADPOS, null, null, null, null, KanjiDB.ORDER_BY_ID);
                    if (cursor.moveToFirst()) {
                        int colIdxVal = cursor.getColumnIndex(KanjiDB.COLS_KVG_RADPOS[0]);
                        int count = cursor.getCount();
                        radicals = new String[count];
                        for (int i = 0; i < count; ++i) {
                            radicals[i] = cursor.getString(colIdxVal);
                            cursor.moveToNext();
                        }
                    }
                }
            } catch (SQLException se) {
                Log.e(TAG, "initDB()", se);
            } finally {
                // Also closes the radicals cursor, which is not closed inside the try block.
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }

        return state;
    }

    /**
     * Reset the database state and the cached lookup tables
     */
    public static void clean() {
        // Methods that need the database test state first, so after this call they return their
        // empty result until initDB() runs again.
        state = Common.DatabseState.missing;
        dbFullName = null;
        radicals = null;
        positions = null;
    }

    /**
     * Inform caller whether database is available or not
     *
     * @return true if database is loaded (properly recognized), false otherwise
     */
    public static boolean isReady() {
        return Common.DatabseState.ok == state;
    }

    /**
     * Fetch the current state of the database
     *
     * @return the current state of the database
     */
    public static Common.DatabseState getState() {
        return state;
    }

    /**
     * List the languages available in the database
     *
     * @return a list of language id in db
     */
    public static ArrayList<String> getLangs() {
        // Stays null, not an empty list, when the database is not ok or has no language rows.
        ArrayList<String> langs = null;
        SQLiteDatabase db = null;
        if (Common.DatabseState.ok == state) {
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                langs = getLangs(db);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }
        return langs;
    }

    /**
     * List the languages available in the database
     *
     * @param db an already opened connection to the database
     *
     * @return a list with the lang ids available
     */
    private static ArrayList<String> getLangs(SQLiteDatabase db) {
        ArrayList<String> langs = null;
        Cursor cursor = null;
        try {
            // Distinct query, so each language id reaches addLangToList only once.
            cursor = db.query(true, TABLE_DICT_LANGS, COLS_DICT_LANGS , null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                langs  = new ArrayList<>(cursor.getCount());
                boolean moveToNext;
                do {
                    Common.addLangToList(cursor.getString(0), langs);
                    moveToNext = cursor.moveToNext();
               } while(moveToNext);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return langs;
    }

   /**
     * Fetch the data relative to a given kanji and return it in a Kanji object
     *
     * @param codepoint the unicode value of the kanji
     *
     * @return a Kanji object with the data fetched in db (if any), just an empty kanji with codepoint otherwise
     */
    public static Kanji getKanji(int codepoint) {

        boolean needToLoad = false;
        Kanji kanji = Kanji.getKanji(codepoint);
        // Any of the four load flags still false triggers a full reload through cursorToKanji,
        // which skips the parts already loaded.
        if (!kanji.kanjiDBLoadDictRef || !kanji.kanjiDBLoadKanji || !kanji.kanjiDBLoadMeaning || !kanji.kanjiDBLoadSVG) {
            needToLoad = true;
        }

        // When the database is not ok, the cached Kanji is returned as is, possibly with nothing
        // but its codepoint.
        if (needToLoad && Common.DatabseState.ok == state) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                String [] selectionArgs = { Integer.toString(codepoint) };
                cursor = db.query(TABLE_DICT_KANJI, COLS_KANJI_WITH_READING,
                        WHERE_CODEPOINT, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    kanji = cursorToKanji(db, cursor, kanji, true, true, true);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }

        return kanji;
    }

    /**
     * Fetch the data relative to a given kanji and returns true if Kanji object
     * has ben found in DB.
     *
     * @param kanji Kanji object already initialised to fill
     *
     * @return true is Kanji object is found in db, false otherwise
     */
    public static boolean getKanji(Kanji kanji) {

        // Starts true, so when nothing needs loading or the database is not ok, the method reports
        // true without querying.
        boolean ret = true;

        boolean needToLoad = false;
        if (!kanji.kanjiDBLoadDictRef || !kanji.kanjiDBLoadKanji || !kanji.kanjiDBLoadMeaning || !kanji.kanjiDBLoadSVG) {
            needToLoad = true;
        }

        if (needToLoad && Common.DatabseState.ok == state) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                String[] selectionArgs = {Integer.toString(kanji.codepoint)};
                cursor = db.query(TABLE_DICT_KANJI, COLS_KANJI_WITH_READING,
                        WHERE_CODEPOINT, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    // cursorToKanji returns null when the row's codepoint differs from
                    // kanji.codepoint.
                    if (null != cursorToKanji(db, cursor, kanji, true, true, true)) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }

        return ret;
    }

    /**
     * Add data fetched from db for the given kanji
     *
     * To be called when the Kanji DB entry has been retrieved from DB,
     * and only the SVG data has to be fetched.
     *
     * @param kanji the given kanji object to add data
     *
     */
    public static void getKanjiVG(Kanji kanji) {
        // Does nothing when the SVG data is already loaded or the database is not ok.
        if (!kanji.kanjiDBLoadSVG && Common.DatabseState.ok == state) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                getKanjiVG(kanji, db);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }
    }

    /**
     * Add meanings to an existing kanji from db
     *
     * @param kanji a Kanji object with the kanji codepoint (Kanji object available in db) and data not selected in db
     *
     */
    public static void getMeaning(Kanji kanji) {

        // Does nothing when the meanings are already loaded or the database is not ok.
        if (!kanji.kanjiDBLoadMeaning && Common.DatabseState.ok == state) {

            SQLiteDatabase db = null;

            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                getMeanings(kanji, db);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }
    }


    /**
     * Fetch the radicals (in Unicode value) relative to a given set of kanjis and return it in a set
     *
     * @param codepoints set of original kanjis
     *
     * @return a set of the unique radicals relative to the input
     */
    public static TreeSet<Integer> getKanjiRadicals(int [] codepoints) {

        TreeSet<Integer> setRadicals = new TreeSet<>();

        if (Common.DatabseState.ok == state) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                String[] selectionArgs = new String[1];
                int numKanjis = codepoints.length;
                for (int index=0; index<numKanjis; index++) {
                    int codepoint = codepoints[index];
                    Kanji k = Kanji.getKanji(codepoint);
                    // Radicals already stored on the Kanji are reused; otherwise they are queried
                    // once and stored on it with the flag set.
                    if (k.kanjiDBLoadRadicals) {
                        setRadicals.addAll(k.radicals);
                    } else {
                        selectionArgs[0] = Integer.toString(k.codepoint);
                        // Only groups of this codepoint that carry a radical value; both the
                        // element and the original codepoint of each such group count as radicals.
                        cursor = db.query(TABLE_KVG_GROUP, COLS_KVG_GROUPS_RADS, WHERE_CP_IS_AND_RAD_NOT_NULL, selectionArgs, null, null, null);

                        TreeSet<Integer> radCodePoints = new TreeSet<>();
                        if (cursor.moveToFirst()) {
                            Integer colElemIdx = cursor.getColumnIndex(COL_KVG_GROUPS_ELEMENT);
                            Integer colOrigIdx = cursor.getColumnIndex(COL_KVG_GROUPS_ORIGINAL);
                            do {
                                Integer cpElem = cursor.isNull(colElemIdx)?null:cursor.getInt(colElemIdx);
                                Integer cpOrig = cursor.isNull(colOrigIdx)?null:cursor.getInt(colOrigIdx);
                                if (null != cpElem && !radCodePoints.contains(cpElem)) {
                                    radCodePoints.add(cpElem);
                                }
                                if (null != cpOrig && !radCodePoints.contains(cpOrig)) {
                                    radCodePoints.add(cpOrig);
                                }
                            } while (cursor.moveToNext());
                        }

                        // Stored even when empty, so a kanji with no radical groups is not queried
                        // again.
                        k.radicals = new ArrayList<>(radCodePoints);
                        k.kanjiDBLoadRadicals = true;
                        setRadicals.addAll(radCodePoints);
                        cursor.close();
                        // Reset so that the finally block does not close this cursor a second
                        // time.
                        cursor = null;
                    }
                }

            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }

        return setRadicals;
    }

    /**
     * Fetch an iterator for the kanjis matching the given parameters
     *
     * @param selection for a SQL "where" clause
     * @param selectionArgs list of parameters for the "where" clause
     * @param loadMeaning should the meaning table be parsed (time consuming if true)
     * @param loadSvg should the scalable vector images be parsed (time consuming if true)
     * @param loadReading should the values for on and kun readings be fetched
     *
     * @return a Kanji iterator
     */
    public static KanjiDBIterator getKanjiIterator(
        String selection, String [] selectionArgs,
        boolean loadMeaning, boolean loadSvg, boolean loadReading)
    {
        KanjiDBIterator iterator = null;

        if (Common.DatabseState.ok == state) {
            SQLiteDatabase db;
            Cursor cursor;

            // No try/finally here: the connection and cursor are handed to the iterator, and the
            // caller must call close() on it to release them.
            db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if (loadReading) {
                cursor = db.query(TABLE_DICT_KANJI, COLS_KANJI_WITH_READING,
                    selection, selectionArgs, null, null, ORDER_BY_CODEPOINT);
            } else {
                cursor = db.query(TABLE_DICT_KANJI, COLS_KANJI_NO_READING,
                    selection, selectionArgs, null, null, ORDER_BY_CODEPOINT);
            }
            // Rows are in ascending codepoint order; the cursor starts before the first row.
            iterator = new KanjiDBIterator(db, cursor, loadMeaning, loadSvg, loadReading);
        }
        return iterator;
    }

    /**
     * Fetch an iterator for the kanjis matching the given parameters
     *
     * @param selection for a SQL "where" clause
     * @param selectionArgs list of parameters for the "where" clause
     *
     * @return an iterator over the kanji codepoints found
     */
    public static KanjiSVGIterator getKanjiSVGIterator(
        String selection, String [] selectionArgs)
    {
        KanjiSVGIterator ite = null;

        if (Common.DatabseState.ok == state) {
             // As with getKanjiIterator, the caller owns the connection through the iterator and
             // must close it.
             SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFullName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor=db.query(VIEW_KVG_SCHOOL, COLS_KANJIVG_CODEPOINT, selection, selectionArgs, null, null, ORDER_BY_CODEPOINT);
            ite = new KanjiSVGIterator(db, cursor);
        }
        return ite;
    }

   /**
     * Extracts from database the meanings of a given Kanji object, taken from
     * the first language (in preference order) that has some
     *
     * @param kanji the given kanji object to add data
     * @param db an already opened connexion to the database
     */
    private static void getMeanings(Kanji kanji, SQLiteDatabase db) {
        if (!kanji.kanjiDBLoadMeaning) {
            String[] selectionArgs = {Integer.toString(kanji.codepoint)};
            // Languages are tried in the user's priority order; the first one with a row for this
            // codepoint wins and the rest are skipped.
            ArrayList<Language> langsPri = Preferences.getLangsPriorities(DatabaseType.kanji);
            int numLangs = langsPri.size();
            Cursor cursor;
            if (null == kanji.meanings) {
                kanji.meanings = new HashMap<>(1);
            }
            HashMap<String, String> map = kanji.meanings;
            for (int i = 0; i < numLangs; i++) {
                String lang = langsPri.get(i).langISO3;
                // The table name cannot be a bound parameter, so the language id is inserted into
                // the name, e.g. "kdict_meanings_" followed by the id.
                String table = String.format(TABLE_DICT_LANG_MEANINGS, lang);
                cursor = db.query(table, COLS_DICT_LANG_MEANINGS, WHERE_CODEPOINT, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    int idxColMeaning = cursor.getColumnIndex(COLS_DICT_LANG_MEANINGS[0]);
                    do {
                        String meanings=cursor.getString(idxColMeaning);
                        // Keyed by language; if the table holds several rows for the codepoint,
                        // the last one read is kept.
                        map.put(lang, meanings);
                    } while (cursor.moveToNext());
                    cursor.close();
                    break;
                }
                cursor.close();
            }
            // Set even when no language had a row, so the kanji keeps an empty meanings map and is
            // not queried again.
            kanji.kanjiDBLoadMeaning = true;
        }
    }

   /**
     * Extracts from database the KanjiVG groups and paths of a given Kanji object,
     * along with its unique radicals
     *
     * @param kanji the given kanji object to add data
     * @param db an already opened connexion to the database
     */
    private static void getKanjiVG(Kanji kanji, SQLiteDatabase db) {
        if (!kanji.kanjiDBLoadSVG) {
            Cursor cursor;
            Kanji.Group [] groups = null;

            String [] selectionArgs = { Integer.toString(kanji.codepoint) };
            // Ordered by id so that groups[id] is filled in ascending order; ids must run 0 to
            // count-1, or the array index goes out of range.
            cursor = db.query(TABLE_KVG_GROUP, COLS_KVG_GROUPS, WHERE_CODEPOINT, selectionArgs, null, null, ORDER_BY_ID);
            if (cursor.moveToFirst()) {
                int idxColId = cursor.getColumnIndex(COLS_KVG_GROUPS[0]);
                int idxColParent = cursor.getColumnIndex(COLS_KVG_GROUPS[1]);
                int idxColElement = cursor.getColumnIndex(COL_KVG_GROUPS_ELEMENT);
                int idxColPosition = cursor.getColumnIndex(COLS_KVG_GROUPS[3]);
                int idxColRadical = cursor.getColumnIndex(COLS_KVG_GROUPS[4]);
                int idxColOriginal = cursor.getColumnIndex(COL_KVG_GROUPS_ORIGINAL);

                groups = new Kanji.Group[cursor.getCount()];
                TreeSet<Integer> radCodePoints = new TreeSet<>();

                do {
                    int id = cursor.getInt(idxColId);
                    int parent = cursor.getInt(idxColParent);
                    Kanji.Group group = new Kanji.Group(id);
                    group.element = cursor.isNull(idxColElement)?null:cursor.getInt(idxColElement);
                    // Position and radical columns hold ids into the lookup tables loaded by
                    // initDB(); NULL leaves the field null.
                    group.position = cursor.isNull(idxColPosition)?null:positions[cursor.getInt(idxColPosition)];
                    group.radical = cursor.isNull(idxColRadical)?null:radicals[cursor.getInt(idxColRadical)];
                    group.original = cursor.isNull(idxColOriginal)?null:cursor.getInt(idxColOriginal);

                    if (null != group.element) {
                        radCodePoints.add(group.element);
                    }
                    if (null != group.original) {
                        radCodePoints.add(group.original);
                    }
                    // A parent of -1 marks the root. Any other parent must have a lower id than
                    // its child, so that groups[parent] is already filled when the child is
                    // attached.
                    if (-1 != parent) {
                        if (null == groups[parent].elements) {
                            groups[parent].elements = new ArrayList<>(1);
                        }
                        groups[parent].elements.add(group);
                    }
                    groups[id] = group;
                } while (cursor.moveToNext());
                // The group with id 0 is taken as the root of the tree.
                kanji.group = groups[0];
                kanji.radicals = new ArrayList<>(radCodePoints.size());
                kanji.radicals.addAll(radCodePoints);
            }
            cursor.close();

            // Paths hang off groups by parent id; parent 0 is the root group.
            cursor = db.query(TABLE_KVG_PATH, COLS_KVG_PATH, WHERE_CODEPOINT, selectionArgs, null, null, ORDER_BY_PARENT);
            if (cursor.moveToFirst()) {
                int idxColParent = cursor.getColumnIndex(COLS_KVG_PATH[0]);
                int idxColType = cursor.getColumnIndex(COLS_KVG_PATH[1]);
                int idxColDraw = cursor.getColumnIndex(COLS_KVG_PATH[2]);
                // With paths but no group rows, a bare root group 0 is created so the paths still
                // have a parent.
                if (null == kanji.group) {
                    kanji.group = new Kanji.Group(0);
                }
                if (null == groups) {
                    groups = new Kanji.Group[]{kanji.group};
                }
                int numGroups = groups.length;

                int id = 1;
                do {
                    int parent = cursor.getInt(idxColParent);
                    String type = cursor.getString(idxColType);
                    String draw = cursor.getString(idxColDraw);
                    // A path whose parent id has no group is logged and dropped instead of failing
                    // the whole kanji.
                    if (parent<numGroups) {
                        Kanji.Path path = new Kanji.Path(id++, type, draw);
                        if (null == groups[parent].elements) {
                            groups[parent].elements = new ArrayList<>(1);
                        }
                        groups[parent].elements.add(path);
                    } else {
                        Log.e(TAG, "Error in parenting path for kanji " + kanji.codepoint + ", no parent group id " + parent);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Both flags are set even when neither query returned rows, so the kanji is not
            // queried again.
            kanji.kanjiDBLoadSVG = true;
            kanji.kanjiDBLoadRadicals = true;
        }
    }

    /**
     * Takes a cursor returned by a query and returns the corresponding Kanji
     *
     * @param db a connection ot the database
     * @param cursor a Cursor with the information required for the Kanji
     * @param kanji an existing Kanji object with values not filled up, or null
     * @param loadMeaning should the meaning table be parsed (time consuming if true)
     * @param loadSVG should the scalable vector images be parsed (time consuming if true)
     * @param loadReading should the values for On Reading and Kun Reading be fetched
     *
     * @return a filled Kanji object, or null if the cursor is not on a row or the codepoints mismatch
     */

    private static Kanji cursorToKanji(SQLiteDatabase db, Cursor cursor, Kanji kanji,
        boolean loadMeaning, boolean loadSVG, boolean loadReading
        )
    {
        Kanji lKanji;

        // The cursor must be on a row; before the first, after the last or closed gives null.
        if (cursor.isClosed() || cursor.isAfterLast() || cursor.isBeforeFirst()) {
            lKanji = null;
        } else {
            lKanji = kanji;
            // Row columns are parsed only for a new Kanji or one without dictionary data; meanings
            // and SVG are still loaded below if requested.
            if (null==lKanji || !lKanji.kanjiDBLoadKanji) {
                int idxColCodepoint = cursor.getColumnIndex(COL_CODEPOINT);
                int idxColGrade = cursor.getColumnIndex(COL_KANJI_GRADE);
                int idxColFrequency = cursor.getColumnIndex(COL_KANJI_FREQUENCY);
                int idxColJLPT = cursor.getColumnIndex(COL_KANJI_JLPT);
                int idxColStrokeCount = cursor.getColumnIndex(COL_KANJI_STROKE_COUNT);
                int idxColReadingOn = cursor.getColumnIndex(COL_KANJI_READING_ON);
                int idxColReadingKun = cursor.getColumnIndex(COL_KANJI_READING_KUN);

                int codepoint = cursor.getInt(idxColCodepoint);
                // Without a Kanji given, the instance comes from Kanji.getKanji for the row's
                // codepoint.
                if (null == lKanji) {
                    lKanji = Kanji.getKanji(codepoint);
                } else {
                    if (codepoint != lKanji.codepoint) {
                        Log.w(TAG, "Codepoint mismatch cursor: " + codepoint + ", kanji: " + lKanji.codepoint);
                        return null;
                    }
                }

                // NULL columns leave the existing field values untouched.
                if (!cursor.isNull(idxColGrade)) {
                    lKanji.grade = cursor.getInt(idxColGrade);
                }
                if (!cursor.isNull(idxColFrequency)) {
                    lKanji.frequency = cursor.getInt(idxColFrequency);
                }
                if (!cursor.isNull(idxColJLPT)) {
                    lKanji.jlpt = cursor.getInt(idxColJLPT);
                }
                if (!cursor.isNull(idxColStrokeCount)) {
                    lKanji.strokeCount = cursor.getInt(idxColStrokeCount);
                }
                // The reading columns are absent from COLS_KANJI_NO_READING, so getColumnIndex
                // gives -1 and readings are skipped even if loadReading is true.
                if (loadReading && -1 != idxColReadingKun && -1 != idxColReadingOn) {
                    lKanji.readingsOn = cursor.getString(idxColReadingOn);
                    lKanji.readingsKun = cursor.getString(idxColReadingKun);
                    // Set only once readings were read, so a later call with readings reads them.
                    lKanji.kanjiDBLoadKanji = true;
                }
            }
            if (loadMeaning && !lKanji.kanjiDBLoadMeaning) {
                getMeanings(lKanji, db);
            }
            if (loadSVG && !lKanji.kanjiDBLoadSVG) {
                getKanjiVG(lKanji, db);
            }
            // Set for every row handled, whether or not meanings or SVG were requested.
            lKanji.kanjiDBLoadDictRef=true;
        }

        return lKanji;


    }

    /**
     *   Iterator class over the codepoints of the kanjis having KanjiVG data
     *
     * This class provides a way to fetch different subset of Kanjis
     */
    public static class KanjiSVGIterator implements  Iterator<Integer> {
        private final SQLiteDatabase db;
        private final Cursor cursor;
        private final int count;
        private int codepoint;
        private int current;

        private KanjiSVGIterator(SQLiteDatabase db, Cursor cursor) {
            this.db = db;
            this.cursor = cursor;
            this.count = cursor.getCount();
            // -1 is returned by the move methods when no row could be read.
            this.codepoint = -1;
            this.current = -1;
        }

        public int getCount() {
            return this.count;
        }

        public int getCurrent() {
           return this.current;
        }

        @Override
        public boolean hasNext() {
             // Cheap check on cursor position only; it does not read the next row.
             return !cursor.isClosed() && !cursor.isLast() && !cursor.isAfterLast();
        }

        @Override
        public Integer next() {
            // Returns -1 instead of throwing when no row follows, including on an empty result.
            this.codepoint = -1;
            if (!cursor.isAfterLast() && !cursor.isClosed() && cursor.moveToNext()) {
                this.codepoint = cursor.getInt(0);
                // current is the row's index: from -1 before the first row, the first call
                // leaves it at 0.
                this.current++;
           }
            return this.codepoint;
        }

        public Integer previous() {
            this.codepoint = -1;
            if (!cursor.isBeforeFirst()  && !cursor.isClosed() && cursor.moveToPrevious()) {
                this.codepoint = cursor.getInt(0);
                this.current--;
           }
            return this.codepoint;
        }

        public Integer first() {
            this.codepoint = -1;
            if (!cursor.isClosed() && cursor.moveToFirst()) {
                this.codepoint = cursor.getInt(0);
                this.current = 0;
            }
            return this.codepoint;
        }

        public Integer last() {
            this.codepoint = -1;
            if (!cursor.isClosed() && cursor.moveToLast()) {
                this.codepoint = cursor.getInt(0);
                // The last row's index.
                this.current = count - 1;
            }
            return this.codepoint;
        }

        public  Integer position(int newPosition) {
             this.codepoint = -1;
            // Positions outside 0 to count-1 return -1 and leave the cursor and current unchanged.
            if (!cursor.isClosed() && 0 <= newPosition && count > newPosition) {
                if (cursor.moveToPosition(newPosition)) {
                    this.current = newPosition;
                    this.codepoint = cursor.getInt(0);
                }
            }
            return this.codepoint;
       }

        public void close() {
            cursor.close();
            db.close();
            // After close() the move methods return -1, since each checks isClosed() first.
            current = -1;
            codepoint = -1;

        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't remove a Kanji from the database");
        }
    }

    /**
     *   Iterator class over the Kanjis returned by a query
     *
     * This class provides a way to fetch different subset of Kanjis
     */
    public static class KanjiDBIterator implements  Iterator<Kanji> {
        private boolean loadMeaning;
        private boolean loadSVG;
        private boolean loadReading;
        private final SQLiteDatabase db;
        private final Cursor cursor;
        private int count;
        private int current;

        private KanjiDBIterator(SQLiteDatabase db, Cursor cursor,
                boolean loadMeaning, boolean loadSVG, boolean loadReading)
        {
            this.db = db;
            this.cursor = cursor;
            this.current = -1;
            this.count = cursor.getCount();
            this.loadMeaning = loadMeaning;
            this.loadSVG = loadSVG;
            this.loadReading = loadReading;
        }

        public int getCurrent() {
           return this.current;
        }

        public int getCount() {
            return this.count;
        }

        public Kanji first() {
            Kanji kanji = null;
            if (cursor.moveToFirst()) {
                // A new or cached Kanji is built for each row, as no Kanji object is passed in.
                kanji = cursorToKanji(db, cursor, null, loadMeaning, loadSVG, loadReading);
                current = 0;
           }
            return kanji;
        }

        @Override
        public Kanji next() {
            Kanji kanji = null;
            // Returns null when no row follows or the iterator is closed.
            if (!cursor.isClosed() && cursor.moveToNext()) {
                kanji = cursorToKanji(db, cursor, null, loadMeaning, loadSVG, loadReading);
                // From -1 before the first row, the first call leaves current at 0.
                current++;
           }
            return kanji;
        }

        public Kanji previous() {
            Kanji kanji = null;
            if (cursor.moveToPrevious()) {
                kanji = cursorToKanji(db, cursor, null, loadMeaning, loadSVG, loadReading);
                current--;
           }
            return kanji;
        }

        public Kanji last() {
            Kanji kanji = null;
            if (cursor.moveToLast()) {
                kanji = cursorToKanji(db, cursor, null, loadMeaning, loadSVG, loadReading);
                // The last row's index.
                current = count - 1;
            }
            return kanji;
        }

        public  Kanji position(int newPosition) {
            Kanji kanji = null;
            // Indices outside 0 to count-1 return null and leave the cursor and current unchanged.
            if (!cursor.isClosed() && 0 <= newPosition && count > newPosition) {
                if (cursor.moveToPosition(newPosition)) {
                    current = newPosition;
                    kanji = cursorToKanji(db, cursor, null, loadMeaning, loadSVG, loadReading);
                }
            }
            return kanji;
        }

        // Slow method!!!, at least if lazy loading
        public  Kanji get(int index) {
            Kanji kanji = null;
            if (cursor.moveToPosition(index)) {
                kanji = cursorToKanji(db, cursor, null, loadMeaning, loadSVG, loadReading);
                cursor.moveToPosition(current);
            }
            return kanji;
        }

        public void close() {
            cursor.close();
            db.close();
            current = -1;
            // count is reset so that position() rejects every index after close.
            count = 0;

        }

        // return true if there are more Kanjis, false otherwise
        @Override
        public boolean hasNext() {
            return !cursor.isClosed() && !cursor.isLast() && !cursor.isAfterLast();
        }

        // return true if there are previous Kanjis, false otherwise
        public boolean hasPrevious() {
            return !cursor.isClosed() && !cursor.isFirst() && !cursor.isBeforeFirst();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't remove a Kanji from the database");
        }
    }

}
