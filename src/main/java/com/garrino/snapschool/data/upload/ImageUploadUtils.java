package com.garrino.snapschool.data.upload;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class ImageUploadUtils {

    private static final String dataColumn = "_data";

    private static final String MIME_TYPE_JPG = "image/jpeg";
    private static final String MIME_TYPE_PNG = "image/png";

    public static String getRealPathFromUri(ContentResolver contentResolver, Uri contentUri) {
        Cursor cursor = contentResolver.query(contentUri, new String[] { dataColumn }, null, null, null);
        return (cursor == null) ? contentUri.getPath() // No content provider: use the URI path directly
                : getPath(cursor);
    }

    /**
     * Reads the _data column of the first row, then closes the cursor, also when that column is
     * absent, which throws.
     */
    private static String getPath(Cursor cursor) {
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(dataColumn));
        } finally {
            cursor.close();
        }
    }

    /**
     * Only a lowercase png extension gives image/png. Anything else, including no extension, is
     * sent as JPEG. For example, a.PNG gives image/jpeg.
     */
    public static String getMimeType(String path) {
        return TextUtils.equals(path.substring(path.lastIndexOf(".") + 1), "png") ?
                MIME_TYPE_PNG : MIME_TYPE_JPG;
    }
}
