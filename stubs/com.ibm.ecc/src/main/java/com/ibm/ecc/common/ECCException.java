// Stand-in for com.ibm.ecc.common.ECCException of the ECC client library, which cannot be had.
package com.ibm.ecc.common;

/** A failure of the library; it always carries the cause. */
public class ECCException extends Exception {

    private static final long serialVersionUID = 1L;

    public ECCException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getECCMessage() {
        return getMessage();
    }
}
