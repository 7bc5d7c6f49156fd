/*
 * Shows a dialog with a number picker bounded by the day_min and day_max resources and preset to
 * the day in MainActivity.mDisplayTime. OK hands the picked value to the hosting activity through
 * OnDaySetListener, and cancel only closes the dialog.
 */
package de.syrenix.calendar7dtd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

/**
 * Sets the game day, from day_min to day_max. Starts at the displayed day.
 */
public class DayPickerFragment extends DialogFragment {

    /**
     * The activity showing this dialog must implement this, because the OK handler casts
     * getActivity() to it.
     */
    public interface OnDaySetListener {
        void onDaySet(int day);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(getResources().getInteger(R.integer.day_min));
        picker.setMaxValue(getResources().getInteger(R.integer.day_max));
        // The shared static display time is read when the dialog is built, so the picker starts at
        // whatever day is displayed at that moment.
        picker.setValue(MainActivity.mDisplayTime.getDay());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_day)
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnDaySetListener) getActivity()).onDaySet(picker.getValue());
                    }
                })
                .create();
    }
}
