/*
 * Describes one downloadable database, either a dictionary or a kanji database for a language,
 * pairing its local file under the data path with the download details from a list file.
 * getDBInfoFromLine parses each list entry and checks its name pattern and schema version. It then
 * either updates the matching entry already held in CommonDB.listDBInfos or creates and registers
 * a new one. The UI attaches a CheckBox and an Action to each entry, and haveLatest compares the
 * local creation date with the listed one. Entries sort by type, then Japanese first, then by
 * language.
 */
package org.brivaza.narau.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.CheckBox;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.utils.Language;

public class InfosDB implements Comparable<InfosDB> {
	private final static String TAG = InfosDB.class.getSimpleName();
	
	private final static String WARN_LOG_DB_VERSION = "Wrong db version for %1$s %2$s: %3$d expected %4$d";
	
	public final DatabaseType type;
	public final String userNameDBType;
	public final Language language;
	public final String dbName;
	/**
	 * Uncompressed size from the list entry; it stays zero until a list line for this database has
	 * been parsed.
	 */
	public long dbSize;//available size
	public long gzSize;
	public String md5;
	public URL[] url;
	Date creationDate;
	public Date downloadCreationDate;
	public CheckBox checkBox;
	public final File file;
	public Action action;
	/**
	 * Null for entries built from the list file alone; the finalizer closes it if it is still
	 * open.
	 */
	final SQLiteDatabase db;
	
	/**
	 * Used only by getDBInfoFromLine for databases seen in the list file, so no open database is
	 * attached.
	 */
	private InfosDB(DatabaseType type, Language lang) {
		this.type = type;
		this.language = lang;
		if (this.type == DatabaseType.dictonary){
			this.userNameDBType = Common.getString(R.string.dbDictionary).intern();			
		} else {
			this.userNameDBType = Common.getString(R.string.dbKanjiKana).intern();
		}
		// The name is interned so that equals can compare references: two entries of the same type
		// and language hold the same String instance.
		this.dbName = CommonDB.getDBFilename(this.type, lang).intern();
		this.dbSize = 0;
		this.gzSize = 0;
		this.creationDate = null;
		this.downloadCreationDate = null;
		this.checkBox = null;
		this.file = new File(Common.dataPath, this.dbName);	
		this.db = null;	
		action = Action.none;
	}

	InfosDB(DatabaseType type, Language lang, SQLiteDatabase db) {
		this.type = type;
		this.language = lang;
		if (this.type == DatabaseType.dictonary){
			this.userNameDBType = Common.getString(R.string.dbDictionary).intern();			
		} else {
			this.userNameDBType = Common.getString(R.string.dbKanjiKana).intern();
		}
		this.dbName = CommonDB.getDBFilename(this.type, lang).intern();
		this.dbSize = 0;
		this.gzSize = 0;
		this.creationDate = null;
		this.checkBox = null;
		this.file = new File(Common.dataPath, this.dbName);	
		this.db = db;	
		action = Action.none;	
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (this.db!=null && this.db.isOpen()){
			this.db.close();
		}
	}

	void setCreationTime(long date){
		creationDate = new Date(date);
	}

	private void setDownloadCreationTime(long date){
		downloadCreationDate = new Date(date);
	}

	public boolean isSelected(){
		// An entry counts as selected only when its checkbox is attached, checked and enabled, so
		// a disabled but checked box is ignored.
		return (this.checkBox!=null && this.checkBox.isChecked() && this.checkBox.isEnabled());
	}

	public boolean haveLatest(){
		// True when the local copy is at least as new as the listed one; false while no local
		// creation date has been set.
		return (this.creationDate!=null && !this.creationDate.before(this.downloadCreationDate));
	}

	public boolean exists(){
		return this.file.isFile();
	}
	
	public boolean isMain(){
		return Language.JAPANESE.equals(this.language);
	}

	@Override
	public String toString(){
		return this.dbName;
	}

	@Override
	public int compareTo(InfosDB o) {
		// Type decides first; within one type, Japanese sorts before any other language and the
		// rest follow Language's natural order.
		int compare = this.type.getValue() - o.type.getValue();
		if (compare == 0 && !this.language.equals(o.language)) {
			if (this.language.equals(Language.JAPANESE)) {
				compare = -1;
			} else if (o.language.equals(Language.JAPANESE)) {
				compare = 1;
			} else {
				compare = this.language.compareTo(o.language);
			}
		}
		return compare;
	}
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof InfosDB) {
			InfosDB other = (InfosDB) o;
			// Reference comparison matches equal names because both constructors intern dbName.
			equals = (this.dbName == other.dbName);
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return this.dbName.hashCode();
	}
	
	/**
	 * Get a DBInfos from a line with format:
	 * DB_NAME DB_EPOCH DB_UNCOMPRESSED_SIZE DB_GZ_SIZE DB_MD5 URL
	 * @param line one entry in the db list file
	 * @return a DBInfos from the line or null if the line is not valid
	 */
	public static InfosDB getDBInfoFromLine(String line){
		InfosDB res = null;
		// Splitting on runs of spaces tolerates several spaces between fields; six fields are the
		// minimum, one URL included.
		String elements[] = line.split(" +");
		if (elements.length < 6){//DBName epoch size gzSize md5 url
			Log.e(TAG, "Not enough items on the line: "+line);
		} else {
			int index = 0;
			String dbName = elements[index++].trim();
			long dbEpoch, dbSize, gzSize;
			String md5;
			ArrayList<URL> listDownloadURL = new ArrayList<URL>();
			DatabaseType type = DatabaseType.dictonary;
			// The name must match the dictionary pattern or else the kanji pattern; group 1 gives
			// the ISO3 language code and group 2 the schema version.
			Matcher m = CommonDB.PATTERN_DICT.matcher(dbName);
			if (!m.matches()) {
				m = CommonDB.PATTERN_KANJI.matcher(dbName);
				if (!m.matches()){
					Log.e(TAG, dbName+": do not match any db name pattern");
					return res;
				} else {
					type = DatabaseType.kanji;
				}
			}
			String lang = m.group(1);
			int version = Integer.parseInt(m.group(2));
			// An entry built for another schema version is logged as a warning and yields null.
			if (type == DatabaseType.dictonary && DictionaryDB.VALUE_DB_VERSION !=version){
				Log.w(TAG, String.format(WARN_LOG_DB_VERSION, type.name(), lang, version, DictionaryDB.VALUE_DB_VERSION));
				return res;
			} else if (type == DatabaseType.kanji && KanjiDB.VALUE_DB_VERSION !=version){
				Log.w(TAG, String.format(WARN_LOG_DB_VERSION, type.name(), lang, version, KanjiDB.VALUE_DB_VERSION));
				return res;
			}
			dbEpoch = Long.parseLong(elements[index++]);
			dbSize = Long.parseLong(elements[index++]);
			gzSize = Long.parseLong(elements[index++]);
			// The checksum is lowercased with a fixed locale, so the result does not depend on the
			// device language.
			md5 = elements[index++].toLowerCase(Locale.US);
			
			// Every field after the checksum is a URL candidate; with eight fields, indices 5 to 7
			// are tried and malformed ones are only logged.
			for (; index < elements.length; index++) {
				URL url;
				try {
					url = new URL(elements[index]);
					listDownloadURL.add(url);
				} catch (MalformedURLException mue) {
					Log.w(TAG, "Bad URL "+elements[index], mue);
				}
			}
			
			if (listDownloadURL.isEmpty()) {
				Log.w(TAG, "No valid url found in "+line);
				return res;
			}

			Language language = Language.MAP_ISO3.get(lang);
	
			//look after an existing infosDB
			res = CommonDB.getDBInfos(type, language);			
			if (res == null) {
				res = new InfosDB(type, language);
				CommonDB.listDBInfos.add(res);
			} 
			res.setDownloadCreationTime(dbEpoch);
			res.dbSize = dbSize;
			res.gzSize = gzSize;
			res.md5 = md5;
			res.url = listDownloadURL.toArray(new URL[]{});
		}
		return res;
	}
	
	/**
	 * Enum used in the action to perform on this file
	 */
	public enum Action {
		/**
		 * Do nothing
		 */
		none,
		/**
		 * Download the db file from url
		 * @see InfosDB#url InfosDB.url
		 */
		download,
		/**
		 * Delete the db file
		 */
		delete;
	}

}
