/*
 * Stand-in for the dump viewer (a host program that is not available here): a dump, read from a plain-text file
 * that lays out the dump's memory as typed objects at addresses and lists its processes, threads and heap.
 *
 * The file, a record a line; blank lines and lines starting with # are skipped; numbers are decimal or 0x hex:
 *
 *   arch NAME                    the machine: a NAME ending in 64 has 8-byte pointers, any other 4-byte ones
 *                                (comes before the first type)
 *   type NAME                    a type; each indented line after it is a field, laid out in order, unaligned:
 *     FIELD KIND                   KIND is int (4 bytes), long (8), ptr [TYPE] (a pointer, to a TYPE),
 *                                  char[N] (N bytes) or the name of a type (embedded)
 *   at ADDRESS TYPE              an object of the type at the address, its bytes 0 until set; each indented line
 *     PATH = VALUE                 after it sets a field (PATH: names joined by dots through embedded types) to a
 *                                  number, or to a "text" (a char[N] field)
 *   string ADDRESS TEXT          a C string: the rest of the line and a NUL byte
 *   process ID                   a process; the records below it up to the next process are its own:
 *   env KEY [VALUE]                its Java environment: KEY is version, home, dll or classpath (no VALUE: null)
 *   envvar NAME=VALUE              an environment variable
 *   module ADDRESS SIZE NAME       a loaded library (SIZE 0: not known)
 *   thread ID EE NAME              a thread: native id, address of its execenv (0: runs no Java), name; the
 *   javaframe TEXT                 frames below it up to the next thread are its own, innermost first
 *   nativeframe PC NAME
 *   monitor ADDRESS OWNER NAME   a registered monitor and the native id of the thread that owns it (0: none)
 *   object ADDRESS CLASS         a Java object of the class (name with slashes) on the heap
 *   class ADDRESS NAME           a java/lang/Class object on the heap, for the class of the name
 */
package com.ibm.jvm.dump.format;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dump, read from a plain-text file (its format is at the top of this file).
 */
public class DvDump {

    private final DvAddressSpace as = new DvAddressSpace();
    private final Map<Long, String> heapObjects = new HashMap<>();
    private final Map<Long, String> heapClasses = new LinkedHashMap<>();
    private final List<String[]> monitors = new ArrayList<>();
    private String architecture;

    /**
     * Reads the dump from the file.
     *
     * @throws IOException if the file cannot be read or a line of it is not a record of the format
     */
    public DvDump(String fileName) throws IOException {
        int number = 0;
        DvProcess process = null;
        DvThread thread = null;
        LinkedHashMap<String, String> fields = null;
        CTypeObject object = null;
        for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.ISO_8859_1)) {
            number++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            try {
                if (Character.isWhitespace(line.charAt(0))) {
                    if (fields != null) {
                        String[] field = text.split("\\s+", 2);
                        fields.put(field[0], field[1]);
                    } else {
                        String[] assignment = text.split("\\s*=\\s*", 2);
                        CTypeObject field = object.getField(assignment[0]);
                        as.write(field.getAddr(), bytes(assignment[1], as.sizeOf(field.type)));
                    }
                    continue;
                }
                fields = null;
                object = null;
                String[] record = text.split("\\s+", 2);
                String rest = record.length > 1 ? record[1] : "";
                String[] a = rest.split("\\s+", 3);
                switch (record[0]) {
                case "arch":
                    architecture = rest;
                    as.pointerSize = DvUtils.is64BitSystem(rest) ? 8 : 4;
                    break;
                case "type":
                    fields = new LinkedHashMap<>();
                    as.types.put(rest, fields);
                    break;
                case "at":
                    object = new CTypeObject(a[1], Long.decode(a[0]), as);
                    as.reserve(object.getAddr(), as.sizeOf(a[1]));
                    break;
                case "string":
                    a = rest.split("\\s+", 2);
                    as.write(Long.decode(a[0]), (a[1] + "\0").getBytes(StandardCharsets.ISO_8859_1));
                    break;
                case "process":
                    process = new DvProcess(rest);
                    as.processes.add(process);
                    break;
                case "env":
                    a = rest.split("\\s+", 2);
                    if (process.envData == null) {
                        process.envData = new DvEnvData();
                    }
                    process.envData.values.put(a[0], a.length > 1 ? a[1] : null);
                    break;
                case "envvar":
                    process.envVars.add(rest);
                    break;
                case "module":
                    process.modules.add(new DvModule(a[2], Long.decode(a[1]), as.createAddress(Long.decode(a[0]))));
                    break;
                case "thread":
                    thread = new DvThread(Long.decode(a[0]), as.createAddress(Long.decode(a[1])), a[2]);
                    process.threads.add(thread);
                    break;
                case "javaframe":
                    thread.javaStack.frames.add(new DvJavaFrame(rest));
                    break;
                case "nativeframe":
                    a = rest.split("\\s+", 2);
                    thread.nativeStack.frames.add(new DvNativeFrame(Long.decode(a[0]), a[1]));
                    break;
                case "monitor":
                    monitors.add(a);
                    break;
                case "object":
                case "class":
                    a = rest.split("\\s+", 2);
                    (record[0].equals("object") ? heapObjects : heapClasses).put(Long.decode(a[0]), a[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown record " + record[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(fileName + ":" + number + ": cannot read: " + text, e);
            }
        }
    }

    /** The value's bytes in a field of the size: a "text" padded with NULs, or a number, little-endian. */
    private static byte[] bytes(String value, int size) {
        byte[] bytes = new byte[size];
        if (value.startsWith("\"")) {
            byte[] text = value.substring(1, value.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(text, 0, bytes, 0, Math.min(size, text.length));
        } else {
            long number = Long.decode(value);
            for (int i = 0; i < size; i++) {
                bytes[i] = (byte) (number >>> (8 * i));
            }
        }
        return bytes;
    }

    /** Returns the name of the machine the dump was taken on. */
    public String getArchitecture() {
        return architecture;
    }

    /** Returns the dump's address space. */
    public DvAddressSpace getAddressSpace() {
        return as;
    }

    /** Returns the Java objects on the heap: address to the name of the object's class. */
    public Map<Long, String> heapObjects() {
        return heapObjects;
    }

    /** Returns the java/lang/Class objects on the heap, in the dump's order: address to the name of the class. */
    public Map<Long, String> heapClasses() {
        return heapClasses;
    }

    /** Returns the registered monitors: address, native id of the owning thread (0: none), name. */
    public List<String[]> monitors() {
        return monitors;
    }
}
