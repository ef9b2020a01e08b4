package com.tallelor.findphonebyclapping.torchonclap;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's parts that Robolectric lacks (test code): a media store holding ringtones whose
 * sounds the media player can open, and a microphone whose level a test sets.
 */
final class Device {

    /** Puts ringtones with these titles in the media store; the default ringtone plays too. */
    static void addRingtones(Context context, String... titles) {
        // Queries the app sends to the media store authority reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Static, so every provider shares it; a later call replaces the list.
        MediaStoreProvider.titles = titles;
        // The default ringtone gets a sound too, so code falling back to it can open it.
        playable(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        for (int i = 0; i < titles.length; i++) {
            playable(context, ringtoneUri(i));
        }
    }

    /** The content uri of the ringtone at this position, as the media store gives it. */
    static Uri ringtoneUri(int position) {
        // Ids start at 1, matching what query returns: position 2 gives the internal audio uri
        // ending in /3.
        return Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                String.valueOf(position + 1));
    }

    static DataSource sound(Context context, Uri uri) {
        return DataSource.toDataSource(context, uri);
    }

    private static void playable(Context context, Uri uri) {
        // A 5000 ms sound with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(sound(context, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Internal audio of the media store: the ringtones, in title order. */
    public static final class MediaStoreProvider extends ContentProvider {
        static String[] titles = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only internal audio is served; any other uri gets an empty cursor with the asked
            // columns.
            if (!uri.getPathSegments().contains("internal")) {
                return cursor;
            }
            for (int i = 0; i < titles.length; i++) {
                Object[] row = new Object[projection.length];
                for (int column = 0; column < projection.length; column++) {
                    // The _ID column gets the 1-based id and every other asked column the title,
                    // so row 1 holds 2 and "Chime".
                    row[column] = MediaStore.Audio.Media._ID.equals(projection[column])
                            ? (Object) (i + 1) : titles[i];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The microphone: while recording, getMaxAmplitude gives the peak since its last read, as the
     * device's does; while another app holds it, start fails.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so they are shared by every recorder; tests set or reset them before use.
         */
        static int peak;
        static int reads;
        static boolean busy;

        @Implementation
        protected void start() {
            if (busy) {
                throw new IllegalStateException("microphone busy");
            }
            super.start();
        }

        @Implementation
        protected int getMaxAmplitude() {
            // Reading before start or after stop throws rather than giving 0.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("not recording");
            }
            reads++;
            int last = peak;
            // Cleared on read, so one set level counts once; the next read gives 0 until a test
            // sets it again.
            peak = 0;
            return last;
        }
    }
}
