/*
 * Tree node for one device, named by its serial number. A null loadId marks the device as a
 * changer and is stored as "", so loadId is never null after construction.
 */
package com.ibm.ts.citi.ecc_client;

import java.util.List;

public class DeviceTreeElementDevice extends DeviceTreeModel {

    private String serialNumber;
    private String modelNumber;
    public String uCode;
    public String loadId;
    public boolean isChanger = false;
    /**
     * Starts null. EccIdentifyThread reads this list from a changer and skips the changer's drives
     * while it is still null.
     */
    public List<DeviceTreeComponent> components;
    
    public DeviceTreeElementDevice(String serialNumber, String modelNumber, String uCode, String loadId) {
        super(serialNumber);
        this.serialNumber = serialNumber;
        this.modelNumber =modelNumber;
        this.uCode = uCode;
        this.loadId = loadId;
        if ( loadId == null) {
        	this.isChanger = true;
        	this.loadId = "";
        }
        components = null;
    }
    

    public String getSerialNumber() { return this.serialNumber;}
    public String getModelNumber() { return this.modelNumber;}


    
}
