/*
 * Builds a JFace image registry on the first call and returns that same registry on later calls.
 * It holds eight icons keyed by name, each a descriptor on a file URL under this bundle's icons
 * folder.
 */
package com.ibm.ts.citi.visual.util;

import com.ibm.ts.citi.util.PluginInformation;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.FrameworkUtil;

/**
 * The icons of the copy view, from the icons folder of this bundle.
 */
public class ImgUtil {
	private static ImageRegistry image_registry;
	private static final String pluginRoot = PluginInformation.getAbsolutePath(FrameworkUtil.getBundle(ImgUtil.class));

	private static URL newURL(String url_name) {
		try {
			return new URL(url_name);
		} catch (MalformedURLException e) {
			// A bad path becomes an unchecked exception, so getImageRegistry needs no throws
			// clause.
			throw new RuntimeException("Malformed URL " + url_name, e);
		}
	}

	public static ImageRegistry getImageRegistry() {
		// Created lazily and without a lock. A descriptor loads no image until the registry's get
		// asks for that key.
		if (image_registry == null) {
			image_registry = new ImageRegistry();
			String[][] icons = { { "arrow_right", "arrow_right.png" }, { "arrow_left", "arrow_left.png" },
					{ "HOST", "host.gif" }, { "FILE", "file.gif" }, { "DIR", "folder.gif" },
					{ "LIBRARY", "library.gif" }, { "DRIVE", "drive.gif" }, { "MEDIA", "media.gif" } };
			for (String[] icon : icons) {
				image_registry.put(icon[0], ImageDescriptor.createFromURL(newURL("file:" + pluginRoot + "icons/" + icon[1])));
			}
		}
		return image_registry;
	}
}
