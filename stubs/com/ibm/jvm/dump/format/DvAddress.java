/*
 * Stand-in for the dump viewer (a host program that is not available here): an address in a dump's address space.
 */
package com.ibm.jvm.dump.format;

/**
 * An address in a dump's address space.
 */
public class DvAddress {

    private final long address;

    DvAddress(long address) {
        this.address = address;
    }

    /**
     * Returns the address as a number.
     */
    public long getAddressAsLong() {
        return address;
    }
}
