// The device's gallery for the example host (Robolectric has no MediaStore provider): pictures and
// videos that steps put there, under MediaStore's content Uris (_id, _data, _display_name).
package example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Both kinds share one table, told apart by the "kind" column, which insert fills from the Uri and
 * query filters on.
 */
public class Gallery extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so the listing lasts only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, _data TEXT, _display_name TEXT)");
        return true;
    }

    /** Copies a file into Pictures (or Movies) and lists it. */
    public File add(File source, boolean video) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File copy = new File(dir, source.getName());
        // A second file of the same name overwrites the earlier copy, yet insert still adds a new
        // row, so two rows can point at one file.
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, copy.getName());
        insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return copy;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("kind", uri.getPathSegments().get(1));
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    /** content://media/external/{images|video}/media[/ID] */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // With an id, as in .../video/media/7, there are four segments and the row must match both
        // kind "video" and _id 7; otherwise every row of that kind is returned, and the caller's
        // own selection is not used.
        return path.size() > 3
                ? db.query("files", projection, "kind = ? AND _id = ?", new String[]{path.get(1), path.get(3)}, null, null, sortOrder)
                : db.query("files", projection, "kind = ?", new String[]{path.get(1)}, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is not read; the file always opens read-only, and try-with-resources
        // closes the cursor.
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // A Uri with no matching row, such as an id that was never inserted, ends here.
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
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
