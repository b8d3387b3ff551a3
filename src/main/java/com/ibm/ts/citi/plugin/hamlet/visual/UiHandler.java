/*
 * Builds the SWT tab views for an opened dump file, plus a separate report and analysis folder. A
 * single shared instance holds the parent composite and the view. createUi or updateUiText creates
 * the tab folder. updateUiBlob then fills it with an event list tab and a report tab, and adds
 * more tabs depending on which events the blob reader finds and on the license read through
 * XmlCommand. setModelAndLinkLevelAndLoadId parses header text into the ll, model, loadId and
 * vpdSerialNumber fields, which the tape map, tape directory and file name steps then read.
 * Callers must set a parent (and a view for the blob and text paths) through getInstance, and
 * create the folder, before updating it.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.HamletPlugin;
import com.ibm.ts.citi.plugin.hamlet.View.HamletView;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;
import com.ibm.ts.citi.util.PluginInformation;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class UiHandler {

	/**
	 * Names of the first two tabs in updateUiBlob; the event list and report panels are bound to
	 * items 0 and 1 by position, so this order matters.
	 */
	private final String[] BLOB_MAINTABS = new String[] { "Event List", "Report" };

	TapeMapPanel tapeMapPanel;
	SpeedMapPanel speedMapPanel;
	TapeUsagePanel tapeUsagePanel;
	ScsiTracePanel scsiTracePanel;
	EventListPanel eventListPanel;
	ReportPanel reportPanel;
	ERPMapPanel erpPanel;
	TapeDirectoryPanel tapeDirectoryPanel;
	SystemTestPanel systemTestPanel;
	LogAnalysisPanel lap;
	MRHeadResitancePanel mrHead;

	/**
	 * Stays null until createReportConfigPanel first runs; it is rebuilt there whenever it has
	 * been disposed.
	 */
	AnalysisQueryConfigPanel configPanel = null;
	/**
	 * Reader for the file being shown, set from BlobCommand.getInstance in updateUiBlob and
	 * updateUiText; setModelAndLinkLevelAndLoadId needs it to be non-null.
	 */
	private BlobCommand blobio;

	public CTabFolder tabfolder;

	private CTabItem configTabItem;

	/**
	 * These four header values are filled by setModelAndLinkLevelAndLoadId and stay empty strings
	 * when a label is not found.
	 */
	String ll = "";
	String model = "";
	String loadId = "";
	String vpdSerialNumber = "";

	public CTabFolder reportTabFolder;

	/**
	 * Created lazily by the first getInstance call and shared by every caller afterwards.
	 */
	private static UiHandler singleton;
	private HamletView view;
	private Composite parentField;

	/**
	 * Private, so the only way to get an instance is through getInstance.
	 */
	private UiHandler() {

	}

	/**
	 * Needs parentField, so one of the getInstance overloads that take a parent must run first; a
	 * second call replaces the tabfolder reference with a new folder.
	 */
	public void createUi() {
		 tabfolder = new CTabFolder(parentField, SWT.NONE);
	}

	/**
	 * Takes the Display from item 0, so the folder must already hold at least one tab. Any
	 * SWTException leaves the tab without an icon. The file is scaled to 16x16, and the image is
	 * disposed with the tab.
	 */
	void loadTabitemImage(CTabItem item, String filename) {
		String pluginRoot = PluginInformation.getAbsolutePath(HamletPlugin
				.getDefault().getBundle());
		String imagePath = pluginRoot + filename;
		try {
			Image image = new Image(tabfolder.getItem(0).getDisplay(),
					new ImageData(imagePath).scaledTo(16, 16));
			item.setImage(image);
			item.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					image.dispose();
				}
			});
		} catch (SWTException e) {
		}
	}

	/**
	 * Same as the single-folder version, but takes the Display from item 0 of the given folder, so
	 * that folder must already hold a tab.
	 */
	void loadTabitemImage(CTabFolder folder, CTabItem item, String filename) {
		String pluginRoot = PluginInformation.getAbsolutePath(HamletPlugin
				.getDefault().getBundle());
		String imagePath = pluginRoot + filename;
		try {
			Image image = new Image(folder.getItem(0).getDisplay(),
					new ImageData(imagePath).scaledTo(16, 16));
			item.setImage(image);
			item.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					image.dispose();
				}
			});
		} catch (SWTException e) {
		}
	}

	public static UiHandler getInstance() {

		if (singleton == null) {
			singleton = new UiHandler();
		}
		return singleton;
	}

	/**
	 * Overwrites view and parent on the shared instance, so the most recent caller's values apply
	 * to every later call.
	 */
	public static UiHandler getInstance(HamletView view, Composite parent) {
		getInstance();
		singleton.view = view;
		singleton.parentField = parent;
		return singleton;
	}
	
	/**
	 * Updates only the parent; view keeps whatever an earlier call set.
	 */
	public static UiHandler getInstance( Composite parent) {
		getInstance();	
		singleton.parentField = parent;
		return singleton;
	}

	/**
	 * Fills tabfolder for a blob file. The event list and report tabs always come first; SCSI
	 * trace, map, MR head, tape directory and system test tabs are appended only when their events
	 * are found and the license allows them. Needs view to be set and tabfolder to exist.
	 */
	public void updateUiBlob(DataBean contentbean) {

		String filename;

		// Tabs are appended, so getItem(0) and getItem(1) below refer to these new tabs only when
		// the folder starts empty.
		createTabfolder(BLOB_MAINTABS, tabfolder);

		 eventListPanel = new EventListPanel(tabfolder, SWT.NONE);
		 tabfolder.getItem(0).setControl(eventListPanel);
		 loadTabitemImage(tabfolder.getItem(0), "icons/lto.png");

		 reportPanel = new ReportPanel(tabfolder, SWT.NONE);
		 tabfolder.getItem(1).setControl(reportPanel);
		 loadTabitemImage(tabfolder.getItem(1), "icons/report.png");

		tabfolder.setSelection(0);

		filename = contentbean.getStringValue("_FILENAME", 0);
		String fullQualifiedFilename = filename;

		blobio = null;
		if (filename != null) {

			blobio = BlobCommand.getInstance(filename);

			// Strips the directory part for either separator. For example, "C:\dumps/a.blob"
			// becomes "dumps/a.blob" after the backslash step and "a.blob" after the slash step.
			if (filename.lastIndexOf("\\") >= 0) {
				filename = filename.substring(filename.lastIndexOf("\\") + 1);
			}
			if (filename.lastIndexOf("/") >= 0) {
				filename = filename.substring(filename.lastIndexOf("/") + 1);
			}
			view.setFileName(filename);
		}
		// without a blob reader there is nothing to show
		if (blobio == null) {
			// Returning here leaves the two main tabs created but without data.
			return;
		}

		// Must run after blobio is set; the serial check just below and the tape map and directory
		// tabs read the fields it fills.
		setModelAndLinkLevelAndLoadId();
		// Appends the serial only if the name does not already contain it. For example, "a.blob"
		// with serial "1234" becomes "a.blob (1234)".
		if (vpdSerialNumber.length() > 0) {
			if (filename.indexOf(vpdSerialNumber) == -1) {
				filename = filename + " (" + vpdSerialNumber + ")";
				view.setFileName(filename);
			}
		}

		 eventListPanel.showInitialData(blobio, contentbean);

		 reportPanel.showInitialData(blobio, contentbean);

		/*
		 * Scsi trace view, if the readEvent method finds a SCSI event
		 */
		DataBean content = new DataBean();
		DataBean config = new DataBean();
		config.clear();
		String scsiData;

		// Event query convention used throughout: _EVENT_NUMBER -1 with an _EVENT_NAME and the
		// readEvent action, and the result is read from _EVENT_ORDER. A null result is treated as
		// the event being absent.
		content.addValue("_EVENT_NUMBER", String.valueOf(-1));
		content.addValue("_EVENT_NAME", "SCSI Message");
		config.addValue("_ACTION", "readEvent");

		blobio.execute(config, content);

		scsiData = content.getStringValue("_EVENT_ORDER", 0);

		// If no plain "SCSI Message" event is found, the alternative names are tried in this
		// order, stopping at the first one found.
		if (scsiData == null) {
			String[] EventNameArray = { "SCSI Sense Data", "SCSI CDB Nexus LUN1",
					"SCSI CDB Nexus LUN2", "SCSI CDB Nexus Length: 1Ch",
					"SCSI CDB Nexus Length: 20h", "SCSI CDB Nexus",
					"SCSI Command" };
			for (int loop = 0; loop < EventNameArray.length; loop++) {
				// setValues replaces the previous name instead of adding a second value, so each
				// pass queries exactly one event name.
				content
						.setValues("_EVENT_NUMBER", String.valueOf(-1));
				content.setValues("_EVENT_NAME", EventNameArray[loop]);
				config.setValues("_ACTION", "readEvent");

				blobio.execute(config, content);
				scsiData = content.getStringValue("_EVENT_ORDER", 0);
				if (scsiData != null) {
					break;
				}
			}

		}

		// The new item is last in the folder, which is why getItemCount() - 1 addresses it.
		if (scsiData != null) {
			new CTabItem(tabfolder, SWT.NONE).setText("SCSI Trace");
			 scsiTracePanel = new ScsiTracePanel(tabfolder, SWT.NONE);
			 tabfolder.getItem(tabfolder.getItemCount() - 1).setControl(
			 scsiTracePanel);
			 loadTabitemImage(tabfolder.getItem(tabfolder.getItemCount() -
			 1), "icons/scsi.png");
			 scsiTracePanel.showInitialData(blobio, contentbean);
		}

		/*
		 * check if the license is dft4lto, oem open or developer and the
		 * tape map raw data event is found
		 */

		content.clear();
		config.clear();
		// Reads the license string through XmlCommand with the blob_READ bean id; the checks below
		// compare it case-insensitively.
		config.setValue("ACTION", 0, "READ");
		content.setValue("DATABEAN_ID", 0, "blob_READ");

		XmlCommand xmlCommand = new XmlCommand();
		xmlCommand.execute(config, content);
		String lic = content.getStringValue("_LICENSE", 0);

		if (lic.equalsIgnoreCase("DFT4LTO CV")
				|| lic.equalsIgnoreCase("OEM OPEN")
				|| lic.equalsIgnoreCase("DEVELOPER_LIC")) {
			config.clear();
			content.clear();
			String tapeMapData;

			content.addValue("_EVENT_NUMBER", String.valueOf(-1));
			content.addValue("_EVENT_NAME", "Tape Map Raw Data");
			config.addValue("_ACTION", "readEvent");

			blobio.execute(config, content);
			tapeMapData = content.getStringValue("_EVENT_ORDER", 0);
			if (tapeMapData != null) {

				/*
				 * Creates the tabs for the map views, depending on the
				 * blocks found in the tape map raw data
				 */

				/*
				 * initialize the TapeMapFormatter and check the structure
				 * version before adding the TabItems
				 */
				content.addValue("Link Level", ll);
				content.addValue("Model", model);

				// Support is checked with Link Level and Model only; the formatter is then
				// initialized with Load ID added as well, and all map panels share this one
				// formatter.
				if (TapeMapFormatter.isSupported(content)) {
					content.addValue("Link Level", ll);
					content.addValue("Model", model);
					content.addValue("Load ID", loadId);

					TapeMapFormatter tmf = new TapeMapFormatter();
					if (tmf.initialize(content)) {

						// Substrings of the raw data choose the tabs. "0x0100" adds Tape Map,
						// "0x0200" adds both Speed Map and ERP Map, and "0x0000" adds Tape
						// Filling, each appended in that code order.
						if (tapeMapData.indexOf("0x0100") != -1) {
							new CTabItem(tabfolder, SWT.NONE)
									.setText("Tape Map");
							tapeMapPanel = new TapeMapPanel(tabfolder,
									SWT.NONE, tmf);
							tabfolder.getItem(tabfolder.getItemCount() - 1)
									.setControl(tapeMapPanel);
							loadTabitemImage(tabfolder.getItem(tabfolder
									.getItemCount() - 1), "icons/tape.png");
							tapeMapPanel.showInitialData(blobio, content);
						}

						if (tapeMapData.indexOf("0x0200") != -1) {
							new CTabItem(tabfolder, SWT.NONE)
									.setText("Speed Map");
							speedMapPanel = new SpeedMapPanel(tabfolder,
									SWT.NONE, tmf);
							tabfolder.getItem(tabfolder.getItemCount() - 1)
									.setControl(speedMapPanel);
							loadTabitemImage(tabfolder.getItem(tabfolder
									.getItemCount() - 1), "icons/speed.png");
							speedMapPanel.showInitialData(blobio, content);
						}

						if (tapeMapData.indexOf("0x0000") != -1) {
							new CTabItem(tabfolder, SWT.NONE).setText("Tape Filling");
							tapeUsagePanel = new TapeUsagePanel(tabfolder, SWT.NONE, tmf);
							tabfolder.getItem(tabfolder.getItemCount() - 1).setControl(tapeUsagePanel);
							loadTabitemImage(tabfolder.getItem(tabfolder.getItemCount() - 1), "icons/inform.gif");
							tapeUsagePanel.showInitialData(blobio, content);
						}

						if (tapeMapData.indexOf("0x0200") != -1) {
							new CTabItem(tabfolder, SWT.NONE).setText("ERP Map");
							erpPanel = new ERPMapPanel(tabfolder, SWT.NONE, tmf);
							tabfolder.getItem(tabfolder.getItemCount() - 1).setControl(erpPanel);
							loadTabitemImage(tabfolder.getItem(tabfolder.getItemCount() - 1), "icons/erp.png");
							erpPanel.showInitialData(blobio, content);
						}

					}
				}

			}

			// Only the DFT4LTO CV license gets the MR head resistance tab.
			if (lic.equalsIgnoreCase("DFT4LTO CV")) {
				content.clear();
				config.clear();
				content.addValue("_EVENT_NUMBER", String.valueOf(-1));
				content.addValue("_EVENT_NAME", "VPD REPLICA MR Resistance Cal. Block");
				config.addValue("_ACTION", "readEvent");

				blobio.execute(config, content);
				String systemTest = content.getStringValue("_EVENT_ORDER", 0);

				if (systemTest != null) {
					new CTabItem(tabfolder, SWT.NONE).setText("MR Head Resistance");
					mrHead = new MRHeadResitancePanel(tabfolder, SWT.NONE);
					tabfolder.getItem(tabfolder.getItemCount() - 1).setControl(mrHead);
					loadTabitemImage(tabfolder.getItem(tabfolder.getItemCount() - 1), "icons/resistor.png");
					mrHead.showInitialData(blobio, content);
				}
			}
			
			// The DFT4LTO CV and DEVELOPER_LIC licenses reach this block; OEM OPEN does not.
			if (!lic.equalsIgnoreCase("OEM OPEN")) {
				/*
				 * searching in the event list for the CM Tape Directory, if is not found, we will not add the tab
				 */
				content.clear();
				config.clear();
				String tapeDirectory;
				content.addValue("_EVENT_NUMBER", String.valueOf(-1));
				content.addValue("_EVENT_NAME", "CM Tape Directory");
				config.addValue("_ACTION", "readEvent");
		
				blobio.execute(config, content);
				tapeDirectory = content.getStringValue("_EVENT_ORDER", 0);
				if (tapeDirectory != null) {
					content.addValue("Link Level", ll);
					content.addValue("Model", model);
			
					new CTabItem(tabfolder, SWT.NONE).setText("Tape Directory");
					// No formatter is passed here; the panel gets Link Level and Model through
					// content instead.
					tapeDirectoryPanel = new TapeDirectoryPanel(tabfolder, SWT.NONE, null);
					tabfolder.getItem(tabfolder.getItemCount() - 1).setControl(tapeDirectoryPanel);
					loadTabitemImage(tabfolder.getItem(tabfolder.getItemCount() - 1), "icons/tapedir.png");
					tapeDirectoryPanel.showInitialData(blobio, content);
				}
		
				/*
				 * Create the Tab item System Test only if a System Test
				 * Event is found if the event is not found, the Tab item will
				 * not displayed
				 */
				content.clear();
				config.clear();
				content.addValue("_EVENT_NUMBER", String.valueOf(-1));
				content.addValue("_EVENT_NAME", "SYSTEM TEST");
				config.addValue("_ACTION", "readEvent");
		
				blobio.execute(config, content);

				String systemTest = content.getStringValue("_EVENT_ORDER", 0);
		
				if (systemTest != null) {
					new CTabItem(tabfolder, SWT.NONE).setText("System Test");
					systemTestPanel = new SystemTestPanel(tabfolder, SWT.NONE);
					tabfolder.getItem(tabfolder.getItemCount() - 1).setControl(systemTestPanel);
					loadTabitemImage(tabfolder.getItem(tabfolder.getItemCount() - 1), "icons/paintgraph-16.png");
					systemTestPanel.showInitialData(blobio, content);
				}
			}
			}

		// Runs for every license. A parse summary that contains FAILED or WARNING switches the
		// part icon to the corrupted-file image.
		config.clear();
		content.clear();
		content.addValue("_EVENT_NUMBER", String.valueOf(-1));
		content.addValue("_EVENT_NAME", "ITDT Parsing Summary");
		config.addValue("_ACTION", "readEvent");

		blobio.execute(config, content);
		String result = content.getStringValue("_EVENT_ORDER", 0);

		if ((result != null) && ((result.indexOf("FAILED") != -1) || (result.indexOf("WARNING") != -1))) {
			try {
				URL image = new URL("platform:/plugin/com.ibm.ts.citi.hamlet/icons/file_corrupted.gif");
				view.currentPart.setIconURI(image.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		
		// Releases the BlobCommand entry keyed by the full path, the same key used by getInstance
		// above; all panels received blobio before this point.
		BlobCommand.removeInstance(fullQualifiedFilename);
		
	}

	/**
	 * Shows a plain text file in a single tab titled with the file's last-modified time.
	 * File.lastModified returns 0 for a missing file, so the tab then shows the epoch date.
	 */
	public void updateUiText(DataBean contentbean) {

		String filename = contentbean.getStringValue("_FILENAME", 0);

		String accessDate = "";
		File file = filename != null ? new File(filename) : null;
		if (file != null) {
			accessDate = new Date(file.lastModified()).toString();
		}
		String[] tabName = { accessDate };

		// Fallback when createUi was not called: the folder gets its own composite under
		// parentField.
		if (tabfolder == null) {
			Composite comp = new Composite(parentField, SWT.NONE);
			tabfolder = new CTabFolder(comp, SWT.NONE);
		}
		createTabfolder(tabName, tabfolder);

		TextViewerPanel tvp = new TextViewerPanel(tabfolder, SWT.NONE);
		tabfolder.getItem(0).setControl(tvp);
		loadTabitemImage(tabfolder.getItem(0), "icons/report.png");
		tabfolder.setSelection(0);

		if (filename != null) {
			blobio = BlobCommand.getInstance(filename);
			if (filename.lastIndexOf("\\") >= 0) {
				filename = filename.substring(filename.lastIndexOf("\\") + 1);
			}
			if (filename.lastIndexOf("/") >= 0) {
				filename = filename.substring(filename.lastIndexOf("/") + 1);
			}
			view.setFileName(filename);
		}

		tvp.showInitialData(contentbean);
	}

	/**
	 * Builds the report folder with one Control tab holding a LogAnalysisPanel. Its configuration
	 * is the custom settings merged first, then the blob_READ data.
	 */
	public void createReportAndAnalysisView(Composite parent) {

		DataBean configBean = new DataBean();
		DataBean contentBean = new DataBean();
		DataBean analysisConfig = new DataBean();

		XmlCommand command = new XmlCommand();

		// read custom settings and merge them into the analysis configuration
		configBean.addValue("TYPE", "CUSTOM-SETTING");
		configBean.addValue("DATABEAN_ID", "xml_READ");
		configBean.addValue("ACTION", "READ");

		contentBean.addValue("DATABEAN_ID", "#HOME#_SETTINGS");

		command.execute(configBean, contentBean);

		analysisConfig.merge(contentBean);
		// Both beans are cleared so the second read sees only its own keys.
		contentBean.clear();
		configBean.clear();

		configBean.setValue("ACTION", 0, "READ");
		contentBean.setValue("DATABEAN_ID", 0, "blob_READ");

		command.execute(configBean, contentBean);

		analysisConfig.merge(contentBean);

		reportTabFolder = new CTabFolder(parent, SWT.NONE);
		reportTabFolder.setLayout(new FillLayout());

		String tabName[] = new String[] { "Control" };
		new CTabItem(reportTabFolder, SWT.NONE).setText(tabName[0]);
		reportTabFolder.setSelection(0);

		lap = new LogAnalysisPanel(reportTabFolder, SWT.NONE, analysisConfig);
		reportTabFolder.getItem(0).setControl(lap);
		reportTabFolder.getItem(0).setImage(
				ImgUtil.getImageRegistry().get("tool"));
	}

	/**
	 * Opens or reselects the closable Configuration tab; reportTabFolder must already exist from
	 * createReportAndAnalysisView.
	 */
	public void createReportConfigPanel(DataBean contentbean) {
		if (configPanel == null || configPanel.isDisposed()) {
			configPanel = new AnalysisQueryConfigPanel(reportTabFolder,
					SWT.NONE, contentbean);
			reportTabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {
				public void close(CTabFolderEvent event) {
					// Closing the tab asks to save and resets the panel. The panel itself is kept,
					// so the next call puts it into a new tab.
					if (event.item.equals(configTabItem)) {
						configPanel.askForSave();
						configPanel.setInitialState();
					}
				}
			});
		}
		if (configTabItem == null || configTabItem.isDisposed()) {
			configTabItem = new CTabItem(reportTabFolder, SWT.CLOSE);
			configTabItem.setImage(ImgUtil.getImageRegistry().get("editor"));
			configTabItem.setText("Configuration");
			configTabItem.setControl(configPanel);
			reportTabFolder.setSelection(reportTabFolder.getItemCount() - 1);
			reportTabFolder.setFocus();
		} else {
			// The tab is still open, so it is only selected and focused.
			CTabItem[] items = reportTabFolder.getItems();
			for (int i = 0; i < items.length; i++) {
				if (items[i].equals(configTabItem)) {
					reportTabFolder.setSelection(i);
					reportTabFolder.setFocus();
				}
			}
		}
	}

	/**
	 * Null beans are ignored; lap must have been created by createReportAndAnalysisView.
	 */
	public void updateReportView(DataBean config, DataBean content) {
		if (content == null || config == null) {
			return;
		}
		lap.updateFields(config, content);
	}

	/**
	 * Only appends one tab per name; existing tabs are kept.
	 */
	private void createTabfolder(String[] tabnames, CTabFolder folder) {
		for (int i = 0; i < tabnames.length; i++) {
			new CTabItem(folder, SWT.NONE).setText(tabnames[i]);
		}
	}

	/*
	 * Reads model, link level and serial number from the dump header (or the
	 * Metro blob header) and the load id from the VPD
	 */
	void setModelAndLinkLevelAndLoadId() {
		int indexLineEnd;
		int indexColon;
		int index;
		DataBean dumpHeaderBean = new DataBean();
		DataBean config = new DataBean();

		String dumpHeader;

		// nothing of the previous file's header stays
		ll = model = loadId = vpdSerialNumber = "";
		// All lookups below use one rule: a label's value runs from the first ':' after the label
		// up to the next newline, trimmed. For example, "Model: ABC\n" gives "ABC". Each label
		// found must therefore be followed by a colon and a newline.
		dumpHeaderBean.addValue("_EVENT_NUMBER", String.valueOf(-1));
		dumpHeaderBean.addValue("_EVENT_NAME", "DUMP Header");
		config.addValue("_ACTION", "readEvent");

		blobio.execute(config, dumpHeaderBean);

		dumpHeader = dumpHeaderBean.getStringValue("_EVENT_ORDER", 0);
		if (dumpHeader != null) {

			index = dumpHeader.indexOf("LINK Level");
			if (index >= 0) {
				indexLineEnd = dumpHeader.indexOf('\n', index);
				indexColon = dumpHeader.indexOf(':', index);
				ll = dumpHeader.substring(indexColon + 1, indexLineEnd).trim();
			}

			index = dumpHeader.indexOf("Model");
			if (index >= 0) {
				indexLineEnd = dumpHeader.indexOf('\n', index);
				indexColon = dumpHeader.indexOf(':', index);
				model = dumpHeader.substring(indexColon + 1, indexLineEnd)
						.trim();
			}

			index = dumpHeader.indexOf("Serial No");
			if (index >= 0) {
				indexLineEnd = dumpHeader.indexOf('\n', index);
				indexColon = dumpHeader.indexOf(':', index);
				vpdSerialNumber = dumpHeader.substring(indexColon + 1,
						indexLineEnd).trim();
				// A serial starting with "Y" loses its first two characters, so "YX1234" becomes
				// "1234".
				if (vpdSerialNumber.startsWith("Y")) {
					vpdSerialNumber = vpdSerialNumber.substring(2);
				}
			}

		} else {

			// Fallback header. Only model and serial are read from it; ll stays empty.
			dumpHeaderBean.clear();
			dumpHeaderBean.addValue("_EVENT_NUMBER", String.valueOf(-1));
			dumpHeaderBean.addValue("_EVENT_NAME", "Metro Blob Header");
			config.addValue("_ACTION", "readEvent");

			blobio.execute(config, dumpHeaderBean);

			dumpHeader = dumpHeaderBean.getStringValue("_EVENT_ORDER", 0);
			if (dumpHeader != null) {
				index = dumpHeader.indexOf("MODEL_NAME");
				if (index >= 0) {
					indexLineEnd = dumpHeader.indexOf('\n', index);
					indexColon = dumpHeader.indexOf(':', index);
					model = dumpHeader.substring(indexColon + 1, indexLineEnd).trim();
				}

				index = dumpHeader.indexOf("SERIAL_NO");
				if (index >= 0) {
					indexLineEnd = dumpHeader.indexOf('\n', index);
					indexColon = dumpHeader.indexOf(':', index);
					vpdSerialNumber = dumpHeader.substring(indexColon + 1, indexLineEnd).trim();
				}
			}
		}

		dumpHeaderBean.clear();
		dumpHeaderBean.addValue("_EVENT_NUMBER", String.valueOf(-1));
		dumpHeaderBean.addValue("_EVENT_NAME", "VPD");

		// Reuses config, which still holds the readEvent action added above.
		blobio.execute(config, dumpHeaderBean);
		String vpd = dumpHeaderBean.getStringValue("_EVENT_ORDER", 0);
		if (vpd != null) {
			index = vpd.indexOf("Load ID");
			if (index >= 0) {
				indexLineEnd = vpd.indexOf('\n', index);
				indexColon = vpd.indexOf(':', index);
				loadId = vpd.substring(indexColon + 1, indexLineEnd).trim();
			}
		}
	}

}
