/*
 * Converts between timing and the picker's real minutes per game day, in both directions. It
 * presets the picker from MainActivity.mStartTime with timing * 1440 / 60000, and reports minutes
 * * 60000 / 1440 on OK. The picker allows 1 to 1440 real minutes a day.
 */
package de.syrenix.calendar7dtd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

/**
 * Sets the game speed as the game's own setting gives it: the real minutes one game day lasts.
 * Hands it on as timing, real milliseconds a game minute.
 */
public class TimingPickerFragment extends DialogFragment {

    private static final int MINUTES_PER_DAY = 1440;
    private static final int MILLIS_PER_MINUTE = 60000;

    public interface OnTimingSetListener {
        void onTimingSet(int timing);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(1);
        picker.setMaxValue(MINUTES_PER_DAY);
        // A timing of 2500 presets 2500 * 1440 / 60000 = 60; a fine-tuned timing is rounded to the
        // nearest whole minute count.
        picker.setValue((int) Math.round(
                MainActivity.mStartTime.getTiming() * MINUTES_PER_DAY / MILLIS_PER_MINUTE));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_timing)
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnTimingSetListener) getActivity()).onTimingSet(
                                picker.getValue() * MILLIS_PER_MINUTE / MINUTES_PER_DAY);
                    }
                })
                .create();
    }
}
