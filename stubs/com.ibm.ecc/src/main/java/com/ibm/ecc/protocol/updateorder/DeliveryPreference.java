// Stand-in for com.ibm.ecc.protocol.updateorder.DeliveryPreference of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol.updateorder;

import com.ibm.ecc.protocol.DataPortPreference;

public class DeliveryPreference {

    private DataPortPreference dataPortPreference;

    public void setDataPortPreference(DataPortPreference dataPortPreference) {
        this.dataPortPreference = dataPortPreference;
    }
}
