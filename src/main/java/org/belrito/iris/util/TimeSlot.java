package org.belrito.iris.util;

/**
 *Holds the playback bar's progress, position text and duration text.
 * 
 *
 */
public class TimeSlot {
    /**
     * A new slot has progress 0 and position text "00:00". Its duration text stays null until
     * setDurationText.
     */
    private int progress = 0;
    private String positionText = "00:00";
    private String durationText;

    /**
     *sets the duration text
     * 
     * @param durationText duration text
     * */
    public void setDurationText(final String durationText) {
        this.durationText = durationText;
    }
    /**
     * returns the progress percentage
     * @return progress
     * */
    public int getProgress() {
        return progress;
    }

    /**
     *sets the progress percentage
     * @param progress progress
     * */
    public void setProgress(final int progress) {
        this.progress = progress;
    }

    /**
     * returns the position text
     * @return position text
     * */
    public String getPositionText() {
        return positionText;
    }
    /**
     * sets the position text
     * @param positionText position text
     * */
    public void setPositionText(final String positionText) {
        // Stored as given, with no format check.
        this.positionText = positionText;
    }

}
