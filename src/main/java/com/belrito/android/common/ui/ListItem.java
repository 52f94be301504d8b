/*
 * Holds one row's text, numeric id, enabled flag and view id, read by ItemListAdapter; the
 * constructors chain, so each longer form sets one more field.
 */
package com.belrito.android.common.ui;

public class ListItem {

    private CharSequence text;
    /**
     * Every constructor overwrites this -1 default.
     */
    private int itemId = -1;
    /**
     * Stays true unless a constructor that takes enabled passes false.
     */
    private boolean enabled = true;

    /**
     * Id given to the item's row view (0: none).
     */
    private int viewId;

    private int sortOrder = -1;

    public ListItem(CharSequence text, int itemId) {
        this.text = text;
        this.itemId = itemId;
    }

    public ListItem(CharSequence text, int itemId, boolean enabled) {
        this(text, itemId);
        this.enabled = enabled;
    }

    public ListItem(CharSequence text, int itemId, boolean enabled, int viewId) {
        this(text, itemId, enabled);
        this.viewId = viewId;
    }

    public CharSequence getText() {
        return text;
    }

    public int getItemId() {
        return itemId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getViewId() {
        return viewId;
    }
}
