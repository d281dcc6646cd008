package org.eclipse.ercp.update.views;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.SiteManager;

/**
 * A screen that does its job on the feature handed over in availableFeatures when it is
 * shown, and says how it went; Back returns to the manage screen.
 */
public abstract class ResultScreen extends AbsScreen {

	private final String title;
	private Label result;

	public ResultScreen(NormalView view, String title) {
		super(view);
		this.title = title;
	}

	protected void createScreen() {
		init(title);
		result = new Label(screen, SWT.WRAP);
		result.setLayoutData(new GridData(GridData.FILL_BOTH));
		separator();
		setButtons(1, 0, 0);
	}

	protected void refresh() {
		result.setText(run((IFeature) view.availableFeatures.elementAt(0)));
	}

	/**
	 * Does the job.
	 *
	 * @return what the screen says
	 */
	protected abstract String run(IFeature feature);

	/**
	 * @return the configured site that holds the feature
	 */
	protected IConfiguredSite siteOf(IFeature feature) throws CoreException {
		for (IConfiguredSite site : SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites()) {
			for (IFeatureReference ref : site.getFeatureReferences()) {
				if (ref.getVersionedIdentifier().equals(feature.getVersionedIdentifier())) {
					return site;
				}
			}
		}
		throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.ercp.update", //$NON-NLS-1$
				feature.getVersionedIdentifier() + " is in no configured site")); //$NON-NLS-1$
	}

	protected void action() {
		setDefaultFocus();
		screen.layout();
	}

	protected void setDefaultFocus() {
		((Button) backButton.widget).setFocus();
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.widget == backButton.widget) {
			setVisible(false);
			view.showScreen(10, true);
		}
	}
}
