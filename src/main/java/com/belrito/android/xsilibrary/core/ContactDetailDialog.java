/*
 * Mutable holder with no constructor, so both fields are null until set.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Security classification levels a call can take and the one selected.
 */
public class ContactDetailDialog {
    private ArrayList<String> levels;
    private String selectedLevel;

    public ArrayList<String> getLevels() {
        return levels;
    }

    public void setLevels(ArrayList<String> levels) {
        this.levels = levels;
    }

    public String getSelectedLevel() {
        return selectedLevel;
    }

    /**
     * Not checked against levels; any string, or null, is accepted.
     */
    public void setSelectedLevel(String selectedLevel) {
        this.selectedLevel = selectedLevel;
    }
}
