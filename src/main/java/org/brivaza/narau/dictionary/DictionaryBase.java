/*
 * Serves as the shared base for the dictionary screens. setContentView binds the common widgets
 * and the optional history fragment, so it must run before onPostCreate, onSaveInstanceState or
 * any click handler touches those fields. onPostCreate restores the conversion glyph, the search
 * text and the language pair, taking them from the bundle first and then from the stored
 * preference pair. Subclasses supply the search and the search button text. A chosen history entry
 * reaches onHistorySearchSelected either from the embedded fragment or, when there is none, from
 * the HistoryActivity result.
 */
package org.brivaza.narau.dictionary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.HistoryDB;
import org.brivaza.narau.models.history.OfflineResult;
import org.brivaza.narau.models.history.OnlineResult;
import org.brivaza.narau.models.history.SearchResult;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.utils.Language;

abstract class DictionaryBase extends FragmentActivity implements View.OnLongClickListener,
		HistoryFragment.OnSearchSelectedListener {
	/**
	 * Tags the HistoryActivity launch so that onActivityResult reacts only to its result.
	 */
	private static final int ACTIVITY_HISTORY_REQUEST_CODE = 1209;

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onPostCreate; subclasses may
	 * also read them.
	 */
	protected static final String KEY_LANGUAGE_DST = "DB_LANG_DEST";
	protected static final String KEY_LANGUAGE_SRC = "DB_LANG_SOURCE";
	protected static final String KEY_BUTTON_CONV = "DB_B_CONV";
	protected static final String KEY_TXT_SEARCH = "DB_TXT";

	/**
	 * Glyphs for the conversion button; the glyph shown names the script the next press converts
	 * into, cycling hiragana, katakana, romaji, then hiragana again.
	 */
	private static final char A_KATAKANA = '\u30A2';
	private static final char A_HIRAGANA = '\u3042';
	private static final char A_ROMANJI = 'a';

	/**
	 * Joins the source and destination ISO3 codes in the stored pair, as in "jpn,eng".
	 */
	protected static final String LANG_PAIR_SEP = ",";

	protected final DictionaryType type;

	protected ImageButton buttonClear;
	protected Button buttonConvRomanji = null;
	protected Button buttonSearch = null;
	protected EditText editTextInput = null;
	private LinearLayout linearLayoutZoomControls;
	private ProgressDialog progressDialog = null;

	private HistoryFragment historyFragment = null;

	protected Language languageSource;
	protected Language languageDest;

	/**
	 * Both languages stay null until onPostCreate fills them from the bundle or preferences.
	 */
	public DictionaryBase(final DictionaryType type) {
		super();
		this.type = type;
		languageSource = null;
		languageDest = null;
	}

	/**
	 * The widget fields assume the subclass layout holds these ids; the history fragment may be
	 * absent, and every use of it checks for null.
	 */
	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		this.editTextInput = (EditText) super.findViewById(R.id.dictionaryEditTextInput);
		this.buttonConvRomanji = (Button) super.findViewById(R.id.dictionaryButtonConvRomanji);
		this.buttonSearch = (Button) super.findViewById(R.id.dictionaryButtonSearch);
		this.buttonClear = (ImageButton) super.findViewById(R.id.dictionaryButtonReset);
		this.linearLayoutZoomControls = (LinearLayout) super
				.findViewById(R.id.zoomControlsLinearLayout);
		this.historyFragment = (HistoryFragment) super.getSupportFragmentManager()
				.findFragmentById(R.id.dictionaryFragmentHistory);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the first character of the button text is kept, so the button must never be empty;
		// onPostCreate and onClickReset always set one glyph.
		outState.putChar(KEY_BUTTON_CONV, buttonConvRomanji.getText().charAt(0));
		outState.putCharSequence(KEY_TXT_SEARCH, editTextInput.getText());
		outState.putParcelable(KEY_LANGUAGE_SRC, languageSource);
		outState.putParcelable(KEY_LANGUAGE_DST, languageDest);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		// The bundle must not be null, since containsKey is called on it directly; the offline
		// subclass passes an empty bundle when it has none.
		super.onPostCreate(savedInstanceState);

		// Conversion button
		if (savedInstanceState.containsKey(KEY_BUTTON_CONV)) {
			this.buttonConvRomanji.setText(Character.valueOf(
					savedInstanceState.getChar(KEY_BUTTON_CONV)).toString());
		} else {
			this.buttonConvRomanji.setText(Character.valueOf(DictionaryBase.A_HIRAGANA).toString());
		}

		if (savedInstanceState.containsKey(KEY_TXT_SEARCH)) {
			this.editTextInput.setText(savedInstanceState.getCharSequence(KEY_TXT_SEARCH));
		}

		// Get languages connection if not in bundles
		final String langPair;
		// The offline type reads the offline preference; any other type reads the online one.
		switch (type) {
		case offline:
			langPair = Preferences.getString(R.string.prefNameDictionaryOffLineLangPair);
			break;

		default:
			langPair = Preferences.getString(R.string.prefNameDictionaryOnLineLangPair);
			break;
		}

		final String[] langs;
		// Only a value that splits into exactly two parts is used. For example, "jpn,eng" gives
		// langs[0]="jpn" for the source and langs[1]="eng" for the destination, while one or three
		// parts leave both languages untouched.
		if (langPair != null) {
			langs = langPair.split(LANG_PAIR_SEP);
		} else {
			langs = null;
		}

		// A saved language takes priority over the preference, so a rotated screen keeps the
		// user's last pair.
		if (savedInstanceState.containsKey(KEY_LANGUAGE_SRC)) {
			this.languageSource = savedInstanceState.getParcelable(KEY_LANGUAGE_SRC);
		} else if ((langs != null) && (langs.length == 2)) {
			this.languageSource = Language.MAP_ISO3.get(langs[0]);
		}
		if (savedInstanceState.containsKey(KEY_LANGUAGE_DST)) {
			this.languageDest = savedInstanceState.getParcelable(KEY_LANGUAGE_DST);
		} else if ((langs != null) && (langs.length == 2)) {
			this.languageDest = Language.MAP_ISO3.get(langs[1]);
		}

		// Focus in text input
		this.editTextInput.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing would leak its window: a recreated instance cannot dismiss it
		dismissProgressDialog();
		// References are dropped only when the activity really ends, not when it is being
		// recreated for a configuration change.
		if (this.isFinishing()) {
			this.buttonConvRomanji = null;
			this.buttonSearch = null;
			this.editTextInput = null;
			this.linearLayoutZoomControls = null;
			this.historyFragment = null;
		}
	}

	/**
	 * Zoom callback
	 * 
	 * @param buttonZoom
	 *            zoom button
	 */
	public void onClickZoom(final View buttonZoom) {
		// The value stays NaN when the id matches neither zoom button.
		float value = Float.NaN;
		final int id = buttonZoom.getId();
		if (R.id.zoomControlsButtonOut == id) {
			// Zoom out
			value = Preferences.zoomOut();
		} else if (R.id.zoomControlsButtonIn == id) {
			// Zoom in
			value = Preferences.zoomIn();
		}
		if (this.historyFragment != null) {
			this.historyFragment.setTextSize(value);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or unrelated results are ignored; a chosen entry is handled exactly as if it
		// had been picked in the embedded fragment.
		if ((DictionaryBase.ACTIVITY_HISTORY_REQUEST_CODE == requestCode)
				&& (Activity.RESULT_OK == resultCode)) {
			final SearchResult sr = data.getParcelableExtra(HistoryActivity.KEY_RESULT_SEARCH);
			onHistorySearchSelected(sr);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns true for the two items handled here; any other item is passed to the superclass.
		switch (item.getItemId()) {
		case R.id.menuDictionaryHistory:
			showHistory();
			break;
		case R.id.menuDictionaryShowControls:
			// The menu title always shows the opposite of the current state, so it reads "hide"
			// while the controls are visible.
			if (this.linearLayoutZoomControls.getVisibility() == View.VISIBLE) {
				this.linearLayoutZoomControls.setVisibility(View.GONE);
				item.setTitle(R.string.menuShowZoom);
			} else {
				this.linearLayoutZoomControls.setVisibility(View.VISIBLE);
				item.setTitle(R.string.menuHideZoom);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Convert the kana characters.
	 * 
	 * @param button
	 *            search button
	 */
	public void onClickConvCharacters(final View button) {
		// An unexpected glyph falls to the default case, which leaves the text unchanged but still
		// writes it back.
		final char currentTextFormat = this.buttonConvRomanji.getText().charAt(0);
		final String searchText = this.editTextInput.getText().toString();
		String newSearchText = searchText;
		switch (currentTextFormat) {
		case A_ROMANJI:
			// Katakana to romanji
			newSearchText = Common.convertKana(searchText, Common.KanaType.KATAKANA,
					Common.KanaType.ROMANJI);
			this.buttonConvRomanji.setText(Character.valueOf(DictionaryBase.A_HIRAGANA).toString());
			break;
		case A_HIRAGANA:
			// Romanji to hiragana
			newSearchText = Common.convertKana(searchText, Common.KanaType.ROMANJI,
					Common.KanaType.HIRAGANA);
			this.buttonConvRomanji.setText(Character.valueOf(DictionaryBase.A_KATAKANA).toString());
			break;
		case A_KATAKANA:
			// Hiragana to katakana
			newSearchText = Common.convertKana(searchText, Common.KanaType.HIRAGANA,
					Common.KanaType.KATAKANA);
			this.buttonConvRomanji.setText(Character.valueOf(DictionaryBase.A_ROMANJI).toString());
			break;
		default:
			break;
		}
		this.editTextInput.setText(newSearchText);
	}

	/**
	 * Clear data callback
	 * 
	 * @param button
	 */
	public void onClickReset(final View button) {
		// Resets the conversion cycle to hiragana and re-enables the widgets a running search may
		// have disabled.
		this.editTextInput.setText("");
		this.buttonConvRomanji.setText(Character.valueOf(DictionaryBase.A_HIRAGANA).toString());
		this.editTextInput.requestFocus();
		setWidgetEnabled(true);
		// The soft keyboard is requested only when no hardware keyboard is open.
		if (super.getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			final InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(this.editTextInput, 0);
		}
	}

	/**
	 * Click callback
	 * 
	 * @param button
	 */
	public abstract void onClickSearch(final View button);

	@Override
	public DictionaryType getDictionaryType() {
		return this.type;
	}

	/**
	 * Show history
	 */
	private void showHistory() {
		// Launches a separate history screen only when the layout has no embedded fragment; the
		// choice returns through onActivityResult.
		if (this.historyFragment == null) {
			final Intent intent = new Intent(this, HistoryActivity.class);
			intent.putExtra(HistoryFragment.KEY_DICTIONARY_TYPE, this.type);
			super.startActivityForResult(intent, DictionaryBase.ACTIVITY_HISTORY_REQUEST_CODE);
		}
	}

	/**
	 * Show progress dialog
	 */
	protected void showProgressDialog() {
		// Keeps at most one dialog open; calling again while it is shown does nothing.
		if (this.progressDialog == null) {
			this.progressDialog = ProgressDialog.show(this, "",
					super.getString(R.string.loading), true);
		}
	}

	/**
	 * Dismiss progress dialog
	 */
	protected void dismissProgressDialog() {
		// Clearing the field lets a later showProgressDialog create a new dialog, and makes
		// repeated calls, such as from onDestroy, do nothing.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	/**
	 * Enabled or disabled widgets
	 * 
	 * @param value
	 *            value
	 */
	protected void setWidgetEnabled(final boolean value) {
		// Toggles all input widgets together; focus returns to the text field only when they are
		// enabled.
		this.buttonSearch.setEnabled(value);
		this.buttonConvRomanji.setEnabled(value);
		this.editTextInput.setEnabled(value);
		this.buttonClear.setEnabled(value);
		if (value) {
			this.editTextInput.requestFocus();
		}
		// The history list is also locked, so no entry can start a search while one is running.
		if (this.historyFragment != null) {
			this.historyFragment.getListView().setEnabled(value);
		}
	}

	/**
	 * Set search button text
	 */
	protected abstract void updateButtonSearchText();

	/**
	 * Add search to current history and database
	 * 
	 * @param sr
	 *            search to be added
	 */
	protected void addSearchResult(final SearchResult sr) {
		// The entry is shown in the in-memory history first and then stored; a result of any other
		// subtype reaches only the fragment.
		if (this.historyFragment != null) {
			this.historyFragment.addSearch(sr);
		}
		if (sr instanceof OfflineResult) {
			// Add to db
			HistoryDB.getHistoryDB().addOffileResult((OfflineResult) sr);
		} else if (sr instanceof OnlineResult) {
			HistoryDB.getHistoryDB().addOnlineResult((OnlineResult) sr);
		}
	}
}
