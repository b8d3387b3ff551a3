/*
 * Builds the copy and migration panel: a tree of scanned tape devices plus an image-file
 * directory, a second tree holding the chosen Source and Target, copy-mode radio buttons, and Go
 * and Abort buttons. User actions send requests through SendRequestToEngine or start a
 * SequenceHandler thread, and the UI disables itself while they run. updateContent receives the
 * responses as DataBeans and picks a branch by _CONFIG_NAME, SID, _ACTION or _ID. Each branch
 * edits the model nodes and refreshes the trees, and a FINISHED response turns the controls back
 * on. Widgets and model roots sit in static fields so that the static runAction and addImageFiles
 * can use them, so the constructor must run before either is called.
 */
package com.ibm.ts.citi.copy;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.sequence.SequenceHandler;
import com.ibm.ts.citi.visual.util.ImgUtil;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

/**
 * The copy migration composite panel contains the copy migration panel view for the
 * citi perspective of Itdt.
 * 
 */
public class CopyAndMigrationPanel extends Composite {

	/**
	 * Settings bean from the constructor; only index 0 of CopyAndMigrationView.IMAGE_DIR is read
	 * from it, to find the starting image directory.
	 */
	private DataBean settingsContentBean;
	/**
	 * Read-only text that InventoryTreeSelectionListener receives in customizeTreeViewer, for
	 * showing attributes of the node selected in the source tree.
	 */
	private static Text objAttributes;
	public static Button scanButton;
	public static Button selectButton;
	public static Button unselectButton;
	public static Button goButton;
	public static Button abortButton;
	/**
	 * Holds the three mode radios and the Go and Abort buttons, so enabling or disabling this
	 * group covers all of them at once.
	 */
	public static Group copyModes;
	public static Button mode1;
	public static Button mode2;
	public static Button mode3;
	/**
	 * Read-only progress log; a scan clears it, _ID 3 responses append to it, and a FINISHED
	 * response with CLEAR_TEXT empties it.
	 */
	public static Text status;
	
	/**
	 * Roots of the destination tree; the Go button passes the first leaf under each of them to
	 * SendRequestToEngine.startPhysicalTest.
	 */
	public static InventoryModel sourceObject;
	public static InventoryModel targetObject;
	/**
	 * Node for the image folder. Each scan response re-attaches it under imHost, and runAction
	 * replaces it when the user changes directory.
	 */
	public static InventoryModelDirectory imageDirectory;
	public static TreeViewer treeViewerSource;
	public static TreeViewer treeViewerDest;
	/**
	 * Input list of the source tree, holding only imHost; isDeviceAlreadyInModel reads element 0
	 * of it.
	 */
	public List<InventoryModel> inputModel;
	public static InventoryModel imHost;
	private Group fileSelectionGroup;
	/**
	 * Top-level and library-attached devices created by the latest addDevicesFromScan;
	 * updateContent clears it before each scan response and walks it to send TUR and INVENTORY
	 * requests.
	 */
	private  List <InventoryModel> scanDevices;
	/**
	 * Ids passed from the context-menu actions to runAction; only ACTION_DELETE_FILE is tested
	 * there, and the other branches are chosen by the type of the selected node.
	 */
	public final static int ACTION_LOAD = 0;
	public final static int ACTION_UNLOAD = 1;
	public final static int ACTION_CHANGE_DIRECTORY = 2;
	public final static int ACTION_DELETE_FILE = 3;
	
	/**
	 * Builds the widgets first, then creates the image directory node from the saved path. If that
	 * path is not a readable directory, imageDirectory keeps whatever value the static field
	 * already held.
	 */
	public CopyAndMigrationPanel(Composite parent, int style, DataBean content) {
		super(parent, style);
		this.settingsContentBean = content;
		scanDevices = new ArrayList <InventoryModel>();
		createControlsForPanel();

		String input = settingsContentBean.getStringValue(CopyAndMigrationView.IMAGE_DIR, 0);
		File copyDirectory = new File(input);
		if (copyDirectory.canRead() && copyDirectory.isDirectory()) {
			String dirName = copyDirectory.getName();
			imageDirectory = new InventoryModelDirectory(dirName, copyDirectory);
			imageDirectory.setAttribute("Path", imageDirectory.f.getAbsolutePath());
		}
	}

	/**
	 * Dispatcher for engine responses. The scan response, INVENTORY, TUR, LOAD and UNLOAD branches
	 * return early. The navigator SID block and the _ID 3 block fall through to later checks. A
	 * FINISHED response is handled twice: first the partial re-enable, then the final block that
	 * rereads image files and sets the Go button.
	 */
	public void updateContent(DataBean update) {

		// Scan response: rebuilds the host tree from scratch so devices from an earlier scan do
		// not remain. Devices are added, the image directory is re-attached as the last child and
		// its files are reread. Then a TUR goes to each drive and an INVENTORY to each library.
		if(update.containsKey("_CONFIG_NAME") && update.getStringValue("_CONFIG_NAME", 0).equalsIgnoreCase("seq_METRO-SCAN-RESPONSE")) {
			imHost.deleteAllChildren();
			scanDevices.clear();
			addDevicesFromScan(update,imHost);
			imageDirectory.deleteAllChildren();
			imHost.addElement(imageDirectory);
			addImageFiles(imageDirectory);
			for (InventoryModel  im : scanDevices){
				if(im instanceof InventoryModelDrive){
					DataBean contBean = new DataBean();
					// A drive inside a library passes the library serial as CHANGER_NAME, so the
					// TUR is sent through that changer.
					if(im.getParent() instanceof InventoryModelLibrary){
						contBean.addValue("CHANGER_NAME", ((InventoryModelLibrary)im.getParent()).libSerialNumber);
					}
					SendRequestToEngine.actionCommand( contBean,((InventoryModelDrive)im).driveSerialNumber,  "TUR");
				}
				if(im instanceof InventoryModelLibrary){ 
					SendRequestToEngine.actionCommand(new DataBean(),((InventoryModelLibrary)im).libSerialNumber,  "INVENTORY");
				}
			}
            // Sent after all per-device requests; the FINISHED echo arriving in updateContent is
            // what re-enables the scan button and trees, which stay disabled below until then.
            SendRequestToEngine.actionCommand(new DataBean(),"", "FINISHED");
            
			treeViewerSource.refresh();
			scanButton.setEnabled(false);
			treeViewerSource.getTree().setEnabled(false);
			treeViewerDest.getTree().setEnabled(false);
			status.setText("");
			return;
		}

		// Navigator notification: refreshes and re-enables scanning, both trees and the mode
		// group, then continues into the checks below.
		if (update != null && update.getValue("SID", 0) != null && update.getStringValue("SID", 0).equalsIgnoreCase("com.ibm.ts.citi.plugin.citiview.views.CitiView.ITDT-CITI-NAVIGATOR")) {
			treeViewerSource.refresh();
			scanButton.setEnabled(true);
			treeViewerSource.getTree().setEnabled(true);
			treeViewerDest.getTree().setEnabled(true);
			copyModes.setEnabled(true);
		}

		// Partial re-enable for FINISHED; the status text is cleared only when the request carried
		// CLEAR_TEXT true, as runAction's load and unload requests do. Execution continues into
		// the final FINISHED/203 block.
		if(update.containsKey("_ACTION") && update.getStringValue("_ACTION", 0).equalsIgnoreCase("FINISHED")){
			treeViewerSource.refresh();
			scanButton.setEnabled(true);
			treeViewerSource.getTree().setEnabled(true);
			if(update.containsKey("CLEAR_TEXT") && update.getBooleanValue("CLEAR_TEXT", 0))
				status.setText("");
		}
		
		// Inventory result: when DIAG RESULT is 0, the IO_ADDRESS and VOL_TAG value lists replace
		// the ones stored on the matching library. LibraryCartridgeDialog and runAction later read
		// these two lists by the same index, so they are kept as parallel lists. The source tree
		// is re-enabled whatever the result.
		if(update.containsKey("_ACTION") && update.getStringValue("_ACTION", 0).equalsIgnoreCase("INVENTORY")) {
			String serial = update.getStringValue("SERIAL_NO", 0);
			Integer result = update.getIntegerValue("DIAG RESULT", 0);
			if(result == 0){
				InventoryModel im = findObjectInModel(imHost, serial);
				if(im != null && im instanceof InventoryModelLibrary){
					InventoryModelLibrary iml = (InventoryModelLibrary) im;
					if(iml.inventoryBean == null)
						iml.inventoryBean = new DataBean();
					String keys[]={"IO_ADDRESS","VOL_TAG"};
					for(int i=0; i < keys.length; i++){
						iml.inventoryBean.setAllValues(keys[i], update.getAllValues(keys[i]));
					}
				}
			}
			treeViewerSource.getTree().setEnabled(true);	
			return;
		}

		// TUR result: the response is matched to a node by SERIAL_NO.
		if(update.containsKey("_ACTION") && update.getStringValue("_ACTION", 0).equalsIgnoreCase("TUR")) {
			String serial = update.getStringValue("SERIAL_NO", 0);
			Integer result = update.getIntegerValue("DIAG RESULT", 0);
			InventoryModel im = findObjectInModel(imHost, serial);
			if(result == 0){
				// The cartridge node is added only to a drive without children, so a repeated TUR
				// does not create a second cartridge. With a VOL_TAG the node gets the trimmed tag
				// and the SOURCE_ADDRESS; without one it gets the placeholder "N/A" with address
				// 0.
				if(im != null && im instanceof InventoryModelDrive && im.children.isEmpty()) {
					if(update.containsKey("VOL_TAG")){
						update.getStringValue("VOL_TAG", 0);
						InventoryModelCartridge imc = new InventoryModelCartridge(update.getStringValue("VOL_TAG", 0).trim(), update.getIntegerValue("SOURCE_ADDRESS", 0));
						imc.setAttribute("Source Address",String.valueOf(imc.sourceAddress));
						imc.setAttribute("Volume Tag",imc.serialNumber);
						im.addElement(imc);						
					}else{
						im.addElement(new InventoryModelCartridge("N/A", 0));							
					}	
					treeViewerSource.refresh();
				}
			}	// FAIL
			else if(update.containsKey("SENSE_KEYS") && im != null && im instanceof InventoryModelDrive && im.parent instanceof InventoryModelLibrary) {
				im.setAttribute("SENSE_KEYS", update.getStringValue("SENSE_KEYS", 0));
			}
			return;
		}


		// A successful LOAD adds no node here. It sends a TUR to the drive, and the TUR response
		// adds the cartridge node with its volume tag and address.
		if(update.containsKey("_ACTION") && update.getStringValue("_ACTION", 0).equalsIgnoreCase("LOAD")) {
			String serial = update.getStringValue("SERIAL_NO", 0);
			Integer result = update.getIntegerValue("DIAG RESULT", 0);
			if(result == 0) {
				InventoryModel im = findObjectInModel(imHost, serial);
				if(im != null && im instanceof InventoryModelDrive && im.children.isEmpty()) {
					SendRequestToEngine.actionCommand(new DataBean(),((InventoryModelDrive)im).driveSerialNumber,  "TUR");
				}
			}
			treeViewerSource.refresh();
			return;
		}

		// A successful UNLOAD removes the drive's cartridge node; nothing changes on failure or
		// when the drive already shows no cartridge.
		if(update.containsKey("_ACTION") && update.getStringValue("_ACTION", 0).equalsIgnoreCase("UNLOAD")) {
			String serial = update.getStringValue("SERIAL_NO", 0);
			Integer result = update.getIntegerValue("DIAG RESULT", 0);
			if(result == 0) {
				InventoryModel im = findObjectInModel(imHost, serial);
				if(im != null && im instanceof InventoryModelDrive && !im.children.isEmpty()) {
					im.deleteAllChildren();
					treeViewerSource.refresh();				
				}
			}	return;
		}
		
		// Progress message (_ID 3): each TAPEUTIL_INFO line is appended, with a newline only
		// between messages so the log does not start with a blank line. A _SEQ_THREAD_ID is stored
		// in SendRequestToEngine.threadId only when it is a Long.
		if(update.containsKey("_ID") && update.getIntegerValue("_ID", 0).compareTo(new Integer(3)) == 0){
			if (update.containsKey("TAPEUTIL_INFO") && update.getStringValue("TAPEUTIL_INFO", 0) != null){
				if(!status.getText().isEmpty())
					status.append("\n");
				status.append(update.getStringValue("TAPEUTIL_INFO", 0));
			}
			if(update.containsKey("_SEQ_THREAD_ID")){
				Object value = update.getValue("_SEQ_THREAD_ID", 0);
				if(value instanceof Long){
					SendRequestToEngine.threadId = (Long) value;
				}
			}
		}
		// Completion of a request (FINISHED) or _ID 203: the image directory is reread so files
		// created or removed since the last read appear. Controls are re-enabled, Go is enabled
		// only when both Source and Target hold a child, and Abort is turned off.
		if((update.containsKey("_ACTION") && update.getStringValue("_ACTION", 0).equalsIgnoreCase("FINISHED")) || 
				(update.containsKey("_ID") && update.getIntegerValue("_ID", 0).compareTo(new Integer(203)) == 0)) {
			imageDirectory.deleteAllChildren();
			addImageFiles(imageDirectory); 
			treeViewerSource.refresh();
			scanButton.setEnabled(true);
			treeViewerSource.getTree().setEnabled(true);
			treeViewerDest.getTree().setEnabled(true);
			copyModes.setEnabled(true);
			if(!sourceObject.children.isEmpty() && !targetObject.children.isEmpty())
				goButton.setEnabled(true);
			else
				goButton.setEnabled(false);
			abortButton.setEnabled(false);
		}
	}

	/**
	 * Creates the general layout for the panels in the control view.
	 */
	private void createControlsForPanel() {
		// Holds the Source and Target roots and becomes the input of the destination tree.
		final ArrayList<InventoryModel> outputModel = new ArrayList<InventoryModel>();
		GridLayout gridLayout;
		GridData gridData;
		setLayout(new FillLayout(SWT.HORIZONTAL | SWT.VERTICAL));
		ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		fileSelectionGroup = new Group(scrolledComposite, SWT.NONE);
		fileSelectionGroup.setText("Copy and Migration Tasks");
		// Three columns: source tree on the left, select/unselect buttons in the middle,
		// destination tree and copy modes on the right.
		gridLayout = new GridLayout(3, false);																	
		fileSelectionGroup.setLayout(gridLayout);

		// Panel controls for source selection
		scanButton = new Button(fileSelectionGroup, SWT.NONE);
		scanButton.setText("Scan...");
		scanButton.setToolTipText("Scan for devices...");
		gridData = new GridData();
		gridData.horizontalSpan = 2;		
		gridData.widthHint = 100;
		scanButton.setLayoutData(gridData);
		// Scan clears the host, Source and Target nodes and disables the controls. The sequence
		// runs on a new thread so this handler returns at once; the controls stay off until
		// updateContent turns them back on.
		scanButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				scanButton.setEnabled(false);
				treeViewerSource.getTree().setEnabled(false);
				treeViewerDest.getTree().setEnabled(false);
				imHost.deleteAllChildren();
				treeViewerSource.refresh();
				status.setText("Scanning...");
				sourceObject.deleteAllChildren();
				targetObject.deleteAllChildren();
				treeViewerDest.refresh();
				goButton.setEnabled(false);
				copyModes.setEnabled(false);
				Thread thread = new Thread(new SequenceHandler("seq_ITDT-SOCKET-RESCAN", "com.ibm.ts.citi.plugin.citiview.views.CitiView.COPY_VIEW", "SID;com.ibm.ts.citi.plugin.citiview.views.CitiView.COPY_VIEW"));
				thread.start();
			}
		});

		Label sourcesLabel = new Label (fileSelectionGroup, SWT.NONE);
		sourcesLabel.setText("Selected Resources:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		sourcesLabel.setLayoutData(gridData);
		treeViewerSource = new TreeViewer(fileSelectionGroup,  SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		treeViewerSource.setLabelProvider(new InventoryTreeLabelProvider(0));
		gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 1;
		// Spans five rows so the source tree sits beside the buttons, the destination tree and the
		// copy-mode group.
		gridData.verticalSpan = 5;
		gridData.widthHint = 300;
		gridData.minimumWidth = 250;
		treeViewerSource.getTree().setLayoutData(gridData);
		inputModel = new ArrayList<InventoryModel>();

		// Root of the resource tree; scan results and the image directory are attached beneath it.
		imHost = new InventoryModelHost("Resources",false);
		inputModel.add(imHost);
		treeViewerSource.setContentProvider(new InventoryTreeContentProvider());
		treeViewerSource.addDoubleClickListener(new InventoryTreeDoubleClickListener());
		treeViewerSource.setInput(inputModel);
		// treeviewer to define output

		selectButton = new Button(fileSelectionGroup, SWT.NONE);
		selectButton.setText("Select Source");
		selectButton.setImage(ImgUtil.getImageRegistry().get("arrow_right"));
		selectButton.setToolTipText("Select first Source and than Target from Resource Tree. \n Valid Source elements are: a cartridge or a file.\nValid Target elements are: a cartridge, a file or a directory.");
		// Starts disabled; ButtonListener, created with this button, handles the click.
		selectButton.setEnabled(false);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 1;
		gridData.widthHint = 150;
		selectButton.setLayoutData(gridData);
		selectButton.addSelectionListener(new ButtonListener(selectButton));
		treeViewerDest = new TreeViewer(fileSelectionGroup,  SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 3;
		treeViewerDest.getTree().setLayoutData(gridData);		
		
		sourceObject =  new InventoryModelHost("Source",false);
		outputModel.add(sourceObject);
		targetObject = new InventoryModelHost("Target",false);
		outputModel.add(targetObject);
		treeViewerDest.setContentProvider(new InventoryTreeContentProvider());
		treeViewerDest.setLabelProvider(new InventoryTreeLabelProvider(0));
		ColumnViewerToolTipSupport.enableFor(treeViewerDest);
		treeViewerDest.setInput(outputModel);
		
		unselectButton = new Button(fileSelectionGroup, SWT.PUSH);
		unselectButton.setText("Unselect");
		unselectButton.setImage(ImgUtil.getImageRegistry().get("arrow_left"));
		unselectButton.setToolTipText("Unselect the Resources");
		unselectButton.setEnabled(false);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 4;
		gridData.widthHint = 150;
		gridData.verticalAlignment = GridData.BEGINNING;
		unselectButton.setLayoutData(gridData);
		unselectButton.addSelectionListener(new ButtonListener(unselectButton));
		
		copyModes = new Group(fileSelectionGroup, SWT.NONE);
		copyModes.setText("Copy Mode");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		copyModes.setLayoutData(gridData);
		// Three equal columns: the three radios share the first row, and Go and Abort wrap onto
		// the next.
		copyModes.setLayout(new GridLayout(3, true));
		
		mode1 = new Button(copyModes, SWT.RADIO);
		mode1.setText("Tape Physical Copy");
		// Tape Physical Copy is the default; SWT keeps the radios in one group mutually exclusive.
		mode1.setSelection(true);
		mode2 = new Button(copyModes, SWT.RADIO);		
		mode2.setText("LTFS Physical Copy");
		mode3 = new Button(copyModes, SWT.RADIO);		
		mode3.setText("Verify");
		
		goButton = new Button(copyModes, SWT.NONE);
		goButton.setText("Start Copy Service....");
		goButton.setToolTipText("Run Copy Services...");
		goButton.setEnabled(false);
		// Go needs a child under both Source and Target. In the two physical-copy modes the user
		// must confirm before an existing target file or any target cartridge is overwritten, and
		// declining cancels the start. Verify mode skips these prompts.
		goButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!sourceObject.children.isEmpty() && !targetObject.children.isEmpty()){
					if(mode1.getSelection() || mode2.getSelection()){
						// Only the first leaf under Target is checked, the same node that is
						// passed to startPhysicalTest below.
						InventoryModel im = targetObject.getFirstLeaf();
						if(im instanceof InventoryModelFile){
							InventoryModelFile imf = (InventoryModelFile) im;
							if(imf.f.exists()){
								boolean result = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), "File already exist", "File '"+imf.fileName+"' already exist!\n" + "Would you like to overwrite it?");
								if(!result)
									return;
							}
						}
						if(im instanceof InventoryModelCartridge){
							InventoryModelCartridge imc = (InventoryModelCartridge) im;
							boolean result = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), "Cartridge will be overwritten", "All data on the cartridge '"+imc.serialNumber+"' will be overwritten!\n" + "Are you sure to overwrite it?");
							if(!result)
								return;
						}
					}
				}else{
					return;
				}
				status.setText("Run Copy Services...");
				SendRequestToEngine.startPhysicalTest(sourceObject.getFirstLeaf(), targetObject.getFirstLeaf());
				scanButton.setEnabled(false);
				treeViewerSource.getTree().setEnabled(false);
				treeViewerDest.getTree().setEnabled(false);
				goButton.setEnabled(false);
				selectButton.setEnabled(false);
				unselectButton.setEnabled(false);
				abortButton.setEnabled(true);
				// Moves the source-tree selection back to the host root, away from the device or
				// file just used.
				treeViewerSource.setSelection(new StructuredSelection(imHost),true);
			}
		});
		
		abortButton = new Button(copyModes, SWT.NONE);
		abortButton.setText("Abort Copy Service....");
		abortButton.setToolTipText("Abort the current Copy Services...");
		abortButton.setEnabled(false);
		abortButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SendRequestToEngine.abortTest();
			}
		});
		

		// Panel controls for file object info
		Label objLabel = new Label(fileSelectionGroup, SWT.NONE);
		objLabel.setText("Resource Attributes:"); 
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.verticalSpan = 2;
		gridData.verticalAlignment = GridData.END;
		objLabel.setLayoutData(gridData);
		
		Label logLabel = new Label(fileSelectionGroup, SWT.NONE);
		logLabel.setText("Current Status:"); 
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 2;
		gridData.verticalAlignment = GridData.END;
		logLabel.setLayoutData(gridData);
		
		objAttributes = new Text(fileSelectionGroup, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.heightHint = 110;
		objAttributes.setLayoutData(gridData);
		

		// Fills the middle column so the status text lands under the destination tree instead of
		// under the buttons.
		Label dummy = new Label(fileSelectionGroup, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 1;
		dummy.setLayoutData(gridData);

		status = new Text(fileSelectionGroup, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		status.setText("");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.heightHint = 110;
		status.setLayoutData(gridData);
		
		// Must run after objAttributes exists, because the selection listener is created with it.
		customizeTreeViewer();
		scrolledComposite.setContent(fileSelectionGroup);
		// Below 800 by 400 pixels the scrolled composite shows scrollbars instead of shrinking the
		// controls further.
		scrolledComposite.setMinSize(800, 400); 
		setRedraw(true);
	}

	/**
	 * Makes the File View ready to use by adding listeners, popup menus and other such mechanisms
	 */
	private void customizeTreeViewer() {
		treeViewerSource.addSelectionChangedListener(new InventoryTreeSelectionListener(objAttributes));

		// Each action only forwards its id to runAction, which acts on the element selected in the
		// source tree.
		final Action loadAction = new Action("Load Cartridge") {
			public void run() {
				super.run();
				runAction(ACTION_LOAD);				
			}
		};
		final Action unloadAction = new Action("Unload") {
			public void run(){
				super.run();
				runAction(ACTION_UNLOAD);				
			}
		};
		final Action changeDirectoryAction = new Action("Change Directory") {
			public void run(){
				super.run();
				runAction(ACTION_CHANGE_DIRECTORY);				
			}
		};
		final Action deleteFileAction = new Action("Delete File") {
			public void run(){
				super.run();
				runAction(ACTION_DELETE_FILE);				
			}
		};
		
		MenuManager manager = new MenuManager();
		Menu menu = manager.createContextMenu(treeViewerSource.getControl());
		// Builds the menu from the first selected element: an empty drive offers Load, a drive
		// with a cartridge offers Unload, a directory offers Change Directory and a file offers
		// Delete File. An empty selection shows no items.
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				if(treeViewerSource.getSelection().isEmpty())
					return;
				if(treeViewerSource.getSelection() instanceof IStructuredSelection){
					IStructuredSelection selection = (IStructuredSelection) treeViewerSource.getSelection();
					InventoryModel object = (InventoryModel) selection.getFirstElement();
					if (object instanceof InventoryModelDrive){
						InventoryModelDrive imd = (InventoryModelDrive) object;
						if(imd.children.isEmpty()){
							manager.add(loadAction);
						}else{
							manager.add(unloadAction);							
						}
					}
					if(object instanceof InventoryModelDirectory){
							manager.add(changeDirectoryAction);
					}
					if(object instanceof InventoryModelFile){
						manager.add(deleteFileAction);
					}	
				}
			}
		});
		// Empties the menu before each menuAboutToShow call, so items added for an earlier
		// selection do not build up.
		manager.setRemoveAllWhenShown(true);
		treeViewerSource.getControl().setMenu(menu);
		this.pack();
		treeViewerSource.refresh();
	}
	
	
	
	/**
	 * Acts on the first selected node of the source tree. A directory opens a folder dialog, a
	 * drive loads or unloads a cartridge, and a file is deleted only for ACTION_DELETE_FILE.
	 * Engine requests are sent in the order LOAD/UNLOAD, INVENTORY, FINISHED, so the FINISHED echo
	 * comes last and re-enables the UI.
	 */
	public static void runAction(int actionId){
		IStructuredSelection selection = (IStructuredSelection) treeViewerSource.getSelection();
		Object element = selection.getFirstElement();
		if(element instanceof InventoryModelDirectory){
			InventoryModelDirectory imd = (InventoryModelDirectory) element;
			DirectoryDialog dd = new DirectoryDialog(Display.getCurrent().getActiveShell());
			dd.setText("Select Image Directory");
			dd.setFilterPath(imd.f.getAbsolutePath());
			final String dirPath = dd.open();
			// A cancelled dialog returns null, and nothing changes.
			if (dirPath == null || dirPath.length() == 0){
				return;
			}
			// The cast expects the directory node to sit directly under a host node, as the
			// constructor and scan response place it.
			final InventoryModelHost imh = (InventoryModelHost) imd.getParent();
			File copyDirectory = new File(dirPath);
			if (copyDirectory.canRead() && copyDirectory.isDirectory()) {
				// The old node is removed and a new one for the chosen folder is added as the
				// host's last child, then filled from disk.
				imd.deleteAllChildren();
				imh.deleteElement(imd);
				String dirName = copyDirectory.getName();
				imd = new InventoryModelDirectory(dirName, copyDirectory);
				imh.addElement(imd);				
				imageDirectory = imd;
				addImageFiles(imd);
				// Persists the new folder: the settings are read first and written back with only
				// IMAGE_DIR changed, so the write carries the other stored settings too.
				XmlCommand command = new XmlCommand();
				// read Config File
				DataBean configBean = new DataBean();
				DataBean contentBean = new DataBean();
				configBean.addValue("TYPE","CUSTOM-SETTING");
				configBean.addValue("DATABEAN_ID", "xml_READ");
				configBean.addValue("ACTION", "READ");
				contentBean.addValue("DATABEAN_ID","#HOME#_SETTINGS");
				command.execute(configBean,contentBean);
				contentBean.setValue(CopyAndMigrationView.IMAGE_DIR,0,copyDirectory.getAbsolutePath());
				// write Config File
				configBean.setValue("DATABEAN_ID", 0,"xml_WRITE");
				configBean.setValue("ACTION", 0, "WRITE");
				command.execute(configBean, contentBean);					
				treeViewerSource.refresh();				
				treeViewerSource.expandAll();
				treeViewerSource.refresh(imd);
			}			
		}
		if(element instanceof InventoryModelDrive){
			InventoryModelDrive imd = (InventoryModelDrive) element;
			// Plain path: a drive whose parent exists and is not a library, or a drive whose
			// SENSE_KEYS attribute equals this exact value. It sends LOAD or UNLOAD with no
			// address.
			String senseKeys = imd.getAttribute("SENSE_KEYS");
			if( (imd.parent != null && !(imd.parent instanceof InventoryModelLibrary)) ||
					(senseKeys != null && senseKeys.compareTo("02/04/02") == 0)){
                DataBean content = new DataBean();
				if(imd.children.size() != 0){
					boolean result = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), imd.driveSerialNumber + " - Unload Cartridge", "Would you like to unload the cartridge");
					if(result){
						SendRequestToEngine.actionCommand(content, imd.driveSerialNumber,  "UNLOAD");
						status.setText("Unloading cartridge...");
					}
				}else{
					boolean result = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), imd.driveSerialNumber + " - Load Cartridge", "Would you like to load the cartridge");
					if(result){
						SendRequestToEngine.actionCommand(content,imd.driveSerialNumber,  "LOAD");
						status.setText("Loading cartridge...");
					}
				}
				// FINISHED with CLEAR_TEXT is sent even when the user declines, so the controls
				// disabled below are turned back on by its echo.
				DataBean finishedContent = new DataBean();
				finishedContent.addValue("CLEAR_TEXT", true); 
				SendRequestToEngine.actionCommand( finishedContent,imd.driveSerialNumber,  "FINISHED");
				scanButton.setEnabled(false);
				copyModes.setEnabled(false);
				treeViewerSource.getTree().setEnabled(false);
				treeViewerDest.getTree().setEnabled(false);
				treeViewerSource.setSelection(new StructuredSelection(imHost),true);					
			}else if (imd.parent != null && imd.parent instanceof InventoryModelLibrary){
				if(imd.children.size() == 0){
					InventoryModelLibrary iml = (InventoryModelLibrary)imd.parent;
					LibraryCartridgeDialog lcd = new LibraryCartridgeDialog(Display.getCurrent().getActiveShell(), iml.inventoryBean, imd);
					if(lcd.open() == Window.OK){
						int index = lcd.getSelectionIndex();
						String[] keys={"VOL_TAG","IO_ADDRESS"};
						// The picked index must exist in both parallel lists. With five VOL_TAG
						// entries and four IO_ADDRESS entries, index 4 is rejected and no request
						// is sent.
						if( index < iml.inventoryBean.size(keys[0]) && index < iml.inventoryBean.size(keys[1]) ) {
							DataBean cont = new DataBean();
							cont.addValue(keys[0], iml.inventoryBean.getStringValue(keys[0], index));
							cont.addValue(keys[1], iml.inventoryBean.getIntegerValue(keys[1], index));
							cont.addValue("CHANGER_NAME", iml.libSerialNumber);
							SendRequestToEngine.actionCommand(cont, imd.driveSerialNumber,  "LOAD");
							// The INVENTORY request after LOAD refreshes the library's stored
							// lists, because the cartridge has moved from its slot.
							SendRequestToEngine.actionCommand( new DataBean(),iml.libSerialNumber,  "INVENTORY");
							DataBean finishedContent = new DataBean();
							finishedContent.addValue("CLEAR_TEXT", true); 
							SendRequestToEngine.actionCommand( finishedContent,imd.driveSerialNumber,  "FINISHED");
							status.setText("Mounting cartridge...");
							scanButton.setEnabled(false);
							copyModes.setEnabled(false);
							treeViewerSource.getTree().setEnabled(false);
							treeViewerDest.getTree().setEnabled(false);
							treeViewerSource.setSelection(new StructuredSelection(imHost),true);
						}
						lcd.close();
					}
				}else{
					// The unload target is the sourceAddress recorded when the TUR response
					// created the cartridge node; a node created without VOL_TAG holds address 0.
					InventoryModelCartridge imc = (InventoryModelCartridge) imd.children.get(0);
					if(imc != null){
						InventoryModelLibrary iml = (InventoryModelLibrary)imd.getParent();
						DataBean cont = new DataBean();
						cont.addValue("CHANGER_NAME", iml.libSerialNumber);
						cont.addValue("IO_ADDRESS", imc.sourceAddress);
						boolean result = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), imd.driveSerialNumber + " - Unload Cartridge "+imc.serialNumber, "Would you like to unload the cartridge to address: "+imc.sourceAddress);
						if(result){
							SendRequestToEngine.actionCommand(cont, imd.driveSerialNumber,  "UNLOAD");
							SendRequestToEngine.actionCommand(new DataBean(),iml.libSerialNumber,  "INVENTORY");
							SendRequestToEngine.actionCommand(new DataBean(),imd.driveSerialNumber,  "FINISHED");
							status.setText("Unmounting cartridge...");
							scanButton.setEnabled(false);
							copyModes.setEnabled(false);
							treeViewerSource.getTree().setEnabled(false);
							treeViewerDest.getTree().setEnabled(false);
							treeViewerSource.setSelection(new StructuredSelection(imHost),true);
						}
					}
				}
			}
		}
		// After the file is deleted, the whole directory is reread instead of removing one node,
		// so the tree shows what is left on disk.
		if(element instanceof InventoryModelFile && actionId == ACTION_DELETE_FILE){
			InventoryModelFile imf = (InventoryModelFile) element;
			File f = imf.f; 
			if(f.exists()){
				f.delete();
				InventoryModelDirectory imd = (InventoryModelDirectory) imf.getParent(); 
				imd.deleteAllChildren();
				addImageFiles(imd);
				treeViewerSource.refresh();
			}
		}
	}

	/**
	 * Copies descriptive fields of row index into the node's attribute map. H-B-T-L joins the four
	 * address parts: HOST "0", BUS "0", SCSI "3", LUN "1" give "H0-B0-T3-L1", and a missing part
	 * appears as "null".
	 */
	private void addAttributeValues(InventoryModel im, DataBean info,int index){
		im.getAttributes().put("Model Name",info.getStringValue("MODEL_NAME", index));
		im.getAttributes().put("Serial Number",info.getStringValue("SERIAL_NO", index));
		im.getAttributes().put("Driver Name",info.getStringValue("DRIVE_DRIVER_NAME", index));
		String hbtl="H"+String.valueOf(info.getStringValue("HOST", index))+
		"-"+
		"B"+String.valueOf(info.getStringValue("BUS", index))+
		"-"+
		"T"+String.valueOf(info.getStringValue("SCSI", index))+
		"-"+
		"L"+String.valueOf(info.getStringValue("LUN", index));
		im.getAttributes().put("H-B-T-L",hbtl);
		im.getAttributes().put("HOST",info.getStringValue("HOST", index));
		im.getAttributes().put("BUS",info.getStringValue("BUS", index));
		im.getAttributes().put("SCSI",info.getStringValue("SCSI", index));
		im.getAttributes().put("LUN",info.getStringValue("LUN", index));


	}


	 /**
	  * Turns one scan response into nodes. Each row i, up to the longest of the four key lists, is
	  * one device. A row whose CHANGER_NAME matches no SERIAL_NO in the response becomes a
	  * top-level node: a library when DEVICE_TYPE is "8", otherwise a drive. A row whose changer
	  * is another row's serial becomes a drive under that library. Rows past the end of the
	  * CHANGER_NAME list become top-level drives.
	  */
	 public void addDevicesFromScan(DataBean deviceTreeBean, InventoryModel root) {
	        String[] attribute={"SERIAL_NO", "MODEL_NAME", "CHANGER_NAME", "DEVICE_TYPE"};
	        InventoryModel im;
	        
	        Vector<String> changerAssignments = deviceTreeBean.getAllValues("CHANGER_NAME");            
	        Vector<String> deviceSerials = deviceTreeBean.getAllValues("SERIAL_NO");            
	        int keyLength=deviceTreeBean.getMaximumSizeForKeys(attribute);

	        for (int i = 0; i < keyLength; i++) {
	            String serial = deviceTreeBean.getStringValue("SERIAL_NO", i).trim();
	            String model = deviceTreeBean.getStringValue("MODEL_NAME", i).trim();
	            String type = deviceTreeBean.getStringValue("DEVICE_TYPE", i).trim(); 
	            
	            // handle library entry
	            if(changerAssignments != null && i < changerAssignments.size()){
	            	String changer = "";
	            	if(deviceTreeBean.getStringValue("CHANGER_NAME", i) != null){
	            		changer = changerAssignments.get(i);
	            	}
	           		// Example: row 0 has SERIAL_NO L1, type 8 and changer "", and row 1 has D1
	           		// with changer L1. Row 0 becomes top-level library L1, and row 1 finds L1 and
	           		// adds D1 under it. In the reverse order, row 0 creates L1 from L1's own row,
	           		// and row 1 then finds L1 already present and is skipped, so L1 appears once.
	           		if (!deviceSerials.contains(changer)){               	        
	            		// The lookup reads inputModel's first root, which is the same imHost that
	            		// updateContent passes as root.
	            		if (isDeviceAlreadyInModel(inputModel, serial) == null) {
	            			if(type != null && type.equalsIgnoreCase("8")){
	            				im = new InventoryModelLibrary(model, serial, deviceTreeBean);
	            			}else{
	            				im = new InventoryModelDrive(model, serial, deviceTreeBean);	        	        	 
	            			}
	            			// The row is looked up again by serial; this finds row i only when the
	            			// serial is unique and untrimmed.
	            			addAttributeValues(im,deviceTreeBean,deviceTreeBean.indexOf("SERIAL_NO", serial));
	            			root.addElement(im);
	            			scanDevices.add(im);
	            		}
	            	}else{
	            		// Row holding the library's own model and serial, used when the library
	            		// node must be created here.
	            		int index = deviceTreeBean.indexOf("SERIAL_NO", changer);
	            		InventoryModelLibrary iml = (InventoryModelLibrary) isDeviceAlreadyInModel(inputModel, changer);
	            		if (isDeviceAlreadyInModel(inputModel, changer) == null) {
	            			iml = new InventoryModelLibrary(deviceTreeBean.getStringValue("MODEL_NAME", index),deviceTreeBean.getStringValue("SERIAL_NO", index), deviceTreeBean);
	            			addAttributeValues(iml,deviceTreeBean,index);
	            			root.addElement(iml);
	            			scanDevices.add(iml);
	            		}
	            		InventoryModelDrive imd = new InventoryModelDrive(model, serial, deviceTreeBean);
	            		iml.addElement(imd);
	        			addAttributeValues(imd,deviceTreeBean,deviceTreeBean.indexOf("SERIAL_NO", serial));
	        			scanDevices.add(imd);
	            	}
	            }else{
	            	// add Element
	               if (isDeviceAlreadyInModel(inputModel, serial) == null) {
	    	               InventoryModelDrive imd = new InventoryModelDrive(model, serial, deviceTreeBean);
	    	               addAttributeValues(imd,deviceTreeBean,deviceTreeBean.indexOf("SERIAL_NO", serial));
	    	               root.addElement(imd);
	            			scanDevices.add(imd);
	    	         }
	            }
	        }           
	    }

	    /**
	     * Looks only at the direct children of inputModel's first root and matches libraries by
	     * libSerialNumber, ignoring case. A drive serial or a device nested deeper is never found,
	     * and then null is returned.
	     */
	    private Object isDeviceAlreadyInModel(List<InventoryModel> inputModel,  String serialNumber) {     	    
	    	Object[] elements = inputModel.get(0).getElements();
	    	for(Object o : elements){
	    		if (o instanceof InventoryModelLibrary) {
	    			InventoryModelLibrary iml = (InventoryModelLibrary)o;
	    			if (iml.getLibSerialNumber().equalsIgnoreCase(serialNumber)) {
	    				return iml;
	    			}
	    		}
	    	}
	    	return null;
	    }

		/**
		 * Lists the folder and adds a file node for each readable regular file that has a valid
		 * metadata trailer. Partition sizes, LTFS flag and cartridge type are read from that
		 * trailer. Any exception while reading a file skips that file; nodes added before it stay.
		 */
		public static void addImageFiles(InventoryModelDirectory imd) {
		File copyDirectory = imd.f;
		
		// Read File and determine the DataBean
		long byteCount;
		long vciLength;
		long partitionCount;
		long densCode;
		long partSize;
		long partUnit;
		final byte[] buffer = new byte[200];
		File[] files = copyDirectory.listFiles();
		for (File f : files) {
			if (f.isFile() && f.canRead()) {
				try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
					long fileLength = raf.length();
					// Only the last 200 bytes are searched for the byteCount tag; a shorter file
					// is read from its start.
					if(fileLength > buffer.length) {
						raf.seek(fileLength - buffer.length);
					}						
					// Zeroed first, so a shorter file leaves no bytes of the previous file in it.
					Arrays.fill(buffer, (byte) 0);
					raf.read(buffer);
					byteCount = readXMLTagValue("byteCount", buffer);	
					// byteCount is the offset where the trailer starts. For a 10,000-byte file
					// with byteCount 9800, the 200 bytes from offset 9800 are read into buff and
					// parsed below. Files without the tag, or with an offset at or past the end,
					// get no node.
					if(byteCount != -1 && byteCount < fileLength) {
						int bufferSize = (int) (fileLength - byteCount);
						final byte[] buff = new byte[bufferSize];
						raf.seek(byteCount);
						raf.read(buff);
                        InventoryModelFile imf = new InventoryModelFile(f.getName(), f);
                        imd.addElement(imf);
                        imf.getAttributes().put("File Size",String.valueOf(f.length()));
                        imf.getAttributes().put("File Date",new Date(f.lastModified()).toString());
						partitionCount = readXMLTagValue("partitionCount", buff);
						if(partitionCount != -1){							
							imf.getAttributes().put("Partition Count",String.valueOf(partitionCount));
							for(int partIndex=0;partIndex < partitionCount; partIndex++){
								partSize = readXMLTagValue("partitionSize_"+partIndex, buff);	
								if (partSize != -1){
									partUnit = readXMLTagValue("partitionUnitSize", buff);
									// partitionSize is scaled by 10 to the power
									// (partitionUnitSize minus 9) and truncated to an int: size
									// 1500 with unit 9 gives 1500 GB, and with unit 6 gives 1.5,
									// stored as 1.
									int pSize = (int) (partSize * Math.pow(10,(partUnit-9)));
									imf.getAttributes().put("Partition "+partIndex+" Size(GB)",String.valueOf(pSize));
								}
							}
						}
						vciLength = readXMLTagValue("vcilength", buff);	
						if(vciLength != -1){
							// The vcilength bytes just before the trailer are read; with byteCount
							// 9800 and vcilength 64, that is bytes 9736 to 9799, searched for the
							// text LTFS.
							byte[] vciBuff = new byte[(int) vciLength];
							raf.seek(byteCount - vciLength);
							raf.read(vciBuff);						
							String sVci = new String(vciBuff, 0, (int) vciLength);
							if(sVci.contains("LTFS")){
								imf.getAttributes().put("LTFS Cartridge","TRUE");
							}else{
								imf.getAttributes().put("LTFS Cartridge","FALSE");
							}								
						}
						densCode = readXMLTagValue("densityCode", buff);	
						if(densCode != -1){
							// Known density codes get a cartridge-type name; any other code is
							// stored as its decimal number.
							switch((int) densCode){
							case 0x18: imf.getAttributes().put("Cartridge Type","LTO-1");
							break;
							case 0x28: imf.getAttributes().put("Cartridge Type","LTO-2");
							break;
							case 0x38: imf.getAttributes().put("Cartridge Type","LTO-3");
							break;
							case 0x3C: imf.getAttributes().put("Cartridge Type","LTO-3 WORM");
							break;
							case 0x48: imf.getAttributes().put("Cartridge Type","LTO-4");
							break;
							case 0x4C: imf.getAttributes().put("Cartridge Type","LTO-4 WORM");
							break;
							case 0x58: imf.getAttributes().put("Cartridge Type","LTO-5");
							break;
							case 0x5C: imf.getAttributes().put("Cartridge Type","LTO-5 WORM");
							break;
							case 0x68: imf.getAttributes().put("Cartridge Type","LTO-6");
							break;
							case 0x6C: imf.getAttributes().put("Cartridge Type","LTO-6 WORM");
							break;			
							case 0x91: imf.getAttributes().put("Cartridge Type","3592(JA)");
							break;
							case 0xA1: imf.getAttributes().put("Cartridge Type","3592 WORM(JW)");
							break;	
							case 0xB1: imf.getAttributes().put("Cartridge Type","3592 ECONOMY(JJ)");
							break;	
							case 0xC1: imf.getAttributes().put("Cartridge Type","3592 WORM ECONOMY(JR)");
							break;								
							default: imf.getAttributes().put("Cartridge Type",String.valueOf(densCode));							
									break;
							}
						}
					}
				} catch (Exception e) {
					continue;
				}
			}
		}
	}

	/**
	 * Returns the number between the first <tag> and the first </tag> in the buffer, decoded with
	 * the platform charset. It returns -1 when either tag is missing, when the end tag does not
	 * come after the start tag's content, or when the decoded text is no longer than the tag name.
	 * Content is parsed as a decimal long with no trimming: <densityCode>88</densityCode> gives
	 * 88, which is 0x58, while spaces or letters throw NumberFormatException to the caller.
	 */
	public static long readXMLTagValue(String tag,byte[] buffer){
		long retValue=-1;
		String subString=null;
		int start, end;
		String startTag="<"+tag+">";
		String endTag="</"+tag+">";
		String searchString=new String(buffer);
		if (searchString == null || searchString.length() <= tag.length()) {
			return retValue;
		}
		start = searchString.indexOf(startTag);
		end = searchString.indexOf(endTag);
		if (start != -1 && end != -1 && end > (start += startTag.length())) {
			subString = searchString.substring(start, end);
			retValue=Long.parseLong(subString);
		}
    	return retValue;
    }
	
	/**
	 * Depth-first search for the first node whose identifier equals objectName, ignoring case. The
	 * root is checked first, then each child before its own subtree. Returns null when nothing
	 * matches. updateContent uses it to match a response's SERIAL_NO to a device node under
	 * imHost.
	 */
	public InventoryModel findObjectInModel(InventoryModel rootNode,String objectName){
    	if(rootNode.getIdentifier().equalsIgnoreCase(objectName)){
    		return rootNode;
    	}
    	
    	for(Object o : rootNode.getElements()){
    		if(o instanceof InventoryModel){
    			InventoryModel im = (InventoryModel)o;
    			if(im.getIdentifier().equalsIgnoreCase(objectName))
    				return im;
    			InventoryModel found = findObjectInModel(im, objectName);
    			if(found != null)
    				return found;
    		}
    	}
    	return null;
    }
	

}
