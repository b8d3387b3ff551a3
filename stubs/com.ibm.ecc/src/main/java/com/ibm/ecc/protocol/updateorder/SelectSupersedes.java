// Stand-in for com.ibm.ecc.protocol.updateorder.SelectSupersedes of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol.updateorder;

/** lastSupersedingOnly: of a chain of updates superseding each other only the last is given. */
public enum SelectSupersedes {
    lastSupersedingOnly
}
