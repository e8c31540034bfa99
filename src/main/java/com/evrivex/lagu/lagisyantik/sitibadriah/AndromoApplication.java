/*
 * Application subclass that installs MultiDex when the base context is attached. In onCreate it
 * stores the resources and the application context in static fields, so getAppContext() returns
 * null until onCreate has run. It then touches the preference and data registry singletons and
 * calls AdHelper.init(), so these exist before any activity starts.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
    private static Context appContext;
    private a squareupClient;
    private static Resources resources;

    public static Context getAppContext()
    {
        return (appContext);
    }

    static void applyAnalyticsState(final boolean enabled)
    {
        if (enabled)
            AnalyticsHelper.reset();
        else
            AnalyticsHelper.setup(appContext);
    }

    @Override
    protected void attachBaseContext(final Context base)
    {
        super.attachBaseContext(base);

        // Runs right after super.attachBaseContext, so classes in secondary dex files can load
        // before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        squareupClient = a.a;

        // Save resources and context
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are initialized early
        final PrefsRegistry prefsRegistry = PrefsRegistry.Holder.INSTANCE;

        AdHelper.init();

        final DataRegistry dataRegistry = DataRegistry.Holder.INSTANCE;
    }

}
