/*
 * Fills the Bundles tab of the About dialog with a table of the bundles that WorkbenchPlugin
 * reports. The constructor creates a fill-layout composite on the tab's folder, builds the viewer
 * and its five columns, and then installs the composite as the tab's control. Each column has its
 * own label provider that reads one property of a bundle. These are signer status shown as an
 * icon, the Bundle-Name header, the symbolic name, the Bundle-Version header and the Bundle-Vendor
 * header.
 */
package com.ibm.ts.citi.about;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PreDestroy;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class AboutDialogCollectBundles {
	private Composite parent;
	private TableViewer viewer;

	public AboutDialogCollectBundles(CTabItem cti) {
		// The composite is created on the tab folder rather than on the tab item, because
		// CTabItem.setControl requires the control's parent to be the folder.
		parent = new Composite(cti.getParent(), SWT.NONE);
		parent.setLayout(new FillLayout());
		init();
		cti.setControl(parent);
	}

	/**
	 * Creates the bundle table and fills it with the installed bundles.
	 */
	public void init() {
		viewer=new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// Columns and their label providers are created before setInput, so each row is labelled
		// by them as it is added.
		createColumns();
		
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// ArrayContentProvider turns the Bundle array into one row per bundle.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		
		/*
		 * The bundles are taken from the internal WorkbenchPlugin.
		 */
		Bundle bundles[] = WorkbenchPlugin.getDefault().getBundles();
		viewer.setInput(bundles);
	}

	private void createColumns() {
		
		TableViewerColumn colSigner = new TableViewerColumn(viewer, SWT.NONE);
		colSigner.getColumn().setWidth(50);
		colSigner.getColumn().setText("Signed");
		// The Signed column shows only an icon; getText returns null, so no text is drawn beside
		// it.
		colSigner.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return null;
			}
			@Override
			public Image getImage(Object element) {
				Image result = null;
				// Only a Bundle exposes signer certificates here; other elements get no icon.
				if (element instanceof Bundle) {
					Bundle b = (Bundle) element;
					// Signed jar?
					Map<X509Certificate, List<X509Certificate>>signers = b.getSignerCertificates(Bundle.SIGNERS_ALL);
					if (signers==null || signers.size()==0) {
						result=com.ibm.ts.citi.about.ImgUtil.getImageRegistry().get(ImgUtil.IMG_NOTSIGNED) ;
					}
					else 
						result=com.ibm.ts.citi.about.ImgUtil.getImageRegistry().get(ImgUtil.IMG_SIGNED) ;
				}
				return result;
			}
		});
		
		TableViewerColumn colName = new TableViewerColumn(viewer, SWT.NONE);
		colName.getColumn().setWidth(100);
		colName.getColumn().setText("Bundle-Name");
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Bundle) {
					// Returns the raw header value, with no empty-string fallback for a missing
					// Bundle-Name as the version and vendor columns have.
					return ((Bundle) element).getHeaders().get(Constants.BUNDLE_NAME);
				} else {
					return "";
				}
			}

		});
		
		TableViewerColumn colSymbolicName = new TableViewerColumn(viewer, SWT.NONE);
		colSymbolicName.getColumn().setWidth(200);
		// Although the column is titled Bundle-Id, it shows the symbolic name, not the numeric
		// bundle id.
		colSymbolicName.getColumn().setText("Bundle-Id");
		colSymbolicName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Bundle) {
					return ((Bundle) element).getSymbolicName();
				} else {
					return null;
				}
			}
		});

		TableViewerColumn colBundleVersion = new TableViewerColumn(viewer, SWT.NONE);
		colBundleVersion.getColumn().setWidth(100);
		colBundleVersion.getColumn().setText("Bundle Version");
		colBundleVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Bundle){
					// Objects.toString supplies "" when the Bundle-Version header is absent.
					return Objects.toString(((Bundle) element).getHeaders().get(Constants.BUNDLE_VERSION), "");
				}else {
					return null;
				}
			}
		});

		TableViewerColumn colProvider = new TableViewerColumn(viewer, SWT.NONE);
		colProvider.getColumn().setWidth(100);
		colProvider.getColumn().setText("Provider");
		colProvider.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Bundle){
					return Objects.toString(((Bundle) element).getHeaders().get(Constants.BUNDLE_VENDOR), "");
				}else {
					return "";
				}
			}
		});
	}

	/**
	 * Marked for a container's pre-destroy call, and it only writes a fixed message to standard
	 * error.
	 */
	@PreDestroy
	public void destroyImages() {
		System.err.println("Und tschuess");
	}
}
