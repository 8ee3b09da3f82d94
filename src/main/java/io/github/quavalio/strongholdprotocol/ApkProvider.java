/*
 * Serves the files in AppUpdate.dir through content URIs that uriFor builds from a file's bare
 * name. openFile and query both resolve a URI through fileFor, which takes the last path segment
 * only if it ends in ".apk", has no slash and names an existing regular file in that folder; any
 * other URI gets an exception from openFile and an empty cursor from query. openFile also demands
 * the mode "r". The write methods always throw, and getType returns the APK MIME type for every
 * URI.
 */
package io.github.quavalio.strongholdprotocol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands downloaded update APKs (the files in {@link AppUpdate#dir}) to the system installer,
 * read-only, as content://&lt;authority&gt;/&lt;file name&gt;.
 */
public class ApkProvider extends ContentProvider {

    /**
     * Every URI from uriFor carries this authority: the application ID followed by ".apk".
     */
    static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".apk";

    /**
     * Only the file name goes into the URI, so fileFor can map it back only for a file that sits
     * directly in AppUpdate.dir.
     */
    static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        // The APK folder is looked up again on each call through getContext(), so there is nothing
        // to set up here.
        return true;
    }

    /** The APK a URI names, or null for any other name. */
    private File fileFor(Uri uri) {
        String name = uri.getLastPathSegment();
        // getLastPathSegment returns the decoded segment, so an encoded slash could show up here;
        // rejecting it keeps the lookup to names directly inside the folder.
        if (name == null || !name.endsWith(".apk") || name.contains("/")) return null;
        File file = new File(AppUpdate.dir(getContext()), name);
        return file.isFile() ? file : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        // A missing file and a mode such as "rw" or "w" fail in the same way, with the URI as the
        // message.
        if (file == null || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return AppUpdate.APK_MIME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = fileFor(uri);
        String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        // An unknown name still returns a cursor with both columns and zero rows, not null.
        if (file != null) cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
