package com.android.quavarel.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class UriChecker {

    /**
     * True when a provider answers a query on the uri; a missing provider or a refused query
     * gives false.
     */
    public static boolean exists(ContentResolver resolver, Uri uri) {
        try {
            Cursor c = resolver.query(uri, null, null, null, null);
            if (c == null)
                return false;
            c.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
