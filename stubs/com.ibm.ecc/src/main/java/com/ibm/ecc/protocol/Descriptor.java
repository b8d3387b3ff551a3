// Stand-in for com.ibm.ecc.protocol.Descriptor of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol;

/** What kind of package a file is, e.g. installable-unit.fix or metadata. */
public class Descriptor {

    private final String value;

    public Descriptor(String value) {
        this.value = value;
    }

    public String get_value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
