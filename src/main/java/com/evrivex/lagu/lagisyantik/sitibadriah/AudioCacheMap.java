/*
 * Keeps per-URI cache state in a HashMap of CacheItem. An entry is created on first write and read
 * back through getItem. Status changes are also reported to a single StatusListener. write and
 * read share one binary layout: an int count, then for each entry the URI, status name, completed
 * flag, file path, progress and position. writeToParcel and CREATOR wrap that same layout in a
 * byte array.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrivex.lagu.lagisyantik.sitibadriah.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory audio cache. It is synchronized, because the screens' sync tasks use it off the
 * main thread. It travels in intents as a Parcelable and is stored by AudioCacheSaver in the same
 * form that write produces; the listener is never carried along.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

  /** A shared empty map that is never written to. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  /**
   * Keyed by URI. Only the setters and read add entries, so asking about an unknown URI never
   * grows the map.
   */
  private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
  /**
   * At most one listener is kept. It is read under the lock but called outside it.
   */
  private StatusListener listener;

  public AudioCacheMap() {
  }

  /**
   * Returns the stored item, first storing a blank CacheItem if there is none. It takes no lock,
   * so callers must hold the map's lock or, as read does, own a map no other thread can see yet.
   */
  private CacheItem item(String uri) {
    CacheItem i = items.get(uri);
    if (i == null) {
      i = new CacheItem();
      items.put(uri, i);
    }
    return i;
  }

  @Override
  public synchronized CacheItem getItem(String uri) {
    // An unknown URI gets CacheItem.empty() and is not added, so isContained stays false for it.
    final CacheItem i = items.get(uri);
    return i != null ? i : CacheItem.empty();
  }

  @Override
  public boolean isCached(String uri) {
    return getItem(uri).completed;
  }

  @Override
  public void setStatus(String uri, CacheState status) {
    final StatusListener l;
    // The status is stored and the listener captured in one locked step, so a concurrent
    // setListener cannot change it in between.
    synchronized (this) {
      item(uri).status = status;
      l = listener;
    }
    // The callback runs after the lock is released, so the listener's work does not block other
    // threads using the map.
    if (l != null)
      l.onStatusChanged(uri, status);
  }

  @Override
  public CacheState getStatus(String uri) {
    return getItem(uri).status;
  }

  /**
   * The app's own folder on external storage, or "" while there is none.
   */
  @Override
  public String getCacheDirectory() {
    final Context context = AndromoApplication.getAppContext();
    final File dir = context == null ? null : context.getExternalFilesDir("audio_cache");
    return dir == null ? "" : dir.getPath();
  }

  @Override
  public String getFilePath(String uri) {
    return getItem(uri).filePath;
  }

  @Override
  public String getFileName(String uri) {
    // Only the last part of the path is kept; for example, "/dir/abc" gives "abc".
    return new File(getFilePath(uri)).getName();
  }

  @Override
  public synchronized boolean isContained(String uri) {
    return items.containsKey(uri);
  }

  @Override
  public synchronized void setFilePath(String uri, String path) {
    item(uri).filePath = path;
  }

  /**
   * The name is derived from the URI alone, so a URI always maps to the same file. "" while there
   * is no cache directory.
   */
  @Override
  public String generatePath(String uri) {
    final String dir = getCacheDirectory();
    if (dir.length() == 0)
      return "";
    // nameUUIDFromBytes hashes the URI's UTF-8 bytes, so the same URI always gives the same name.
    // The path is only computed here and is not stored.
    return new File(dir, UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
  }

  @Override
  public synchronized void setProgress(String uri, int progress) {
    item(uri).progress = progress;
  }

  @Override
  public void setProgressAndStatus(String uri, int progress, CacheState status) {
    // Progress is stored first, so the listener fired by setStatus already sees it. The two steps
    // take the lock separately, so another thread may act between them.
    setProgress(uri, progress);
    setStatus(uri, status);
  }

  @Override
  public synchronized void setCompleted(String uri, boolean completed) {
    item(uri).completed = completed;
  }

  @Override
  public synchronized void setPosition(String uri, int positionMs) {
    item(uri).position = positionMs;
  }

  @Override
  public synchronized void setListener(StatusListener listener) {
    this.listener = listener;
  }

  synchronized void write(DataOutputStream out) throws IOException {
    // The count comes first so read knows how many entries follow. Entries are written in HashMap
    // order, which read does not rely on.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      final CacheItem i = e.getValue();
      out.writeUTF(e.getKey());
      // The status is stored by enum name, so renaming or removing a CacheState constant makes
      // read fail on older data with IllegalArgumentException.
      out.writeUTF(i.status.name());
      out.writeBoolean(i.completed);
      // writeUTF uses a 2-byte length, so a string over 65535 encoded bytes throws
      // UTFDataFormatException.
      out.writeUTF(i.filePath);
      out.writeInt(i.progress);
      out.writeInt(i.position);
    }
  }

  static AudioCacheMap read(DataInputStream in) throws IOException {
    final AudioCacheMap map = new AudioCacheMap();
    // A count of zero or less gives an empty map. A stream that ends early throws EOFException.
    for (int n = in.readInt(); n > 0; n--) {
      // A URI that appears twice reuses its item, so the later entry's fields win.
      final CacheItem i = map.item(in.readUTF());
      i.status = CacheState.valueOf(in.readUTF());
      i.completed = in.readBoolean();
      i.filePath = in.readUTF();
      i.progress = in.readInt();
      i.position = in.readInt();
    }
    return map;
  }

  @Override
  public int describeContents() {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The whole map goes in as one byte array in write's layout, which createFromParcel reads back
    // with read.
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      write(new DataOutputStream(bytes));
    } catch (IOException e) {
      // Parcelable methods cannot throw checked exceptions, so a failed write, such as an
      // over-long string, is rethrown unchecked.
      throw new IllegalStateException(e);
    }
    dest.writeByteArray(bytes.toByteArray());
  }

  /** Always gives a new map, never EMPTY. */
  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

    @Override
    public AudioCacheMap createFromParcel(Parcel source) {
      try {
        // The bytes must be those written by writeToParcel. An unknown status name surfaces here
        // as IllegalArgumentException, not IllegalStateException.
        return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
