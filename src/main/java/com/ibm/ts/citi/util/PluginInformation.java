package com.ibm.ts.citi.util;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * Facts about the installed bundles, which run unpacked.
 */
public class PluginInformation {

    /**
     * The folder of the bundle, ending in a separator; null when there is no bundle or it is not a
     * folder on disk.
     */
    public static String getAbsolutePath(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        try {
            File folder = FileLocator.getBundleFileLocation(bundle).orElse(null);
            if (folder == null) {
                folder = FileLocator.getBundleFile(bundle);
            }
            return folder.getAbsolutePath() + File.separator;
        }
        catch (IOException e) {
            return null;
        }
    }
}
