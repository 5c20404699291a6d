/*
 * Finds and opens the dictionary and kanji database files in the data directory. initDatabases
 * classifies each file by name, and buildDBInfo reads each candidate's db_info table for version,
 * language and creation time. Accepted files go into listDBInfos with their open read-only handle.
 * Legacy, unreadable, mismatched or incomplete files are collected in oldDBFiles. After the scan,
 * DictionaryDB and KanjiDB are initialised. closeDatabases releases every handle, and clean also
 * empties both shared lists so a later scan starts from nothing.
 */
package org.brivaza.narau.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.brivaza.narau.common.Common;
import org.brivaza.narau.utils.Language;

public class CommonDB
{
    static final String TABLE_DBINFO = "db_info";
    static final String KEY_DB_LANG = "lang";
    static final String KEY_DB_VERSION = "version";
    static final String KEY_DB_CREATION_TIME = "creation_time";
    /**
     * Each db_info row is a key; its value sits in value_str or value_int depending on the key.
     */
    static final String[] COLS_DBINFO = { "key", "value_str", "value_int" };

    private static final String TAG = CommonDB.class.getSimpleName();

    public static final String DB_KANJI_NAME_OLD = "kanjis.db";
    public static final String DB_DICT_NAME_OLD = "JMdict.db";

    /**
     * Paired with the regex below: a language code "eng" and version 3 format to "dict_eng-3.db",
     * which the pattern matches.
     */
    public static final String DICT_DB_FILENAME_TEMPLATE = "dict_%1$s-%2$d.db";
    private static final String DICT_DB_FILENAME_REGEX = "^dict_([a-z]{3})-([0-9]+)\\.db$";
    public static final Pattern PATTERN_DICT = Pattern.compile(DICT_DB_FILENAME_REGEX);
    public static final String KANJI_DB_FILENAME_TEMPLATE = "kanjis_%1$s-%2$d.db";
    private static final String KANJI_DB_FILENAME_REGEX = "^kanjis_([a-z]{3})-([0-9]+)\\.db$";
    public static final Pattern PATTERN_KANJI = Pattern.compile(KANJI_DB_FILENAME_REGEX);

    /**
     * Files found but not usable: legacy names, files that are unreadable or have the wrong
     * version, and files lacking version or language info.
     */
    public static final ArrayList<File> oldDBFiles = new ArrayList<File>();
    /**
     * Holds at most one entry per type and language, each owning an open database handle.
     */
    public static final ArrayList<InfosDB> listDBInfos = new ArrayList<InfosDB>(12);

    public static enum DatabaseState
    {
        bad,
        good;
    }

    /**
     * The argument is a bitmask of DatabaseType values, and every requested database must be
     * ready, e.g. 0x03 checks both. A mask with neither bit set, such as 0 or 0x04 alone, returns
     * true.
     */
    public static boolean haveDB(int type)
    {
        boolean bReady = true;

        if ((DatabaseType.dictonary.getValue() & type) != 0)
        {
            bReady = bReady && DictionaryDB.isReady();
        }
        if ((DatabaseType.kanji.getValue() & type) != 0)
        {
            bReady = bReady && KanjiDB.isReady();
        }
        return bReady;
    }

    public static boolean haveDB(DatabaseType type)
    {
        // Every type other than dictonary, history included, reports KanjiDB readiness.
        return (DatabaseType.dictonary == type) ? DictionaryDB.isReady() : KanjiDB.isReady();
    }

    public static void initDatabases()
    {
        final File dataDirectory = Common.dataPath;

        final File[] files = dataDirectory.listFiles();
        // listFiles() returns null when the directory is missing or unreadable
        final int nbFiles = (files != null) ? files.length : 0;

        for (int i = 0; i < nbFiles; i++)
        {
            final File file = files[i];

            final String filename = file.getName();
            // Names matching none of the four checks are ignored.
            if (PATTERN_DICT.matcher(filename).matches())
            {
                buildDBInfo(DatabaseType.dictonary, file);
            }
            else if (PATTERN_KANJI.matcher(filename).matches())
            {
                buildDBInfo(DatabaseType.kanji, file);
            }
            else if (DB_DICT_NAME_OLD.equals(filename))
            {
                oldDBFiles.add(file);
            }
            else if (DB_KANJI_NAME_OLD.equals(filename))
            {
                oldDBFiles.add(file);
            }
        }
        // Both are called only after the loop, once listDBInfos and oldDBFiles have been filled.
        DictionaryDB.initDB();
        KanjiDB.initDB();
    }

    public static void clean()
    {
        // Handles are closed before the lists are cleared, because closeDatabases finds them
        // through listDBInfos.
        closeDatabases();

        oldDBFiles.clear();
        listDBInfos.clear();
    }

    public static void closeDatabases()
    {
        DictionaryDB.cleanDB();
        KanjiDB.cleanDB();
        HistoryDB.cleanDB();

        for (final InfosDB infosDB : listDBInfos)
        {
            if (infosDB.db != null)
            {
                infosDB.db.close();
            }
        }
    }

    private static void buildDBInfo(final DatabaseType type, final File file)
    {
        // -1 and null mean "not found"; either one left unset sends the file to oldDBFiles below.
        int version = -1;
        Language lang = null;
        long creationTime = 0;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        // An unreadable file is never opened, so version stays -1 and it is treated as old.
        if (file.canRead())
        {
            try
            {
                db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY
                                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                cursor = db.query(TABLE_DBINFO, COLS_DBINFO, null, null, null, null, null);
                // An empty db_info table leaves all defaults, so the file is rejected.
                if (cursor.moveToFirst())
                {
                    final int keyColIdx = cursor.getColumnIndex(COLS_DBINFO[0]);
                    final int valStrColIdx = cursor.getColumnIndex(COLS_DBINFO[1]);
                    final int valIntColIdx = cursor.getColumnIndex(COLS_DBINFO[2]);

                    do
                    {
                        final String key = cursor.getString(keyColIdx);
                        if (KEY_DB_VERSION.equals(key))
                        {
                            version = cursor.getInt(valIntColIdx);
                        }
                        else if (KEY_DB_LANG.equals(key))
                        {
                            // An ISO3 code missing from the map yields null and rejects the file.
                            lang = Language.MAP_ISO3.get(cursor.getString(valStrColIdx));
                        }
                        else if (KEY_DB_CREATION_TIME.equals(key))
                        {
                            creationTime = cursor.getLong(valIntColIdx);
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (final SQLiteException se)
            {
                // Values read before the failure are kept, and db may still be open; the checks
                // below decide whether to keep or close it.
                Log.e(TAG, se.getMessage(), se);
            }
            finally
            {
                // Only the cursor is closed here; db stays open because an accepted file's entry
                // keeps the handle.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        // Check version of DB
        if ((-1 != version) && (null != lang))
        {
            // E.g. a file declaring version 2 while the class expects 3 is marked bad and listed
            // as old.
            int expectedDBVersion;
            if (type == DatabaseType.dictonary)
            {
                expectedDBVersion = DictionaryDB.VALUE_DB_VERSION;
            }
            else
            {
                expectedDBVersion = KanjiDB.VALUE_DB_VERSION;
            }
            DatabaseState databaseOk = DatabaseState.bad;

            if (expectedDBVersion == version)
            {
                databaseOk = DatabaseState.good;
            }

            if (databaseOk == DatabaseState.good)
            {
                // When two files share a type and language, the one listed first by listFiles is
                // kept; the later one is not added to oldDBFiles.
                InfosDB dbInfos = getDBInfos(type, lang);
                if (dbInfos == null)
                {
                    // The entry takes the open handle, which closeDatabases later closes.
                    dbInfos = new InfosDB(type, lang, db);
                    listDBInfos.add(dbInfos);
                    dbInfos.setCreationTime(creationTime);
                }
                else
                {
                    // The entry already holds a database of this type and language.
                    db.close();
                }
            }
            else
            {
                oldDBFiles.add(file);
                if (db != null)
                {
                    db.close();
                }
            }
        }
        else
        {
            // Reached when version or language is missing, including after a read failure or an
            // unreadable file.
            oldDBFiles.add(file);
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * Builds the name the scan would accept, e.g. kanji with code "fra" gives "kanjis_fra-<KanjiDB
     * version>.db"; history uses its own fixed name.
     */
    public static String getDBFilename(DatabaseType databaseType, Language language)
    {
        String template = null;
        int version = 0;
        switch (databaseType)
        {
            case dictonary:
            {
                template = DICT_DB_FILENAME_TEMPLATE;
                version = DictionaryDB.VALUE_DB_VERSION;
                break;
            }
            case kanji:
            {
                version = KanjiDB.VALUE_DB_VERSION;
                template = KANJI_DB_FILENAME_TEMPLATE;
                break;
            }
            case history:
                return HistoryDB.DB_FILENAME;
            default:
                break;
        }

        return String.format(template, language.langISO3, version);
    }

    /**
     * Linear search that returns null when nothing matches. infosDB is reset after each miss, so
     * the loop ending without a match yields null; entry languages are never null because only
     * non-null languages are added.
     */
    static InfosDB getDBInfos(final DatabaseType type, final Language language)
    {
        InfosDB infosDB = null;
        final ArrayList<InfosDB> listDB = listDBInfos;
        final int sizeDBList = listDB.size();

        for (int i = 0; i < sizeDBList; i++)
        {
            infosDB = listDB.get(i);
            if ((infosDB.type == type) && infosDB.language.equals(language))
            {
                break;
            }

            infosDB = null;
        }
        return infosDB;
    }
}
