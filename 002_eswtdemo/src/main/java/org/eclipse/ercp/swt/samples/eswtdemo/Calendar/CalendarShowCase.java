/*
 * Builds the calendar showcase in the demo's composite: a full-width date label above a composite
 * filled by a CalendarMonthWidget over the meeting days that CalendarDataBase reads. Each date the
 * widget selects is written to the label in the locale's full format, and Escape on the widget
 * disposes the showcase so the demo shows its list again.
 */
package org.eclipse.ercp.swt.samples.eswtdemo.Calendar;

import java.io.IOException;
import java.text.DateFormat;

import org.eclipse.ercp.swt.samples.eswtdemo.Messages;
import org.eclipse.ercp.swt.samples.eswtdemo.ShowCase;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The calendar showcase: the month grid of CalendarMonthWidget over the days with meetings, and
 * the date it selects.
 */
public class CalendarShowCase extends ShowCase {

	Label dateLabel;
	CalendarMonthWidget monthWidget;

	public String getName() {
		return Messages.getString("CalendarShowCase.name"); //$NON-NLS-1$
	}

	public void show() {
		getComposite().setLayout(new GridLayout());
		dateLabel = new Label(getComposite(), SWT.NONE);
		dateLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite month = new Composite(getComposite(), SWT.NONE);
		month.setLayoutData(new GridData(GridData.FILL_BOTH));
		month.setLayout(new FillLayout());
		// the widget takes its size from its parent when it is created
		getComposite().layout();
		CalendarDataBase dataBase;
		try {
			dataBase = new CalendarDataBase();
		} catch (IOException e) {
			// A meetings file that cannot be opened or read makes show() fail with an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
		monthWidget = new CalendarMonthWidget(month, dataBase);
		month.layout();
		monthWidget.addCalendarMonthWidgetListener(date -> dateLabel.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date)));
		// Re-selecting the current date after the listener is added fills the label at once.
		monthWidget.setSelectedDate(monthWidget.getSelecteddate());
		monthWidget.addListener(SWT.KeyDown, e -> {
			if (e.character == SWT.ESC) {
				dispose();
			}
		});
	}

	public void setFocus() {
		monthWidget.setFocus();
	}
}
