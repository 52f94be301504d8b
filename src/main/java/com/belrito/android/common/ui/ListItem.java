package com.belrito.android.common.ui;

public class ListItem {

    private CharSequence text;
    private int itemId = -1;
    /**
     * No member changes this, so isEnabled() is true for every instance.
     */
    private boolean enabled = true;

    private int sortOrder = -1;

    public ListItem(CharSequence text, int itemId) {
        this.text = text;
        this.itemId = itemId;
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
}
