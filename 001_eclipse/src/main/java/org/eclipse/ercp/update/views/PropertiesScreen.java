package org.eclipse.ercp.update.views;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ercp.swt.mobile.SortedList;
import org.eclipse.ercp.update.UIMessages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IImport;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * This class displays the properties of an installed feature (plugin).
 */
public class PropertiesScreen extends AbsScreen {

	// the name of the feature on top of the screen
	private Composite namePane;

	private Label featureLabel;
	
	private Label featureName;
	
	// the menu and the detail pane
    private SortedList menuList;
    
    private Text propertiesArea;
    
    // the selected feature
    IFeature selectedFeature;
    
    /**
     * Cached text for three of the categories. Null means it has not been built yet for the
     * current feature, and refresh() sets all three back to null so a newly chosen feature never
     * shows another feature's text.
     */
    StringBuffer generalContent = null;
	StringBuffer pluginsContent = null;
	StringBuffer requiredByContent = null;    

    public PropertiesScreen(NormalView view) {
		super(view);
	}

	public void createScreen() {
    	init(null);
    	
    	namePane = new Composite(screen, SWT.NONE);
		GridData gdNamePane = new GridData(GridData.FILL_HORIZONTAL);
		namePane.setLayoutData(gdNamePane);
		namePane.setLayout(new RowLayout(SWT.HORIZONTAL));
		featureLabel = new Label(namePane, SWT.NONE);
		featureLabel.setText(UIMessages.PropertiesOf);
		
		featureName = new Label(namePane, SWT.NONE);
				
		if (3 == view.osType) {
			featureLabel.setFont(view.fontOnS60);
			featureName.setFont(view.fontOnS60);
		}
		
		//create a composite which will ocupy the rest of the screen
		Composite twoPane = new Composite(screen, SWT.NONE);
		FormLayout layout = new FormLayout(); 
		twoPane.setLayout(layout);
		GridData gdTwoPane = new GridData(GridData.FILL_BOTH);
		twoPane.setLayoutData(gdTwoPane);

		// Orientation is checked only here, so the split is fixed when the screen is built. If the
		// client area is wider than tall, the menu sits left and the text right. Otherwise the
		// menu sits above and the text below. Either way the split is at 50 percent, with offsets
		// of -2 and +2 leaving a 4 pixel gap between the panes.
		FormData fdMenuList = new FormData();
		FormData fdPropertiesArea = new FormData(); 
		//check orientation
		if ( view.parent.getClientArea().width > view.parent.getClientArea().height)
		{//horizontal
			fdMenuList.top = new FormAttachment(0, 0);
			fdMenuList.bottom = new FormAttachment(100, 0);
			fdMenuList.left = new FormAttachment(0, 0);
			fdMenuList.right = new FormAttachment(50, -2);

			fdPropertiesArea.top = new FormAttachment(0, 0);
			fdPropertiesArea.bottom = new FormAttachment(100, 0);
			fdPropertiesArea.left = new FormAttachment(50, 2);
			fdPropertiesArea.right = new FormAttachment(100, 0);

		} else {//vertical
			fdMenuList.top = new FormAttachment(0, 0);
			fdMenuList.bottom = new FormAttachment(50, -2);
			fdMenuList.left = new FormAttachment(0, 0);
			fdMenuList.right = new FormAttachment(100, 0);
			
			fdPropertiesArea.top = new FormAttachment(50, 2);
			fdPropertiesArea.bottom = new FormAttachment(100, 0);
			fdPropertiesArea.left = new FormAttachment(0, 0);
			fdPropertiesArea.right = new FormAttachment(100, 0);
		}
			
		menuList = new SortedList(twoPane, SWT.V_SCROLL);
        menuList.setLayoutData(fdMenuList);
        menuList.addSelectionListener(this);

        // widgetSelected matches entries by their label text, not by position, so these labels
        // must stay distinct and equal to the strings compared there.
        menuList.add(UIMessages.Copyright);       
        menuList.add(UIMessages.GeneralInfo);
        menuList.add(UIMessages.License);
        menuList.add(UIMessages.Status);
        menuList.add(UIMessages.IncludedPlugins);
        menuList.add(UIMessages.RequiredBy);
        
        propertiesArea = new Text(twoPane,SWT.BORDER|SWT.V_SCROLL|SWT.WRAP|SWT.MULTI);
        propertiesArea.setLayoutData(fdPropertiesArea);

        // Read-only, so the user can scroll through the text but not change it.
        propertiesArea.setEditable(false);
        
        //create separator on the bottom
        separator();
        
        setButtons(1,0,0);
        
        if (3 == view.osType) {
			menuList.setFont(view.fontOnS60);
			propertiesArea.setFont(view.fontOnS60);
		}
        
        screen.layout();
	}

	protected void refresh() {    	
    	// Precondition: availableFeatures must hold at least one element, or elementAt throws.
    	// Only the first element is used and any others are ignored.
    	selectedFeature = (IFeature)view.availableFeatures.elementAt(0);	    	
    	//reset all the content buffers
    	generalContent = null;
		pluginsContent = null;
		requiredByContent = null;
		
		//update selected feature's label
		featureName.setText(selectedFeature.getLabel());
		// The name pane is laid out again so the label is resized to fit the new feature name.
		namePane.layout();
		
		//Set the default selected item in the menu list
		menuList.select(UIMessages.Copyright);
		menuList.showSelection();
		
		//show its copyright information in the detail pane
		showCopyright();
	}

	protected void action() {
		setDefaultFocus();
		//we have to pack it to get correct size
    	screen.pack();
    	//after all the changes are made , we have to refresh screen
    	//that all the changes will be shown (ex: background color)
    	screen.layout();
	}

	protected void setDefaultFocus() {
		menuList.setFocus();
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.widget == menuList) {			
			
			String[] item = menuList.getSelection();
			// item[0] requires at least one selected entry. The chain of comparisons picks the
			// show method whose label equals the selected text.
			if (UIMessages.Copyright.equals(item[0])) {
				showCopyright();
			}  else if (UIMessages.GeneralInfo.equals(item[0])) {
				showGeneralInfo();
			} else if (UIMessages.License.equals(item[0])) {
				showLicense();
			} else if (UIMessages.Status.equals(item[0])) {
				showStatus();
			} else if (UIMessages.IncludedPlugins.equals(item[0])) {
				showIncludingPlugins();
			} else if (UIMessages.RequiredBy.equals(item[0])) {
				showRequiredBy();
			}
			// Moves the caret back to the start, so each category is shown from its top rather
			// than where the previous text was scrolled.
			propertiesArea.setSelection(0,0);
		}
		// This is a separate if rather than an else-if, but the two widgets differ, so at most one
		// branch runs. Events from any other widget are ignored.
		if (e.widget == backButton.widget) {		
			setVisible(false);
			view.showScreen(10, false);
		}
	}

	private void showCopyright() {
    	//either modify or don't show feature's Copyright		
		IURLEntry copy = selectedFeature.getCopyright();
		if (copy != null) {
			propertiesArea.setText(copy.getAnnotation());
		} else {
			propertiesArea.setText(""); //$NON-NLS-1$
		}
	}
	
	private void showGeneralInfo() {
		// Returns the cached text, so the feature is queried only once per refresh.
		if (generalContent != null){
			propertiesArea.setText(generalContent.toString());
			return;
		}
		
    	//either modify or don't show feature's GeneralInfo		
		generalContent = new StringBuffer();
		generalContent.append(UIMessages.Name).append(selectedFeature.getLabel()).append("\n");
		VersionedIdentifier id = selectedFeature.getVersionedIdentifier();
		// With no identifier, the Identifier and Version labels are still written, only without
		// values, so the layout of the text stays the same.
		if (id != null){
			generalContent.append(UIMessages.Identifier
								+ id.getIdentifier()
					).append("\n"); //$NON-NLS-1$
			
			generalContent.append(UIMessages.Version
					+ id.getVersion()
					).append("\n"); //$NON-NLS-1$
		}else{
			generalContent.append(UIMessages.Identifier).append("\n"); //$NON-NLS-1$
			generalContent.append(UIMessages.Version).append("\n"); //$NON-NLS-1$
		}
		generalContent.append(UIMessages.Provider
					+ selectedFeature.getProvider()
			).append("\n"); //$NON-NLS-1$
		generalContent.append(UIMessages.Size
					+ selectedFeature.getInstallSize()
					).append("\n"); //$NON-NLS-1$
		
		generalContent.append("\n"); //$NON-NLS-1$
		
		generalContent.append(UIMessages.SupportedPlatforms).append("\n"); //$NON-NLS-1$
		// Each platform attribute falls back to an empty string when null. Without this, string
		// concatenation would print the word "null", for example "OS: null".
		generalContent.append("   ").append(UIMessages.OperatingSystem + //$NON-NLS-1$
				(selectedFeature.getOS() != null ? selectedFeature.getOS() : "")).append("\n"); //$NON-NLS-1$
		generalContent.append("   ").append(UIMessages.CPUArchitecture + //$NON-NLS-1$
				(selectedFeature.getOSArch() != null ? selectedFeature.getOSArch() : "")).append("\n"); //$NON-NLS-1$
		generalContent.append("   ").append(UIMessages.WindowingSystem + //$NON-NLS-1$
				(selectedFeature.getWS() != null ? selectedFeature.getWS() : "")).append("\n"); //$NON-NLS-1$
		generalContent.append("   ").append(UIMessages.Languages + //$NON-NLS-1$
				(selectedFeature.getNL() != null ? selectedFeature.getNL() : "")).append("\n"); //$NON-NLS-1$
		
		generalContent.append("\n"); //$NON-NLS-1$
		
		generalContent.append(UIMessages.Description).append("\n"); //$NON-NLS-1$ 
		IURLEntry description = selectedFeature.getDescription();
		if (description != null) {
			generalContent.append("   ").append(description.getAnnotation()).append("\n"); //$NON-NLS-1$
		} else {
			// Appending an empty string adds nothing, so a feature without a description ends with
			// the bare Description heading.
			generalContent.append(""); //$NON-NLS-1$
		}
		propertiesArea.setText(generalContent.toString());
	}
	
	private void showLicense() {
    	//either modify or don't show feature's License		
		IURLEntry license = selectedFeature.getLicense();
		if (license != null) {
			propertiesArea.setText(license.getAnnotation());
		} else {
			propertiesArea.setText(""); //$NON-NLS-1$
		}
	}
	
	private void showStatus() {
		try {
			// Code -1 means disabled, 0 (happy) and 2 (ambiguous) are shown as happy, and any other
			// code, such as 1 (unhappy), as unhappy.
			switch (SiteManager.getLocalSite().getFeatureStatus(selectedFeature).getCode()) {
				case -1:
					propertiesArea.setText(UIMessages.StatusDisabled);
					break;
				case 0:
				case 2:
					propertiesArea.setText(UIMessages.StatusHappy);
					break;
				default:
					propertiesArea.setText(UIMessages.StatusUnhappy);
			}
		} catch (CoreException e) {
			// If the status lookup fails, the area is cleared instead of keeping the text of the
			// previously shown category.
			e.printStackTrace();
			propertiesArea.setText(""); //$NON-NLS-1$
		}
	}
	
	private void showIncludingPlugins() {
		if (pluginsContent != null){
			propertiesArea.setText(pluginsContent.toString());
			return;
		}
		
   		//list all the plugins that this feature includes		
		pluginsContent = new StringBuffer();
   		IPluginEntry[] includingPlugins = selectedFeature.getPluginEntries();
   		String includingPlugin;
   		for (int i = 0; i < includingPlugins.length; i++) {
   			VersionedIdentifier versionedIdentifier = includingPlugins[i].getVersionedIdentifier();
   			// Plugin entries without a versioned identifier are skipped. Each listed plugin takes
   			// one line in the form "id (version)", for example "org.example.core (1.0.0)".
   			if (versionedIdentifier != null) {
   				includingPlugin = versionedIdentifier.getIdentifier() 
								  + " (" + versionedIdentifier.getVersion() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
   				pluginsContent.append(includingPlugin);
   				pluginsContent.append("\n"); //$NON-NLS-1$
   			}
   		}
   		
		propertiesArea.setText(pluginsContent.toString());
	}

	private void showRequiredBy() {
		if (requiredByContent != null){
			propertiesArea.setText(requiredByContent.toString());
			return;
		}
		
		requiredByContent = new StringBuffer();
		//show which feature (module) that depends on the selected feature
		IPluginEntry[] includedPlugins = selectedFeature.getPluginEntries();
		
		//check its reverse-depending features (which requires the selected feature)
		for (int i = 0; i < view.installedFeatures.size(); i++) {
			try {
				// installedFeatures is read from the view and each element is cast to
				// IFeatureReference. This screen does not build the list itself.
				IFeatureReference reference = (IFeatureReference) view.installedFeatures.get(i);
				boolean isDependent = false;
				// The selected feature is skipped by comparing versioned identifiers, so it is
				// never listed as requiring itself.
				if (!selectedFeature.getVersionedIdentifier().equals(reference.getVersionedIdentifier())) {
					IFeature feature = reference.getFeature(null); 
    				IImport[] dependentFeatureImports = feature.getImports();
    				if (dependentFeatureImports.length != 0) {
	    				// A feature counts as dependent when any plugin it imports has the same
	    				// identifier as any plugin in the selected feature, whatever the versions.
	    				// The !isDependent check ends the outer loop after the first match, so
	    				// each dependent feature is listed only once.
	    				for (int j = 0; j < dependentFeatureImports.length && !isDependent; j++) {
	    					for (int k = 0; k < includedPlugins.length; k++) {
	    						if (dependentFeatureImports[j].getVersionedIdentifier().getIdentifier()
	    								.equals(includedPlugins[k].getVersionedIdentifier().getIdentifier())) { 
	    							requiredByContent.append(feature.getLabel() + " (" + feature.getVersionedIdentifier().getVersion() + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$
	    							isDependent = true;
	    							break; //the version does not matter
	    						}
	    					}  					
	    				}
    				}
				}
			} catch (CoreException ce) {
				// A feature reference that fails to load is left out, and the scan goes on with
				// the next installed feature.
				ce.printStackTrace();
			}
		}
		// The text is empty when no other installed feature imports any of the selected feature's
		// plugins.
		propertiesArea.setText(requiredByContent.toString());
	}
}
