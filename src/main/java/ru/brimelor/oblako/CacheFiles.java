package ru.brimelor.oblako;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Отдаёт другим приложениям только для чтения файл, скачанный в кэш для просмотра. */
public final class CacheFiles extends ContentProvider {
    static Uri uri(String name) {
        return new Uri.Builder().scheme("content").authority("ru.brimelor.oblako.files").appendPath(name).build();
    }

    // FileKinds.name keeps the path inside the cache folder.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), FileKinds.name(uri.getLastPathSegment())),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return FileKinds.mime(uri.getLastPathSegment()); }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
