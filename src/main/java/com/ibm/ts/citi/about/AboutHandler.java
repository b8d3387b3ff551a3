/*
 * Opens the About dialog on the active shell, creating it on the first call with the icon URI of
 * the application's first child and reusing the same instance after that.
 */
package com.ibm.ts.citi.about;

import com.ibm.ts.citi.util.CitiProperties;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class AboutHandler  {
	private AboutDialog dialog = null;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		if (dialog == null) {
			dialog = new AboutDialog(shell, CitiProperties.app.getChildren().get(0).getIconURI());
			dialog.create();
		}
		dialog.open();
	}
}
