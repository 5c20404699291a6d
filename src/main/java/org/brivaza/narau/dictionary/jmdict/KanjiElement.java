/*
 * Holds one kanji form: Entry shows keb, links ke_inf codes and ranks by ke_pri tags.
 */
package org.brivaza.narau.dictionary.jmdict;

import java.util.ArrayList;

public class KanjiElement
{
	public String keb;
	public ArrayList<String> ke_inf;
	public ArrayList<String> ke_pri;

	public KanjiElement()
	{
		keb = null;
		ke_inf = null;
		ke_pri = null;
	}
}
