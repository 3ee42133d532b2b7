/*
 * Gives outside apps, such as the package installer, read-only access to one downloaded update APK
 * under the app's private files/updates directory. uri builds the content address that openFile,
 * getType and query later receive. openFile reopens the file from its fixed location rather than
 * from the URI and checks it on every call. query reports a display name and size, so a receiving
 * app can show the file before reading it. Every write operation throws.
 */
package com.prinodor.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves the staged update APK to the installer through a scoped content URI. */
public final class ApkFileProvider extends ContentProvider {
    /**
     * Serves both as the single accepted URI path segment and as the file's name inside the
     * updates directory.
     */
    static final String APK_PATH = "update.apk";

    static Uri uri(Context context, File apk) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(BuildConfig.APPLICATION_ID + ".updates")
                .appendPath(APK_PATH)
                .build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        // Only plain read mode and the one known segment pass, so "rw" or a URI ending in
        // other.apk fails before any file access.
        if (context == null || !"r".equals(mode) || !APK_PATH.equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException("The update file is not available.");
        }

        File root = new File(context.getFilesDir(), "updates");
        File apk = new File(root, APK_PATH);
        try {
            // Canonical paths resolve symlinks and "..". The trailing separator keeps a sibling
            // such as files/updates2/update.apk from passing the prefix test.
            String rootPath = root.getCanonicalPath() + File.separator;
            if (!apk.getCanonicalPath().startsWith(rootPath) || !apk.isFile()) {
                throw new FileNotFoundException("The update file is not available.");
            }
        } catch (IOException exception) {
            // openFile may only declare FileNotFoundException, so a failure to resolve the path
            // surfaces as the same "not available" error.
            throw new FileNotFoundException("The update file is not available.");
        }

        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /**
     * Ignores selection and sort order and always returns exactly one row describing the APK.
     */
    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
        Context context = getContext();
        if (context == null) return null;
        File apk = new File(context.getFilesDir(), "updates/" + APK_PATH);
        // With no projection requested, callers get the name and size columns that openable
        // documents are expected to expose.
        String[] names = columns != null ? columns : new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(names, 1);
        Object[] values = new Object[names.length];
        for (int index = 0; index < names.length; index += 1) {
            if (OpenableColumns.DISPLAY_NAME.equals(names[index])) {
                // Yields "Koma-update.apk".
                values[index] = "Koma-" + APK_PATH;
            } else if (OpenableColumns.SIZE.equals(names[index])) {
                // File.length returns 0 when the APK is missing, so the row still appears with
                // size 0.
                values[index] = apk.length();
            } else {
                values[index] = null;
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Updates are read-only.");
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Updates are read-only.");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Updates are read-only.");
    }
}
