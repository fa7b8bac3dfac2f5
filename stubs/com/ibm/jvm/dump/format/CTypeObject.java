/*
 * Stand-in for the dump viewer (a host program that is not available here): a typed object at an address of a
 * dump, read through the layouts of the dump's types.
 */
package com.ibm.jvm.dump.format;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * An object of a type (a struct of the dump, or a field kind such as {@code int} or {@code ptr TYPE}) at an
 * address of the dump.
 */
public class CTypeObject {

    final String type;
    private final long address;
    private final DvAddressSpace as;

    /** The object of the type at the address. */
    public CTypeObject(String type, DvAddress address, DvAddressSpace as) {
        this(type, address.getAddressAsLong(), as);
    }

    /** The object of the type at the address. */
    public CTypeObject(String type, long address, DvAddressSpace as) {
        this.type = type;
        this.address = address;
        this.as = as;
    }

    /**
     * Returns the field of the path (names joined by dots through embedded structs), or null if the type has no
     * such field.
     */
    public CTypeObject getField(String path) {
        long at = address;
        String kind = type;
        for (String name : path.split("\\.")) {
            Map<String, String> fields = as.types.get(kind);
            if (fields == null || !fields.containsKey(name)) {
                return null;
            }
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey().equals(name)) {
                    kind = field.getValue();
                    break;
                }
                at += as.sizeOf(field.getValue());
            }
        }
        return new CTypeObject(kind, at, as);
    }

    /** Returns the object this pointer points to, of the type the pointer declares; see {@link #deReference(String)}. */
    public CTypeObject deReference() {
        return deReference(type.substring("ptr ".length()));
    }

    /** Returns the object of the type this pointer points to, or null if it is null or cannot be read. */
    public CTypeObject deReference(String pointedType) {
        try {
            long target = as.read(address, as.pointerSize());
            return target == 0 ? null : new CTypeObject(pointedType, target, as);
        } catch (DvAddressException e) {
            return null;
        }
    }

    /** Returns the object's address. */
    public long getAddr() {
        return address;
    }

    /** Reads the object's value: a number of its kind's size ({@code int} signed). */
    public long getValue() throws DvAddressException {
        long value = as.read(address, as.sizeOf(type));
        return type.equals("int") ? (int) value : value;
    }

    /** Reads the object's first bytes as text in the charset. */
    public String getString(String charset, int length) throws DvAddressException {
        return new String(as.readBytes(address, length), Charset.forName(charset));
    }
}
