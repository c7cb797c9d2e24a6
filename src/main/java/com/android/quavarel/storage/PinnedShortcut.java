package com.android.quavarel.storage;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * Data holder for one pinned_shortcuts row. The column names, toContentValues and the
 * ContentValues constructor must stay in step with the table schema.
 */
public class PinnedShortcut implements Serializable {

    public String action;
    public String title;
    public String target;
    public byte[] icon;

    public interface PinnedShortcutColumns {
        String ACTION = "shortcut_action";
        String TITLE = "shortcut_title";
        String TARGET = "shortcut_target";
        String ICON = "shortcut_icon";
    }

    public PinnedShortcut() {

    }

    /**
     * A key missing from the map leaves its field null.
     */
    public PinnedShortcut(ContentValues c) {
        action = c.getAsString(PinnedShortcutColumns.ACTION);
        title = c.getAsString(PinnedShortcutColumns.TITLE);
        target = c.getAsString(PinnedShortcutColumns.TARGET);
        icon = c.getAsByteArray(PinnedShortcutColumns.ICON);
    }

    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put(PinnedShortcutColumns.ACTION, action);
        values.put(PinnedShortcutColumns.TITLE, title);
        values.put(PinnedShortcutColumns.TARGET, target);
        values.put(PinnedShortcutColumns.ICON, icon);
        return values;
    }

    /**
     * Equality compares toString output. icon prints as an array reference, not its bytes, so two
     * shortcuts whose icons are separate arrays with the same bytes compare unequal.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof PinnedShortcut) {
            return this.toString().equals(object.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }


    @Override
    public String toString() {
        String string = PinnedShortcut.class.getSimpleName() + " {";
        string += ", " + PinnedShortcutColumns.ACTION + "=" + action;
        string += ", " + PinnedShortcutColumns.TITLE + "=" + title;
        string += ", " + PinnedShortcutColumns.TARGET + "=" + target;
        string += ", " + PinnedShortcutColumns.ICON + "=" + icon;
        return string;
    }
}
