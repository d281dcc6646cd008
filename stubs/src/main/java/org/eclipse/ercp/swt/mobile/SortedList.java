/*
 * Stand-in for the SortedList of the mobile widget extension, which desktop SWT does not have:
 * a single-selection list that keeps its items sorted. Its events carry the SortedList itself.
 */
package org.eclipse.ercp.swt.mobile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class SortedList extends List {

	public SortedList(Composite parent, int style) {
		super(parent, style | SWT.SINGLE);
	}

	@Override
	protected void checkSubclass() {
		// a list of its own, outside the SWT package
	}

	/**
	 * Adds the item at its place in the sorted order.
	 */
	@Override
	public void add(String string) {
		int i = 0;
		while (i < getItemCount() && getItem(i).compareTo(string) <= 0) {
			i++;
		}
		super.add(string, i);
	}

	/**
	 * Selects the item with this text, if there is one.
	 */
	public void select(String string) {
		int i = indexOf(string);
		if (i >= 0) {
			select(i);
		}
	}
}
