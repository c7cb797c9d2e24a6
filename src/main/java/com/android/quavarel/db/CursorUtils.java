package com.android.quavarel.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class CursorUtils {

    /**
     * The _id of every row of the uri, in the provider's order; empty when the provider gives no
     * cursor.
     */
    public static long[] queryIds(ContentResolver resolver, Uri uri) {
        Cursor c = resolver.query(uri, new String[]{"_id"}, null, null, null);
        if (c == null)
            return new long[0];
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++)
                ids[i] = c.getLong(0);
            return ids;
        } finally {
            c.close();
        }
    }
}
