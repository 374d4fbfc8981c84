/*
 * Handles one request per intent on IntentService's worker thread. onHandleIntent reads the track,
 * folder and sound-type extras; copyToExternalStorage writes the bytes it gets from openTrack;
 * addToMediaStore registers the file; and the content Uri it returns becomes the system default
 * for that type. An IOException or SecurityException at any step ends in the error broadcast
 * instead of a crash. The cache file name must match the one the audio screens register, or
 * downloaded tracks are fetched from their URL again.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound. The track is copied to the
 * matching public folder of external storage (from the app's assets, from the download cache or
 * from its URL), registered with the MediaStore and set as the default sound of the requested
 * type. Sends RINGTONE_SET on success and ERROR otherwise, both local broadcasts.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Common prefix of the extra keys and broadcast actions; receivers must filter on the full
     * strings.
     */
    private static final String PREFIX = "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /**
     * The cache file every audio screen selects in AudioCacheService.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return; }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone, which also selects the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean success = false;
        // Without an item, success stays false and the ERROR broadcast goes out.
        if (item != null)
        {
            try
            {
                File file = copyToExternalStorage(item, folder, type);
                Uri soundUri = addToMediaStore(file, item, type);
                // A null insert result leaves success false, so the default sound is changed only
                // to a file that was registered.
                if (soundUri != null)
                {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    success = true;
                }
            }
            catch (IOException ex) {
                ex.printStackTrace(); }
            catch (SecurityException ex) {
                // Thrown when the app may not write the system settings.
                ex.printStackTrace(); }
        }

        // Exactly one broadcast for each handled intent; a null intent returns earlier and sends
        // none.
        Intent broadcast = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Because the intent carries this category, a receiver's filter must list CATEGORY_DEFAULT
        // for the intent to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException
    {
        String fileName = getFileName(item.uri);
        if (fileName.length() == 0) {
            throw new IOException(getString(R.string.unable_to_determine_filename)); }

        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // A folder that cannot be made surfaces later as the FileOutputStream's
        // FileNotFoundException, which is an IOException.
        directory.mkdirs();
        // The same name always maps to the same file, so a later copy of a track overwrites the
        // earlier one.
        File file = new File(directory, fileName);

        InputStream in = openTrack(item, folder);
        try
        {
            // Opened inside the outer try, so the input stream is closed even when the output file
            // cannot be created.
            OutputStream out = new FileOutputStream(file);
            try
            {
                // Copies in 8 KB chunks; read returns -1 only at the end of the stream, and write
                // uses count because the last chunk is usually shorter.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count); }
            }
            finally {
                out.close(); }
        }
        finally {
            in.close(); }
        return file;
    }

    /**
     * Bundled tracks are read from the assets (folder + "/" + uri), downloaded tracks from their
     * cached file, anything else from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // With a null or empty folder the asset is read from the assets root under its uri;
            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
            String assetName = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetName);
        }

        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
        // A cache entry alone is not enough: the file must still exist on disk, or the track is
        // fetched from its URL.
        if (cache != null && cache.isCached(item.uri))
        {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached); }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int responseCode = connection.getResponseCode();
        // Any final status other than 200 fails the copy; the connection is dropped first so it is
        // not left open.
        if (responseCode != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + item.uri);
        }
        // The caller's finally block closes this stream.
        return connection.getInputStream();
    }

    private Uri addToMediaStore(File file, AudioItem item, int type)
    {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name, such as "a.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // At most one of the three flags is true; a type other than these three sets none, even
        // though the file went to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A file copied earlier under the same path is registered again, not twice.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // insert can return null when the provider does not add the row, and onHandleIntent
        // reports that as an error.
        return getContentResolver().insert(contentUri, values);
    }

    private static String getDirectoryName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any other type, TYPE_ALL included, goes to the Ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The last path segment of the track's URI, without any query.
     */
    private static String getFileName(String uri)
    {
        if (uri == null) {
            return ""; }
        String name = uri;
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query); }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static String getMimeType(String fileName)
    {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot != -1) {
            // The extension is lowercased before the lookup, so "A.MP3" looks up "mp3".
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase()); }
        // An unknown or missing extension falls back to the wildcard audio type.
        return mimeType != null ? mimeType : "audio/*";
    }
}
