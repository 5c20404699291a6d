/*
 * Lists the main menu entries built by Narau. The entries and the inflater arrive through static
 * fields set by setList, which must run before this fragment creates its view, because
 * onCreateView builds the adapter from those fields. Tapping an entry starts its activity only if
 * the entry is enabled.
 */
package org.brivaza.narau;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class MainMenuFragment extends ListFragment {
	
	private static ArrayList<Narau.MenuActivity> listActivities;
	private static LayoutInflater layoutInflater;
	
	/**
	 * Called from Narau.showMenuView before the layout holding this fragment is set.
	 */
	static void setList(ArrayList<Narau.MenuActivity> listActivities,LayoutInflater layoutInflater) {
		MainMenuFragment.listActivities=listActivities;
		MainMenuFragment.layoutInflater=layoutInflater;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle
			savedInstanceState) {
		super.setListAdapter(new Narau.MenuAdapter(listActivities,layoutInflater));
		return super.onCreateView(inflater,container,savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int pos, long id) {
		Narau.MenuActivity info=(Narau.MenuActivity)getListAdapter().getItem(pos);
		// Disabled entries, whose activity reported no database, ignore clicks even though the
		// adapter still shows them.
		if (info.enabled) {
			startActivity(info.intent);
		}	
	}

}
