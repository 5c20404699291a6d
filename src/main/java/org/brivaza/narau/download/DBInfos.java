/*
 * Describes the two downloadable databases, each built with a base file name, a compressed name
 * (the base plus ".gz"), a title string resource and an expected version. Download details are
 * filled into the public fields elsewhere. setCreationDate compares a creation time with the one
 * stored in shared preferences under "db.creation." plus the compressed name. saveToPref writes
 * the current creation time there, so setCreationDate must run first or creationDate is still
 * null.
 */
package org.brivaza.narau.download;

import android.widget.CheckBox;

import java.net.URL;
import java.util.Date;

import org.brivaza.narau.R;
import org.brivaza.narau.preferences.Preferences;

public class DBInfos {
	private final static String GZ_EXT = ".gz";
	private final static String PREF_DB_CD="db.creation.";
	public final String name;
	public final String dbName;
	public final int strDBNameId;
	public final int expectedDBVersion;
	
	public boolean infosLoaded;
	public URL[] url;
	public long gzSize;
	public long dbSize;
	public String md5;
	public int dbVersion;
	public boolean selected;
	private boolean _haveLatest;
	private Date creationDate;
	public CheckBox checkBox;
	
	private DBInfos(String name, int strDBNameId, int expectedDBVersion) {
		this.dbName=name;
		this.name=name+GZ_EXT;
		this.strDBNameId=strDBNameId;
		this.expectedDBVersion=expectedDBVersion;
		infosLoaded=false;
		dbSize=0;
		gzSize=0;
		creationDate=null;
		selected = true;
		_haveLatest=false;
		checkBox=null;
	}
	
	public void setCreationDate(Long cd) {
		creationDate=new Date(cd);
		long d= Preferences.getSP().getLong(PREF_DB_CD+name, 0);
		// A key that was never saved reads as 0, so any positive date marks the entry selected;
		// stored 100 with cd 200 selects it, while stored 200 with cd 200 does not.
		if ( d<cd) {
			selected=true;
			_haveLatest=false;
		} else {
			selected = false;
			_haveLatest=true;
		}
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	
	public boolean haveLatest() {
		return _haveLatest;
	}
	
	public void saveToPref() {
		Preferences.getSP().edit().putLong(PREF_DB_CD+name,creationDate.getTime()).apply();
	}
	
	public static final DBInfos arrayDBInfos[];
	static {
		arrayDBInfos= new DBInfos[2];
		DBInfos dict= new DBInfos("JMdict.db",R.string.dbDictionary,1);
		arrayDBInfos[0]=dict;
		DBInfos kanji= new DBInfos("kanjis.db",R.string.dbKanjiKana,3);
		arrayDBInfos[1]=kanji;
	}
}
