/*
 * Holds one sense: glosses keyed by language code, slash-separated pos codes, and stagk/stagr
 * restrictions.
 */
package org.brivaza.narau.dictionary.jmdict;

import java.util.HashMap;

public class Sense
{
	public HashMap<String,String> glosses;
	public String pos;
	public String stagk;
	public String stagr;
	public String xref;

	public Sense()
	{
		glosses = null;
		pos = null;
		stagk = null;
		stagr = null;
		xref = null;
	}
}
