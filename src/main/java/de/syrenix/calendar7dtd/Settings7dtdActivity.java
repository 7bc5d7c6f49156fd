/*
 * Reuses SettingsActivity's screen and swaps in the game preference file by overriding
 * getPreferencesResId.
 */
package de.syrenix.calendar7dtd;

/**
 * The game settings of res/xml/preferences7dtd.xml: airdrop interval and daylight length.
 */
public class Settings7dtdActivity extends SettingsActivity {

    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences7dtd;
    }
}
