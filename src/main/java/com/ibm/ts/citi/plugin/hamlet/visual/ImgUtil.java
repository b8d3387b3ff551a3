/*
 * Builds one shared JFace image registry on the first request and returns that same instance
 * afterwards. It fills the registry with descriptors for icon files under the plugin's absolute
 * install path, each keyed by a short name such as "ok" or "save" that callers use for lookup. The
 * URL helper turns a malformed path into an unchecked exception, so building the registry needs no
 * checked-exception handling.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.plugin.hamlet.HamletPlugin;
import com.ibm.ts.citi.util.PluginInformation;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

public class ImgUtil {
	private static ImageRegistry image_registry;
	/**
	 * Resolved once when the class loads; every icon URL is built as "file:" followed by this path
	 * and a file under /icons.
	 */
	private final static String pluginRoot = PluginInformation.getAbsolutePath(HamletPlugin.getDefault().getBundle());

	
	/**
	 * Wraps MalformedURLException in a RuntimeException that carries the bad string, so one bad
	 * icon path propagates out of getImageRegistry.
	 */
	private static URL newURL(String url_name) {
		try {
			return new URL(url_name);
			
		} catch (MalformedURLException e) {
			throw new RuntimeException("Malformed URL " + url_name, e);
		}

	}
	
	

	/**
	 * The null check means descriptors are registered only on the first call. JFace's
	 * ImageRegistry rejects a put under a key it already holds, so a new icon needs a key not used
	 * below. The registry stores only descriptors, and an Image is created when a caller first
	 * asks for its key.
	 */
	public static ImageRegistry getImageRegistry() {

		if (image_registry == null) {
			image_registry = new ImageRegistry();
			image_registry.put("ok",ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/ok_tsk.png")));
			image_registry.put("error", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/error_tsk.gif")));
			image_registry.put("warn", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/warn_tsk.gif")));

			image_registry.put("tool",ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/tool01.png")));
			image_registry.put("box", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/box.gif")));
			image_registry.put("view",ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/view.gif")));
			image_registry.put("descriptor", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/descriptor.gif")));
			image_registry.put("field", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/descriptorfield.gif")));
			image_registry.put("derived", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/descriptorderived.gif")));
			image_registry.put("remove", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/remove.gif")));

			image_registry.put("open", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/folder.gif")));
			image_registry.put("save", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/save.png")));
			image_registry.put("new_blob", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/newblob.png")));
			image_registry.put("new_dump", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/newdump.png")));
			image_registry.put("saveas", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/saveas.png")));
			image_registry.put("arrow_right", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/arrow_right.png")));
			image_registry.put("arrow_up", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/arrow_up.png")));
			image_registry.put("arrow_down", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/arrow_down.png")));

			image_registry.put("editor", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/editor.gif")));
			image_registry.put("library", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/library.gif")));
			image_registry.put("drive", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/media.gif")));
			image_registry.put("component", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/component.gif")));
			image_registry.put("text", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/text.gif")));
			image_registry.put("binary", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/binary.gif")));
			image_registry.put("report", ImageDescriptor.createFromURL(newURL("file:"+pluginRoot+"/icons/report.png")));
	
		}

		return image_registry;
	}

}
