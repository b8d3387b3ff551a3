// Stand-in for com.ibm.ecc.protocol.Transport of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol;

/** Ways a package may be delivered; the stand-in copies from its catalog folder whatever is asked. */
public enum Transport {
    DDP, HTTP
}
