package com.ibm.ts.citi.util;

/**
 * Stands for a value that the engine marked invalid, so that the number of values of a key is
 * kept.
 */
public class InvalidDataValue {

    @Override
    public String toString() {
        return "";
    }
}
