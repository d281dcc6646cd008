package org.eclipse.update.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Internal class
 */
public class BookmarkSite {

	private String siteName = null;
	private URL siteURL = null;
	private boolean isWeb = false;
	private boolean isSelected = false;
	private boolean isLocal = false;
	/**
	 * Both the constructor and setDescription ignore null, so the description is never null.
	 */
	private String siteDescription = "";  //$NON-NLS-1$
	
	/**
	 * Leaves name and URL null and all flags false.
	 */
	public BookmarkSite() {}
	
	/**
	 * Constructor
	 * @param siteName
	 * @param isWeb
	 * @param isSelected
	 */
	public BookmarkSite(String siteName, String url, boolean isWeb, boolean isSelected, boolean isLocal, String description) {
		this.siteName = siteName;
		// A malformed string gives a null URL instead of an exception from the constructor.
		setURL(url);
		this.isWeb = isWeb;
		this.isSelected = isSelected;
		this.isLocal = isLocal;
		if (description!=null)
			siteDescription = description;
	}

	/**
	 * Sets the siteName.
	 * @param siteName The siteName to set
	 */
	public void setName(String siteName) {
		this.siteName = siteName;
	}

	/**
	 * Returns the siteName.
	 * @return String
	 */
	public String getName() {
		return this.siteName;
	}
	
	/**
	 * set URL for this bookmark site
	 */
	public void setURL(URL siteURL){
		this.siteURL = siteURL;
	}
	/**
	 * set URL for this bookmark site
	 */
	public void setURL(String url){
		try { 
			this.siteURL = new URL(url);
		} catch (MalformedURLException e) {
			// A malformed string clears any URL held before, so getURL can return null after a
			// failed set.
			this.siteURL = null;
			e.printStackTrace();
		}
	}
	/**
	 * get URL for this bookmark site
	 */
	public URL getURL(){
		return this.siteURL;
	}

	/**
	 * Sets the isWeb.
	 * @param isWeb The isWeb to set
	 */
	public void setWeb(boolean isWeb) {
		this.isWeb = isWeb;
	}

	/**
	 * Returns the isWeb.
	 * @return boolean
	 */
	public boolean getWeb() {
		return isWeb;
	}

	/**
	 * Sets the isSelected.
	 * @param isSelected The isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Returns the isSelected.
	 * @return boolean
	 */
	public boolean getSelected() {
		return this.isSelected;
	}

	/**
	 * Sets the isLocal.
	 * @param isLocal The isLocal to set
	 */
	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	/**
	 * Returns the isLocal.
	 * @return boolean
	 */
	public boolean getLocal() {
		return this.isLocal;
	}
	public void setDescription(String description) {
		// Null keeps the previous description.
		if (description!=null)
			this.siteDescription = description;
	}

	/**
	 * Returns the site description.
	 * @return String
	 */
	public String getDescription() {
		return this.siteDescription;
	}
}
