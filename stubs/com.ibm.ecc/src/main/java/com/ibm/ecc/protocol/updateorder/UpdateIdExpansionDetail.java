// Stand-in for com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol.updateorder;

import com.ibm.ecc.protocol.MetaData;

/** One update an identify request expanded to, with its metadata. */
public class UpdateIdExpansionDetail {

    private final String updateId;
    private final MetaData[] metaData;

    public UpdateIdExpansionDetail(String updateId, MetaData[] metaData) {
        this.updateId = updateId;
        this.metaData = metaData;
    }

    public String getUpdateId() {
        return updateId;
    }

    public MetaData[] getMetaData() {
        return metaData;
    }
}
