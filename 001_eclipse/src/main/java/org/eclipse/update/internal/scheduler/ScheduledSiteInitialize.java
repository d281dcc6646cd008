package org.eclipse.update.internal.scheduler;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.SiteManager;

/**
 * Initializes the scheduling feature
 */
public class ScheduledSiteInitialize implements IStartup {

	/**
	 * Set only when a newly created target site already holds configured features, and never
	 * reset, so once true it stays true.
	 */
	private static boolean isThereEarlierFeature = false;

	/** 
	 * @see IStartup#earlyStartup()
	 */
	public void earlyStartup() {
		createTargetSite();
	}

	/**
	 * Returns the target site for scheduled update, creating it if it does not exist yet
	 */
	public synchronized static IConfiguredSite createTargetSite() {
		try {
			File file = new File(Platform.getLocation()+"/applications/eclipse");  //$NON-NLS-1$
			IInstallConfiguration config = SiteManager.getLocalSite().getCurrentConfiguration();

			//check if a configured site exists for this URL
			boolean siteAlreadyExists = false;
			IConfiguredSite targetSite = null;
			IConfiguredSite[] sites = config.getConfiguredSites();
			for (int i = 0; i < sites.length; i++) {
				// sameFile ignores the URL fragment, so an existing entry for this folder is
				// reused instead of added again.
				if (sites[i].getSite().getURL().sameFile(file.toURL())) {
					siteAlreadyExists = true;
					targetSite = sites[i];
					break;
				}
			}

			//create a new configured site if it does not exist
			if (!siteAlreadyExists) {
				if (!file.exists()) {
					file.mkdirs();
				}

				targetSite = config.createConfiguredSite(file);
                 config.addConfiguredSite(targetSite);
				targetSite.verifyUpdatableStatus();
				// The site is added to the configuration before saving, so the save persists it.
				SiteManager.getLocalSite().save();

				// check to see if a a feature got "earlier" configured than the scheduler
				// in which case a restart will be needed
				if (targetSite.getConfiguredFeatures().length > 0) {
					isThereEarlierFeature = true;
				}
			}
			return targetSite;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isRestartNeeded() {
		return isThereEarlierFeature;
	}
}
