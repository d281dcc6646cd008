package org.eclipse.ercp.swt.samples.eswtdemo.Calendar;

import java.util.Date;

/**
 * Holds one listener per widget. It is notified from setSelectedDate after the selection is drawn.
 */
public interface CalendarMonthWidgetListener {
	/**
	 * This callback routine is called when the widget changes the selected day.
	 * 
	 * @param e Date
	 */
	public void newDateSelected(Date e);
}
