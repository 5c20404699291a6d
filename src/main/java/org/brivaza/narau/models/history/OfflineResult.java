/*
 * Records an offline dictionary search for the history. It has no destination language, and it
 * carries a public list of dictionary ids that both public constructors leave empty. Parcelling
 * writes the base fields, then the id count, then each id. The parcel constructor reads them back
 * in that order. Identity depends only on the search term and the source language.
 */
package org.brivaza.narau.models.history;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.brivaza.narau.utils.Language;

public class OfflineResult extends SearchResult
{
	final public ArrayList<Integer> dictionaryIds;

	public OfflineResult(final String searchTerm, final Language lang, final int numResults)
	{
		this(new Date(), searchTerm, lang, numResults);
	}

	public OfflineResult(final Date date, final String searchTerm, final Language lang, final int numResults)
	{
		super(date, searchTerm, numResults, lang, null);
		// numResults only sets the list's starting capacity; the list itself starts with size 0.
		dictionaryIds = new ArrayList<Integer>(numResults);
	}

	/**
	 * Parcelable
	 **/

	public static final Parcelable.Creator<OfflineResult> CREATOR = new Creator<OfflineResult>()
	{
		@Override
		public OfflineResult createFromParcel(final Parcel source)
		{
			return new OfflineResult(source);
		}

		@Override
		public OfflineResult[] newArray(final int size)
		{
			return new OfflineResult[size];
		}
	};

	protected OfflineResult(final Parcel in)
	{
		super(in);
		// The count written by writeToParcel tells how many ints follow, so the read order must
		// match the write order exactly.
		final int numResults = in.readInt();
		dictionaryIds = new ArrayList<Integer>(numResults);
		final ArrayList<Integer> dicoIds = dictionaryIds;
		for (int i = 0; i < numResults; ++i)
		{
			dicoIds.add(in.readInt());
		}
	}

	@Override
	public String getDisplayLanguage()
	{
		return sourceLang.displayName;
	}

	@Override
	public long getId()
	{
		// Each hash is widened to long before the addition, so the int hashes add without int
		// overflow. The destination language plays no part, since it is always null here.
		return (long) searchTerm.hashCode() + sourceLang.langISO3.hashCode();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		super.writeToParcel(dest, flags);
		final ArrayList<Integer> dicoIds = dictionaryIds;
		final int numDicos = dicoIds.size();
		dest.writeInt(numDicos);
		for (int i = 0; i < numDicos; ++i)
		{
			dest.writeInt(dicoIds.get(i));
		}
	}
}
