// Stand-in for com.ibm.ecc.protocol.MetaData of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol;

/** Base of the metadata an expansion detail carries. */
public class MetaData {
}
