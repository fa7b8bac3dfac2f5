package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

/**
 * The trace (DG) data of a SOV JVM in a dump, found through the first thread's execenv and its JVM, as the
 * javacore plug-in finds the XE and ST data.
 */
public class SovTraceObject {

    /** Name of the trace data's field that points to the trace properties file name. */
    public final String tracePropFileSpec = "tracePropFile";

    private final CTypeObject dgData;

    /** Finds the trace data in the address space of the loaded dump. */
    public SovTraceObject(DvAddressSpace as) {
        DvThread thread = (DvThread) DvUtils.getAPT(DvConsole.theDump, "T");
        CTypeObject jvm = new CTypeObject("execenv", thread.eeAddress(), as).getField("jvmP").deReference();
        dgData = jvm.getField("facade.dg.dataP").deReference("DgData");
    }

    /** Returns the trace data's field of the name, or null if it has none. */
    public CTypeObject getField(String name) {
        return dgData.getField(name);
    }
}
