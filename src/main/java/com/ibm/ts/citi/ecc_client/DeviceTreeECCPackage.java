/*
 * Tree node that holds one update package together with the order context it came from; the
 * package counts as metadata when its descriptor value contains "metadata".
 */
package com.ibm.ts.citi.ecc_client;

import com.ibm.ecc.protocol.Descriptor;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;

public class DeviceTreeECCPackage extends DeviceTreeModel {

    public UpdatePackage uPackage;
    public UpdateOrderContext uoc;
    
    
    public DeviceTreeECCPackage(String name, UpdatePackage uPackage, UpdateOrderContext uoc) {
        super(name);
        this.uPackage = uPackage;
        this.uoc = uoc;
    }
    
    public boolean isMetaData() {
    	Descriptor desc = uPackage.getDescriptor();
    	if ( desc.get_value().contains("metadata") ) {
    		return true;
    	}
	return false;
    }

}
