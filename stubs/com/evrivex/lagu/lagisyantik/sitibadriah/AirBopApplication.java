/*
 * Stand-in for the push-messaging base application. The push service is not rebuilt here: this
 * registers nothing and receives nothing.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Application;

public class AirBopApplication extends Application
{
}
