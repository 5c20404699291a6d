/*
 * Holds one dictionary entry: its kanji forms, kana readings and senses, and turns them into HTML
 * text and a frequency rank for sorting. An entry may start as a bare sequence number, for
 * instance when read back from a Parcel, and loadFull then fills its lists from DictionaryDB. The
 * HTML methods use the user's language priorities from Preferences and expand part-of-speech codes
 * through Informations. Comparison orders entries by a rank computed lazily from kanji priority
 * tags, while equality and hashing use only the sequence number.
 */
package org.brivaza.narau.models.dictionary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.db.DictionaryDB;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

/**
 * Each Entry is identified solely by sequence; the element and sense lists may be null until
 * loaded, and the text and rank fields are caches filled on first use.
 */
public class Entry implements Comparable<Entry>, Parcelable
{
  // Host of the URLs used for information links
  public static final String HOST_INF = "dictionary.inf";

  // Values for the ordering of entries by frequencies.
  private final static String[] SORT_ORDER = { "nf", "news", "ichi", "spec", "gai" };
  /**
   * Pairs index by index with SORT_ORDER, so a tag's number is multiplied by the factor at the
   * same position as its matching prefix.
   */
  private final static int[] SORT_FACTOR = { 500, 12000, 12001, 12002, 12003 };

  // Attributes
  public int sequence; // ent_seq - internal entry id used on keys
  public boolean partial; // true when only part of the entry has been loaded

  // Elements
  public ArrayList<KanjiElement> k_ele;
  public ArrayList<ReadingElement> r_ele;
  public ArrayList<Sense> senses;

  /**
   * Integer.MAX_VALUE marks the rank as not yet computed; makeSortOrder never stores that value,
   * so a computed rank is never recomputed unless loadFull resets it.
   */
  private int sortValue;
  /**
   * Cache for toString(); once built it is returned as is, so later changes to the lists or to the
   * language preferences do not show in it.
   */
  private String htmlText;

  public Entry(
    int sequence
  ) {
    this.sequence = sequence;
    this.k_ele = null;
    this.r_ele = null;
    this.senses = null;
    htmlText = null;
    // Starts with the uncomputed-rank marker so the first compareTo computes it.
    sortValue = Integer.MAX_VALUE;
    partial = false;
  } // Entry()

  /**
   * Does nothing for an entry that is not partial; otherwise it copies the lists of a freshly
   * loaded entry into this one.
   */
  public void loadFull() {
    if (partial) { // if we don't have a partial entry, then just drop back...
      Entry entry = DictionaryDB.loadEntry(this.sequence);
      partial = false;
      this.k_ele = entry.k_ele;
      this.r_ele = entry.r_ele;
      this.senses = entry.senses;
      // The rank may have been computed from the partial data, so it is reset to be worked out
      // again from the full kanji elements.
      sortValue = Integer.MAX_VALUE;
    }
  }

  public boolean haveLang(String iso639) {
    if (senses != null) {
      // The glosses are keyed by Language, and the code is its ISO 639-2 one
      final Language lang = Language.MAP_ISO3.get(iso639);
      for( Sense s : senses ) {
        if( s.glosses.containsKey(lang)) {
          return true;
        }
      }
    }
    return false;
  }

  public String getFirstKanjiElement() {
    // The first kanji element is taken as the headword; a null list gives null.
    return k_ele!= null? k_ele.get(0).keb: null;
  }
  public String getFirstReadingElement() {
    return r_ele!= null? r_ele.get(0).reb: null;
  }
  /**
   * Senses are the outer loop and languages the inner one, so the result comes from the earliest
   * sense holding any preferred language, in the highest-priority language that sense has. With
   * priorities German then English, a first sense with only English gives its English gloss even
   * if a later sense has German.
   */
  public String getFirstGloss() {
    // first sense that contains one of the selected languages.
    if (senses != null) {
      final ArrayList<Language> languages = Preferences.getLangsPriorities(DatabaseType.dictonary);
      for( Sense s : senses ) {
        HashMap<Language, String> glosses = s.glosses;
        for( Language lang : languages ) {
          if( glosses.containsKey(lang) )
            return glosses.get(lang);
        }
      }
    }
    // Null when there are no senses or no sense has any preferred language.
    return null;
  }

  /**
   * Each kanji form is followed by its information links and a line break; a null list gives an
   * empty string.
   */
  public String getHTMLKanjiElems() {
    StringBuilder sb = new StringBuilder();
    if( k_ele != null ) {
      for( final KanjiElement ke : k_ele ) {
        sb.append(ke.keb);
        sb.append(getInf(ke.ke_inf));
        sb.append("<br/>");
      }
    }
    return sb.toString();
  }

  public String getHTMLReadingElems() {
    StringBuilder sb = new StringBuilder();
    for (final ReadingElement re : this.r_ele) {
      sb.append(re.reb);
      sb.append(getInf(re.re_inf));
      sb.append("<br/>");
    }
    return sb.toString();
  }

  /**
   * Builds one numbered block per sense, number counted from 1, with an optional restriction
   * header, the expanded parts of speech, and the glosses of each preferred language in priority
   * order.
   */
  public String getHTMLSenses() {
    StringBuilder sb = new StringBuilder();

    if (this.senses != null) {

      final ArrayList<Language> languages = Preferences.getLangsPriorities(DatabaseType.dictonary);
      final int numLangs = languages.size();
      final String dictionaryEntrySense = Common.getString(R.string.dictionaryEntrySense);
      for (int isense = 0; isense < this.senses.size(); isense++) {
        final Sense s = this.senses.get(isense);
        sb.append("<br/>");
        sb.append("&nbsp;&nbsp;&nbsp;");
        sb.append("<font color=\"#99FF99\">");
        sb.append(String.format(dictionaryEntrySense, isense + 1));

        // The pos field holds codes separated by '/'; each one is replaced by its description from
        // Informations, or kept as is when unknown.
        String pos = "<br/>\n";
        if (s.pos != null) {
          pos += "<i>";
          final ArrayList<String> aPos = Common.splitString(s.pos, '/');
          for (int ipos = 0, lenAPos = aPos.size(); ipos < lenAPos; ipos++) {
            pos += "- " + Informations.getInfText(aPos.get(ipos)) + "<br/>\n";
          }
          pos += "</i>";
        }

        // The header shows the restriction: kanji with reading in brackets when both are set,
        // either one alone when only one is set, or just a colon when neither is.
        if (s.stagr != null) {
          if (s.stagk == null) { // reading only
            sb.append(":<br/>「" + s.stagr + "」</font> " + pos);
          } else {
            sb.append(":<br/>「"); // kanji and reading
            sb.append(s.stagk);
            sb.append(" (");
            sb.append(s.stagr);
            sb.append(")」</font> ");
            sb.append(pos);
          }
        } else {
          if (s.stagk != null) {
            sb.append(":<br/>「" + s.stagk + "」</font> " + pos);
          } else {
            sb.append(":</font> " + pos);
          }
        }
        // Only languages the user has chosen are shown, in their priority order; other glosses in
        // the sense are skipped.
        for (int ilang = 0; ilang < numLangs; ilang++) {
          final Language lang = languages.get(ilang);
          if (s.glosses.containsKey(lang)) {
            final String langName = lang.displayName;
            sb.append("<font color=\"#FFAAAA\">");
            sb.append(langName);
            sb.append(":</font>&nbsp;");
            // A gloss string holds several meanings separated by '/', each shown on its own
            // bulleted line.
            final String[] aGloss = s.glosses.get(lang).split("/");
            for (int i = 0, n = aGloss.length; i < n; i++) {
              sb.append("<br/>");
              sb.append("&nbsp;&nbsp;");
              sb.append("&bull;&nbsp;");
              sb.append(aGloss[i]);
            }
            sb.append("</ul>");
            sb.append("<br/>\n");
          }
        }
      }
    }
    return sb.toString();
  }

  private static String getInf(ArrayList<String> inf) {
    String ret = "";
    if ((inf != null) && (inf.size() != 0)) {
      StringBuilder sb = new StringBuilder(8);
      sb.append(" <i><a href=\"narau://" + HOST_INF + "/");
      sb.append(inf.get(0) + "\">" + inf.get(0) + "</a>");
      for (int i = 1; i < inf.size(); i++) {
        sb.append(",<a href=\"narau://" + HOST_INF + "/");
        sb.append(inf.get(i) + "\">" + inf.get(i) + "</a>");
      }
      sb.append("</i>");
      ret = sb.toString();
    }
    return ret;
  }

  /**
   * Produces the headword line: kanji forms joined by " / ", then readings joined by "/", in
   * brackets only when there was kanji text. For kanji 日本 and readings にほん and にっぽん the result is
   * 日本 (にほん/にっぽん), with information links after each form.
   */
  private String getJapaneseText() {
    StringBuilder sb = new StringBuilder();
    int numKE = 0;
    if( (this.k_ele != null) && (k_ele.size() > 0) ) {
      for (final KanjiElement ke : this.k_ele) {
        if (numKE > 0) {
          sb.append(" ");
          sb.append('/');
          sb.append(" ");
        }
        sb.append(ke.keb);
        sb.append(getInf(ke.ke_inf));
        ++numKE;
      }
    }
    // Checks the built text rather than the list, so a non-empty kanji list always counts, and a
    // missing one leaves the readings unbracketed.
    final boolean haveKanji = sb.length() > 0;

    if (haveKanji) {
      sb.append(" (");
    }
    int numRE = 0;
    for (final ReadingElement re : this.r_ele) {
      if (numRE > 0) {
        sb.append('/');
      }
      sb.append(re.reb);
      sb.append(getInf(re.re_inf));
      ++numRE;
    }
    if (haveKanji) {
      sb.append(")");
    }
    return sb.toString();
  }

  /**
   * Writes only senses whose glosses hold the language of the given ISO 639-2 code. Numbers keep
   * the original sense index, so skipped senses leave gaps such as 1, 3.
   */
  public String toString( String iso639) {
    StringBuilder sb = new StringBuilder();
    sb.append("<p>");
    sb.append(this.sequence);
    sb.append("<br/>\n");
    // The sequence number comes first so each entry in the output can be traced back to its key.
    sb.append(getJapaneseText());
    if (this.senses != null) {
      final Language lang = Language.MAP_ISO3.get(iso639);
      for (int j = 0; j < this.senses.size(); j++) {
        final Sense s = this.senses.get(j);
        // A language code missing from MAP_ISO3 gives a null key, which matches no gloss, so every
        // sense is skipped.
        if (!s.glosses.containsKey(lang)) {
          continue;
        }
        sb.append("<br/>");
        sb.append("&nbsp;&nbsp;&nbsp;");
        sb.append("<font color=\"#99FF99\">");
        sb.append(j + 1);
        if (s.stagr != null) {
          if (s.stagk == null) { // reading only
            sb.append("「" + s.stagr + "」");
          } else {
            sb.append("「" + s.stagk + " (" + s.stagr + ")」");
          }
        } else if (s.stagk != null) {
          sb.append("「" + s.stagk + "」");
        }
        sb.append(":</font> ");
        sb.append(s.glosses.get(lang));
      }
    }
    sb.append("</p>\n");
    return sb.toString();
  }

  @Override
  public String toString() {
    // loadFull runs before building, so a partial entry read from a Parcel is completed on its
    // first display.
    if (htmlText == null) {
      loadFull();
      StringBuilder sb = new StringBuilder();
      sb.append("<p>\n");
      sb.append(getJapaneseText());
      sb.append("<br/>\n");
      sb.append(getHTMLSenses());
      sb.append("</p>\n");
      htmlText = sb.toString();
    }
    return htmlText;
  }

  /**
   * Create a sort order value based on the frequency information of the Entry.
   * If an entry has more than one priority, the highest, i.e. the smallest value, is taken.
   */
  private void makeSortOrder() {
    final String[] sortOrder = SORT_ORDER;
    final int orderLen = sortOrder.length;
    final int[] sortFactor = SORT_FACTOR;
    int sortVal = Integer.MAX_VALUE;

    // looking at kanji priorities
    if (k_ele != null) {
      for (final KanjiElement ke : k_ele) {
        if (ke.ke_pri == null)
          continue;
        final int priLen = ke.ke_pri.size();
        for (int j = 0; j < priLen; j++) {
          final String pri = ke.ke_pri.get(j);
          for (int so = 0; so < orderLen; so++) {
            final String soTxt = sortOrder[so];
            if (pri.startsWith(soTxt)) {
              final String valStr = pri.substring(soTxt.length());
              final int val = sortFactor[so] * Integer.valueOf(valStr);
              if (val < sortVal) {
                sortVal = val;
              }
            }
          }
        }
      }
    }
    if (sortVal == Integer.MAX_VALUE) {
      sortVal = Integer.MAX_VALUE - 1;
    }
    sortValue = sortVal;
  }

  @Override
  public boolean equals( Object b ) {
    // Two entries are equal when they share a sequence number, whatever has been loaded into them.
    return (b instanceof Entry) && this.sequence == ((Entry) b).sequence;
  }

  @Override
  public int hashCode() {
    return sequence;
  }

  @Override
  public int compareTo(Entry another) {
    // Ranks are computed on demand for both sides; a smaller rank sorts first, so the most
    // frequent entries come before the rest.
    if (Integer.MAX_VALUE == sortValue)
      makeSortOrder();
    if (Integer.MAX_VALUE == another.sortValue)
      another.makeSortOrder();
    return sortValue - another.sortValue;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the sequence number is written, so element lists and cached text do not cross the
    // Parcel boundary.
    dest.writeInt(this.sequence);
  }

  /**
   * An entry read back holds only its sequence, so it is partial: loadFull reads the rest.
   */
  public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
    @Override
    public Entry createFromParcel(Parcel source) {
      final Entry entry = new Entry(source.readInt());
      entry.partial = true;
      return entry;
    }

    @Override
    public Entry[] newArray(int size) {
      return new Entry[size];
    }
  };

}
