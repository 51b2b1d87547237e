/*
 * Runs each request on the IntentService worker thread. It reads the track, folder and type from
 * extras, builds a MediaStore row that is flagged for only that type, and inserts it. It then
 * copies the source bytes into the row's content uri and makes that uri the system default for the
 * type. An IOException or RuntimeException at any step, a missing extra included, swaps the
 * success intent for an ERROR intent, and the result intent is then broadcast locally.
 */
package com.mivorio.dev663676.app797303;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Adds a track (an asset, or the file at its uri) to MediaStore in the public Ringtones,
 * Notifications or Alarms folder, copies it there and makes it the default sound of that type. The
 * result is broadcast as RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix names both the extra keys and the result actions, so senders and receivers must
     * use these same strings.
     */
    private static final String PREFIX = "com.mivorio.dev663676.app797303.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type is given, the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Every type that is neither notification nor alarm, the default included, goes to the
            // Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The name is the uri's last path segment, so "a/b/song.ogg" gives "song.ogg". Its
            // extension picks the MIME type, and an unknown extension gives a null MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 MediaStore places the file in the folder itself; before it, the file's
            // path in the folder is given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the public folder if it is missing, so that the DATA path points into a
                // directory that exists.
                publicFolder.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getAbsolutePath());
            }
            // An asset is opened relative to a non-empty folder: folder "audio" with uri
            // "spring.ogg" opens "audio/spring.ogg". Any other item is read from its uri as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Copies in 8 KB chunks until read returns -1. Try-with-resources closes the output
            // and the finally closes the input, even when the copy fails.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Runs only after the copy has finished, so a failed copy never becomes the default
            // sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null", so the extra is
            // never null.
            result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev663676.app797303.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // IntentFilter matching requires every category of the intent to appear in the filter, so
        // only receivers whose filters include CATEGORY_DEFAULT get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
