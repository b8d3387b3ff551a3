// Stand-in for com.ibm.ecc.protocol.updateorder.UpdateMetaData of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol.updateorder;

import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.MetaData;

/**
 * The metadata of an update: its requisites, licence number and error (null when none), and
 * one nested entry per subject (product, component, type) it applies to.
 */
public class UpdateMetaData extends MetaData {

    private final Identity[] subject;
    private final Requisite[] requisite;
    private final String license;
    private final String error;
    private final UpdateMetaData[] updateMetaData;

    public UpdateMetaData(Identity[] subject, Requisite[] requisite, String license, String error,
            UpdateMetaData[] updateMetaData) {
        this.subject = subject;
        this.requisite = requisite;
        this.license = license;
        this.error = error;
        this.updateMetaData = updateMetaData;
    }

    public Identity[] getSubject() {
        return subject;
    }

    public Requisite[] getRequisite() {
        return requisite;
    }

    public String getLicense() {
        return license;
    }

    public String getError() {
        return error;
    }

    public UpdateMetaData[] getUpdateMetaData() {
        return updateMetaData;
    }
}
