/*
 * Edits one float preference through a seek bar shown in a dialog. The caller must supply an
 * arguments bundle before creation; onCreate reads the title, the preference name, and the min,
 * max and divider resource ids from it, then loads the stored value. onCreateView maps that value
 * onto integer seek bar progress. Each progress change maps back into fValue and refreshes the
 * label. The OK button closes the dialog, stores fValue and notifies the optional listener.
 */
package org.brivaza.narau.common.kanji;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.preferences.Preferences;

public class KanjiViewDialogSeekBar extends DialogFragment implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener
{
    public static interface OnDismissListener
    {
        public void onDialogDismiss(KanjiViewDialogSeekBar dialogFragment);
    }

    public static final String ID_TITLE = "idTitle";
    public static final String ID_PREF_NAME = "idPrefName";
    public static final String ID_MIN = "idMin";
    public static final String ID_MAX = "idMax";
    public static final String ID_DIVIDER = "idDivider";

    /**
     * Progress steps per unit of value: progress = fDivider * (value - fMin), and value = progress
     * / fDivider + fMin.
     */
    private float fDivider = 0.0f;
    private float fMin = 0.0f;
    private float fMax = 0.0f;
    private float fValue = 0.0f;
    private int idTitle = 0;
    private int idPrefName;
    private OnDismissListener dismissListener = null;
    private TextView textView;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The keys read here are the ID_ constants above; each value is a resource id, not the
        // number itself.
        final Bundle bundle = getArguments();
        idTitle = bundle.getInt(ID_TITLE);
        idPrefName = bundle.getInt(ID_PREF_NAME);
        fMin = Common.getResourcesFloat(bundle.getInt(ID_MIN));
        fMax = Common.getResourcesFloat(bundle.getInt(ID_MAX));
        fDivider = Common.getResourcesFloat(bundle.getInt(ID_DIVIDER));
        fValue = Preferences.getFloat(idPrefName);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                    final Bundle savedInstanceState)
    {
        getDialog().setTitle(idTitle);
        final View view = inflater.inflate(R.layout.preference_dialog_seekbar, container, false);

        final SeekBar seekBar = view.findViewById(R.id.prefDialogSeekBarBar);
        // Scales the value range to integer steps, e.g. min 1.0, max 3.0, divider 10 gives max 20;
        // the cast truncates any fractional step.
        seekBar.setMax((int)(fDivider * (fMax - fMin)));
        // With the numbers above, a stored value of 1.5 gives progress 5; a value below fMin gives
        // a negative progress.
        seekBar.setProgress((int)(fDivider * (fValue - fMin)));
        // The listener is registered only after setProgress, so the initial positioning never
        // reaches onProgressChanged, which needs textView, assigned below.
        seekBar.setOnSeekBarChangeListener(this);

        textView = view.findViewById(R.id.prefDialogSeekBarText);
        // Shows the value and maximum to one decimal, e.g. "1.5/3.0".
        textView.setText(String.format("%1$.1f/%2$.1f", fValue, fMax));

        final Button button = view.findViewById(R.id.prefDialogSeekBarButtonOk);
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        // Inverse of the scaling in onCreateView, e.g. progress 5 with divider 10 and min 1.0
        // gives 1.5; this also runs for programmatic changes, whatever fromUser says.
        fValue = progress / fDivider + fMin;
        textView.setText(String.format("%1$.1f/%2$.1f", fValue, fMax));
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar)
    {
    }

    @Override
    public void onClick(final View v)
    {
        dismiss();
        // The value is stored before the listener is called, so the listener already finds the new
        // value in Preferences.
        Preferences.setFloat(idPrefName, fValue);

        if (dismissListener != null)
        {
            dismissListener.onDialogDismiss(this);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns the callback off.
     */
    public void setOnDismissListener(final OnDismissListener listener)
    {
        dismissListener = listener;
    }
}
