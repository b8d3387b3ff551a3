/*
 * Builds the example window: it reads the device bean from the file named by the custom setting
 * ECC_DEVICES with XmlCommand's READ action, then shows an EccView over those rows in the only tab
 * of a tab folder.
 */
package com.ibm.ts.citi.ecc_client;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.util.CitiProperties;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Example host of EccView (EccViewExample.e4xmi, started by examples/ecc-view.sh): a CTabFolder
 * holding EccView with the device rows of the bean file the custom setting ECC_DEVICES names.
 */
public class EccViewExample {

    @PostConstruct
    public void createControls(Composite parent) {
        parent.setLayout(new FillLayout());
        CTabFolder folder = new CTabFolder(parent, SWT.BORDER);

        // The file is made absolute so getParent gives its folder; a bare relative file name would
        // give a null parent.
        File file = new File(CitiProperties.getCustomSetting("ECC_DEVICES")).getAbsoluteFile();
        DataBean config = new DataBean();
        config.addValue("ACTION", "READ");
        DataBean devices = new DataBean();
        devices.addValue("DATABEAN_ID", file.getName());
        devices.addValue("ABS_PATH", file.getParent());
        new XmlCommand().execute(config, devices);

        CTabItem item = new CTabItem(folder, SWT.NONE);
        item.setText("FixCentral");
        item.setControl(new EccView(folder, SWT.NONE, devices));
        // Selecting the only tab makes its EccView show as soon as the window opens.
        folder.setSelection(item);
    }
}
