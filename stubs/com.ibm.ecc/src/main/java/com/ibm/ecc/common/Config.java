// Stand-in for com.ibm.ecc.common.Config of the ECC client library, which cannot be had.
package com.ibm.ecc.common;

import java.io.File;

/** The library's settings; each is the system property com.ibm.ecc.common.Config.NAME. */
public class Config {

    public static final String ROOT_DATA_DIRECTORY = "com.ibm.ecc.common.Config.rootDataDirectory";

    /** The folder holding eccBase.properties, read by Utilities.initialize(). */
    public static void setRootDataDirectory(File dir) {
        System.setProperty(ROOT_DATA_DIRECTORY, dir.getAbsolutePath());
    }
}
