/*
 * Stand-in for the support library's PreferenceFragmentCompat, with the member the app calls. It
 * hands on to the framework PreferenceFragment and calls onCreatePreferences once it is created,
 * for subclasses to add their preferences.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The rootKey is always null; the library reads it from the arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
