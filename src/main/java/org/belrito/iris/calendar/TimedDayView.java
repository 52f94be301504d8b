/*
 * Lets a caller toggle a view's day display and read its timestamp.
 */
package org.belrito.iris.calendar;

public interface TimedDayView {

	public void setShowDayView(boolean showDayView);
	
	public long getTimeStamp();
	
}
