/*
 * Activity with no view of its own that handles an entry link. When the intent URI's host is
 * Entry.HOST_INF, it looks up the URI's last path segment with Informations.getInfText and shows
 * the text in a long toast.
 */
package org.brivaza.narau.common.dictionary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import org.brivaza.narau.models.dictionary.Entry;
import org.brivaza.narau.models.dictionary.Informations;

public class EntryDetailFragment extends FragmentActivity
{
	// Log
	public static final String TAG= EntryDetailFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = super.getIntent();
		final Uri uri = intent.getData();

		if(uri != null)
		{
			// Get information about the path
			final String host = uri.getHost();
			final String item = uri.getLastPathSegment();
			if(Entry.HOST_INF.equals(host))
			{
				final String info = Informations.getInfText(item);
				if(info != null)
				{
					final Context context = this;
					final Toast toast = Toast.makeText(context, info, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		// Finishes on every path, even with no URI or no text found.
		super.finish();
	}
}
