package com.android.quavarel.device.functions;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.quavarel.db.CursorUtils;
import com.android.quavarel.device.utils.ContextSession;
import com.android.quavarel.device.utils.CrudStore;
import com.android.quavarel.device.utils.ReadableStore;
import com.android.quavarel.marker.Tag;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Exposes the telephony carriers table as a keyed store of APN rows, using each row's _id as the
 * key.
 */
public class APN extends ContextSession implements
        ReadableStore<Long, APN.Carrier>, CrudStore<Long, APN.Carrier>, Tag {

    private ContentResolver resolver;
    private TelephonyManager telephony;

    /**
     * All row queries, inserts, updates and deletes go through this table URI. Only the preferred
     * APN goes through the URI below.
     */
    public final Uri carriersUri = Uri.parse("content://telephony/carriers");

    public final Uri preferredApnUri = Uri
            .parse("content://telephony/carriers/preferapn");

    /**
     * The resolver and telephony manager are set before refresh() runs.
     */
    public APN(Context context) {
        super(context);
        this.resolver = context.getContentResolver();
        telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        refresh();
    }

    /**
     * Turns every row of the cursor into a Carrier, in cursor order, and stores each column as a
     * String. The caller closes the cursor.
     */
    private Carrier[] readCursor(Cursor query) {
        // The array is sized from getCount(), so an empty cursor gives an empty array rather than
        // null.
        Carrier[] apns = new Carrier[query.getCount()];
        int i = 0;
        if (query.moveToFirst()) {
            do {
                final Carrier apn = new Carrier();

                for (int c = 0; c < query.getColumnCount(); c++) {
                    String name = query.getColumnName(c);
                    String value = query.getString(c);

                    // A type list is split and joined again, which drops trailing empty entries:
                    // "default,mms," is stored as "default,mms". A null type goes through putString,
                    // so getTypes() later returns null.
                    if (name.equals(Carrier.TYPE) && value != null) {
                        apn.setTypes(value.split(","));
                    } else {
                        apn.putString(name, value);
                    }
                }

                apns[i] = apn;
                i++;
            } while (query.moveToNext());
        }
        return apns;
    }

    /**
     * Returns only the _id column of the matching rows, in cursor order.
     */
    private Long[] queryIds(final String selection, final String[] args) {
        Cursor query = null;
        Long[] outCurrent;
        try {
            query = context.getContentResolver().query(carriersUri,
                    new String[] {
                        Carrier.ID
                    }, selection, args, null);
            outCurrent = new Long[query.getCount()];
            for (query.moveToFirst(); !query.isAfterLast(); query
                    .moveToNext()) {
                // The cursor position doubles as the array index, so slots 0 to getCount()-1 are
                // each filled once.
                final int pos = query.getPosition();
                outCurrent[pos] = Long.valueOf(query.getLong(0));
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return outCurrent;
    }

    private Carrier[] queryApns(final String[] fields,
            final String selection, final String[] args) {
        Cursor query = null;
        try {
            query = context.getContentResolver().query(carriersUri, fields,
                    selection, args, null);
            return readCursor(query);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Matches rows whose current column is empty or null. getActiveApns() and getIds() select the
     * complement.
     */
    public Carrier[] getCurrentApns() {
        final String[] queryFields = null;
        // The "is null" clause is needed because "current = ''" is not true for NULL in SQL, so
        // null rows would otherwise drop out.
        final String where = Carrier.CURRENT + " = ? " + "Or "
                + Carrier.CURRENT + " is null";
        final String[] args = {
            ""
        };
        return queryApns(queryFields, where, args);
    }

    /**
     * Selects rows whose current column is neither null nor empty.
     */
    public Carrier[] getActiveApns() {
        final String where = Carrier.CURRENT + " != ? " + "AND not "
                + Carrier.CURRENT + " is null";
        final String[] args = {
            ""
        };
        return queryApns(null, where, args);
    }

    @Override
    public Long[] getIds() {
        return queryIds((Carrier.CURRENT + " != ? AND not " + Carrier.CURRENT + " is null"),
                new String[] { "" });
    }

    /**
     * Retrieves the IDs of the current APNs (those with a non-empty
     * {@value Carrier#CURRENT} value) whose type is missing or does not match
     * the given {@code type}.
     * 
     * @param type
     *            an APN type such as {@value Carrier#DEFAULT} or
     *            {@value Carrier#MMS}.
     * @param isRegex
     *            whether the given {@code type} is wrapped in
     *            {@value Carrier#WILDCARD} so that it may match anywhere in the
     *            APN's type list.
     * @return an array of APN IDs, empty if no APN is found.
     */
    public Long[] getIdsByTypeExcluded(final String type, final boolean isRegex) {
        // With isRegex, "mms" becomes "*mms*", so GLOB matches a type list such as "default,mms".
        // Without it, the whole type column must equal the argument. GLOB is case sensitive.
        final String arg2 = (isRegex ? "" + Carrier.WILDCARD + type
                + Carrier.WILDCARD : type);
        // Rows with a null type are listed explicitly because "NULL NOT GLOB ?" is NULL, not true,
        // and those rows would otherwise be excluded.
        return queryIds("" + "" + Carrier.CURRENT + " != ? AND not "
                + Carrier.CURRENT + " is null AND (" + "" + Carrier.TYPE
                + " is null OR " + Carrier.TYPE + " NOT GLOB ?)",
                new String[] {
                    "", arg2 });
    }

    /**
     * Similar to
     * {@link #getIdsByTypeExcluded(String, boolean) getIdsByTypeExcluded(type,
     * isRegex)} but retrieves the IDs of the current APNs whose type
     * <i>does</i> match the given {@code type}.
     * 
     * @param type
     *            an APN type such as {@value Carrier#DEFAULT} or
     *            {@value Carrier#MMS}.
     * @param isRegex
     *            whether the given {@code type} is wrapped in
     *            {@value Carrier#WILDCARD} so that it may match anywhere in the
     *            APN's type list.
     * @return an array of APN IDs, empty if no APN is found.
     */
    public Long[] getIdsByType(final String type, final boolean isRegex) {
        final String arg2 = (isRegex ? "" + Carrier.WILDCARD + type
                + Carrier.WILDCARD : type);
        // Unlike the excluded variant, a row with a null type never matches here.
        return queryIds("" + "" + Carrier.CURRENT + " != ? AND not "
                + Carrier.CURRENT + " is null AND " + Carrier.TYPE + " GLOB ?",
                new String[] {
                    "", arg2 });
    }

    /**
     * Retrieves the preferred APN.
     * 
     * @return the preferred APN, or {@code null} if none is found.
     */
    public Carrier getPreferredApn() {
        // Only the first id is used when the preferred-APN URI returns several.
        final long[] ids = CursorUtils.queryIds(resolver, preferredApnUri);
        return ids == null || ids.length == 0 ? null : get(Long
                .valueOf(ids[0]));
    }

    /**
     * The result reflects only whether the follow-up query returned a cursor. The row count
     * returned by update() is not checked.
     */
    public boolean setPreferredApn(final long id) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        // The preferred APN is set by writing the row id under the "apn_id" key.
        values.put("apn_id", Long.valueOf(id));
        resolver.update(preferredApnUri, values, null, null);

        final Cursor c = resolver.query(preferredApnUri, new String[] {
                Carrier.NAME, Carrier.APN
        }, Carrier.ID + "=" + id, null, null);

        // Succeeds when the query returns a cursor
        boolean afterSet = false;
        if (c != null) {
            afterSet = true;
            c.close();
        }

        return afterSet;
    }

    @Override
    public boolean update(Long id, Carrier e) {
        final Uri apnUri = ContentUris.withAppendedId(carriersUri, id);
        // True only when at least one row was changed.
        return resolver.update(apnUri, e.toContentValues(), null, null) > 0;
    }

    @Override
    protected void clearData() {}

    @Override
    protected void load() {}

    @Override
    public String toString() {
        // Each call queries the provider again through getAllApns().
        return "AllApns:\n" + TextUtils.join("\nAPN:\n", this.getAllApns());
    }

    @Override
    public Long add(Carrier o) {
        // The SIM operator code fills numeric, mcc and mnc, replacing any values already set on
        // the carrier.
        String numeric = telephony.getSimOperator();
        if (numeric != null && numeric.length() > 0) {
            o.putString(Carrier.NUMERIC, numeric);
            // The first three characters are the MCC and the rest are the MNC: "12345" gives "123"
            // and "45". This assumes the code is at least three characters long.
            o.putString(Carrier.MCC, numeric.substring(0, 3));
            o.putString(Carrier.MNC, numeric.substring(3));
        }
        // Fills in a name only when none was given.
        if (o.getValue(Carrier.NAME) == null) {
            o.putString(Carrier.NAME, "Unknown");
        }
        final Uri uri = resolver.insert(carriersUri, o.toContentValues());
        if (uri != null) {
            long id = ContentUris.parseId(uri);
            // The new id is written back as a String, matching how rows read from the cursor store
            // it.
            o.putString(Carrier.ID, "" + id);
            return id;
        }
        // Null means the provider rejected the insert.
        return null;
    }

    @Override
    public boolean delete(Long key) {
        final int rowsDeleted =
                resolver.delete(carriersUri, Carrier.ID + "=?",
                        new String[] {
                            key + ""
                        });
        // True when any row was removed, including when more than one was.
        return rowsDeleted != 0;
    }

    @Override
    public Carrier get(Long key) {
        final String where = Carrier.ID + "=?";
        final Carrier[] carriers = queryApns(null, where, new String[] { "" + key });
        // Returns only the first match, or null when no row has this id.
        return carriers == null || carriers.length == 0 ? null : carriers[0];
    }

    public Carrier[] getAllApns() {
        return queryApns(null, null, null);
    }

    /**
     * One APN row held as a column-name to value map. Values read from the provider are Strings;
     * putInt and putLong store boxed numbers.
     */
    public static class Carrier implements Cloneable, Serializable {
        private static final long serialVersionUID = 8677316667200817659L;
        public static final String WILDCARD = "*";
        /**
         * The {@link Carrier#getValue(String) key} associated with the Unique
         * ID.
         */
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String APN = "apn";
        public static final String DEFAULT = "default";
        /**
         * The MMS string.
         */
        public static final String MMS = "mms";
        public static final String SUPL = "supl";
        public static final String DUN = "dun";
        public static final String HIPRI = "hipri";
        /**
         * The {@link Carrier#getValue(String) key} associated with the SIM
         * operator code (MCC followed by MNC).
         */
        public static final String NUMERIC = "numeric";
        public static final String MCC = "mcc";
        public static final String MNC = "mnc";
        public static final String USER = "user";
        public static final String SERVER = "server";
        public static final String PASSWORD = "password";
        public static final String PROXY = "proxy";
        public static final String PORT = "port";
        public static final String MMS_PROXY = "mmsproxy";
        public static final String MMS_PORT = "mmsport";
        public static final String MMSC = "mmsc";
        public static final String AUTH_TYPE = "authtype";
        /**
         * The {@link Carrier#getValue(String) key} associated with whether this
         * APN is "current" or not. Queries treat an APN as current if this
         * value is non-{@code null} and non-empty.
         */
        public static final String CURRENT = "current";
        public static final String TYPE = "type";
        /**
         * The map is the entire state, so equals() and clone() work on it alone.
         */
        private HashMap<String, Object> values = new HashMap<String, Object>();

        /**
         * A null type list matches every type. An empty entry ends the search: an empty type
         * column splits to [""], which matches only an empty requested type.
         */
        boolean matchesType(String type) {
            String[] types = getTypes();
            if (types == null) {
                return true;
            }
            for (String t : types) {
                if (t.equals(type)) {
                    return true;
                }
                if (t.length() == 0) {
                    return t.equals(type);
                }
            }
            return false;
        }

        @Override
        public Carrier clone() {
            Carrier carrier = new Carrier();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                carrier.values.put(entry.getKey(), (String) entry.getValue());
            }
            return carrier;
        }

        public String getValue(String key) {
            return (String) values.get(key);
        }

        /**
         * The list is split on every call, so changing the returned array does not change the
         * carrier.
         */
        public String[] getTypes() {
            String types = (String) values.get(TYPE);
            return types == null ? null : types.split(",");
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Carrier)) {
                return false;
            }
            Carrier couldBeCopy = (Carrier) o;
            // Two carriers are equal when they hold the same keys with equal values.
            return values.equals(couldBeCopy.values);
        }

        public void remove(String name) {
            values.remove(name);
        }

        public Carrier putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        public Carrier putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public Carrier putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        /**
         * The types are stored joined by commas, in the same form the provider's type column uses.
         */
        public Carrier setTypes(String... types) {
            putString(TYPE, TextUtils.join(",", types));
            return this;
        }

        public ContentValues toContentValues() {
            ContentValues out = new ContentValues();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                out.put(e.getKey(), (String) e.getValue());
            }
            return out;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Fields:\n");
            for (Map.Entry<String, Object> e : values.entrySet()) {
                sb.append(e.getKey() + ":\t");
                String sub = e.getValue() + "\n";
                sb.append(sub);
            }
            String[] types = getTypes();
            sb.append("Types:\t").append(
                    types == null ? null : TextUtils.join(", ", types));
            return sb.toString();
        }
    }
}
