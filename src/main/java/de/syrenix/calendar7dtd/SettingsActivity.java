/*
 * Hosts a PreferenceFragment that fills the content area and loads whichever preference XML
 * getPreferencesResId returns. Subclasses change the file by overriding that one method.
 */
package de.syrenix.calendar7dtd;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The app settings of res/xml/preferences.xml. MainActivity reads them again in onResume.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment by itself; adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }

    /**
     * The preference file this screen shows.
     */
    protected int getPreferencesResId() {
        return R.xml.preferences;
    }

    public static class PreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The cast ties this fragment to a SettingsActivity host, which it asks for the file
            // to load.
            addPreferencesFromResource(((SettingsActivity) getActivity()).getPreferencesResId());
        }
    }
}
