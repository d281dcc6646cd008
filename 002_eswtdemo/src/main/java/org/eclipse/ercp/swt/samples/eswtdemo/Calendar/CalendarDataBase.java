package org.eclipse.ercp.swt.samples.eswtdemo.Calendar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The days with meetings, read from a data file of one yyyy-MM-dd date a line: meetings.txt
 * beside this class, or the file named by the system property eswtdemo.meetings.
 */
public class CalendarDataBase {

	private final Set<String> meetingDays = new HashSet<String>();

	public CalendarDataBase() throws IOException {
		String file = System.getProperty("eswtdemo.meetings"); //$NON-NLS-1$
		try (InputStream in = file != null ? new FileInputStream(file) : CalendarDataBase.class.getResourceAsStream("meetings.txt"); //$NON-NLS-1$
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				meetingDays.add(line.trim());
			}
		}
	}

	public boolean meetingThisDay(Date date) {
		return meetingDays.contains(new SimpleDateFormat("yyyy-MM-dd").format(date)); //$NON-NLS-1$
	}
}
