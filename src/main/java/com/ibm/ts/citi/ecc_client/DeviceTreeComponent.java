package com.ibm.ts.citi.ecc_client;

import com.ibm.ecc.protocol.updateorder.Requisite;

/**
 * A FixCentral component of a device, or an update id grouping packages. The tree shows the
 * description; the licence must be accepted once before its packages are fetched.
 */
public class DeviceTreeComponent extends DeviceTreeModel {

    public String componentName;
    public String description;
    public Requisite[] requisite;
    public String licenseNumber;
    private boolean licenseAccepted = false;

    public DeviceTreeComponent(String componentName, String description, Requisite[] requisite, String licenseNumber) {
        super(componentName);
        this.componentName = componentName;
        this.description = description;
        this.requisite = requisite;
        this.licenseNumber = licenseNumber;
    }

    public boolean getLicenseAccepted() { return this.licenseAccepted;}

    public void setLicenseAccepted(boolean accepted) { this.licenseAccepted = accepted;}
}
