package org.eclipse.ercp.swt.samples.eswtdemo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A showcase of the demo. The demo creates its composite, then calls show(); dispose() leaves the
 * showcase, and the demo brings its list back.
 */
public abstract class ShowCase {

	private Composite composite;

	/**
	 * Creates the composite of the showcase in the demo window.
	 */
	void create(Composite parent) {
		composite = new Composite(parent, SWT.NO_BACKGROUND);
	}

	public Composite getComposite() {
		return composite;
	}

	/** The name the demo lists the showcase by. */
	public abstract String getName();

	/** Fills the composite and starts the showcase. */
	public abstract void show();

	public abstract void setFocus();

	/** Leaves the showcase. */
	public void dispose() {
		if (composite != null && !composite.isDisposed()) {
			composite.dispose();
		}
	}
}
