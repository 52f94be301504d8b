/*
 * Wraps a name with an integer priority so items can be sorted, lower numbers first.
 */
package com.belrito.android.common.prefs;

import androidx.annotation.NonNull;

public class PriorityItem implements Comparable {

    private String name;
    /**
     * Items sort with the default of 100 until setPriority is called.
     */
    private int priority = 100;

    @Override
    public int compareTo(@NonNull Object o) {
        // Throws ClassCastException for anything but a PriorityItem.
        return comparePriority((PriorityItem) o);
    }

    public PriorityItem(String name) {
        this.name = name;
    }

    public int comparePriority(@NonNull PriorityItem item) {

        if (this.priority < item.priority) {
            return -1;
        } else if (this.priority > item.priority) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PriorityItem) {
            PriorityItem item = (PriorityItem) obj;
            // Equality and hashCode use only the priority, so items with different names but equal
            // priority are equal.
            return this.priority == item.priority;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 817 + priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
