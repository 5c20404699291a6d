package org.brivaza.narau.dictionary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;

import org.brivaza.narau.R;
import org.brivaza.narau.common.dictionary.EntryArrayAdapter;
import org.brivaza.narau.common.dictionary.EntryListFragment;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.models.dictionary.Entry;
import org.brivaza.narau.models.history.OfflineResult;
import org.brivaza.narau.models.history.SearchResult;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

/**
 * Offline dictionary screen. Searches run on a single static DictionaryThread, and results come
 * back through DictionaryHandler onto this activity's list.
 */
public class DictionaryOfflineActivity extends DictionaryBase implements DialogInterface.OnClickListener {
	/**
	 * Tag values that decide whether the search button starts a search (DS) or stops the running
	 * one (SL).
	 */
	private static final String BUTTON_STOP_LOADING = "SL";
	private static final String BUTTON_DO_SEARCH = "DS";

	/**
	 * Pseudo-language meaning "no language filter". search() turns it into a null language.
	 */
	private static final String AUTO = "auto";

	/**
	 * Text to be repaced when do search
	 */
	private static final String[][] TEXT_REPLACE = { { ";", "" }, // Simple character
			{ "\"", "" }, // Simple character
			{ "/*", "" }, // Multicharacter
			{ "*/", "" }, // Multicharacter
			{ "--", "" } // Multicharacter
	};

	/**
	 * Dictionary search thread
	 */
	private static DictionaryThread thread = null;

	/**
	 * Have dictionary database
	 * 
	 * @return true if exist, false if not exist
	 */
	public static boolean haveDatabase() {
		return CommonDB.haveDB(DatabaseType.dictonary);
	}

	/**
	 * The handler belongs to this activity instance, while the static thread outlives it. onResume
	 * therefore reattaches the current handler to a running thread.
	 */
	private DictionaryHandler handler;

	private Language languageAuto;

	/**
	 * List fragment
	 */
	private EntryListFragment entryListFragment = null;

	/**
	 * Languages for selection
	 */
	private ArrayList<Language> languages = null;

	public DictionaryOfflineActivity() {
		super(DictionaryType.offline);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create handler
		this.handler = new DictionaryHandler(this);

		// Create languages
		final ArrayList<Language> languagesDictionary = Preferences
				.getLangsPriorities(DatabaseType.dictonary);
		final int numLangs = languagesDictionary.size();
		// Two extra slots for the auto entry and Japanese, which always sit at indices 0 and 1
		// ahead of the preference languages.
		final ArrayList<Language> languagesDisplay = new ArrayList<Language>(numLangs + 2);

		// Auto language
		languageAuto = new Language(AUTO, AUTO, AUTO,
				super.getString(R.string.dictionaryOfflineAutoLang));
		languagesDisplay.add(languageAuto);
		languagesDisplay.add(Language.JAPANESE);
		for (int i = 0; i < numLangs; ++i) {
			languagesDisplay.add(languagesDictionary.get(i));
		}
		this.languages = languagesDisplay;

		// Set view
		super.setContentView(R.layout.dictionary_offline);

		// Save variables
		this.entryListFragment = (EntryListFragment) super.getSupportFragmentManager()
				.findFragmentById(R.id.dictionaryFragmentEntryList);

		// Set languages menu onLongClick listener
		this.buttonSearch.setOnLongClickListener(this);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		Bundle bundle;
		// The base onPostCreate needs a non-null bundle: saved state first, then the intent
		// extras, else an empty bundle.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		} else {
			bundle = super.getIntent().getExtras();
			if (bundle == null) {
				bundle = new Bundle();
			}
		}

		// Set language and button search text
		super.onPostCreate(bundle);

		if (super.languageSource == null) {
			super.languageSource = languageAuto;
		}
		// The destination is reset to auto on every creation, whatever was restored. Only a
		// language choice or a history pick changes it.
		super.languageDest = languageAuto;

		// Set search button
		if (bundle.containsKey(BUTTON_DO_SEARCH)) {
			// A restored tag keeps a stop-loading button across recreation. A fresh screen starts
			// in search mode.
			this.buttonSearch.setTag(bundle.getString(BUTTON_DO_SEARCH));
		} else {
			this.buttonSearch.setTag(BUTTON_DO_SEARCH);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tag is never null here because onPostCreate always sets it.
		outState.putString(BUTTON_DO_SEARCH, this.buttonSearch.getTag().toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// wait is false so the finishing activity does not block on the search thread.
		if (this.isFinishing()) {
			stopDictionaryThread(false);
			this.handler = null;
			this.entryListFragment.clear();
			this.entryListFragment = null;
			System.gc();
			System.runFinalization();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// If a search is running
		if (thread != null) {
			// Pause the search thread
			thread.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If a search is running
		if (thread != null) {
			// Disable widgets while searching
			setWidgetEnabled(false);
			// Attach the current handler to the thread
			thread.setStopWaitingActivity(this.handler);
		}

		// Update button text
		updateButtonSearchText();
	}

	@Override
	public void onClickSearch(final View button) {
		if (BUTTON_DO_SEARCH.equals(this.buttonSearch.getTag())) {
			// Do a search

			// Secure the string
			final String searchText = secureTextMatch(this.editTextInput.getText().toString());
			// Input made of only removed characters and whitespace starts no search.
			if (!searchText.isEmpty()) {
				// Hide keyboard
				if (super.getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
					final InputMethodManager imm = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(this.editTextInput.getWindowToken(), 0);
				}
				// A null button means the call came from the "load all" menu, which searches
				// without the entry limit.
				search(searchText, button != null);
			}
		} else {
			// Stop loading
			stopDictionaryThread(true);
			this.buttonSearch.setTag(BUTTON_DO_SEARCH);
			updateButtonSearchText();
		}
	}

	@Override
	public void onHistorySearchSelected(final SearchResult sr) {
		// History shown by the offline screen holds only OfflineResult entries.
		final OfflineResult offlineResult = (OfflineResult) sr;

		// Update current language
		super.languageSource = sr.sourceLang;
		super.languageDest = sr.destLang;

		// Show progress dialog if the stored ids don't cover all results
		if (sr.numResults != offlineResult.dictionaryIds.size()) {
			super.showProgressDialog();
		}

		// Update search button text
		updateButtonSearchText();

		// Disable widgets
		setWidgetEnabled(false);

		// Clear results
		this.entryListFragment.clear();

		// Set search text
		this.editTextInput.setText(offlineResult.searchTerm);

		// Stop and create new thread in this activity
		stopDictionaryThread(true);
		// The thread replays the stored result instead of running a new text search.
		thread = new DictionaryThread(Thread.currentThread(), handler, offlineResult);
		thread.start();
	}

	@Override
	public boolean onLongClick(final View v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// indexOf returns -1 when the current source is not in the list, which leaves no item
		// checked.
		final int currentLang = languages.indexOf(super.languageSource);
		builder.setSingleChoiceItems(languages.toArray(new Language[] {}), currentLang, this);
		builder.show();
		return true;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();

		// Get language
		super.languageSource = languages.get(which);

		// Update buttons
		updateButtonSearchText();

		// Update destination language
		if (super.languageSource.equals(languageAuto)) {
			// An auto or Japanese source leaves the destination on auto. Any other source searches
			// towards Japanese. The pair is then stored as "src,dst" for the next onPostCreate.
			super.languageDest = languageAuto;
		} else if (Language.JAPANESE.equals(super.languageSource)) {
			super.languageDest = languageAuto;
		} else {
			super.languageDest = Language.JAPANESE;
		}

		// Save to preferences options
		Preferences.setString(R.string.prefNameDictionaryOffLineLangPair,
				super.languageSource.langISO3 + LANG_PAIR_SEP + super.languageDest.langISO3);
	}

	@Override
	public void onClickReset(final View button) {
		// Stop current searchs
		stopDictionaryThread(true);
		super.onClickReset(button);
	}

	@Override
	public void onClickZoom(final View buttonZoom) {
		super.onClickZoom(buttonZoom);

		// Update screen
		((EntryArrayAdapter) this.entryListFragment.getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Create menu
		super.getMenuInflater().inflate(R.menu.dictionary_offline, menu);

		// Get the menu items
		final MenuItem item = menu.findItem(R.id.menuDictionaryWordMatch);

		// Set the word match option
		updateMenuItemWordMatch(item, Preferences.getBoolean(R.string.prefNameDictionaryWordMatch));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menuDictionaryLoadAll:
			// Passes null so onClickSearch searches without the entry limit.
			onClickSearch(null);
			break;
		case R.id.menuDictionaryWordMatch: {
			// Invert the configured option
			final boolean wordMatch = !Preferences
					.getBoolean(R.string.prefNameDictionaryWordMatch);
			Preferences.setBoolean(R.string.prefNameDictionaryWordMatch, wordMatch);
			updateMenuItemWordMatch(item, wordMatch);
			break;
		}
		case R.id.menuDictionarySelectLang: {
			onLongClick(null);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Update options menu value
	 * 
	 * @param item
	 *            option menu item to update
	 * @param wordMatch
	 *            check status
	 */
	private static void updateMenuItemWordMatch(final MenuItem item, final boolean wordMatch) {
		if (wordMatch) {
			item.setTitle(R.string.dictionaryOfflineWordExtendedMatch);
			item.setIcon(R.drawable.ic_menu_dictionary_wordextended);
		} else {
			item.setTitle(R.string.dictionaryOfflineWordExactMatch);
			item.setIcon(R.drawable.ic_menu_dictionary_wordmatch);
		}
	}

	@Override
	protected void updateButtonSearchText() {
		if (BUTTON_DO_SEARCH.equals(this.buttonSearch.getTag())) {
			if (languageAuto.equals(super.languageSource)) {
				this.buttonSearch.setText(R.string.dictionarySearch);
			} else {
				this.buttonSearch.setText(String.format(
						super.getString(R.string.dictionaryOfflineSearchIn), super.languageSource));
			}
		} else {
			this.buttonSearch.setText(R.string.dictionaryOfflineStopLoading);
			// Forced enabled because setWidgetEnabled(false) disables the button during a search,
			// and the user must still be able to stop it.
			this.buttonSearch.setEnabled(true);
		}
	}

	/**
	 * Set the handler messenger and initialize the search
	 * 
	 * @param search
	 *            text to search
	 * @param withLimit
	 *            use the max number of entries to be displayed
	 */
	private void search(final String search, final boolean withLimit) {
		// Disable widget
		setWidgetEnabled(false);

		// Clear last results
		this.entryListFragment.clear();

		// Show progress dialog
		super.showProgressDialog();

		// Language
		final Language language = languageAuto.equals(super.languageSource) ? null
				: super.languageSource;

		// Stop current search thread and create the new one
		stopDictionaryThread(true);
		// A null language searches all languages.
		thread = new DictionaryThread(Thread.currentThread(), this.handler, search, language,
				withLimit);
		thread.start();
	}

	/**
	 * Secure the text to be used in the dictionary database queries
	 * 
	 * @param text
	 *            text to be secured
	 * @return secured text
	 */
	private static String secureTextMatch(final String text) {
		final int repArraySize = DictionaryOfflineActivity.TEXT_REPLACE.length;
		final int txtLen = text.length();
		final StringBuilder result = new StringBuilder(txtLen);

		for (int i = 0; i < txtLen; ++i) {
			// Search if any replace range applies to this location
			int j = 0;
			while (j < repArraySize) {
				final String txtSearch = DictionaryOfflineActivity.TEXT_REPLACE[j][0];
				final int txtSearchLen = txtSearch.length();

				if (text.regionMatches(i, txtSearch, 0, txtSearchLen)) {
					result.append(DictionaryOfflineActivity.TEXT_REPLACE[j][1]);
					// Skips the rest of the matched token. The for loop's ++i adds the last step,
					// so for "--" i advances by 2.
					i += txtSearchLen - 1;
					break;
				}
				++j;
			}

			// If no match was found
			if (j == repArraySize) {
				result.append(text.charAt(i));
			}
		}

		// Remove start and end whitespace
		return result.toString().trim();
	}

	/**
	 * Stop the dictionary thread, if exist
	 * 
	 * @param wait
	 *            wait to thread finishing or not
	 */
	private void stopDictionaryThread(final boolean wait) {
		if (thread != null) {
			// wait() requires holding the monitor of the object waited on, here the current
			// thread.
			synchronized (Thread.currentThread()) {
				try {
					if (wait) {
						thread.requestStop();
						// This blocks the calling thread until something calls notify on this
						// Thread object. That same object is handed to DictionaryThread in its
						// constructor.
						Thread.currentThread().wait();
					} else {
						// Without waiting, the handler discards every later message, and the first
						// message it receives clears the static thread.
						this.handler.finished = true;
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.requestStop();
					}
				} catch (final InterruptedException e) {
					// Nothing to do
				}
			}
		}
	}

	/**
	 * Dictionary handler
	 */
	static class DictionaryHandler extends Handler {
		/**
		 * Message codes sent from the search thread.
		 */
		static final int WHAT_START = 1;
		static final int WHAT_ADD = 2;
		static final int WHAT_END = 3;

		static final String MSG_ADD_ITEM = "item";
		static final String MSG_END = "end";

		final DictionaryOfflineActivity activity;
		/**
		 * Set by WHAT_START. The next message dismisses the progress dialog and switches the
		 * button to stop mode.
		 */
		boolean first;

		/**
		 * Discard incoming messages
		 */
		boolean finished;

		public DictionaryHandler(final DictionaryOfflineActivity activity) {
			super();
			this.activity = activity;
			this.finished = false;
			this.first = false;
		}

		/**
		 * Add result to list
		 * 
		 * @param entry
		 *            entry to be added
		 */
		public void addResult(final Entry entry) {
			// Messages are taken from a pool, so the bundle is cleared before reuse.
			final Message message = Message.obtain(this);
			final Bundle bundle = message.getData();
			bundle.clear();
			message.what = WHAT_ADD;
			// The sender: a thread that was stopped and replaced is no longer heard
			message.obj = Thread.currentThread();
			bundle.putParcelable(MSG_ADD_ITEM, entry);
			super.sendMessage(message);
		}

		/**
		 * Start the search
		 */
		public void searchStart() {
			final Message message = Message.obtain(this);
			message.what = WHAT_START;
			message.obj = Thread.currentThread();
			super.sendMessage(message);
		}

		/**
		 * End the search
		 * 
		 * @param searchDone
		 *            is search done or interrupted
		 */
		public void searchEnd(final boolean searchDone) {
			final Message message = Message.obtain(this);
			final Bundle bundle = message.getData();
			bundle.clear();
			message.what = WHAT_END;
			message.obj = Thread.currentThread();
			bundle.putBoolean(MSG_END, searchDone);
			super.sendMessage(message);
		}

		@Override
		public void handleMessage(final Message msg) {
			if (msg.obj != thread) {
				// Message of a stopped thread that a new search has replaced
				return;
			}
			// Discard any message
			if (this.finished) {
				// Thread finished
				thread = null;
			} else {

				/*
				 * Handler to update the list of results
				 */
				if (this.first) {
					// Remove the activity waiting state
					this.first = false;
					this.activity.dismissProgressDialog();

					// Update buttons
					this.activity.buttonSearch.setTag(BUTTON_STOP_LOADING);
					this.activity.updateButtonSearchText();
				}

				// Fetch message bundle
				final Bundle data = msg.getData();

				// Inner working
				switch (msg.what) {
				case WHAT_START:
					// Search started, the next message removes the waiting state
					this.first = true;
					break;
				case WHAT_ADD: {
					// Get entry and add
					final Entry e = msg.getData().getParcelable(MSG_ADD_ITEM);
					((EntryArrayAdapter) this.activity.entryListFragment.getListAdapter()).add(e);
					break;
				}
				case WHAT_END: {
					final boolean searchComplete = data.getBoolean(MSG_END);
					final String toastMessage;
					// This relies on the static thread still being set when WHAT_END arrives. It
					// is cleared only at the end of this case.
					final int numResult = thread.numResults;
					if (numResult == 0) {
						/*
						 * Case no result
						 */
						toastMessage = this.activity.getString(R.string.dictionaryNoResult);
					} else if (searchComplete) {
						/*
						 * Case search complete
						 */
						final String toastMessageTemplate = this.activity
								.getString(R.string.toastNumWords);
						toastMessage = String.format(toastMessageTemplate, thread.searchText,
								Integer.valueOf(numResult));
					} else {
						/*
						 * Case search incomplete
						 */
						final String toastMessageTemplate = this.activity
								.getString(R.string.toastNumWordsInterrupt);
						toastMessage = String.format(toastMessageTemplate, thread.searchText,
								Integer.valueOf(numResult));
					}

					// Show message
					Toast.makeText(this.activity, toastMessage, Toast.LENGTH_LONG).show();

					// Add search to current history and db
					this.activity.addSearchResult(thread.offlineResult);

					// Enable widgets
					this.activity.setWidgetEnabled(true);

					// Update button text
					this.activity.buttonSearch.setTag(BUTTON_DO_SEARCH);
					// The button returns to search mode only after the result has been recorded
					// and the widgets re-enabled.
					this.activity.updateButtonSearchText();

					// Release the thread
					thread = null;
					break;
				}
				default:
					break;
				}
			}
		}
	}
}
