/*
 * Shows an ordered list of languages in which tapping a row moves that language up one place, so
 * the user can rank them. The adapter changes the same ArrayList it gave to ArrayAdapter: it swaps
 * two entries in place and then asks the list to redraw. getList returns that same list, so the
 * caller reads the new order. A ViewHolder is stored as the row's tag and also as the text view's
 * tag, which lets onClick find the position and language of the tapped row.
 */
package org.brivaza.narau.preferences;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.brivaza.narau.R;
import org.brivaza.narau.utils.Language;

public class LangArrayAdapter extends ArrayAdapter<Language> implements View.OnClickListener{

	private final static String TAG = LangArrayAdapter.class.getSimpleName(); 

	private final Context context;  
	private ArrayList<Language> list;    

	public LangArrayAdapter(Context context, ArrayList<Language> list){   
		super(context, R.layout.preference_lang_line, list); 

		this.context = context;  
		this.list = list;
	} 

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		View row = convertView; 
		if (row == null){         
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			// The row is inflated with no parent, and the holder is made only for newly inflated
			// rows. A recycled convertView keeps the holder it already has.
			row = inflater.inflate(R.layout.preference_lang_line, null); 

			ViewHolder viewHolder = new ViewHolder(); 
			viewHolder.textView = (TextView)row.findViewById(R.id.langLineTextView);

			viewHolder.textView.setOnClickListener(this);
			row.setTag(viewHolder);
		} 

		ViewHolder holder = (ViewHolder)row.getTag(); 
		// The holder is re-bound on every getView call, so a recycled row reports its current
		// position rather than the one it had when inflated.
		holder.setModel(list.get(position), position);          

		return row; 
	}

	@Override
	public void onClick(View v) {
		  
		// The click comes from the text view, whose tag setModel set to the holder.
		final ViewHolder holder = (ViewHolder)v.getTag();
		final int currentPos = holder.position;
		// The top row (position 0) has nothing above it, so a tap there is ignored. With [A,B,C],
		// tapping C at position 2 gives [A,C,B].
		if( currentPos > 0 ){
			int prevPos = currentPos-1;

			Language prevModel = list.get(prevPos);
			Log.i(TAG, "swap langs "+holder.model.toString()+" with "+prevModel.toString());

			// swap the elements
			this.list.set(prevPos, holder.model);
			this.list.set(currentPos, prevModel);

			super.notifyDataSetChanged();
		} 
	}

	public ArrayList<Language> getList(){
		return this.list;
	}

	static class ViewHolder{ 
		protected int position;    
		protected TextView textView;  
		protected Language model;

		protected void setModel(Language model, int position) { 
			this.model = model; 
			this.textView.setTag(this);          
			this.textView.setText(model.toString());
			this.position = position; 
		}

	} 
}
