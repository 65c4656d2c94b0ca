/*
 * Stands in for Android's media library, the MediaStore provider (authority "media"), which has no
 * data under Robolectric. A query on MediaStore.Audio.Media.EXTERNAL_CONTENT_URI lists, at query
 * time, the WAV files of the folder named by the system property inlit.music.dir (by file name):
 * _id, title and artist from the file's INFO chunk (else the file name and "<unknown>", as
 * MediaStore does), duration in ms from its header, _data its path. Read-only.
 */
package com.cynero.inlit.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaLibrary extends ContentProvider {
    /** System property naming the folder whose songs the library holds. */
    public static final String DIR = "inlit.music.dir";
    private static final String[] COLUMNS = {Media._ID, Media.TITLE, Media.ARTIST, Media.DURATION, Media.DATA};

    /** Registers the library under authority "media" for this test's ContentResolver. */
    public static void install() {
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!uri.equals(Media.EXTERNAL_CONTENT_URI)) return null;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String dir = System.getProperty(DIR);
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) return cursor;
        Arrays.sort(files);
        long id = 0;
        for (File file : files) {
            Wav song = Wav.read(file);
            if (song == null) continue;
            Map<String, Object> row = new HashMap<>();
            row.put(Media._ID, ++id);
            row.put(Media.TITLE, song.title != null ? song.title : file.getName().replaceFirst("\\.[^.]*$", ""));
            row.put(Media.ARTIST, song.artist != null ? song.artist : MediaStore.UNKNOWN_STRING);
            row.put(Media.DURATION, song.durationMs());
            row.put(Media.DATA, file.getPath());
            cursor.addRow(Arrays.stream(cursor.getColumnNames()).map(row::get).toArray());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return uri.equals(Media.EXTERNAL_CONTENT_URI) ? Media.CONTENT_TYPE : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the media library is read-only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media library is read-only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media library is read-only here");
    }
}
