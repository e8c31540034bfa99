/*
 * Preference fragment whose onCreatePreferences adds nothing, so it shows an empty preference
 * screen.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
}
