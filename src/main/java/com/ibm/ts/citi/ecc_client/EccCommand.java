/*
 * Prepares a local working folder for the ECC update client, starts the client library and checks
 * that it can reach FixCentral. It then asks FixCentral for the firmware components and update
 * packages of tape products and hangs them into a device tree. Setup runs from the two-argument
 * constructor or from initialize(): it writes eccBase.properties, copies the connectivity files,
 * merges the bundled package list into xml/Ecc_Package.xml and loads that list into
 * eccMetaInformation. eccIdentifyComponents builds component nodes under a device, and eccTest
 * orders packages for one component and attaches them. checkLoadId looks up a package's firmware
 * load id in the cached list, or downloads the package and reads its header. checkLoadId relies on
 * eccMetaInformation and downloadPath, so setup must have succeeded before eccTest or checkLoadId
 * is called. main uses all of this in a batch run that regenerates the package list and copies it
 * back into the resources folder.
 */
package com.ibm.ts.citi.ecc_client;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.consumer.common.Utilities;
import com.ibm.ecc.protocol.DataPortPreference;
import com.ibm.ecc.protocol.Descriptor;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.IdentityType;
import com.ibm.ecc.protocol.MetaData;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.DeliveryPreference;
import com.ibm.ecc.protocol.updateorder.Requisite;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.ecc.updateservice.UpdatePackageState;
import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.util.CitiProperties;
import com.ibm.ts.citi.util.PluginInformation;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;

import town.dataserver.tools.DataFormat;

/**
 * Shared state lives in public fields that the setup paths fill and that checkLoadId reads and
 * extends; execute is the only CitiCommand entry point, and it reacts only to an IDENTIFY action.
 */
public class EccCommand implements CitiCommand {

	/**
	 * Key read from the config bean in execute and written into the config beans handed to
	 * XmlCommand for READ and WRITE.
	 */
	public static final String KEY_ACTION = "ACTION";

	/**
	 * Becomes true only when Utilities.initialize() returns without ECCException, and is cleared
	 * again if Utilities.healthCheck() then reports false.
	 */
	public boolean eccWorks = false;
	/**
	 * Set on a setup I/O failure, on an initialization exception and on success; a failed health
	 * check clears eccWorks but leaves this message unchanged.
	 */
	public String eccStatusMessage = "";
	/**
	 * Cached package table whose columns ECC_UPDATE_PACKAGE, FILE_NAME, FILE_SIZE, FW_LEVEL and
	 * FW_LOADID hold parallel values by index. It is loaded only when eccWorks is true and stays
	 * null otherwise.
	 */
	public DataBean eccMetaInformation = null;

	
	/**
	 * Working list that merges the bundled rows with rows learned from downloads; checkLoadId
	 * appends to it and rewrites it.
	 */
	public static final String ECC_META_INFO_FILENAME = "Ecc_Package.xml";
	/**
	 * Fresh copy of the bundled default list, overwritten on every setup and used only as the
	 * merge source.
	 */
	public static final String ECC_META_INFO_FILENAME_PREPROCESSED = "Ecc_Package_Preprocessed.xml";

	/**
	 * Folder into which checkLoadId downloads a package before reading its header and deleting it
	 * again.
	 */
	public File downloadPath;
	public String eccHomeDir;
	
	/**
	 * Log level passed to LoggerCommand for the routine messages in this class; failures use
	 * SEVERE, FINE or INFO instead.
	 */
	public static final String LOG_SETTING = "CONFIG";
	
	/**
	 * Guards initialize() so it runs once. An IOException from file setup returns before this is
	 * set, so that case is tried again on the next call.
	 */
	private boolean initialized;
	/**
	 * Static switch set by main when its first argument is "console"; when set, eccTest prints
	 * each package it sees.
	 */
	public static boolean CONSOLE_OUTPUT = false;
	
	/**
	 * Only works out the home folder, <citiDir>/FixCentral; no file or network work happens until
	 * initialize() is called.
	 */
	public EccCommand(){
		eccHomeDir = CitiProperties.getCitiDir()+ System.getProperty("file.separator")+ "FixCentral";
		initialized = false;
	}
	
	/**
	 * Runs the setup steps in order: local files, download path, library root folder and
	 * initialization, health check, then loading the package table. Each later step runs only if
	 * the ones before it left eccWorks true.
	 */
	public void initialize(){
		if (initialized) return;
		File dir = new File(eccHomeDir);

		try {
			checkRequiredFilesForEcc();
		} catch (IOException e1) {
			eccStatusMessage = "FixCentral files setup - I/O exception occured";
			eccWorks = false;
			return;

		}
		// Unlike the two-argument constructor, this path is not created here, so the folder must
		// exist or be created before checkLoadId downloads into it.
		downloadPath = new File(CitiProperties.getCitiDir()+ System.getProperty("file.separator")+ "input"+	 System.getProperty("file.separator")+ "eccPackages");

		try {
			// The root data folder is given to the library both through Config and as a system
			// property. Both point at eccHomeDir, which checkRequiredFilesForEcc has just filled
			// with eccBase.properties and the connectivity folder.
			Config.setRootDataDirectory(dir);
			System.setProperty("com.ibm.ecc.common.Config.rootDataDirectory", eccHomeDir);
			
			Utilities.initialize();
			eccWorks = true;
		} catch (ECCException e) {
			eccStatusMessage = "General FixCentral Connection exception occured";
			eccWorks = false;
		}

		// The health check runs only after a successful initialize, so a library that failed to
		// start is never asked to check itself.
		boolean healthy = false;
		if (eccWorks) {
			healthy = Utilities.healthCheck();

			if (!healthy) {			
				eccWorks = false;
			}
		}

		if (eccWorks) System.out.print("FixCentral Connection Health check successful.");
		else          System.out.print("FixCentral Connection Health check failed!");

		if (eccWorks) {
			eccStatusMessage = "FixCentral functions successfully initialized";
			// Reads the merged list that checkRequiredFilesForEcc has just written into the xml
			// subfolder.
			eccMetaInformation = readEccPackageMetaInformation(ECC_META_INFO_FILENAME, eccHomeDir + System.getProperty("file.separator") + "xml");
		}
	
		// Set even when eccWorks ended false, so a failed initialization or health check is not
		// repeated by later calls.
		initialized = true;
		LoggerCommand.getInstance().execute(LOG_SETTING, "EccCommand", "initialize", "Initialize of EccCommands returns with: "+initialized);

	}
	
	/**
	 * Does the same setup as initialize() at once, but with caller-chosen home and download
	 * folders, and creates the download folder if it is missing. It does not set the initialized
	 * flag. mkdir creates only the last folder level, so the parent folders must already exist.
	 */
	public EccCommand(String eccHomeDir, String downPath) {
		this.eccHomeDir = eccHomeDir;
		File dir = new File(eccHomeDir);
		if (!dir.exists()) {
			dir.mkdir();
			System.out.println(eccHomeDir+System.getProperty("file.separator")+"xml"+" created");
		}

		try {
			checkRequiredFilesForEcc();
		} catch (IOException e1) {
			eccStatusMessage = "FixCentral files setup - I/O exception occured";
			eccWorks = false;
			return;

		}
		downloadPath = new File(downPath);
		if (!downloadPath.exists()) {
			downloadPath.mkdir();
			System.out.println(eccHomeDir+System.getProperty("file.separator")+downPath+" created");
		}

		try {
			Config.setRootDataDirectory(dir);
			System.setProperty("com.ibm.ecc.common.Config.rootDataDirectory", eccHomeDir);
			
			Utilities.initialize();
			eccWorks = true;
		} catch (ECCException e) {
			eccStatusMessage = "General FixCentral Connection exception occured";
			eccWorks = false;
		}

		boolean healthy = false;
		if (eccWorks) {
			healthy = Utilities.healthCheck();

			if (!healthy) {			
				eccWorks = false;
			}
		}

		if (eccWorks) System.out.print("FixCentral Connection Health check successful.");
		else          System.out.print("FixCentral Connection Health check failed!");	

		if (eccWorks) {
			eccStatusMessage = "FixCentral functions successfully initialized";
			eccMetaInformation = readEccPackageMetaInformation(ECC_META_INFO_FILENAME, eccHomeDir + System.getProperty("file.separator") + "xml");
		}
	}

	/**
	 * Makes sure the local files are in place. It creates the home and connectivity folders,
	 * writes eccBase.properties if it is absent, and copies the three connectivity files if they
	 * are missing. It then refreshes the preprocessed package list and merges it into
	 * Ecc_Package.xml. Copying comes first from the classpath, and falls back to the install
	 * folder found through the plugin bundle. An IOException from a fallback copy or from the
	 * refresh leaves the method early, and initialize then stops with eccWorks false.
	 */
	private void checkRequiredFilesForEcc() throws IOException{
		String citiDir = "";
		try {
			citiDir = PluginInformation.getAbsolutePath(Platform.getBundle("com.ibm.ts.citi.view")); 
		} catch (Exception e) { //Because we test also from tools
			citiDir = CitiProperties.getCitiDir();
		}
		System.out.println("CitiDir is :"+citiDir);
		// This relative path is used both as a classpath resource name and, on the fallback, under
		// citiDir.
		String eccResourceDir = "lib"+ System.getProperty("file.separator")+ "ecc_v1r10m0"+System.getProperty("file.separator")+"resources";

		File fEccBase = new File(eccResourceDir + System.getProperty("file.separator")+ "eccBase.properties");
		//Prepare "connectivity" folder
		String eccConnectivityFolder = eccHomeDir+System.getProperty("file.separator")+"connectivity";
		File fConnectivity = new File(eccConnectivityFolder);
		fConnectivity.getCanonicalPath();

		File dir = new File(eccHomeDir);
		if (!dir.exists()) {
			dir.mkdir();
			System.out.println(eccHomeDir+" created");
		}
		dir = new File(eccConnectivityFolder);
		if (!dir.exists()) {
			dir.mkdir();
			System.out.println(eccConnectivityFolder+" created");
		}
		File baseFile = new File(eccHomeDir + System.getProperty("file.separator")+ "eccBase.properties");
		if (!baseFile.exists()) {

			String crlf = System.getProperty("line.separator");
			
			// Backslashes are turned into forward slashes because java.util.Properties reads a
			// backslash as an escape character, which would break a Windows path.
			String connecFolder = eccConnectivityFolder.replace("\\", "/");
			
			
			// Written only when the file does not exist, so an eccBase.properties edited by hand
			// is kept.
			String base =
			"## ecc version: 1.10"+crlf+
			"TRACELOG_MAXSIZE_MB=20"+crlf+
			"TRACE_LEVEL=INFO"+crlf+
			"WS_TRACE_PROP_FILE=wsTrace.properties"+crlf+
			"PROFILE_PRODUCT_UPDATED=YES"+crlf+
			"CONNECTIVITY_CONFIG_DIR="+connecFolder+crlf+
			"WS_TRACE_LEVEL=ON"+crlf;

			
			try{
				FileWriter fstream = new FileWriter(baseFile);
				BufferedWriter out = new BufferedWriter(fstream);
				try {
					out.write(base);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();			
				// A write failure only clears eccWorks. Setup carries on, and the next run tries
				// the write again because the partly written file is removed.
				baseFile.delete();
				eccWorks = false;
			}
		}

		// Each of these files is copied only when it is missing; a file that is already there is
		// never overwritten.
		String[] fileNames = { "eccConnect.properties", "serviceProviderIBM.xml",	"TrustList.jks" };
		for (int i = 0; i < fileNames.length; i++) {
			File outputFile = new File(eccConnectivityFolder + System.getProperty("file.separator")+ fileNames[i]);
			if ((outputFile != null) && (!outputFile.exists())) {
				System.out.println("FixCentral Setup file is missing     :"+ eccConnectivityFolder + System.getProperty("file.separator")+ fileNames[i]);	
				
				// If the classpath lookup finds the resource, that stream is copied. Otherwise the
				// file is copied from the install folder, where a missing source file makes
				// copyFile throw FileNotFoundException out of this method.
				InputStream in = getClass().getClassLoader().getResourceAsStream(eccResourceDir+System.getProperty("file.separator")+ fileNames[i]);
				if (in != null){
					try{
					copyFromInputStream(in, outputFile);
					System.out.println("FixCentral Setup file has been copied:"+ eccConnectivityFolder + System.getProperty("file.separator")+ fileNames[i]);	
					}catch(Exception e){System.out.println("Exception copy"+e.getMessage()); outputFile.delete();}
				} else{
					System.out.println("resource reference for "+fileNames[i]+"is null");
					File inFile = new File(citiDir + System.getProperty("file.separator") + eccResourceDir+ System.getProperty("file.separator")+fileNames[i]);
					System.out.println("Try file copy:"+inFile.getAbsolutePath()+" ==>"+outputFile.getAbsolutePath());
					copyFile(inFile,outputFile);	
				} 
				// This final check only logs the result; a failed copy does not stop the setup
				// here.
				if (!outputFile.exists()){
					System.err.println("FixCentral Setup file copy failed    :"+ eccConnectivityFolder + System.getProperty("file.separator")+ fileNames[i]);	
				}else{
					System.out.println("FixCentral Setup file copy passed    :"+ eccConnectivityFolder + System.getProperty("file.separator")+ fileNames[i]);		
				}
			}
		}
		
		
		dir = new File(eccHomeDir + System.getProperty("file.separator")+ "xml");
		if (!dir.exists()) {
			dir.mkdir();
			System.out.println(eccHomeDir+System.getProperty("file.separator")+"xml"+" created");
		}

		//always refresh the preprocessed package list in the xml folder
		InputStream in = getClass().getClassLoader().getResourceAsStream(eccResourceDir+System.getProperty("file.separator")+ "Ecc_Package.xml");
		// Unlike the connectivity files, the preprocessed list is overwritten on every run, so it
		// always matches the bundled default.
		if (in != null){
			copyFromInputStream(in, new File(dir+System.getProperty("file.separator")+ "Ecc_Package_Preprocessed.xml"));	
			System.out.println("FixCentral Setup file has been copied:"+ dir + System.getProperty("file.separator") +"Ecc_Package_Preprocessed.xml");	
		}else{
			System.out.println("resource reference for Ecc_Package_Preprocessed.xml is null");
			File inFile = new File(citiDir + System.getProperty("file.separator") + eccResourceDir+ System.getProperty("file.separator")+"Ecc_Package.xml");

			File meta = new File (dir.getAbsolutePath()+System.getProperty("file.separator")+ "Ecc_Package_Preprocessed.xml");
			System.out.println("Try file copy:"+inFile.getAbsolutePath()+" ==>"+meta.getAbsolutePath());
			copyFile(inFile,meta);			
		}
		
		
		//Now merge the new default Ecc_Package_Preprocessed.xml with an existing Ecc_Package.xml file
		String destFilePath = eccHomeDir+System.getProperty("file.separator")+"xml";
		// Merge rule: if the existing Ecc_Package.xml can be read and getMaximumSizeForKeys over
		// its header keys returns 1, every source row whose FILE_NAME is not already in it is
		// appended. Any other case replaces it with the default list. For example, dest rows (a,
		// d) and source rows (a, b, c) give (a, d, b, c). Rows learned from downloads therefore
		// survive a refresh of the default list.
		DataBean source = readEccPackageMetaInformation(ECC_META_INFO_FILENAME_PREPROCESSED, destFilePath);
		DataBean dest;
		File destFile = new File (dir+System.getProperty("file.separator")+ "Ecc_Package.xml");
		if (destFile.exists()){
			try{
				dest = readEccPackageMetaInformation(ECC_META_INFO_FILENAME, destFilePath);
			} catch (Exception e) { dest = source;}
			String [] formatKeys = {"TYPE", "DATABEAN_ID", "ABS_PATH" };
			int formatNumber = dest.getMaximumSizeForKeys(formatKeys);
			if (formatNumber == 1){
				String [] keys = {"ECC_UPDATE_PACKAGE", "FILE_NAME" , "FILE_SIZE" , "FW_LEVEL" , "FW_LOADID"};
				int sourceSize = source.getMaximumSizeForKeys(keys);
				int destSize = dest.getMaximumSizeForKeys(keys);
				for (int i = 0; i < sourceSize; i++) {
					String fileName = source.getStringValue("FILE_NAME", i);
					String value = source.getStringValue("FILE_SIZE", i);
					if (!dest.containsPair("FILE_NAME", fileName)) {
						for (int j = 0; j < keys.length; j++) {
							dest.addValue(keys[j], source.getStringValue(keys[j], i));
						}		
					}
				}		
			}else{
				dest = source;
			}
		}else{
			dest = source;
		}
		// Always rewrites the working list, even when no row was added, so it carries the
		// DATABEAN_ID and ABS_PATH set by the writer.
		writeEccPackageMetaInformation(ECC_META_INFO_FILENAME, destFilePath, dest);
	}

	/**
	 * Closes the given input stream as well as the output, so the caller hands over ownership of
	 * fin. The output file is created or truncated and then filled in 1024-byte blocks.
	 */
	private static void copyFromInputStream(InputStream fin, File outputFile) throws IOException  {
		FileOutputStream fout = null;
		try {
			fout= new FileOutputStream(outputFile);  
			byte[] b = new byte[1024];  
			int noOfBytes = 0;  
			while( (noOfBytes = fin.read(b)) != -1 )  {  
			   fout.write(b, 0, noOfBytes);  
			}  
		} finally {
			fin.close();
			if (fout != null) fout.close();  
		}
	}	
	  
	/**
	 * The input file is opened before the try block, so a missing source throws before any output
	 * file is created; if creating the output fails, the finally block still closes the input.
	 */
	private static void copyFile(File inputFile, File outputFile) throws IOException  {
		FileInputStream fin = new FileInputStream(inputFile);  
		FileOutputStream fout = null;
		try {
			fout= new FileOutputStream(outputFile);  
			byte[] b = new byte[1024];  
			int noOfBytes = 0;  
			while( (noOfBytes = fin.read(b)) != -1 )  {  
			   fout.write(b, 0, noOfBytes);  
			}  
		} finally {
			fin.close();  
			if (fout != null) fout.close();  
		}
	}	

	/**
	 * Nothing happens for a null config. ACTION is matched as a substring, so any action text
	 * containing IDENTIFY takes this branch, which needs MODEL_NAME and SERIAL_NO at index 0 of
	 * content.
	 */
	@Override
	public void execute(DataBean config, DataBean content) {
		if (config != null){
			String action = config.getStringValue(KEY_ACTION, 0);

			if (action.indexOf("IDENTIFY")!=-1){
				String model = content.getStringValue("MODEL_NAME", 0);
				String serial= content.getStringValue("SERIAL_NO", 0);
				
				String productSubject = translateModelToFixCentralSubject(model,serial);
				
			}
						
		}
	}

	/**
	 * Changes the caller's bean in place before writing. It clears DATABEAN_ID and ABS_PATH and
	 * sets them again, so each keeps a single value as the merge check expects. It adds TYPE only
	 * when it is missing and appends an I18N value on every call. Because checkLoadId passes
	 * eccMetaInformation here, the cached table carries these header keys as well.
	 */
	public void writeEccPackageMetaInformation(String fileName, String filePath, DataBean contentBean) {

		DataBean configBean = new DataBean();

		configBean.addValue("DATABEAN_ID", "xml_WRITE");
		configBean.addValue(KEY_ACTION, "WRITE");

		contentBean.clear("DATABEAN_ID");
		contentBean.clear("ABS_PATH");
		contentBean.addValue("DATABEAN_ID", fileName);
		contentBean.addValue("ABS_PATH", filePath);
		if (!contentBean.containsKey("TYPE"))
			contentBean.addValue("TYPE", "CONFIG-ECCFILE");
		contentBean.addValue("I18N", "true");
		
		XmlCommand command = new XmlCommand();
		command.execute(configBean, contentBean);
	}

	/**
	 * XmlCommand gets a READ request built from the file name and folder; the content bean passed
	 * in is the one returned, holding whatever XmlCommand placed in it.
	 */
	private DataBean readEccPackageMetaInformation(String fileName, String filePath) {

		DataBean configBean = new DataBean();
		DataBean contentBean = new DataBean();

		configBean.addValue("TYPE", "CUSTOM-SETTING");
		configBean.addValue("DATABEAN_ID", "xml_READ");
		configBean.addValue(KEY_ACTION, "READ");

		contentBean.addValue("DATABEAN_ID", fileName);
		contentBean.addValue("ABS_PATH", filePath);

		XmlCommand command = new XmlCommand();
		command.execute(configBean, contentBean);

		return contentBean;
	}

	/**
	 * Each line is searched for five whitespace-separated fields, and group 4 maps to group 5. For
	 * example, "LTO5 HH drv_a ABC12 D8E1" adds ABC12 -> D8E1. A later line with the same fourth
	 * field overwrites the earlier one, lines that do not match are skipped, and a missing file
	 * gives an empty map.
	 */
	public Map<String, String> parseSupportedDrives(File inputFile) {
		Map<String, String> codeList = new HashMap<String, String>();

		try{ Scanner textReader = new Scanner(inputFile);
		String line = ""; 
		Pattern pat = Pattern.compile("\\s*(LTO[0-9])\\s+([FH]H)\\s+([\\w_]+)\\s+([\\w-_]+)\\s+([\\w]+)");
		while (textReader.hasNextLine())
		{
			line = textReader.nextLine();
			Matcher resultMatch = pat.matcher(line);
			if (resultMatch.find() ){
				if (resultMatch.groupCount()>=5){
					codeList.put(resultMatch.group(4), resultMatch.group(5));
				}
			}			      
		}
		textReader.close();
		} catch (FileNotFoundException e) {
			System.err.println("File not found");
			e.printStackTrace();
		}
		return codeList;
	}

	/**
	 * Checks substrings in a fixed order and returns the subject of the first match. A null model
	 * or one shorter than 3 characters returns null, and so does a model that matches nothing.
	 */
	public String translateModelToFixCentralSubject(String model, String serialNumber) {
		if (model == null || model.length() < 3) return null;
		
		if (model.indexOf("TD3") != -1) return "3580 Tape Drive and Express Model";
		if (model.indexOf("TD4") != -1) return "TS2340 Tape Drive Express";
		if (model.indexOf("TD5") != -1) return "TS2350 Tape Drive Express";
		if (model.indexOf("TD6") != -1) return "TS2360 Tape Drive";
		
		if (model.indexOf("HH3") != -1) return "TS2230 Tape Drive Express";
		if (model.indexOf("HH4") != -1) return "TS2240 Tape Drive";				
		if (model.indexOf("HH5") != -1) return "TS2250 Tape Drive Express";
		if (model.indexOf("HH6") != -1) return "TS2260 Tape Drive";
		
		if (model.indexOf("E05") != -1) return "TS1120 Tape Drive";
		if (model.indexOf("E06") != -1) return "TS1130 Tape Drive";
		if (model.indexOf("E07") != -1) return "TS1140 Tape Drive";
		
		if (model.indexOf("3572") != -1) return "TS2900 Tape Autoloader Express";
		if (model.indexOf("3573") != -1) return "TS3200 Tape Library Express";
		if (model.indexOf("3576") != -1) return "TS3310 Tape Library";
		if (model.indexOf("3577") != -1) return "TS3400 Tape Library";
		if (model.indexOf("3584") != -1) return "TS3500 Tape Library";
		return null;
	}

	/**
	 * TD and HH codes with the same digit map to the same LTO id, and the three E codes share one
	 * id. A null or too short model gives null, but an unknown model gives an empty string.
	 */
	public String translateModelToUpdateId(String model ) {
		if (model == null || model.length() < 3) return null;
		
		if (model.indexOf("TD3") != -1) return "LTO3";
		if (model.indexOf("TD4") != -1) return "LTO4";				
		if (model.indexOf("TD5") != -1) return "LTO5";
		if (model.indexOf("TD6") != -1) return "LTO6";		
		
		if (model.indexOf("HH3") != -1) return "LTO3";
		if (model.indexOf("HH4") != -1) return "LTO4";
		if (model.indexOf("HH5") != -1) return "LTO5";
		if (model.indexOf("HH6") != -1) return "LTO6";		
		
		if (model.indexOf("E05") != -1) return "3592";
		if (model.indexOf("E06") != -1) return "3592";
		if (model.indexOf("E07") != -1) return "3592";		
				

		return "";
	}

	/**
	 * A failed download is only printed; callers find out by checking whether the file exists, as
	 * checkLoadId does with canRead.
	 */
	public void downloadPackage(UpdatePackage upackage, UpdateOrderContext uoc){

		try {

			upackage.download(uoc);			
		} catch (ECCException ece) {
			System.err.println("identifyUpdates() call failed! Generated exception: ");
			System.err.println(ece.toString());
		}
	}

	/**
	 * Orders every firmware update for one product component and attaches the returned packages
	 * below parent. With includeRequisites, only packages named in parent's requisites are kept,
	 * grouped into one component per update id and filtered by load id; metadata packages go under
	 * those components in a second pass. Without it, every package goes directly under parent. An
	 * ECCException from the order is only logged, and nothing is attached.
	 */
	public void eccTest(String productSubject, String updateId, DeviceTreeComponent parent, boolean includeRequisites) {

		try {
			String logMsg = "productSubject:"+productSubject+" updateId:"+updateId+" parent:"+parent.componentName+" includeRequisites:"+includeRequisites;
			LoggerCommand.getInstance().execute(LOG_SETTING, "EccCommand", "eccTest", "***** Starting eccTest for " + logMsg);

			UpdateOrderContext uoc = new UpdateOrderContext();
			//Prepare required identity
			Identity myIdentity = new Identity();
			myIdentity.setName("ITDT ecc client usage");
			uoc.setSubmitter(myIdentity);

			uoc.setUpdateIds(new String[] { "all" });

			uoc.setIncludeData(true);
			uoc.setIncludeMetaData(true);

			// Sends the caller's flag on as it is; the same flag later chooses between the two
			// ways of building the tree.
			if (!includeRequisites) uoc.setIncludeRequisites(false);
			else uoc.setIncludeRequisites(true);


			Identity subject = new Identity();
			subject.setProduct(productSubject); //ibm/Storage_Tape/LTO5 Tape Drive
			subject.setComponent(updateId);
			subject.setType(IdentityType.firmware);
			uoc.setSubject(subject);

			uoc.setIncludeSupersedes(false);

			// Transports are listed DDP first, then HTTP, in the single delivery preference.
			Transport[] tps = new Transport[] { Transport.DDP, Transport.HTTP };
			DataPortPreference dpp = new DataPortPreference();

			dpp.setTransport(tps);
			DeliveryPreference fedex = new DeliveryPreference();
			fedex.setDataPortPreference(dpp);
			DeliveryPreference dpArray[] = { fedex };
			uoc.setDeliveryPreference(dpArray);
			uoc.orderUpdates();

			uoc.getState();

			UpdatePackage[] packages = uoc.getUpdatePackages();

			Requisite[] requisites = parent.requisite;
			for (int j = 0; requisites != null && j < requisites.length; j++) {
				Requisite req = requisites[j];
				LoggerCommand.getInstance().execute(LOG_SETTING,"EccCommand", "eccTest", "The parent requisite #"+j+" is "+req.getUpdateId());			
			}			

			// A null package array leaves the tree unchanged and only logs a message.
			if (packages != null) {
				Vector<DeviceTreeComponent> associatedUpId = new Vector<DeviceTreeComponent>();

				for (int i = 0; i < packages.length; i++) {
					UpdatePackage uPackage = packages[i];
					if (uPackage != null) {
						UpdatePackageState packagestate = uPackage.getState();
						// Packages in error state are skipped here and again in the metadata pass
						// below.
						if (packagestate.equals(UpdatePackageState.error)) {
							continue;
						}
						if (CONSOLE_OUTPUT) System.out.println("File:" + uPackage.getDownloadFilename() + " Description:" + uPackage.getDescription()+ " Descriptor:" + uPackage.getDescriptor().get_value());
						
						// Keeps a package only when its update id equals a requisite's id,
						// ignoring case. Metadata packages are held back for the second pass.
						if (includeRequisites) {
							//only packages listed in the parent's requisites are taken
	
							boolean isInReqList = false;
							for (int j = 0; requisites != null && j < requisites.length; j++) {
								Requisite req = requisites[j];
								if (req.getUpdateId().equalsIgnoreCase(uPackage.getUpdateId())) {
									isInReqList = true;
									break;
								}
							}
							if (!isInReqList) continue;
	
							DeviceTreeECCPackage dtep = new DeviceTreeECCPackage(uPackage.getDownloadFilename().toString(), uPackage, uoc);
							if (!dtep.isMetaData()) {
	
								DataBean loadId = null;
								boolean addToTree = false;
								Object o = parent.getParent();
								if (o instanceof DeviceTreeElementDevice) {
									DeviceTreeElementDevice dted = (DeviceTreeElementDevice) o;
	
									// For a device that is not a changer, the package goes into
									// the tree only if its FW_LOADID equals the device's loadId,
									// ignoring case. Changers take every requisite package without
									// a load id check.
									if ((!dted.isChanger && !dtep.isMetaData())) {
										loadId = checkLoadId(uPackage, uoc);
										if (loadId != null) {
											String codeLoadId = loadId.getValue("FW_LOADID", 0).toString();
											if (codeLoadId != null && codeLoadId.equalsIgnoreCase(dted.loadId)) {
												addToTree = true;
												LoggerCommand.getInstance().execute(LOG_SETTING, "EccCommand", "eccTest", "Right loadid("+codeLoadId+") found for package "+uPackage.getUpdateId());
											}
										}
									}
	
									// associatedUpId holds one component per update id. A
									// component may be created while its first package fails the
									// load id check and then be attached when a later package with
									// the same id passes. For example, if p1 and p2 both carry
									// update id U and only p2 matches, U is attached holding p2
									// alone.
									int index = -1;
									for (int j = 0; j < associatedUpId.size(); j++) {
										DeviceTreeComponent dtComp = associatedUpId.get(j);
										if (dtComp.name.equalsIgnoreCase(uPackage.getUpdateId())) {
											index = j;
											break;
										}
									}
	
									DeviceTreeComponent dtc = null;
									if (index >= 0) {
										dtc = associatedUpId.get(index);
	
									}
									else{
	
										String license = "";
										// The licence number of the new component is copied from
										// parent.
										if (parent instanceof DeviceTreeComponent) {
											license =  ((DeviceTreeComponent)parent).licenseNumber;
										}
										dtc = new DeviceTreeComponent(uPackage.getUpdateId(), uPackage.getUpdateId(), null, license);//Create new
										associatedUpId.add(dtc);
										LoggerCommand.getInstance().execute(LOG_SETTING, "EccCommand", "eccTest", "Creating Associated UpdateId: "+dtc.description);
	
										if (addToTree || dted.isChanger) {
											parent.addElement(dtc);
											dtc.parent = parent;
										}
									}
	
									if (addToTree || dted.isChanger) {
										// A component that was created earlier but not attached is
										// attached here the first time one of its packages
										// qualifies, so it is never added to parent twice.
										if (dtc.parent == null) {
											parent.addElement(dtc);
											dtc.parent = parent;
										}
										//add ECC Package to the associated component
										dtc.addElement(dtep);
										dtep.parent = dtc;
									}
								}
							}
						}else{
							//is not a part of any requisites list
								
								DeviceTreeECCPackage dtep = new DeviceTreeECCPackage(uPackage.getDownloadFilename().toString(), uPackage, uoc);								
								// Without requisite filtering, every package that is not in error,
								// metadata packages included, goes directly under parent.
								parent.addElement(dtep);
								dtep.parent = parent;
								
								Object o = parent.getParent();
								if (o instanceof DeviceTreeElementDevice) {
									DeviceTreeElementDevice dted = (DeviceTreeElementDevice) o;
									if ((!dted.isChanger && !dtep.isMetaData())) {	
										DataBean loadId = null;								
										// For non-changer devices checkLoadId runs only for its
										// effect of recording the package in eccMetaInformation
										// and Ecc_Package.xml; the returned bean is not used.
										loadId = checkLoadId(uPackage, uoc);
									}
								}								
						}							
					}
				}
				
				//Attach metadata packages to their associated update id components
				for (int i = 0; i < packages.length; i++) {
					
					if (packages[i] != null) {
						UpdatePackageState packagestate = packages[i].getState();
						if (packagestate.equals(UpdatePackageState.error)) {
							continue;
						}
						int index = -1;
						
						Descriptor desc = packages[i].getDescriptor();

						// A metadata package is attached to the component with the same update id.
						// associatedUpId is filled only in requisite mode, so in the other mode
						// this pass attaches nothing.
						if (desc.get_value().contains("metadata")) {
							for (int j = 0; j < associatedUpId.size(); j++) {
								DeviceTreeComponent dtComp = associatedUpId.get(j);
								if (dtComp.name.equalsIgnoreCase(packages[i].getUpdateId())) {
									index = j;
									break;
								}
							}		
							
							DeviceTreeComponent dtc = null;
							if (index != -1) {
								dtc = associatedUpId.get(index);
								DeviceTreeECCPackage dtep = new DeviceTreeECCPackage(packages[i].getDownloadFilename().toString(), packages[i], uoc);
								dtc.addElement(dtep);
								dtep.parent = dtc;	
							}
						}
					}
				}
			} else {
				// The log is written for the case where the order returned no package array.
				LoggerCommand.getInstance().execute(LOG_SETTING, "EccCommand", "eccTest","No packages returned!");
			}
			LoggerCommand.getInstance().execute(LOG_SETTING, "EccCommand", "eccTest", "***** Finished eccTest for "+logMsg);
			
		} catch (ECCException ece) {
			LoggerCommand.getInstance().execute("SEVERE", "EccCommand", "eccTest","Order Updates failed - " + ece.getMessage());
		} 
	}

	// Determine installable updates for specified product/component
	public Map<String, String> eccIdentify(String productSubject) {
		// Maps each non-empty subject component name to its expansion's update id. A later
		// expansion naming the same component overwrites the earlier one. The context is closed on
		// both the success and the exception path, and a failure returns whatever was collected
		// before it, possibly an empty map.
		Map<String, String> comps = new HashMap<String, String>(); 
		UpdateOrderContext uoc = null;
		try {
			uoc = new UpdateOrderContext();
			
			// Asks FixCentral to report only the last superseding update of each chain.
			uoc.setSelectSupersedes(SelectSupersedes.lastSupersedingOnly);
			
			//Prepare required identity
			Identity myIdentity = new Identity();
			myIdentity.setName("Electronic Service Agent");
			uoc.setSubmitter(myIdentity);			
			
			Identity subject = new Identity();
			subject.setProduct(productSubject);
			uoc.setSubject(subject);

			uoc.setUpdateIds(new String[] { "all" });
			uoc.setIncludeData(true);
			uoc.setIncludeMetaData(true);
			uoc.setIncludeUpdateIdExpansionDetail(true);

			uoc.identifyUpdates();

			UpdateIdExpansionDetail[] idDetails = uoc.getUpdateIdExpansionDetail();

			if (idDetails != null) {
				for (int i = 0; i < idDetails.length; i++) {
					UpdateIdExpansionDetail idDetail = idDetails[i];
					MetaData[] md = idDetail.getMetaData();

					for (int k = 0; k < md.length; k++) {
						UpdateMetaData umd = (UpdateMetaData) md[k];
						UpdateMetaData[] umds = umd.getUpdateMetaData();

						for (int j = 0; j < umds.length; j++) {
							Identity[] identities = umds[j].getSubject();

							for (int l = 0; l < identities.length; l++) {
								if ((identities[l].getComponent() != null) && (!identities[l].getComponent().equals(""))) {
									comps.put(identities[l].getComponent(), idDetail.getUpdateId());
								}

							}
						}
					}
				}
			} else {
				System.err.println("No identifiers returned for specified id(s)!");
			}
			uoc.close();
		} catch (ECCException e) {
			System.err.println("Exception caught");
			System.err.println(e.getECCMessage());
			if (uoc != null) uoc.close();
		}
		return comps;
	}
	
	/**
	 * Builds one DeviceTreeComponent per distinct component name. The first error-free metadata
	 * entry that names a component wins. Blank names are skipped after trimming. parent.components
	 * is replaced by the new list even when the query fails, in which case the list is empty.
	 * Components are then added to parent in the sorted key order of the TreeMap, so "A" comes
	 * before "B" whatever order FixCentral used.
	 */
	public List<DeviceTreeComponent> eccIdentifyComponents(String productSubject, DeviceTreeElementDevice parent, boolean lastSuperseding) {
		LoggerCommand.getInstance().execute("FINE", "EccCommand", "eccIdentifyComponents", "FixCentral: Identify Components for: "+productSubject);
		Map<String, String> comps = new TreeMap<String, String>(); 		

		List<DeviceTreeComponent> components = new ArrayList<DeviceTreeComponent>();

		UpdateOrderContext uoc = null;
		try {
			uoc = new UpdateOrderContext();
			
			// Without lastSuperseding, superseded updates are left out of the reply instead of
			// keeping only the latest one.
			if (lastSuperseding){
				uoc.setSelectSupersedes(SelectSupersedes.lastSupersedingOnly);
			}
			else{
				uoc.setIncludeSupersedes(false);
			}
			
			Identity myIdentity = new Identity();
			myIdentity.setName("Electronic Service Agent");
			uoc.setSubmitter(myIdentity);					
			
			Identity subject = new Identity();
			subject.setProduct(productSubject);
			uoc.setSubject(subject);

			uoc.setUpdateIds(new String[] { "all" });
			uoc.setIncludeData(true);
			uoc.setIncludeMetaData(true);
			uoc.setIncludeUpdateIdExpansionDetail(true);

			uoc.identifyUpdates();

			uoc.getExpandGroups();
			uoc.getUpdateScopes();

			UpdateIdExpansionDetail[] idDetails = uoc.getUpdateIdExpansionDetail();

			if (idDetails != null) {
				for (int i = 0; i < idDetails.length; i++) {
					UpdateIdExpansionDetail idDetail = idDetails[i];
					MetaData[] md = idDetail.getMetaData();

					for (int k = 0; k < md.length; k++) {
						UpdateMetaData umd = (UpdateMetaData) md[k];
						Requisite [] reqs = umd.getRequisite();
						UpdateMetaData[] umds = umd.getUpdateMetaData();

						for (int j = 0; j < umds.length; j++) {
							Identity[] identities = umds[j].getSubject();

							for (int l = 0; l < identities.length; l++) {
								if ((identities[l].getComponent() != null)&&(!identities[l].getComponent().trim().equals("")) && (!comps.containsKey(identities[l].getComponent()))) {
									// Entries carrying an error are skipped without recording the
									// name, so a later error-free entry for the same component can
									// still be taken.
									if (umd.getError() == null){
										String updateId = idDetail.getUpdateId();
										comps.put(identities[l].getComponent(), updateId );
										components.add( new DeviceTreeComponent(identities[l].getComponent(), updateId, reqs, umd.getLicense()));
									}
								}
							}
						}
					}
				}
			} else {
				System.err.println("No identifiers returned for specified ids!");
				LoggerCommand.getInstance().execute("INFO", "EccCommand", "eccIdentifyComponents", "FixCentral: No identifiers returned for specific ids!");
			}
			uoc.close();
		} catch (ECCException e) {
			System.err.println((e.getCause() != null ? e.getCause() : e).getLocalizedMessage());
			System.err.println(e.getECCMessage());
			LoggerCommand.getInstance().execute("INFO", "EccCommand", "eccIdentifyComponents", "FixCentral: failed - "+ 
						(e.getCause() != null ? e.getCause() : e).getLocalizedMessage() + 
						"\n" +
						e.getECCMessage());
			if (uoc != null) uoc.close();
		}
		// Set before the attach loop, so parent.components holds the list even if no component is
		// added to parent as a child.
		parent.components = components;		
		
		//Now put all the associated package ids into right component
		for (Map.Entry<String, String> e : comps.entrySet()) {			
			String componentName = e.getKey();
			String value = e.getValue();
			
			for (int i = 0; i < components.size(); i++) {
				DeviceTreeComponent dtc = components.get(i);
				if (dtc.componentName.equalsIgnoreCase(componentName)) {
					parent.addElement(dtc);
					dtc.setParent(parent);
				}
			}			
		}
		return components;
	}

	/**
	 * Returns a bean with the five package columns, or null for LTO1 or LTO2 descriptions and when
	 * the package could not be downloaded or read. A cache hit copies the first matching row by
	 * FILE_NAME. A miss downloads the package and reads its header. It then appends a row to
	 * eccMetaInformation, rewrites Ecc_Package.xml and deletes the downloaded file.
	 * eccMetaInformation must not be null.
	 */
	public DataBean checkLoadId(UpdatePackage uPackage, UpdateOrderContext uoc) {

		DataBean retValue = null;

		// The download path must be set before the download, and it is also used to build the path
		// of the file that is read afterwards.
		uPackage.setDownloadPathname(downloadPath);
		String fileName = uPackage.getDownloadFilename().toString();
		
		String description = uPackage.getDescription();
		if (description.contains("LTO1") || description.contains("LTO2")) return retValue; //Return null for LTO1 or LTO2  - no loadId
		
		// Keyed by file name only, so the download and header read happen at most once per file
		// name while the written list is kept.
		if (eccMetaInformation.containsPair("FILE_NAME", fileName)) {
			int index = eccMetaInformation.indexOf("FILE_NAME", fileName);
			retValue = new DataBean();
			retValue.addValue("ECC_UPDATE_PACKAGE", eccMetaInformation.getStringValue("ECC_UPDATE_PACKAGE", index));
			retValue.addValue("FILE_NAME", eccMetaInformation.getStringValue("FILE_NAME", index));
			retValue.addValue("FILE_SIZE", eccMetaInformation.getStringValue("FILE_SIZE", index));
			retValue.addValue("FW_LEVEL", eccMetaInformation.getStringValue("FW_LEVEL", index));
			retValue.addValue("FW_LOADID", eccMetaInformation.getStringValue("FW_LOADID", index));

		}
		else {
			// Download update package if it is needed
			System.out.println("Downloading update package:" + uPackage.getDownloadPathname()+"/"+uPackage.getDownloadFilename());
			downloadPackage(uPackage, uoc);

			File f = new File(uPackage.getDownloadPathname() + "/" + fileName);
			if ((f != null) && f.canRead()) {
				FileInputStream fis = null;
				int nRead = -1;
				// Only the first 256 bytes are read, enough to reach the header fields at offsets
				// 8 and 12.
				byte[] barray = new byte[256];
				try {
					fis = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					nRead = fis.read(barray, 0, 256);
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A read of -1 means the file was empty, and then nothing is recorded and null is
				// returned.
				if (nRead != -1) {
					// Takes 4 characters starting at offset 12, and an int at offset 8 printed as
					// uppercase hex without leading zeros. For example, 0x0A2B becomes "A2B",
					// which is what eccTest compares with the device's load id.
					String fwLevel = DataFormat.getFixedString(barray, 12, 4);
					int loadId = DataFormat.getValueAsIntMoto(barray, 8);
					String codeLoadId = Integer.toHexString(loadId).toUpperCase();

					System.out.println("FILE_NAME:"+ fileName);
					System.out.println("FILE_SIZE:"+ uPackage.getSize());
					System.out.println("FILE_DESC:"+ uPackage.getDescription());
					System.out.println("FW_LEVEL:" + fwLevel);
					System.out.println("FW_LOADID:"+ codeLoadId);

					// The new row is appended at the end and the whole table is written at once,
					// so the next lookup for this file name is answered from the cache, even in a
					// later run.
					eccMetaInformation.addValue("ECC_UPDATE_PACKAGE", uPackage.getDescription());
					eccMetaInformation.addValue("FILE_NAME", fileName);
					eccMetaInformation.addValue("FILE_SIZE", uPackage.getSize());
					eccMetaInformation.addValue("FW_LEVEL", fwLevel);
					eccMetaInformation.addValue("FW_LOADID", codeLoadId);

					writeEccPackageMetaInformation(ECC_META_INFO_FILENAME,eccHomeDir + System.getProperty("file.separator") + "xml", eccMetaInformation);

					retValue = new DataBean();
					retValue.addValue("ECC_UPDATE_PACKAGE", uPackage.getDescription());
					retValue.addValue("FILE_NAME", fileName);
					retValue.addValue("FILE_SIZE", uPackage.getSize());
					retValue.addValue("FW_LEVEL", fwLevel);
					retValue.addValue("FW_LOADID", codeLoadId);
				}
			}
			//Delete downloaded file
			f.delete();
		}

		return retValue;
	}

	/**
	 * Batch run that regenerates the package list. For every model it finds the components, orders
	 * their packages and records load ids. Library models, whose codes start with 35, use
	 * requisite mode and the others do not. If the result is larger, it is copied over the bundled
	 * list.
	 */
	public static void main(String[] args) {

		// Only a first argument equal to "console", ignoring case, turns on CONSOLE_OUTPUT.
		if (args != null && args.length>=1 && args[0].compareToIgnoreCase("console") == 0){
			CONSOLE_OUTPUT = true;
		}
		
		System.out.println("Generate ECC packages list (loadid, fw-name, size, etc. ....");
		String homeDir = System.getProperty("user.home")+System.getProperty("file.separator")+".itdt-ge"+System.getProperty("file.separator")+"FixCentral";
		String downloadPath = homeDir+System.getProperty("file.separator")+"download";
		
		String citiDir = System.getProperty("user.dir");
		// citi.dir and citi.log.dir are set before LoggerCommand.getInstance() runs, so the logger
		// sees them.
		System.setProperty("citi.dir"    ,citiDir);
		String citiLogDir = citiDir + System.getProperty("file.separator") + "log";
		System.setProperty("citi.log.dir",citiLogDir);

		LoggerCommand logger = LoggerCommand.getInstance();
		System.setProperty("citi.config.dir",citiDir + System.getProperty("file.separator") +"configs");
		
		EccCommand ecc = new EccCommand(homeDir, downloadPath);
		System.out.println("Ecc Initialize result:"+ecc.eccWorks);
		
		String [] models = {"3572", "3573", "3576", "3577", "3584", "TD3", "TD4", "TD5","TD6", "HH3", "HH4", "HH5", "HH6", "E05", "E06", "E07"};
		for (int i=0; i <models.length; i++){
			// Each subject is built by adding the prefix to the translated name. All listed models
			// have a translation, so none produces the text "null".
			String productSubject = "ibm/Storage_Tape/"+ecc.translateModelToFixCentralSubject(models[i], "");
			DeviceTreeElementDevice dte = new DeviceTreeElementDevice("111111111", models[i], "0000", "174711b0");
			List<DeviceTreeComponent> comps = ecc.eccIdentifyComponents(productSubject,  dte, true);
			System.out.println("Searching components for:"+productSubject);
			for (int index = 0; index<comps.size(); index++){			
				DeviceTreeComponent dtc = comps.get(index);
				if (models[i].startsWith("35")){ //35 -> modelId for library
					ecc.eccTest(productSubject, dtc.componentName, dtc, true);
				}else{
					ecc.eccTest(productSubject, dtc.componentName, dtc, false);
				}
			}
		}

		File newEcc = new File(homeDir+System.getProperty("file.separator")+"xml"+System.getProperty("file.separator")+"Ecc_Package.xml");			

		String eccResourceDir = citiDir + System.getProperty("file.separator") +"lib"+ System.getProperty("file.separator")+ "ecc_v1r10m0" +System.getProperty("file.separator")+"resources";
		
		File oldEcc = new File(eccResourceDir+System.getProperty("file.separator")+ "Ecc_Package.xml");
		
		// Byte size is the only test. File.length() returns 0 for a missing file, so a missing
		// bundled list is always replaced once the generated one has content.
		if ((oldEcc == null)||(oldEcc.length() < newEcc.length())){
			String msg = "\n\nThe file          : " + oldEcc.getName()+" "+oldEcc.length()+" bytes\n";
			 msg+= "will be replaced with:  " + newEcc.getName()+  " "+newEcc.length()+" bytes\n";
			
			
			System.out.println(msg);
			try {
				copyFile(newEcc,oldEcc);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		System.out.println("\n\nDONE!!!");
		// The logger is closed only at the very end, after every query and the copy have logged
		// their results.
		logger.close();
	}
}
