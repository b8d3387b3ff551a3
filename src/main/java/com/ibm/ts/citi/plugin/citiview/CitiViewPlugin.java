package com.ibm.ts.citi.plugin.citiview;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;
import com.ibm.ts.citi.sequence.SequenceHandler;
import com.ibm.ts.citi.util.CitiProperties;
import com.ibm.ts.citi.visual.util.CitiImageStore;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class CitiViewPlugin implements BundleActivator {

    // The shared instance.
    private static CitiViewPlugin plugin;

    // Stored Context
    private static BundleContext context;

    @Inject
    public IWorkbench workbench;

    /**
     * The constructor.
     */
    public CitiViewPlugin()
    {
        // getDefault returns the most recently constructed instance, or null before any
        // construction.
        plugin = this;
        
    }

    /**
     * This method is called upon plug-in activation
     *
     * @param aContext context the bundle context for this plugin
     * @exception Exception
     */
    @Override
    public void start(BundleContext aContext) throws Exception
    {

        // Save Context
        context = aContext;

        /**
         * Initialize the properties needed for graphical support.
         */
        CitiProperties.initialize(context.getBundle());

        // Check for installed Runtime components - fail if not found.
        if (Platform.getBundle("com.ibm.ts.citi.runtime") == null)
        {
            // Activation fails here when the runtime bundle is not installed; nothing below runs,
            // and no settings or directories are created.
            throw new FileNotFoundException("Missing file");
        }

        StringBuffer path = new StringBuffer();
        path.append(CitiProperties.getCitiDir());
        path.append(System.getProperty("file.separator"));
        path.append("SETTINGS.xml");

        DataBean inBean = new DataBean();
        DataBean frontBean = new DataBean();
        XmlCommand xmlCommand = new XmlCommand();

        String reportsLoc = CitiProperties.getCitiDir()
                + System.getProperty("file.separator") + "reports";

        File reports = new File(reportsLoc);

        // The reports directory is created on every start, whether or not a settings file already
        // exists.
        if (!reports.exists())
        {
            reports.mkdirs();
        }

        File f = new File(path.toString());

        // An unreadable or absent SETTINGS.xml counts as a first start. The default directories
        // and settings are then written, and the first-startup sequence is chosen.
        if (f.canRead() == false)
        {
            new File(CitiProperties.getCitiDir()).mkdirs();

            // Add sub-directories, input, output, etc.

            String fileLoc = CitiProperties.getCitiDir()
                    + System.getProperty("file.separator") + "input";
            new File(fileLoc).mkdirs();

            String outputLoc = CitiProperties.getCitiDir()
                    + System.getProperty("file.separator") + "output";
            new File(outputLoc).mkdirs();

            new File(CitiProperties.getCitiLogDir()).mkdirs();

            /**
             * For first start, write a SETTINGS file with initial
             * values
             */
            inBean = new DataBean();
            frontBean = new DataBean();

            /*
             * Write out a new first set of Settings
             */
            inBean.addValue("TYPE", "CONTENT-SETTINGS");
            inBean.addValue("DATABEAN_ID", "xml_WRITE");
            inBean.setValue("ACTION", 0, "WRITE");

            frontBean.addValue("DATABEAN_ID", "#HOME#_SETTINGS");
            frontBean.setValue("TYPE", 0, "CONTENT-SETTINGS");
            frontBean.addValue("HAMLET_INPUT_DIRECTORY",
                    outputLoc + System.getProperty("file.separator"));
            // The SOCKET_* keys are added twice, once for a local and once for a remote entry.
            // SOCKET_CURRENT marks the local one as current.
            frontBean.addValue("SOCKET_HOST", "127.0.0.1");
            frontBean.addValue("SOCKET_PORT", "5012");
            frontBean.addValue("SOCKET_NAME", "localHost");
            frontBean.addValue("SOCKET_CURRENT", "true");
            frontBean.addValue("SOCKET_HOST", "0.0.0.0");
            frontBean.addValue("SOCKET_PORT", "5012");
            frontBean.addValue("SOCKET_NAME", "remoteHost");
            frontBean.addValue("SOCKET_CURRENT", "false");

            frontBean.addValue("INPUT_DIRECTORY",
                    fileLoc + System.getProperty("file.separator"));
            frontBean.addValue("OUTPUT_DIRECTORY", outputLoc);

            frontBean.addValue("LOGLEVEL", "SEVERE");

            xmlCommand.execute(inBean, frontBean);

            // This property carries the chosen sequence name to the startup code further down,
            // which reads it back.
            System.setProperty("citi.startup.sequence", "seq_ITDT-FirstStartup");
        }
        else
        {
            System.setProperty("citi.startup.sequence", "seq_ITDT-Startup");
        }

        /**
         * If settings are written, either way, read them
         * back into a Databean where we can get values from them.
         */
        inBean = new DataBean();
        // Both branches read the settings back into frontBean, so the logger and the auto-update
        // checks below see the file's values, not the defaults above.
        frontBean = new DataBean();
        inBean.addValue("TYPE", "CONTENT-SETTINGS");
        inBean.addValue("DATABEAN_ID", "xml_Read");
        inBean.setValue("ACTION", 0, "READ");
        frontBean.addValue("DATABEAN_ID", "#HOME#_SETTINGS");
        frontBean.setValue("TYPE", 0, "CONTENT-SETTINGS");
        xmlCommand.execute(inBean, frontBean);
        
        LoggerCommand loggerCommand = LoggerCommand.getInstance();
        // The logger is configured from the settings just read, so it must come after the read.
        loggerCommand.execute(frontBean, null);

        loggerCommand.logPassthrough("Start",
                "<<<<<<<<<<<<<<<<<<<<<<< Program Startup >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

        String levelVersion = context.getBundle().getHeaders().get("Bundle-Version").toString();
        loggerCommand.logPassthrough("Plugin Info ",
                "Version  com.ibm.ts.citi.view <" + levelVersion + ">");

        // Auto-update defaults are added only without a CONFIG_DIRECTORY custom setting and only
        // if AUTO_UPDATE is not already stored. The whole frontBean is written back, so the file
        // keeps every setting read above.
        if (CitiProperties.getCustomSetting("CONFIG_DIRECTORY") == null
                && (!frontBean.containsKey("AUTO_UPDATE")))
        {
            frontBean.addValue("REPOSITORY_LOC",
                    "http://updates.example/updatesite/");
            frontBean.addValue("AUTO_UPDATE", "On");
            inBean = new DataBean();
            inBean.addValue("TYPE", "CONTENT-SETTINGS");
            inBean.addValue("DATABEAN_ID", "xml_Write");
            inBean.setValue("ACTION", 0, "WRITE");
            xmlCommand.execute(inBean, frontBean);
            System.out.println("Added Initial setting of Autoupdate");

        }

        String startupBeanId = "StartupBean";
        String startupSeqName = System.getProperty("citi.startup.sequence");
        DataBean startupBean = new DataBean();
        startupBean.addValue("DATABEAN_ID",
                startupBeanId);
        startupBean.addValue("TYPE",
                "CONFIG-MODEL");

        // Add StartupBean to the ModelCommand:
        ModelCommand mc = ModelCommand.getInstance();
        mc.addDataBean(startupBean);

        // Get the startup sequence file name.
        String citiConfigFilename = XmlCommand
                .getCitiConfigFilename(startupSeqName);

        f = new File(citiConfigFilename);

        // Only if Startup sequence file is found, should we run it.
        if (f.canRead())
        {
            // The startup sequence runs on its own thread, so start returns without waiting for
            // it. It is skipped when its file cannot be read.
            Thread t = new Thread(new SequenceHandler(startupSeqName, startupBeanId, ""));
            t.start();
        }

        if (frontBean.containsKey("AUTO_UPDATE") && frontBean.containsKey("REPOSITORY_LOC"))
        {
            String autoUpdate = frontBean.getStringValue("AUTO_UPDATE", 0);
            // The comparison ignores case, so "On", "ON" and "on" all enable the update check.
            if (autoUpdate.compareToIgnoreCase("on") == 0)
            {
                // Only a missing update class is tolerated. A failure creating the instance leaves
                // start with an exception.
                try
                {
                    // Load the optional update handler by name.
                    Class<?> classUpdate =
                            Class.forName("com.ibm.ts.citi.update.UpdateHandler");

                    if (classUpdate != null)
                    {
                        // initialize the UpdateHandler class
                        Object objectUpdateClass = classUpdate.newInstance();

                        // Define the method to execute
                        Method lMethod = null;
                        Class<?>[] cArgs = new Class[1];
                        cArgs[0] = BundleContext.class;
                        try
                        {

                            // Execute check and pass in the bundle context
                            lMethod = objectUpdateClass.getClass().getMethod("check",
                                    cArgs);
                            // Any failure finding or running check(BundleContext) is reported and
                            // start continues.
                            lMethod.invoke(objectUpdateClass, context);
                        }
                        catch (Exception e)
                        {
                            System.err.println(
                                    "Could not find check to validate update packages during start");
                            // Unable to validate packages, continue.
                        }

                    }

                }
                catch (ClassNotFoundException e)
                {
                    // Update handler not available, continue.
                }
            }
            else
            {
                System.out.println("Auto update is disabled");
            }
        }
    }

    /**
     * This method is called when the plug-in is stopped
     *
     * @param aContext context the bundle context for this plugin
     * @exception Exception
     */
    @Override
    public void stop(BundleContext aContext) throws Exception
    {

        // Clean up any images still held.
        CitiImageStore.dispose();

        // Nullify context
        context = null;

    }

    /**
     * Returns the shared instance.
     */
    public static CitiViewPlugin getDefault()
    {
        return plugin;
    }

    public static String getVersion() {
        // Valid only between start and stop, because stop sets context to null.
        return context.getBundle().getHeaders().get("Bundle-Version").toString();
    }   
}
