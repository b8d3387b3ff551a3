/*
 * Shows a URL in an SWT Browser, or, when none can be made, shows the page's text, fetched once,
 * in a read-only StyledText.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the page at url in a browser; where the platform has no browser widget, the page's text
 * as it is read.
 */
public class HTMLViewerPanel extends Composite {

	Browser browser;
	StyledText text;

	public HTMLViewerPanel(Composite parent, int style, String url) {
		super(parent, style);
		setLayout(new FillLayout());
		try {
			browser = new Browser(this, SWT.NONE);
			browser.setUrl(url);
		} catch (SWTError e) {
			browser = null;
			text = new StyledText(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);
			text.setText(readPage(url));
		}
	}

	static String readPage(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			// Both timeouts are 10 seconds, so an unreachable host cannot block the UI thread
			// indefinitely.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, including timeouts, becomes the shown text.
			return "Cannot show " + url + ": " + e;
		}
	}
}
