/*
 * Shows a file's contents read-only, with a key listener on the styled text for zooming.
 * showInitialData reads the whole file at once and decodes it as ISO-8859-1, which maps each byte
 * to one character, so any byte content decodes.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the text of the file named by _FILENAME, read once by showInitialData.
 */
public class TextViewerPanel extends Composite {

	FormattedText text;
	EventDataZoomHandler eventDataZoomHandler;

	public TextViewerPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		text = new FormattedText(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);
		text.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		eventDataZoomHandler = new EventDataZoomHandler(text.getStyledTextObject());
		text.getStyledTextObject().addKeyListener(eventDataZoomHandler);
	}

	public void showInitialData(DataBean contentbean) {
		String filename = contentbean.getStringValue("_FILENAME", 0);
		// Without _FILENAME the current text is left as it is.
		if (filename == null) {
			return;
		}
		try {
			text.setText(new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			LoggerCommand.getInstance().execute("SEVERE", "TextViewerPanel", "showInitialData", filename + ": " + e);
			text.setText("Cannot read " + filename + ": " + e.getMessage());
		}
	}
}
