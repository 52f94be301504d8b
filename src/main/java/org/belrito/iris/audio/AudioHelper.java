/*
 * Static helpers for playback display and call audio: formatTime and percent turn millisecond
 * values into text and a progress figure, and the three route methods put the AudioManager into
 * communication mode, record the speaker state in a shared static flag, then hand the switch to
 * the route manager.
 */
package org.belrito.iris.audio;

import android.media.AudioManager;

import org.belrito.iris.calls.AudioRouteManager;
import com.belrito.android.util.AppLog;

public class AudioHelper {
	/**
	 * Splits milliseconds into hours, minutes and seconds, leaving out the hour part when zero;
	 * 3725000 gives 1 hour, 125000 ms left, 2 minutes, 5 seconds, and the text 1:2:05.
	 */
	public static String formatTime(long time) {
		String timestr = "";

		int hours = (int) (time / 3600000);
		int minutes = (int) (time % 3600000) / 60000;
		int seconds = (int) ((time % 3600000) % 60000 / 1000);
		if (hours > 0)
			timestr = hours + ":";
		if (minutes < 10)
			timestr += minutes + ":";
		else
			timestr += minutes + ":";
		if (seconds < 10)
			timestr += "0" + seconds;
		else
			timestr += seconds;

		return timestr;
	}

	/**
	 * Both values are cut to whole seconds before dividing, so 30500 of 61000 becomes 30 of 61 and
	 * yields 49.
	 */
	public static int percent(long aTime, long generalTime) {
		int aSeconds = (int) (aTime / 1000);
		int generalTimeSeconds = (int) (generalTime / 1000);

		return (int) ((aSeconds / (double) generalTimeSeconds) * 100);
	}

	private static boolean speakerOn = false;

	/**
	 * @return the speakerOn
	 */
	public static boolean isSpeakerOn() {
		return speakerOn;
	}

	/**
	 * @param speaker
	 *            the speakerOn to set
	 */
	public static void setSpeakerOn(boolean speaker) {
		speakerOn = speaker;
	}

	public static void routeToHandset(AudioManager audioManager,
			AudioRouteManager aroutManager) {
		AppLog.logDebug("[VM]", "audioThroughHandset");
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		setSpeakerOn(false);
		aroutManager.routeToHandset();
	}

	public static void routeToSpeaker(AudioManager audioManager,
			AudioRouteManager aroutManager) {
		AppLog.logDebug("[VM]", "audioThroughSpeaker");
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		setSpeakerOn(true);
		aroutManager.routeToSpeaker();
	}

	public static void routeToBluetooth(AudioManager audioManager,
			AudioRouteManager aroutManager) {
		AppLog.logDebug("[VM]", "audioThroughBluetooth");
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		setSpeakerOn(false);
		aroutManager.routeToBluetooth();
	}
}
