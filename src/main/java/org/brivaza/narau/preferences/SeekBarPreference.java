/*
 * Edits a float preference with a SeekBar whose integer progress maps onto the range from min to
 * max in steps of 1/divider. The min, max and divider values come from string resources named by
 * XML attributes. The starting value is read from Preferences by this preference's key when the
 * object is built. Moving the bar updates fValue and the label. The OK button, the only one wired
 * up, saves fValue under the key. fValue is kept between openings, so the next opening starts from
 * the last dragged value whether or not it was saved.
 */
package org.brivaza.narau.preferences;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.brivaza.narau.R;

public class SeekBarPreference extends DialogPreference implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    private final float fMin;
    private final float fMax;
    private final float fDivider;
    private final float fDefault;
    private float fValue;
    private TextView textView;
    private Dialog mDialog;
 
    public SeekBarPreference (Context context, AttributeSet attrs){
        super(context, attrs);
        
        int id;
        String min, max, divider;
        
        // A missing attribute gives the id -1, which getString cannot resolve. The resource
        // strings must parse as floats.
        id = attrs.getAttributeResourceValue(null, "min_value", -1);
        min = context.getResources().getString(id);
        
        id = attrs.getAttributeResourceValue(null, "max_value", -1);
        max = context.getResources().getString(id);
        
        id = attrs.getAttributeResourceValue(null, "divider", -1);
        divider = context.getResources().getString(id);
        
        fMin  = Float.parseFloat(min);
        fMax  = Float.parseFloat(max);
        fDivider = Float.parseFloat(divider);
       
        // This is read once, so Preferences.init must already have run. Otherwise getFloat returns
        // NaN.
        fDefault = Preferences.getFloat(super.getKey());
        fValue = fDefault;
    }

	@Override
	protected void showDialog(Bundle state) {
		Context context = super.getContext();
		
		Dialog dialog = new Dialog(context, 0);
		dialog.setContentView(R.layout.preference_dialog_seekbar);
		dialog.setTitle(super.getTitle());
		dialog.setCancelable(true);
		
		Button button = (Button)dialog.findViewById(R.id.prefDialogSeekBarButtonOk);
		button.setOnClickListener(this);
		
		SeekBar seekBar = (SeekBar)dialog.findViewById(R.id.prefDialogSeekBarBar);
		
		// min 1, max 5, divider 10 gives 40 steps. A value of 2.5 gives progress 15. Progress 23
		// maps back to 3.3. The int casts truncate.
		int max = (int)(fDivider * (fMax-fMin));
		int progress = (int)(fDivider * (fValue-fMin));
		seekBar.setMax(max);
		seekBar.setProgress(progress);
		// The listener is attached after setProgress, so the initial position does not trigger
		// onProgressChanged, and fValue keeps its exact value until the bar moves.
		seekBar.setOnSeekBarChangeListener(this);
		
		textView = (TextView)dialog.findViewById(R.id.prefDialogSeekBarText);
		// The label shows one decimal place for each number, for example "2.5/5.0".
		textView.setText(String.format("%1$.1f/%2$.1f",fValue, fMax));
		
		mDialog = dialog;
		mDialog.show();
	}
 
	@Override
	public void onClick(View v) {
		// Only the OK button has this listener. Leaving through back or cancel saves nothing.
		mDialog.dismiss();
		Preferences.setFloat(super.getKey(), fValue);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		fValue = ( ((float)progress/fDivider) + fMin);
		textView.setText(String.format("%1$.1f/%2$.1f", fValue, fMax));
	}
 
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
 
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
