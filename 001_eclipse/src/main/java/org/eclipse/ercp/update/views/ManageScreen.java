package org.eclipse.ercp.update.views;

import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ercp.swt.mobile.Command;
import org.eclipse.ercp.update.UIMessages;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IImport;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * This class lists all the features (applications) that have been installed,
 * and allows users to perform the following tasks:
 * 1) view the properties of a specified feature
 * 2) update a selected feature
 * 3) uninstall a selected feature
 * 4) restart the runtime
 */
public class ManageScreen extends AbsScreen {
    
	/* The feature list */
	private List featureList;
	
	/* The description of the selected feature */
	private ScrolledText description;
	
	/* Menu commands */
	private Command propCommand;
	private Command updateCommand;
	private Command uninsCommand;
	private Command restartCommand;
	
	/* The pane holding the list and the description, and their positions */
	private Composite pane;
	private FormData fdFeatureList;
	private FormData fdDescription;
	
	/* All the imported plugins required by all the features.
	 * It will be used to determine whether a selected feature can be deleted
	 * or not.*/
	private Vector allImportedPlugins = new Vector();
	
	/* Decide whether a selected item (feature) is required by another 
	 * feature. 
	 * This value will be updated in widgetSelected(..).*/
	private boolean isRequiredFeature;
	
	/* All the configured (running) sites. 
	 * It is used to get references of installed features.*/
	private IConfiguredSite[] allSites;
	
	/* The selected feature. */
	private IFeature beingSelected;
	
	/* Prefixes of the names of features holding core runtime-support files. */
	public static String JVM_CORE_FEATURE_NAME = "com.ibm.pvc.wece.device."; //$NON-NLS-1$
	public static String JVM_LIB_FEATURE_NAME = "com.ibm.pvc.wece."; //$NON-NLS-1$
	
	public ManageScreen(NormalView view) {
		super(view);
	}

	protected void createScreen() {
    	init(UIMessages.AppsFeatures);
    	// The branch picks one of two layouts: the list and description stacked directly in the
    	// screen's grid layout, or both placed inside a form-layout pane.
    	if (4097 != view.inputType) {
	    	//create feature list for display all applications in the system
	    	featureList = new List(screen, SWT.H_SCROLL | SWT.V_SCROLL);
	    	GridData gdFeatureList = new GridData(GridData.FILL_BOTH);
			featureList.setLayoutData(gdFeatureList);
			featureList.addSelectionListener(this);
			
			separator();
			
			//create scrolledText as description field	
			if (65 == view.wmType) {
				description = new ScrolledText(screen, 0, 0, 2);
			} else {
				description = new ScrolledText(screen, 0, 0, 3);
			}
			GridData gdDescription = new GridData(GridData.FILL_HORIZONTAL);
			description.setLayoutData(gdDescription);
    	} else {
			//the pane holds featureList on top and description below it
			pane = new Composite(screen, SWT.NONE);
			FormLayout paneLayout = new FormLayout();
			pane.setLayout(paneLayout);
			GridData gdPane = new GridData(GridData.FILL_BOTH);
			pane.setLayoutData(gdPane);
			
			//featureList's position and size
			fdFeatureList = new FormData();
			fdFeatureList.top = new FormAttachment(0, 0);
			// The list takes the top 75% of the pane. For a 200 px tall pane it spans 0 to 150 px.
			fdFeatureList.bottom = new FormAttachment(75, 0);
			fdFeatureList.left = new FormAttachment(0, 0);
			fdFeatureList.right = new FormAttachment(100, 0);
			
			//description's position and size
			fdDescription = new FormData();
			// The description starts 5 px below the list's bottom edge. For a 200 px pane it spans
			// 155 to 200 px.
			fdDescription.top = new FormAttachment(75, 5);
			fdDescription.bottom = new FormAttachment(100, 0);
			fdDescription.left = new FormAttachment(0, 0);
			fdDescription.right = new FormAttachment(100, 0);
			
			//construct featureList at the top of composite            
			featureList = new List(pane, SWT.H_SCROLL | SWT.V_SCROLL);
			featureList.setLayoutData(fdFeatureList);
			featureList.addSelectionListener(this);
			
			//construct description at the bottom of composite
			description = new ScrolledText(pane,0,0,-1);
			description.setLayoutData(fdDescription);
			
    	}
		
		//back button
		setButtons(1, 0, 0);
		
		//menu command "Properties"
		propCommand = new Command(screen, 1, 10);
		propCommand.setText(UIMessages.Properties);
		propCommand.setLongLabel(UIMessages.ShowProperties);
		propCommand.addSelectionListener(this);
		
		//menu command "Update"
		updateCommand = new Command(screen, 1, 9);
		updateCommand.setText(UIMessages.Update);
		updateCommand.setLongLabel(UIMessages.UpdateFeature);
		updateCommand.addSelectionListener(this);
		
		//menu command "Delete"
		uninsCommand = new Command(screen, 1, 8);
		uninsCommand.setText(UIMessages.Uninstall);
		uninsCommand.setLongLabel(UIMessages.UninstallFeature);
		uninsCommand.addSelectionListener(this);
		
		restartCommand = new Command(screen, 1, 7);
		restartCommand.setText(NLS.bind(UIMessages.RestartWED, view.RuntimeName));
		restartCommand.addSelectionListener(this);
		
		if (3 == view.osType) {
			featureList.setFont(view.fontOnS60);
			description.setFont(view.fontOnS60);
		}
		
		// Layout must run after every child and command exists so the grid and form data take
		// effect.
		screen.layout();
    }

    protected void refresh() {
    	//clear all the old items
    	featureList.removeAll();
    	allImportedPlugins.removeAllElements();
    	
    	//forbid any command operation by default
    	propCommand.setEnabled(false);
    	// These three stay disabled until widgetSelected sees exactly one resolvable item
    	// selected.
    	updateCommand.setEnabled(false);
    	uninsCommand.setEnabled(false);
    	
    	// The osType check below runs last, so on that platform restart is always enabled whatever
    	// runtimeType or enableRestartCommand say.
    	if (9 == view.runtimeType) {
    		restartCommand.setEnabled(false);
    	} else {
    		restartCommand.setEnabled(view.enableRestartCommand);
    	}
    	if (3 == view.osType) {
    		restartCommand.setEnabled(true);
    	}
    	  	
    	description.setText(""); //$NON-NLS-1$
    	
    	try
		{    		
    		allSites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
    		// With no configured sites the list stays empty and all feature commands stay
    		// disabled.
    		if (allSites.length < 1) {
    			return;
    		}
    		IFeatureReference[] featureReferences = null;
			org.eclipse.update.core.VersionedIdentifier version = null;
			for (int i = 0; i < allSites.length; i++) {
				featureReferences = allSites[i].getFeatureReferences();
				for (int j = 0; j < featureReferences.length; j++) {
					try {	
						version = featureReferences[j].getVersionedIdentifier();
						
						//skip the features that have already been deleted
						boolean skip = false;
						// Features the view has marked as deleted are hidden. VersionedIdentifier
						// equality compares both identifier and version, so another version of the
						// same feature is still listed.
						for (int z = 0; z < view.deletedFeatures.size(); z++) {
							if (version.equals((VersionedIdentifier)view.deletedFeatures.elementAt(z))) {
								skip = true;
								break;
							}
						}
						if (skip) {
							continue;
						}
						
						//add the feature to the list
						featureList.add(featureReferences[j].getName() + " (" + version.getVersion() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						
						//save all the plugins that the feature imports (required by the feature)
						//so that we know whether a plugin can be deleted or not.
						IFeature feature = featureReferences[j].getFeature(null);
						// A disabled feature is still listed, but its imports are not recorded, so
						// it never makes another feature count as required.
						if (SiteManager.getLocalSite().getFeatureStatus(feature).getCode() == -1) {
							continue; // disabled, continue to the next feature
						}
						IImport[] allImports = feature.getImports();
						String myImport = null;
						for (int k = 0; k < allImports.length; k++) {
							myImport = allImports[k].getVersionedIdentifier().getIdentifier();
							// Only plugin identifiers are kept, without versions, and each one
							// only once.
							if (!allImportedPlugins.contains(myImport)) {
								allImportedPlugins.add(myImport);
							}
						}										
					} catch (CoreException e) {
						// A failure affects only this reference. If it happens after the add
						// above, the entry stays listed without its imports recorded.
						e.printStackTrace();
					}
				}				
			}	
		} catch (CoreException e) {
			e.printStackTrace();
		}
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
    	featureList.setFocus();
    	
    	// A programmatic select() fires no Selection event, so the listener is notified by hand to
    	// update commands and the description. On an empty list nothing is sent, and the commands
    	// stay disabled as refresh left them.
    	if (featureList.getItemCount() > 0)
		{			
			if (featureList.getSelectionIndex() < 0) { 
				featureList.select(0); // default selection			
			} else {
				// An existing selection is kept so that returning to this screen does not jump
				// back to the first item.
				featureList.select(featureList.getSelectionIndex());
			}
			Event evt = new Event();
			evt.widget = featureList;
			featureList.notifyListeners(SWT.Selection, evt);
		}
    }

    public void widgetSelected(SelectionEvent e) {    	
    	if (e.widget == featureList) {
    		
    		String[] item = featureList.getSelection();
    		// The list is created without SWT.MULTI, so at most one item can be selected. Every
    		// command needs exactly one.
    		propCommand.setEnabled(item.length == 1);
    		updateCommand.setEnabled(item.length == 1);
    		uninsCommand.setEnabled(item.length == 1);
    		isRequiredFeature = false; //should be re-initialized before update          		

    		if (item.length == 1)
    		{
    			beingSelected = null;

    			//get whole name of the feature (label + version) 
    			IFeatureReference[] featureReferences;
    			org.eclipse.update.core.VersionedIdentifier version = null;
    			// The selected text is matched against labels rebuilt from every site. The first
    			// match wins, so features with identical labels on several sites resolve to the
    			// earliest one.
    			for (int i = 0; i < allSites.length; i++) {
    				featureReferences = allSites[i].getFeatureReferences();
    				String featureName;
    				for (int j = 0; j < featureReferences.length; j++) {  
    					try {
							version = featureReferences[j].getVersionedIdentifier();
							featureName = " (" + version.getVersion().toString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
						} catch (Exception e1) { // maybe version is "?.?.?"
							// A version that cannot be read is shown as "?.?.?". A list entry only
							// matches if it carries that same text.
							featureName = " (?.?.?)"; //$NON-NLS-1$
						}
						if (item[0].equals(featureReferences[j].getName() + featureName)) {
							try {
								beingSelected = featureReferences[j].getFeature(null);												
							} catch (CoreException e1) {
								e1.printStackTrace();
							}											
							break;
						}
    				}
    				if (beingSelected != null) {
    					break;
    				}
    			}
    			
    			if (beingSelected == null) {
    				propCommand.setEnabled(false);
    				updateCommand.setEnabled(false);
    				uninsCommand.setEnabled(false);
    				return; //if the selected item has been deleted, then return directly
    			}
    			
    			//judge whether the selected feature (module) is required by any other feature.            
    			try {
    				//only enabled features are checked
    				if (SiteManager.getLocalSite().getFeatureStatus(beingSelected).getCode() != -1) {
    					// Matching is by plugin identifier only. Any included plugin that some
    					// enabled feature imports marks this feature as required.
    					IPluginEntry[] plugins = beingSelected.getPluginEntries();
    					for (int i = 0; i < plugins.length; i++) {
    						for (int j = 0; j < allImportedPlugins.size(); j++) {
    							if (((String)allImportedPlugins.elementAt(j)).equals(plugins[i].getVersionedIdentifier().getIdentifier())) {
    								isRequiredFeature = true;
    								break;
    							}   						
    						}
    						if (isRequiredFeature) {
    							break;//if the selected feature is required, break the outer loop
    						}
    					}
    				}

    			} catch (CoreException excp) {
    				excp.printStackTrace();
    			}

    			if (version != null)
    			{
    				//special handling ...
    				if (isEssentialFeature(version)) {                   
    					// A required feature keeps uninstall enabled. The block happens at click
    					// time instead, with a notice.
    					uninsCommand.setEnabled(false);
    				} else if (version.getIdentifier().startsWith("com.ibm.pvc.wed.core.")) { //$NON-NLS-1$
    					//do not uninstall the core feature
    					uninsCommand.setEnabled(false);
    				}
    			}

    			try {
    				//a disabled feature can not be updated, but it can be uninstalled
    				if (SiteManager.getLocalSite().getFeatureStatus(beingSelected).getCode() == -1) {
    					updateCommand.setEnabled(false);
    					uninsCommand.setEnabled(true);
    				}
    			} catch (CoreException excp) {
    				excp.printStackTrace();
    			}

    			//either modify or don't show feature's description        		
    			IURLEntry fd = beingSelected.getDescription();
    			if (fd != null) {
    				description.setText(fd.getAnnotation());
    				description.setSelection(0, 0);
    			} else {
    				description.setText(""); //$NON-NLS-1$
    			}

    			screen.layout();
    			featureList.showSelection(); //scroll to the selected item
    			
    		}
    		
    	} else if (e.widget == backButton.widget) { //"Back" is a button
    		setVisible(false);
    		view.showScreen(0, false);

    	} else if (e.widget == propCommand) { 
    		//Show properties of the selected feature
    		view.availableFeatures.removeAllElements();
    		// The chosen feature is handed over as the only element of availableFeatures. The next
    		// screen reads element 0.
    		view.availableFeatures.add(beingSelected);
    		setVisible(false);
    		view.showScreen(11, true);

    	} else if (e.widget == updateCommand) { 
    		//Update the selected feature
    		view.availableFeatures.removeAllElements();
    		view.availableFeatures.add(beingSelected);
    		setVisible(false);
    		view.showScreen(9, true);

    	} else if (e.widget == uninsCommand) { 
    		//Delete the selected feature
    		if (isRequiredFeature) {
    			MessageBox errorMessage = new MessageBox(screen.getShell(), SWT.ICON_INFORMATION | SWT.OK);
    			errorMessage.setText(UIMessages.Notice);
    			errorMessage.setMessage(UIMessages.FeatureIsRequired);
    			errorMessage.open();
    			return;
    		}
    		MessageBox confirmMessage = new MessageBox(screen.getShell(), SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
    		confirmMessage.setText(UIMessages.ConfirmUninstall);
    		confirmMessage.setMessage(UIMessages.UninstallQuery);
    		if (confirmMessage.open() == SWT.YES) {
    			view.availableFeatures.removeAllElements();
    			view.availableFeatures.add(beingSelected);
    			setVisible(false);
    			view.showScreen(12, true);
    		}
    	}
    	else if (e.widget == restartCommand)
    	{
    		MessageBox confirmMessage = new MessageBox(screen.getShell(), SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
    		confirmMessage.setText(UIMessages.ConfirmExit);
    		confirmMessage.setMessage(NLS.bind(UIMessages.ExitWEDQuery, view.RuntimeName));
    		if (confirmMessage.open() == SWT.YES) {
    			//return code 1 asks for a restart when the workbench closes
    			System.getProperties().put("eworkbench.returnCode", new Integer(1)); //$NON-NLS-1$
    			PlatformUI.getWorkbench().close();
    		}
    	}
    }

    
    public void widgetDefaultSelected(SelectionEvent e) {
    	//this method is invoked when user wants to select a feature by pressing Enter key
    	
    	if (e.widget == featureList) { //to view properties
    		// Running the selection logic first refreshes beingSelected. Only on win32/x86 does
    		// Enter also open the properties. Elsewhere it acts as a plain selection.
    		widgetSelected(e);
			if ("win32".equals(Platform.getOS()) && "x86".equals( Platform.getOSArch() )) //$NON-NLS-1$ //$NON-NLS-2$
			{
				view.availableFeatures.removeAllElements();
		        view.availableFeatures.add(beingSelected);
		        setVisible(false);
		        view.showScreen(11, true);
			}
	    }
    }
    
    /**
     * Decide whether the selected plugin is the essential component of the WCT or ERCP runtime
     * 
     * @param version the version of the selected plugin.
     * @return true if the selected plugin is an essential component of PVC or ERCP runtime,
     * which should not be deleted.
     */
    public boolean isEssentialFeature(org.eclipse.update.core.VersionedIdentifier version) {
    	
    	// Only the identifier is compared, so the version never matters. Some rules match a prefix
    	// and others need the exact identifier. The caller must pass a non-null version. The first
    	// rule uses its own literal, not JVM_CORE_FEATURE_NAME, so changing that field does not
    	// change this check.
    	if( version.getIdentifier().startsWith("com.ibm.pvc.wece.device.") ){ //$NON-NLS-1$
    		return true; //do not delete core libraries
    	} 	
    	if( version.getIdentifier().equals("com.ibm.pvc.core.ercp.feature") ){  //$NON-NLS-1$
    		return true; //do not delete ercp support components
    	}
    	if( version.getIdentifier().startsWith("com.ibm.pvc.ercp.ui.") ){ //$NON-NLS-1$
    		return true; //do not delete ercp ui
    	}
		if( version.getIdentifier().equals("org.eclipse.ercp.update.feature") ){//ERCP Update //$NON-NLS-1$
			return true;
		}
    	
    	if ( version.getIdentifier().equals("com.ibm.rcp.logredirector.feature") ){//LogRedirector //$NON-NLS-1$
    		return true;
    	}
    	if ( version.getIdentifier().equals("com.ibm.pvc.wct.deviceagent.feature")){//Agent //$NON-NLS-1$
    		return true;
    	}
    	return false;    
    }
}
