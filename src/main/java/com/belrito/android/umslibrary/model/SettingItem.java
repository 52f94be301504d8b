/*
 * Describes one settings row as mutable state: a layout type, texts, flags, an action code,
 * listeners for editable rows and an id unique within the process. Ids come from one static
 * counter shared by all instances, so each new item gets the next number, starting at 1. The name
 * also serves as the subtitle, and value also serves as the status.
 */
package com.belrito.android.umslibrary.model;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One row of a settings list. type picks the row layout (1 label, 2 status, 4 edit text, 8
 * switch, 16/32 buttons, 64 checked, 128 separator, ...). The name shows as the row's second
 * line and the status as its value.
 */
public class SettingItem {

    /**
     * AtomicInteger keeps ids distinct when items are created on several threads at once; it is
     * never reset, so ids keep rising for the life of the process.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * Set once at construction: the first item created gets 1, the second 2, and so on, and it
     * never changes afterwards.
     */
    private final int id = NEXT_ID.getAndIncrement();
    private int type;
    private String title;
    private String name;
    /**
     * Written by both setValue and setStatus, so the two share one text and the last call wins.
     */
    private String value;
    private String tag;
    private int action;
    private boolean checked;
    private boolean selected;
    /**
     * Starts true, so a row is enabled unless setEnabled(false) is called.
     */
    private boolean enabled = true;
    private int widgetType;
    private int inputType;
    private int layoutRule;
    private Drawable background;
    private View.OnFocusChangeListener onFocusChangeListener;
    private TextView.OnEditorActionListener onEditorActionListener;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the same field as getName under the subtitle name.
     */
    public String getSubtitle() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setStatus(String status) {
        this.value = status;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(int widgetType) {
        this.widgetType = widgetType;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getLayoutRule() {
        return layoutRule;
    }

    public Drawable getBackground() {
        return background;
    }

    public View.OnFocusChangeListener getOnFocusChangeListener() {
        return onFocusChangeListener;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        this.onFocusChangeListener = listener;
    }

    public TextView.OnEditorActionListener getOnEditorActionListener() {
        return onEditorActionListener;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        this.onEditorActionListener = listener;
    }
}
