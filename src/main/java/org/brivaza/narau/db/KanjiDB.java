/*
 * Reads kanji data from SQLite databases listed in CommonDB: one Japanese kanji database holds the
 * dictionary rows and the stroke groups and paths, and one database per other language holds
 * meanings. initDB sorts those databases into static state and loads the position and radical
 * lookup tables; cleanDB resets that state, and each public query returns nothing useful until the
 * state is good. getKanji and the two iterators fill Kanji objects in place through cursorToKanji,
 * which calls getMeanings and getKanjiVG. Flags on each Kanji record which parts are already
 * loaded, so repeated calls skip work.
 */
package org.brivaza.narau.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.brivaza.narau.models.kanji.Kanji;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

public class KanjiDB {
    /**
     * Exposed at package level only; it is not read anywhere in this class.
     */
    static final int VALUE_DB_VERSION = 4;
    private static final String TAG = KanjiDB.class.getSimpleName();

    private static final String TABLE_DICT_KANJI = "kdict_kanji";
    private static final String TABLE_DICT_MEANINGS = "kdict_meanings";
    private static final String COL_CODEPOINT = "codepoint";
    private static final String COL_KANJI_GRADE = "grade";
    private static final String COL_KANJI_FREQUENCY = "frequency";
    private static final String COL_KANJI_JLPT = "jlpt";
    private static final String COL_KANJI_STROKE_COUNT = "stroke_count";
    private static final String COL_KANJI_READING_ON = "reading_on";
    private static final String COL_KANJI_READING_KUN = "reading_kun";
    private static final String ORDER_BY_CODEPOINT = COL_CODEPOINT + " asc";

    private static final String TABLE_KVG_POS = "kvg_positions";
    private static final String TABLE_KVG_RAD = "kvg_radicals";
    private static final String TABLE_KVG_GROUP = "kvg_group";
    private static final String COL_KVG_GROUPS_ELEMENT = "element";
    private static final String COL_KVG_GROUPS_ORIGINAL = "original";
    private static final String ORDER_BY_ID = "id asc";

    private static final String TABLE_KVG_PATH = "kvg_path";
    private static final String ORDER_BY_PARENT = "parent ASC";

    /**
     * Queried only by getKanjiSVGIterator, which projects just the codepoint column from this
     * view.
     */
    private static final String VIEW_KVG_SCHOOL = "kvg_school";

    private static final String[] COLS_KANJI_WITH_READING = {COL_CODEPOINT, COL_KANJI_GRADE,
            COL_KANJI_FREQUENCY, COL_KANJI_JLPT, COL_KANJI_STROKE_COUNT,
            COL_KANJI_READING_ON, COL_KANJI_READING_KUN};
    private static final String[] COLS_KANJI_NO_READING = {COL_CODEPOINT, COL_KANJI_GRADE,
        COL_KANJI_FREQUENCY, COL_KANJI_JLPT, COL_KANJI_STROKE_COUNT};
    private static final String[] COLS_KANJIVG_CODEPOINT = {COL_CODEPOINT};
    private static final String[] COLS_KVG_RADPOS = {"value"};
    private static final String[] COLS_DICT_LANG_MEANINGS = {"meanings"};
    private static final String[] COLS_KVG_GROUPS = {"id", "parent", COL_KVG_GROUPS_ELEMENT,
            "position", "radical", COL_KVG_GROUPS_ORIGINAL};
    private static final String[] COLS_KVG_GROUPS_RADS = {COL_KVG_GROUPS_ELEMENT, COL_KVG_GROUPS_ORIGINAL};
    private static final String[] COLS_KVG_PATH = {"parent", "type", "draw"};

    /**
     * Shared by every static method. It starts null, so isReady() is false before initDB runs, and
     * each query method checks it before using mainDB.
     */
    private static CommonDB.DatabaseState state;
    private static InfosDB mainDB = null;
    /**
     * initDB only appends to this list and cleanDB empties it, so cleanDB must run before a second
     * initDB or every language database would be listed twice.
     */
    private static final ArrayList<InfosDB> langsDB = new ArrayList<>();
    /**
     * Lookup tables indexed by the integers stored in kvg_group rows. Index i is the i-th row of
     * the source table ordered by id, and the array stays null if that table is empty.
     */
    private static String[] radicals = null;
    private static String[] positions = null;

    public  static final String WHERE_CODEPOINT = COL_CODEPOINT+"=?";
    /**
     * Used by getKanjiRadicals, so only groups that carry a radical contribute codepoints there.
     */
    public  static final String WHERE_CP_IS_AND_RAD_NOT_NULL = COL_CODEPOINT+"=? AND radical IS NOT NULL";

    /**
     * Starts pessimistic: state becomes good only when a Japanese kanji database and at least one
     * other-language kanji database both exist, and databases of other types are ignored.
     * initRadicalPositions can still set it back to bad if its queries fail.
     */
    static void initDB() {
        state = CommonDB.DatabaseState.bad;
        boolean haveMain = false, haveLang = false;
        InfosDB dbInfos;

        ArrayList<InfosDB> listDBs = CommonDB.listDBInfos;
        int size = listDBs.size();

        for(int i = 0; i < size; i++) {
            dbInfos = listDBs.get(i);
            if(dbInfos.type == DatabaseType.kanji) {
                if(Language.JAPANESE.equals(dbInfos.language)) {
                    haveMain = true;
                    mainDB = dbInfos;
                } else {
                    haveLang = true;
                    langsDB.add(dbInfos);
                }
            }
        }

        if(haveMain && haveLang) {
            state = CommonDB.DatabaseState.good;
            initRadicalPositions();
        }
    }

    /**
     * Copies the value column of both lookup tables into arrays in id order, so a stored index of
     * 2 maps to the third row's string. An SQLException is logged and marks the whole kanji
     * database bad, because getKanjiVG cannot resolve positions or radicals without these arrays.
     */
    private static void initRadicalPositions() {
        Cursor cursor = null;
        SQLiteDatabase db;

        try {
            db = mainDB.db;

            cursor = db.query(TABLE_KVG_POS, COLS_KVG_RADPOS, null, null, null, null, ORDER_BY_ID);
            if(cursor.moveToFirst()) {
                int colIdxVal = cursor.getColumnIndex(COLS_KVG_RADPOS[0]);
                int count = cursor.getCount();
                positions = new String[count];

                for(int i = 0; i < count; i++) {
                    positions[i] = cursor.getString(colIdxVal);
                    cursor.moveToNext();
                }
            }
            // Closed here because the same variable is reused for the radicals query. The finally
            // block only closes whichever cursor is open last.
            cursor.close();

            cursor = db.query(TABLE_KVG_RAD, COLS_KVG_RADPOS, null, null, null, null, ORDER_BY_ID);
            if(cursor.moveToFirst()) {
                int colIdxVal = cursor.getColumnIndex(COLS_KVG_RADPOS[0]);
                int count = cursor.getCount();
                radicals = new String[count];

                for(int i = 0; i < count; i++) {
                    radicals[i] = cursor.getString(colIdxVal);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException se) {
            Log.e(TAG, "initDB()", se);
            state = CommonDB.DatabaseState.bad;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    protected static void cleanDB() {
        state = CommonDB.DatabaseState.bad;
        radicals = null;
        positions = null;
        mainDB = null;
        langsDB.clear();
    }

    /**
     * Check if the database is ready for use
     * It is loaded and clean
     */
    public static boolean isReady() {
        return CommonDB.DatabaseState.good == state;
    }

    public static CommonDB.DatabaseState getState() {
        return state;
    }

    /**
     * Returns null, not an empty list, when the database is not ready. Otherwise it returns the
     * meaning languages only (the Japanese main database is excluded), sorted by the natural order
     * of Language.
     */
    public static ArrayList<Language> getLangs() {
        ArrayList<Language> languages = null;
        if(CommonDB.DatabaseState.good == state) {
            languages = new ArrayList<>(langsDB.size());
            for(InfosDB infosDB : langsDB) {
                languages.add(infosDB.language);
            }
            Collections.sort(languages);
        }

        return languages;
    }

    /**
     * Load everything in the kanji object we can
     * Don't reload anything we have already loaded
     */
    public static boolean getKanji(Kanji kanji) {
        // ret starts true, so the method also returns true when nothing needed loading or when the
        // database is not ready. It returns false only when the row is missing or cursorToKanji
        // rejects it.
        boolean ret = true, needToLoad;
        Cursor cursor = null;
        SQLiteDatabase db;

        // Skips every query once all four load flags are set. If any one is missing, the row is
        // read again and cursorToKanji decides part by part what still needs loading.
        needToLoad = ! (kanji.kanjiDBLoadDictRef && kanji.kanjiDBLoadKanji &&
                kanji.kanjiDBLoadMeaning && kanji.kanjiDBLoadSVG);

        if (needToLoad && CommonDB.DatabaseState.good == state) {
            try {
                db = mainDB.db;
                final String[] selectionArgs = {Integer.toString(kanji.codepoint)};

                cursor = db.query(TABLE_DICT_KANJI, COLS_KANJI_WITH_READING, WHERE_CODEPOINT, selectionArgs, null, null, null);

                if (cursor.moveToFirst()) {
                    final ArrayList<InfosDB> listLangDB = getSortedListLangDB();

                    // Asks for meanings, SVG and readings all at once. An SQLException is not
                    // caught here; the finally block only makes sure the cursor is closed.
                    if ((cursorToKanji(cursor, kanji, listLangDB, true, true, true)) == null) {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return ret;
    }

    /**
     * Collects the radical codepoints of every given kanji into one ascending, duplicate-free set,
     * and returns an empty set when the database is not ready. Kanji whose radicals were already
     * loaded, either by this method or by getKanjiVG, are served from kanji.radicals without a
     * query.
     */
    public static TreeSet<Integer> getKanjiRadicals(int[] codepoints) {
        TreeSet<Integer> setRadicals = new TreeSet<>();

        if(CommonDB.DatabaseState.good == state) {
            Cursor cursor = null;
            SQLiteDatabase db;
            String[] selectionArgs = new String[1];

            try {
                db = mainDB.db;

                for (int cp : codepoints) {
                    final Kanji kanji = Kanji.getKanji(cp);
                    if (kanji.kanjiDBLoadRadicals) {
                        setRadicals.addAll(kanji.radicals);
                    } else {
                        selectionArgs[0] = Integer.toString(kanji.codepoint);
                        final TreeSet<Integer> radCodePoints;
                        cursor = db.query(TABLE_KVG_GROUP, COLS_KVG_GROUPS_RADS,
                                WHERE_CP_IS_AND_RAD_NOT_NULL, selectionArgs, null, null, null);
                        // A TreeSet both removes duplicates and sorts. For example, a row whose
                        // element and original are the same codepoint adds it once, and
                        // kanji.radicals ends up in ascending order.
                        radCodePoints = new TreeSet<>();

                        if (cursor.moveToFirst()) {
                            final Integer colElemIdx = cursor.getColumnIndex(COL_KVG_GROUPS_ELEMENT);
                            final Integer colOrigIdx = cursor.getColumnIndex(COL_KVG_GROUPS_ORIGINAL);

                            do {
                                final Integer cpElem = cursor.isNull(colElemIdx) ? null : cursor.getInt(colElemIdx);
                                final Integer cpOrig = cursor.isNull(colOrigIdx) ? null : cursor.getInt(colOrigIdx);

                                if (cpElem != null && !radCodePoints.contains(cpElem)) {
                                    radCodePoints.add(cpElem);
                                }
                                if (cpOrig != null && !radCodePoints.contains(cpOrig)) {
                                    radCodePoints.add(cpOrig);
                                }
                            } while (cursor.moveToNext());
                        }
                        // Cached even when no rows matched, so a kanji without radicals is stored
                        // as an empty list and is not queried again.
                        kanji.radicals = new ArrayList<>(radCodePoints);
                        kanji.kanjiDBLoadRadicals = true;
                        setRadicals.addAll(radCodePoints);
                        cursor.close();
                        // Cleared after closing so the finally block does not close this cursor a
                        // second time. The next kanji's query then reassigns it.
                        cursor = null;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return setRadicals;
    }

    /**
     * Returns null when the database is not ready. Otherwise the iterator takes ownership of the
     * cursor, and the caller must call close() on it. Rows come back in ascending codepoint order,
     * and selection and selectionArgs are passed straight to the query.
     */
    public static KanjiDBIterator getKanjiIterator(String selection, String[] selectionArgs,
                                                   boolean loadMeaning, boolean loadSvg, boolean loadReading) {
        KanjiDBIterator iterator;

        if(CommonDB.DatabaseState.good != state) {
            iterator = null;
        } else {
            SQLiteDatabase db = mainDB.db;
            Cursor cursor;

            if(loadReading) {
                cursor = db.query(TABLE_DICT_KANJI, COLS_KANJI_WITH_READING, selection, selectionArgs, null, null, ORDER_BY_CODEPOINT);
            }else {
                // Without the reading columns, cursorToKanji gets index -1 for them and leaves
                // kanjiDBLoadKanji false, so a later call that does load readings reads this row
                // again.
                cursor = db.query(TABLE_DICT_KANJI, COLS_KANJI_NO_READING, selection, selectionArgs, null, null, ORDER_BY_CODEPOINT);
            }
            iterator = new KanjiDBIterator(cursor, loadMeaning, loadSvg, loadReading);
        }
        return iterator;
    }

    /**
     * Returns null when the database is not ready. The returned iterator owns its cursor and must
     * be closed by the caller.
     */
    public static KanjiSVGIterator getKanjiSVGIterator(String selection, String[] selectionArgs) {
        KanjiSVGIterator ite = null;
        if(CommonDB.DatabaseState.good == state) {
            Cursor cursor;
            SQLiteDatabase db = mainDB.db;

            cursor = db.query(VIEW_KVG_SCHOOL, COLS_KANJIVG_CODEPOINT, selection, selectionArgs, null, null, ORDER_BY_CODEPOINT);
            ite = new KanjiSVGIterator(cursor);
        }

        return ite;
    }

    /**
     * Return list of InfosDB object with langs sorted according users prefs
     */
    private static ArrayList<InfosDB> getSortedListLangDB() {
        // Orders the language databases by the user's priority list. Languages with no database
        // and databases whose language is not in the list are both dropped. For example,
        // priorities [fr, en] with databases [en, de] give [en].
        ArrayList<InfosDB> listLangDB = new ArrayList<>();

        final ArrayList<Language> languages =  Preferences.getLangsPriorities(DatabaseType.kanji);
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
     * Tries the languages in priority order and keeps only the first one that has any rows. The
     * flag is set even if no language matched, so a kanji without meanings is not queried again.
     */
    private static void getMeanings(Kanji kanji, ArrayList<InfosDB> listLangDB) {
        if(! kanji.kanjiDBLoadMeaning) {
            Cursor cursor;
            int idxColMeaning;
            int numLangs = listLangDB.size();
            InfosDB dbInfos;
            final String[] selectionArgs = {
                    Integer.toString(kanji.codepoint)};
            String meanings;
            // Created lazily with capacity 1, because at most one language is stored per call.
            if(kanji.meanings == null) {
                kanji.meanings = new HashMap<>(1);
            }
            final HashMap<Language, String> map = kanji.meanings;

            for(int i = 0; i < numLangs; i++) {
                dbInfos = listLangDB.get(i);

                cursor = dbInfos.db.query(TABLE_DICT_MEANINGS, COLS_DICT_LANG_MEANINGS,
                        WHERE_CODEPOINT, selectionArgs,
                        null, null, null);

                if (cursor.moveToFirst()) {
                    idxColMeaning = cursor.getColumnIndex(COLS_DICT_LANG_MEANINGS[0]);

                    do {
                        meanings = cursor.getString(idxColMeaning);
                        // If several rows exist for one language, each put overwrites the last, so
                        // only the final row's text is kept.
                        map.put(dbInfos.language, meanings);
                    } while (cursor.moveToNext());

                    // Stop at the first language that has meanings
                    i = numLangs;
                }
                cursor.close();
            }

            kanji.kanjiDBLoadMeaning = true;
        }
    }

    /**
     * Builds the stroke tree for one kanji. Group rows become Kanji.Group nodes linked to their
     * parents, and path rows are then attached as leaves. The group ids are used directly as array
     * indices, so they must run from 0 to count-1, and a parent's row must come before its
     * child's, which the ascending id order gives when parents have smaller ids.
     */
    private static void getKanjiVG(Kanji kanji) {
        if(!kanji.kanjiDBLoadSVG) {
            Cursor cursor;
            final SQLiteDatabase db = mainDB.db;
            Kanji.Group[] groups = null;

            final String[] selectionArgs = {Integer.toString(kanji.codepoint)};

            cursor = db.query(TABLE_KVG_GROUP, COLS_KVG_GROUPS, WHERE_CODEPOINT,
                    selectionArgs, null, null, ORDER_BY_ID);

            if(cursor.moveToFirst()) {
                final int idxColId = cursor.getColumnIndex(COLS_KVG_GROUPS[0]);
                final int idxColParent = cursor.getColumnIndex(COLS_KVG_GROUPS[1]);
                final int idxColElement = cursor.getColumnIndex(COL_KVG_GROUPS_ELEMENT);
                final int idxColPosition = cursor.getColumnIndex(COLS_KVG_GROUPS[3]);
                final int idxColRadical = cursor.getColumnIndex(COLS_KVG_GROUPS[4]);
                final int idxColOriginal = cursor.getColumnIndex(COL_KVG_GROUPS_ORIGINAL);

                int id, parent;

                // Sized by the row count because the ids index this array; groups[0] later becomes
                // the root.
                groups = new Kanji.Group[cursor.getCount()];
                final TreeSet<Integer> radCodePoints = new TreeSet<>();

                do {
                    id = cursor.getInt(idxColId);
                    parent = cursor.getInt(idxColParent);

                    final Kanji.Group group = new Kanji.Group(id);
                    group.element = cursor.isNull(idxColElement) ? null : cursor.getInt(idxColElement);
                    // Stored as integers that index the lookup arrays filled by
                    // initRadicalPositions. A null column leaves the field null instead of
                    // indexing the array.
                    group.position = cursor.isNull(idxColPosition) ? null
                            : positions[cursor.getInt(idxColPosition)];
                    group.radical = cursor.isNull(idxColRadical) ? null
                            : radicals[cursor.getInt(idxColRadical)];
                    group.original = cursor.isNull(idxColOriginal) ? null : cursor.getInt(idxColOriginal);

                    // Here the element and original of every group are collected, not only those
                    // of groups with a radical, and the result replaces kanji.radicals.
                    if(group.element != null) radCodePoints.add(group.element);
                    if(group.original != null) radCodePoints.add(group.original);

                    // A parent of -1 marks a top-level group. Any other parent must already be in
                    // the array, because it is looked up before this group is stored.
                    if(-1 != parent) {
                        if(groups[parent].elements == null) {
                            groups[parent].elements = new ArrayList<>(1);
                        }
                        groups[parent].elements.add(group);
                    }
                    groups[id] = group;
                } while (cursor.moveToNext());

                kanji.group = groups[0];
                kanji.radicals = new ArrayList<>(radCodePoints.size());
                kanji.radicals.addAll(radCodePoints);
            }
            cursor.close();

            cursor = db.query(TABLE_KVG_PATH, COLS_KVG_PATH,
                    WHERE_CODEPOINT, selectionArgs, null, null, ORDER_BY_PARENT);
            if(cursor.moveToFirst()) {
                final int idxColParent = cursor.getColumnIndex(COLS_KVG_PATH[0]);
                final int idxColType = cursor.getColumnIndex(COLS_KVG_PATH[1]);
                final int idxColDraw = cursor.getColumnIndex(COLS_KVG_PATH[2]);
                // Path ids start at 1, because id 0 belongs to the root group, and they count up
                // across all paths of this kanji in ascending parent order.
                int id = 1, parent;

                // A kanji with paths but no group rows gets a synthetic root with id 0. In that
                // case numGroups is 1, so only paths with parent 0 are attached.
                if(kanji.group == null) {
                    kanji.group = new Kanji.Group(0);
                }

                if(groups == null) {
                    groups = new Kanji.Group[]{kanji.group};
                }

                String type;
                String draw;
                int numGroups = groups.length;

                do {
                    parent = cursor.getInt(idxColParent);
                    type = cursor.getString(idxColType);
                    draw = cursor.getString(idxColDraw);

                    // A path whose parent is beyond the loaded groups is logged and skipped rather
                    // than attached. For example, with 3 groups, a parent of 3 is dropped.
                    if(parent < numGroups) {
                        final Kanji.Path path = new Kanji.Path(id++,type,draw);
                        if(groups[parent].elements == null) {
                            groups[parent].elements = new ArrayList<>(1);
                        }
                        groups[parent].elements.add(path);
                    } else {
                        Log.e(TAG, "Error in parenting path for kanji "+kanji.codepoint+", no parent group id "+parent);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Both flags are set even when neither query returned rows, so the queries are not
            // repeated for this kanji.
            kanji.kanjiDBLoadSVG = true;
            kanji.kanjiDBLoadRadicals = true;
        }
    }

    /**
     * Replace info in kanji by info in cursor
     * @param kanji
     * @param listLangDB list of InfosDB objects sorted by language prefs
     */
    private static Kanji cursorToKanji(Cursor cursor, Kanji kanji,
                                       ArrayList<InfosDB> listLangDB,
                                       boolean loadMeaning, boolean loadSVG, boolean loadReading) {
        // Returns null when the cursor is not on a row or its codepoint differs from the given
        // kanji. With a null kanji, the instance is taken from Kanji.getKanji for the row's
        // codepoint. The dictionary columns are read only until kanjiDBLoadKanji is set. Meanings
        // and SVG are then loaded on request, and kanjiDBLoadDictRef is always set on success.
        int codepoint;
        int idxColCodepoint, idxColGrade, idxColFrequency, idxColJLPT, idxColStrokeCount;
        int idxColReadingOn, idxColReadingKun;

        // Cursor must point to a valid row
        if(cursor.isClosed() || cursor.isAfterLast() || cursor.isBeforeFirst()) {
            return null;
        }

        if(kanji == null || ! kanji.kanjiDBLoadKanji) {
            idxColCodepoint = cursor.getColumnIndex(COL_CODEPOINT);
            idxColGrade = cursor.getColumnIndex(COL_KANJI_GRADE);
            idxColFrequency = cursor.getColumnIndex(COL_KANJI_FREQUENCY);
            idxColJLPT = cursor.getColumnIndex(COL_KANJI_JLPT);
            idxColStrokeCount = cursor.getColumnIndex(COL_KANJI_STROKE_COUNT);
            idxColReadingOn = cursor.getColumnIndex(COL_KANJI_READING_ON);
            idxColReadingKun = cursor.getColumnIndex(COL_KANJI_READING_KUN);

            codepoint = cursor.getInt(idxColCodepoint);

            if (kanji == null) {
                kanji = Kanji.getKanji(codepoint);
            } else if (codepoint != kanji.codepoint) {
                Log.w(TAG, "Codepoint mismatch cursor: " + codepoint + ", kanji: " + kanji.codepoint);
                return null;
            }

            // Null columns leave the kanji's existing values untouched instead of overwriting them
            // with 0.
            if(! cursor.isNull(idxColGrade)) kanji.grade = cursor.getInt(idxColGrade);
            if(! cursor.isNull(idxColFrequency)) kanji.frequency = cursor.getInt(idxColFrequency);
            if(! cursor.isNull(idxColJLPT)) kanji.jlpt = cursor.getInt(idxColJLPT);
            if(! cursor.isNull(idxColStrokeCount)) kanji.strokeCount = cursor.getInt(idxColStrokeCount);

            if(loadReading && idxColReadingKun != -1 && idxColReadingOn != -1) {
                kanji.readingsOn = cursor.getString(idxColReadingOn);
                kanji.readingsKun = cursor.getString(idxColReadingKun);
                // Set only once readings were read, so a later call with readings reads them.
                kanji.kanjiDBLoadKanji = true;
            }
        }

        // kanji is non-null at this point: either it was passed in, or it was looked up above when
        // the dictionary columns were read.
        if(loadMeaning && !kanji.kanjiDBLoadMeaning) {
            getMeanings(kanji, listLangDB);
        }
        if(loadSVG && !kanji.kanjiDBLoadSVG) {
            getKanjiVG(kanji);
        }
        kanji.kanjiDBLoadDictRef = true;

        return kanji;
    }

    /**
     * Wraps a cursor of dictionary rows and builds a Kanji for each row it moves to, using the
     * load options fixed at construction. current mirrors the cursor row and starts at -1, before
     * the first row. The language priority list is read once here, so a preference change affects
     * only iterators created later.
     */
    public static class KanjiDBIterator implements Iterator<Kanji> {
        private final Cursor cursor;
        private int current;
        private int count;
        private boolean loadMeaning, loadSVG, loadReading;
        private final ArrayList<InfosDB> listLangDB;

        private KanjiDBIterator(Cursor cursor, boolean loadMeaning, boolean loadSVG, boolean loadReading) {
            this.cursor = cursor;
            this.current = -1;
            this.count = cursor.getCount();
            this.loadMeaning = loadMeaning;
            this.loadSVG = loadSVG;
            this.loadReading = loadReading;
            // Computed once so each row does not need to re-read the preferences.
            this.listLangDB = getSortedListLangDB();
        }

        public int getCurrent() {
            return current;
        }

        public int getCount() {
            return count;
        }

        /**
         * Returns null for an empty cursor, and current is left unchanged in that case.
         */
        public Kanji first() {
            Kanji kanji = null;
            if(cursor.moveToFirst()) {
                kanji = cursorToKanji(cursor, null, listLangDB, loadMeaning, loadSVG, loadReading);
                current = 0;
            }

            return kanji;
        }

        @Override
        public Kanji next() {
            Kanji kanji = null;
            // Returns null at the end instead of throwing NoSuchElementException. current is
            // incremented only when the cursor actually moved.
            if(!cursor.isClosed() && cursor.moveToNext()) {
                kanji = cursorToKanji(cursor, null, listLangDB,
                        loadMeaning, loadSVG, loadReading);
                current++;
            }

            return kanji;
        }

        public Kanji previous() {
            Kanji kanji = null;
            if(cursor.moveToPrevious()) {
                kanji = cursorToKanji(cursor, null, listLangDB,
                        loadMeaning, loadSVG, loadReading);
                current--;
            }

            return kanji;
        }

        public Kanji last() {
            Kanji kanji = null;
            if(cursor.moveToLast()) {
                kanji = cursorToKanji(cursor, null, listLangDB,
                        loadMeaning, loadSVG, loadReading);
                current = count - 1;
            }

            return kanji;
        }

        /**
         * Range-checked against the cached count, which close() sets to 0, so every position call
         * returns null after close().
         */
        public Kanji position(int newPosition) {
            Kanji kanji = null;
            if(!cursor.isClosed() && newPosition >= 0 && newPosition < count) {
                if(cursor.moveToPosition(newPosition)) {
                    current = newPosition;
                    kanji = cursorToKanji(cursor, null, listLangDB,
                            loadMeaning, loadSVG, loadReading);
                }
            }

            return kanji;
        }

        /**
         * Reads an arbitrary row and then moves the cursor back to the iterator's current row, so
         * a following next() or previous() continues from where it was. Unlike position, current
         * is not changed.
         */
        public Kanji get(int index) {
            Kanji kanji = null;
            if(cursor.moveToPosition(index)) {
                kanji = cursorToKanji(cursor, null, listLangDB, loadMeaning, loadSVG, loadReading);
                cursor.moveToPosition(current);
            }
            return kanji;
        }

        /**
         * Releases the cursor. The navigation methods that check isClosed then return null, but
         * first, previous, last and get call the cursor without that check.
         */
        public void close() {
            cursor.close();
            current = -1;
            count = 0;
        }

        @Override
        public boolean hasNext() {
            // True while the cursor is open and not on or past its last row, so next() can still
            // move forward.
            return !cursor.isClosed() && ! cursor.isLast() && ! cursor.isAfterLast();
        }

        public boolean hasPrevious() {
            return !cursor.isClosed() && ! cursor.isFirst() && ! cursor.isBeforeFirst();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't remove a Kanji from the database");
        }
    }

    /**
     * Iterates only codepoints from the kvg_school view, reading column 0, the single projected
     * column. Each move returns -1 when it fails instead of throwing, and codepoint keeps the last
     * value returned.
     */
    public static class KanjiSVGIterator implements Iterator<Integer> {
        private final Cursor cursor;
        private int current;
        private final int count;
        private int codepoint;

        private KanjiSVGIterator(Cursor cursor) {
            this.cursor = cursor;
            this.count = cursor.getCount();
            this.codepoint = -1;
            this.current = -1;
        }

        public int getCount() {
            return count;
        }
        public int getCurrent() {
            return current;
        }

        @Override
        public boolean hasNext() {
            return !cursor.isClosed() && ! cursor.isLast() && ! cursor.isAfterLast();
        }

        @Override
        public Integer next() {
            codepoint = -1;
            // current starts at -1, so the first successful next() moves it to 0, in step with the
            // cursor's first row.
            if(!cursor.isAfterLast() && !cursor.isClosed() && cursor.moveToNext()) {
                codepoint = cursor.getInt(0);
                current ++;
            }
            return codepoint;
        }

        public Integer previous() {
            codepoint = -1;
            if(!cursor.isBeforeFirst() && !cursor.isClosed() && cursor.moveToPrevious()) {
                codepoint = cursor.getInt(0);
                current --;
            }
            return codepoint;
        }

        public Integer first() {
            codepoint = -1;
            if(!cursor.isClosed() && cursor.moveToFirst()) {
                codepoint = cursor.getInt(0);
                current = 0;
            }
            return codepoint;
        }

        public Integer last() {
            codepoint = -1;
            if(!cursor.isClosed() && cursor.moveToLast()) {
                codepoint = cursor.getInt(0);
                current = count - 1;
            }
            return codepoint;
        }

        public Integer position(int newPosition) {
            codepoint = -1;
            // Unlike the other moves, this checks the index against count before moving, so
            // out-of-range values return -1 without touching the cursor.
            if(!cursor.isClosed() && newPosition >= 0 && newPosition < count && cursor.moveToPosition(newPosition)) {
                current = newPosition;
                codepoint = cursor.getInt(0);
            }

            return codepoint;
        }

        /**
         * count is final here, unlike in KanjiDBIterator, so getCount still reports the original
         * row count after close().
         */
        public void close() {
            cursor.close();
            current = -1;
            codepoint = -1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't remove a Kanji from the database");
        }
    }
}
