package org.brivaza.narau.dictionary.jmdict;

import java.util.ArrayList;
import java.util.Locale;

import org.brivaza.narau.Common;
import org.brivaza.narau.R;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.dictionary.Informations;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

public class Entry implements Comparable<Entry>
{
	public static final String HOST_ENTRY = "dictionary.entry";
	public static final String HOST_INF = "dictionary.inf";

	/**
	 * Priority tag prefixes, paired by index with SORT_FACTOR. A tag's rank is its numeric suffix
	 * times the factor: "nf05" gives 500*5=2500 and "news1" gives 12000*1=12000, so the nf05 entry
	 * sorts first.
	 */
	private static final String[] SORT_ORDER = { "nf", "news", "ichi", "spec", "gai" };
	private static final int[] SORT_FACTOR = {500, 12000, 12001, 12002, 12003};

	public int sequence;
	public ArrayList<KanjiElement> k_ele;
	public ArrayList<ReadingElement> r_ele;
	public ArrayList<Sense> senses;

	/**
	 * Cached result of toString(); null until it is first built.
	 */
	private String display;
	/**
	 * Integer.MAX_VALUE means the rank is not computed yet. makeSortOrder stores MAX_VALUE-1 when
	 * no tag matched, so the work is not redone.
	 */
	private int sortValue;

	public Entry(int id)
	{
		sequence = id;
		k_ele = null;
		r_ele = null;
		senses = null;
		display = null;
		sortValue = Integer.MAX_VALUE;
	}

	/**
	 * True when any sense has a gloss keyed by lang; false when there are no senses.
	 */
	public boolean haveLang(String lang)
	{
		if (senses != null) {
			for (Sense s : senses) {
				if (s.glosses.containsKey(lang)) 
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds " <i><a>code1</a>,<a>code2</a></i>" with one link per code, and the leading space
	 * separates it from the preceding text. A null or empty list yields "", so callers can append
	 * the result unconditionally.
	 */
	private static String getInf(ArrayList<String> inf)
	{
		String s;
		if (inf == null || inf.size() == 0) {
			s = "";
		} else {
			final StringBuilder sb = new StringBuilder(8);
			sb.append(" <i><a href=\"narau://");
			sb.append(HOST_INF);
			sb.append("/" + inf.get(0) + "\">" + inf.get(0) + "</a>");
			for (int i=1; i<inf.size(); ++i) {
				sb.append(",<a href=\"narau://");
				sb.append(HOST_INF);
				sb.append("/" + inf.get(i) + "\">" + inf.get(i) + "</a>");
			}
			sb.append("</i>");
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Kanji forms are joined by " / " and readings by "/". Readings are wrapped in parentheses
	 * only when some kanji text was written, so kanji A and B with reading x yield "A / B (x)"
	 * plus tag links. r_ele must be non-null and non-empty, or get(0) throws.
	 */
	private String getJapaneseText()
	{
		final StringBuilder sb = new StringBuilder();
		if (k_ele != null && k_ele.size() > 0) {
			KanjiElement ke = k_ele.get(0);
			sb.append(ke.keb);
			sb.append(getInf(ke.ke_inf));

			for (int i=1; i<k_ele.size(); ++i) {
				sb.append(" ");
				sb.append('/');
				sb.append(" ");
				sb.append(k_ele.get(i).keb);
				sb.append(getInf(k_ele.get(i).ke_inf));
			}
		}

		final boolean haveKanji = sb.length() > 0;

		ReadingElement re = r_ele.get(0);
		if (haveKanji)
			sb.append(" (");
		sb.append(re.reb);
		sb.append(getInf(re.re_inf));
		for (int i=1; i<r_ele.size(); ++i) {
			sb.append('/');
			sb.append(r_ele.get(i).reb);
			sb.append(getInf(r_ele.get(i).re_inf));
		}
		if (haveKanji)
			sb.append(")");
		return sb.toString();
	}

	/**
	 * Compact view for one language. Senses without a gloss in lang are skipped, but numbering
	 * keeps each sense's original position, so showing only the first and third prints 1 and 3.
	 * Each sense's glosses map must be non-null.
	 */
	public String toString(String lang)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("<p>");
		sb.append("<a href=\"narau://" + HOST_ENTRY + "/" + sequence + "\">");
		sb.append(sequence + "</a><br/>\n");
		sb.append(getJapaneseText());

		if (senses != null) {
			for (int i=0; i<senses.size(); ++i) {
				Sense sense = senses.get(i);
				if (sense.glosses.containsKey(lang)) {
					sb.append("<br/>&nbsp;&nbsp;&nbsp;<font color=\"#99FF99\">");

					sb.append(i+1);
					// Restrictions appear in corner brackets, with the kanji restriction first and
					// the reading in parentheses when both exist.
					if (sense.stagr != null) {
						if (sense.stagk == null)
							sb.append("\u300c" + sense.stagr + "\u300d");
						else
							sb.append("\u300c" + sense.stagk + " (" + sense.stagr + ")\u300d");
					} else if (sense.stagk != null) {
						sb.append("\u300c" + sense.stagk + "\u300d");
					}
					sb.append(":</font> ");

					sb.append(sense.glosses.get(lang));
				}
			}
		}
		sb.append("</p>\n");
		return sb.toString();
	}

	@Override
	public String toString()
	{
		// Built once; later calls return the cached string even if the language priorities have
		// changed since.
		if (display == null) {
			final ArrayList<Language> langsPrio = Preferences.getLangsPriorities(DatabaseType.dictonary);
			final int numLangs = langsPrio.size();
			final StringBuilder sb = new StringBuilder();
			sb.append("<p>\n");
			sb.append(getJapaneseText());
			sb.append("<br/>\n");
			final String senseString = Common.getString(R.string.dictEntrySense);
			final String senseNotAvail = Common.getString(R.string.dictEntrySenseNotAvail);
			if (senses != null) {
				for (int i=0; i<senses.size(); ++i) {
					Sense sense = senses.get(i);
					sb.append("<br/>&nbsp;&nbsp;&nbsp;<font color=\"#99FF99\">");
					sb.append(String.format(senseString, i+1));

					String pos = "<br/>\n";
					// Each slash-separated pos code becomes its own italic line through
					// Informations.getInfText, so unknown codes still print as themselves.
					if (sense.pos != null) {
						pos += "<i>";
						ArrayList<String> aPos = Common.splitString(sense.pos, '/');
						final int lenAPos = aPos.size();
						for (int p=0; p<lenAPos; ++p)
							pos += "- " + Informations.getInfText(aPos.get(p)) + "<br/>\n";
						pos += "</i>";
					}

					if (sense.stagr != null) {
						if (sense.stagk == null)
							sb.append(":<br/>\u300c" + sense.stagr + "\u300d</font> " + pos);
						else
							sb.append(":<br/>\u300c" + sense.stagk + " (" + sense.stagr + ")\u300d</font> " + pos);
					}
					else if (sense.stagk != null)
						sb.append(":<br/>\u300c" + sense.stagk + "\u300d</font> " + pos);
					else
						sb.append(":</font> " + pos);

					// display the glosses languages
					int count = 0;
					// Glosses follow the preference order. count records whether any preferred
					// language had a gloss; if none did, the not-available notice is shown
					// instead.
					for (int l=0; l<numLangs; ++l) {
						String lang = langsPrio.get(l).langISO3;
						if (sense.glosses.containsKey(lang)) {
							Locale locale = Common.getLocale(lang);
							String langName = locale.getDisplayLanguage();
							sb.append("<font color=\"#FFAAAA\">");
							sb.append(langName);
							sb.append(":</font>&nbsp;");
							sb.append(sense.glosses.get(lang));
							sb.append("<br/>\n");
							++count;
						}
					}
					if (count == 0) {
						sb.append("<font color=\"#FF5555\">");
						sb.append(senseNotAvail);
						sb.append("</font><br/>\n");
					}
				}
			}
			sb.append("</p>\n");
			display = sb.toString();
		}
		return display;
	}

	private void makeSortOrder()
	{
		final String[] sortOrder = SORT_ORDER;
		final int orderLen = sortOrder.length;
		final int[] sortFactor = SORT_FACTOR;
		int sortVal = Integer.MAX_VALUE;

		// Only kanji priority tags affect the rank, and the smallest product across all forms and
		// tags wins. If a tag matches a prefix but its remainder is not an integer,
		// Integer.valueOf throws NumberFormatException.
		if (k_ele != null) {
			for (KanjiElement ke : k_ele) {
				ArrayList<String> ke_pri = ke.ke_pri;
				if (ke_pri != null) {
					final int priLen = ke_pri.size();
					for (int j=0; j<priLen; ++j) {
						String pri = ke.ke_pri.get(j);
						for (int so=0; so<orderLen; ++so) {
							String soTxt = sortOrder[so];
							if (pri.startsWith(soTxt)) {
								String valStr = pri.substring(soTxt.length());
								int val = sortFactor[so] * Integer.valueOf(valStr);
								if (val < sortVal)
									sortVal = val;
							}
						}
					}
				}
			}
		}
		if (sortVal == Integer.MAX_VALUE)
			sortVal = Integer.MAX_VALUE-1;
		sortValue = sortVal;
	}

	@Override
	public int compareTo(Entry another)
	{
		if (Integer.MAX_VALUE == sortValue)
			makeSortOrder();
		if (Integer.MAX_VALUE == another.sortValue)
			another.makeSortOrder();
		// With non-negative suffixes whose products fit in an int, ranks lie between 0 and
		// Integer.MAX_VALUE-1, so the subtraction stays in range. Lower ranks sort first and
		// unranked entries sort last.
		return sortValue - another.sortValue;
	}

}
