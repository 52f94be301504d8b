package org.belrito.iris.util;

/**
 *Holds a time slot's name, index and start time.
 * 
 *
 */
public class TimeSlot {
    /**
     * A new slot has index 0 and start time "00:00". Its name stays null until setName.
     */
    private int slotIndex = 0;
    private String startTime = "00:00";
    private String name;

    /**
     *sets the time slot name
     * 
     * @param name time slot name
     * */
    public void setName(final String name) {
        this.name = name;
    }
    /**
     * returns the index of the time slot
     * @return slot index
     * */
    public int getSlotIndex() {
        return slotIndex;
    }

    /**
     *sets the slot index
     * @param slotIndex index
     * */
    public void setSlotIndex(final int slotIndex) {
        this.slotIndex = slotIndex;
    }

    /**
     * returns the start time of the time slot
     * @return start time
     * */
    public String getStartTime() {
        return startTime;
    }
    /**
     * sets the start time
     * @param startTime start time
     * */
    public void setStartTime(final String startTime) {
        // Stored as given, with no format check.
        this.startTime = startTime;
    }

}
