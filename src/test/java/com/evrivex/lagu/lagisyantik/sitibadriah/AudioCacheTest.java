/*
 * Robolectric tests for the audio cache against a local HttpServer that serves a small byte
 * payload, an HTML page and a file that stalls halfway. runHost plays the system's part by handing
 * recorded start intents to real AudioCacheService, FileDownloader, AudioCacheLoader and
 * AudioCacheSaver instances. await polls a condition while pumping the host. The tests check the
 * state names the listener records, broadcast extras, file contents, cancellation mid-stream,
 * deletion, and switching between cache files.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.evrivex.lagu.lagisyantik.sitibadriah.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * The content itself does not matter; it only needs a known length and bytes to compare after
   * downloading.
   */
  private static final byte[] SONG = "RIFF-not-really-audio-but-bytes".getBytes();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds the /slow.mp3 response halfway until a test or tearDown counts it down.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * State names in the order the listener reports them.
   */
  private final List<String> statuses = new ArrayList<String>();
  private HttpServer server;
  private AudioCacheService service;
  private FileDownloader downloader;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port; url() reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A thread pool, so the stalled /slow.mp3 handler does not block other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/song.mp3", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, SONG.length);
      ex.getResponseBody().write(SONG);
      ex.close();
    });
    server.createContext("/page", ex -> {
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // Length 0 selects chunked encoding, so the size is not known up front. The HTML content
      // type is what the cache is expected to refuse.
      ex.sendResponseHeaders(200, 0);
      ex.getResponseBody().write("<html></html>".getBytes());
      ex.close();
    });
    // Sends half the file, then waits for the test before sending the rest.
    server.createContext("/slow.mp3", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, 0);
      OutputStream out = ex.getResponseBody();
      // The first 10 bytes are flushed so the client already holds data while the rest is held
      // back.
      out.write(SONG, 0, 10);
      out.flush();
      try {
        // The wait is bounded, so the handler still finishes if nothing releases it.
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the thread's owner can still see it.
        Thread.currentThread().interrupt();
      }
      out.write(SONG, 10, SONG.length - 10);
      ex.close();
    });
    server.start();

    // A fresh service per test; the listener then records every state change in order.
    service = Robolectric.buildService(AudioCacheService.class).create().get();
    service.setListener((uri, status) -> statuses.add(status.name()));
  }

  @After
  public void tearDown() {
    // Releases a still-stalled slow handler before the server is stopped.
    release.countDown();
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** The host's part: hands recorded start intents, parcelled as the system does, to the real services. */
  private void runHost() {
    Intent i;
    // Runs posted main-thread work first, since it may start further services.
    shadowOf(Looper.getMainLooper()).idle();
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      // A round trip through a Parcel rebuilds the extras from their marshalled form instead of
      // passing the same objects by reference.
      Parcel p = Parcel.obtain();
      i.writeToParcel(p, 0);
      p.setDataPosition(0);
      i = Intent.CREATOR.createFromParcel(p);
      p.recycle();
      // Lets the unparcelled extras resolve the app's own Parcelable classes.
      i.setExtrasClassLoader(getClass().getClassLoader());
      String cls = i.getComponent().getClassName();
      if (cls.equals(AudioCacheService.class.getName())) {
        // Starts aimed at this class go to the test's own instance, so its listener and state
        // carry through.
        service.onStartCommand(i, 0, 1);
      } else if (cls.equals(FileDownloader.class.getName())) {
        // FileDownloader is created once, on first use, and kept so later starts such as a cancel
        // reach the same instance.
        if (downloader == null)
          downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(i, 0, 1);
      } else if (cls.equals(AudioCacheLoader.class.getName())) {
        // Each start of this service gets a fresh instance and is handled synchronously on this
        // thread through handleIntent.
        Robolectric.buildIntentService(AudioCacheLoader.class, i).create().handleIntent();
      } else {
        // Any other component is treated as AudioCacheSaver.
        Robolectric.buildIntentService(AudioCacheSaver.class, i).create().handleIntent();
      }
      // Idles again so broadcasts and posts made by that start run before the next intent is
      // taken.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms for up to 10 s and pumps the host each round, so work finished on server
    // or downloader threads gets delivered.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
      // Fails the test instead of hanging when the condition never holds.
      assertTrue("timed out", System.currentTimeMillis() < end);
      runHost();
    }
  }

  private Intent lastBroadcast(String action) {
    Intent found = null;
    // Keeps the latest match, so earlier broadcasts of the same action are ignored. The result is
    // null when none was sent.
    for (Intent i : shadowOf(app).getBroadcastIntents())
      if (action.equals(i.getAction()))
        found = i;
    return found;
  }

  private String download(String path) throws InterruptedException {
    final String uri = url(path);
    service.download(uri, false, false);
    runHost();
    // Waits for any finished outcome, success or error, so the same helper also drives the HTML
    // refusal case.
    await(() -> service.getStatus(uri) != CacheState.QUEUED && service.getStatus(uri) != CacheState.DOWNLOADING);
    return uri;
  }

  @Test
  public void downloadStartCommandFetchesTheUrlIntoTheCache() throws Exception {
    final String uri = url("/song.mp3");
    // Goes through a real start intent, so the action and its extras also pass through parcelling.
    app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
        .putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
    runHost();
    await(() -> service.getStatus(uri) == CacheState.DOWNLOADED);

    // The exact sequence: no state may be skipped or repeated.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    Intent done = lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
    assertEquals(uri, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    assertTrue(service.isCached(uri));
    // Byte-for-byte comparison with what the server sent.
    assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
  }

  @Test
  public void cachedItemIsReportedAndHtmlIsRefused() throws Exception {
    final String uri = download("/song.mp3");
    // A repeat request for a cached URI is answered on the main looper alone: no service is
    // started, so idling is enough and no start is left afterwards.
    service.download(uri, false, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CacheState.READY, service.getStatus(uri));
    assertTrue(lastBroadcast(AudioCacheService.BROADCAST_ALREADY_EXISTS).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    assertNull(shadowOf(app).getNextStartedService());

    final String page = download("/page");
    assertEquals(CacheState.ERROR, service.getStatus(page));
    Intent error = lastBroadcast(AudioCacheService.BROADCAST_ERROR);
    assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
    // The error message names the refused content type.
    assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    assertFalse(service.isCached(page));
    // The file must be removed from disk, not just marked as uncached.
    assertFalse(new File(service.getFilePath(page)).exists());
  }

  @Test
  public void runningDownloadCanBeCancelled() throws Exception {
    final String uri = url("/slow.mp3");
    service.download(uri, false, false);
    // No runHost call is needed first, because await pumps the host on each round.
    await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);
    // The cancel is delivered while the server is still stalled, and only then is the rest
    // released. The download is therefore cut off mid-stream instead of finishing.
    service.cancelDownload(uri);
    runHost();
    release.countDown();
    await(() -> service.getStatus(uri) == CacheState.CANCELLED);

    assertFalse(service.isCached(uri));
    assertFalse(new File(service.getFilePath(uri)).exists());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    final String uri = download("/song.mp3");
    final File file = new File(service.getFilePath(uri));
    assertTrue(file.exists());

    // Sent straight to onStartCommand with its own start id instead of through the host.
    service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
        .putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
    // After deletion the entry is expected back in READY.
    await(() -> service.getStatus(uri) == CacheState.READY);

    assertFalse(file.exists());
    assertFalse(service.isCached(uri));
    assertEquals(uri, lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
  }

  @Test
  public void switchingSavesTheLoadedMapThenLoadsTheOther() throws Exception {
    final String uri = url("/song.mp3");
    // Switching to a file that does not exist yet writes nothing until the next switch.
    service.switchCache("one.dat");
    runHost();
    assertFalse(app.getFileStreamPath("one.dat").exists());
    // State is set directly on the loaded map so that saving has something to persist.
    service.setStatus(uri, CacheState.PAUSED);
    service.setCompleted(uri, true);
    service.setPosition(uri, 1234);

    service.switchCache("two.dat");
    runHost();
    // Leaving one.dat saves it, and the newly loaded map no longer holds the URI.
    assertTrue(app.getFileStreamPath("one.dat").exists());
    assertFalse(service.isContained(uri));

    service.switchCache("one.dat");
    runHost();
    // Loading one.dat again restores the status, the completion flag and the position.
    CacheItem item = service.getItem(uri);
    assertEquals(CacheState.PAUSED, item.status);
    assertTrue(item.completed);
    assertEquals(1234, item.position);

    List<String> files = new ArrayList<String>();
    for (Intent i : shadowOf(app).getBroadcastIntents())
      if (i.getAction().endsWith("AudioCache.broadcast.LOADED") || i.getAction().endsWith("AudioCache.broadcast.SAVED"))
        files.add(i.getAction().replaceAll(".*\\.", "") + " " + i.getStringExtra(AudioCacheService.EXTRA_FILENAME));
    // The order shows that each switch saves the old file before loading the new one, and that the
    // first switch still broadcasts LOADED.
    assertEquals(List.of("LOADED one.dat", "SAVED one.dat", "LOADED two.dat", "SAVED two.dat", "LOADED one.dat"), files);
  }
}
