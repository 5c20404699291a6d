/*
 * Translates dictionary information codes, such as part-of-speech tags, into readable
 * descriptions. The code and text pairs sit in a fixed table that is copied into a lookup map on
 * the first call to getInfText and reused from then on. Codes not in the table come back
 * unchanged, so callers always get something to display. Entry calls this for each '/'-separated
 * part-of-speech code of a sense when building sense HTML.
 */
package org.brivaza.narau.models.dictionary;

import java.util.HashMap;

/**
 * All members are static; callers use getInfText directly and need no instance.
 */
public final class Informations {

  /**
   * Each row is a two-element array, code first and description second; getInfText reads only
   * these two positions, so a new row must keep that shape. Codes are case sensitive, so pairs
   * such as eK and ek, uK and uk, oK and ok, or iK and ik are distinct keys with different
   * meanings. If a code were listed twice, the later row would win because it is put into the map
   * last. The lookup matches whole codes only, so adj and adj-i are separate entries and neither
   * matches the other.
   */
  private static final String[][] INFORMATIONS = new String[][]{
      {
          "MA",
          "martial arts term"
      },
      {
          "X",
          "rude or X-rated term (not displayed in educational software)"
      },
      {
          "abbr",
          "abbreviation"
      },
      {
          "adj-i",
          "adjective (keiyoushi)"
      },
      {
          "adj-na",
          "adjectival nouns or quasi-adjectives (keiyodoshi)"
      },
      {
          "adj-no",
          "nouns which may take the genitive case particle `no'"
      },
      {
          "adj-pn",
          "pre-noun adjectival (rentaishi)"
      },
      {
          "adj-t",
          "`taru' adjective"
      },
      {
          "adj-f",
          "noun or verb acting prenominally"
      },
      {
          "adj",
          "former adjective classification (being removed)"
      },
      {
          "adv",
          "adverb (fukushi)"
      },
      {
          "adv-to",
          "adverb taking the `to' particle"
      },
      {
          "arch",
          "archaism"
      },
      {
          "ateji",
          "ateji (phonetic) reading"
      },
      {
          "aux",
          "auxiliary"
      },
      {
          "aux-v",
          "auxiliary verb"
      },
      {
          "aux-adj",
          "auxiliary adjective"
      },
      {
          "Buddh",
          "Buddhist term"
      },
      {
          "chem",
          "chemistry term"
      },
      {
          "chn",
          "children's language"
      },
      {
          "col",
          "colloquialism"
      },
      {
          "comp",
          "computer terminology"
      },
      {
          "conj",
          "conjunction"
      },
      {
          "ctr",
          "counter"
      },
      {
          "derog",
          "derogatory"
      },
      {
          "eK",
          "exclusively kanji"
      },
      {
          "ek",
          "exclusively kana"
      },
      {
          "exp",
          "Expressions (phrases, clauses, etc.)"
      },
      {
          "fam",
          "familiar language"
      },
      {
          "fem",
          "female term or language"
      },
      {
          "food",
          "food term"
      },
      {
          "geom",
          "geometry term"
      },
      {
          "gikun",
          "gikun (meaning as reading)  or jukujikun (special kanji reading)"
      },
      {
          "hon",
          "honorific or respectful (sonkeigo) language"
      },
      {
          "hum",
          "humble (kenjougo) language"
      },
      {
          "iK",
          "word containing irregular kanji usage"
      },
      {
          "id",
          "idiomatic expression"
      },
      {
          "ik",
          "word containing irregular kana usage"
      },
      {
          "int",
          "interjection (kandoushi)"
      },
      {
          "io",
          "irregular okurigana usage"
      },
      {
          "iv",
          "irregular verb"
      },
      {
          "ling",
          "linguistics terminology"
      },
      {
          "m-sl",
          "manga slang"
      },
      {
          "male",
          "male term or language"
      },
      {
          "male-sl",
          "male slang"
      },
      {
          "math",
          "mathematics"
      },
      {
          "mil",
          "military"
      },
      {
          "n",
          "noun (common) (futsuumeishi)"
      },
      {
          "n-adv",
          "adverbial noun (fukushitekimeishi)"
      },
      {
          "n-suf",
          "noun, used as a suffix"
      },
      {
          "n-pref",
          "noun, used as a prefix"
      },
      {
          "n-t",
          "noun (temporal) (jisoumeishi)"
      },
      {
          "num",
          "numeric"
      },
      {
          "oK",
          "word containing out-dated kanji"
      },
      {
          "obs",
          "obsolete term"
      },
      {
          "obsc",
          "obscure term"
      },
      {
          "ok",
          "out-dated or obsolete kana usage"
      },
      {
          "on-mim",
          "onomatopoeic or mimetic word"
      },
      {
          "pn",
          "pronoun"
      },
      {
          "poet",
          "poetical term"
      },
      {
          "pol",
          "polite (teineigo) language"
      },
      {
          "pref",
          "prefix"
      },
      {
          "proverb",
          "proverb"
      },
      {
          "prt",
          "particle"
      },
      {
          "physics",
          "physics terminology"
      },
      {
          "rare",
          "rare"
      },
      {
          "sens",
          "sensitive"
      },
      {
          "sl",
          "slang"
      },
      {
          "suf",
          "suffix"
      },
      {
          "uK",
          "word usually written using kanji alone"
      },
      {
          "uk",
          "word usually written using kana alone"
      },
      {
          "v1",
          "Ichidan verb"
      },
      {
          "v2a-s",
          "Nidan verb with 'u' ending (archaic)"
      },
      {
          "v4h",
          "Yodan verb with `hu/fu' ending (archaic)"
      },
      {
          "v4r",
          "Yodan verb with `ru' ending (archaic)"
      },
      {
          "v5",
          "Godan verb (not completely classified)"
      },
      {
          "v5aru",
          "Godan verb - -aru special class"
      },
      {
          "v5b",
          "Godan verb with `bu' ending"
      },
      {
          "v5g",
          "Godan verb with `gu' ending"
      },
      {
          "v5k",
          "Godan verb with `ku' ending"
      },
      {
          "v5k-s",
          "Godan verb - Iku/Yuku special class"
      },
      {
          "v5m",
          "Godan verb with `mu' ending"
      },
      {
          "v5n",
          "Godan verb with `nu' ending"
      },
      {
          "v5r",
          "Godan verb with `ru' ending"
      },
      {
          "v5r-i",
          "Godan verb with `ru' ending (irregular verb)"
      },
      {
          "v5s",
          "Godan verb with `su' ending"
      },
      {
          "v5t",
          "Godan verb with `tsu' ending"
      },
      {
          "v5u",
          "Godan verb with `u' ending"
      },
      {
          "v5u-s",
          "Godan verb with `u' ending (special class)"
      },
      {
          "v5uru",
          "Godan verb - Uru old class verb (old form of Eru)"
      },
      {
          "vz",
          "Ichidan verb - zuru verb (alternative form of -jiru verbs)"
      },
      {
          "vi",
          "intransitive verb"
      },
      {
          "vk",
          "Kuru verb - special class"
      },
      {
          "vn",
          "irregular nu verb"
      },
      {
          "vr",
          "irregular ru verb, plain form ends with -ri"
      },
      {
          "vs",
          "noun or participle which takes the aux. verb suru"
      },
      {
          "vs-c",
          "su verb - precursor to the modern suru"
      },
      {
          "vs-s",
          "suru verb - special class"
      },
      {
          "vs-i",
          "suru verb - irregular"
      },
      {
          "kyb",
          "Kyoto-ben"
      },
      {
          "osb",
          "Osaka-ben"
      },
      {
          "ksb",
          "Kansai-ben"
      },
      {
          "ktb",
          "Kantou-ben"
      },
      {
          "tsb",
          "Tosa-ben"
      },
      {
          "thb",
          "Touhoku-ben"
      },
      {
          "tsug",
          "Tsugaru-ben"
      },
      {
          "kyu",
          "Kyuushuu-ben"
      },
      {
          "rkb",
          "Ryuukyuu-ben"
      },
      {
          "nab",
          "Nagano-ben"
      },
      {
          "hob",
          "Hokkaido-ben"
      },
      {
          "vt",
          "transitive verb"
      },
      {
          "vulg",
          "vulgar expression or word"
      },
      {
          "adj-kari",
          "`kari' adjective (archaic)"
      },
      {
          "adj-ku",
          "`ku' adjective (archaic)"
      },
      {
          "adj-shiku",
          "`shiku' adjective (archaic)"
      },
      {
          "adj-nari",
          "archaic/formal form of na-adjective"
      },
      {
          "n-pr",
          "proper noun"
      },
      {
          "v-unspec",
          "verb unspecified"
      },
      {
          "v4k",
          "Yodan verb with `ku' ending (archaic)"
      },
      {
          "v4g",
          "Yodan verb with `gu' ending (archaic)"
      },
      {
          "v4s",
          "Yodan verb with `su' ending (archaic)"
      },
      {
          "v4t",
          "Yodan verb with `tsu' ending (archaic)"
      },
      {
          "v4n",
          "Yodan verb with `nu' ending (archaic)"
      },
      {
          "v4b",
          "Yodan verb with `bu' ending (archaic)"
      },
      {
          "v4m",
          "Yodan verb with `mu' ending (archaic)"
      },
      {
          "v2k-k",
          "Nidan verb (upper class) with `ku' ending (archaic)"
      },
      {
          "v2g-k",
          "Nidan verb (upper class) with `gu' ending (archaic)"
      },
      {
          "v2t-k",
          "Nidan verb (upper class) with `tsu' ending (archaic)"
      },
      {
          "v2d-k",
          "Nidan verb (upper class) with `dzu' ending (archaic)"
      },
      {
          "v2h-k",
          "Nidan verb (upper class) with `hu/fu' ending (archaic)"
      },
      {
          "v2b-k",
          "Nidan verb (upper class) with `bu' ending (archaic)"
      },
      {
          "v2m-k",
          "Nidan verb (upper class) with `mu' ending (archaic)"
      },
      {
          "v2y-k",
          "Nidan verb (upper class) with `yu' ending (archaic)"
      },
      {
          "v2r-k",
          "Nidan verb (upper class) with `ru' ending (archaic)"
      },
      {
          "v2k-s",
          "Nidan verb (lower class) with `ku' ending (archaic)"
      },
      {
          "v2g-s",
          "Nidan verb (lower class) with `gu' ending (archaic)"
      },
      {
          "v2s-s",
          "Nidan verb (lower class) with `su' ending (archaic)"
      },
      {
          "v2z-s",
          "Nidan verb (lower class) with `zu' ending (archaic)"
      },
      {
          "v2t-s",
          "Nidan verb (lower class) with `tsu' ending (archaic)"
      },
      {
          "v2d-s",
          "Nidan verb (lower class) with `dzu' ending (archaic)"
      },
      {
          "v2n-s",
          "Nidan verb (lower class) with `nu' ending (archaic)"
      },
      {
          "v2h-s",
          "Nidan verb (lower class) with `hu/fu' ending (archaic)"
      },
      {
          "v2b-s",
          "Nidan verb (lower class) with `bu' ending (archaic)"
      },
      {
          "v2m-s",
          "Nidan verb (lower class) with `mu' ending (archaic)"
      },
      {
          "v2y-s",
          "Nidan verb (lower class) with `yu' ending (archaic)"
      },
      {
          "v2r-s",
          "Nidan verb (lower class) with `ru' ending (archaic)"
      },
      {
          "v2w-s",
          "Nidan verb (lower class) with `u' ending and `we' conjugation (archaic)"
      },
      {
          "archit",
          "architecture term"
      },
      {
          "astron",
          "astronomy, etc. term"
      },
      {
          "baseb",
          "baseball term"
      },
      {
          "biol",
          "biology term"
      },
      {
          "bot",
          "botany term"
      },
      {
          "bus",
          "business term"
      },
      {
          "econ",
          "economics term"
      },
      {
          "eng",
          "engineering term"
      },
      {
          "fin",
          "finance term"
      },
      {
          "geol",
          "geology, etc. term"
      },
      {
          "law",
          "law, etc. term"
      },
      {
          "med",
          "medicine, etc. term"
      },
      {
          "music",
          "music term"
      },
      {
          "Shinto",
          "Shinto term"
      },
      {
          "sports",
          "sports term"
      },
      {
          "sumo",
          "sumo term"
      },
      {
          "zool",
          "zoology term"
      },
      {
          "joc",
          "jocular, humorous term"
      }
  };


  /**
   * Stays null until the first lookup and is then kept for the life of the process, holding one
   * mapping per distinct code in the table.
   */
  private static HashMap<String, String> infMap = null;


  /**
   * Builds the map from the table on the first call, then answers by exact lookup. For example,
   * getInfText("v5k") returns "Godan verb with `ku' ending", while getInfText("xyz") returns "xyz"
   * because that code has no row.
   */
  public static String getInfText(String inf) {
    if (infMap == null) {
      // The map is sized to the row count so it can hold every code from the start.
      int size = INFORMATIONS.length;
      infMap = new HashMap<String, String>(size);
      // Rows are copied in table order, so when a code repeats, its last row is the one kept.
      for (int i = 0; i < size; ++i) {
        infMap.put(INFORMATIONS[i][0], INFORMATIONS[i][1]);
      }
    }

    // A HashMap returns null both for a missing code and for a null argument.
    String ret = infMap.get(inf);
    // Unknown codes fall back to the code itself, so the output still shows the raw tag rather
    // than an empty string; a null argument therefore comes back as null.
    return ret != null ? ret : inf;
  }
}
