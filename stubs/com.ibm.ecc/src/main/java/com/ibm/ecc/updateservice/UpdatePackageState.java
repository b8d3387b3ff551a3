// Stand-in for com.ibm.ecc.updateservice.UpdatePackageState of the ECC client library, which cannot be had.
package com.ibm.ecc.updateservice;

/** available: in the catalog; downloaded: copied to the download path; error: its file is missing. */
public enum UpdatePackageState {
    available, downloaded, error;

    public String getValue() {
        return name();
    }
}
