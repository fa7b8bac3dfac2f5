/*
 * Stand-in for the dump viewer (a host program that is not available here): the address space of a dump, its
 * memory (bytes at addresses, little-endian), the layouts of its types, and its processes.
 */
package com.ibm.jvm.dump.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The address space of a dump: the bytes the dump holds at each address, the layouts of the types of the objects
 * in it, and its processes.
 */
public class DvAddressSpace {

    /** Each type's fields in order: name to kind ({@code int}, {@code long}, {@code ptr [TYPE]}, {@code char[N]}, or a type). */
    final Map<String, LinkedHashMap<String, String>> types = new HashMap<>();
    final List<DvProcess> processes = new ArrayList<>();
    int pointerSize;
    private final Map<Long, Byte> memory = new HashMap<>();

    /** Returns the processes in the dump. */
    public DvProcess[] getProcesses() {
        return processes.toArray(new DvProcess[0]);
    }

    /** Returns the dump's current process, the first it lists, or null if it lists none. */
    public DvProcess getCurrentProcess() {
        return processes.isEmpty() ? null : processes.get(0);
    }

    /** Returns the address with the value. */
    public DvAddress createAddress(long address) {
        return new DvAddress(address);
    }

    /** Reads the pointer stored at the address. */
    public DvAddress readPointer(DvAddress address) throws DvAddressException {
        return createAddress(read(address.getAddressAsLong(), pointerSize));
    }

    /** Returns the size of a pointer in bytes. */
    public int pointerSize() {
        return pointerSize;
    }

    /** Reads the bytes at the address. */
    public byte[] readBytes(long address, int length) throws DvAddressException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            Byte b = memory.get(address + i);
            if (b == null) {
                throw new DvAddressException(address + i);
            }
            bytes[i] = b;
        }
        return bytes;
    }

    /** Reads the unsigned number of the size in bytes at the address. */
    public long read(long address, int size) throws DvAddressException {
        byte[] bytes = readBytes(address, size);
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    boolean contains(long address) {
        return memory.containsKey(address);
    }

    void write(long address, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            memory.put(address + i, bytes[i]);
        }
    }

    /** Lays zeros at the addresses that the dump does not hold yet. */
    void reserve(long address, int size) {
        for (int i = 0; i < size; i++) {
            memory.putIfAbsent(address + i, (byte) 0);
        }
    }

    int sizeOf(String kind) {
        if (kind.equals("int")) {
            return 4;
        } else if (kind.equals("long")) {
            return 8;
        } else if (kind.startsWith("ptr")) {
            return pointerSize;
        } else if (kind.startsWith("char[")) {
            return Integer.parseInt(kind.substring(5, kind.length() - 1));
        }
        int size = 0;
        for (String field : types.get(kind).values()) {
            size += sizeOf(field);
        }
        return size;
    }
}
