/*
 * Immutable holder of one track's four text tags. They are set once in the constructor and read
 * directly from package-private fields.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * The tags read from a track. A tag the track lacks is null.
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String title, final String artist, final String album, final String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
