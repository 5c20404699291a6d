/*
 * Launcher activity. It either hands control to DownloaderActivity, when a download is already
 * active or on first run, or initialises shared state and shows a menu. The menu lists this
 * package's activities that declare the MENU category. Each entry is enabled according to a static
 * haveDatabase method called through reflection. After the menu is shown, a notification offers a
 * download when the dictionary or kanji database is missing. A static reference lets
 * finishOnUpdateDB close the running instance from elsewhere. MenuActivity and MenuAdapter hold
 * and draw the entries for MainMenuFragment.
 */
package org.brivaza.narau;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.brivaza.narau.common.AppException;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.db.DatabaseType;
import org.brivaza.narau.download.DownloaderActivity;
import org.brivaza.narau.preferences.Preferences;
import org.brivaza.narau.preferences.PreferencesActivity;

public class Narau extends FragmentActivity {
	
	private static final String TAG=Narau.class.getSimpleName();
		
	/**
	 * Set in onCreate and cleared by finishOnUpdateDB.
	 */
	private static Narau instance=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		// When a download is in progress, initialisation is skipped entirely; showDownload reopens
		// the downloader and finishes this activity.
		if (DownloaderActivity.isActive()) {
			showDownload(DownloaderActivity.LauncherSource.FIRST_RUN);
		}
		else {
			doInit();
		}
	}
	
	private void doInit() {
		// Application context
		Context context=getApplicationContext();
		// Init some common stuff. If there is a problem we show a message.
		try {
			// Common.init runs before the first-run check. If it throws AppException, the screen
			// is replaced by an error layout showing the exception message, and no menu or
			// download is shown.
			Common.init(context);
			if (!Preferences.isFirstRun()) {
				showMenuView();		
			}
			else {
				showDownload(DownloaderActivity.LauncherSource.FIRST_RUN);
			}
		}
		catch (AppException ae) {
			super.setContentView(R.layout.menu_init_error);
			TextView tv=(TextView)super.findViewById(R.id.initErrorTextView);
			tv.setText(ae.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// Releases shared state before the activity is closed by the back key.
		Common.clean();
		super.onBackPressed();	
	}
	
	/**
	 * Also called from the Quit menu item with a null view. QuitThread cleans shared state and
	 * ends the process after its wait unless stopQuitThread is called.
	 */
	public void onClickButtonCancel(View v) {
		QuitThread.startQuitThread();
		super.finish();
	}
	
	/**
	 * Builds the menu from this package's activities that declare the category
	 * "org.brivaza.narau.MENU". The label falls back to the class name, and the description is
	 * optional.
	 */
	public void showMenuView() {
		ArrayList<MenuActivity> listActivities=new ArrayList<MenuActivity>(5);
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		// Restricting the query to this package keeps other apps' activities out of the menu.
		intent.setPackage(getPackageName());
		intent.addCategory("org.brivaza.narau.MENU");
		PackageManager pm=getPackageManager();
		List<ResolveInfo> infos= pm.queryIntentActivities(intent, 0);
		for (int i=0,count=infos.size() ; i<count ; i++) {
			ResolveInfo info=infos.get(i);
			String label;
			CharSequence labelSeq=info.loadLabel(pm);
			if (labelSeq!=null) {
				label=labelSeq.toString();
			}
			else {
				// If no label is loaded, the fully qualified activity class name is shown.
				label=info.activityInfo.name;
			}
			String description=null;
			// A descriptionRes of 0 means none, so description stays null and the adapter hides
			// the summary line.
			if (info.activityInfo.descriptionRes!=0) {
				description=super.getString(info.activityInfo.descriptionRes);
			}
			// An explicit component intent starts exactly the resolved activity when the entry is
			// tapped.
			Intent target = new Intent();
			target.setClassName(info.activityInfo.applicationInfo.packageName,
					info.activityInfo.name);
			// Stays true whenever the reflective call fails with one of the caught exceptions. For
			// example, an activity without haveDatabase logs NoSuchMethodException and remains
			// enabled.
			boolean enabled=true;
			Class<?> aClass;
			Method m;
			try {
				aClass=super.getClassLoader().loadClass(info.activityInfo.name);
				m=aClass.getMethod("haveDatabase");
				// A null target means haveDatabase is invoked as a static method; its Boolean
				// result is unboxed into enabled.
				enabled=(Boolean)m.invoke(null);
			} catch (ClassNotFoundException nfee) {
				Log.e(TAG,nfee.getMessage(),nfee);
			} catch (SecurityException se) {
				Log.e(TAG,se.getMessage(),se);
			} catch (NoSuchMethodException nsme) {
				Log.e(TAG,info.activityInfo.name+": "+nsme.getMessage(),nsme);
			} catch (IllegalArgumentException iae) {
				Log.e(TAG,iae.getMessage(),iae);
			} catch (IllegalAccessException iae) {
				Log.e(TAG,iae.getMessage(),iae);
			} catch (InvocationTargetException ite) {
				Log.e(TAG,ite.getMessage(),ite);
			} 
			Drawable dIcon=null;
			// An icon of 0 means the activity declares none, so the entry gets a null drawable.
			if (info.activityInfo.icon!=0) {
				dIcon=super.getResources().getDrawable(info.activityInfo.icon);
			}
			MenuActivity ma=new MenuActivity(label,description,target,dIcon);
			ma.enabled=enabled;
			listActivities.add(ma);
		}
		// The list must be in MainMenuFragment's static fields before the layout is set, because
		// the fragment reads them when it creates its view.
		MainMenuFragment.setList(listActivities,super.getLayoutInflater());
		super.setContentView(R.layout.narau);	
		showMissingDatabaseNotification();
	}
	
	/**
	 * Posts a notification only if at least one database is missing. When both are missing it uses
	 * the generic message. When only one is missing it fills the template with that database's
	 * name; for example, a dictionary present and kanji missing gives the template formatted with
	 * dbKanjiKana.
	 */
	private void showMissingDatabaseNotification() {
		boolean haveDict=CommonDB.haveDB(DatabaseType.dictonary);
		boolean haveKanji=CommonDB.haveDB(DatabaseType.kanji);
		if (!haveDict || !haveKanji) {
			String message;
			if (!haveDict && !haveKanji) {
				message=super.getString(R.string.notificationDBMissing);
			}
			else {
				String template=super.getString(R.string.notificationOneBDMissing);
				if (!haveDict) {
					message=String.format(template,super.getString(R.string.dbDictionary));
				}
				else {
					message=String.format(template,super.getString(R.string.dbKanjiKana));
				}
			}
			// Prepare intent which is triggered if the
			// notification is selected
			Intent intent = new Intent(this, DownloaderActivity.class);
			intent.putExtra(DownloaderActivity.UPDATE_PROCESS, DownloaderActivity.LauncherSource.NOTIFICATION);
			TaskStackBuilder taskStackBuilder=TaskStackBuilder.create(this);
			// Adding the downloader's declared parent stack gives the user a back path when the
			// activity is opened from the notification.
			taskStackBuilder.addParentStack(DownloaderActivity.class);
			taskStackBuilder.addNextIntent(intent);
			PendingIntent pendingIntent =taskStackBuilder.getPendingIntent(0,0);
			String title=super.getString(R.string.app_name);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			
			builder.setTicker(message);
			builder.setSmallIcon(R.drawable.ic_stat_notify_db_update);
			builder.setContentInfo(message);
			builder.setContentText(message);
			builder.setContentTitle(title);
			// Auto-cancel removes the notification once the user taps it.
			builder.setAutoCancel(true);
			builder.setContentIntent(pendingIntent);

			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			// A fixed id means each launch replaces the previous notification instead of stacking
			// a new one.
			nm.notify(R.id.download_db_notification,notification);
		}
	}
	
	/**
	 * Closes the running menu activity, if any, and drops the static reference so later calls do
	 * nothing.
	 */
	public static void finishOnUpdateDB() {
		if (instance!=null) {
			instance.finish();
			instance=null;
		}
	}
	
	/**
	 * The source extra tells DownloaderActivity why it was started. This activity finishes right
	 * after, so it is not left behind the downloader.
	 */
	private void showDownload(DownloaderActivity.LauncherSource source) {
		Intent intent=new Intent(super.getApplicationContext(),DownloaderActivity.class);
		intent.putExtra(DownloaderActivity.UPDATE_PROCESS, source);
		super.startActivity(intent);
		super.finish();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean downloading=false;
		
		if (!downloading) {
				switch (item.getItemId()) {
					case R.id.menuMainQuit:
						onClickButtonCancel(null);
						break;
					case R.id.menuMainPreferences:
						Intent mIntent=new Intent(getApplicationContext(),PreferencesActivity.class);
						super.startActivity(mIntent);
						break;
					case R.id.menuMainAbout:
						mIntent=new Intent(this,AboutActivity.class);
						super.startActivity(mIntent);
						break;
					case R.id.menuMainUpdateDB:
						showDownload(DownloaderActivity.LauncherSource.UPDATE);
						break;
					// Unhandled items go to the superclass; handled ones fall through to return
					// true.
					default:
						return super.onOptionsItemSelected(item);	
				}
		}
		return true;
	}
	
	/**
	 * One menu row. enabled is mutable because showMenuView sets it after construction from the
	 * haveDatabase result.
	 */
	static class MenuActivity {
		
		final String name;
		final String description;
		final Intent intent;
		final Drawable icon;
		boolean enabled;
		
		MenuActivity(String name,String description,Intent intent,Drawable drawable) {
			this.name=name;
			this.description=description;
			this.intent=intent;
			this.icon=drawable;
			if (drawable!=null) {
				// A drawable has no size until setBounds is called, so it is sized to its
				// intrinsic width and height.
				this.icon.setBounds(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
			}
			this.enabled=true;
		}
		
	}
	
	static class MenuAdapter extends BaseAdapter {
		
		private final List<MenuActivity>listActivities;
		private final LayoutInflater layoutInflater;
		
		public MenuAdapter(List<MenuActivity> items,LayoutInflater layoutInflater) {
			this.listActivities=items;
			this.layoutInflater=layoutInflater;
		}

		@Override
		public int getCount() {
			return this.listActivities.size();
		}

		@Override
		public Object getItem(int position) {
			return this.listActivities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, since entries have no other key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cView=convertView;
			// Reuses the recycled row when the list supplies one; otherwise inflates a new row
			// without attaching it to parent.
			if (cView==null) {
				cView=this.layoutInflater.inflate(R.layout.main_menu_item, parent, false);
			}
			TextView tvTitle=(TextView)cView.findViewById(android.R.id.title);
			TextView tvSummary=(TextView)cView.findViewById(android.R.id.summary);
			ImageView ivIcon=(ImageView)cView.findViewById(android.R.id.icon);
			MenuActivity item=this.listActivities.get(position);
			tvTitle.setText(item.name);
			ivIcon.setImageDrawable(item.icon);
			tvSummary.setText(item.description);
			// A null description hides the summary view, so the title takes the whole row. The
			// visibility is set both ways because recycled rows may carry the previous state.
			if (item.description==null) {
				tvSummary.setVisibility(View.GONE);
			}
			else {
				tvSummary.setVisibility(View.VISIBLE);
			}
			// Disabling the row and each child greys the whole entry out. The click itself is
			// ignored in MainMenuFragment.onListItemClick.
			cView.setEnabled(item.enabled);
			tvTitle.setEnabled(item.enabled);
			tvSummary.setEnabled(item.enabled);
			ivIcon.setEnabled(item.enabled);
			
			return cView;
		}
		
	}
}
