/*
 * Immutable snapshot of a stream server's listener and status figures together with the current
 * stream title. One shared instance stands for "no data".
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * The statistics a stream server reports on its 7.html page.
 */
final class TrackMetadata
{
    /**
     * Shared sentinel with zero counts, status 0 and an empty title. Because empty() always
     * returns this same object, callers can compare against it by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is down. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * Private, unlike the numeric fields, and read only through getStreamTitle.
     */
    private final String streamTitle;

    TrackMetadata(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
            final int uniqueListeners, final int bitrate, final String streamTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one instance that stands for no metadata.
     */
    static TrackMetadata empty()
    {
        return (EMPTY);
    }

    /**
     * Returns the title of what the stream plays now, "" when it has none.
     */
    String getStreamTitle()
    {
        return (streamTitle);
    }
}
