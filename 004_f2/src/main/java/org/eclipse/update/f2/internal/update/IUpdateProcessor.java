/*
 * Declares one operation that turns an UpdateStrategy into an UpdateResult.
 */
package org.eclipse.update.f2.internal.update;

import org.eclipse.update.f2.UpdateResult;
import org.eclipse.update.f2.UpdateStrategy;

public interface IUpdateProcessor {
	UpdateResult update(UpdateStrategy strategy);

}
