/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A feature read from its feature.xml (the feature manifest: id, version, label, provider-name,
 * os, arch, ws, nl; description, copyright, license; url/update; requires/import; plugin), which
 * is also its own reference.
 */
class Feature implements IFeature, IFeatureReference {

	private Element root;
	private URL url;
	/** The folder of feature.xml */
	File folder;
	private VersionedIdentifier id;

	static Feature read(File xml) throws CoreException {
		Feature f = new Feature();
		try {
			f.root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
			f.url = xml.toURI().toURL();
			f.folder = xml.getParentFile();
		} catch (Exception e) {
			throw SiteManager.error("cannot read " + xml, e);
		}
		f.id = new VersionedIdentifier(f.root.getAttribute("id"), f.root.getAttribute("version"));
		return f;
	}

	private String attribute(String name) {
		return root.hasAttribute(name) ? root.getAttribute(name) : null;
	}

	private List<Element> elements(String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = root.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** The text of the first such element and its url attribute, resolved against feature.xml. */
	private IURLEntry text(String name, String urlAttribute) {
		List<Element> list = elements(name);
		if (list.isEmpty()) {
			return null;
		}
		Element e = list.get(0);
		URL entryUrl = null;
		if (e.hasAttribute(urlAttribute)) {
			try {
				entryUrl = new URL(url, e.getAttribute(urlAttribute));
			} catch (MalformedURLException ex) {
				// no URL then
			}
		}
		return new Entry(null, e.getTextContent().trim(), entryUrl);
	}

	private Entry[] entries(String name, String idAttribute) {
		List<Element> list = elements(name);
		Entry[] entries = new Entry[list.size()];
		for (int i = 0; i < entries.length; i++) {
			Element e = list.get(i);
			String version = e.hasAttribute("version") ? e.getAttribute("version") : "0.0.0";
			entries[i] = new Entry(new VersionedIdentifier(e.getAttribute(idAttribute), version), null, null);
		}
		return entries;
	}

	public VersionedIdentifier getVersionedIdentifier() {
		return id;
	}

	public String getName() {
		return getLabel();
	}

	public IFeature getFeature(IProgressMonitor monitor) {
		return this;
	}

	public String getLabel() {
		return attribute("label");
	}

	public String getProvider() {
		return attribute("provider-name");
	}

	public long getInstallSize() {
		long size = 0;
		for (Element plugin : elements("plugin")) {
			size += plugin.hasAttribute("install-size") ? Long.parseLong(plugin.getAttribute("install-size")) : 0;
		}
		return size;
	}

	public String getOS() {
		return attribute("os");
	}

	public String getOSArch() {
		return attribute("arch");
	}

	public String getWS() {
		return attribute("ws");
	}

	public String getNL() {
		return attribute("nl");
	}

	public IURLEntry getDescription() {
		return text("description", "url");
	}

	public IURLEntry getCopyright() {
		return text("copyright", "url");
	}

	public IURLEntry getLicense() {
		return text("license", "url");
	}

	public IURLEntry getUpdateSiteEntry() {
		return text("update", "url");
	}

	public IImport[] getImports() {
		return entries("import", "plugin");
	}

	public IPluginEntry[] getPluginEntries() {
		return entries("plugin", "id");
	}
}
