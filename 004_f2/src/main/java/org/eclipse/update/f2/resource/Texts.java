/*
 * Loads Texts.properties from this class's package when the class is first used, and sets each
 * public static field to the property of the same name.
 */
package org.eclipse.update.f2.resource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The texts of the results and strategies, from Texts.properties (one key a field).
 */
public final class Texts {

	public static String NothingToDo;
	public static String UnexpectedVersion;
	public static String UpdateFailed;
	public static String UpdateRequired;
	public static String UpdateSuccessful;
	public static String CheckForUpdate;
	public static String DoUpdate;

	static {
		Properties p = new Properties();
		try (InputStream in = Texts.class.getResourceAsStream("Texts.properties")) {
			p.load(in);
			// getFields returns only the public fields, here the seven texts. A key missing from
			// the file leaves its field null.
			for (Field f : Texts.class.getFields()) {
				f.set(null, p.getProperty(f.getName()));
			}
		} catch (IOException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private Texts() {
		// prevent instancing
	}
}
