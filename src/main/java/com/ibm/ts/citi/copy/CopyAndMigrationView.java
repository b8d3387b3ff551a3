package com.ibm.ts.citi.copy;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.util.CitiProperties;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The copy view's field (a CLASS field of view_COPY_VIEW): builds the CopyAndMigrationPanel from
 * the settings and hands it every bean the engine sends to the view.
 */
public class CopyAndMigrationView extends Composite implements CitiCommand {

	/** The settings key of the image folder. */
	public static final String IMAGE_DIR = "IMAGE_DIR";

	private final CopyAndMigrationPanel panel;

	/**
	 * Reads SETTINGS.xml; without IMAGE_DIR there, or when it is no readable folder, the image
	 * folder is "images" in the citi directory (made when missing).
	 */
	public CopyAndMigrationView(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		DataBean config = new DataBean();
		config.addValue("ACTION", "READ");
		DataBean settings = new DataBean();
		settings.addValue("DATABEAN_ID", "#HOME#_SETTINGS");
		new XmlCommand().execute(config, settings);
		String saved = settings.getStringValue(IMAGE_DIR, 0);
		if (saved == null || !new File(saved).canRead() || !new File(saved).isDirectory()) {
			File dir = new File(CitiProperties.getCitiDir(), "images");
			dir.mkdirs();
			settings.setValues(IMAGE_DIR, dir.getAbsolutePath());
		}
		panel = new CopyAndMigrationPanel(this, SWT.NONE, settings);
	}

	/** Called on the display thread with a bean routed to the view. */
	@Override
	public void execute(DataBean configBean, DataBean contentBean) {
		if (!panel.isDisposed()) {
			panel.updateContent(contentBean);
		}
	}
}
