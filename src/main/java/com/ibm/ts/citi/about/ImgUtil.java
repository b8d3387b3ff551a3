/*
 * Provides a shared JFace image registry, built lazily, that holds the five about-dialog icons.
 * Each icon is keyed by its file name and loaded from a file URL under the icons folder of this
 * bundle's absolute path.
 */
package com.ibm.ts.citi.about;

import com.ibm.ts.citi.util.PluginInformation;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.FrameworkUtil;

public class ImgUtil {
	public final static String IMG_SIGNED="certstore_obj.gif";
	public final static String IMG_NOTSIGNED="cert_no_accept.gif";
	public final static String IMG_GENERAL="general.gif";
	public final static String IMG_BUNDLE="bundle.gif";
	public final static String IMG_ENVIRON="environ.gif";
	
	private static ImageRegistry image_registry;
	private static final String pluginRoot = PluginInformation.getAbsolutePath(FrameworkUtil.getBundle(ImgUtil.class));
	
	/**
	 * Turns a MalformedURLException into an unchecked exception, so a bad path makes the registry
	 * build fail instead of returning null.
	 */
	private static URL newURL(String url_name) {
		try {
			return new URL(url_name);
		} catch (MalformedURLException e) {
			throw new RuntimeException("Malformed URL " + url_name,e);
		}
	}
	
	public static ImageRegistry getImageRegistry() {
		// The registry is built on the first call and kept in a static field after that. The
		// no-argument ImageRegistry needs a Display on the calling thread, so the first call must
		// come from the UI thread. Images are created from the descriptors only when they are
		// first fetched with get.
		if (image_registry == null) {
			image_registry = new ImageRegistry();
			image_registry.put(IMG_SIGNED, ImageDescriptor.createFromURL(newURL("file:" + pluginRoot +"/icons/"+IMG_SIGNED)));
			image_registry.put(IMG_NOTSIGNED, ImageDescriptor.createFromURL(newURL("file:" + pluginRoot +"/icons/"+IMG_NOTSIGNED)));
			image_registry.put(IMG_GENERAL, ImageDescriptor.createFromURL(newURL("file:" + pluginRoot +"/icons/"+IMG_GENERAL)));
			image_registry.put(IMG_BUNDLE, ImageDescriptor.createFromURL(newURL("file:" + pluginRoot +"/icons/"+IMG_BUNDLE)));
			image_registry.put(IMG_ENVIRON, ImageDescriptor.createFromURL(newURL("file:" + pluginRoot +"/icons/"+IMG_ENVIRON)));
		}
		return image_registry;
	}
}
