/*
 * Loads the application manager's screen texts. The static block runs NLS.initializeMessages once,
 * when the class is first used. It fills each public static String field from the properties
 * bundle named by BUNDLE_NAME, matching keys to field names. Some texts carry {n} placeholders
 * that callers fill through NLS.bind.
 */
package org.eclipse.ercp.update;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the application manager's screens, from UIMessages.properties.
 */
public class UIMessages extends NLS {
	/**
	 * Base name of the bundle, resolved against the class path, so UIMessages.properties must sit
	 * in this package.
	 */
	private static final String BUNDLE_NAME = "org.eclipse.ercp.update.UIMessages"; //$NON-NLS-1$

	public static String AppsFeatures;
	public static String Properties;
	public static String ShowProperties;
	public static String Update;
	public static String UpdateFeature;
	public static String Uninstall;
	public static String UninstallFeature;
	/**
	 * Bound with one argument, the view's RuntimeName, to form the text of the restart command.
	 */
	public static String RestartWED;
	public static String Notice;
	public static String FeatureIsRequired;
	public static String ConfirmUninstall;
	public static String UninstallQuery;
	public static String ConfirmExit;
	public static String ExitWEDQuery;
	public static String PropertiesOf;
	public static String Copyright;
	public static String GeneralInfo;
	public static String License;
	public static String Status;
	public static String IncludedPlugins;
	public static String RequiredBy;
	public static String Name;
	public static String Identifier;
	public static String Version;
	public static String Provider;
	public static String Size;
	public static String SupportedPlatforms;
	public static String OperatingSystem;
	public static String CPUArchitecture;
	public static String WindowingSystem;
	public static String Languages;
	public static String Description;
	public static String StatusDisabled;
	public static String StatusHappy;
	public static String StatusUnhappy;
	public static String Back;
	public static String Tasks;
	public static String ManageApplications;
	/**
	 * Bound with the feature's label and version, as in "Chat (0.9.0) has been uninstalled."
	 */
	public static String Uninstalled;
	/**
	 * Bound with three arguments: label, version and the message of the CoreException.
	 */
	public static String UninstallFailed;
	/**
	 * Bound with the label and the newest version found, which may be an installed version newer
	 * than the chosen one.
	 */
	public static String UpToDate;
	public static String UpdateInstalled;
	/**
	 * Bound with the label only; used both for a missing update-site URL and for any CoreException
	 * while updating.
	 */
	public static String UpdateSiteUnreadable;

	static {
		// Must run before any field is read, otherwise the fields stay null.
		NLS.initializeMessages(BUNDLE_NAME, UIMessages.class);
	}

	/**
	 * Only the static fields are used, so instances are not needed.
	 */
	private UIMessages() {
	}
}
