/*
 * Holds an online translation as a service name plus ready-to-show HTML. The parsing constructor
 * picks a parser by the service's string resource id. That parser turns the raw response into HTML
 * and a result count, and only those two values are kept; the parser object is dropped. Parcelling
 * appends the service and the HTML after the base fields. Identity combines the term, both
 * languages and the service.
 */
package org.brivaza.narau.models.history;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.utils.Language;

public class OnlineResult extends SearchResult
{
	final public String service;
	final public String html;

	public OnlineResult(final Date date, final String searchTerm, final int numResults, final Language sourceLang,
			final Language destLang, final String service, final String html)
	{
		super(date, searchTerm, numResults, sourceLang, destLang);
		this.service = service;
		this.html = html;
	}

	/**
	 * numResults starts at 0 because super must run first; the real count is set once the parser
	 * has run. An unknown id throws InvalidParameterException.
	 */
	public OnlineResult(final int id, final String searchTerm, final Language fromLang, final Language toLang,
			final StringBuilder response) throws IOException
	{
		super(new Date(), searchTerm, 0, fromLang, toLang);
		Translation t;
		switch (id)
		{
		case R.string.dictionaryOnlineGoogle:
			t = new GoogleTranslation(response.toString());
			break;
		case R.string.dictionaryOnlineBing:
			// The builder is passed as is and the parser deletes from it in place, so the caller's
			// buffer loses the callback wrapper.
			t = new MicrosoftTranslation(response);
			break;
		case R.string.dictionaryOnlineMyMemory:
			t = new MyMemoryTranslation(response.toString());
			break;
		default:
			throw new InvalidParameterException("serviceStringId: unknown service");
		}
		numResults = t.getNumResults();
		service = Common.getString(id);
		// For Google and MyMemory, toString builds the HTML on first call and caches it in the
		// parser's html field.
		html = t.toString();
	}

	/**
	 * A missing value is shown as the literal text "null". Any other text is HTML-escaped, so
	 * characters such as < and & appear as text rather than markup.
	 */
	private static String htmlText(final String text)
	{
		return (text == null) ? "null" : TextUtils.htmlEncode(text);
	}

	/**
	 * Subclasses fill html either while parsing or lazily in their own toString override; this
	 * default toString just returns the field.
	 */
	private static abstract class Translation
	{
		abstract protected int getNumResults();

		protected String html;

		@Override
		public String toString()
		{
			return html;
		}
	}

	private static class MicrosoftTranslation extends Translation
	{
		static final String PATTERN_HR = "(<hr\\s*/>)";
		static final String REPLACEMENT = "<br/><br/>";
		/**
		 * Only the lengths of the JavaScript wrapper matter: 35 characters for the prefix and 4
		 * for the suffix, computed from the literals.
		 */
		static final int BING_START_RESULT = "onDictComplete(decodeURIComponent(\"".length();
		static final int BING_END_RESULT = "\"));".length();

		int numResults;

		MicrosoftTranslation(final StringBuilder originalResponse) throws UnsupportedEncodingException
		{
			// More than 39 characters must be present, so at least one payload character remains
			// after both wrapper parts are stripped. Otherwise the count is 0 and the localized
			// no-result text is used.
			if (originalResponse.length() > BING_START_RESULT + BING_END_RESULT)
			{
				// strip the JavaScript callback wrapper around the encoded result
				originalResponse.delete(0, BING_START_RESULT);
				// The suffix is cut using the length after the prefix is gone, so it removes the
				// last 4 characters of what remains.
				originalResponse.delete((originalResponse.length() - BING_END_RESULT), originalResponse.length());
				// The payload is URL-encoded and is decoded as UTF-8, with '+' turning into a
				// space.
				final String response = URLDecoder.decode(originalResponse.toString(), "UTF-8");
				final Pattern p = Pattern.compile(PATTERN_HR);
				final Matcher m = p.matcher(response);
				// The <hr/> separators divide the answers: one answer more than separators.
				numResults = 1;
				while (m.find())
				{
					++numResults;
				}
				// replaceAll resets the matcher and swaps every separator (whitespace is allowed
				// before the slash). For example, "a<hr/>b<hr />c" counts 3 results and becomes
				// "a<br/><br/>b<br/><br/>c".
				html = m.replaceAll(REPLACEMENT);
			}
			else
			{
				numResults = 0;
				html = Common.getString(R.string.dictionaryNoResult);
			}
		}

		@Override
		protected int getNumResults()
		{
			return numResults;
		}
	}

	/**
	 * Parses while being constructed. It sets html only for a non-200 status; otherwise toString
	 * renders the matches later.
	 */
	private static class MyMemoryTranslation extends Translation
	{
		private String text;
		private ArrayList<Match> matches = null;

		@Override
		protected int getNumResults()
		{
			// The count is 0 whenever no matches array was read, which covers error statuses.
			int numMatches = 0;
			if (matches != null)
			{
				numMatches = matches.size();
			}
			return numMatches;
		}

		MyMemoryTranslation(final String text) throws IOException
		{
			html = null;
			this.text = text;
			parse();
		}

		private void parse() throws IOException
		{
			final StringReader sr = new StringReader(text);
			final JsonReader jr = new JsonReader(sr);
			jr.beginObject();
			int responseStatus = 0;
			String responseDetail = null;
			while (jr.hasNext())
			{
				final String name = jr.nextName();
				// Matches are taken only if responseStatus was already read as 200 earlier in the
				// same object. If "matches" comes before the status, it falls through to skipValue
				// and is lost.
				if ((HttpStatus.SC_OK == responseStatus) && (JsonToken.BEGIN_ARRAY == jr.peek()) && "matches".equals(name))
				{
					matches = new ArrayList<Match>();
					jr.beginArray();
					while (jr.hasNext())
					{
						matches.add(new Match(jr));
					}
					jr.endArray();
				}
				else if ("responseStatus".equals(name))
				{
					responseStatus = jr.nextInt();
				}
				else if ("responseDetails".equals(name))
				{
					responseDetail = jr.nextString();
				}
				else
				{
					jr.skipValue();
				}
			}
			jr.endObject();
			jr.close();
			// Setting html here makes toString return the error text without rendering any
			// matches.
			if (HttpStatus.SC_OK != responseStatus)
			{
				if ((responseDetail != null) && !responseDetail.isEmpty())
				{
					// For example, a detail of "Bad pair" with status 403 becomes "Bad pair
					// (403)".
					html = htmlText(responseDetail) + " (" + responseStatus + ")";
				}
				else
				{
					html = "Error " + responseStatus;
				}
			}
		}

		@Override
		public String toString()
		{
			// html is built once and cached, so later calls return the same string.
			if (html == null)
			{
				if (matches != null)
				{
					final StringBuilder sb = new StringBuilder();
					for (final Match match : matches)
					{
						sb.append(match.toString());
					}
					html = sb.toString();
				}
				else
				{
					// This branch covers a 200 status that came without a matches array.
					html = Common.getString(R.string.dictionaryNoResult);
				}
			}
			return html;
		}

		class Match
		{
			/**
			 * The -1 defaults mark fields that were not in the JSON. toString shows usageCount
			 * only above 0 and match only from 0 upward, but it always prints id.
			 */
			long id = -1;
			String segment;
			String translation;
			int usageCount = -1;
			String subject = null;
			String reference;
			double match = -1;
			String quality = null;
			String createdBy = null;
			String lastUpdateBy = null;
			String createdDate = null;
			String lastUpdateDate = null;

			public Match(final JsonReader jr) throws IOException
			{
				parse(jr);
			}

			private void parse(final JsonReader jr) throws IOException
			{
				jr.beginObject();
				while (jr.hasNext())
				{
					final String name = jr.nextName();
					// JSON nulls are skipped before the field dispatch, so nextString is never
					// called on a null and that field keeps its default.
					if (JsonToken.NULL == jr.peek())
					{
						jr.skipValue();
					}
					else if ("id".equals(name))
					{
						id = jr.nextLong();
					}
					else if ("segment".equals(name))
					{
						segment = jr.nextString().trim();
					}
					else if ("translation".equals(name))
					{
						translation = jr.nextString().trim();
					}
					else if ("quality".equals(name))
					{
						quality = jr.nextString().trim();
					}
					else if ("reference".equals(name))
					{
						reference = jr.nextString().trim();
					}
					else if ("usage-count".equals(name))
					{
						usageCount = jr.nextInt();
					}
					else if ("subject".equals(name))
					{
						subject = jr.nextString().trim();
					}
					else if ("created-by".equals(name))
					{
						createdBy = jr.nextString().trim();
					}
					else if ("last-updated-by".equals(name))
					{
						lastUpdateBy = jr.nextString().trim();
					}
					else if ("create-date".equals(name))
					{
						createdDate = jr.nextString().trim();
					}
					else if ("last-update-date".equals(name))
					{
						lastUpdateDate = jr.nextString().trim();
					}
					else if ("match".equals(name))
					{
						match = jr.nextDouble();
					}
					else
					{
						jr.skipValue();
					}
				}
				jr.endObject();
			}

			@Override
			public String toString()
			{
				// The segment, translation and subject are always printed, showing "null" when
				// absent. The other text fields appear only when they are non-empty.
				final StringBuilder sb = new StringBuilder();
				sb.append("<p>");
				sb.append(htmlText(segment));
				sb.append(":&nbsp;<b>");
				sb.append(htmlText(translation));
				sb.append("</b><br/>");
				sb.append("Subject:&nbsp;");
				sb.append(htmlText(subject));
				if ((quality != null) && !quality.isEmpty())
				{
					sb.append("<br/>");
					sb.append("Quality:&nbsp;");
					sb.append(htmlText(quality));
				}

				if ((reference != null) && !reference.isEmpty())
				{
					sb.append("<br/>");
					sb.append("Reference:&nbsp;");
					sb.append(htmlText(reference));
				}
				if ((createdBy != null) && !createdBy.isEmpty())
				{
					sb.append("<br/>");
					sb.append("Created by:&nbsp;");
					sb.append(htmlText(createdBy));
				}
				if ((createdDate != null) && !createdDate.isEmpty())
				{
					sb.append("<br/>");
					sb.append("Created date:&nbsp;");
					sb.append(htmlText(createdDate));
				}
				if ((lastUpdateBy != null) && !lastUpdateBy.isEmpty())
				{
					sb.append("<br/>");
					sb.append("Last update by:&nbsp;");
					sb.append(htmlText(lastUpdateBy));
				}
				if ((lastUpdateDate != null) && !lastUpdateDate.isEmpty())
				{
					sb.append("<br/>");
					sb.append("Last update date:&nbsp;");
					sb.append(htmlText(lastUpdateDate));

				}
				if (usageCount > 0)
				{
					sb.append("<br/>");
					sb.append("Usage count:&nbsp;");
					sb.append(usageCount);

				}
				if (match >= 0)
				{
					sb.append("<br/>");
					sb.append("Match:&nbsp;");
					sb.append(match);
				}
				sb.append("<br/><i>");
				sb.append("id:&nbsp;");
				sb.append(id);
				sb.append("</i><br/>");
				sb.append("</p>\n");
				return sb.toString();
			}
		}
	}

	/**
	 * Reads the "sentences" and "dict" arrays of the response and skips every other key.
	 */
	private static class GoogleTranslation extends Translation
	{
		final String text;
		ArrayList<Dict> dicts = null;
		ArrayList<Sentence> sentences = null;

		GoogleTranslation(final String text) throws IOException
		{
			this.text = text;
			parse();
		}

		private void parse() throws IOException
		{
			final StringReader sr = new StringReader(text);
			final JsonReader jr = new JsonReader(sr);
			jr.beginObject();
			while (jr.hasNext())
			{
				final String name = jr.nextName();
				if ("sentences".equals(name))
				{
					jr.beginArray();
					sentences = new ArrayList<Sentence>();
					while (jr.hasNext())
					{
						sentences.add(new Sentence(jr));
					}
					jr.endArray();
				}
				else if ("dict".equals(name))
				{
					jr.beginArray();
					dicts = new ArrayList<Dict>();
					while (jr.hasNext())
					{
						dicts.add(new Dict(jr));
					}
					jr.endArray();
				}
				else
				{
					jr.skipValue();
				}
			}
			jr.endObject();
			jr.close();
		}

		@Override
		protected int getNumResults()
		{
			// Always reports one result, even when no sentences or dictionary entries were parsed.
			return 1;
		}

		@Override
		public String toString()
		{
			// Sentences fill the first paragraph and dictionary groups the second. Both paragraph
			// tags are written even when their lists are null.
			if (html == null)
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("<p>");
				if (sentences != null)
				{
					for (final Sentence sentence : sentences)
					{
						sb.append(sentence.toString());
					}
				}
				sb.append("</p><p>");
				if (dicts != null)
				{
					for (final Dict dict : dicts)
					{
						sb.append(dict.toString());
					}
				}
				sb.append("</p>");
				html = sb.toString();
			}
			return html;
		}

		/**
		 * Keys missing from the JSON leave their fields null.
		 */
		class Sentence
		{
			String trans;
			String orig;
			String translit;
			String srcTranslit;

			public Sentence(final JsonReader jr) throws IOException
			{
				parse(jr);
			}

			private void parse(final JsonReader jr) throws IOException
			{
				jr.beginObject();
				while (jr.hasNext())
				{
					final String name = jr.nextName();
					if ("trans".equals(name))
					{
						trans = jr.nextString();
					}
					else if ("orig".equals(name))
					{
						orig = jr.nextString();
					}
					else if ("translit".equals(name))
					{
						translit = jr.nextString();
					}
					else if ("src_translit".equals(name))
					{
						srcTranslit = jr.nextString();
					}
					else
					{
						jr.skipValue();
					}
				}
				jr.endObject();
			}

			@Override
			public String toString()
			{
				final StringBuilder sb = new StringBuilder();
				sb.append(htmlText(orig));
				sb.append(":<br/>");
				sb.append(htmlText(trans));
				// Transliteration is shown only when it is non-empty, and the source
				// transliteration only inside it. The result looks like
				// "orig:<br/>trans&nbsp;(translit: srcTranslit)<br/>".
				if ((translit != null) && !translit.isEmpty())
				{
					sb.append("&nbsp;");
					sb.append("(");
					sb.append(htmlText(translit));
					if ((srcTranslit != null) && !srcTranslit.isEmpty())
					{
						sb.append(": ");
						sb.append(htmlText(srcTranslit));
					}
					sb.append(")");
				}
				sb.append("<br/>");
				return sb.toString();
			}
		}

		/**
		 * entries starts as an empty list and terms as null. A repeated "term" or "entry" key
		 * replaces the earlier list.
		 */
		class Dict
		{
			String pos = null;
			ArrayList<String> terms = null;
			ArrayList<Entry> entries = new ArrayList<Entry>();

			Dict(final JsonReader jr) throws IOException
			{
				parse(jr);
			}

			void parse(final JsonReader jr) throws IOException
			{
				jr.beginObject();
				while (jr.hasNext())
				{
					final String name = jr.nextName();
					if ("pos".equals(name))
					{
						pos = jr.nextString();
					}
					else if ("term".equals(name))
					{
						terms = new ArrayList<String>();
						jr.beginArray();
						while (jr.hasNext())
						{
							terms.add(jr.nextString());
						}
						jr.endArray();
					}
					else if ("entry".equals(name))
					{
						entries = new ArrayList<Entry>();
						jr.beginArray();
						while (jr.hasNext())
						{
							entries.add(new Entry(jr));
						}
						jr.endArray();
					}
					else
					{
						jr.skipValue();
					}
				}
				jr.endObject();
			}

			@Override
			public String toString()
			{
				final StringBuilder sb = new StringBuilder();
				// A group without "pos" begins with the text "null".
				sb.append(htmlText(pos));
				if (terms != null)
				{
					sb.append(": ");
					for (final String term : terms)
					{
						sb.append(htmlText(term));
						sb.append("&nbsp;");
					}
				}
				sb.append("<br/>");
				if (entries != null)
				{
					for (final Entry entry : entries)
					{
						sb.append(entry.toString());
					}
				}
				sb.append("<br/>");
				return sb.toString();
			}
		}

		class Entry
		{
			String word = null;
			double score = 0;
			/**
			 * Starts empty, so an entry with no reverse_translation key renders no reverse words.
			 */
			ArrayList<String> reverseTranslation = new ArrayList<String>();

			Entry(final JsonReader jr) throws IOException
			{
				parse(jr);
			}

			void parse(final JsonReader jr) throws IOException
			{
				jr.beginObject();
				while (jr.hasNext())
				{
					final String name = jr.nextName();
					if ("word".equals(name))
					{
						word = jr.nextString();
					}
					else if ("reverse_translation".equals(name))
					{
						reverseTranslation = new ArrayList<String>();
						jr.beginArray();
						while (jr.hasNext())
						{
							reverseTranslation.add(jr.nextString());
						}
						jr.endArray();
					}
					else if ("score".equals(name))
					{
						score = jr.nextDouble();
					}
					else
					{
						jr.skipValue();
					}
				}
				jr.endObject();
			}

			@Override
			public String toString()
			{
				final StringBuilder sb = new StringBuilder();
				sb.append(htmlText(word));
				sb.append("&nbsp;(");
				// The score is a fraction that is truncated to a whole percent and padded to width
				// 2. For example, 0.057 gives " 5%" and 0.5 gives "50%".
				sb.append(String.format("%1$2d%%", (int) (score * 100)));
				sb.append("):&nbsp;");
				if (reverseTranslation != null)
				{
					for (final String rt : reverseTranslation)
					{
						sb.append(htmlText(rt));
						sb.append("&nbsp;");
					}
				}
				sb.append("<br/>");
				return sb.toString();
			}
		}
	}

	/**
	 * Parcelable
	 **/

	public static final Parcelable.Creator<OnlineResult> CREATOR = new Creator<OnlineResult>()
	{
		@Override
		public OnlineResult createFromParcel(final Parcel source)
		{
			return new OnlineResult(source);
		}

		@Override
		public OnlineResult[] newArray(final int size)
		{
			return new OnlineResult[size];
		}
	};

	/**
	 * Reads the service and then the HTML, after the base fields, in the same order writeToParcel
	 * wrote them.
	 */
	protected OnlineResult(final Parcel in)
	{
		super(in);
		service = in.readString();
		html = in.readString();
	}

	@Override
	public String getDisplayLanguage()
	{
		// Shows the service on one line, then "source/destination" on the next.
		return service + "\n" + sourceLang.displayName + "/" + destLang.displayName;
	}

	@Override
	public long getId()
	{
		// The hashes are widened to long and summed. Adding the service separates the same term
		// and language pair looked up through different services.
		return (long) searchTerm.hashCode() + sourceLang.langISO3.hashCode() + destLang.langISO3.hashCode()
				+ service.hashCode();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(service);
		dest.writeString(html);
	}
}
