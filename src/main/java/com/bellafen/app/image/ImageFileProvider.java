/*
 * Content provider that opens files in the "images" folder of the app's cache directory, found by
 * the last URI segment, in whatever mode the caller asks for. uriFor builds the matching URI, with
 * authority <package>.images, from a file's name. getType reports image/jpeg for every URI. query
 * and insert return null, and delete and update return 0.
 */
package com.bellafen.app.image;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera app write the photo into a file of ours: it serves the files of the app's
 * picture folder as content://<package>.images/<name>. Apps may not be handed file:// URIs.
 */
public class ImageFileProvider extends ContentProvider {
    static final String DIR = "images";

    static Uri uriFor(Context context, File file) {
        // The name is encoded here; getLastPathSegment in openFile returns it decoded, so both
        // sides agree on the file.
        return Uri.parse("content://" + context.getPackageName() + ".images/" + Uri.encode(file.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment is used. String.valueOf makes a URI with no path name a file
        // called "null" instead of passing null to File.
        File file = new File(new File(getContext().getCacheDir(), DIR), String.valueOf(uri.getLastPathSegment()));
        // The caller's mode string, such as "w" for a camera writing a photo, is parsed into
        // file-descriptor flags; a file that cannot be opened raises FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
