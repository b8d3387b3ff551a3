/*
 * Command-line query that lists the fix packages of a product. identifyPackagesOfComponent fills
 * an UpdateOrderContext, orders the updates, keeps only packages whose descriptor contains
 * "installable-unit.fix", and prints and returns their update ids. main sets the directory
 * properties, creates the logger and an EccCommand, finds components for a sample device, and
 * queries each component. It then queries the whole product and prints those ids as a
 * comma-separated, quoted list.
 */
package com.ibm.ts.citi.ecc_client;

import com.ibm.ecc.protocol.DataPortPreference;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.IdentityType;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.DeliveryPreference;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.ts.citi.logging.LoggerCommand;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EccGetITDTPackages {

    /**
     * Returns the update ids of matching packages. It returns null when the order yields no
     * package array, and the ids collected so far, usually an empty list, when any exception is
     * caught and printed. A null updateId throws inside the try and is caught, giving an empty
     * list.
     */
    public static List<String> identifyPackagesOfComponent(String productSubject, String updateId,
            boolean includeRequisites) {

        List<String> list = new ArrayList<String>();

        try {
            UpdateOrderContext uoc = new UpdateOrderContext();

            Identity myIdentity = new Identity();
            myIdentity.setName("ITDT ecc client usage");
            uoc.setSubmitter(myIdentity);
            // Asks for all update ids; narrowing to one component is done through the subject
            // below.
            uoc.setUpdateIds(new String[] { "all" });

            // Further properties that maybe used for order requests:
            uoc.setIncludeData(true); // get data references
            uoc.setIncludeMetaData(true); // get metadata for the update package
            // The includeRequisites argument is passed through unchanged.
            if (!includeRequisites)
                uoc.setIncludeRequisites(false);
            else
                uoc.setIncludeRequisites(true);

            // the subject you will be requesting updates for
            Identity subject = new Identity();
            subject.setProduct(productSubject);
            // An empty updateId leaves the subject at product level, so the query covers the whole
            // product; otherwise the component is set with type "other".
            if (updateId.length() > 0) {
                subject.setComponent(updateId);
                subject.setType(IdentityType.other);
            }
            uoc.setSubject(subject);

            uoc.setIncludeSupersedes(false);

            // Specify the delivery preference
            Transport[] tps = new Transport[] { Transport.DDP, Transport.HTTP };
            // DDP and HTTP are both offered within a single delivery preference.
            DataPortPreference dpp = new DataPortPreference();
            dpp.setTransport(tps);
            DeliveryPreference fedex = new DeliveryPreference();
            fedex.setDataPortPreference(dpp);
            DeliveryPreference[] dpArray = new DeliveryPreference[] { fedex };
            uoc.setDeliveryPreference(dpArray);

            // orders the updates; communicates with ECC service
            uoc.orderUpdates();

            // Check order status
            uoc.getState();

            UpdatePackage[] packages = uoc.getUpdatePackages();

            if (packages != null) {
                for (UpdatePackage uPackage : packages) {
                    // Each link of the chain is checked, so a package with no descriptor or no
                    // descriptor value is skipped rather than failing the whole loop.
                    if (uPackage != null && uPackage.getDescriptor() != null
                            && uPackage.getDescriptor().get_value() != null
                            && uPackage.getDescriptor().get_value()
                                    .contains("installable-unit.fix")) {

                        // The date is printed as year/month/day next to each kept id.
                        DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                        String formattedDate = df.format(uPackage.getDateTime().getTime());
                        System.out.println("  ...." + uPackage.getUpdateId() + "  ("
                                + formattedDate + ")");
                        list.add(uPackage.getUpdateId());
                    }

                }
            } else {
                // Null here is how callers tell "no packages returned" apart from an empty
                // filtered list.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    
    public static void main(String[] args) {

        String productSubject = "ibm/Storage_Tape/IBM Tape Diagnostic Tool ITDT";
        System.out.println("Generate ECC query for product: " + productSubject + "\n\n");

        // Home directory to keep updated
        String homeDir = System.getProperty("user.home") + System.getProperty("file.separator")
                + ".itdt-ge" + System.getProperty("file.separator") + "FixCentral";
        String downloadPath = homeDir + System.getProperty("file.separator") + "download";

        // The working directory becomes citi.dir; log and configs are its subdirectories. For
        // example, "/opt/itdt" gives "/opt/itdt/log" and "/opt/itdt/configs".
        String citiDir = System.getProperty("user.dir");
        System.setProperty("citi.dir", citiDir);
        String citiLogDir = citiDir + System.getProperty("file.separator") + "log";
        System.setProperty("citi.log.dir", citiLogDir);
        LoggerCommand logger = LoggerCommand.getInstance(); // instantiate the logger class

        String citiConfigDir = citiDir + System.getProperty("file.separator") + "configs";
        System.setProperty("citi.config.dir", citiConfigDir);
        
        // Instantiate the ECC command for further operations
        EccCommand ecc = new EccCommand(homeDir, downloadPath);

        
        // Identify components and update packages
        // query the device  (OPTIONAL - provide components)
	    	DeviceTreeElementDevice dte = new DeviceTreeElementDevice("111111111", "ITDT", "0000", "174711b0");
        
        // The component list is used without a null check.
        List<DeviceTreeComponent> comps = ecc.eccIdentifyComponents(productSubject, dte, true);
        System.out.println("\n\nNumber of components found: " + comps.size());		
        for (DeviceTreeComponent comp : comps ) { 
            System.out.println("ComponentName: " + comp.componentName);		
        	// The returned ids are discarded; this call only prints each fix found for the
        	// component.
        	identifyPackagesOfComponent(productSubject, comp.componentName, true);
        }

        // query overall packages
        System.out.println("\n\nOthers (i.e. all w & w/o a component assigned) ......");
        // An empty component id queries every package of the product, with or without a component.
        List<String> list = identifyPackagesOfComponent(productSubject, "", true);
        
        
        // print a SQL query string
        System.out.println("\n\nSQL String for the fix id's");
        String sqlString = "";
        // A null list, which means no packages came back, prints an empty line.
        if ( list != null ) {
            for ( String s : list) {
            	sqlString += "'" + s + "'";
            	// A comma follows every item except the last; for example, ["a", "b"] gives
            	// "'a','b'".
            	if( list.indexOf(s) != list.size()-1 ) {
            		sqlString += ",";
            	}
            }
        }
        System.out.println(sqlString);
        
        System.out.println("\n\nDONE!!!");
        // Closes the logger created at the start, after all output is printed.
        logger.close();
    }

}
