/*
 * Holds one reading of an entry: Entry shows reb and links re_inf codes, and every field starts
 * null.
 */
package org.brivaza.narau.dictionary.jmdict;

import java.util.ArrayList;

public class ReadingElement
{
	public ArrayList<String> re_inf;
	public String re_nokanji;
	public ArrayList<String> re_pri;
	public ArrayList<String> re_restr;
	public String reb;

	public ReadingElement()
	{
		re_inf = null;
		re_nokanji = null;
		re_pri = null;
		re_restr = null;
		reb = null;
	}
}
