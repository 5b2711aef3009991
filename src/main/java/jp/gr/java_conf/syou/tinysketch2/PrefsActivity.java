package jp.gr.java_conf.syou.tinysketch2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: screen scale, fps display, undo/redo by the volume keys, temporary save and
 * ads. The values live in the default shared preferences, where the app reads them.
 */
public class PrefsActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
