/*
 * Opens the main screen with default preferences and prints its title, the day and time views, the
 * seven overview day numbers and the first text of each visible event row, asserting nothing.
 */
package de.syrenix.calendar7dtd;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens MainActivity in Robolectric, the Android host here, and prints what the main
 * screen shows. Its name matches no test pattern, so `mvn test` leaves it out; run it with
 * `mvn -q test -Dtest=ShowMainScreen`.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

    @Test
    public void show() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle());
        print(activity.findViewById(R.id.day));
        print(activity.findViewById(R.id.time));
        StringBuilder overview = new StringBuilder("Overview:");
        for (int i = 0; i < 7; i++) {
            // Overview cells nr0 to nr6 are found by name through getIdentifier in the app's
            // package.
            TextView nr = activity.findViewById(activity.getResources().getIdentifier("nr" + i, "id",
                    activity.getPackageName()));
            overview.append(' ').append(nr.getText());
        }
        System.out.println(overview);
        // Event rows are the children of the bloodmoon row's parent; hidden rows are skipped, and
        // a row that is a group prints only its first child.
        ViewGroup events = (ViewGroup) activity.findViewById(R.id.row_bloodmoon).getParent();
        for (int i = 0; i < events.getChildCount(); i++) {
            View row = events.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                print(row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(0) : row);
            }
        }
    }

    /**
     * Each printed view must be a TextView, or the cast fails.
     */
    private static void print(View view) {
        System.out.println(((TextView) view).getText());
    }
}
