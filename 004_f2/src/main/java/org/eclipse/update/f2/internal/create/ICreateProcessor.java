package org.eclipse.update.f2.internal.create;

/**
 * Responsible for creating the required zips and required meta-descriptor
 * files. 
 * <p/>
 * .create() is called to calculate in the directory containing the full-version zips. This will 
 * produce delta zips between the full-version zips automatically. 
 * <p/>
 *
 */
public interface ICreateProcessor {
	
	/** Creates the zips and the descriptor according to the arguments and the state of the site directory */
	void create() throws Exception;	
}
