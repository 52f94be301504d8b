/*
 * Holds a list entry's text and its checked flag; the adapter reads the flag for each row, and
 * toString supplies the row's text.
 */
package com.belrito.android.common.activity;

/**
 * One entry of a single-choice list.
 */
public class ChoiceItem {

    private final String text;
    private boolean checked;

    public ChoiceItem(String text) {
        this.text = text;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public String toString() {
        return text;
    }
}
