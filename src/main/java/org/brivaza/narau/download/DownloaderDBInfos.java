/*
 * Fetches a text list of database descriptions over HTTP on a worker thread and reports the
 * outcome to a DownloaderActivity. startDownload creates the single UIHandler, whose constructor
 * starts DBInfoDownloadThread. The thread sends progress text and a final success flag as Handler
 * messages. handleMessage, on the thread that created the handler, collects the text lines; on the
 * final message it hands the flag and text to dbInfoJobDone and clears instance. While instance is
 * set, further startDownload calls do nothing.
 */
package org.brivaza.narau.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.InfosDB;

public class DownloaderDBInfos {
	
	private static final String TAG = DownloaderDBInfos.class.getSimpleName();
	
	private static final String KEY_MSG_DBINFO_DONE = "dbi";
	private static final String KEY_MSG_DBINFO_MSG = "msg";
	
	private static final String VER_CODE = "NarauVersionCode:"; 
	
	public static void startDownload(DownloaderActivity activity) {
		if(UIHandler.instance == null) {
			UIHandler.instance = new UIHandler(activity);
		}
	}
	
	private static class UIHandler extends Handler {
		private DownloaderActivity activity;
		/**
		 * Non-null from construction until the done message is handled; the static senders use it
		 * from the worker thread.
		 */
		private static UIHandler instance = null;
		private StringBuilder messages;
		
		public UIHandler(DownloaderActivity activity) {
			this.activity = activity;
			this.messages = new StringBuilder();
			// Set before the thread starts, which may send its messages at once.
			instance = this;
			
			DBInfoDownloadThread th = new DBInfoDownloadThread();
			th.start();
		}

		/**
		 * Called from the worker thread; the bundle carries only the done key, so handleMessage
		 * takes it as the final message.
		 */
		private static void donwloadThreadEnd(boolean returnValue) {
			Message msg = Message.obtain(instance);
			Bundle bundle = msg.getData();
			bundle.clear();
			bundle.putBoolean(KEY_MSG_DBINFO_DONE, returnValue);
			instance.sendMessage(msg);
		}
		
		private static void showMessage(String message) {
			Message msg = Message.obtain(instance);
			Bundle bundle = msg.getData();
			bundle.clear();
			bundle.putString(KEY_MSG_DBINFO_MSG, message);
			instance.sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// The message key is checked first; each message sent here carries only one of the two
			// keys.
			if(bundle.containsKey(KEY_MSG_DBINFO_MSG)) {
				messages.append(bundle.getString(KEY_MSG_DBINFO_MSG));
				messages.append("\n");
			} else if (bundle.containsKey(KEY_MSG_DBINFO_DONE)) {
				boolean threadReturn = bundle.getBoolean(KEY_MSG_DBINFO_DONE, false);
				activity.dbInfoJobDone(threadReturn, messages.toString());
				instance = null;
			}
		}		
	}
	
	private static class DBInfoDownloadThread extends Thread {
		
		public void run() {
			boolean success = false;
			try {
				URL url = new URL(Common.getResourcesString(R.string.db_infos_url));
				StringBuilder sb = downloadFile(url);
				if(sb == null) { // error already reported by downloadFile
					UIHandler.donwloadThreadEnd(false);
					return;
				}
				int versionCode = Common.getVersionCode();
				// With version code 12 this looks for "NarauVersionCode:12", passing over longer
				// codes such as 123; the section runs to the next marker or the end of the text.
				String searchCode = VER_CODE + versionCode;
				int startIdx = sb.indexOf(searchCode);
				// The length check keeps charAt in range when the marker ends the text.
				while(startIdx != -1 && startIdx + searchCode.length() < sb.length() && Character.isDigit(sb.charAt(startIdx + searchCode.length()))) {
					startIdx = sb.indexOf(searchCode, startIdx + 1);
				}
				if(startIdx == -1) {
					UIHandler.showMessage(Common.getString(R.string.downloadErrorNoDBInfo));
				} else {
					// Searching from past the start of the matched marker finds the next version
					// section.
					int endIdx = sb.indexOf(VER_CODE, startIdx + VER_CODE.length());
					if(endIdx == -1) { // last entry
						endIdx = sb.length();
					}
					// Passes the text after the version number, for example the lines following
					// NarauVersionCode:12 up to the next marker.
					success = updateDBInfos(sb.substring(startIdx + searchCode.length(), endIdx));			
				}
			} catch (MalformedURLException mue) {
				String message = mue.getMessage();
				if(message == null) message = "Empty URL";
				UIHandler.showMessage(message);
				Log.e(TAG, message);
			}
			// Also reached after a URL error, so the handler always gets a done message; the early
			// return above sends its own.
			UIHandler.donwloadThreadEnd(success);
		}
		
		private static StringBuilder downloadFile(URL url) { 
			StringBuilder sb = new StringBuilder();
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.connect();
				int responseCode = urlConnection.getResponseCode();
				// Any non-2xx code fails: 404 / 100 is 4, while 200 and 204 both give 2.
				if(responseCode / 100 != 2) {
					String message = responseCode + ": " + urlConnection.getResponseMessage();
					UIHandler.showMessage(message);
					UIHandler.showMessage(Common.getString(R.string.downloadErrorGeneric, Common.getResourcesString(R.string.db_infos_url)));
					urlConnection.disconnect();
					return null;
				}
				InputStream in = urlConnection.getInputStream();
				// Reads one byte at a time and appends each byte as one char.
				int read = in.read();
				while(read != -1) {
					sb.append((char)read);
					read = in.read();
				}
				in.close();
			} catch (IOException ioe) {
				final String message = ioe.getClass().getSimpleName() + ": " + ioe.getMessage();
				UIHandler.showMessage(message);
				Log.e(TAG, ioe.getMessage(), ioe);
				// What was read before the error is not the whole list.
				sb = null;
			} finally {
				if(urlConnection != null) 
					urlConnection.disconnect();
			}
			return sb;
		}
		
		private static boolean updateDBInfos(String textToParse) {
			final String[] lines = textToParse.split("\n");
			final int numLines = lines.length;

			int countDB = 0;

			for(int i = 0; i < numLines; ++i) {
				final String line = lines[i].trim();
				if(!line.isEmpty() && line.charAt(0) != '#') { // comment lines
					InfosDB infosDB = null;
					try {
						infosDB = InfosDB.getDBInfoFromLine(line);
					} catch (NumberFormatException nfe) {
						Log.e(TAG, nfe.getMessage(), nfe);
					}
					if(infosDB == null) {
						UIHandler.showMessage(Common.getString(R.string.downloadErrorLineFormat, line));
					} else {
						++countDB;
					}
				}
			}
			// Success needs at least four well-formed lines; fewer, including none, gives false.
			return countDB < 4 ? false : true;
		}
	}
}
