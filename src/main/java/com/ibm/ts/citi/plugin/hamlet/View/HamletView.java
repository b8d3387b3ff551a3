/*
 * Shows one file at a time in this part, under an Open tool item whose file dialog starts in the
 * HAMLET_INPUT_DIRECTORY home setting. createComposite must run first, because it creates content,
 * where UiHandler builds its tabs. openFile clears content and rebuilds the UI. It then asks
 * BlobCommand for the file's event list: with one, the blob_READ settings are merged in and the
 * file is shown as a dump; without one, the cached reader is dropped and the file is shown as
 * text.
 */
package com.ibm.ts.citi.plugin.hamlet.View;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.plugin.hamlet.visual.ImgUtil;
import com.ibm.ts.citi.plugin.hamlet.visual.UiHandler;
import com.ibm.ts.citi.xml.XmlCommand;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The dump viewer part: an Open tool item above the tabs UiHandler builds for the file opened.
 */
public class HamletView {

	/**
	 * May be null; createComposite and openFile check it before using it.
	 */
	@Inject
	public MPart currentPart;

	Composite content;
	ToolItem openItem;
	/**
	 * The part's icon as createComposite found it; openFile puts it back before showing each new
	 * file.
	 */
	private String iconURI;

	@PostConstruct
	public void createComposite(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
		openItem = new ToolItem(toolBar, SWT.PUSH);
		openItem.setImage(ImgUtil.getImageRegistry().get("open"));
		openItem.setText("Open");
		openItem.setToolTipText("Open a dump or a text file");
		openItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// content is assigned further down, but this listener only runs after
				// createComposite has returned, so content is set by then.
				FileDialog fd = new FileDialog(content.getShell(), SWT.OPEN);
				fd.setText("Open Dump or Text File");
				fd.setFilterPath(readSetting("HAMLET_INPUT_DIRECTORY"));
				String fileName = fd.open();
				if (fileName != null) {
					openFile(fileName);
				}
			}
		});
		content = new Composite(parent, SWT.NONE);
		content.setLayout(new FillLayout());
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Taken after injection, so it is the part's starting icon.
		iconURI = currentPart != null ? currentPart.getIconURI() : null;
		UiHandler.getInstance(this, content).createUi();
	}

	/** Replaces what the part shows by the file: a dump in its tabs, any other file as text. */
	public void openFile(String fileName) {
		// The previous file's tabs are disposed before createUi builds new ones into the same
		// composite.
		for (Control c : content.getChildren()) {
			c.dispose();
		}
		if (currentPart != null) {
			currentPart.setIconURI(iconURI);
		}
		UiHandler uiHandler = UiHandler.getInstance(this, content);
		uiHandler.createUi();

		DataBean contentBean = new DataBean();
		DataBean config = new DataBean();
		// getInstance returns null when the file cannot be read; no event list is then added, and
		// the file takes the text path below.
		BlobCommand blob = BlobCommand.getInstance(fileName);
		if (blob != null) {
			config.addValue("_ACTION", "readEventList");
			blob.execute(config, contentBean);
		}
		// readEventList adds _EVENT_LIST only when the reader sees a dump, so this test separates
		// dumps from other files.
		if (contentBean.containsKey("_EVENT_LIST")) {
			// the blob settings (licence, highlighting) go along with the dump
			DataBean settings = new DataBean();
			// The same config bean is reused, so its _ACTION must be cleared first.
			config.clear();
			config.addValue("ACTION", "READ");
			settings.addValue("DATABEAN_ID", "blob_READ");
			new XmlCommand().execute(config, settings);
			// Dropped so that merge does not copy the settings bean's id into the content bean.
			settings.clear("DATABEAN_ID");
			contentBean.merge(settings);
			contentBean.addValue("_FILENAME", fileName);
			uiHandler.updateUiBlob(contentBean);
		} else {
			// The reader of a non-dump file is not kept, so the next getInstance for this name
			// reads the file again.
			BlobCommand.removeInstance(fileName);
			contentBean.addValue("_FILENAME", fileName);
			uiHandler.updateUiText(contentBean);
		}
		// Lays out all descendants so that the new tabs get their sizes.
		content.layout(true, true);
	}

	/** Sets the part's label. */
	public void setFileName(String name) {
		currentPart.setLabel(name);
	}

	/**
	 * Reads the home settings bean on every call and returns the first value stored under key.
	 */
	private static String readSetting(String key) {
		DataBean config = new DataBean();
		DataBean settings = new DataBean();
		config.addValue("ACTION", "READ");
		settings.addValue("DATABEAN_ID", "#HOME#_SETTINGS");
		new XmlCommand().execute(config, settings);
		return settings.getStringValue(key, 0);
	}
}
