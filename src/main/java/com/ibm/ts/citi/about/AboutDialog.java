/*
 * Builds a resizable About dialog with three tabs. The General tab is filled when the dialog is
 * created, from context properties: an optional image, plus text with this bundle's version
 * spliced in. The Bundles and Configuration tabs are built by AboutDialogCollectBundles and
 * AboutDialogCollectConfiguration. Those two are created by a background job that hands the work
 * back to the display thread with asyncExec, and the Close button is enabled only after that. The
 * constructor also installs the application icon as the default image for all windows, and the
 * dialog disposes its own about image in close.
 */
package com.ibm.ts.citi.about;

import com.ibm.ts.citi.util.CitiProperties;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.about.AboutItem;
import org.eclipse.ui.internal.about.AboutTextManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

public final class AboutDialog extends Dialog {
	private Image aboutImage;
	private String productName;
	/**
	 * The about text is only shown when the about image is not wider
	 * than this.
	 */
	private static final int MAX_IMAGE_WIDTH_FOR_TEXT = 250;	
	private static final String VERSION = "%VERSION%"; 
	private String aboutText;
	private CTabItem ctiBundles;
	private CTabItem ctiProperties;


	private Button closeButton = null;

	private StyleRange style = null;

	/**
	 * Reads the product name that configureShell later puts in the shell title. A malformed icon
	 * URI is only printed, which leaves the default window image unchanged.
	 */
	public AboutDialog(Shell parentShell, String iconURI) {
		super(parentShell);
		productName = CitiProperties.getContextProperty("PRODUCT");
		/*
		 * Use the application icon as default window image.
		 */
	    ImageDescriptor imageDescriptor = null;

	    try {
	      imageDescriptor = ImageDescriptor.createFromURL(new URL(iconURI));
	    } catch (MalformedURLException e) {
	      e.printStackTrace();
	    }

	    if (imageDescriptor != null) {
	      Image iconImage = imageDescriptor.createImage();
	      Window.setDefaultImage(iconImage);
	    }		
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the default button and carries the OK id. It starts disabled, so the dialog
		// cannot be closed until the Bundles and Configuration tabs have been filled.
		closeButton = createButton(parent, IDialogConstants.OK_ID,IDialogConstants.CLOSE_LABEL, true);
		enableCloseButton(false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		
		CTabFolder tabFolder = new CTabFolder(container, SWT.BORDER);

		GridData gridTab = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridTab.horizontalIndent = 5;
		gridTab.verticalIndent = 5;
		tabFolder.setLayoutData(gridTab);
		
		CTabItem ctiGeneral = new CTabItem(tabFolder, SWT.SINGLE);
		ctiGeneral.setText("General");
		ctiGeneral.setImage(ImgUtil.getImageRegistry().get(ImgUtil.IMG_GENERAL));
		createGeneralInfo(ctiGeneral);

		/*
		 * The two other tabs are filled later from a job,
		 * after the general tab has been built.
		 */
		ctiBundles = new CTabItem(tabFolder,SWT.NONE);
		ctiBundles.setText("Bundles");
		ctiBundles.setImage(ImgUtil.getImageRegistry().get(ImgUtil.IMG_BUNDLE));

		
		ctiProperties = new CTabItem(tabFolder, SWT.SINGLE);
		ctiProperties.setText("Configuration");
		ctiProperties.setImage(ImgUtil.getImageRegistry().get(ImgUtil.IMG_ENVIRON));

		// The job does no widget work off the UI thread. It only queues a runnable on the display,
		// because SWT widgets may be created only on the display thread. It returns its OK status
		// before that runnable has run.
		Job job = new Job("Update UI About Dialog") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						new AboutDialogCollectBundles(ctiBundles);
						new AboutDialogCollectConfiguration(ctiProperties);
						// Runs only after both tabs have been built, so enabling Close here marks
						// the end of the tab setup.
						enableCloseButton(true);
					}
				});
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
		
		return container;
	}

	/**
	 * The null check is needed because JFace builds the dialog area before the button bar. Until
	 * createButtonsForButtonBar has run, closeButton is still null.
	 */
	private void enableCloseButton(boolean enable) {
		if (closeButton != null) {
			closeButton.setEnabled(enable);
		}
	}
	
	private void createGeneralInfo(CTabItem cti) {
		aboutImage = null;
		AboutItem item = null;
		Color background = JFaceColors.getBannerBackground(cti.getParent().getDisplay());
		Color foreground = JFaceColors.getBannerForeground(cti.getParent().getDisplay());
		GridLayout layout = new GridLayout();
		Composite client = new Composite(cti.getParent(), SWT.SINGLE);
		client.setBackground(background);
	    String aboutImageString =  CitiProperties.getContextProperty("ABOUT_IMAGE");

	    ImageDescriptor imageDescriptor = null;
	    try {
	      imageDescriptor = ImageDescriptor.createFromURL(new URL(aboutImageString));
	    } catch (MalformedURLException e) {
	      e.printStackTrace();
	    }

	    if (imageDescriptor != null) {
	      aboutImage = imageDescriptor.createImage();
	    }	    
	    
		// The text is read only when there is no image or the image is narrow enough. With a wide
		// image, item stays null and the layout keeps a single column.
		if (aboutImage == null || aboutImage.getBounds().width <= MAX_IMAGE_WIDTH_FOR_TEXT) {
			aboutText = CitiProperties.getContextProperty("ABOUT_TEXT");
			// Example: for the text "Product%VERSION%" and the version "1.2.3", start is 7 and the
			// text becomes "Product - 1.2.3". The bold range then starts at 10, skipping the three
			// characters " - ", and has length 5, so it covers exactly the version.
			if (aboutText.contains(VERSION)) {
				int start = aboutText.indexOf(VERSION);
				Bundle b = FrameworkUtil.getBundle(getClass());
				String version = b.getHeaders().get(Constants.BUNDLE_VERSION);
				style = new StyleRange();
				style.start = start + 3;
				style.length = version.length();
				style.fontStyle = SWT.BOLD;
				aboutText = aboutText.replace(VERSION, " - "+version);
			}
			if (aboutText != null) {
				// AboutTextManager.scan parses the text into an AboutItem. Here that item only
				// decides whether a second layout column is needed.
				item = AboutTextManager.scan(aboutText);
			}
		}
		layout.makeColumnsEqualWidth = false;
		// Two columns are used only when both an image and parsed text exist, which puts the image
		// to the left of the text. Otherwise the image or the text sits in the single column.
		layout.numColumns = aboutImage == null || item == null ? 1 : 2;

		client.setLayout(layout);
		if (aboutImage != null) {
			Label imageLabel = new Label(client, SWT.NULL);
			imageLabel.setBackground(background);
			imageLabel.setForeground(foreground);
			GridData data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			data.verticalAlignment = SWT.BEGINNING;
			data.grabExcessHorizontalSpace = false;
			// Size hints equal to the image bounds keep the label exactly as large as the image.
			data.heightHint = aboutImage.getBounds().height;
			data.widthHint = aboutImage.getBounds().width;
			imageLabel.setLayoutData(data);

			imageLabel.setImage(aboutImage);
		}
		StyledText text = new StyledText(client,SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
		// Empty when the about text was not read (image wider than MAX_IMAGE_WIDTH_FOR_TEXT).
		text.setText(aboutText != null ? aboutText : "");
		// style stays null unless the version placeholder was found above.
		text.setStyleRange(style);
		text.setCursor(null);
		text.setBackground(background);
		text.setForeground(foreground);
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.BEGINNING;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		text.setLayoutData(gd);
		
		// The banner-coloured composite becomes the content shown by the General tab.
		cti.setControl(client);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The product name read in the constructor is substituted into the workbench's localized
		// About title pattern.
		newShell.setText(NLS.bind(WorkbenchMessages.AboutDialog_shellTitle,productName));
	}
	
	
	@Override
	protected Point getInitialSize() {
		return new Point(700, 450);
	}
	
	
	@Override
	protected boolean isResizable() {
		return true;
	}

	public static Image getImage(String file) {
		Image result = null;
		Bundle bundle = FrameworkUtil.getBundle(AboutDialog.class);
		URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		result = image.createImage();
		return result;
	}

	@Override
	public boolean close() {
		// The about image was created by createGeneralInfo, so it is released here before the
		// shell closes.
		if (aboutImage != null) {
			aboutImage.dispose();
		}
		return super.close();
	}

}
