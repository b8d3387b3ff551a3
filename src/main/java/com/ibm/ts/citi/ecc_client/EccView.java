/*
 * Shows an SWT panel with a toolbar, a three-column device tree, a status label and a hidden
 * progress bar, built from the selected rows of a DataBean of devices. During construction the
 * selected rows and their changers are filtered out of the bean; changers become top-level nodes
 * and their members become children. A background identification thread starts if any device node
 * was added. A context menu, rebuilt on every right-click, offers preview, download, download-to
 * or license for package nodes. These all go through runAction, which checks license acceptance
 * first and then starts a download thread. One EccCommand instance is shared by the label
 * providers, the double-click listener, runAction and the threads.
 */
package com.ibm.ts.citi.ecc_client;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.visual.HTMLViewerPanel;
import com.ibm.ts.citi.plugin.hamlet.visual.ImgUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/*
 * Prompts for the download path if "download to" is selected;
 * if the directory dialog is cancelled, the default download path is used.
 */

public class EccView extends Composite
{
	/**
	 * Device rows addressed by key and row index, such as SERIAL_NO, CHANGER_NAME, MICROCODE, LOAD
	 * ID and SELECTED.
	 */
	private DataBean content;
	private ToolBar mainToolBar;
	public TreeViewer treeViewer;
	public Shell shell;
	/**
	 * Every device node added by buildDeviceTree, both top-level nodes and changer members; if it
	 * is non-empty, the identification thread is started.
	 */
	public Vector<DeviceTreeModel> elements;
	public Composite parent;
	public Label status;
	public ProgressBar progress;
	/**
	 * Only the top-level nodes, used as the tree's input; children are reached through their
	 * parent nodes.
	 */
	public List<DeviceTreeModel> inputModel;
	
	/**
	 * Holds the eccWorks flag and the default downloadPath that runAction checks before every
	 * action.
	 */
	private EccCommand eccCmd;
	/**
	 * Assigned only after initialize returns; runAction reads the tree selection and the status
	 * label through it, so it must not be reached during construction.
	 */
	private EccView view; //self reference
	
	/**
	 * Ids passed from the context-menu actions to runAction.
	 */
	public final int ACTION_PREVIEW = 0;
	public final int ACTION_DOWNLOAD = 1;
	public final int ACTION_DOWNLOAD_TO = 2;
	public final int ACTION_LICENSE = 3;
	
	
	/**
	 * The license number is appended to this to form the page address; the custom setting
	 * ECC_LICENSE_URL replaces it (e.g. the licence pages of a local catalog).
	 */
	private String baseUrl = System.getProperty("ECC_LICENSE_URL", "http://www14.software.ibm.com/cgi-bin/weblap/lap.pl?l=en-US&popup=y&li_formnum=");
	
	private EccIdentifyThread identThread;
	private Thread analysis;

	public EccView(Composite parent, int style, DataBean content)
	{
		super(parent, style);
		this.content = content;
		// Created before initialize because buildDeviceTree clears it.
		elements = new Vector<DeviceTreeModel>();
		
		this.parent = parent;
		initialize(parent);
		view = this;
	}
	
	private void initialize(Composite parent)
	{
		// Two grid columns: the toolbar, tree and status label span both, so the progress bar sits
		// alone in the first cell of the last row.
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);
		
		eccCmd = new EccCommand();
		
		//setup mainToolBar
		mainToolBar = new ToolBar(this, SWT.HORIZONTAL);
		GridData gridDataToolBar = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		mainToolBar.setLayoutData(gridDataToolBar);
		
		//setup treeViewer
		treeViewer = new TreeViewer(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		treeViewer.getTree().setLinesVisible(true);
		treeViewer.getTree().setHeaderVisible(true);
		
		TreeViewerColumn col1 = new TreeViewerColumn(treeViewer, SWT.LEFT);
		col1.getColumn().setText("Model");
		col1.getColumn().setWidth(350);
		// Each column's provider gets its column index and the shared eccCmd.
		col1.setLabelProvider(new DeviceTreeColLabelProvider(0, eccCmd));
		
		TreeViewerColumn col2 = new TreeViewerColumn(treeViewer, SWT.LEFT);
		col2.getColumn().setText("Serial");
		col2.getColumn().setWidth(150);
		col2.setLabelProvider(new DeviceTreeColLabelProvider(1, eccCmd));
		
		TreeViewerColumn col3 = new TreeViewerColumn(treeViewer, SWT.LEFT);
		col3.getColumn().setText("Firmware");
		col3.getColumn().setWidth(50);
		col3.setLabelProvider(new DeviceTreeColLabelProvider(2, eccCmd));

		
		GridData gridDataTreeViewer = new GridData();
		gridDataTreeViewer.verticalAlignment = SWT.FILL;
		gridDataTreeViewer.grabExcessVerticalSpace = true;
		gridDataTreeViewer.grabExcessHorizontalSpace = true;
		gridDataTreeViewer.horizontalAlignment = SWT.FILL;
		gridDataTreeViewer.horizontalSpan = 2;
		treeViewer.getTree().setLayoutData(gridDataTreeViewer);
		
		status = new Label(this, SWT.HORIZONTAL);
		GridData gridDataStatusLabel = new GridData(SWT.BEGINNING, SWT.BOTTOM, true, false, 1, 1);
		gridDataStatusLabel.grabExcessHorizontalSpace = true;
		gridDataStatusLabel.horizontalAlignment = SWT.FILL;
		gridDataStatusLabel.horizontalSpan = 2;
		status.setLayoutData(gridDataStatusLabel);
		// Kept until the end of initialize, where it is cleared only if no identification starts;
		// buildDeviceTree may already have replaced it with the no-selection message, which then
		// stays.
		status.setText("Initializing ....");
		
		progress = new ProgressBar(this, SWT.INDETERMINATE);
		GridData gridDataProgressBar = new GridData(100, 15);
		progress.setLayoutData(gridDataProgressBar);
		progress.setVisible(false);
		
		pack();
		// Must exist before buildDeviceTree, which clears and fills it.
		inputModel = new ArrayList<DeviceTreeModel>();

		buildDeviceTree();
		customizeTreeViewer();	
		
		
		if (this.elements != null && this.elements.size() > 0)
		{
			// Runs off the UI thread with eccCmd and this view, so the tree is already set up when
			// it begins.
			identThread = new EccIdentifyThread(eccCmd, this, true);
			analysis = new Thread(identThread);
			analysis.start();
		}
		else if (status.getText().startsWith("Initializing"))
			status.setText("");
		
		pack();
		treeViewer.refresh();	
	}
	
	/* Build the device tree model from the selected devices */
	private void buildDeviceTree()
	{
		// Both lists are cleared so the model is always rebuilt from the rows in content.
		this.elements.clear();
		this.inputModel.clear();
		
		// check select tree ....
		String[] keys = {"SERIAL_NO", "MODEL_NAME", "CHANGER_NAME"};
		// The row count is the largest size among the three key columns, so a column with fewer
		// entries yields null for the missing rows.
		int keyLength = content.getMaximumSizeForKeys(keys);
		
		DataBean deviceTreeBean = new DataBean();
		// Aliases content rather than copying it, so the SELECTED flags set on changers below are
		// written into content too.
		deviceTreeBean = this.content; //default

		boolean selected;
		String changer;
		boolean anythingSelected = false;
		
		// Stops at the first selected row; if none is found, no nodes are built.
		for (int i=0; i<keyLength; i++)
		{
			selected = this.content.getBooleanValue("SELECTED",i);
			if (selected)
			{
				anythingSelected = true;
				break;
			}
		}
		
		if (!anythingSelected) {
			status.setText("No devices have been selected.");
			return;
		}	
		

		// Mark the changers of all selected devices as selected
		if (anythingSelected)
		{
			// Adds changers to the selection: if row 3 is selected with CHANGER_NAME "C1", any row
			// whose SERIAL_NO equals "c1" ignoring case gets SELECTED set to true.
			for (int i=0; i<keyLength; i++)
			{
				selected = deviceTreeBean.getBooleanValue("SELECTED",i);
				changer = deviceTreeBean.getStringValue("CHANGER_NAME",i);
				
				if (selected && changer!=null && !changer.equalsIgnoreCase("")) 
					for (int j=0; j<keyLength; j++)
						if (changer.equalsIgnoreCase(deviceTreeBean.getStringValue("SERIAL_NO",j))) 
							deviceTreeBean.setValue("SELECTED",j,true);
			}
			
			// keep only the rows where selected is true
			DataBean newBean = new DataBean();
			// Compacts the selected rows into consecutive indices, copying every key; for example,
			// selected rows 0, 2 and 5 become rows 0, 1 and 2 of newBean.
			Enumeration e;
			String key;
			int j=0;
			for (int i=0; i<keyLength; i++)
			{
				selected = deviceTreeBean.getBooleanValue("SELECTED",i);
				if (selected)
				{
					e = deviceTreeBean.getAllKeys();
					while (e.hasMoreElements())
					{
						key = (String) e.nextElement();
						newBean.setValue(key,j,deviceTreeBean.getValue(key,i));
					}
					j++;
				}
			}
			deviceTreeBean = newBean;
		}
		
		/* create changers */
		Vector<String> v = deviceTreeBean.getAllValues("CHANGER_NAME");
		// Recomputed for the compacted bean, because its row count is smaller than content's.
		keyLength = deviceTreeBean.getMaximumSizeForKeys(keys);
		
		if (v!=null)
		{
			for(int i =0; i <keyLength; i++)
			{
				String serial = deviceTreeBean.getStringValue("SERIAL_NO", i);
				String model = deviceTreeBean.getStringValue("MODEL_NAME", i);
				
				// First pass: a row whose serial is named as some row's CHANGER_NAME becomes a
				// top-level changer node, once per serial.
				if (serial!=null && v.contains(serial) && isDeviceAlreadyInModel(inputModel, serial)==null)
				{
					
					DeviceTreeElementDevice dte = new
					DeviceTreeElementDevice( serial, model, 
							deviceTreeBean.getStringValue("MICROCODE", i), deviceTreeBean.getStringValue("LOAD ID", i));
					dte.isChanger = true;
					inputModel.add(dte);
					elements.add(dte);
				}
			}
		}
		
		/* create disk and tape */
		for(int i =0; i <keyLength; i++)
		{
			String serial = deviceTreeBean.getStringValue("SERIAL_NO", i);
			String model = deviceTreeBean.getStringValue("MODEL_NAME", i);
			String changerNumber = deviceTreeBean.getStringValue("CHANGER_NAME", i);

			if (serial!=null)
			{
				// Second pass: a row with no changer becomes a top-level node. A changer already
				// added in the first pass lands in the else branch with a null or empty changer
				// name, matches no existing serial, and is not added twice.
				if (isDeviceAlreadyInModel(inputModel, serial)==null && 
						(changerNumber==null || changerNumber.equalsIgnoreCase("")))
				{
					DeviceTreeElementDevice dte = new
					DeviceTreeElementDevice( serial, model, 
							deviceTreeBean.getStringValue("MICROCODE", i), deviceTreeBean.getStringValue("LOAD ID", i));
					dte.isChanger = isDeviceChanger(serial);
					inputModel.add(dte);
					elements.add(dte);
				}
				else
				{
					/* find changer and add component to it ... */
					Object o = isDeviceAlreadyInModel(inputModel, changerNumber);
					// A member whose changer has no top-level node gets no node and is not shown.
					if (o!=null)
					{
						DeviceTreeElementDevice dteparent = (DeviceTreeElementDevice) o;
						DeviceTreeElementDevice dte = new DeviceTreeElementDevice( serial, model, 
								deviceTreeBean.getStringValue("MICROCODE", i), deviceTreeBean.getStringValue("LOAD ID", i));
						dteparent.addElement(dte);
						dte.setParent(dteparent);
						// Added to elements but not to inputModel, so the tree shows it only as a
						// child of its changer.
						elements.add(dte);
					}
				}
			}	
		}
	}
	
	/* setup device tree GUI - content, context menu, expand to level 2 */
	
	private void customizeTreeViewer()
	{
		ColumnViewerToolTipSupport.enableFor(treeViewer);
		
		treeViewer.setContentProvider(new DeviceTreeContentProvider());
		
		treeViewer.addDoubleClickListener(
				new DeviceTreeDoubleClickListener(this.parent, eccCmd, this));
		
		// The content provider resolves the children of the nodes in this list.
		treeViewer.setInput(inputModel);
		// Shows the top-level devices with their direct children expanded.
		treeViewer.expandToLevel(2);
		
		// Each action only forwards its id; runAction reads the current selection itself.
		Action previewAction = new Action("Preview")
		{
			public void run()
			{
				super.run();
				runAction(ACTION_PREVIEW);
			}
		};
		
		Action downloadAction = new Action("Download")
		{
			public void run()
			{
				super.run();
				runAction(ACTION_DOWNLOAD);
			}
		};
		
		Action downloadToAction = new Action("Download to ...")
		{
			public void run()
			{
				super.run();
				runAction(ACTION_DOWNLOAD_TO);
			}
		};
		
		Action showLicense = new Action("License")
		{
			public void run()
			{
				super.run();
				runAction(ACTION_LICENSE);
			}
		};
		
		Separator separator = new Separator(); 
		
		MenuManager manager = new MenuManager();
		Menu menu = manager.createContextMenu(treeViewer.getControl());
		
		// Because of setRemoveAllWhenShown(true), the manager is emptied before each showing. Only
		// package nodes get entries, so other nodes show an empty menu.
		manager.addMenuListener(new IMenuListener()
		{
			/* offer preview for metadata packages, download otherwise, and license if the component has one */
			public void menuAboutToShow(IMenuManager manager)
			{
				if (treeViewer.getSelection().isEmpty())
					return;
			
				if (treeViewer.getSelection() instanceof IStructuredSelection)
				{
					IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
					// With more than one item selected, only the first item decides the menu.
					DeviceTreeModel object = (DeviceTreeModel) selection.getFirstElement();
					if (object instanceof DeviceTreeECCPackage)
					{
						DeviceTreeECCPackage dtep = (DeviceTreeECCPackage) object;
						Object parentObject = dtep.getParent();
						DeviceTreeComponent dtc = null;
						if (parentObject instanceof DeviceTreeComponent)
							 dtc = (DeviceTreeComponent) parentObject;
						// Metadata packages offer preview, and other packages offer both download
						// actions. License is added only when the parent is a component with a
						// license number.
						if (dtep.isMetaData())
						{
							manager.add(previewAction);
							if (dtc!= null && dtc.licenseNumber!=null)
							{
								manager.add(separator);
								manager.add(showLicense);
							}
						}
						else
						{
							manager.add(downloadAction);
							manager.add(downloadToAction);
							if (dtc!= null && dtc.licenseNumber!=null)
							{
								manager.add(separator);
								manager.add(showLicense);
							}
								
						}
					}
				}
			}
		});
		
		manager.setRemoveAllWhenShown(true);
		treeViewer.getControl().setMenu(menu);

		pack();
		treeViewer.refresh();	
	}
	
	
	/* 
	 * Make sure the device is not already in the external model
	 */
	
	private Object isDeviceAlreadyInModel(List<DeviceTreeModel> inputModel, String serialNumber)
	{
		int j;
		
		// Searches only the top-level nodes and compares serials ignoring case; it returns the
		// matching node or null.
		for (j =0; j<inputModel.size(); j++)
		{
			Object o = inputModel.get(j);
			
			if (o instanceof DeviceTreeElementDevice)
			{
				DeviceTreeElementDevice dte = (DeviceTreeElementDevice) o;
				if (dte.getSerialNumber().equalsIgnoreCase(serialNumber))
						return dte;		
			}
		}
		return null;
	}
	
	private boolean isDeviceChanger(String serialNumber)
	{
		// Reads the full content bean, not the filtered one, so a device counts as a changer if
		// any row names it, selected or not.
		Vector<String> changerList = content.getAllValues("CHANGER_NAME");
		if (changerList != null && changerList.contains(serialNumber))
				return true;
		
		String serial, loadId;
		

		/* a device without a load id is treated as a changer */
		String[] keys = {"SERIAL_NO", "MODEL_NAME", "CHANGER_NAME"};
		int keyLength = content.getMaximumSizeForKeys(keys);
		
		// Serials are compared exactly, including case. The first row with the serial decides: a
		// null LOAD ID gives true, and any other value gives false.
		for (int i = 0; i<keyLength; i++)
		{
			serial = this.content.getStringValue("SERIAL_NO", i);
			if (serial == null)
				continue;
			if (serialNumber.compareTo(serial) == 0)
			{	
				loadId = content.getStringValue("LOAD ID", i);
				if (loadId == null)
					return true;
				else
					break;
			}
		}
		
		return false;
	}
	
	// handle action requests - preview, download, license
		
	public void runAction(int actionId)
	{
		// Reads the first selected element only; nothing happens unless it is a package node.
		IStructuredSelection selection = (IStructuredSelection) view.treeViewer.getSelection();
		Object element = selection.getFirstElement();
	
		if (element instanceof DeviceTreeECCPackage)
		{
			DeviceTreeECCPackage dtep = (DeviceTreeECCPackage) element;

			/* check if the component which owns the PTF package has been accepted */
			DeviceTreeComponent dtComp = (DeviceTreeComponent) dtep.parent;

			String license;

			// A null parent fails this check, so the license handling is skipped and the action
			// proceeds.
			if (dtComp instanceof DeviceTreeComponent)
			{
				//fetch component accept ....
				license = dtComp.licenseNumber;
				 
				// The license action opens the page in a new closable tab of the parent, which
				// must be a CTabFolder, and skips the acceptance check. When eccWorks is false, a
				// license request falls through to the acceptance dialog instead.
				if (eccCmd.eccWorks && actionId == ACTION_LICENSE)
				{
					CTabItem cti = new CTabItem((CTabFolder) this.parent, SWT.CLOSE);
					cti.setImage(ImgUtil.getImageRegistry().get("report"));
					cti.setText(license);

					String url = baseUrl + license;
					HTMLViewerPanel hvp = new HTMLViewerPanel(parent, SWT.NONE, url);

					cti.setControl(hvp);
					((CTabFolder)this.parent).setSelection(cti); 		
					return;
				}


				// Acceptance is stored on the component, so once accepted, later actions on any of
				// its packages skip the dialog.
				if (!dtComp.getLicenseAccepted())
				{
					MessageDialog dialog;

					String msg = "The fixes for which you are required to view and accept terms and conditions are listed here. \n"+
					"To view the license(s) in a language of your choice, click the View License button below.\n"+
					"By clicking I agree you agree that you have had the opportunity to review the terms and conditions and "+
					"that such terms and conditions govern this transaction.\n"+
					"If you disagree, click I decline.";

					// The last argument is the default button index, 2, which is "View License".
					dialog =
						new MessageDialog(view.shell,
								"License Acceptance:"+license,
								null,
								msg,
								MessageDialog.QUESTION,
								new String[]{"I agree", "I decline", "View License"},
								2);

					int answer = dialog.open();

					// The answer is the index of the pressed button, or -1 when the dialog is
					// closed without one. Declining or closing stops the action. Choosing view
					// opens the license tab and also stops, so the user must choose the action
					// again.
					switch (answer)
					{
					case -1:
						dtComp.setLicenseAccepted(false);
						return;
					case 0:		
						dtComp.setLicenseAccepted(true);
						break;
					case 1:
						dtComp.setLicenseAccepted(false);
						return;
					case 2: //license
					{
						if (license != null && license.length() != 0)
						{
							CTabItem cti = new CTabItem((CTabFolder) this.parent, SWT.CLOSE);
							cti.setImage(ImgUtil.getImageRegistry().get("report"));
							cti.setText(license);

							String url = baseUrl + license;
							HTMLViewerPanel hvp = new HTMLViewerPanel(parent, SWT.NONE, url);

							cti.setControl(hvp);
							((CTabFolder)this.parent).setSelection(cti); 		
							return;
						}

						MessageDialog dialog2;
						String msg2 = 
							"The fixes for which you are required do not have a license reference.\n"+
							"and can not be displayed.\n"+
							"Please validate the license for those fixes on IBM FixCentral.\n";
						
						dialog2 =
							new MessageDialog(view.shell,
									"License Acceptance:"+license,
									null,
									msg2,
									MessageDialog.QUESTION,
									new String[]{"I agree", "I decline"},
									2);

						// With no license number to show, agreeing here accepts the license and
						// continues to the requested action.
						if (dialog2.open() == 0)
						{
							dtComp.setLicenseAccepted(true);
							break;
						}
						return;
					}
					default:
						break;
					}
				}
			}
		
			// Preview uses the default download path and passes true to the download thread; the
			// download below passes false.
			if (eccCmd.eccWorks && actionId == ACTION_PREVIEW)
			{
				if (dtep.isMetaData()) {
					dtep.uoc.setDownloadPathname(eccCmd.downloadPath);
					dtep.uPackage.setDownloadPathname(eccCmd.downloadPath);
					view.status.setText("Fetching information for: "+dtep.uPackage.getDownloadFilename()+" ....");
					EccDownloadPackageThread downloadThread = new EccDownloadPackageThread(eccCmd, this, dtep.uPackage, dtep.uoc, true);
					Thread download = new Thread(downloadThread);
					download.start();
				}
			}
			
			// Downloads apply only to non-metadata packages.
			if (eccCmd.eccWorks && !dtep.isMetaData() && 
					(actionId == ACTION_DOWNLOAD || actionId == ACTION_DOWNLOAD_TO))
			{
				if(actionId == ACTION_DOWNLOAD_TO) {
					
					// prompt user for destination directory
					DirectoryDialog dialog = new DirectoryDialog(this.getShell());
					dialog.setText("Save " + dtep.uPackage.getDownloadFilename().getName() + " to ...");

					// The dialog opens at the default download directory when one is set.
					if(eccCmd.downloadPath != null) dialog.setFilterPath(eccCmd.downloadPath.getAbsolutePath());
					try {
						String selFile = dialog.open();
						if(selFile != null) {                            
							File f = new File(selFile);
							f.getPath();
							// Both uoc and uPackage get the same directory, as in every branch.
							dtep.uoc.setDownloadPathname(f);
							dtep.uPackage.setDownloadPathname(f);
						}
						else {
							dtep.uoc.setDownloadPathname(eccCmd.downloadPath);
							dtep.uPackage.setDownloadPathname(eccCmd.downloadPath);
						}
					}
					catch (SWTException ex) {
						// If the dialog fails, the pathnames keep their earlier values and the
						// download still starts.
						System.err.println("File open dialog failed");
					}    		
				}

				else {
					dtep.uoc.setDownloadPathname(eccCmd.downloadPath);
					dtep.uPackage.setDownloadPathname(eccCmd.downloadPath);
				}
				
				// The status label is set before the thread starts, so it shows the target while
				// the download runs.
				view.status.setText("Downloading "+dtep.uPackage.getDownloadFilename()+
						" to "+dtep.uPackage.getDownloadPathname()+" ....");
				EccDownloadPackageThread downloadThread = new EccDownloadPackageThread(eccCmd, this, dtep.uPackage, dtep.uoc, false);
				Thread download = new Thread(downloadThread);
				download.start();
			}	
		}
	}
}
