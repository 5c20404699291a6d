/*
 * Base record for a history entry: date, search term, result count and source/destination
 * languages. It sorts newest first, and its equality and hash come from the subclass's getId.
 * Parcelling writes the date in milliseconds, the term, the source ISO3 code, the destination ISO3
 * code or the "null" marker, and then the count. Subclasses append their own fields after these.
 */
package org.brivaza.narau.models.history;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.brivaza.narau.utils.Language;

public abstract class SearchResult implements Comparable<SearchResult>, Parcelable
{
	final public Date date;
	final public String searchTerm;
	public int numResults;
	final public Language sourceLang;
	final public Language destLang;

	public SearchResult(final Date date, final String searchTerm, final int numResults, final Language srcLang,
			final Language dstLang)
	{
		this.date = date;
		this.searchTerm = searchTerm;
		this.numResults = numResults;
		sourceLang = srcLang;
		destLang = dstLang;
	}

	@Override
	public int compareTo(final SearchResult another)
	{
		// The comparison is reversed, so sorting puts the latest date first. For example, a result
		// from a later day compares negative against an earlier one.
		return another.date.compareTo(date);
	}

	public abstract String getDisplayLanguage();

	public abstract long getId();

	/**********************************************************************
	 * {@link Object} methods
	 **********************************************************************/

	@Override
	public boolean equals(final Object o)
	{
		boolean equal;
		if (o == this)
		{
			equal = true;
		}
		else if (o instanceof SearchResult)
		{
			final SearchResult s2 = (SearchResult) o;
			// Two results with the same id are equal, even if their dates or subclasses differ.
			equal = (getId() == s2.getId());
		}
		else
		{
			equal = false;
		}
		return equal;
	}

	@Override
	public int hashCode()
	{
		// Derived from getId just as equals is, so equal results always share a hash code.
		return Long.valueOf(getId()).hashCode();
	}

	/**********************************************************************
	 * {@link Parcelable} methods and constructor
	 **********************************************************************/

	private static final String NULL = "null";

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeLong(date.getTime());
		dest.writeString(searchTerm);
		dest.writeString(sourceLang.langISO3);
		// A missing destination is written as the "null" marker string, which the reading
		// constructor turns back into null.
		if (destLang == null)
		{
			dest.writeString(NULL);
		}
		else
		{
			dest.writeString(destLang.langISO3);
		}
		dest.writeInt(numResults);
	}

	protected SearchResult(final Parcel in)
	{
		date = new Date(in.readLong());
		searchTerm = in.readString();
		// Languages are restored by looking up their ISO3 code in Language.MAP_ISO3.
		sourceLang = Language.MAP_ISO3.get(in.readString());
		final String dest = in.readString();
		if (NULL.equals(dest))
		{
			destLang = null;
		}
		else
		{
			destLang = Language.MAP_ISO3.get(dest);
		}
		// Each read follows the order writeToParcel used; subclasses then continue reading their
		// own fields.
		numResults = in.readInt();
	}
}
