/*
 * Builds, when the class loads, a static tree of character catalogs for the learn and drill menus,
 * and gives each catalog a stored on/off flag. Static fields are set up from top to bottom: the
 * hiragana tables come first, the katakana ones are derived from them by toKatakana, and
 * writingType is built last from both. kana turns a list of characters into a codepoint selection.
 * kanji passes a given SQL condition through and adds the kanji database mask. Every
 * CharacterCatalog takes the next number from catalogCount to name its preference.
 */
package org.brivaza.narau.models.kanji;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.common.Common.KanaType;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.preferences.Preferences;

/**
 * The character catalogs the learn and drill menus list: writing types (kana, kanji), each with
 * its categories, each with its catalogs. A catalog's selection is an SQL condition with its
 * arguments, valid on both kdict_kanji and the kvg_school view.
 */
public class KanjiData {

	/**
	 * Bits of a catalog's typeMask: the three KANA bits (0x07) mark kana catalogs and the four
	 * KANJI bits mark kanji catalogs.
	 */
	public static final int KANA_CHAR = 0x01;
	public static final int KANA_STRING = 0x02;
	public static final int KANA_CHART = 0x04;
	public static final int KANJI_JLPT = 0x08;
	public static final int KANJI_GRADE = 0x10;
	public static final int KANJI_NAME = 0x20;
	public static final int KANJI_OTHER = 0x40;
	/**
	 * The four kanji bits together, 0x08|0x10|0x20|0x40 = 0x78, for testing a mask against any
	 * kanji catalog.
	 */
	public static final int KANJI = KANJI_JLPT | KANJI_GRADE | KANJI_NAME | KANJI_OTHER;

	/**
	 * Each catalog's preference key is this prefix followed by its creation number, so the first
	 * catalog built reads and writes kanjiItem.0.
	 */
	private static final String PREF_PREFIX = "kanjiItem.";
	/**
	 * Stored in dbMask of kanji catalogs only; kana catalogs pass 0, so they name no database.
	 */
	private static final int DB_KANJI = DatabaseType.kanji.getValue();
	/** Numbers the catalogs in creation order, which names their preference. */
	private static int catalogCount = 0;

	/**
	 * One-element rows are section headers; every other row has five cells, with empty strings
	 * where a row has no kana for that column.
	 */
	public static final String[][] HIRAGANA_CHART = {
		{"清音"},
		{"あ", "い", "う", "え", "お"}, {"か", "き", "く", "け", "こ"},
		{"さ", "し", "す", "せ", "そ"}, {"た", "ち", "つ", "て", "と"},
		{"な", "に", "ぬ", "ね", "の"}, {"は", "ひ", "ふ", "へ", "ほ"},
		{"ま", "み", "む", "め", "も"}, {"や", "", "ゆ", "", "よ"},
		{"ら", "り", "る", "れ", "ろ"}, {"わ", "ゐ", "", "ゑ", "を"}, {"ん", "", "", "", ""},
		{"濁音"},
		{"が", "ぎ", "ぐ", "げ", "ご"}, {"ざ", "じ", "ず", "ぜ", "ぞ"},
		{"だ", "ぢ", "づ", "で", "ど"}, {"ば", "び", "ぶ", "べ", "ぼ"}, {"ぱ", "ぴ", "ぷ", "ぺ", "ぽ"},
		{"拗音"},
		{"きゃ", "", "きゅ", "", "きょ"}, {"しゃ", "", "しゅ", "", "しょ"},
		{"ちゃ", "", "ちゅ", "", "ちょ"}, {"にゃ", "", "にゅ", "", "にょ"},
		{"ひゃ", "", "ひゅ", "", "ひょ"}, {"みゃ", "", "みゅ", "", "みょ"},
		{"りゃ", "", "りゅ", "", "りょ"}, {"ぎゃ", "", "ぎゅ", "", "ぎょ"},
		{"じゃ", "", "じゅ", "", "じょ"}, {"びゃ", "", "びゅ", "", "びょ"}, {"ぴゃ", "", "ぴゅ", "", "ぴょ"}
	};

	// Each katakana stands 0x60 above its hiragana.
	public static final String[][] KATAKANA_CHART = new String[HIRAGANA_CHART.length][];
	static {
		// Header rows such as 清音 hold no hiragana and are copied unchanged, and empty cells stay
		// empty.
		for(int i = 0; i < HIRAGANA_CHART.length; i++) {
			KATAKANA_CHART[i] = toKatakana(HIRAGANA_CHART[i]);
		}
	}

	/**
	 * These tables are declared above writingType because its initialiser reads them. kana turns
	 * only their single-character entries into codepoint arguments.
	 */
	private static final String[] HIRAGANA_BASE = {
		"あ", "い", "う", "え", "お", "か", "き", "く", "け", "こ", "さ", "し", "す", "せ", "そ",
		"た", "ち", "つ", "て", "と", "な", "に", "ぬ", "ね", "の", "は", "ひ", "ふ", "へ", "ほ",
		"ま", "み", "む", "め", "も", "や", "ゆ", "よ", "ら", "り", "る", "れ", "ろ", "わ", "を", "ん",
		"が", "ぎ", "ぐ", "げ", "ご", "ざ", "じ", "ず", "ぜ", "ぞ", "だ", "ぢ", "づ", "で", "ど",
		"ば", "び", "ぶ", "べ", "ぼ", "ぱ", "ぴ", "ぷ", "ぺ", "ぽ"};
	/**
	 * Every entry is two characters long, so kana adds none of them as an argument: the combine
	 * catalogs get a null selection and an empty argument list.
	 */
	private static final String[] HIRAGANA_COMBINE = {
		"きゃ", "きゅ", "きょ", "しゃ", "しゅ", "しょ", "ちゃ", "ちゅ", "ちょ", "にゃ", "にゅ", "にょ",
		"ひゃ", "ひゅ", "ひょ", "みゃ", "みゅ", "みょ", "りゃ", "りゅ", "りょ", "ぎゃ", "ぎゅ", "ぎょ",
		"じゃ", "じゅ", "じょ", "びゃ", "びゅ", "びょ", "ぴゃ", "ぴゅ", "ぴょ"};
	private static final String[] HIRAGANA_DEPRECATED = {"ゐ", "ゑ"};
	/**
	 * Only ヴ is a single character, so this catalog's selection is codepoint in (?) with one
	 * argument; the other entries live only in charCatalog.
	 */
	private static final String[] KATAKANA_SUPPLEMENTARY = {
		"ヴ", "ファ", "フィ", "フェ", "フォ", "ティ", "ディ", "トゥ", "ドゥ", "ウィ", "ウェ", "ウォ",
		"シェ", "ジェ", "チェ", "ツァ", "ヴァ"};

	/**
	 * Construction order fixes the preference numbers: hiragana base is kanjiItem.0, the katakana
	 * catalogs are 3 to 6, the two charts 7 and 8, the JLPT levels 9 to 12, and the last kanji
	 * catalog 21. Inserting or moving a catalog therefore hands ticks saved earlier to different
	 * catalogs.
	 */
	public static final WritingType[] writingType = {
		new WritingType(R.string.kana,
			new WritingCategory(R.string.hiragana, KanaType.HIRAGANA,
				kana(R.string.base, KANA_CHAR, HIRAGANA_BASE),
				kana(R.string.combine, KANA_STRING, HIRAGANA_COMBINE),
				kana(R.string.deprecated, KANA_CHAR, HIRAGANA_DEPRECATED)),
			new WritingCategory(R.string.katakana, KanaType.KATAKANA,
				kana(R.string.base, KANA_CHAR, toKatakana(HIRAGANA_BASE)),
				kana(R.string.combine, KANA_STRING, toKatakana(HIRAGANA_COMBINE)),
				kana(R.string.supplementary, KANA_STRING, KATAKANA_SUPPLEMENTARY),
				kana(R.string.deprecated, KANA_CHAR, toKatakana(HIRAGANA_DEPRECATED))),
			// A chart category is listed as its header alone: its one catalog is hidden.
			new WritingCategory(R.string.learnHiraganaChart, KanaType.HIRAGANA,
				new CharacterCatalog(R.string.learnHiraganaChart, 0, KANA_CHART, 0, false, null, null)),
			new WritingCategory(R.string.learnKatakanaChart, KanaType.KATAKANA,
				new CharacterCatalog(R.string.learnKatakanaChart, 0, KANA_CHART, 0, false, null, null))),
		new WritingType(R.string.kanji,
			new WritingCategory(R.string.jlpt, KanaType.KANJI,
				kanji(R.string.level, 4, KANJI_JLPT, "jlpt=?", "4"),
				kanji(R.string.level, 3, KANJI_JLPT, "jlpt=?", "3"),
				kanji(R.string.level, 2, KANJI_JLPT, "jlpt=?", "2"),
				kanji(R.string.level, 1, KANJI_JLPT, "jlpt=?", "1")),
			new WritingCategory(R.string.kanjiKyouiku, KanaType.KANJI,
				kanji(R.string.kanjiKyouikuGrade, 1, KANJI_GRADE, "grade=?", "1"),
				kanji(R.string.kanjiKyouikuGrade, 2, KANJI_GRADE, "grade=?", "2"),
				kanji(R.string.kanjiKyouikuGrade, 3, KANJI_GRADE, "grade=?", "3"),
				kanji(R.string.kanjiKyouikuGrade, 4, KANJI_GRADE, "grade=?", "4"),
				kanji(R.string.kanjiKyouikuGrade, 5, KANJI_GRADE, "grade=?", "5"),
				kanji(R.string.kanjiKyouikuGrade, 6, KANJI_GRADE, "grade=?", "6")),
			new WritingCategory(R.string.kanjiJouyou, KanaType.KANJI,
				kanji(R.string.kanjiJouyouGrade, 0, KANJI_GRADE, "grade=?", "8")),
			new WritingCategory(R.string.kanjiJinmeiyou, KanaType.KANJI,
				kanji(R.string.kanjiJinmeiyouGrade, 0, KANJI_NAME, "grade in (?,?)", "9", "10")),
			// Kana rows have neither grade nor jlpt: kanji lie past the katakana block.
			new WritingCategory(R.string.kanjiOther, KanaType.KANJI,
				kanji(R.string.kanjiNoCategory, 0, KANJI_OTHER, "grade is null and jlpt is null and codepoint>?",
					Integer.toString(0x30FF))))
	};

	/** A kana catalog selects its own characters, by codepoint. */
	private static CharacterCatalog kana(int stringId, int typeMask, String[] chars) {
		// Adds one placeholder and one decimal codepoint per single-character entry; for example,
		// {"ゐ", "ゑ"} gives codepoint in (?,?) with two arguments.
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder sb = new StringBuilder("codepoint in (");
		for(String c : chars) {
			// length counts UTF-16 units, so multi-character kana, and any character outside the
			// Basic Multilingual Plane, are left out of the selection.
			if(c.length() == 1) {
				sb.append(args.isEmpty() ? "?" : ",?");
				args.add(Integer.toString(c.codePointAt(0)));
			}
		}
		// When no entry qualified, the builder is dropped and selection stays null instead of an
		// empty codepoint in ( list.
		String selection = args.isEmpty() ? null : sb.append(')').toString();
		// charCatalog keeps the full list, combinations included, while the selection covers only
		// the single characters.
		return new CharacterCatalog(stringId, 0, typeMask, 0, true, chars, selection,
			args.toArray(new String[0]));
	}

	/**
	 * The condition and its arguments are passed through unchanged; only the kanji database bit is
	 * added to dbMask.
	 */
	private static CharacterCatalog kanji(int stringId, int level, int typeMask, String selection,
			String... selectionArgs) {
		return new CharacterCatalog(stringId, level, typeMask, DB_KANJI, true, null, selection,
			selectionArgs);
	}

	/**
	 * Shifts every hiragana code unit and keeps all other characters. For example, あ U+3042
	 * becomes ア U+30A2, and in きゃ both characters are hiragana, giving キャ.
	 */
	private static String[] toKatakana(String[] hiragana) {
		String[] katakana = new String[hiragana.length];
		for(int i = 0; i < hiragana.length; i++) {
			StringBuilder sb = new StringBuilder(hiragana[i]);
			for(int j = 0; j < sb.length(); j++) {
				if(isHiragana(sb.charAt(j))) {
					sb.setCharAt(j, (char)(sb.charAt(j) + 0x60));
				}
			}
			katakana[i] = sb.toString();
		}
		return katakana;
	}

	/**
	 * Inclusive bounds of the Unicode hiragana block; toKatakana passes a char, which widens to
	 * this int.
	 */
	public static boolean isHiragana(int codepoint) {
		return codepoint >= 0x3041 && codepoint <= 0x309F;
	}

	/**
	 * Inclusive bounds of the katakana block; its top, 0x30FF, is the codepoint that the
	 * other-kanji selection starts above.
	 */
	public static boolean isKatakana(int codepoint) {
		return codepoint >= 0x30A0 && codepoint <= 0x30FF;
	}

	public static class WritingType {
		public final int stringId;
		public final ArrayList<WritingCategory> writingCategories;

		WritingType(int stringId, WritingCategory... categories) {
			this.stringId = stringId;
			// Copies the varargs into a new ArrayList, so the list can grow or shrink apart from
			// the array.
			this.writingCategories = new ArrayList<WritingCategory>(Arrays.asList(categories));
		}
	}

	public static class WritingCategory implements Serializable {
		private static final long serialVersionUID = 1L;

		public final int stringId;
		public final Common.KanaType type;
		public final ArrayList<CharacterCatalog> catalogList;

		WritingCategory(int stringId, Common.KanaType type, CharacterCatalog... catalogs) {
			this.stringId = stringId;
			this.type = type;
			this.catalogList = new ArrayList<CharacterCatalog>(Arrays.asList(catalogs));
		}
	}

	public static class CharacterCatalog implements Serializable {
		private static final long serialVersionUID = 1L;

		public final int stringId;
		/** A positive level is the format argument of stringId. */
		public final int level;
		public final int typeMask;
		/** DatabaseType mask of the databases the catalog needs. */
		public final int dbMask;
		public final boolean visible;
		public final String[] charCatalog;
		public final String selection;
		/**
		 * Never null: an empty varargs gives an empty list, as for the two chart catalogs.
		 */
		public final ArrayList<String> selectionArgs;
		/**
		 * Fixed at construction and final, so a deserialised catalog keeps the key of the catalog
		 * it was written from.
		 */
		private final String prefName;

		CharacterCatalog(int stringId, int level, int typeMask, int dbMask, boolean visible,
				String[] charCatalog, String selection, String... selectionArgs) {
			this.stringId = stringId;
			this.level = level;
			this.typeMask = typeMask;
			this.dbMask = dbMask;
			this.visible = visible;
			this.charCatalog = charCatalog;
			this.selection = selection;
			this.selectionArgs = new ArrayList<String>(Arrays.asList(selectionArgs));
			// Post-increment: this catalog takes the current count and the next one gets the count
			// plus one. Nothing else writes the counter, so numbers follow class-load order.
			this.prefName = PREF_PREFIX + (catalogCount++);
		}

		/** Selected until the user unticks it. */
		public boolean isSelected() {
			return Preferences.getSP().getBoolean(prefName, true);
		}

		public void setSelection(boolean selected) {
			// Writes under the same prefName key that isSelected reads.
			Preferences.setBoolean(prefName, selected);
		}
	}
}
