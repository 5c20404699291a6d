package org.brivaza.narau.models.dictionary;

import java.util.ArrayList;

/**
 * All fields start null. getInf accepts a null re_inf and renders nothing for it.
 */
public class ReadingElement {
    // re_pri - priority
    public ArrayList<String> re_pri = null;
    // reb - reading element containing the kana reading
    public String reb = null;
    // re_nokanji - set when the reading does not describe the kanji
    public String re_nokanji = null;
    // re_restr - This restricts the reb to one kanji reading (restr)
    public ArrayList<String> re_restr = null;
    // re_inf - reading information
    public ArrayList<String> re_inf = null;
}
