package org.belrito.iris.listener;

/**
 * Told the mood (status text) the user picked.
 */
public interface MoodListener {

    void onMoodSelected(String status);
}
