// Stand-in for com.ibm.ecc.protocol.updateorder.Requisite of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol.updateorder;

/** An update another update requires. */
public class Requisite {

    private final String updateId;

    public Requisite(String updateId) {
        this.updateId = updateId;
    }

    public String getUpdateId() {
        return updateId;
    }
}
