package org.brivaza.narau.models.dictionary;

import java.util.ArrayList;

/**
 * All fields start null. Entry checks ke_inf and ke_pri for null before use.
 */
public class KanjiElement
{
// keb - kanji element, usually containing a kanji, but can be
// written in kana.
  public String keb = null;
// ke_inf - kanji information
  public ArrayList<String> ke_inf = null;
// ke_pri - priority
  public ArrayList<String> ke_pri = null;
}
