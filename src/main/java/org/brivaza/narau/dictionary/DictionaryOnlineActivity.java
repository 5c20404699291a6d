/*
 * Online translation screen: the user types a term, picks source and target languages and one of
 * the services in SERVICES, and a search sends an HTTP GET from GetTranslationTask off the UI
 * thread. The task builds the request from the service's row in SERVICE_QUERIES. When the row
 * names a cookie page, it first reuses cookies stored in HistoryDB or fetches and stores new ones.
 * onPostExecute wraps the response text in an OnlineResult, shows its HTML and adds it to the
 * history. serviceId, languageSource and languageDest are the shared state: dialogs, history
 * selection and saved state set them, and updateCurrentLangPair and updateButtonSearchText refresh
 * the buttons and the stored preferences after a change.
 */
package org.brivaza.narau.dictionary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.brivaza.narau.R;
import org.brivaza.narau.db.HistoryDB;
import org.brivaza.narau.models.history.OnlineResult;
import org.brivaza.narau.models.history.SearchResult;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

/**
 * Listens for all three single-choice dialogs; the tag on each dialog's list view tells onClick
 * which one answered.
 */
public class DictionaryOnlineActivity extends DictionaryBase
	implements DialogInterface.OnClickListener {

	private static final String TAG = DictionaryOnlineActivity.class.getSimpleName();

	/**
	 * These dialog tags are string resource ids, and showDialogChooseLang also uses them as the
	 * language dialog titles; as case labels in onClick they must be distinct constants.
	 */
	private static final int TAG_CHOOSE_DICT = R.string.dictionaryOnlineSearchWith;

	private static final int TAG_CHOOSE_LANG_SRC = R.string.dictionaryOnlineLangSource;

	private static final int TAG_CHOOSE_LANG_DST = R.string.dictionaryOnlineLangTarget;

	private static final String USER_AGENT;

	static {
		// Read once when the class loads and sent as the User-Agent of every request
		// getRawTranslation makes.
		USER_AGENT = System.getProperty("http.agent");
	}

	private static final String KEY_HTML_RESULT = "KEY_HTML_RESULT";

	private static final String KEY_SERVICE_ID = "KEY_SERVICE_ID";

	/*
	 * Keyed by the service string id:
	 *
	 *[0]:cookie, [1]:Scheme, [2]:Host, [3]:Path, [4]:Query, [5]:Fragment
	 */
	private static final SparseArray<String[]> SERVICE_QUERIES;

	/**
	 * The order here is the order of the service dialog, so a dialog position indexes this array
	 * in onClick; the first entry is the fallback when no valid service is stored.
	 */
	static final int[] SERVICES;

	static {

		SERVICES = new int[] { R.string.dictionaryOnlineMyMemory,
			R.string.dictionaryOnlineBing, R.string.dictionaryOnlineGoogle };

		// One row per service, keyed by the same id as SERVICES; getRawTranslation reads the row
		// for the service being searched.
		final SparseArray<String[]> queries =
			new SparseArray<String[]>(DictionaryOnlineActivity.SERVICES.length);

		// In each query, %1$s is the search term and %2$s and %3$s are the source and target
		// language codes. getRawTranslation passes its arguments in that order, the term
		// percent-encoded. A query is written as it is sent, so MyMemory's '|' is escaped.
		queries.put(R.string.dictionaryOnlineMyMemory,
			new String[]{
			null, "https", "mymemory.translated.net",
			"/api/get",
			"q=%1$s&langpair=%2$s%%7C%3$s", null});

		// No cookie page, so this service's query is sent without a prior request.
		queries.put(R.string.dictionaryOnlineBing,
			new String[]{
			null, "https", "www.microsofttranslator.com",
			"/dictionary.ashx",
			"from=%2$s&to=%3$s&text=%1$s&oncomplete=onDictComplete", null});

		// The only row with a cookie page in slot 0; its cookies are fetched once and then reused
		// from HistoryDB.
		queries.put(R.string.dictionaryOnlineGoogle,
			new String[]{
			"https://translate.google.com/m/translate",
			"https", "translate.google.com",
			"/translate_a/t",
			"client=webapp&sl=%2$s&tl=%3$s&q=%1$s&sc=1",
			null	});

		// The system property narau.services.host (host:port, e.g. 127.0.0.1:8097) sends every
		// service, cookie page included, to that one server over http.
		final String host = System.getProperty("narau.services.host");
		// With the property unset the loop body never runs. For the cookie page only the scheme
		// and host before the first '/' of the path are replaced, so the page path is kept.
		for(int i = 0; host != null && i < queries.size(); i++) {
			final String[] q = queries.valueAt(i);
			if(q[0] != null)
				q[0] = q[0].replaceFirst("^https://[^/]+", "http://" + host);
			q[1] = "http";
			q[2] = host;
		}

		SERVICE_QUERIES = queries;
	}

	/**
	 * Resource id of the chosen service: one of SERVICES, or dictionaryOnlineUnknown after a
	 * history entry whose service name matched none, in which case onClickSearch does nothing.
	 */
	private int serviceId;

	private Button buttonLangDest;
	private Button buttonLangSource;
	private ImageButton buttonLangSwap;
	private TextView textViewResult;
	/**
	 * Maps each service's display string back to its id, because history entries carry the service
	 * by name; built in onCreate from the current locale's strings.
	 */
	private HashMap<String, Integer> servicesNames;

	public DictionaryOnlineActivity() {
		super(DictionaryType.online);
	}

	public static boolean haveDatabase() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		servicesNames = new HashMap<String, Integer>(SERVICES.length);
		for(int i : SERVICES)
			servicesNames.put(super.getString(i), i);

		super.setContentView(R.layout.dictionary_online);

		this.textViewResult =
			(TextView) super.findViewById(R.id.dictionaryOnlineTextResult);

		this.buttonLangSource =
			(Button) super.findViewById(R.id.dictionaryOnlineButtonLanguageSource);

		this.buttonLangDest =
			(Button) super.findViewById(R.id.dictionaryOnlineButtonLanguageDest);

		this.buttonLangSwap =
			(ImageButton) super.findViewById(R.id.dictionaryOnlineButtonLanguageSwap);

		// A long press on the search button opens the service dialog through onLongClick.
		buttonSearch.setOnLongClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SERVICE_ID, serviceId);
		// The shown result is saved as is, so onPostCreate can restore it without a new request.
		outState.putCharSequence(KEY_HTML_RESULT, textViewResult.getText());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// On a first start the launching intent's extras act as the saved state, so a caller can
		// preset KEY_SERVICE_ID or KEY_HTML_RESULT; with no extras an empty bundle is used.
		if(savedInstanceState == null) {
			Intent i = super.getIntent();
			Bundle b = i.getExtras();
			if(b == null)
				b = new Bundle();
			savedInstanceState = b;
		}
		super.onPostCreate(savedInstanceState);

		if(savedInstanceState.containsKey(KEY_SERVICE_ID))
			serviceId = savedInstanceState.getInt(KEY_SERVICE_ID);
		else {

			final int prefId = Preferences.getInt(R.string.prefNameDictionaryOnLineService);
			// A stored 0 is taken as no preference, and an id with no row in SERVICE_QUERIES (such
			// as the unknown id) falls back to the first service.
			if(0 == prefId || SERVICE_QUERIES.indexOfKey(prefId) < 0)
				serviceId = SERVICES[0];
			else
				serviceId = prefId;
		}

		// Null when neither the state nor the extras hold a result, which leaves the view empty.
		textViewResult.setText(savedInstanceState.getCharSequence(KEY_HTML_RESULT));

		if(languageSource == null)
			languageSource = Language.DEFAULT;

		if(languageDest == null)
			languageDest = Language.JAPANESE;

		// Also writes the pair preference, so defaults chosen above are stored at once.
		updateCurrentLangPair();
		updateButtonSearchText();
		textViewResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, Preferences.getZoom());
	}

	/**
	 * Opens the service dialog with the current service checked, e.g. the second service checks
	 * item 1. v is not read, so onOptionsItemSelected passes null. Returning true consumes the
	 * long press.
	 */
	@Override
	public boolean onLongClick(View v) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		final String[] parameters = new String[SERVICES.length];

		int checkedItem = 0;
		for(int i = 0; i < parameters.length; i++) {
			parameters[i] = super.getString(SERVICES[i]);
			if(SERVICES[i] == serviceId)
				checkedItem = i;
		}
		dialogBuilder
			.setSingleChoiceItems(parameters, checkedItem, this);

		final AlertDialog dialog = dialogBuilder.show();
		// The tag goes on the shown dialog's list so onClick can tell this dialog from the
		// language ones.
		dialog.getListView().setTag(TAG_CHOOSE_DICT);
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int position) {
		// Dismissing on the first tap makes the single-choice list act as a plain picker.
		dialog.dismiss();
		// position indexes the same array the tagged dialog was built from: SERVICES or
		// Language.LIST.
		final int lastCommand = (Integer) ((AlertDialog) dialog).getListView().getTag();
		switch(lastCommand) {
			case TAG_CHOOSE_DICT:
				serviceId = SERVICES[position];
				// Stored so the next start of the screen uses the same service.
				Preferences.setInt(R.string.prefNameDictionaryOnLineService, serviceId);
				updateButtonSearchText();
				break;
			case TAG_CHOOSE_LANG_SRC:
				languageSource = Language.LIST.get(position);
				updateCurrentLangPair();
				break;
			case TAG_CHOOSE_LANG_DST:
				languageDest = Language.LIST.get(position);
				updateCurrentLangPair();
				break;
		}
	}

	@Override
	public void onClickSearch(View button) {

		// Does nothing for an empty term or the unknown service from history. The widgets stay
		// disabled until onPostExecute re-enables them, so no second search can be started from
		// them meanwhile.
		if(editTextInput.getText().length() > 0 &&
		  serviceId != R.string.dictionaryOnlineUnknown) {

			setWidgetEnabled(false);
			textViewResult.setText("");

			final GetTranslationTask s = new GetTranslationTask();
			// Only the service id is passed; the task reads the term and languages from the
			// activity's fields.
			s.execute(serviceId);
		}

	}

	public void onClickButtonLanguageSource(View button) {

		showDialogChooseLang(TAG_CHOOSE_LANG_SRC);
	}

	public void onClickSwapLanguages(View button) {

		final Language tmp = this.languageDest;
		this.languageDest = this.languageSource;
		this.languageSource = tmp;
		// Stores the swapped pair as the new preference.
		updateCurrentLangPair();
	}

	public void onClickButtonLanguageDest(View button) {

		showDialogChooseLang(TAG_CHOOSE_LANG_DST);
	}

	/**
	 * Restores a history entry's service, languages, HTML and term. A service name that matches no
	 * current display string, e.g. one saved under another locale, gives the unknown id.
	 */
	@Override
	public void onHistorySearchSelected(SearchResult sr) {
		final OnlineResult onlineResult = (OnlineResult) sr;
		final Integer service = servicesNames.get(onlineResult.service);
		final String buttonSearchText;
		if(service == null) {
			buttonSearchText = null;
			serviceId = R.string.dictionaryOnlineUnknown;
		} else {
			buttonSearchText = null;
			serviceId = service;
		}

		buttonSearch.setText(buttonSearchText);
		languageSource = onlineResult.sourceLang;
		languageDest = onlineResult.destLang;
		textViewResult.setText(Html.fromHtml(onlineResult.html));
		editTextInput.setText(onlineResult.searchTerm);

		updateCurrentLangPair();
		updateButtonSearchText();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dictionary_online, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;
		switch(item.getItemId()) {
			case R.id.menuDictionarySelectService:
				// Reuses the long-press dialog; onLongClick does not read its view argument.
				this.onLongClick(null);
				r = true;
				break;
			default:
				r = super.onOptionsItemSelected(item);
				break;
		}
		return r;
	}

	@Override
	public void onClickZoom(View buttonZoom) {
		super.onClickZoom(buttonZoom);
		// Re-reads the zoom after the base class handles the click, so the result text follows it
		// in pixels.
		textViewResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, Preferences.getZoom());
	}

	/**
	 * tag is both the dialog title and the value onClick switches on. If the current language is
	 * not in Language.LIST, indexOf gives -1 and no item is checked.
	 */
	private void showDialogChooseLang(int tag) {

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		final ArrayList<Language> languages = Language.LIST;
		int checkedItem = 0;

		if(tag == TAG_CHOOSE_LANG_SRC)
			checkedItem = languages.indexOf(this.languageSource);
		else if(tag == TAG_CHOOSE_LANG_DST)
			checkedItem = languages.indexOf(this.languageDest);

		dialogBuilder.setTitle(tag);
		// Languages are passed as the CharSequence items, so their own text is what the list
		// shows.
		dialogBuilder
			.setSingleChoiceItems(languages.toArray(new Language[0]), checkedItem, this);

		final AlertDialog dialog = dialogBuilder.show();
		dialog.getListView().setTag(tag);
	}

	@Override
	protected void setWidgetEnabled(boolean enable) {
		super.setWidgetEnabled(enable);
		// The three language buttons are assigned together in onCreate after super.onCreate, so
		// checking one of them covers all; an earlier call only affects the base widgets.
		if(buttonLangSwap != null) {
			buttonLangDest.setEnabled(enable);
			buttonLangSource.setEnabled(enable);
			buttonLangSwap.setEnabled(enable);
		}
	}

	private void updateCurrentLangPair() {

		this.buttonLangSource.setText(languageSource);
		this.buttonLangDest.setText(languageDest);

		// Both languages must be non-null here; onPostCreate sets defaults before the first call.
		// The preference holds the two ISO3 codes joined by LANG_PAIR_SEP, source first.
		final String pair = this.languageSource.langISO3 + LANG_PAIR_SEP + this.languageDest.langISO3;
		Preferences.setString(R.string.prefNameDictionaryOnLineLangPair, pair);
	}

	@Override
	protected void updateButtonSearchText() {

		// The unknown service shows only its own text; any other fills the
		// dictionaryOnlineSearchWith format with the service name.
		if(R.string.dictionaryOnlineUnknown == serviceId)
			buttonSearch.setText(super.getString(R.string.dictionaryOnlineUnknown));
		else {
			final String format = super.getString(R.string.dictionaryOnlineSearchWith);
			buttonSearch.setText(String.format(format, super.getString(serviceId)));
		}
	}

	/**
	 * Runs the HTTP exchange off the UI thread. Exception messages, or the unknown error text for
	 * one without a message, come back as the result text, so they are shown and recorded like a
	 * translation.
	 */
	private class GetTranslationTask extends AsyncTask<Integer, Integer, StringBuilder> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
		 * on the UI thread.
		 */
		private int serviceStringId;

		@Override
		protected StringBuilder doInBackground(Integer... serviceId) {

			StringBuilder r;
			// Exactly one service id is expected; any other count gives a null result, which still
			// goes to OnlineResult in onPostExecute.
			if(serviceId.length != 1)
				r = null;
			else {
				serviceStringId = serviceId[0];
				try {
					r = this.getRawTranslation();
				} catch(ClientProtocolException cpe) {
					Log.e(TAG, cpe.getMessage(), cpe);
					r = new StringBuilder(Objects.toString(cpe.getMessage(), getString(R.string.unknownError)));
				} catch(IOException ioe) {
					Log.e(TAG, ioe.getMessage(), ioe);
					r = new StringBuilder(Objects.toString(ioe.getMessage(), getString(R.string.unknownError)));
				} catch(URISyntaxException use) {
					Log.e(TAG, use.getMessage(), use);
					r = new StringBuilder(use.getMessage());
				}
			}
			return r;
		}

		/**
		 * Returns the query response body whatever its status, or, when the cookie page answers
		 * with a status other than 200, that page's body instead, with the query skipped.
		 */
		private StringBuilder getRawTranslation() throws ClientProtocolException, IOException, URISyntaxException {

			// A new client per search, so cookies outlive a search only through HistoryDB.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
			httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");

			StringBuilder s = null;

			final String[] urisInfos = SERVICE_QUERIES.get(serviceStringId);

			final String cookieURL = urisInfos[0];
			// Services with a cookie URL need their cookies before the query is sent.
			if(cookieURL != null) {

				final String serviceName = getString(serviceStringId);
				final HistoryDB historyDB = HistoryDB.getHistoryDB();

				CookieStore cookieStore = historyDB.getCookies(serviceName);
				// Cookies are fetched only while none are stored for this service; stored ones are
				// set on the client as is.
				if(cookieStore.getCookies().isEmpty()) {
					final HttpGet hg = new HttpGet(cookieURL);
					final HttpResponse httpResponse = httpClient.execute(hg);
					final int statusCode = httpResponse.getStatusLine().getStatusCode();
					if(HttpStatus.SC_OK == statusCode) {
						// The client's own store now holds what the cookie page set, and this same
						// client sends the query with them.
						cookieStore = httpClient.getCookieStore();

						final List<Cookie> cookies = cookieStore.getCookies();

						for(Cookie c : cookies)
							Log.i(TAG, cookieURL + ": " + c.getName());

						if(cookies.isEmpty())
							Log.w(TAG, "No cookie found");
						else
							historyDB.addCookies(serviceName, cookieStore);

						// Reading out the body releases the connection before the same client
						// sends the query.
						httpResponse.getEntity().consumeContent();
					} else {
						final InputStream iStream = httpResponse.getEntity().getContent();
						s = getContent(iStream);
						// A null client skips the query below, so the failing page's body becomes
						// the result.
						httpClient = null;
					}
				} else {
					httpClient.setCookieStore(cookieStore);
				}
			}

			if(httpClient != null) {
				final String srcLang = languageSource.langNewISO2;
				final String dstLang = languageDest.langNewISO2;
				// Example with source code en and target code ja: the term "a b&c" encodes to
				// a+b%26c, and the first service's query becomes q=a+b%26c&langpair=en%7Cja.
				final String query =
					String.format(urisInfos[4],
					URLEncoder.encode(editTextInput.getText().toString(), "UTF-8"), srcLang, dstLang);
				// The term is percent-encoded, so '&', '=' and '+' stay inside its value. createURI
				// keeps the query's escapes, which the URI constructors with parts would quote
				// again.
				final URI uri = URIUtils.createURI(urisInfos[1], urisInfos[2], -1, urisInfos[3],
					query, urisInfos[5]);
				// Port -1 makes the URI use the scheme's default port.
				final HttpGet hg = new HttpGet(uri);
				final HttpResponse httpResponse = httpClient.execute(hg);
				final int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Bodies of non-200 answers are returned too, so an error page is shown as the
				// result.
				if(HttpStatus.SC_OK == statusCode) {
					final InputStream iStream = httpResponse.getEntity().getContent();
					s = getContent(iStream);
				} else {
					final InputStream iStream = httpResponse.getEntity().getContent();
					s = getContent(iStream);
				}
			}

			return s;
		}

		/**
		 * Runs on the UI thread. Only an OnlineResult that builds without error is shown and added
		 * to the history; otherwise its exception message is shown. The widgets are re-enabled in
		 * both cases.
		 */
		@Override
		protected void onPostExecute(StringBuilder result) {

			final String term = editTextInput.getText().toString();
			final Language langDst = languageDest, langSrc = languageSource;
			final OnlineResult onlineResult;
			try {
				onlineResult = new OnlineResult(serviceStringId, term, langSrc, langDst, result);
				textViewResult.setText(Html.fromHtml(onlineResult.html));
				addSearchResult(onlineResult);
			} catch(IOException ioe) {
				textViewResult.setText(ioe.getMessage());
			}

			setWidgetEnabled(true);
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in 512-char chunks; closing the reader also closes the
	 * stream. An empty body gives an empty builder.
	 */
	private static StringBuilder getContent(InputStream stream) throws IOException {
		final StringBuilder s = new StringBuilder();

		final BufferedReader bufferedReader = new BufferedReader(
			new InputStreamReader(stream, "UTF-8"), 512);

		char[] strBuffer = new char[512];
		int lengthRead = bufferedReader.read(strBuffer);
		while(lengthRead != -1) {
			s.append(strBuffer, 0, lengthRead);
			lengthRead = bufferedReader.read(strBuffer);
		}

		bufferedReader.close();
		return s;
	}
}
