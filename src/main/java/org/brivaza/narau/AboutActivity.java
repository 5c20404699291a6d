/*
 * Shows three tabs (about, license, thanks), each filled with HTML text read from a raw resource
 * the first time that tab is selected and then cached as a Spanned. onCreate connects the text
 * views and registers this activity as the tab-change listener before the tabs are added.
 * onTabChanged builds and caches each text. getHtml reads a raw resource as UTF-8 and falls back
 * to a built-in string when reading or closing fails.
 */
package org.brivaza.narau;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends Activity implements TabHost.OnTabChangeListener {
	
	@SuppressWarnings("unused")
	private static final String TAG=AboutActivity.class.getSimpleName();
	
	private final static String TAB_ABOUT="about";
	private final static String TAB_LICENSE="license";
	private final static String TAB_THANKS="thanks";
	
	/**
	 * Cached rendered texts, null until their tab is first shown; later selections reuse them
	 * without reading resources again.
	 */
	private Spanned htmlAbout=null;
	private Spanned htmlLicense=null;
	private Spanned htmlThanks=null;
	
	private TextView textViewAbout=null;
	private TextView textViewLicense=null;
	private TextView textViewThanks=null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.about);
		
		textViewAbout=(TextView)super.findViewById(R.id.aboutTextViewAbout);
		// LinkMovementMethod makes the anchors in the rendered HTML clickable and lets the text
		// scroll.
		textViewAbout.setMovementMethod(LinkMovementMethod.getInstance());
		textViewLicense=(TextView)super.findViewById(R.id.aboutTextViewLicense);
		textViewLicense.setMovementMethod(LinkMovementMethod.getInstance());
		textViewThanks=(TextView)super.findViewById(R.id.aboutTextViewThanks);
		textViewThanks.setMovementMethod(LinkMovementMethod.getInstance());
		
		TabHost mTabHost=(TabHost)super.findViewById(android.R.id.tabhost);
		
		// setup() must run before any addTab call when the TabHost is looked up by id instead of
		// being provided by a TabActivity.
		mTabHost.setup();
		// Registered before the tabs are added, so the first tab, which becomes current when it is
		// added, also gets its text through onTabChanged.
		mTabHost.setOnTabChangedListener(this);

		TabHost.TabSpec mTabSpec=mTabHost.newTabSpec(TAB_ABOUT);
        mTabSpec.setIndicator(getString(R.string.aboutAbout),
        		super.getResources().getDrawable(R.drawable.ic_tab_narau));
        // Tab content is the scroll view wrapping the matching text view, so long texts such as
        // the license can scroll.
        mTabSpec.setContent(R.id.aboutScollViewAbout);
        mTabHost.addTab(mTabSpec);
        
        mTabSpec=mTabHost.newTabSpec(TAB_LICENSE);
        mTabSpec.setIndicator(getString(R.string.aboutLicense),
        		super.getResources().getDrawable(R.drawable.ic_tab_gplv3));
        mTabSpec.setContent(R.id.aboutScollViewLicense);
        mTabHost.addTab(mTabSpec);

        mTabSpec=mTabHost.newTabSpec(TAB_THANKS);
        mTabSpec.setIndicator(getString(R.string.aboutThanks),
        		super.getResources().getDrawable(R.drawable.ic_tab_thanks));
        mTabSpec.setContent(R.id.aboutScollViewThanks);
        mTabHost.addTab(mTabSpec);
        
		
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// tabId is the tag given to newTabSpec in onCreate, so it always matches one of the three
		// constants.
		if (TAB_ABOUT.equals(tabId)) {
			if (htmlAbout==null) {
				StringBuilder sb=getHtml(R.raw.about,SMALL_ABOUT);
				// The changelog falls back to an empty string, so if it cannot be read the about
				// text simply ends after the about part.
				sb.append(getHtml(R.raw.changelog,""));
				// The closing body and html tags are appended once, after both pieces are joined.
				sb.append("</body></html>");
				htmlAbout=Html.fromHtml(sb.toString());
			}
			textViewAbout.setText(htmlAbout);
		}
		else if (TAB_LICENSE.equals(tabId)) {
			if (htmlLicense==null) {
				htmlLicense=Html.fromHtml(getHtml(R.raw.gpl,SMALL_GPL).toString());
			}
			textViewLicense.setText(htmlLicense);
		}
		else if (TAB_THANKS.equals(tabId)) {
			if (htmlThanks==null) {
				htmlThanks=Html.fromHtml(getHtml(R.raw.thanks,SMALL_THANKS).toString());
			}
			textViewThanks.setText(htmlThanks);
		}

	}
	
	/**
	 * Reads the whole resource in chunks of up to 512 bytes into a byte stream and decodes it once
	 * as UTF-8. An IOException while reading or while closing replaces everything read with
	 * defaultText, so a close failure discards text that was read successfully.
	 */
	private StringBuilder getHtml(int resId,String defaultText) {
		InputStream inputStream=super.getResources().openRawResource(resId);
		byte[] buffer=new byte[512];
		StringBuilder sbHTML=new StringBuilder(512);
		boolean eof=false;
		try {
			// Collect all bytes first so multi-byte UTF-8 characters are not split
			ByteArrayOutputStream bytes=new ByteArrayOutputStream(512);
			do {
				// read may return fewer than 512 bytes, so only count bytes are copied; -1 marks
				// the end of the stream.
				int count=inputStream.read(buffer);
				if (-1==count) {
					eof=true;
				}
				else {
					bytes.write(buffer,0,count);
				}
			}
			while (!eof);
			sbHTML.append(new String(bytes.toByteArray(),"UTF-8"));
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage(),ioe);
			// Clears any partly decoded text so the fallback is not mixed with it.
			sbHTML.delete(0, sbHTML.length());
			sbHTML.append(defaultText);
		}
		try {
			inputStream.close();
		}
		catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage(),ioe);
			sbHTML.delete(0, sbHTML.length());
			sbHTML.append(defaultText);
		}
		return sbHTML;
	}
	
	/**
	 * Fallback texts passed to getHtml, used only when the matching raw resource cannot be read.
	 */
	private final static String SMALL_ABOUT="<h1 style=\"text-align: center;\">Narau 習う (ならう)</h1><br/>"+
			"<i>To take lessons in/to be taught/to learn (from a teacher)/to study (under a teacher)/to get training in.</i><br/>"+
			"<br/>" +
			"&bull; An offline dictionary (Japanese / English,French,German,Dutch,Russian, Spannish), based on JMDict (Japanese-Multilingual Dictionary)<br/>"+
			"&bull; An online dictionary (MyMemory / Microsoft Translator / Google Translate)<br/>" +
			"&bull; Hiragana/Katakana charts<br/>" +
			"&bull; A Kana/Kanji drawing panel<br/>"+
			"&bull; Kana/Kanji drill (English, French, Portuguese, Spanish). The kanjis informations comes from Kanjivg and KANJIDIC2 databases.<br/>"+
			"<br/>" +
			"Web site: <a href=\"https://launchpad.net/narau\">https://launchpad.net/narau</a><br/>";
	
	private final static String SMALL_GPL="Narau  Copyright (C) 2012 Alex Sample<br/>\n"+
			"<br/>\n"+
			"This program is free software: you can redistribute it and/or modify " +
			"it under the terms of the GNU General Public License as published by " +
			"the Free Software Foundation, either version 3 of the License, or " +
			"(at your option) any later version.<br/>\n"+
			"<br/>\n"+
			"This program is distributed in the hope that it will be useful, " +
			"but WITHOUT ANY WARRANTY; without even the implied warranty of "+
			"MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. "+
			"See the GNU General Public License for more details.<br/>\n"+
			"<br/>\n"+
			"You should have received a copy of the GNU General Public License " +
			"along with this program. " +
			" If not, see <a href=\"http://www.gnu.org/licenses\">http://www.gnu.org/licenses</a>.";

	private final static String SMALL_THANKS="Thanks the world!";
}
