/*
 * Serves as the app's main menu. On creation it runs Common.init and shows the menu when at least
 * one database is available; otherwise it starts the downloader for a result. A cancelled download
 * quits the app, a pending one finishes this activity, and a successful one cleans Common and
 * initialises again so the databases are re-read. A static marker remembers an open download, so
 * if the activity is created again meanwhile, it reopens the downloader instead of initialising.
 * Quitting finishes the activity and starts QuitThread.
 */
package org.brivaza.narau;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.brivaza.narau.dictionary.DictionaryActivity;
import org.brivaza.narau.dictionary.DictionaryDB;
import org.brivaza.narau.download.DownloaderActivity;
import org.brivaza.narau.exercise.DrillMenuActivity;
import org.brivaza.narau.kanji.KanjiDB;
import org.brivaza.narau.learn.reading.LearnReadingMenuActivity;
import org.brivaza.narau.learn.writing.LearnWritingMenuActivity;
import org.brivaza.narau.preferences.PreferencesActivity;

public class MenuActivity extends Activity {
	//locals
	private enum CurrentActivity { NONE, DOWNLOAD, DICTIONARY, LREADING, LWRITING, DRILL }
	/**
	 * Static so it outlives a single instance of this activity while the downloader runs.
	 */
	private static CurrentActivity currentActivity = CurrentActivity.NONE;
	/**
	 * Request code for the downloader; RESULT_PENDING is a result code, and the two are compared
	 * against different parameters, so sharing the value 123 is harmless.
	 */
	private static final int DOWNLOAD_RESULT_CODE = 123;
	public static final int RESULT_PENDING = 123;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// During an open download it reopens the downloader only if the download is not done. In
		// every other state it stops QuitThread before initialising.
		switch ( currentActivity ) {
			case DOWNLOAD : if ( DownloaderActivity.isDownloadDone() == false ) {
				showDownload( false );
			}
			break;
			default : {
				QuitThread.stopQuitThread();
				doInit();
			}
		}
	}
	/**
	 * Uses haveDBAvail with DB_MASK_ALL, so one available database is enough for the menu. An
	 * AppException from init shows the error layout with the exception's message.
	 */
	private void doInit() {
		boolean haveDatabase = false;
		Context context = getApplicationContext();
		try {
			Common.init( context );
			haveDatabase = Common.haveDBAvail( Common.DB_MASK_ALL );
			if ( haveDatabase )
				showMenuView();
			else
				showDownload( false );
		} catch ( AppException ae ) {
			super.setContentView( R.layout.menu_init_error );
			TextView tv = (TextView)super.findViewById( R.id.initErrorTextView );
			tv.setText( ae.getMessage() );
		}
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( DOWNLOAD_RESULT_CODE == requestCode ) {
			switch ( resultCode ) {
				case Activity.RESULT_CANCELED : {
					quitApplication( null );
					break;
				}
				case RESULT_PENDING : {
					finish();
					break;
				}
				case Activity.RESULT_OK : {
					// Resetting to NONE makes a later onCreate take the initialising path again.
					currentActivity = CurrentActivity.NONE;
					Common.clean(); // necessary to force reloading of DBs
					doInit();
				}
			}
		}
	}
	/**
	 * Takes a View so it can serve as a button click handler; it clears the marker before
	 * finishing.
	 */
	public void quitApplication( View currentButton ) {
		currentActivity = CurrentActivity.NONE;
		super.finish();
		// the quit thread will destroy the app after 4 sec
		QuitThread.startQuitThread( 4000 );
	}
	/**
	 * When either database is not ok, a notice lists each deprecated or missing one on its own
	 * line. Each feature's button is disabled and greyed when that feature reports no database;
	 * both drill buttons depend on the single DrillMenuActivity check.
	 */
	public void showMenuView() {
		super.setContentView( R.layout.menu );
		if ( DictionaryDB.getState() != Common.DatabseState.ok || KanjiDB.getState() != Common.DatabseState.ok ) {
			TextView tvDeprecated = (TextView)super.findViewById( R.id.menuTextViewDeprecated );
			String strDeprecated = super.getString( R.string.menuDeprecatedDB );
			String strMissing = super.getString( R.string.menuMissingDB );
			StringBuilder sb = new StringBuilder();
			if ( DictionaryDB.getState() == Common.DatabseState.deprecated ) {
				sb.append( String.format( strDeprecated, super.getString( R.string.dbDictionary ) ) );
				sb.append( "\n" );
			} else if ( DictionaryDB.getState() == Common.DatabseState.missing ) {
				sb.append( String.format( strMissing, super.getString( R.string.dbDictionary ) ) );
				sb.append( "\n" );
			}
			if ( KanjiDB.getState() == Common.DatabseState.deprecated ) {
				sb.append( String.format( strDeprecated, super.getString( R.string.dbKanjiKana ) ) );
				sb.append( "\n" );
			} else if ( KanjiDB.getState() == Common.DatabseState.missing ) {
				sb.append( String.format( strMissing, super.getString( R.string.dbKanjiKana ) ) );
				sb.append( "\n" );
			}
			tvDeprecated.setText( sb );
			tvDeprecated.setVisibility( View.VISIBLE );
		}
		int textColor = super.getResources().getColor( android.R.color.darker_gray );

		if ( DictionaryActivity.haveDatabase() == false ) {
			Button button = (Button)super.findViewById( R.id.menuButtonDictionary );
			button.setEnabled( false );
			button.setTextColor( textColor );
		}
		if ( LearnWritingMenuActivity.haveDatabase() == false ) {
			Button button = (Button)super.findViewById( R.id.menuButtonLearnWriting );
			button.setEnabled( false );
			button.setTextColor( textColor );
		}
		if ( LearnReadingMenuActivity.haveDatabase() == false ) {
			Button button = (Button)super.findViewById( R.id.menuButtonLearnReading );
			button.setEnabled( false );
			button.setTextColor( textColor );
		}
		if ( DrillMenuActivity.haveDatabase() == false ) {
			Button button = (Button)super.findViewById( R.id.menuButtonDrillsFromJap );
			button.setEnabled( false );
			button.setTextColor( textColor );
			button = (Button)super.findViewById( R.id.menuButtonDrillsToJap );
			button.setEnabled( false );
			button.setTextColor( textColor );
		}
	}

	/**
	 * The marker is set before the downloader starts, so a recreated menu reopens it. The "upd"
	 * extra is true only for a user-requested update.
	 */
	private void showDownload( boolean update ) {
		currentActivity = CurrentActivity.DOWNLOAD;
		Intent intent = new Intent( super.getApplicationContext(), DownloaderActivity.class );
		intent.putExtra( "upd", update );
		super.startActivityForResult( intent, DOWNLOAD_RESULT_CODE );
	}
	public void showDictionary( View currentButton ) {
		Intent intent = new Intent( currentButton.getContext(), DictionaryActivity.class );
		super.startActivity( intent );
	}
	public void showLearnWriting( View currentButton ) {
		Intent intent = new Intent( this, org.brivaza.narau.learn.writing.LearnWritingMenuActivity.class );
		super.startActivity( intent );
	}
	public void showLearnReading( View currentButton ) {
		Intent intent = new Intent( this, org.brivaza.narau.learn.reading.LearnReadingMenuActivity.class );
		super.startActivity( intent );
	}
	public void showDrillsMenu( View currentButton ) {
		Intent intent = new Intent( this, org.brivaza.narau.exercise.DrillMenuActivity.class );
		// The "dir" extra is "from" for the from-Japanese button and "to" for any other button.
		if ( currentButton.getId() == R.id.menuButtonDrillsFromJap )
			intent.putExtra( "dir", "from" );
		else
			intent.putExtra( "dir", "to" );
		super.startActivity( intent );
	}
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean ret = true;
		boolean downloading = false;
		if ( downloading == false ) {
			switch( item.getItemId() ) {
				case R.id.menuMainQuit : {
					currentActivity = CurrentActivity.NONE;
					// Unlike quitApplication, this passes no delay to QuitThread and starts it
					// before finishing.
					QuitThread.startQuitThread();
					super.finish();
					break;
				}
				case R.id.menuMainPreferences : {
					Intent mIntent = new Intent( getApplicationContext(), PreferencesActivity.class );
					super.startActivity( mIntent );
					break;
				}
				case R.id.menuMainLicense : {
					Intent mIntent = new Intent( this, AboutActivity.class );
					super.startActivity( mIntent );
					break;
				}
				case R.id.menuMainUpdateDB : {
					// Resets the downloader's state, then opens it in update mode.
					DownloaderActivity.resetState();
					showDownload( true );
					break;
				}
				default : {
					ret = super.onOptionsItemSelected( item );
				}
			}
		}
		return ret;
	}
}
