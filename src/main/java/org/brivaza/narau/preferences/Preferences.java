/*
 * Static access to the app's default SharedPreferences. init must run first: it binds the store,
 * removes outdated keys when the stored version number differs from the resource version,
 * registers resource-backed defaults keyed by name resource id, and sets up the text zoom. Getters
 * fall back to those registered defaults, and setters write with apply. Language priority lists
 * are cached per database and stored as separator-joined ISO3 codes. clean drops the store, the
 * defaults and the cache; after that, most getters need init to run again.
 */
package org.brivaza.narau.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.db.DictionaryDB;
import org.brivaza.narau.db.KanjiDB;
import org.brivaza.narau.utils.Language;

public class Preferences {

	private static SharedPreferences sharedPreferences = null;
	private static SparseArray<PrefDefault> defaultValues = null;
	private static boolean firstRun = false;
	
	
	/**
	 * An in-memory copy of the text zoom, which zoomIn and zoomOut update and save together.
	 */
	private static float zoomValue;
	
	public static void init(Context context){
		Preferences.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// migrPref reads sharedPreferences directly, so it must come after the store is bound. It
		// also runs before the defaults are registered.
		Preferences.migrPref();
		
		Preferences.defaultValues = new SparseArray<PrefDefault>(8);
		
		// Each PrefDefault constructor adds itself to defaultValues, so these objects need no
		// variable. defaultValues must exist before they are made.
		new PrefDefault(R.string.prefNameVersion, R.integer.prefValueVersion);
		new PrefDefault(R.string.prefNameTextZoom, R.string.prefValueTextZoom);
		new PrefDefault(R.string.prefNameDictionaryMaxResult, R.integer.prefValueDictionaryMaxResult);
		new PrefDefault(R.string.prefNameDictionaryWordMatch, R.bool.prefValueDictionaryWordMatch);
		new PrefDefault(R.string.prefNameKanjiShowGrid, R.bool.prefValueKanjiShowGrid);
		new PrefDefault(R.string.prefNameKanjiShowStrokesNumber, R.bool.prefValueKanjiShowStrokesNumber);
		new PrefDefault(R.string.prefNameKanjiStrokesWidth, R.string.prefValueKanjiStrokeDefaultWidth);
		new PrefDefault(R.string.prefNameKanjiDrawSpeed, R.string.prefValueKanjiStrokeDefaultDrawSpeed);
		new PrefDefault(R.string.prefNameKanjiToWordsNWTL, R.integer.prefValueKanjiToWordsNWTL);
		new PrefDefault(R.string.prefNameHistoryDictionaryMax, R.integer.prefValueHistoryDictionaryMax);
		
		zoomValue = Preferences.getFloat(R.string.prefNameTextZoom);
		// If the stored and default zoom is NaN or zero, the default text size of a plain TextView
		// (in pixels) is used instead and saved.
		if( Float.isNaN(zoomValue) || 0f == zoomValue ){
			zoomValue = new TextView(context).getTextSize();
			Preferences.setFloat(R.string.prefNameTextZoom, zoomValue);
		}
	}

	/**
	 * After this call, getFloat(int) returns NaN. getString, getInt and getBoolean need
	 * defaultValues, so they require init to run again.
	 */
	public static void clean(){
		Preferences.sharedPreferences = null;
		if( null != Preferences.defaultValues ){
			Preferences.defaultValues.clear();
			Preferences.defaultValues = null;
		}
		langsPriorities.clear();
		firstRun = false;
	}
	
	/**
	 * commit wipes every key before init runs. Because the version key is then absent, migrPref
	 * treats this as a first run and sets firstRun to true.
	 */
	public static void clear(Context context){
		sharedPreferences.edit().clear().commit();
		langsPriorities.clear();
		init(context);
	}
	
	public static boolean isFirstRun(){
		return firstRun;
	}

	/**
	 * If the stored version matches the resource version, nothing happens. If it is absent (-1),
	 * the current version is written and firstRun is set. For any other version, the loop removes
	 * keys starting with "kanjiItem" or "db.creation.", keys with no dot, and
	 * "dictionary.current_lang". All other keys are kept, and then the current version is written.
	 */
	private static void migrPref(){
		String prefName = Common.getResourcesString(R.string.prefNameVersion);
		int prefValue = Common.getResourcesInteger(R.integer.prefValueVersion);

		int prefVersion = sharedPreferences.getInt(prefName, -1);
		if( prefValue != prefVersion ){
			SharedPreferences.Editor edit = sharedPreferences.edit();

			if( -1 == prefVersion ){
				edit.putInt(prefName, prefValue);
				edit.commit();
				Preferences.firstRun = true;
			}else{
				Map<String, ?> mapAll = sharedPreferences.getAll();
				Set<String> keys = mapAll.keySet();

				nextKey:
				for(String key: keys){

					if( key.startsWith("kanjiItem") ){
						edit.remove(key);
						continue nextKey;
					}else if( ! key.contains(".") ){
						edit.remove(key);
						continue nextKey;
					}else if( key.startsWith("db.creation.") ){
						edit.remove(key);
						continue nextKey;
					}else if( "dictionary.current_lang".equals(key) ){
						edit.remove(key);
						continue nextKey;
					}
				}

				// update the version value
				edit.putInt(prefName, prefValue);
				edit.commit();
			}
		}
	}

	public static SharedPreferences getSP(){
		return sharedPreferences;
	}
	
	/**
	 * Pairs a preference name, resolved from its resource once, with the resource id of its
	 * default value.
	 */
	private static class PrefDefault{
		final int prefValueId;
		final String prefName;
		
		PrefDefault(int nameId, int valueId){
			this.prefValueId = valueId;
			this.prefName = Common.getResourcesString(nameId);
			Preferences.defaultValues.put(nameId, this);
		}
	}
	
	/**
	 * A name with no registered default returns null when the key is unset.
	 */
	public static String getString(int prefNameId){
		PrefDefault prefDefault = defaultValues.get(prefNameId);
		String prefName;
		String prefValue;
		if( null == prefDefault ){
			prefName = Common.getResourcesString(prefNameId);
			prefValue = null;
		}else{
			prefName  = prefDefault.prefName;
			prefValue = Common.getResourcesString(prefDefault.prefValueId);
		}
		return sharedPreferences.getString(prefName, prefValue);
	}

	/**
	 * A name with no registered default returns 0 when the key is unset.
	 */
	public static int getInt(int prefNameId){
		PrefDefault prefDefault = defaultValues.get(prefNameId);
		int result;
		if( null != prefDefault ){
			int prefValue = Common.getResourcesInteger(prefDefault.prefValueId);
			result = sharedPreferences.getInt(prefDefault.prefName, prefValue);
		}else{
			String prefName = Common.getResourcesString(prefNameId);
			result = sharedPreferences.getInt(prefName, 0);
		}
		return result;
	}

	public static void setInt(int prefNameId, int value){
		String prefName  = Common.getResourcesString(prefNameId);
		// apply changes the in-memory values at once and writes them to disk in the background.
		sharedPreferences.edit().putInt(prefName, value).apply();
	}
	
	/**
	 * There is no fallback branch, so the name must have a registered default.
	 */
	public static boolean getBoolean(int prefNameId){
		PrefDefault prefDefault = defaultValues.get(prefNameId);		
		boolean prefValue = Common.getResourcesBoolean(prefDefault.prefValueId);
		return sharedPreferences.getBoolean(prefDefault.prefName, prefValue);
	}

	public static float getFloat(int prefNameId){
		float result;
		if( null != defaultValues ){ // defaultValues is null after clean()
			PrefDefault prefDefault = defaultValues.get(prefNameId);
			float prefValue = Common.getResourcesFloat(prefDefault.prefValueId);
			result = sharedPreferences.getFloat(prefDefault.prefName, prefValue);
		}else{
			result = Float.NaN;
		}
		return result;
	}
	
	/**
	 * This version looks a preference up by its key string. If the stored value is missing (or is
	 * NaN), it scans the registered defaults for a matching name. It returns NaN when nothing
	 * matches or when the store is not bound.
	 */
	public static float getFloat(String prefName){
		Float value = Float.NaN;
		
		if( null != sharedPreferences ){
			value = sharedPreferences.getFloat(prefName, Float.NaN);
			
			if( Float.isNaN(value) ){
				int size = defaultValues.size();
				PrefDefault prefDefault;
				for(int i=0; i<size; i++){
					prefDefault = defaultValues.valueAt(i);
					if( prefDefault.prefName.equals(prefName) ){
						value = Common.getResourcesFloat(prefDefault.prefValueId);
					}
				}
			}
		}
		return value;
	}

	public static void setString(int prefNameId, String value){
		String prefName  = Common.getResourcesString(prefNameId);
		sharedPreferences.edit().putString(prefName, value).apply();
	}

	public static void setBoolean(String prefName, boolean value){
		sharedPreferences.edit().putBoolean(prefName,  value).apply();
	}

	public static void setBoolean(int prefNameId, boolean value){
		String prefName = Common.getResourcesString(prefNameId);
		sharedPreferences.edit().putBoolean(prefName,  value).apply();
	}

	public static void setFloat(int prefNameId, float value){
		String prefName = Common.getResourcesString(prefNameId);
		sharedPreferences.edit().putFloat(prefName, value).apply();
	}
	
	public static void setFloat(String prefName, float value){
		sharedPreferences.edit().putFloat(prefName, value).apply();
	}
	
	/**
	 * Each step multiplies the zoom, so the steps do not cancel: 20 zoomed in gives 22, and 22
	 * zoomed out gives 19.8.
	 */
	public static float zoomIn(){
		zoomValue *= 1.1f;
		setFloat(R.string.prefNameTextZoom, zoomValue);
		return zoomValue;
	}
	
	public static float zoomOut(){
		zoomValue *= 0.9f;
		setFloat(R.string.prefNameTextZoom, zoomValue);
		return zoomValue;
	}

	public static float getZoom(){
		return zoomValue;
	}

	/**
	 * language priorities management
	 */
	private static final char LANG_SEP = ',';
	private static final HashMap<DatabaseType, ArrayList<Language>> langsPriorities = new  HashMap<DatabaseType, ArrayList<Language>>();
	
	/**
	 * A null list stores nothing. Only the dictionary and kanji types are saved; any other type
	 * returns without caching. The list object passed in becomes the cached one. For example,
	 * [eng, fre] is stored as "eng,fre".
	 */
	public static void setLangsPriorities(DatabaseType database, ArrayList<Language> values){
		String strValue = languageListToString(values, LANG_SEP);
		if( strValue != null ){
			String key;
			switch (database) {
			case dictonary:
				key = Common.getResourcesString(R.string.prefNameDictionaryLangPrio);
				break;
			case kanji:
				key = Common.getResourcesString(R.string.prefNameKanjiLangPrio);
				break;
			default:
				return;
			}
			langsPriorities.put(database, values);
			
			sharedPreferences.edit().putString(key, strValue).apply();
		}
	}
	
	/**
	 * Returns the cached list if there is one. Otherwise it starts from the database's languages
	 * and, for each stored code the database also has, moves that language to the end. With
	 * database [A,B,C] and stored "C,A", the result is [B,C,A]: unstored languages come first, and
	 * stored ones follow in stored order. Any type other than dictionary reads the kanji database.
	 * If the database list is null, null is returned and nothing is cached, so the next call tries
	 * again.
	 */
	public static ArrayList<Language> getLangsPriorities(DatabaseType database){
		ArrayList<Language> languages = langsPriorities.get(database);
		
		if( null == languages ){
			ArrayList<Language> dbLangs;
			String key;
			
			switch(database) {
			case dictonary:
				dbLangs = DictionaryDB.getLangs();
				key = Common.getResourcesString(R.string.prefNameDictionaryLangPrio);
				break;
			default: // kanji
				dbLangs = KanjiDB.getLangs();
				key = Common.getResourcesString(R.string.prefNameKanjiLangPrio);
				break;
			}
			
			languages = dbLangs;
			
			if( dbLangs != null ){
				String prefValueLangs = sharedPreferences.getString(key, null);

				if( prefValueLangs != null ){
					ArrayList<Language> prefLangs = stringToLanguageList(prefValueLangs);

					for(Language language: prefLangs){
						if( dbLangs.contains(language) ){
							dbLangs.remove(language);
							dbLangs.add(dbLangs.size(), language);
						}
					}
				}
				langsPriorities.put(database, languages);
			}
		}
		return languages;
	}


	//////////////////////////////////////////
	// locales manip
	//////////////////////////////////////////

	private static ArrayList<Language> stringToLanguageList(String string){

		ArrayList<String> listLangs = Common.splitString(string, LANG_SEP);
		int numLangs = listLangs.size();

		ArrayList<Language> listLocales = new ArrayList<Language>(numLangs);

		for(int i=0; i<numLangs; i++){
			String iso3 = listLangs.get(i);
			Language language = Language.MAP_ISO3.get(iso3);
			listLocales.add(language);
		}

		return listLocales;
	}

	private static String languageListToString(ArrayList<Language> list, final char sep){
		String str = null;
		if( list != null ){
			int size = list.size();
			StringBuilder sb = new StringBuilder(20);

			for(int i=0; i<size; i++){
				String elem = list.get(i).langISO3;
				// The separator goes only between elements, so [x,y] gives "x,y".
				if( sb.length() > 0 ){
					sb.append(sep);
				}
				sb.append(elem);
			}

			str = sb.toString();
		}
		return str;
	}
}
