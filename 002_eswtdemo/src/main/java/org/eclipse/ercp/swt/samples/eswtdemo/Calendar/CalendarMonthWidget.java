/*
 * Draws one month as an 8-column by 7-row calendar grid on a double-buffered canvas and lets the
 * user select a day with the arrow keys or the mouse. Row 0 holds the weekday names and column 0
 * holds the week numbers. Day cells sit at column DAY_OF_WEEK and row WEEK_OF_MONTH, with Sunday
 * as the first day and week 1 starting on the 1st. The whole month is rendered once into
 * pictureOfTheMonth and is re-rendered only when the selection moves to another month. On every
 * selection change that picture is copied into the back buffer, the highlighted week, weekday and
 * day cells are painted on top, and paintControl blits the buffer to the screen. The listener is
 * told of each new date, and the parent's disposal frees every image, GC and colour.
 */
package org.eclipse.ercp.swt.samples.eswtdemo.Calendar;

import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.ercp.swt.samples.eswtdemo.Messages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * <p>
 * It represents the canvas for one month in the year: a first column with the week numbers, a first row with
 * the names of the days, and one cell per day of the month.
 * </p>
 * 
 * <p>
 * The user can navigate around moving left,right,up,down or click with the mouse in order to select a day in
 * the month.
 * </p>
 * 
 */
public class CalendarMonthWidget extends Canvas implements PaintListener, KeyListener, FocusListener, DisposeListener,
		MouseListener {
	/**
	 * The date whose month is displayed and whose cells are highlighted; every redraw is computed
	 * from it.
	 */
	Date selecteddate;
	Composite parent;
	/**
	 * Index 0 is the week-column heading and indexes 1 to 7 are Sunday to Saturday, matching the
	 * DAY_OF_WEEK values, so a weekday value can index this array and also serve as its column.
	 */
	String[] firstRow = { Messages.getString("CalendarMonthWidget.week"), //$NON-NLS-1$
			Messages.getString("CalendarMonthWidget.sunday"),//$NON-NLS-1$
			Messages.getString("CalendarMonthWidget.monday"),//$NON-NLS-1$
			Messages.getString("CalendarMonthWidget.tuesday"),//$NON-NLS-1$
			Messages.getString("CalendarMonthWidget.wednesday"),//$NON-NLS-1$
			Messages.getString("CalendarMonthWidget.thursday"),//$NON-NLS-1$
			Messages.getString("CalendarMonthWidget.friday"),//$NON-NLS-1$
			Messages.getString("CalendarMonthWidget.saturday") };//$NON-NLS-1$
	/**
	 * Holds the composed screen image (month picture plus selection), drawn by paintControl in one
	 * call.
	 */
	Image backbufferImage;
	/**
	 * Holds the month grid without any selection, reused to erase the old highlight each time the
	 * selection moves.
	 */
	Image pictureOfTheMonth;
	Image pictureWeekSelected;
	Image pictureWeekSelected_nonFocusing;
	Image pictureDayOfWeekSelected;
	Image pictureDayOfWeekSelected_nonFocusing;
	Image pictureDayOfMonthSelected;
	Image pictureDayOfMonthSelected_nonFocusing;
	Color foregroundColor;
	GC backbufferGC;
	GC pictureOfTheMonthGC;
	/**
	 * The client area trimmed to whole cells by computeArea; drawing offsets cell positions by its
	 * x and y.
	 */
	Rectangle area;
	int cellwidth;
	int cellheight;
	/**
	 * A single listener slot; it is null until addCalendarMonthWidgetListener is called.
	 */
	CalendarMonthWidgetListener listener;

	/**
	 * Selection types passed to drawCell and drawCellBackground; NONE makes drawCell draw text
	 * only, with no cell picture.
	 */
	static int NONE = -1;
	static int PICTUREWEEKSELECTED = 0;
	static int PICTUREWEEKSELECTED_NONFOCUSING = 1;
	static int PICTUREDAYOFWEEKSELECTED = 2;
	static int PICTUREDAYOFWEEKSELECTED_NONFOCUSING = 3;
	static int PICTUREDAYOFMONTHSELECTED = 4;
	static int PICTUREDAYOFMONTHSELECTED_NONFOCUSING = 5;
	CalendarDataBase calendardatabase;

	/**
	 * 
	 * @param parent
	 * @param calendardatabase for searching existing meetings
	 */
	CalendarMonthWidget(Composite parent, CalendarDataBase calendardatabase) {
		// SWT.NO_BACKGROUND stops SWT from clearing the canvas before painting, which is possible
		// because paintControl always covers it with the full back buffer.
		super(parent, SWT.NO_BACKGROUND);
		this.calendardatabase = calendardatabase;
		selecteddate = new Date();
		foregroundColor = new Color(getDisplay(), 80, 180, 80);
		this.parent = parent;
		addPaintListener(this);
		addKeyListener(this);
		addMouseListener(this);
		// The order matters: cell sizes must exist before the cell pictures are built, and the GCs
		// must exist before redrawAllMonth draws into them.
		computeArea();
		buildDoubleBufferingGC();
		redrawAllMonth();
		// The date is unchanged here, so the month is not rendered again; this call only copies
		// the month into the back buffer and adds the highlight. No listener is registered yet, so
		// nothing is notified.
		setSelectedDate(selecteddate);
		addFocusListener(this);
		// Registered on the parent, so the graphics resources are released when the parent is
		// disposed.
		parent.addDisposeListener(this);
	}

	/**
	 * 
	 * @param listener
	 */
	public void addCalendarMonthWidgetListener(CalendarMonthWidgetListener listener) {
		// A later call replaces the previous listener rather than adding another one.
		this.listener = listener;
	}

	public void paintControl(PaintEvent e) {
		// The screen is refreshed only by copying the back buffer, so any drawing must go into
		// backbufferGC and be followed by redraw() to become visible.
		e.gc.drawImage(backbufferImage, 0, 0);
	}

	/**
	 * 
	 * @return The selected date
	 */
	public Date getSelecteddate() {
		return selecteddate;
	}

	/**
	 * 
	 * 
	 * @param text String
	 * @param x int
	 * @param y int
	 * @param gc GC
	 * @param borderSize Rectangle
	 * @param selectionType it might be : PICTUREWEEKSELECTED <br> PICTUREWEEKSELECTED_NONFOCUSING <br>
	 *        PICTUREDAYOFWEEKSELECTED <br> PICTUREDAYOFWEEKSELECTED_NONFOCUSING <br> PICTUREDAYOFMONTHSELECTED<br>
	 *        PICTUREDAYOFMONTHSELECTED_NONFOCUSING<br>
	 */
	private void drawCell(String text, int x, int y, GC gc, Rectangle borderSize, int selectionType, boolean meeting) {
		// Centres the text in its cell; for example, with a 30-pixel cell and 14-pixel text the
		// text starts 8 pixels in.
		Point pt = gc.textExtent(text);
		Point textOrigin = new Point((cellwidth - pt.x) / 2, (cellheight - pt.y) / 2);
		// For the focusing types, the focus state at draw time picks between the focused and the
		// non-focusing picture. The NONFOCUSING constants match no branch here, so they draw no
		// picture.
		if (selectionType == PICTUREWEEKSELECTED) {
			if (this.isFocusControl())
				gc.drawImage(pictureWeekSelected, borderSize.x + x * cellwidth, borderSize.y + y * cellheight);
			else
				gc
						.drawImage(pictureWeekSelected_nonFocusing, borderSize.x + x * cellwidth, borderSize.y + y
								* cellheight);
		} else if (selectionType == PICTUREDAYOFWEEKSELECTED) {
			if (this.isFocusControl())
				gc.drawImage(pictureDayOfWeekSelected, borderSize.x + x * cellwidth, borderSize.y + y * cellheight);
			else
				gc.drawImage(pictureDayOfWeekSelected_nonFocusing, borderSize.x + x * cellwidth, borderSize.y + y
						* cellheight);
		} else if (selectionType == PICTUREDAYOFMONTHSELECTED) {
			if (this.isFocusControl()) {
				gc.drawImage(pictureDayOfMonthSelected, borderSize.x + x * cellwidth, borderSize.y + y * cellheight);
			} else
				gc.drawImage(pictureDayOfMonthSelected_nonFocusing, borderSize.x + x * cellwidth, borderSize.y + y
						* cellheight);
		}
		// Days with a meeting are written in foregroundColor, and all other text is written in
		// black.
		if (meeting)
			gc.setForeground(foregroundColor);
		else
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		gc.drawText(text, borderSize.x + x * cellwidth + textOrigin.x, borderSize.y + y * cellheight + textOrigin.y,
				SWT.DRAW_TRANSPARENT);

	}

	/**
	 * Draws the background picture of a selected cell.
	 * 
	 * @param gc GC
	 * @param type it might be : PICTUREWEEKSELECTED <br> PICTUREWEEKSELECTED_NONFOCUSING <br> PICTUREDAYOFWEEKSELECTED
	 *        <br> PICTUREDAYOFWEEKSELECTED_NONFOCUSING <br> PICTUREDAYOFMONTHSELECTED<br> PICTUREDAYOFMONTHSELECTED_NONFOCUSING<br>
	 */
	private void drawCellBackground(GC gc, int type) {
		// Focused pictures use the list-selection colour and non-focusing ones use the widget
		// background colour.
		if ((type == PICTUREWEEKSELECTED) || (type == PICTUREDAYOFWEEKSELECTED) || (type == PICTUREDAYOFMONTHSELECTED))
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
		else if ((type == PICTUREWEEKSELECTED_NONFOCUSING) || (type == PICTUREDAYOFWEEKSELECTED_NONFOCUSING)
				|| (type == PICTUREDAYOFMONTHSELECTED_NONFOCUSING))
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		// The clipping is the whole cell-sized image, so this fills the entire picture.
		Rectangle size = gc.getClipping();
		gc.fillRectangle(size);
		Point pt1 = new Point(0, 0);
		Point pt2 = new Point(size.width - 1, size.height - 1);
		gc.setLineStyle(SWT.LINE_SOLID);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		// The darker shadow on the right and bottom edges and the lighter one on the top and left
		// give the cell a raised bevel.
		gc.drawLine(pt2.x, pt1.y, pt2.x, pt2.y);
		gc.drawLine(pt1.x, pt2.y, pt2.x, pt2.y);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		gc.drawLine(pt1.x, pt1.y, pt1.x, pt1.y + cellheight - 2);
		gc.drawLine(pt1.x, pt1.y, pt1.x + cellwidth - 2, pt1.y);
		if ((type == PICTUREDAYOFMONTHSELECTED) || (type == PICTUREDAYOFMONTHSELECTED_NONFOCUSING)) {
			// Draw the rectangle around the selected day.
			gc.setLineStyle(SWT.LINE_SOLID);
			// The colour is created and disposed within the call because it is only needed for
			// this one rectangle.
			Color frame = new Color(getDisplay(), 0, 0xFF, 0xFF);
			gc.setForeground(frame);
			gc.drawRectangle(pt1.x, pt1.y, pt2.x - 1, pt2.y - 1);
			frame.dispose();
		}
	}

	/**
	 * to sets the current date in the calendar<br>
	 * 
	 * @param date Date
	 */
	public void setSelectedDate(Date date) {
		// Uses a fresh calendar with Sunday as the first day, matching the grid's columns.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);// US by default
		calendar.setTime(date);
		int newmonth = calendar.get(GregorianCalendar.MONTH);
		int newyear = calendar.get(GregorianCalendar.YEAR);
		// The month and year of the current selection are read before selecteddate is overwritten,
		// so the two months can be compared.
		calendar.setTime(selecteddate);
		int previousmonth = calendar.get(GregorianCalendar.MONTH);
		int previousyear = calendar.get(GregorianCalendar.YEAR);
		// Assigned before redrawAllMonth, because that method lays out the month of selecteddate.
		selecteddate = date;
		if ((previousyear != newyear) || (previousmonth != newmonth)) {
			redrawAllMonth();
		}
		// Copying the clean month picture erases the previous highlight, and then the new
		// highlight is drawn on top.
		backbufferGC.drawImage(pictureOfTheMonth, 0, 0);
		drawDaySelection(selecteddate);
		if (listener != null) {
			// Fires on every call, including when the date stays in the same month or is the same
			// day.
			listener.newDateSelected(date);
		}
		redraw();

	}

	public void keyPressed(KeyEvent e) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);// US by default
		calendar.setTime(selecteddate);
		if (e.keyCode == SWT.ARROW_RIGHT) {
			// Calendar.add carries into the next month or year, so moving right from 31 December
			// selects 1 January, and setSelectedDate then renders the new month.
			calendar.add(GregorianCalendar.DAY_OF_YEAR, +1);
			setSelectedDate(calendar.getTime());
		} else if (e.keyCode == SWT.ARROW_LEFT) {
			calendar.add(GregorianCalendar.DAY_OF_YEAR, -1);
			setSelectedDate(calendar.getTime());
		} else if (e.keyCode == SWT.ARROW_DOWN) {
			// Adding one WEEK_OF_MONTH moves seven days and can cross into the next month.
			calendar.add(GregorianCalendar.WEEK_OF_MONTH, +1);
			setSelectedDate(calendar.getTime());
		} else if (e.keyCode == SWT.ARROW_UP) {
			calendar.add(GregorianCalendar.WEEK_OF_MONTH, -1);
			setSelectedDate(calendar.getTime());
		}

	}

	/**
	 * Nothing happens on key release; navigation is handled in keyPressed only.
	 */
	public void keyReleased(KeyEvent e) {

	}

	public void mouseDown(MouseEvent e) {
		// Column and row come straight from the pixel position. Column 1 to 7 equals DAY_OF_WEEK,
		// and row 1 or more equals WEEK_OF_MONTH.
		int newdayofweek = e.x / cellwidth;
		int newweekofmonth = e.y / cellheight;
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);// US by default
		// A minimum of one day makes the week containing the 1st be week 1, which is the row where
		// redrawAllMonth placed it.
		calendar.setMinimalDaysInFirstWeek(1);// US by default: the first days are in week 1
		calendar.setTime(selecteddate);
		// Searches the days of the month for the one drawn at the clicked cell. If the month
		// starts on a Wednesday, day 1 is at column 4, row 1. Clicks on the header row, the week
		// column or an empty cell match no day and change nothing.
		for (int index = 1; index <= calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH); index++) {
			calendar.setTime(selecteddate);
			calendar.set(GregorianCalendar.DAY_OF_MONTH, index);
			if ((newdayofweek == calendar.get(GregorianCalendar.DAY_OF_WEEK))
					&& (newweekofmonth == calendar.get(GregorianCalendar.WEEK_OF_MONTH))) {
				setSelectedDate(calendar.getTime());
				break;
			}
		}

	}

	public void mouseUp(MouseEvent e) {
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	/**
	 * Creates the back buffer, the month picture and the pictures of the selected cells.
	 */
	private void buildDoubleBufferingGC() {
		// Only the back buffer and its GC from an earlier call are released before they are
		// recreated.
		if (backbufferImage != null)
			backbufferImage.dispose();
		if (backbufferGC != null)
			backbufferGC.dispose();
		// The back buffer and the month picture cover the parent's whole client area, while the
		// cell pictures are exactly one cell in size.
		backbufferImage = new Image(parent.getDisplay(), parent.getClientArea());
		backbufferGC = new GC(backbufferImage);
		pictureOfTheMonth = new Image(parent.getDisplay(), parent.getClientArea());
		pictureOfTheMonthGC = new GC(pictureOfTheMonth);

		pictureWeekSelected = new Image(parent.getDisplay(), cellwidth, cellheight);
		GC gc = new GC(pictureWeekSelected);
		drawCellBackground(gc, PICTUREWEEKSELECTED);
		gc.dispose();
		pictureWeekSelected_nonFocusing = new Image(parent.getDisplay(), cellwidth, cellheight);
		GC gc_nonFocusing = new GC(pictureWeekSelected_nonFocusing);
		drawCellBackground(gc_nonFocusing, PICTUREWEEKSELECTED_NONFOCUSING);
		gc_nonFocusing.dispose();
		pictureDayOfWeekSelected = new Image(parent.getDisplay(), cellwidth, cellheight);
		gc = new GC(pictureDayOfWeekSelected);
		drawCellBackground(gc, PICTUREDAYOFWEEKSELECTED);
		gc.dispose();
		pictureDayOfWeekSelected_nonFocusing = new Image(parent.getDisplay(), cellwidth, cellheight);
		gc_nonFocusing = new GC(pictureDayOfWeekSelected_nonFocusing);
		drawCellBackground(gc_nonFocusing, PICTUREDAYOFWEEKSELECTED_NONFOCUSING);
		gc_nonFocusing.dispose();

		pictureDayOfMonthSelected = new Image(parent.getDisplay(), cellwidth, cellheight);
		gc = new GC(pictureDayOfMonthSelected);
		drawCellBackground(gc, PICTUREDAYOFMONTHSELECTED);
		gc.dispose();
		pictureDayOfMonthSelected_nonFocusing = new Image(parent.getDisplay(), cellwidth, cellheight);
		gc_nonFocusing = new GC(pictureDayOfMonthSelected_nonFocusing);
		drawCellBackground(gc_nonFocusing, PICTUREDAYOFMONTHSELECTED_NONFOCUSING);
		gc_nonFocusing.dispose();

	}

	/**
	 * This refresh the canvas only for the modifying selection.
	 * 
	 * @param date Date
	 */
	private void drawDaySelection(Date date) {
		GregorianCalendar datecalendar = new GregorianCalendar();
		datecalendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);// US by default
		datecalendar.setMinimalDaysInFirstWeek(1);// US by default: the first days are in week 1
		datecalendar.setTime(date);
		// The week number goes in column 0 of the selected row, and the weekday name goes in row 0
		// of the selected column, so the row and column of the selected day are both marked.
		int week = datecalendar.get(GregorianCalendar.WEEK_OF_YEAR);
		int weekofmonth = datecalendar.get(GregorianCalendar.WEEK_OF_MONTH);
		drawCell(Integer.toString(week), 0, weekofmonth, backbufferGC, area, PICTUREWEEKSELECTED, false);

		int dayofweekIndex = datecalendar.get(GregorianCalendar.DAY_OF_WEEK);
		drawCell(firstRow[dayofweekIndex], dayofweekIndex, 0, backbufferGC, area, PICTUREDAYOFWEEKSELECTED, false);
		String datestring = Integer.toString(datecalendar.get(GregorianCalendar.DAY_OF_MONTH));
		// Drawn into the back buffer only; callers must call redraw() to show the result.
		drawCell(datestring, dayofweekIndex, weekofmonth, backbufferGC, area, PICTUREDAYOFMONTHSELECTED,
				calendardatabase.meetingThisDay(selecteddate));
	}

	/**
	 * This refresh the canvas for the all month. This happens when selectedDate is modified with a
	 * different month.
	 */
	public void redrawAllMonth() {
		// Clears the grid area to the widget background before drawing the lines and cell text.
		pictureOfTheMonthGC.setBackground(getDisplay().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		pictureOfTheMonthGC.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		pictureOfTheMonthGC.fillRectangle(area);

		if (parent.isFocusControl()) {
			pictureOfTheMonthGC.setLineWidth(2);
		} else {
			pictureOfTheMonthGC.setLineWidth(1);
		}
		pictureOfTheMonthGC.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		pictureOfTheMonthGC.setLineWidth(1);
		// Draws the horizontal lines below rows 0 to 5 and one vertical line after the week
		// column; none are drawn through the header row's week cell or the week column itself.
		for (int index = 1; index < 7; index++) {
			pictureOfTheMonthGC.drawLine(area.x + cellwidth, area.y + index * cellheight, area.x + area.width, area.y
					+ index * cellheight);
		}
		pictureOfTheMonthGC.drawLine(area.x + cellwidth, area.y + cellheight, area.x + cellwidth,
				area.y + area.height);

		// Writes the heading row: the week label, then the weekday names in columns 1 to 7.
		for (int index = 0; index < 8; index++) {
			drawCell(firstRow[index], index, 0, pictureOfTheMonthGC, area, NONE, false);
		}

		GregorianCalendar datecalendar = new GregorianCalendar();
		datecalendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);// US by default
		datecalendar.setMinimalDaysInFirstWeek(1);// US by default: the first days are in week 1
		datecalendar.setTime(selecteddate);
		// read once: the loop moves the calendar, maybe into the next month
		int weeks = datecalendar.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
		for (int index = 1; index <= weeks; index++) {
			datecalendar.setTime(selecteddate);
			// Setting WEEK_OF_MONTH from the selected date and reading WEEK_OF_YEAR gives the
			// year's week number for that row.
			datecalendar.set(GregorianCalendar.WEEK_OF_MONTH, index);
			int value = datecalendar.get(GregorianCalendar.WEEK_OF_YEAR);
			drawCell(Integer.toString(value), 0, index, pictureOfTheMonthGC, area, NONE, false);
		}

		datecalendar.setTime(selecteddate);

		// Each day is placed at column DAY_OF_WEEK and row WEEK_OF_MONTH, and is coloured if the
		// database reports a meeting on that day.
		for (int index = 1; index <= datecalendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH); index++) {
			datecalendar.setTime(selecteddate);
			datecalendar.set(GregorianCalendar.DAY_OF_MONTH, index);
			int dayofweekIndex = datecalendar.get(GregorianCalendar.DAY_OF_WEEK);
			int weekofmonth = datecalendar.get(GregorianCalendar.WEEK_OF_MONTH);

			drawCell(Integer.toString(index), dayofweekIndex, weekofmonth, pictureOfTheMonthGC, area, NONE, calendardatabase
					.meetingThisDay(datecalendar.getTime()));
		}
		// Also puts the highlight into the back buffer so the first display shows a selection.
		drawDaySelection(selecteddate);
	}

	private void computeArea() {
		// Trims the area to a whole number of cells. For example, a 245 by 150 client area gives
		// cells of 30 by 21 and a grid of 240 by 147.
		area = parent.getClientArea();
		// Month canvas is 8 cells wide and 7 cells high:
		area.width -= area.width % 8;
		area.height -= area.height % 7;
		// Eight columns are the week column plus seven days, and seven rows are the heading plus
		// at most six weeks.
		cellwidth = area.width / 8;
		cellheight = area.height / 7;
		area.width = cellwidth * 8;
		area.height = cellheight * 7;
	}

	/**
	 * 
	 * @param arg0 FocusEvent
	 */
	public void focusGained(FocusEvent arg0) {
		// Draws the selection again so it switches to the focused pictures, and shows it.
		drawDaySelection(selecteddate);
		redraw();
	}

	/**
	 * 
	 * @param arg0 FocusEvent
	 */
	public void focusLost(FocusEvent arg0) {
		// Redraws the selection now that the canvas no longer has focus, so drawCell can use the
		// non-focusing pictures.
		drawDaySelection(selecteddate);
		redraw();
	}

	void releaseRessource() {
	}

	/**
	 * @param e DisposeEvent
	 */
	public void widgetDisposed(DisposeEvent e) {
		// Each resource is checked for null before it is disposed.
		if (backbufferImage != null)
			backbufferImage.dispose();
		if (pictureOfTheMonth != null)
			pictureOfTheMonth.dispose();
		if (pictureWeekSelected != null)
			pictureWeekSelected.dispose();
		if (pictureWeekSelected_nonFocusing != null)
			pictureWeekSelected_nonFocusing.dispose();
		if (pictureDayOfWeekSelected != null)
			pictureDayOfWeekSelected.dispose();
		if (pictureDayOfWeekSelected_nonFocusing != null)
			pictureDayOfWeekSelected_nonFocusing.dispose();
		if (pictureDayOfMonthSelected != null)
			pictureDayOfMonthSelected.dispose();
		if (pictureDayOfMonthSelected_nonFocusing != null)
			pictureDayOfMonthSelected_nonFocusing.dispose();

		if (backbufferGC != null)
			backbufferGC.dispose();
		if (pictureOfTheMonthGC != null)
			pictureOfTheMonthGC.dispose();
		if (foregroundColor != null)
			foregroundColor.dispose();
	}
}
