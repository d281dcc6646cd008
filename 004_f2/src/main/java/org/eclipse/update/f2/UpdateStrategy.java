/*
 * Chooses whether a run only checks for an update or performs it; toString gives the localized
 * Texts label.
 */
package org.eclipse.update.f2;

import org.eclipse.update.f2.resource.Texts;

public enum UpdateStrategy
{
	CheckForUpdate, 
	DoUpdate;

	public String toString()
	{
		switch (this)
		{
			case CheckForUpdate:
				return Texts.CheckForUpdate;
			case DoUpdate:
				return Texts.DoUpdate;
		}
		return null;
	}
}
