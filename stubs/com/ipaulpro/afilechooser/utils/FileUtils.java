package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for aFileChooser's FileUtils (the library is not served): the members the app calls,
 * written from their callers. The chooser is the system's GET_CONTENT picker; its answer is a
 * file:// or content:// Uri, turned back into a local path here.
 */
public class FileUtils {

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * The local path of a file:// Uri, or the _data column of a content:// one; null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path != null ? new File(path) : null;
    }

    /**
     * True for a path on this device, false for a web address.
     */
    public static boolean isLocal(String url) {
        return url != null && !url.startsWith("http://") && !url.startsWith("https://");
    }
}
