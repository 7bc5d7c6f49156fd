/*
 * Opens a 24-hour time picker preset to the hour and minute the activity reports, and passes the
 * chosen time back to that activity. The host activity must implement the nested
 * OnTimeSetListener, which supplies both the start values and the receiver.
 */
package de.syrenix.calendar7dtd;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * Sets the game time. Starts at the displayed time and hands the chosen one to the activity.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);

        int getDisplayHour();

        int getDisplayMinute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OnTimeSetListener listener = (OnTimeSetListener) getActivity();
        // The final true selects the 24-hour view, which matches the HH:mm form of getTimeString.
        return new TimePickerDialog(getActivity(), this, listener.getDisplayHour(),
                listener.getDisplayMinute(), true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((OnTimeSetListener) getActivity()).onTimeSet(hourOfDay, minute);
    }
}
