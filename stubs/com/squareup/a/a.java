/*
 * Stand-in for the shrunk Square client that the application keeps a handle to (a.a, its shared
 * instance). The app calls nothing on it.
 */
package com.squareup.a;

public final class a
{
    public static final a a = new a();

    private a()
    {
    }
}
