/*
 * Declares the single commit step, which may throw any Throwable.
 */
package org.eclipse.update.f2.internal.update;

public interface IUpdateCommitter {
	void commit() throws Throwable;

}
