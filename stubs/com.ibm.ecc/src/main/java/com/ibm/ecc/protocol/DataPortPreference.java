// Stand-in for com.ibm.ecc.protocol.DataPortPreference of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol;

public class DataPortPreference {

    private Transport[] transport;

    public void setTransport(Transport[] transport) {
        this.transport = transport;
    }
}
