package com.ibm.ts.citi.socket;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;
import com.ibm.ts.citi.util.CitiProperties;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data bean server backed by a native library that init() loads. Beans pass to and from the
 * library as byte arrays in the DataBeanProtocolConverter frame format.
 */
public class JniServer extends DataBeanServer
{
  /**
   * init() sets this to the file name of the library chosen for the OS and the Java data model.
   */
  protected static String LIBRARY = "";
  protected static String LIBRARY64 = "";

  public native byte[] receiveDataBeanRaw();

  public native void sendDataBeanRaw(byte[] msg);
  
  public native int itdtInitLibrary(String[] parameters, boolean allowMultiple);
  
  public native int itdtCleanupLibrary();

  volatile boolean connected = false;
  boolean localHostAllowMultiple = false;

  static final int INIT_LIBRARY_OK = 0;
  static final int INIT_LIBRARY_FAILED = 1;
  static final int INIT_LIBRARY_NO_ROOT_ACCESS = 2;
  static final int INIT_ITDT_ALREADY_STARTED = 3;

  private LoggerCommand logger = null;
  
  /**
   * Runs init() right away. Every failure code ends in UnsatisfiedLinkError, so only
   * INIT_LIBRARY_OK reaches connected = true and a constructed instance starts connected.
   */
  public JniServer(boolean localHostAllowMultiple) throws UnsatisfiedLinkError {
    logger = LoggerCommand.getInstance();

    this.localHostAllowMultiple = localHostAllowMultiple;
    switch( init() ) {
        case INIT_LIBRARY_FAILED:
          logger.execute("SEVERE", "JniServer", "init", "Failed to load library: 1");
          throw new UnsatisfiedLinkError("Could not connect to Server!");
        case INIT_LIBRARY_NO_ROOT_ACCESS:
          logger.execute("SEVERE", "JniServer", "init", "Failed to load library: Root Access Required!");
          throw new UnsatisfiedLinkError("Root Access Required!");
       case INIT_ITDT_ALREADY_STARTED:
          logger.execute("SEVERE", "JniServer", "init", "Failed to load library: 1");
          throw new UnsatisfiedLinkError("ITDT Already Started!");
    }

    connected = true;
  }

  /**
   * connected is cleared before cleanup so that send and receive return 4 from then on.
   */
  public void stop()
  {
    connected = false;
    itdtCleanupLibrary();
  }

  public boolean isConnected()
  {
    return connected;
  }

  /**
   * Returns 2 once the bean has been handed to the native side, 4 when shutting down or not
   * connected.
   */
  public int sendDataBean(DataBean content)
  {
	//If there is a shutdown request, don't do anything.
    if (!endGlobal && connected)
    {
      sendDataBeanRaw(DataBeanProtocolConverter.dataBean2ByteArray(content));
      return 2;
    }
    return 4;
  }

  /**
   * Returns 1 with content replaced by the received bean, 4 when shutting down or not connected;
   * ReceiverThread stops on 4. A null or malformed raw buffer still returns 1, with content empty
   * or partly filled.
   */
  public int receiveDataBean(DataBean content)
  {
	//If there is a shutdown request, don't do anything.
    if (!endGlobal && connected)
    {
      byte[] rawData = receiveDataBeanRaw();
      DataBean db = DataBeanProtocolConverter.byteArray2DataBean(rawData);
      // The caller's bean is reused, so it is emptied before the merge.
      content.clear();
      content.merge(db);
      return 1;
    }
    return 4;
  }

  /**
   * Initialize the required environment including the required libraries.
   * ITDT is also initialized within the library and do first ITDT-Setup:
   * <ol>
   * <li>Loads the Library. Depending on the OS and architecture the fitting one is used.
   * <li>Retrieves the relevant settings from the GUI
   * <li>Initializes the library with these settings
   * </ol>
   * 
   * @return one of the INIT_* result codes
   */
  public int init() {
    
    boolean loadlib64Bit = false;
    String os = System.getProperty("os.name").toLowerCase();

    // == Determine whether a 32-bit or 64-bit Java is running == //
    String javaName = System.getProperty("java.vm.name");
    // Any "64" in the VM name counts as a 64-bit JVM; the other properties are checked only
    // otherwise.
    if( (javaName != null) && (javaName.indexOf("64") >= 0) ) {
      loadlib64Bit = true;
    } else {
      // For IBM Java "java.vm.name" has no relevant information,
      // so "java.fullversion" and "sun.arch.data.model" are checked as well.
    	String fullversion = System.getProperty("java.fullversion");
    	if( fullversion != null ) {
    	  if( fullversion.indexOf("IBM") >= 0 ) {
    		  // Needs at least one character before "IBM", then "64", then "-20" followed by two
    		  // digits.
    		  Pattern p = Pattern.compile(".+IBM.*64.*-20[0-9]{2}.*"); //pattern to search
    		  Matcher m = p.matcher(fullversion);
              if( m.find() ) {
            	  loadlib64Bit = true;
              }
          } else if( fullversion.indexOf("64") >= 0 ) {
            loadlib64Bit = true;
          }
      }
      // Any "64" here also selects 64-bit, whatever the full version said.
      String dataModel = System.getProperty("sun.arch.data.model");
      if( (dataModel != null) && (dataModel.indexOf("64") >= 0) ) {
        loadlib64Bit = true;
      }
    }

    if( os.indexOf("linux") != -1 ) {
      if( loadlib64Bit ) {
        LIBRARY = "libitdt64.so";
      } else {
        LIBRARY = "libitdt.so";
      }
    } else {
      // Every OS other than Linux gets the DLL names.
      if( loadlib64Bit ) {
        LIBRARY = "libitdt64-1.dll";
      } else {
        LIBRARY = "libitdt-1.dll";
      }
    }

    // == Load the above determined library == //
    String appPluginLibDir = System.getProperty("citi.app.plugin") + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator");
    String absoluteLibName = appPluginLibDir+LIBRARY;   
    
    try {
      // A load failure is only logged. Unless the library was already loaded, the native call
      // below then throws UnsatisfiedLinkError, which the constructor passes on.
      System.load(absoluteLibName);
    } catch (UnsatisfiedLinkError ule) {
      logger.execute("SEVERE", "JniServer", "init", "Failed to load library: " + absoluteLibName);
    }

    // == Specify all the parameters for the DLL initialization. == //
    String[] parameter = new String[11];
    parameter[0] = "-D"; // '-D' = Parameter for tape drive definitions file
    parameter[1] = appPluginLibDir+"ubv.blz";  //file with tape drive definitions

    parameter[2] = "-C";
    String cfgFileName = getConfig4DLL();
    // The config file is taken from the plugin lib directory even when its name comes from
    // CONFIG_FILE.
    parameter[3] = appPluginLibDir+cfgFileName;
    
    //get the appropriate output directory
    ModelCommand c = ModelCommand.getInstance();
    DataBean config = new DataBean();
    config.addValue("TYPE", "CONFIG-MODEL");
    config.addValue("ACTION", "GETBEAN");
    DataBean content = new DataBean();
    content.addValue("DATABEAN_ID", "#HOME#_SETTINGS");
    c.execute(config, content);
    
    String outDir = (String)content.getValue("OUTPUT_DIRECTORY", 0);
    
    //check if dumps should be attached to the blob
    boolean attachDumps = true;
    // Only the exact, case-sensitive value "OFF" disables dump attaching; a missing key leaves it
    // on.
    if (content.containsKey("ATTACH_DUMPS_2_BLOB") && content.getStringValue("ATTACH_DUMPS_2_BLOB", 0).contentEquals("OFF")) {
    	attachDumps = false;
    }
    
    if(outDir == null || outDir.length() == 0){
    	outDir = "output";		
    }
    
    parameter[4] = "-R"; // '-R' = Parameter for root output directory
    parameter[5] = outDir;
    
    // citi.dir must be set; a null path makes the File constructor throw NullPointerException.
    File file = new File( System.getProperty("citi.dir" ) );
    
    parameter[6] = "-LP"; // '-LP' = Parameter for log path
    parameter[7] = file.getAbsolutePath() + System.getProperty("file.separator") +"log";
    parameter[8] = "-LL";  // '-LL' = Parameter for log level
    parameter[9] = getLogLevel();
    
    //disable the "dump-attach" functionality if requested
    if (!attachDumps) {
    	parameter[10] = "-DDA"; //-> disable dump attach
    } else {
    	parameter[10] = "";
    }
    
    // == let the DLL initialize itself ==//
    int ret = INIT_LIBRARY_FAILED;
    
    // The library's return codes differ from the INIT_* values: 0 is OK, 4 no root access, 5
    // already started, and anything else is a failure.
    switch( itdtInitLibrary(parameter, localHostAllowMultiple) ) 
    {
      case 0:
        ret = INIT_LIBRARY_OK;
        logger.execute("INFO", "JniServer", "init", "INIT_LIBRARY_OK");
        
        // now if successful, send the package info to the opposite site
        content.clear();
        config.clear();
        
        content.addValue("_VALID", Boolean.TRUE);
		content.addValue("_ID", new Integer(121));        
        content.addValue("_TARGET", new Integer(2));
        content.addValue("_SOURCE", new Integer(0));
        content.addValue("PACKAGE NAME", System.getProperty("PLUGIN_NAME"));
        content.addValue("PACKAGE VERSION", System.getProperty("PLUGIN_VERSION"));

        config.addValue("ACTION", "SEND");
        SocketCommand sc = SocketCommand.getInstance();
        sc.execute(config, content);
        
        break;
      case 4:
        ret = INIT_LIBRARY_NO_ROOT_ACCESS;
        logger.execute("SEVERE", "JniServer", "init", "INIT_LIBRARY_NO_ROOT_ACCESS");
        break;
      case 5:
        ret = INIT_ITDT_ALREADY_STARTED;
        logger.execute("SEVERE", "JniServer", "init", "INIT_LIBRARY_ALREADY_STARTED");
        break;
      default:
        ret = INIT_LIBRARY_FAILED;
        logger.execute("SEVERE", "JniServer", "init", "itdtInitLibrary FAILED");
        break;
    }
    return ret;
  } // End of method init
  
  /**
   * Reads LOGLEVEL from the home settings; returns "OFF" when it is absent or empty.
   */
  private String getLogLevel() {
	ModelCommand c = ModelCommand.getInstance();
	DataBean config = new DataBean();
	config.addValue("TYPE", "CONFIG-MODEL");
	config.addValue("ACTION", "GETBEAN");
	DataBean content = new DataBean();
	content.addValue("DATABEAN_ID", "#HOME#_SETTINGS");
	c.execute(config, content);
	
	String ll = (String)content.getValue("LOGLEVEL", 0);
	
	if(ll == null || ll.length() == 0){
		ll = "OFF";		
	}
	return ll;
  }
  
  /**
   * Get the name of the config file for ITDT that is used within the DLL. 
   * It looks if the customer setting CONFIG_FILE exists and uses that if not use default xecfg.blz
   * 
   * @return the config file name
   */
  private String getConfig4DLL() {
	  
	  if (CitiProperties.getCustomSetting("CONFIG_FILE") != null) {
      	return CitiProperties.getCustomSetting("CONFIG_FILE");
	  }
	  
	  return "xecfg.blz";
	  
  }  

}
