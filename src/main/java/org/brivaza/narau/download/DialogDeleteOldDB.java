/*
 * Asks the user which outdated database files to remove. onCreateDialog lists the names from
 * CommonDB.oldDBFiles with every box ticked, and the checkbox listener keeps checkedItems in step.
 * The button listener deletes the ticked files on Yes and then empties the list on either button.
 */
package org.brivaza.narau.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.brivaza.narau.R;
import org.brivaza.narau.db.CommonDB;

public class DialogDeleteOldDB extends DialogFragment implements
		DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {
	
	/**
	 * One flag per entry of CommonDB.oldDBFiles, in the same order, rebuilt each time the dialog
	 * is created.
	 */
	private boolean[] checkedItems = null;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity());
	    builder.setTitle(R.string.questionDeprecatedDBTitle);
	    final int NUM_ITEMS = CommonDB.oldDBFiles.size();
	    String[] items = new String[NUM_ITEMS];
	    checkedItems = new boolean[NUM_ITEMS];

	    for(int i = 0; i < NUM_ITEMS; ++i) {
	    	items[i] = CommonDB.oldDBFiles.get(i).getName();
	    	checkedItems[i] = true;
	    }
	    builder.setMultiChoiceItems(items, checkedItems, this);
	    
	    builder.setPositiveButton(android.R.string.yes, this);
	    builder.setNegativeButton(android.R.string.no, this);

	    return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the item index, so it also indexes CommonDB.oldDBFiles; that list must keep its
		// size and order while the dialog is open.
		checkedItems[which] = isChecked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) {
			final int NUM_ITEMS = CommonDB.oldDBFiles.size();
			for(int i = 0; i < NUM_ITEMS; ++i) {
				if(checkedItems[i]) {
					CommonDB.oldDBFiles.get(i).delete();
				}
			}
		}
		// Runs for either button, so the list is emptied whether or not anything was deleted.
		CommonDB.oldDBFiles.clear();
	}
}
