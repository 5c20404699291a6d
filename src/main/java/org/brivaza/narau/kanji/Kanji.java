/*
 * Holds kanji data keyed by Unicode codepoint, with one shared instance per codepoint kept in a
 * static SparseArray: getKanji returns the cached object or creates and stores an empty one, and
 * clearCache drops them all. Data fields start null and are filled from outside, and the add
 * methods join repeated readings and meanings with "/". Parcelling writes only the codepoint and
 * reads back through getKanji, so an unparcelled Kanji carries whatever the cache holds for that
 * codepoint at that moment, or nothing after clearCache.
 */
package org.brivaza.narau.kanji;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Kanji implements Parcelable {
	private static final SparseArray<Kanji> kanjisArrayCache;
	
	public final int codepoint;
	public Group group;
	public Integer frequency;
	public Integer grade;
	public Integer jlpt;
	public Integer strokeCount;
	public String readingsKun;
	public String readingsOn;
	public HashMap<String, String> meanings;
	public ArrayList<DictRef> dictRef;
	public ArrayList<Integer> radicals;
	public boolean kanjiDBLoadDictRef;
	public boolean kanjiDBLoadKanji;
	public boolean kanjiDBLoadMeaning;
	public boolean kanjiDBLoadSVG;
	public boolean kanjiDBLoadRadicals;
	
	private Kanji(int codepoint) {
		this.codepoint= codepoint;
		group = null;
		frequency = null;
		grade = null;
		jlpt = null;
		strokeCount = null;
		readingsKun = null;
		readingsOn = null;
		meanings = null;
		dictRef = null;
		radicals = null;
		kanjiDBLoadDictRef = false;
		kanjiDBLoadKanji = false;
		kanjiDBLoadMeaning = false;
		kanjiDBLoadSVG = false;
		kanjiDBLoadRadicals = false;
	}
	
	/**
	 * The returned object is shared, so fields set by one caller are seen by every later caller
	 * for the same codepoint.
	 */
	public static Kanji getKanji(int codepoint) {
		Kanji k = kanjisArrayCache.get(codepoint);
		if ( k == null) {
			k = new Kanji(codepoint);
			kanjisArrayCache.put(codepoint,k);
		}
		return k;
	}
	public static void clearCache() {
		kanjisArrayCache.clear();
	}
	
	/**
	 * Appends with a slash: adding "a" then "b" gives "a/b"; addReadingsKun does the same.
	 */
	public void addReadingsOn(String reading) {
		if (readingsOn == null)
			readingsOn=reading;
		else
			readingsOn+="/"+reading;
	}
	public void addReadingsKun(String reading) {
		if (readingsKun == null)
			readingsKun=reading;
		else
			readingsKun+="/"+reading;
	}
		
	/**
	 * Meanings are grouped per language key, and a second meaning for the same key is appended,
	 * e.g. "en": "tree" then "wood" becomes "tree/wood".
	 */
	public void addMeaning(String lang, String meaning) {
		if (meanings == null) {
			meanings = new HashMap<String, String>(1);
		}
		String str = meanings.get(lang);
		if (str == null)
			meanings.put(lang, meaning);
		else
			meanings.put(lang, str+"/"+meaning);
	}

	public static class DictRef{
		public final String name;
		public final String ref;
		
		public DictRef (String name,String ref ) {
			this.name=name;
			this.ref=ref;
		}
	}
	
	/**
	 * Marker type that lets a Group's element list mix Path and nested Group children.
	 */
	public static interface Element  {};
	public static class Path implements Element {
		public final String type;
		public final String draw;
		public final int id;
		
		public Path(int id, String type, String draw) {
			this.type = type;
			this.draw = draw;
			this.id= id;
		}
	}
	public static class Group implements Element {
		public final int id;
		public List<Element> elements;
		public Integer element;
		public String position;
		public String radical;
		public Integer original;
		public String part;
		public String variant;
		public boolean partial;
		public boolean radicalForm;
		public int number;
		public boolean tradForm;
		
		public Group(int id) {
			this.id=id;
			element = null;
			position = null;
			radical = null;
			original = null;
			part = null;
			variant = null;
			partial = false;
			radicalForm = false;
			number = 0;
			tradForm =false;
		}
	}
	
	static {
		// Initial capacity only; the cache grows past it.
		kanjisArrayCache = new SparseArray<Kanji>(5000);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<Kanji> CREATOR
    = new Parcelable.Creator<Kanji>() {
	public Kanji createFromParcel(Parcel in) {
		int codepoint=in.readInt();
		return getKanji(codepoint);
	}
	
	public Kanji[] newArray(int size) {
		return new Kanji[size];
	}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(codepoint);
	}
}
