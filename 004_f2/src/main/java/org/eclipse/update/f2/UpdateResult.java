/*
 * Outcomes of an update run, each shown through its localized Texts string; Main turns them into
 * process exit codes.
 */
package org.eclipse.update.f2;

import org.eclipse.update.f2.resource.Texts;

public enum UpdateResult
{
	NothingToDo, 
	UnexpectedVersion, 
	UpdateFailed, 
	UpdateRequired, 
	UpdateSuccessful;

	public String toString()
	{
		switch (this)
		{
			case NothingToDo:
				return Texts.NothingToDo;
			case UnexpectedVersion:
				return Texts.UnexpectedVersion;
			case UpdateFailed:
				return Texts.UpdateFailed;
			case UpdateRequired:
				return Texts.UpdateRequired;
			case UpdateSuccessful:
				return Texts.UpdateSuccessful;
		}
		// Unreachable for the five constants and present only to satisfy the compiler.
		return null;
	}
}
