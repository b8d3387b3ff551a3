package com.ibm.ts.citi.plugin.hamlet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The activator of the dump viewer bundle com.ibm.ts.citi.hamlet.
 */
public class HamletPlugin implements BundleActivator {

    // The shared instance.
    private static HamletPlugin plugin;

    private BundleContext context;

    public HamletPlugin() {
        plugin = this;
    }

    @Override
    public void start(BundleContext aContext) throws Exception {
        context = aContext;
    }

    @Override
    public void stop(BundleContext aContext) throws Exception {
        context = null;
    }

    /**
     * Returns the shared instance; it is made on first use when the framework has not yet
     * activated the bundle.
     */
    public static HamletPlugin getDefault() {
        if (plugin == null) {
            new HamletPlugin();
        }
        return plugin;
    }

    /** The bundle of this plugin; null outside a framework. */
    public Bundle getBundle() {
        if (context != null) {
            return context.getBundle();
        }
        return FrameworkUtil.getBundle(HamletPlugin.class);
    }
}
