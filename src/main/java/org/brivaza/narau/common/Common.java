/*
 * Static app state and helpers. init checks storage, keeps the context, package name and paths,
 * then sets up databases and preferences; clean undoes this so init can run again. The resource
 * getters go through the stored context and give neutral values before init. convertKana converts
 * text between romanji, hiragana and katakana by greedy longest match against per-direction maps
 * that are built on first use and kept in mapConv until clean. splitString splits a string on one
 * char.
 */
package org.brivaza.narau.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.brivaza.narau.QuitThread;
import org.brivaza.narau.R;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.models.kanji.ConvKanaRomanji;
import org.brivaza.narau.models.kanji.ConvRomanjiKana;
import org.brivaza.narau.models.kanji.Kanji;
import org.brivaza.narau.preferences.Preferences;

public class Common
{
	// Strings
	public static final String EMPTY_STRING = "";
	public static final String CHARSET_UTF8 = "UTF-8";
	public static final String SCHEME = "narau";
	public static final char SLASH = '/';

	// Log
	private static final String TAG = Common.class.getSimpleName();

	// Init
	private static boolean initDone = false;
	// Application context
	private static Context context = null;

	// Paths
	public static String packageName = null;
	public static File dataPath = null;
	public static File cachePath = null;

	// Created by init, filled on demand by convertKana
	private static HashMap<ConvType, ConvData> mapConv = null;

	/**
	 * Reads one direction's source and target columns into a map and records the longest key,
	 * which bounds convertKana's match window. The cases read ROMANJI_KANA as column 0 romanji, 1
	 * hiragana and 2 katakana, so HK maps column 1 to column 2. A duplicate key keeps its last
	 * row, since put overwrites. The result is cached in mapConv, which only init creates.
	 */
	private static ConvData buildConvData(ConvType convType)
	{
		String[][] originalArray;
		int fromPos;
		int toPos;
		int maxStrLen = 0;
		switch(convType)
		{
			case KH:
				originalArray = ConvRomanjiKana.ROMANJI_KANA;
				fromPos = 2;
				toPos = 1;
				break;
			case KR:
				originalArray = ConvKanaRomanji.KATAKANA_ROMANJI;
				fromPos = 0;
				toPos = 1;
				break;
			case HK:
				originalArray = ConvRomanjiKana.ROMANJI_KANA;
				fromPos = 1;
				toPos = 2;
				break;
			case HR:
				originalArray = ConvKanaRomanji.HIRAGANA_ROMANJI;
				fromPos = 0;
				toPos = 1;
				break;
			case RH:
				originalArray = ConvRomanjiKana.ROMANJI_KANA;
				fromPos = 0;
				toPos = 1;
				break;
			default:
			case RK:
				originalArray = ConvRomanjiKana.ROMANJI_KANA;
				fromPos = 0;
				toPos = 2;
				break;
		}
		// Build HasMap for faster conversion
		final int nbEntries = originalArray.length;
		final HashMap<String, String> map = new HashMap<String, String>(nbEntries);
		for(int cptEntries = 0; cptEntries < nbEntries; cptEntries++)
		{
			final String from = originalArray[cptEntries][fromPos];
			final String to = originalArray[cptEntries][toPos];
			map.put(from, to);
			if(maxStrLen < from.length())
			{
				maxStrLen = from.length();
			}
		}

		final ConvData convData = new ConvData();
		convData.map = map;
		convData.maxStrLen = maxStrLen;

		mapConv.put(convType, convData);

		return convData;
	}

	/**
	 * One letter per side gives the enum name, so HIRAGANA to KATAKANA gives "HK". Kanji on either
	 * side throws. The same type on both sides gives a name such as "HH", which valueOf rejects.
	 */
	private static ConvType KanaTypeToConvType(KanaType from, KanaType to)
	{
		String convString = null;
		switch(from)
		{
			case KANJI:
				// Not in our convention list
				Log.e(TAG, "Can't convert from kanji");
				throw new RuntimeException("Can't convert from kanji");
			default:
			case HIRAGANA:
				convString = "H";
				break;
			case KATAKANA:
				convString = "K";
				break;
			case ROMANJI:
				convString = "R";
				break;
		}
		switch(to)
		{
			case KANJI:
				// Not in our convention list
				Log.e(TAG, "Can't convert to kanji");
				throw new RuntimeException("Can't convert to kanji");
			default:
			case HIRAGANA:
				convString = convString + "H";
				break;
			case KATAKANA:
				convString = convString + "K";
				break;
			case ROMANJI:
				convString = convString + "R";
				break;
		}
		return ConvType.valueOf(convString);
	}

	/**
	 * Returns "" for null or empty text. Otherwise, at each position it tries the longest key
	 * length first, cut to what is left of the text, then shorter lengths. A hit appends the
	 * conversion and skips past it; a miss at every length copies one char unchanged. With keys
	 * "ab" and "a", the input "abc" gives the conversion of "ab" followed by "c".
	 */
	public static String convertKana(String originalText, KanaType from, KanaType to)
	{
		if(originalText != null && originalText.length() != 0)
		{
			String scrStr = originalText;

			// Romanji keys are lowercase
			if(KanaType.ROMANJI == from)
			{
				// Locale.US keeps the case folding the same whatever the device locale is.
				scrStr = scrStr.toLowerCase(Locale.US);
			}

			final ConvType convType = KanaTypeToConvType(from, to);
			ConvData convData = mapConv.get(convType);
			if(convData == null)
			{
				convData = buildConvData(convType);
			}

			final int strLen = scrStr.length();
			final int maxStrLen = convData.maxStrLen;
			final HashMap<String, String> map = convData.map;

			int pos = 0;
			final StringBuilder sb = new StringBuilder();
			while(pos < strLen)
			{
				int maxLen = maxStrLen;
				if(strLen - pos < maxLen)
				{
					maxLen = strLen - pos;
				}
				boolean found = false;
				// The decrement also runs after a hit, but found then ends the loop, and pos has
				// already moved by the matched length.
				for( ; maxLen > 0 && !found; --maxLen)
				{
					final String subStr = scrStr.substring(pos, pos + maxLen);
					final String conv = map.get(subStr);
					if(conv != null)
					{
						sb.append(conv);
						pos += maxLen;
						found = true;
					}
				}

				if(!found)
				{
					// Nothing found, add char.
					sb.append(scrStr.charAt(pos));
					pos++;
				}
			}

			return sb.toString();
		}

		// Return an empty (and non null) string.
		return Common.EMPTY_STRING;
	}

	/**
	 * Stops the quit thread on each call, even when already initialized. Setup runs once until
	 * clean. It throws AppException with a localized message if external storage is not mounted
	 * (read-only is accepted) or if the external files directory is missing or is not a directory.
	 */
	public static void init(Context appContext) throws AppException
	{
		QuitThread.stopQuitThread();
		if(!initDone && appContext != null)
		{
			context = appContext;

			boolean sdcardOk;
			// Check external storage
			String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			{
				sdcardOk = true;
			}
			else
			{
				sdcardOk = false;
			}

			if(!sdcardOk)
			{
				throw new AppException(appContext.getString(R.string.initSdcardNotMounted));
			}

			// Store resources and info
			packageName = appContext.getPackageName();

			dataPath = appContext.getExternalFilesDir(null);
			if(dataPath == null || !dataPath.isDirectory())
			{
				throw new AppException(appContext.getString(R.string.initNotAvailable));
			}
			// Cache path
			cachePath = appContext.getCacheDir();
			if(cachePath == null)
			{
				cachePath = dataPath;
			}

			// All convention
			final ConvType[] convList = ConvType.class.getEnumConstants();
			final int nbConv = convList.length;
			mapConv = new HashMap<ConvType, ConvData>(nbConv);

			// Set before the database and preference setup, so Common's getters already give real
			// values during that setup.
			initDone = true;
			CommonDB.initDatabases();
			Preferences.init(appContext);
		}
	}

	/**
	 * Before init the getters give "" here, and null, 0, false or NaN in the others.
	 */
	public static String getString(int resId)
	{
		return (initDone ? context.getString(resId) : "");
	}

	public static String getString(int resId, Object... formatArgs)
	{
		return (initDone ? context.getString(resId, formatArgs) : "");
	}

	public static String getResourcesString(int resId)
	{
		return (initDone ? context.getResources().getString(resId) : null);
	}

	public static int getResourcesInteger(int resId)
	{
		return (initDone ? context.getResources().getInteger(resId) : 0);
	}

	public static boolean getResourcesBoolean(int resId)
	{
		return (initDone ? context.getResources().getBoolean(resId) : false);
	}

	/**
	 * Parses a string resource. Gives NaN both before init and when the text is not a number.
	 */
	public static float getResourcesFloat(int resId)
	{
		if(initDone)
		{
			final String str = context.getResources().getString(resId);
			try
			{
				return Float.parseFloat(str);
			}
			catch(NumberFormatException nfe)
			{
				// Nothing to do
			}
		}
		return Float.NaN;
	}

	public static int getVersionCode()
	{
		int versionCode = 0;
		if(context != null)
		{
			try
			{
				final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = pi.versionCode;
			}
			catch(PackageManager.NameNotFoundException nnfe)
			{
				Log.e(TAG, nnfe.getMessage());
			}
		}
		return versionCode;
	}

	/**
	 * Also nulls mapConv and the paths, so convertKana needs a new init before it can run again.
	 */
	public static void clean()
	{
		CommonDB.clean();
		Kanji.clearCache();
		Preferences.clean();
		if(mapConv != null)
		{
			mapConv.clear();
			mapConv = null;
		}
		packageName = null;
		dataPath = null;
		cachePath = null;
		initDone = false;

		System.gc();
		System.runFinalization();
	}

	public static boolean isInitDone()
	{
		return initDone;
	}

	/**
	 * Null input gives null, and "" gives an empty list. Empty pieces are skipped: "a//b/" split
	 * on '/' gives ["a","b"], because the second '/' sits at pos and only moves it, and nothing
	 * follows the last '/'.
	 */
	public static ArrayList<String> splitString(String string, char c)
	{
		if(string == null)
		{
			return null;
		}
		final ArrayList<String> list = new ArrayList<String>();
		int pos = 0;
		final int nbBytes = string.length();

		for(int i = 0; i < nbBytes; i++)
		{
			final char readed = string.charAt(i);

			if(readed == c)
			{
				if(i > pos)
				{
					final String item = string.substring(pos, i);
					list.add(item);
					pos = i + 1;
				}
				else
				{
					// Empty string with same char.
					pos = i + 1;
				}
			}
		}

		if(nbBytes > pos)
		{
			// We have something to add
			final String item = string.substring(pos, nbBytes);
			list.add(item);
		}

		return list;
	}

	public enum KanaType
	{
		ROMANJI, HIRAGANA, KATAKANA, KANJI;
	}

	private static class ConvData
	{
		private HashMap<String, String> map;
		private int maxStrLen;
	}

	private enum ConvType
	{
		RH, RK, HR, HK, KR, KH;
	}
}
