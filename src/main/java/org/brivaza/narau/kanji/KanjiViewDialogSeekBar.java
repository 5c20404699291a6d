/*
 * A dialog that lets the user set a float preference with a seek bar. The caller supplies resource
 * ids in the arguments bundle, which must be set before onCreate. onCreate resolves those ids to a
 * range, a divider and the stored value. onCreateView turns the float range into integer seek-bar
 * steps, and onProgressChanged turns each step back into a float. The OK button writes the value
 * and then calls the optional dismiss listener.
 */
package org.brivaza.narau.kanji;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.brivaza.narau.Common;
import org.brivaza.narau.R;
import org.brivaza.narau.preferences.Preferences;

public class KanjiViewDialogSeekBar extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	public static final String ID_TITLE = "idTitle";
	public static final String ID_PREF_NAME = "idPrefName";
	public static final String ID_MIN = "idMin";
	public static final String ID_MAX = "idMax";
	public static final String ID_DIVIDER = "idDivider";


	/**
	 * Resource id used as the preference key for both reading and writing.
	 */
	private int   idPrefName; 
	private float fDivider = 0f;
	private float fMin     = 0f;
	private float fMax     = 0f;
	private float fValue   = 0f;
	private TextView textView;
	private int idTitle    = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		idTitle    = bundle.getInt(ID_TITLE);
		idPrefName = bundle.getInt(ID_PREF_NAME);
		fMin       = Common.getResourcesFloat(bundle.getInt(ID_MIN));
		fMax       = Common.getResourcesFloat(bundle.getInt(ID_MAX));
		fDivider   = Common.getResourcesFloat(bundle.getInt(ID_DIVIDER));
		// The dialog starts from the stored value, so pressing OK without moving the bar writes
		// the same value back.
		fValue     = Preferences.getFloat(idPrefName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		getDialog().setTitle(idTitle);
		View        v  = inflater.inflate(R.layout.preference_dialog_seekbar, container, false);
		SeekBar     sb = (SeekBar)v.findViewById(R.id.prefDialogSeekBarBar);
		// The divider sets the step size. For example, min 0.5, max 3.0 and divider 10 give a bar
		// max of 25 with steps of 0.1.
		sb.setMax((int)(fDivider * (fMax - fMin)));
		// Values between steps are truncated by the int cast.
		sb.setProgress((int)(fDivider * (fValue - fMin)));
		sb.setOnSeekBarChangeListener(this);
		textView = (TextView)v.findViewById(R.id.prefDialogSeekBarText);
		textView.setText(String.format("%1$.1f/%2$.1f", fValue, fMax));
		Button button = (Button)v.findViewById(R.id.prefDialogSeekBarButtonOk);
		button.setOnClickListener(this);
		return v;
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) 
	{
		// Reverses the mapping in onCreateView. With the values above, progress 7 gives 7 / 10 +
		// 0.5 = 1.2.
		fValue = (float)progress / fDivider + fMin;
		textView.setText(String.format("%1$.1f/%2$.1f", fValue, fMax));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
	}

	@Override
	public void onClick(View v) 
	{
		dismiss();
		// The listener is called only after setFloat has run.
		Preferences.setFloat(idPrefName, fValue);

		if (null != dismissListener)
			dismissListener.onDialogDismiss(this);
	}

	public interface OnDismissListener
	{
		void onDialogDismiss(KanjiViewDialogSeekBar dialog);
	}

	private OnDismissListener dismissListener = null;

	public void setOnDismissListener(OnDismissListener listener)
	{
		dismissListener = listener;
	}
}
