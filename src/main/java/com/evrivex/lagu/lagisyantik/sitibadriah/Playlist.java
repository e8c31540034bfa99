/*
 * Holds one screen's ordered tracks plus a cursor, and moves that cursor through either the stored
 * order or a shuffled order of item indexes, according to the shuffle and repeat modes.
 * PlaylistExpander collects tracks from resource or String arrays, optionally fetching RSS feeds
 * over HTTP, and build then copies its settings and tracks into a new Playlist. PlaylistStore
 * saves a playlist as one JSON object and reads it back through open followed by readPlaylist.
 * Only the builder and the store fill the track list, so it is fixed after construction, while the
 * cursor, modes and settings stay mutable.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a cursor (the current index) that next and previous move by the
 * shuffle and repeat modes. PlaylistExpander builds it and PlaylistStore keeps it in a file; the
 * remaining fields are settings that travel with it.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * Why the cursor moves on: MANUAL for the next control, END_OF_TRACK when a track has played
     * to its end. ONE_TRACK repeats a track only on END_OF_TRACK.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    private enum Stage { PENDING, RUNNING, DONE, FAILED }

    public final String id;
    public final String name;
    /**
     * The asset folder: the id's part before '/', e.g. "Audio330192" for
     * "Audio330192/playlist_810519_495624_330192"; null for an id without one.
     */
    public final String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String ownerClassName;
    public boolean registerForReloads;
    public long reloadInterval, expiryInterval, createdTime, modifiedTime;
    public int flags, version;
    public String baseUrl, artist, album, category, description, genre, artworkUrl;

    /**
     * Filled only by build and readPlaylist; nothing here removes or reorders tracks, so an index
     * keeps naming the same track for the playlist's life.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Starts at -1, so the first next lands on the first track of the play order: position() gives
     * -1, and -1 + 1 is position 0.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order as item indexes; null until the first shuffle.
     */
    private List<Integer> order;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // Only a slash after the first character counts, and only the first one: "a/b/c" yields
        // "a", while "/x" and "abc" yield null.
        int slash = (id != null) ? id.indexOf('/') : -1;
        this.folder = (slash > 0) ? id.substring(0, slash) : null;
    }

    /**
     * True when a track_types entry is a FEED with a non-empty file, that is a feed URL that
     * PlaylistExpander.expand replaces with the feed's items.
     */
    public static boolean hasExpandableTracks(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] trackTypes = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so extra entries in the longer one are ignored; an unknown
        // track type name makes valueOf throw IllegalArgumentException.
        for (int i = 0; (i < trackTypes.length) && (i < files.length); i++) {
            if ((AudioItem.TrackType.valueOf(trackTypes[i]) == AudioItem.TrackType.FEED) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Equality is whatever AudioItem.isSameAs decides, and the first match wins when a
            // track appears twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 while no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: an out-of-range index makes getCurrentItem return null and
        // position() treat the cursor as before the start.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The same playlist: equal ids. False for null.
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstanceAs(Playlist other) {
        return this == other;
    }

    /**
     * Stricter than isSameAs: also the same tracks in the same order and the same current index,
     * so a service playing the other one's current track is on this one's too.
     */
    public boolean matches(Playlist other) {
        // The cheap checks come first, and the tracks are compared pair by pair only when ids,
        // cursor and size agree.
        if (!isSameAs(other) || (other.currentIndex != currentIndex) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before matches. matches keeps nothing between calls, so there is nothing to prepare.
     */
    public static void prepareComparison() {
    }

    /**
     * Draws a new play order for SHUFFLE mode. The current track leads it, so all others follow.
     */
    public void shuffle() {
        // Every item index once, e.g. 0 to 4 for five tracks, before shuffling.
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        // The Integer cast selects remove(Object), which removes the value rather than the element
        // at that position. With no current track (-1) nothing is removed and the whole order
        // stays random.
        if (newOrder.remove((Integer) currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Moves the cursor to the next track of the play order and returns it. At the end only
     * ALL_TRACKS wraps to the start; otherwise the cursor stays and -1 is returned. On
     * END_OF_TRACK, ONE_TRACK keeps the current track.
     */
    public int next(AdvanceReason reason) {
        // The cursor is not moved and the shuffled order is left untouched; only the current index
        // is returned.
        if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // From no current track this asks for position 0, the first of the play order; past the
        // last position, moveTo decides between wrapping and -1.
        return moveTo(position() + 1);
    }

    /**
     * Moves the cursor to the previous track of the play order and returns it. At the start only
     * ALL_TRACKS wraps to the end; otherwise the cursor stays and -1 is returned.
     */
    public int previous() {
        // From no current track this asks for position -2, which only ALL_TRACKS turns into the
        // last track.
        return moveTo(position() - 1);
    }

    private int moveTo(int position) {
        int count = items.size();
        if ((position < 0) || (position >= count)) {
            // An empty list never wraps, since there is no index to wrap to.
            if ((repeatMode != RepeatMode.ALL_TRACKS) || (count == 0)) {
                return -1;
            }
            // Wrapping jumps to the other end: with five tracks, position 5 becomes 0, and -1 or
            // -2 becomes 4.
            position = (position < 0) ? (count - 1) : 0;
        }
        // A position is a place in the play order, and in SHUFFLE it is mapped through order: with
        // order [3, 0, 2], position 1 gives track 0.
        currentIndex = isShuffled() ? order.get(position) : position;
        return currentIndex;
    }

    private int position() {
        if (isShuffled()) {
            // -1 when the cursor is not in the order, which is the case for -1 or an out-of-range
            // index.
            return order.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * In SHUFFLE mode the shuffled order is the play order, drawn here if shuffle has not run.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Also redraws when the order's length differs from the track count, so no entry can point
        // past the items; this gives isShuffled a side effect on order.
        if ((order == null) || (order.size() != items.size())) {
            shuffle();
        }
        return true;
    }

    /**
     * Builds a playlist: a screen fills it from its resource arrays with addTracks, a playlist
     * manager from String arrays with expand. build() carries every field set here into the
     * playlist.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public String ownerClassName;
        public boolean registerForReloads;
        public long reloadInterval, expiryInterval, createdTime, modifiedTime;
        public int flags, version;
        public String baseUrl, artist, album, category, description, genre, artworkUrl;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel() runs on another thread than expand; the loops read it at every
         * entry and every parser event.
         */
        private volatile boolean cancelled;
        /**
         * PENDING until expand runs. addTracks alone never changes it, so build works straight
         * after addTracks.
         */
        private volatile Stage stage = Stage.PENDING;

        /**
         * For a screen; the name is the screen's title.
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                // String.valueOf turns a null title into the text "null".
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track per entry of the four parallel arrays, as they stand.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // Feeds are not expanded here, so a FEED entry becomes a plain track holding its URL.
            return add(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId), false);
        }

        /**
         * Adds a track per entry as addTracks does, except that a FEED entry is fetched over HTTP
         * and replaced by its RSS items that have an enclosure. Meant for a worker thread;
         * cancel() stops it between entries and items. A feed that cannot be read ends it, and
         * build() then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before the first entry, so isRunning reports the work while it lasts.
            stage = Stage.RUNNING;
            add(files, titles, descriptions, trackTypes, true);
            // A cancelled expansion still ends DONE, so build returns the tracks gathered before
            // the cancel; only a feed that failed leaves FAILED.
            if (stage == Stage.RUNNING) {
                stage = Stage.DONE;
            }
            return this;
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean expandFeeds) {
            // All four arrays are indexed by i, so each must be at least as long as files.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                // An unknown type name throws IllegalArgumentException out of add; it is not
                // caught here.
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                if (expandFeeds && (type == AudioItem.TrackType.FEED)) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // One unreadable feed stops the whole expansion: later entries are not
                        // added, and build returns null.
                        stage = Stage.FAILED;
                        break;
                    }
                } else {
                    tracks.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                }
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds to connect and 15 per read, so a stalled feed ends in an IOException
            // instead of blocking the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Tags are matched by their prefixed names, such as itunes:author.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // The channel's title and author become each track's album and artist.
                String channelTitle = null;
                String author = null;
                AudioItem item = null;
                // Checking cancelled on each event lets a long feed stop mid-document, and the
                // tracks already added stay.
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
                    // Null for text and other non-tag events, which then match none of the
                    // branches.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // An item opens here; title and author tags read before the first item are
                        // taken as the channel's.
                        if ("item".equals(tag)) {
                            item = new AudioItem(AudioItem.TrackType.REMOTE, null, null, null);
                        } else if ("enclosure".equals(tag) && (item != null)) {
                            // A missing url attribute leaves uri null, and the item is then
                            // dropped at its end tag.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop carries on after the element.
                            String text = parser.nextText();
                            if (item != null) {
                                item.title = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("description".equals(tag) && (item != null)) {
                            item.description = parser.nextText();
                        } else if ("itunes:author".equals(tag) && (item == null)) {
                            // Only a channel-level itunes:author is read; one inside an item is
                            // skipped because item is then set.
                            author = parser.nextText();
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag) && (item != null)) {
                        if (item.uri != null) {
                            // Takes the channel title and author as they stand at this item's end,
                            // so an item that comes before them in the document gets nulls.
                            item.album = channelTitle;
                            item.artist = author;
                            tracks.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                // Runs after the stream has closed, also when parsing throws.
                connection.disconnect();
            }
        }

        /**
         * Only sets the flag; expand notices it at the next entry or parser event and returns
         * normally.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        /**
         * Null when expand could not read a feed.
         */
        public Playlist build() {
            if (stage == Stage.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.updateMode = updateMode;
            playlist.ownerClassName = ownerClassName;
            playlist.registerForReloads = registerForReloads;
            playlist.reloadInterval = reloadInterval;
            playlist.expiryInterval = expiryInterval;
            playlist.createdTime = createdTime;
            playlist.modifiedTime = modifiedTime;
            playlist.flags = flags;
            playlist.version = version;
            playlist.baseUrl = baseUrl;
            playlist.artist = artist;
            playlist.album = album;
            playlist.category = category;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artworkUrl = artworkUrl;
            // Copies the references into the playlist's own list, so the AudioItem objects are
            // shared with the expander.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Writes a playlist with its save time as a JSON file in the app's files folder, and reads one
     * back: open, then lastModified, then readPlaylist. The modes and settings are stored with the
     * tracks; the cursor and player state are not.
     */
    public static class PlaylistStore {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Set from the main thread; a read in progress stops at the next buffer. A save always
         * finishes.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * The opened file's save time, in milliseconds since the epoch.
         */
        public long lastModified;

        /**
         * Null with the no-argument constructor, which suits only open and readPlaylist; save
         * needs a playlist.
         */
        private final Playlist playlist;
        private volatile Stage stage = Stage.PENDING;
        /**
         * The parsed file, which open sets and readPlaylist reads.
         */
        private JSONObject json;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return stage == Stage.FAILED;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it cannot be
         * read or is no playlist file.
         */
        public void open(Context context, String fileName) throws IOException {
            stage = Stage.RUNNING;
            // Reads from the app's private files folder as UTF-8; openFileInput throws
            // FileNotFoundException when the file is missing.
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                // Checks for a cancel between 4096-character chunks; read returns -1 at the end of
                // the file.
                for (int n = reader.read(buffer); (n > 0) && !isCancelled(); n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
                // After a cancel, json and lastModified keep their earlier values and the stage
                // still becomes DONE, so only isCancelled tells a cancelled read apart.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // A file without lastModified fails here with JSONException, which ends as an
                    // IOException just like malformed JSON.
                    lastModified = json.getLong("lastModified");
                }
                stage = Stage.DONE;
            } catch (JSONException e) {
                stage = Stage.FAILED;
                // Wrapped so that callers handle IOException alone.
                throw new IOException(e);
            } catch (IOException e) {
                stage = Stage.FAILED;
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Relies on a successful open having set json. The cursor is not stored, so the
                // result starts with no current track.
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
                // A required key that is missing throws JSONException, and an unknown enum name
                // throws IllegalArgumentException; the catch below turns both into IOException.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                // For optional keys, an absent key, which is how save stores a null, reads back as
                // null.
                p.ownerClassName = json.optString("ownerClassName", null);
                p.registerForReloads = json.getBoolean("registerForReloads");
                p.reloadInterval = json.getLong("reloadInterval");
                p.expiryInterval = json.getLong("expiryInterval");
                p.createdTime = json.getLong("createdTime");
                p.modifiedTime = json.getLong("modifiedTime");
                p.flags = json.getInt("flags");
                p.version = json.getInt("version");
                p.baseUrl = json.optString("baseUrl", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.category = json.optString("category", null);
                p.description = json.optString("description", null);
                p.genre = json.optString("genre", null);
                p.artworkUrl = json.optString("artworkUrl", null);
                // Tracks come back in file order, so indexes match those at save time.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(t.getString("type")), t.optString("uri", null),
                            t.optString("title", null), t.optString("description", null));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            stage = Stage.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put with a null value leaves the key out, so null fields are absent from the
                    // file.
                    tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album).put("artist", item.artist)
                            .put("year", item.year));
                }
                JSONObject out = new JSONObject()
                        .put("lastModified", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("updateMode", playlist.updateMode.name())
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("registerForReloads", playlist.registerForReloads)
                        .put("reloadInterval", playlist.reloadInterval)
                        .put("expiryInterval", playlist.expiryInterval)
                        .put("createdTime", playlist.createdTime)
                        .put("modifiedTime", playlist.modifiedTime)
                        .put("flags", playlist.flags)
                        .put("version", playlist.version)
                        .put("baseUrl", playlist.baseUrl)
                        .put("artist", playlist.artist)
                        .put("album", playlist.album)
                        .put("category", playlist.category)
                        .put("description", playlist.description)
                        .put("genre", playlist.genre)
                        .put("artworkUrl", playlist.artworkUrl)
                        .put("tracks", tracks);
                writer.write(out.toString());
                // DONE is set before the writer closes. An IOException thrown while closing still
                // reaches the catch below and turns the stage to FAILED.
                stage = Stage.DONE;
            } catch (JSONException e) {
                stage = Stage.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                stage = Stage.FAILED;
                throw e;
            }
        }
    }
}
