/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, the asset folder and the type from the intent, and setAsDefault does the work.
 * setAsDefault picks the shared folder from the type, builds the media store row, opens the
 * source, inserts the row, streams the bytes into it and makes it the default. The outcome goes
 * out as a broadcast with the default category.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RingtoneManager types 1, 2 and
 * 4): copies it to the shared folder for that type, registers the copy in the media store and sets
 * it as the default. Answers with RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    /**
     * The playlist's asset folder, which asset tracks are read from; may be null or empty.
     */
    public static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type defaults to 0, which matches no folder, so the answer is ERROR.
        boolean set = setAsDefault(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private boolean setAsDefault(AudioItem item, String folder, int type) {
        // Only the three supported types map to a folder; any other leaves it null, and the
        // request fails.
        String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : null;
        if ((item == null) || TextUtils.isEmpty(item.uri) || (directory == null)) {
            return false;
        }
        // The file name is the URI's last path segment, e.g. "tones/bell.mp3" gives "bell.mp3",
        // whose extension "mp3" then yields the MIME type "audio/mpeg".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension MimeTypeMap does not know gives a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true, the one matching the type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From API 29 the media store places the file itself; before, the app names its path.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Creates the public folder when it is missing, and the copy is named inside it with
            // the track's file name.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        ContentResolver resolver = getContentResolver();
        // Asset tracks are read under the given folder when there is one, e.g. folder "Audio1" and
        // uri "a.mp3" give "Audio1/a.mp3". Other tracks are fetched from their URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            // The row is inserted only after the source has opened, so an unreadable track creates
            // no media store entry.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // Copies in 8 KB chunks until read returns -1.
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // This call needs the permission to change system settings; without it a
            // SecurityException is thrown, caught below, and answered with ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }
}
