/*
 * Keeps the single DataRegistry in a nested holder class, which the JVM initialises lazily and
 * once.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Application-wide singleton, created on first use of Holder.INSTANCE.
 */
final class DataRegistry
{
    static final class Holder
    {
        static final DataRegistry INSTANCE = new DataRegistry();
    }
}
