package org.eclipse.update.util;

/**
 * Abstraction of a selectable node in a tree of UI objects.
 */

public interface INode {
	/**
	 * Returns node object's text label.
	 */
	public String getDescription();
	/**
	 * Returns whether this node's object is selected.
	 */
	public boolean isSelected();
	/**
	 * Sets whether this node's object is selected.
	 */
	public void setSelected(boolean newValue);
	/**
	 * Returns whether this node's object was previously selected.
	 *
	 * @see #isSelected
	 */
	public boolean isPreviousSelected();
	/**
	 * Sets whether this node's object was previously selected.
	 *
	 * @see #isSelected
	 */
	public void setPreviousSelected(boolean newValue);
	/**
	 * Returns the node that corresponds to the given UI object.
	 */
	public INode findByUiObject(Object element);
}
