// Stand-in for com.ibm.ecc.protocol.IdentityType of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol;

/** The kind of an update: the catalog's type value. */
public enum IdentityType {
    firmware, other
}
