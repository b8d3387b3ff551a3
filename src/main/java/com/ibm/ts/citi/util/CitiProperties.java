package com.ibm.ts.citi.util;

import java.io.File;

import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.osgi.framework.Bundle;

/**
 * The program's locations and settings, as system properties, and the e4 application model.
 * The application model registers this class as an addon, so the e4 context fills app and
 * modelService before the first view is built.
 */
public class CitiProperties {

    public static MApplication app;
    public static EModelService modelService;

    @Inject
    public void setContext(MApplication application, EModelService service) {
        app = application;
        modelService = service;
    }

    /**
     * Sets citi.dir (.citi in the user's home), citi.log.dir, citi.config.dir (the bundle's configs
     * folder), citi.img.dir, citi.app.plugin (the folder of the runtime bundle), PLUGIN_NAME and
     * PLUGIN_VERSION.
     */
    public static void initialize(Bundle bundle) {
        String sep = File.separator;
        String citiDir = System.getProperty("user.home") + sep + ".citi";
        System.setProperty("citi.dir", citiDir);
        System.setProperty("citi.log.dir", citiDir + sep + "log");
        String root = PluginInformation.getAbsolutePath(bundle);
        System.setProperty("citi.config.dir", root + "configs");
        System.setProperty("citi.img.dir", root + "imgs");
        String runtime = PluginInformation.getAbsolutePath(Platform.getBundle("com.ibm.ts.citi.runtime"));
        if (runtime != null) {
            System.setProperty("citi.app.plugin", runtime.substring(0, runtime.length() - 1));
        }
        System.setProperty("PLUGIN_NAME", String.valueOf(bundle.getHeaders().get("Bundle-Name")));
        System.setProperty("PLUGIN_VERSION", String.valueOf(bundle.getHeaders().get("Bundle-Version")));
    }

    public static String getCitiDir() {
        return System.getProperty("citi.dir");
    }

    public static String getCitiLogDir() {
        return System.getProperty("citi.log.dir");
    }

    /** A setting the customer gives at the start (-DNAME=value), or null when it is absent. */
    public static String getCustomSetting(String name) {
        return System.getProperty(name);
    }

    /** A property of the application model's context, or null. */
    public static String getContextProperty(String key) {
        return app == null ? null : app.getProperties().get(key);
    }
}
