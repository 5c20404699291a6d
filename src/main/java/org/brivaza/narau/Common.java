/*
 * Holds the app's process-wide static state and helpers. init stores the context, requires
 * external storage to be mounted and the app's external files folder to exist, probes the
 * dictionary and kanji databases into the availDB bitmask, and loads preferences. clean releases
 * that state and the caches of other classes, so a later init starts over and probes the databases
 * again. Until init succeeds, the resource getters return fallbacks ("", null, 0, false, NaN).
 * convertKana builds one lookup table per conversion direction on first use and caches it in
 * mapConv, which init creates, so kana conversion needs init first.
 */
package org.brivaza.narau;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.brivaza.narau.dictionary.DictionaryDB;
import org.brivaza.narau.dictionary.DictionaryActivityThread;
import org.brivaza.narau.models.kanji.ConvKanaRomanji;
import org.brivaza.narau.models.kanji.ConvRomanjiKana;
import org.brivaza.narau.kanji.Kanji;
import org.brivaza.narau.kanji.KanjiDB;
import org.brivaza.narau.preferences.Preferences;

public class Common {
	private final static String TAG = Common.class.getSimpleName();
	// enums
	public enum Database {
		dictonary, kanji,
	}
	public enum DatabseState {
		ok, missing, deprecated
	}
	public enum KanaType {
		ROMANJI, HIRAGANA, KATAKANA, KANJI
	}

	// constants
	public static final String DB_KANJI_NAME = "kanjis.db"; //$NON-NLS-1$
	public static final String KEY_DB_VERSION = "version"; //$NON-NLS-1$
	public static final String DB_DICT_NAME = "JMdict.db"; //$NON-NLS-1$
	public static final char SLASH = '/';
	public static final String EMPTY_STRING = ""; //$NON-NLS-1$
	public static final String SCHEME = "narau"; //$NON-NLS-1$
	public static final String JPN_LANG_NAME = Locale.JAPANESE.getDisplayLanguage();
	public static final String TABLE_DBINFO = "db_info"; //$NON-NLS-1$
	public static final String[] COLS_DBINFO = new String[] { "key", "value_str", "value_int" };
	/**
	 * Bit flags for availDB: dictionary is 1, kanji is 2, and ALL is 3.
	 */
	public static int DB_MASK_DICT = 1;
	public static int DB_MASK_KANJI = 1<<1;
	public static int DB_MASK_ALL = DB_MASK_DICT | DB_MASK_KANJI;

	// globals
	private static boolean initDone = false;
	private static Context context = null;
	private static HashMap<String, Locale> mapLocales = null;
	public static String packageName = null; 
	public static File dataPath = null;
	private static HashMap<ConvType, ConvData> mapConv = null;
	private static int availDB = 0;

	/**
	 * Runs once: later calls, and calls with a null context, do nothing until clean resets
	 * initDone. It throws an AppException with a localized message if storage is neither mounted
	 * nor mounted read-only, or if the external files folder is null or missing. initDone is set
	 * before the databases are probed, so the getters in this class already return real values
	 * during those probes.
	 */
	public static void init( Context ctx ) throws AppException {
		if ( initDone == false && ctx != null ) {
			Common.context = ctx;
			String state = Environment.getExternalStorageState();
			if ( !Environment.MEDIA_MOUNTED.equals( state ) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
				throw new AppException( ctx.getString( R.string.initSdcardNotMounted ) );
			packageName = ctx.getPackageName();
			dataPath = context.getExternalFilesDir( null );
			if ( dataPath == null || dataPath.exists() == false )
				throw new AppException( ctx.getString( R.string.initNotAvailable ) );
			mapConv = new HashMap<ConvType, ConvData>( ConvType.class.getEnumConstants().length );
			initDone = true;
			// A database adds its bit only when its state is ok; a missing or deprecated database
			// leaves its bit clear.
			availDB = ( DatabseState.ok == DictionaryDB.initDB() )?DB_MASK_DICT:0;
			availDB |= ( DatabseState.ok == KanjiDB.initDB() )?DB_MASK_KANJI:0;
			Preferences.init( ctx );
		}
	}
	/**
	 * True only if every bit in mask is set. With availDB 1 and mask 3, 1 & 3 is 1, which is not
	 * 3, so the result is false.
	 */
	public static boolean haveAllDBAvail( int mask ) {
		return ( availDB & mask ) == mask;
	}
	/**
	 * True if any bit in mask is set. With availDB 1 and mask 3, 1 & 3 is 1, so the result is
	 * true.
	 */
	public static boolean haveDBAvail( int mask ) {
		return ( availDB & mask ) != 0;
	}

	public static String getString( int resId ) {
		return ( initDone )?context.getString( resId ):""; 
	}
	public static String getString( int resId, Object... formatArgs ) {
		return ( initDone )?context.getString( resId, formatArgs ):"";
	}

	public static String getResourcesString( int resId ) {
		return ( initDone )?context.getResources().getString( resId ):null;
	}

	public static int getResourcesInteger( int resId ) {
		return ( initDone )?context.getResources().getInteger( resId ):0;
	}

	public static boolean getResourcesBoolean( int resId ) {
		return ( initDone )?context.getResources().getBoolean( resId ):false;
	}

	/**
	 * The value is read as a string resource and parsed. An unparsable string, or a call before
	 * init, gives NaN, so callers test the result with Float.isNaN.
	 */
	public static float getResourcesFloat( int resId ) {
		if ( initDone ) {
			String strVal = context.getResources().getString( resId );
			try {
				return Float.parseFloat( strVal );
			} catch ( NumberFormatException nfe ) {

			}
		}
		return Float.NaN;
	}
	/**
	 * Checks context rather than initDone, and clean never clears context. It returns 0 when there
	 * is no context or the package lookup fails.
	 */
	public static int getVersionCode() {
		int version = 0;
		if ( context != null ) {
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
				version = pinfo.versionCode;
			} catch ( PackageManager.NameNotFoundException nnfe ) {
				Log.e( TAG, nnfe.getMessage() );
			}
		}
		return version;
	}
	/**
	 * Keys are three-letter ISO language codes from getISO3Language. The map is filled on first
	 * use; when several available locales share a language, the last one wins. An unknown code
	 * gets a plain new Locale, which is cached, so the warning is logged once per code.
	 */
	public static Locale getLocale( String lang ) {
		if ( mapLocales == null ) {
			Locale[] localesAvail = Locale.getAvailableLocales();
			mapLocales = new HashMap<String, Locale>( localesAvail.length );
			for ( Locale l : localesAvail )
				mapLocales.put( l.getISO3Language(), l );
		}
		Locale locale = mapLocales.get( lang );
		if ( locale == null ) {
			locale = new Locale( lang );
			mapLocales.put( lang, locale );
			Log.w( TAG, "No phone locale for lang "+lang );
		}
		return locale; 
	}
	/**
	 * Clears this class's state and the caches of the database, kanji and preference classes, so
	 * the next init starts from scratch. context is left set. It ends by asking the JVM to run
	 * finalizers and collect garbage.
	 */
	public static void clean() {
		if ( mapLocales != null ) {
			mapLocales.clear();
			mapLocales = null;
		}
		DictionaryActivityThread.clean();
		DictionaryDB.clean();
		KanjiDB.clean();
		Kanji.clearCache();
		Preferences.clean();
		packageName = null; 
		dataPath = null;
		initDone = false;
		availDB = 0;
		if ( mapConv != null ) {
			mapConv.clear();
			mapConv = null;
		}
	    System.runFinalization();
		System.gc();
	}
	/**
	 * Empty pieces are dropped. For "a//b/" split on '/', the result is ["a","b"]. A null input
	 * gives null, and "" gives an empty list.
	 */
	public static ArrayList<String> splitString( String toSplit, char splitChar ) {
		ArrayList<String> al = null;
		if ( toSplit != null ) {
			al = new ArrayList<String>();
			
			int start = 0, strLen = toSplit.length();
			for ( int i = 0; i < strLen; ++i ) {
				char c = toSplit.charAt( i );
				if ( c == splitChar ) {
					// When the separator comes right after another separator or at the start,
					// nothing is added; the piece start only moves past it.
					if ( i > start ) {
						al.add( toSplit.substring( start, i ) );
						start = i + 1;
					} else 
						start = i + 1;
				}
			}
			// Adds the text after the last separator, unless the string ended with one.
			if ( strLen > start )
				al.add( toSplit.substring( start, strLen ) );
		}
		return al;
	}
	/**
	 * A null list gives null. The separator is written only when the builder already holds text,
	 * so leading empty strings add no separator: ["", "a"] becomes "a".
	 */
	public static String listToString( ArrayList<String> elems, char sep ) {
		String ret = null;
		if ( elems != null ) {
			int size = elems.size();
			StringBuilder sb = new StringBuilder( 20 );
			for ( int i = 0; i < size; ++i ) {
				String a = elems.get( i );
				if ( sb.length() > 0 )
					sb.append( sep );
				sb.append( a );
			}
			ret = sb.toString();
		}
		return ret;
	}
	/**
	 * Captured when the class loads, so a later change of device locale is not seen until the
	 * process restarts.
	 */
	private static String phoneLang = Locale.getDefault().getISO3Language();
	private static String englishLang = Locale.ENGLISH.getISO3Language();
	/**
	 * Orders languages so the phone's language comes first, English second (or first if the
	 * phone's language is absent), and the rest follow in arrival order. With phone "fra", adding
	 * "deu", "eng", "fra" gives ["deu"], then ["eng","deu"], then ["fra","eng","deu"].
	 */
	public static void addLangToList( String lang, ArrayList<String> langs ) {
		if ( lang.equals( phoneLang ) ) {
			langs.add( 0, lang );
		} else if ( lang.equals( englishLang ) ) {
			if ( langs.contains( phoneLang ) )
				langs.add( 1, lang );
			else
				langs.add( 0, lang );
		} else
			langs.add( lang );
	}
	/**
	 * Each name is the source letter followed by the target letter, as KanaTypeToConvType spells
	 * them.
	 */
	private static enum ConvType {
		RH, RK, HR, HK, KR, KH
	}
	/**
	 * map goes from source text to target text; maxStrLen is the longest key and sets the widest
	 * window convertKana tries.
	 */
	private static class ConvData {
		private HashMap<String, String> map;
		private int maxStrLen;
	}
	/**
	 * The column choices treat ROMANJI_KANA as romaji, hiragana, katakana in columns 0, 1 and 2;
	 * kana-to-romaji uses separate tables. If a key repeats, the later row overwrites the earlier
	 * one. The result is cached in mapConv, which exists only after init.
	 */
	private static ConvData buildConvData( ConvType conv ) {
		int maxStrLen = 0;
		String[][] data = null;
		int fromPos = 0;
		int toPos = 0;
		switch( conv ) {
			case RH : data = ConvRomanjiKana.ROMANJI_KANA; fromPos = 0; toPos = 1; break;
			case RK : data = ConvRomanjiKana.ROMANJI_KANA; fromPos = 0; toPos = 2; break;
			case HR : data = ConvKanaRomanji.HIRAGANA_ROMANJI; fromPos = 0; toPos = 1; break;
			case HK : data = ConvRomanjiKana.ROMANJI_KANA; fromPos = 1; toPos = 2; break;
			case KR : data = ConvKanaRomanji.KATAKANA_ROMANJI; fromPos = 0; toPos = 1;break;
			case KH : data = ConvRomanjiKana.ROMANJI_KANA; fromPos = 2; toPos = 1; break;
			default : break;
		}
		int len = data.length;
		HashMap<String, String> map = new HashMap<String, String>( len );
		for ( int i = 0; i < len; ++i ) {
			String key = data[i][fromPos];
			map.put( key, data[i][toPos] );
			int strLen = key.length();
			if ( maxStrLen < strLen )
				maxStrLen = strLen;
		}
		ConvData ret = new ConvData();
		ret.map = map;
		ret.maxStrLen = maxStrLen;
		mapConv.put( conv, ret );
		return ret;
	}

	/**
	 * HIRAGANA to ROMANJI gives "HR". Kanji on either side throws a RuntimeException, and the same
	 * type on both sides (for example "HH") is not a constant, so valueOf throws
	 * IllegalArgumentException.
	 */
	private static ConvType KanaTypeToConvType( KanaType from, KanaType to ) {
		String str = null;
		switch( from ) {
			case HIRAGANA : str = "H"; break;
			case KATAKANA : str = "K"; break;
			case ROMANJI : str = "R"; break;
			case KANJI : Log.e( TAG, "Can't convert from kanji"); throw new RuntimeException( "Can't convert from kanji" ); 
		}
		switch( to ) {
			case HIRAGANA : str += "H"; break;
			case KATAKANA : str += "K"; break;
			case ROMANJI : str += "R"; break;
			case KANJI : Log.e( TAG, "Can't convert to kanji"); throw new RuntimeException( "Can't convert to kanji" );
		}
		return ConvType.valueOf( str );
	}
	/**
	 * A null or empty input gives "". Romaji input is lowercased with Locale.US so the result does
	 * not depend on the device locale.
	 */
	public static String convertKana( String original, KanaType from, KanaType to ) {
		String ret = EMPTY_STRING;
		
		if ( original != null && original.length() != 0 ) {
			if ( KanaType.ROMANJI == from )
				original = original.toLowerCase( Locale.US );
			ConvType convType = KanaTypeToConvType( from, to );
			ConvData convData = mapConv.get( convType );
			if ( convData == null )
				convData = buildConvData( convType );
			int start = 0;
			int sourceLen = original.length();
			int maxStrLen = convData.maxStrLen;
			HashMap<String, String> map = convData.map;
			StringBuilder sb = new StringBuilder();
			// greedy match: try the longest substring first
			while( start < sourceLen ) {
				// The window is the smaller of the remaining length and maxStrLen. With maxStrLen
				// 3 and two characters left, it starts at 2.
				int end = ( ( sourceLen - start ) < maxStrLen)? ( sourceLen - start ):maxStrLen;
				boolean used = false;
				while( end > 0 && used == false ) {
					String key = original.substring( start, start + end );
					String val = map.get( key );
					if ( val != null ) {
						sb.append( val );
						used = true;
						start = start + end;
					}
					// Also runs after a match, but by then used ends the inner loop.
					--end;
				}
				// A character that no key matches is copied unchanged and the scan moves one step,
				// so no input is lost and the loop always advances.
				if ( used == false ) {
					sb.append( original.charAt( start ) );
					++start;
				}
			}
			ret = sb.toString();
		}
		
		return ret;
	}

}
