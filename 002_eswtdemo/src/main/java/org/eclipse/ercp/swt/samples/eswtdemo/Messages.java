/*
 * Looks up the demo's texts by key in one resource bundle, loaded when the class is first used.
 */
package org.eclipse.ercp.swt.samples.eswtdemo;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the demo, from messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "org.eclipse.ercp.swt.samples.eswtdemo.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// An unknown key shows as !key! rather than throwing.
			return '!' + key + '!';
		}
	}
}
