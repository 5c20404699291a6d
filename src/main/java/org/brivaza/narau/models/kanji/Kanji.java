/*
 * Keeps one shared Kanji object per codepoint: getKanji returns the cached instance, or creates an
 * empty one and caches it, so every caller works on the same object and sees whatever data has
 * been filled into it. Its data fields start null and its kanjiDBLoad flags start false, and they
 * are filled in afterwards. Parcelling writes only the codepoint, and unparcelling goes back
 * through getKanji, so a round trip yields the cached instance. After clearCache, a round trip
 * yields a fresh empty one instead. Group and Path are the nodes of a tree of Element values.
 */
package org.brivaza.narau.models.kanji;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.brivaza.narau.utils.Language;

public class Kanji implements Parcelable{

	public Group group;
	public Integer frequency;
	public Integer grade;
	public Integer jlpt;
	public Integer strokeCount;
	public String readingsKun;
	public String readingsOn;
	public HashMap<Language, String> meanings;
	
	public ArrayList<DictRef> dictRef;
	public ArrayList<Integer> radicals;
	
	/**
	 * These flags all start false in the constructor and are public so they can be set from
	 * outside.
	 */
	public boolean kanjiDBLoadDictRef;
	public boolean kanjiDBLoadKanji;
	public boolean kanjiDBLoadMeaning;
	public boolean kanjiDBLoadSVG;
	public boolean kanjiDBLoadRadicals;

	// controlled by getKanji
	private Kanji(int codepoint){
		this.codepoint = codepoint;
		
		this.group = null;
		this.frequency = null;
		this.grade = null;
		this.jlpt = null;
		this.strokeCount = null;
		
		this.readingsKun = null;
		this.readingsOn = null;
		this.meanings = null;
		
		this.dictRef = null;
		this.radicals = null;
		this.kanjiDBLoadDictRef = false;
		this.kanjiDBLoadKanji = false;
		this.kanjiDBLoadMeaning = false;
		this.kanjiDBLoadSVG = false;
		this.kanjiDBLoadRadicals = false;
	}
	
	
	
	public static class DictRef {
		public final String name;
		public final String ref;
		
		public DictRef(String name, String ref){
			this.name = name;
			this.ref = ref;
		}
	}

	/**
	 * A tree node whose elements list can hold both Groups and Paths. The constructor leaves
	 * elements null until it is assigned.
	 */
	public static class Group implements Element{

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

		public Group(int id){
			this.id = id;

			this.element = null;
			this.position = null;
			this.radical = null;
			this.original = null;
			this.part = null;
			this.variant = null;
			this.partial = false;
			this.radicalForm = false;
			this.number = 0;
			this.tradForm = false;
		}
	}

	/**
	 * An empty marker interface, so that Group.elements can mix Group and Path nodes.
	 */
	public interface Element {}

	public static class Path implements Element{
		public final String type;
		public final String draw;
		public final int id;

		public Path(int id, String type, String draw){
			this.type = type;
			this.draw = draw;
			this.id = id;
		}
	}

	
	/**
	 * The capacity of 5000 is only a starting size, since SparseArray grows as more codepoints are
	 * put. The cache is static, so entries live until clearCache runs.
	 */
	private final static SparseArray<Kanji> kanjisArrayCache = new SparseArray<Kanji>(5000);
	
	/**
	 * A lookup-or-create step. Two calls with the same codepoint return the same object until the
	 * cache is cleared.
	 */
	public static Kanji getKanji(int codepoint){
		Kanji result = kanjisArrayCache.get(codepoint);
		if( null == result ){
			result = new Kanji(codepoint);
			kanjisArrayCache.put(codepoint, result);
		}
		return result;
	}

	/**
	 * Objects already handed out keep their data but are no longer returned by getKanji. The next
	 * request for that codepoint builds a new, empty instance.
	 */
	public static void clearCache(){
		kanjisArrayCache.clear();
	}
	/**
	 * Readings are joined with "/". Adding "a" and then "b" gives "a/b".
	 */
	public void addReadingsOn(String reading) {
		if( null == this.readingsOn ){
			this.readingsOn = reading;
		}else{
			this.readingsOn += "/" + reading;
		}
	}

	public void addReadingsKun(String reading) {
		if( null == this.readingsKun ){
			this.readingsKun = reading;
		}else{
			this.readingsKun += "/" + reading;
		}
	}

	
	/**
	 * Parcelable
	 */
	public final int codepoint;
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(codepoint);
	}
	
	public static final Parcelable.Creator<Kanji> CREATOR = new Parcelable.Creator<Kanji>(){

		@Override
		public Kanji createFromParcel(Parcel in) {
			int codepoint = in.readInt();
			// Going through the cache makes the unparcelled object identical to the cached one
			// rather than a copy.
			return getKanji(codepoint);
		}

		@Override
		public Kanji[] newArray(int size) {
			return new Kanji[size];
		}
	};
}
