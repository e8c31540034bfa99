/*
 * The class loader initialises Holder once, so every reader of INSTANCE, on any thread, gets the
 * same object.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Application-wide singleton, created on first use of Holder.INSTANCE.
 */
final class PrefsRegistry
{
    static final class Holder
    {
        static final PrefsRegistry INSTANCE = new PrefsRegistry();
    }
}
