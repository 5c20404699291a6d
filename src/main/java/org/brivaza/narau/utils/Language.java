/*
 * Builds, when the class loads, a sorted list and an ISO3-keyed map of languages from the device's
 * available locales, keeping the default locale's language and English as named constants.
 * Equality, hashing and parceling use only the three-letter code, so two entries with the same
 * code count as one language. Sorting puts the default language first, then English, then the rest
 * by display name, which also serves as the object's text.
 */
package org.brivaza.narau.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class Language
implements Comparable<Language>, CharSequence, Parcelable {

	public final String langISO3;
	public final String langOldISO2;
	public final String langNewISO2;
	public final String displayName;
	
	public static final ArrayList<Language> LIST = new ArrayList<Language>();
	public static final HashMap<String,Language> MAP_ISO3 = new HashMap<String,Language>();
	public static final Language DEFAULT;
	public static Language ENGLISH;
	public static final Language JAPANESE;
	
	static {
		Locale def = Locale.getDefault();

		DEFAULT = new Language(def);
		// English is added separately only when the default language differs, so LIST never holds
		// two entries with the same ISO3 code.
		if(Locale.ENGLISH.getISO3Language().equals(def.getISO3Language())) {
			ENGLISH = DEFAULT;
			LIST.add(DEFAULT);
			MAP_ISO3.put(DEFAULT.langISO3, DEFAULT);
		} else {
			//The default language is not English, so save both
			ENGLISH = new Language(Locale.ENGLISH);
			LIST.add(DEFAULT);
			LIST.add(ENGLISH);
			MAP_ISO3.put(DEFAULT.langISO3, DEFAULT);
			MAP_ISO3.put(ENGLISH.langISO3, ENGLISH);
		}
		JAPANESE = new Language(Locale.JAPANESE);
		LIST.add(JAPANESE);
		MAP_ISO3.put(JAPANESE.langISO3, JAPANESE);
		// Locales whose ISO3 code is already mapped are skipped, so the first locale met for each
		// code supplies its display name.
		for (Locale src : Locale.getAvailableLocales()) {
			if (!MAP_ISO3.containsKey(src.getISO3Language())) {
				Language l = new Language(src);
				MAP_ISO3.put(l.langISO3, l);
				LIST.add(l);
			}
		}
		Collections.sort(LIST);
	}

	private Language(Locale l) {
		langISO3 = l.getISO3Language().intern();
		langOldISO2 = l.getLanguage();
		langNewISO2 = getNewLanguageCode(langOldISO2).intern();
		// The display name is given in the default locale's language, not in the language itself.
		displayName = l.getDisplayLanguage().intern();
	}
	
	public Language(String iso3, String iso2_old, String iso2_new, String displayName) {
		this.langISO3 = iso3.intern();
		this.langOldISO2 = iso2_old.intern();
		this.langNewISO2 = iso2_new.intern();
		this.displayName = displayName.intern();
	}
	
	/**
	 * With a French default, sorting gives French, then English, then every other language by
	 * display name, since the default check runs before the English check.
	 */
	@Override
	public int compareTo(Language another) {
		int res;
		// Both identity and equals are checked, so a Language built separately with the same ISO3
		// code also sorts as DEFAULT or ENGLISH. Equal languages compare as 0.
		if (this.equals(another)) {
			res = 0;
		} else if (this == DEFAULT || DEFAULT.equals(this)) {
			res = -1;
		} else if (another == DEFAULT || DEFAULT.equals(another)) {
			res = 1;
		} else if (this == ENGLISH || ENGLISH.equals(this)) {
			res = -1;
		} else if (another == ENGLISH || ENGLISH.equals(another)) {
			res = 1;
		} else {
			res = this.displayName.compareTo(another.displayName);
		}
		return res;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
	@Override
	public int hashCode() {
		return langISO3.hashCode();
	}
	
	@Override
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		} else if (another instanceof Language) {
			return langISO3.equals(((Language) another).langISO3);
		} else {
			return false;
		}
	}
	
	/**
	 * Maps the three legacy two-letter codes that Locale.getLanguage can return to their current
	 * forms; any other code is returned unchanged.
	 */
	private static String getNewLanguageCode(String language_old) {
		String language_new;
		if (language_old.equals("iw")) { //$NON-NLS-1$
			language_new = "he"; //$NON-NLS-1$
		} else if (language_old.equals("in")) { //$NON-NLS-1$
			language_new = "id"; //$NON-NLS-1$
		} else if (language_old.equals("ji")) { //$NON-NLS-1$
			language_new = "yi"; //$NON-NLS-1$
		} else {
			language_new = language_old;
		}
		return language_new;
	}


	@Override
	public int length() {
		return displayName.length();
	}

	@Override
	public char charAt(int i) {
		return displayName.charAt(i);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return displayName.subSequence(start,end);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Only the ISO3 code is written, so the reading side must find the same code in MAP_ISO3.
		parcel.writeString(langISO3);
	}

	public static final Creator<Language> CREATOR
			= new Creator<Language>()  {

		@Override
		public Language createFromParcel(Parcel parcel) {
			String iso3 = parcel.readString();
			// HashMap.get gives null for a code not in the map, such as one from a Language built
			// with the public constructor.
			return MAP_ISO3.get(iso3);
		}

		@Override
		public Language[] newArray(int size) {
			return new Language[size];
		}
	};
}
