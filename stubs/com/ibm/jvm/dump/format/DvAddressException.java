/*
 * Stand-in for the dump viewer (a host program that is not available here): the error of a read at an address
 * that the dump does not hold.
 */
package com.ibm.jvm.dump.format;

/**
 * Thrown when a read reaches an address that the dump does not hold.
 */
public class DvAddressException extends Exception {

    DvAddressException(long address) {
        super("0x" + Long.toHexString(address) + " is not in the dump");
    }
}
