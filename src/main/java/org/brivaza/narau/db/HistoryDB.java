/*
 * Keeps a dictionary app's search history in a SQLite file under the cache path. It stores offline
 * searches with the dictionary entry ids they matched, online searches with their HTML, and
 * persistent HTTP cookies for each online service. One lazily created instance owns the open
 * database. Its constructor opens or creates the file, resets the offline results when the stored
 * dictionary version or creation time differs, trims both histories to the preference limit and
 * removes expired cookies. When that limit is zero or the Japanese dictionary info is absent, an
 * in-memory database with the same tables is used instead. Writers run in transactions and log
 * SQLite errors rather than throw them.
 */
package org.brivaza.narau.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.models.history.OfflineResult;
import org.brivaza.narau.models.history.OnlineResult;
import org.brivaza.narau.models.history.SearchResult;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

public class HistoryDB extends CommonDB {

	/**
	 * The readers fetch columns by position in the order of these arrays, so inserting or
	 * reordering a name shifts every cursor index used for that table.
	 */
	private static final String[] COLS_OFFLINE_SEARCH = new String[] { "id_pk", "date", "term", "lang", "num_results" };
	private static final String TABLE_OFFLINE_SEARCH = "offline_search";
	/**
	 * A search has no row here when it matched nothing; each matched dictionary entry id adds one
	 * row that links back to the search through id_fk.
	 */
	private static final String[] COLS_OFFLINE_RESULT = new String[] { "id_fk", "id_fk_dict" };
	private static final String TABLE_OFFLINE_RESULTS = "offline_results";
	private static final String[] COLS_ONLINE_SEARCH = new String[] { "id_pk", "date", "term", "num_result", "srclang", "dstlang", "service_name", "html_text" };
	private static final String TABLE_ONLINE_SEARCH = "online_search";
	/**
	 * Index 5 (expiry_date) is NOT NULL, and deleteExpiredCookies compares it with the current
	 * time in milliseconds.
	 */
	private static final String[] COLS_ONLINE_COOKIES = new String[] { "service_name", "domain", "path", "name", "value", "expiry_date", "version", "secure", "comment", "comment_url" };
	private static final String TABLE_ONLINE_COOKIES = "online_cookies";
	
	/**
	 * Resolved against Common.cachePath by createDatabaseIfNeeded.
	 */
	static final String DB_FILENAME = "dictionary_search_history.db";

	/** key of the dictionary version; the offline results are cleared when it changes */
	static final String KEY_DB_DICT_VERSION = "dict_version";
	/**
	 * Written by initDB under KEY_DB_VERSION. It is not the dictionary version, which comes from
	 * DictionaryDB.VALUE_DB_VERSION.
	 */
	static final int VALUE_DB_VERSION = 1;
	/** key of the creation time of the sqlite dictionary database */
	static final String KEY_DB_DICT_CREATION_TIME = "dict_creation_time";
	
	private static final String TAG = HistoryDB.class.getSimpleName();
	
	private static final String SQL_CREATE_TABLE = "CREATE TABLE ";
	/**
	 * Each dbinfo row is a key with a text or integer value; this class writes and reads only the
	 * integer column, index 2.
	 */
	private static final String SQL_QUERY_CREATE_TABLE_DBINFO = SQL_CREATE_TABLE + TABLE_DBINFO + " ("
		+ COLS_DBINFO[0] + " TEXT PRIMARY KEY, "
		+ COLS_DBINFO[1] + " TEXT, "
		+ COLS_DBINFO[2] + " INTEGER)";
	private static final String SQL_QUERY_CREATE_TABLE_OFFLINE_SEARCH = SQL_CREATE_TABLE + TABLE_OFFLINE_SEARCH + " ("
		+ COLS_OFFLINE_SEARCH[0] + " INTEGER PRIMARY KEY, "
		+ COLS_OFFLINE_SEARCH[1] + " INTEGER NOT NULL, "
		+ COLS_OFFLINE_SEARCH[2] + " TEXT, "
		+ COLS_OFFLINE_SEARCH[3] + " TEXT, "
		+ COLS_OFFLINE_SEARCH[4] + " INTEGER NOT NULL)";
	private static final String SQL_QUERY_CREATE_TABLE_OFFLINE_RESULT = SQL_CREATE_TABLE + TABLE_OFFLINE_RESULTS + " ( "
		+ COLS_OFFLINE_RESULT[0] + " INTEGER NOT NULL, "
		+ COLS_OFFLINE_RESULT[1] + " INTEGER NOT NULL)";
	private static final String SQL_QUERY_CREATE_TABLE_ONLINE_SEARCH = SQL_CREATE_TABLE + TABLE_ONLINE_SEARCH + " ("
		+ COLS_ONLINE_SEARCH[0] + " INTEGER PRIMARY KEY, "
		+ COLS_ONLINE_SEARCH[1] + " INTEGER NOT NULL, "
		+ COLS_ONLINE_SEARCH[2] + " TEXT NOT NULL, "
		+ COLS_ONLINE_SEARCH[3] + " INTEGER NOT NULL, "
		+ COLS_ONLINE_SEARCH[4] + " TEXT NOT NULL, "
		+ COLS_ONLINE_SEARCH[5] + " TEXT NOT NULL, "
		+ COLS_ONLINE_SEARCH[6] + " TEXT NOT NULL, "
		+ COLS_ONLINE_SEARCH[7] + " TEXT NOT NULL)";
	private static final String SQL_QUERY_CREATE_TABLE_ONLINE_COOKIES = SQL_CREATE_TABLE + TABLE_ONLINE_COOKIES + " ("
		+ COLS_ONLINE_COOKIES[0] + " TEXT NOT NULL, "
		+ COLS_ONLINE_COOKIES[1] + " TEXT, "
		+ COLS_ONLINE_COOKIES[2] + " TEXT, "
		+ COLS_ONLINE_COOKIES[3] + " TEXT NOT NULL, "
		+ COLS_ONLINE_COOKIES[4] + " TEXT, "
		+ COLS_ONLINE_COOKIES[5] + " INTEGER NOT NULL, "
		+ COLS_ONLINE_COOKIES[6] + " INTEGER, "
		+ COLS_ONLINE_COOKIES[7] + " INTEGER, "
		+ COLS_ONLINE_COOKIES[8] + " TEXT, "
		+ COLS_ONLINE_COOKIES[9] + " TEXT)";
	
	/**
	 * Selection clauses whose single placeholder is bound through selectionArgs, so a term or
	 * service name is never spliced into the SQL text.
	 */
	private static final String QUERY_OFFLINE_SEARCH = COLS_OFFLINE_SEARCH[0] + "=?";
	private static final String QUERY_OFFLINE_RESULT = COLS_OFFLINE_RESULT[0] + "=?";
	private static final String QUERY_ONLINE_SEARCH = COLS_ONLINE_SEARCH[0] + "=?";
	private static final String QUERY_ONLINE_COOKIES = COLS_ONLINE_COOKIES[0] + "=?";
	/**
	 * Matches cookies whose expiry time is at or before the bound value, including equality.
	 */
	private static final String QUERY_ONLINE_COOKIES_EXPIRY = COLS_ONLINE_COOKIES[5] + "<=?";

	/**
	 * Set by getHistoryDB on its first call and cleared by cleanDB, which makes the next call
	 * reopen the file and rerun all the startup checks.
	 */
	private static HistoryDB instance = null;
	/** the opened database */
	private SQLiteDatabase database;

	/**
	 * Private so that instances are made only through getHistoryDB. Opening, checking and trimming
	 * all happen here, so the first getHistoryDB call can block.
	 */
	private HistoryDB() {
		createDatabaseIfNeeded();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Checked because cleanDB may already have closed the connection and set it to null.
		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}
	
	public static HistoryDB getHistoryDB() {
		if (instance == null) {
			instance = new HistoryDB();
		}
		return instance;
	}

	/** close and release the history database */
	protected static void cleanDB() {
		// After this, getHistoryDB builds a fresh instance with a new connection instead of
		// handing out the closed one.
		if (instance != null) {
			instance.database.close();
			instance.database = null;
			instance = null;
		}
	}
	
	/**
	 * Loads every offline search, then runs one query per search to collect its dictionary entry
	 * ids, and returns the list in the natural order of SearchResult. createDatabaseIfNeeded
	 * relies on that order to decide which entries fall past the limit.
	 */
	public ArrayList<SearchResult> getAllOfflineResult() {
		Cursor cursor;
		SQLiteDatabase db = database;
		// query likes "SELECT * FROM table_name"; BEWARE: if you want to distinct, you probably want SELECT DISTINCT.
		cursor = db.query(TABLE_OFFLINE_SEARCH, COLS_OFFLINE_SEARCH, null, null, null, null, null);
		final int numSearchs = cursor.getCount();
		final ArrayList<SearchResult> alSR = new ArrayList<SearchResult>(numSearchs);
		int i, j;
		// read all offline search
		for (i = 0; i < numSearchs; i++) {
			// The guard stops the loop from reading past the end if the cursor holds fewer rows
			// than getCount reported.
			if (cursor.moveToNext()) {
				// Column 0 (id_pk) is skipped; reading starts at the date. An ISO3 code missing
				// from Language.MAP_ISO3 gives a null source language.
				j = 1;
				long date = cursor.getLong(j++);
				String term = cursor.getString(j++);
				Language srcLang = Language.MAP_ISO3.get(cursor.getString(j++));
				int numResults = cursor.getInt(j++);
				OfflineResult offlineResult = new OfflineResult(new Date(date), term, srcLang, numResults);
				alSR.add(offlineResult);
			}
		}
		cursor.close();
		
		// for each entry, read the result
		final String[] selectionArgs = new String[1];
		for (i = 0; i < numSearchs; i++) {
			SearchResult searchResult = alSR.get(i);
			OfflineResult offlineResult = (OfflineResult) searchResult;
			// The id bound here comes from getId() on the rebuilt object, not from the id_pk
			// column, so it finds rows only when that id equals the one addOffileResult stored.
			selectionArgs[0] = Long.toString(searchResult.getId());
			cursor = db.query(TABLE_OFFLINE_RESULTS, COLS_OFFLINE_RESULT, QUERY_OFFLINE_RESULT,
					selectionArgs, null, null, null);
			int numResults = cursor.getCount();
			for (j = 0; j < numResults; j++) {
				if (cursor.moveToNext()) {
					// Column 1 is id_fk_dict, the matched dictionary entry id.
					offlineResult.dictionaryIds.add(cursor.getInt(1));
				}
			}
			cursor.close();
		}
		
		// The list is sorted only after every id list is filled, so the index-based lookup above
		// still matches the query order.
		Collections.sort(alSR);
		return alSR;
	}

	/**
	 * add the SearchResult to the offline result.
	 * @param offlineResult the result of a search
	 */
	public void addOffileResult(OfflineResult offlineResult) {
		SQLiteDatabase db = database;
		db.beginTransaction();
		try {
			ArrayList<Integer> resultIds = offlineResult.dictionaryIds;
			int numResult = resultIds.size();
			
			// don't check if we already have this result, just overwrite it !!!
			deleteOfflineResult(offlineResult);
			
			// offline search
			long id = offlineResult.getId();
			ContentValues search = new ContentValues(COLS_OFFLINE_SEARCH.length);
			search.put(COLS_OFFLINE_SEARCH[0], id);
			search.put(COLS_OFFLINE_SEARCH[1], offlineResult.date.getTime());
			search.put(COLS_OFFLINE_SEARCH[2], offlineResult.searchTerm);
			search.put(COLS_OFFLINE_SEARCH[3], offlineResult.sourceLang.langISO3);
			search.put(COLS_OFFLINE_SEARCH[4], numResult);

			long insertCode = db.insert(TABLE_OFFLINE_SEARCH, null, search);
			// check for error
			if (-1 == insertCode) {
				return;
			}
			
			// offline result
			ContentValues result = new ContentValues(COLS_OFFLINE_RESULT.length);
			// An empty id list writes the search row only, with num_results 0.
			for (int i = 0; i < numResult; i++ ) {
				// One ContentValues is reused for every row, so it is cleared each time before id
				// and entry are put back.
				result.clear();
				result.put(COLS_OFFLINE_RESULT[0], id);
				result.put(COLS_OFFLINE_RESULT[1], resultIds.get(i));
				db.insert(TABLE_OFFLINE_RESULTS, null, result);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException sle) {
			Log.e(TAG, sle.getMessage(), sle);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Removes the search row and its linked result rows. It opens no transaction, so it joins
	 * whichever transaction its caller has open.
	 */
	private void deleteOfflineResult(OfflineResult offlineResult) {
		SQLiteDatabase db = database;
		final String[] selectionArgs = {Long.toString(offlineResult.getId())};
		try {
			db.delete(TABLE_OFFLINE_SEARCH, QUERY_OFFLINE_SEARCH, selectionArgs);
			db.delete(TABLE_OFFLINE_RESULTS, QUERY_OFFLINE_RESULT, selectionArgs);
		} catch (SQLiteException sle) {
			Log.e(TAG, sle.getMessage(), sle);
		}
	}
	
	public void deleteCookies() {
		SQLiteDatabase db = database;
		db.beginTransaction();
		try {
			// A null where clause removes the cookies of every service.
			db.delete(TABLE_ONLINE_COOKIES, null, null);
			db.setTransactionSuccessful();
		} catch (SQLiteException sle) {
			Log.e(TAG, sle.getMessage(), sle);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A null serviceName leaves the query unfiltered and returns the cookies of all services. On a
	 * SQLiteException the store holds whatever was read before the error.
	 */
	public CookieStore getCookies(String serviceName) {
		BasicCookieStore cookieStore = new BasicCookieStore();
		
		SQLiteDatabase db = database;
		String where = null;
		String[] selectionArgs = null;
		if (serviceName != null) {
			where = QUERY_ONLINE_COOKIES;
			selectionArgs = new String[]{serviceName};
		}
		
		try {
			Cursor cursor = db.query(TABLE_ONLINE_COOKIES, COLS_ONLINE_COOKIES, where, selectionArgs, null, null, null, null);
			while (cursor.moveToNext()) {
				String domain = cursor.getString(1);
				String path = cursor.getString(2);
				String name = cursor.getString(3);
				String value = cursor.getString(4);
				// expiry_date holds epoch milliseconds, as written by addCookies.
				Date expiryDate = new Date(cursor.getLong(5));
				int version = 0;
				// A NULL version column gives version 0.
				if (!(cursor.isNull(6))) {
					version = cursor.getInt(6);
				}
				boolean secure = false;
				// Booleans are stored as integers: 0 reads as false, any other value as true, and
				// NULL keeps false.
				if (!(cursor.isNull(7))) {
					if (cursor.getInt(7) == 0) {
						secure = false;
					} else {
						secure = true;
					}
				}
				String comment = cursor.getString(8);
				String commentURL = cursor.getString(9);
				
				BasicClientCookie2 cookie = new BasicClientCookie2(name, value);
				cookie.setDomain(domain);
				cookie.setPath(path);
				cookie.setExpiryDate(expiryDate);
				cookie.setVersion(version);
				cookie.setSecure(secure);
				cookie.setComment(comment);
				cookie.setCommentURL(commentURL);
				
				cookieStore.addCookie(cookie);
			}
			cursor.close();
		} catch (SQLiteException sle) {
			Log.e(TAG, sle.getMessage(), sle);
		}
		
		return cookieStore;
	}

	/**
	 * Appends rows without removing older ones for the same service, so repeated calls can store
	 * the same cookie several times. Session cookies, for which isPersistent is false, are
	 * skipped.
	 */
	public void addCookies(String serviceName, CookieStore cookies) {
		SQLiteDatabase db = database;
		db.beginTransaction();
		try {
			for (Cookie cookie : cookies.getCookies()) {
				if (!(cookie.isPersistent())) {
					continue;
				}
				int i = 0;
				ContentValues values = new ContentValues();
				values.put(COLS_ONLINE_COOKIES[i++], serviceName);
				values.put(COLS_ONLINE_COOKIES[i++], cookie.getDomain());
				values.put(COLS_ONLINE_COOKIES[i++], cookie.getPath());
				values.put(COLS_ONLINE_COOKIES[i++], cookie.getName());
				values.put(COLS_ONLINE_COOKIES[i++], cookie.getValue());
				if (cookie.getExpiryDate() != null) {
					// Without an expiry date the column is left out of the row, and the NOT NULL
					// constraint on expiry_date then makes that insert fail.
					values.put(COLS_ONLINE_COOKIES[i], cookie.getExpiryDate().getTime());
				}
				// Advanced outside the if so that version, secure and the comments still land in
				// their own columns when the expiry is skipped.
				i++;
				values.put(COLS_ONLINE_COOKIES[i++], cookie.getVersion());
				// Stored as 1 or 0 to match what getCookies decodes.
				values.put(COLS_ONLINE_COOKIES[i++], cookie.isSecure() ? 1 : 0);
				values.put(COLS_ONLINE_COOKIES[i++], cookie.getComment());
				values.put(COLS_ONLINE_COOKIES[i++], cookie.getCommentURL());
				db.insert(TABLE_ONLINE_COOKIES, null, values);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException sle) {
			Log.e(TAG, sle.getMessage(), sle);
		} finally {
			db.endTransaction();
		}
	}
	
	public void addOnlineResult(OnlineResult onlineResult) {
		SQLiteDatabase db = database;
		db.beginTransaction();
		try {
			// overwrite any previous result with the same id
			deleteOnlineResults(onlineResult);
			ContentValues values = new ContentValues();
			int i = 0;
			values.put(COLS_ONLINE_SEARCH[i++], onlineResult.getId());
			values.put(COLS_ONLINE_SEARCH[i++], onlineResult.date.getTime());
			values.put(COLS_ONLINE_SEARCH[i++], onlineResult.searchTerm);
			values.put(COLS_ONLINE_SEARCH[i++], onlineResult.numResults);
			values.put(COLS_ONLINE_SEARCH[i++], onlineResult.sourceLang.langISO3);
			values.put(COLS_ONLINE_SEARCH[i++], onlineResult.destLang.langISO3);
			values.put(COLS_ONLINE_SEARCH[i++], onlineResult.service);
			values.put(COLS_ONLINE_SEARCH[i++], onlineResult.html);
			db.insert(TABLE_ONLINE_SEARCH, null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteException sle) {
			Log.e(TAG, sle.getMessage(), sle);
		} finally {
			db.endTransaction();
		}
	}
	
	public ArrayList<SearchResult> getAllOnlineResults() {
		Cursor cursor;
		SQLiteDatabase db = database;
		// query likes "SELECT * FROM table_name"; BEWARE: if you want to distinct, you probably want SELECT DISTINCT.
		cursor = db.query(TABLE_ONLINE_SEARCH, COLS_ONLINE_SEARCH, null, null, null, null, null);
		final ArrayList<SearchResult> list = new ArrayList<SearchResult>(cursor.getCount());
		while (cursor.moveToNext()) {
			// Positions 1 to 7 follow COLS_ONLINE_SEARCH; position 0, the id, is not read back.
			OnlineResult result = new OnlineResult(new Date(cursor.getLong(1)), cursor.getString(2), cursor.getInt(3), Language.MAP_ISO3.get(cursor.getString(4)),
					Language.MAP_ISO3.get(cursor.getString(5)), cursor.getString(6), cursor.getString(7));
			list.add(result);
		}
		cursor.close();
		// Sorted in the same natural order as the offline list, which the trimming in
		// createDatabaseIfNeeded relies on.
		Collections.sort(list);

		return list;
	}

	/**
	 * Matches only the id_pk column, which addOnlineResult fills from getId().
	 */
	private void deleteOnlineResults(OnlineResult onlineResult) {
		final String[] selectionArgs = {Long.toString(onlineResult.getId())};
		database.delete(TABLE_ONLINE_SEARCH, QUERY_ONLINE_SEARCH, selectionArgs);
	}

	private void deleteExpiredCookies() {
		// Example: with the clock at 5000 ms, cookies that expire at 4000 or 5000 are removed and
		// one that expires at 6000 is kept.
		final String[] selectionArgs = {Long.toString(System.currentTimeMillis())};
		database.delete(TABLE_ONLINE_COOKIES, QUERY_ONLINE_COOKIES_EXPIRY, selectionArgs);
	}

	/** open or create the database file; this may block for a long time
	 */
	private void createDatabaseIfNeeded() {
		InfosDB dictMainDB;
		long dictDBCreationTime;
		
		final File dbFile = new File(Common.cachePath, DB_FILENAME);

		// get the max number entry in the database
		int maxSearch = Preferences.getInt(R.string.prefNameHistoryDictionaryMax);
		
		// A limit of zero turns the history off: any file left from before is removed, and the
		// branch below uses an in-memory database.
		if (maxSearch == 0 && dbFile.isFile()) {
			// delete the database
			dbFile.delete();
		}

		// Lookup of the Japanese dictionary database info; its creation time is what the stored
		// history is checked against.
		dictMainDB = CommonDB.getDBInfos(DatabaseType.dictonary, Language.JAPANESE);
		if (dictMainDB == null || maxSearch == 0) {
			// no dictionary, don't store anything
			database = SQLiteDatabase.create(null);
			initDB(0);
		} else {
			dictDBCreationTime = dictMainDB.creationDate.getTime();
			if (!(dbFile.isFile())) {
				// file not exit, create it
				// instead of use SQLiteDatabase.create(), use openDatabase with SQLiteDatabase.CREATE_IF_NECESSARY
				try {
					database= SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
				} catch (SQLiteException sqle) {
					// When the file cannot be created, the history falls back to an in-memory
					// database with the same tables.
					database = SQLiteDatabase.create(null);
				}
				initDB(dictDBCreationTime);
			} else {
				// Opened read-write without the create flag, since the file is known to exist.
				database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				// check the version
				checkDBVersion(dictDBCreationTime);
				
				// clean old data
				final SQLiteDatabase db = database;
				boolean needVacuum = false;
				boolean haveException = false;
				db.beginTransaction();
				try {
					// Both lists are read inside the transaction that trims them, so the deletes
					// work on the same data that was counted.
					ArrayList<SearchResult> alSR = getAllOfflineResult();
					int numOfflineSearch = alSR.size();
					if (numOfflineSearch > maxSearch) {
						needVacuum = true;
						// Example: with maxSearch 50 and 53 offline searches, the entries at
						// sorted positions 50, 51 and 52 are deleted and needVacuum is set.
						for (int i = maxSearch; i < numOfflineSearch; i++) {
							deleteOfflineResult((OfflineResult) alSR.get(i));
						}
					}
					ArrayList<SearchResult> alOS = getAllOnlineResults();
					int numOnlineSearch = alOS.size();
					if (numOnlineSearch > maxSearch) {
						needVacuum = true;
						for (int i = maxSearch; i < numOnlineSearch; i++) {
							deleteOnlineResults((OnlineResult) alOS.get(i));
						}
					}
					deleteExpiredCookies();
					db.setTransactionSuccessful();
				} catch (SQLiteException sle) {
					Log.e(TAG, sle.getMessage(), sle);
					haveException = true;
				} finally {
					db.endTransaction();
				}
				// VACUUM cannot run inside a transaction, so it follows the committed trimming.
				if (needVacuum && !haveException) {
					// Compacts the file after rows were deleted. It is skipped when nothing was
					// trimmed.
					db.execSQL("VACUUM");
				}
				
				if (haveException) {
					// delete DB and try again
					Log.i(TAG, "delete and rebuild " + dbFile.getName());
					// The connection is closed before the file is deleted. The recursive call then
					// finds no file and builds an empty database, which ends the rebuild.
					database.close();
					database = null;
					dbFile.delete();
					createDatabaseIfNeeded();
				}
			}
		}
	}
	
	/**
	 * Builds the five tables and records the schema version, the creation time of this history
	 * database, the dictionary version and the dictionary creation time.
	 */
	private void initDB(long dictDBCreationTime) {
		database.execSQL(SQL_QUERY_CREATE_TABLE_DBINFO);
		database.execSQL(SQL_QUERY_CREATE_TABLE_OFFLINE_SEARCH);
		database.execSQL(SQL_QUERY_CREATE_TABLE_OFFLINE_RESULT);
		database.execSQL(SQL_QUERY_CREATE_TABLE_ONLINE_SEARCH);
		database.execSQL(SQL_QUERY_CREATE_TABLE_ONLINE_COOKIES);
		database.beginTransaction();
		try {
			// The key goes in column 0 and the number in column 2; the text value column is left
			// NULL.
			ContentValues dbInfos = new ContentValues(2);
			dbInfos.put(COLS_DBINFO[0], KEY_DB_VERSION);
			dbInfos.put(COLS_DBINFO[2], VALUE_DB_VERSION);
			database.insert(TABLE_DBINFO, null, dbInfos);
			dbInfos.clear();
			dbInfos.put(COLS_DBINFO[0], KEY_DB_CREATION_TIME);
			dbInfos.put(COLS_DBINFO[2], Calendar.getInstance().getTimeInMillis());
			database.insert(TABLE_DBINFO, null, dbInfos);
			// store the dictionary database infos
			dbInfos.clear();
			dbInfos.put(COLS_DBINFO[0], KEY_DB_DICT_VERSION);
			dbInfos.put(COLS_DBINFO[2], DictionaryDB.VALUE_DB_VERSION);
			database.insert(TABLE_DBINFO, null, dbInfos);
			dbInfos.clear();
			dbInfos.put(COLS_DBINFO[0], KEY_DB_DICT_CREATION_TIME);
			dbInfos.put(COLS_DBINFO[2], dictDBCreationTime);
			database.insert(TABLE_DBINFO, null, dbInfos);
			dbInfos.clear();
			database.setTransactionSuccessful();
		} catch (SQLiteException sle) {
			Log.e(TAG, sle.getMessage(), sle);
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Reads the stored dictionary version and creation time, then compares them with the current
	 * dictionary version and with the creation time passed in.
	 */
	private void checkDBVersion(long dictDBCreationTime) {
		String str;
		int dbDictVersion = 0;
		long dbDictCreationTime = 0;

		Cursor cursor = database.query(TABLE_DBINFO, COLS_DBINFO, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			// check the version
			int idxColKey = cursor.getColumnIndex(COLS_DBINFO[0]);
			int idxColValueInt = cursor.getColumnIndex(COLS_DBINFO[2]);
			// Rows with any other key, such as the schema version, are passed over.
			do {
				str = cursor.getString(idxColKey);
				if (KEY_DB_DICT_CREATION_TIME.equals(str)) {
					dbDictCreationTime = cursor.getLong(idxColValueInt);
				} else if (KEY_DB_DICT_VERSION.equals(str)) {
					dbDictVersion = cursor.getInt(idxColValueInt);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// initDB stores the same dictionary version. A missing key leaves 0, which always forces
		// this reset, and a changed dictionary creation time does too.
		if (DictionaryDB.VALUE_DB_VERSION != dbDictVersion || dbDictCreationTime != dictDBCreationTime) {
			database.beginTransaction();
			try {
				// clean the offline results
				database.delete(TABLE_OFFLINE_RESULTS, null, null);
				final String[] selectionArgs = new String[1];
				selectionArgs[0] = KEY_DB_DICT_VERSION;
				// Both dictionary keys are deleted before they are inserted again, so each key has
				// a single row afterwards.
				database.delete(TABLE_DBINFO, COLS_DBINFO[0] + "=?", selectionArgs);
				selectionArgs[0] = KEY_DB_DICT_CREATION_TIME;
				database.delete(TABLE_DBINFO, COLS_DBINFO[0] + "=?", selectionArgs);
				// reinit the dbinfos
				ContentValues dbInfos = new ContentValues(2);
				dbInfos.put(COLS_DBINFO[0], KEY_DB_DICT_VERSION);
				dbInfos.put(COLS_DBINFO[2], DictionaryDB.VALUE_DB_VERSION);
				database.insert(TABLE_DBINFO, null, dbInfos);
				dbInfos.clear();
				dbInfos.put(COLS_DBINFO[0], KEY_DB_DICT_CREATION_TIME);
				dbInfos.put(COLS_DBINFO[2], dictDBCreationTime);
				database.insert(TABLE_DBINFO, null, dbInfos);
				dbInfos.clear();
				database.setTransactionSuccessful();
			} catch (SQLiteException sle) {
				Log.e(TAG, sle.getMessage(), sle);
			} finally {
				database.endTransaction();
			}
		}
	}

}
