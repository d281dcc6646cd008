package org.eclipse.ercp.swt.samples.eswtdemo.Calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.function.Predicate;

import org.eclipse.ercp.swt.samples.eswtdemo.DemoDriver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The calendar showcase as the demo opens it, over a meetings file named by the setting. */
class CalendarShowCaseTest {

	@TempDir
	File tmp;

	private static GregorianCalendar day(Date date, int month, int dayOfMonth) {
		GregorianCalendar c = new GregorianCalendar();
		c.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		c.setTime(date);
		c.add(GregorianCalendar.MONTH, month);
		c.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
		return c;
	}

	/** The pixels drawn in the meeting colour in the cell of a day of the month shown. */
	private static int meetingPixels(CalendarMonthWidget w, GregorianCalendar day) {
		return pixels(w, day.get(GregorianCalendar.DAY_OF_WEEK), day.get(GregorianCalendar.WEEK_OF_MONTH),
			rgb -> rgb.green > rgb.red + 40 && rgb.green > rgb.blue + 40);
	}

	/** The pixels of a cell of the month shown that pass the test. */
	private static int pixels(CalendarMonthWidget w, int column, int row, Predicate<RGB> test) {
		ImageData data = w.backbufferImage.getImageData();
		int x0 = w.area.x + column * w.cellwidth;
		int y0 = w.area.y + row * w.cellheight;
		int count = 0;
		for (int x = x0; x < x0 + w.cellwidth; x++) {
			for (int y = y0; y < y0 + w.cellheight; y++) {
				if (test.test(data.palette.getRGB(data.getPixel(x, y)))) {
					count++;
				}
			}
		}
		return count;
	}

	private static void key(CalendarMonthWidget w, int keyCode) {
		DemoDriver.key(w, (char) 0, keyCode);
	}

	private static String shown(Date date) {
		return DateFormat.getDateInstance(DateFormat.FULL).format(date);
	}

	@Test
	void selectsDaysByKeysAndClicksAndShowsMeetingDays() throws Exception {
		Date today = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		GregorianCalendar meeting = day(today, 0, 15);
		GregorianCalendar nextMonthMeeting = day(today, 1, 15);
		File meetings = new File(tmp, "meetings.txt");
		Files.writeString(meetings.toPath(), f.format(meeting.getTime()) + "\n" + f.format(nextMonthMeeting.getTime()) + "\n");
		System.setProperty("eswtdemo.meetings", meetings.getPath());
		DemoDriver d = new DemoDriver();
		try {
			CalendarShowCase c = (CalendarShowCase) d.choose("Calendar");
			CalendarMonthWidget w = c.monthWidget;
			assertEquals(f.format(today), f.format(w.getSelecteddate()));
			assertEquals(shown(w.getSelecteddate()), c.dateLabel.getText());
			assertTrue(meetingPixels(w, meeting) > 0);
			assertEquals(0, meetingPixels(w, day(today, 0, 16)));

			key(w, SWT.ARROW_RIGHT);
			GregorianCalendar expected = new GregorianCalendar();
			expected.add(GregorianCalendar.DAY_OF_YEAR, 1);
			assertEquals(f.format(expected.getTime()), f.format(w.getSelecteddate()));
			assertEquals(shown(w.getSelecteddate()), c.dateLabel.getText());

			GregorianCalendar tenth = day(w.getSelecteddate(), 0, 10);
			Event click = new Event();
			click.x = tenth.get(GregorianCalendar.DAY_OF_WEEK) * w.cellwidth + 2;
			click.y = tenth.get(GregorianCalendar.WEEK_OF_MONTH) * w.cellheight + 2;
			w.notifyListeners(SWT.MouseDown, click);
			assertEquals(f.format(tenth.getTime()), f.format(w.getSelecteddate()));

			// into the month before and back, each time drawing the month anew
			w.setSelectedDate(day(today, 1, 1).getTime());
			key(w, SWT.ARROW_UP);
			key(w, SWT.ARROW_DOWN);
			assertEquals(f.format(day(today, 1, 1).getTime()), f.format(w.getSelecteddate()));
			assertTrue(meetingPixels(w, nextMonthMeeting) > 0);
			assertEquals(0, meetingPixels(w, day(today, 1, 16)));
		} finally {
			System.clearProperty("eswtdemo.meetings");
			d.close();
		}
	}

	@Test
	void drawsTheWeekRowsOfTheSelectedMonth() {
		DemoDriver d = new DemoDriver();
		try {
			CalendarMonthWidget w = ((CalendarShowCase) d.choose("Calendar")).monthWidget;
			// December 2026, drawn anew from another month, has five week rows; the week of Friday
			// the 25th's row 5 ends in January
			w.setSelectedDate(new GregorianCalendar(2026, GregorianCalendar.NOVEMBER, 25).getTime());
			w.setSelectedDate(new GregorianCalendar(2026, GregorianCalendar.DECEMBER, 25).getTime());
			Predicate<RGB> ink = rgb -> rgb.red + rgb.green + rgb.blue < 200;
			assertTrue(pixels(w, 0, 5, ink) > 0);
			assertEquals(0, pixels(w, 0, 6, ink));
		} finally {
			d.close();
		}
	}

	@Test
	void putsTheFirstDaysInTheFirstWeekRowWhateverTheLocale() {
		Locale locale = Locale.getDefault();
		// a week counts as the first of its month in Germany only with four days of it
		Locale.setDefault(Locale.GERMANY);
		DemoDriver d = new DemoDriver();
		try {
			CalendarMonthWidget w = ((CalendarShowCase) d.choose("Calendar")).monthWidget;
			// May 2026 starts on a Friday, so Sunday the 31st is in its sixth week row
			w.setSelectedDate(new GregorianCalendar(2026, GregorianCalendar.APRIL, 20).getTime());
			w.setSelectedDate(new GregorianCalendar(2026, GregorianCalendar.MAY, 20).getTime());
			assertTrue(pixels(w, 0, 6, rgb -> rgb.red + rgb.green + rgb.blue < 200) > 0);

			Event click = new Event();
			click.x = GregorianCalendar.FRIDAY * w.cellwidth + 2;
			click.y = w.cellheight + 2;
			w.notifyListeners(SWT.MouseDown, click);
			assertEquals("2026-05-01", new SimpleDateFormat("yyyy-MM-dd").format(w.getSelecteddate()));
		} finally {
			Locale.setDefault(locale);
			d.close();
		}
	}
}
