/*
 * Represents one language entry in a selectable list. It holds a locale, a lang key and a
 * selection flag that starts as true. toString returns the locale's display language, and identity
 * depends on lang alone.
 */
package org.brivaza.narau.preferences;

import java.util.Locale;

public class LangLineModel
{
	private boolean selected   = true;
	private Locale  locale     = null;
	private String  languageName = null;
	private String  lang       = null;

	public LangLineModel(Locale locale, String lang)
	{
		this.locale = locale;
		// The display name is captured once, in the default locale current at construction.
		this.languageName = locale.getDisplayLanguage();
		this.lang = lang;
	}
	
	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public Locale getLocale()
	{
		return this.locale;
	}

	public String getLang()
	{
		return lang;
	}

	@Override
	public String toString()
	{
		return this.languageName;
	}

	@Override
	public boolean equals(Object o) 
	{
		// Entries with the same lang are equal even if their locales differ. Lang must be non-null
		// here and in hashCode.
		if (o instanceof LangLineModel)
		{
			return lang.equals(((LangLineModel)o).lang);
		}
		return false;
	}

	@Override
	public int hashCode() 
	{
		return lang.hashCode();
	}
}
