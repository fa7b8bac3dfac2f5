/*
 * Formats a javacore-style text report from a dump, one static method per section, each writing
 * tagged lines through printWithTag and then flushing the output. The section methods share static
 * state that initStatics builds once: the first thread's execution environment, the JVM structure
 * reached from it, the trace object, and the XE and ST data blocks. initStatics runs on the first
 * call to this class's newSection, so any section that reads that state must come after one that
 * went through it. doCISection and doENDSection do not trigger it themselves. Most sections read
 * dump fields through CTypeObject field paths, and catch exceptions to print an error line and a
 * stack trace.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvEnvData;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Plug-in class for formatting SOV javacore
 */

public class DvJavacoreSov extends DvJavacorePlugin       {

    // Global static variables
    private static DvThread  myThread = null;
    /**
     * Only the DG section reads this flag. When it is set, DG also prints the bracketed lines for
     * trace features that are off, empty or zero.
     */
    private static boolean   verbose  = false;

    /***************************************************************************
     * Static dump variables
     **************************************************************************/

    private static boolean    staticsInitialised = false;
    /**
     * Execution environment of the dump's first thread, typed as execenv. It is the starting point
     * from which jvm is reached.
     */
    private static CTypeObject    ee = null;
    /**
     * JVM structure dereferenced from ee's jvmP field. The CI, DC, ST and XM sections read fields
     * such as fullVersion, mode, facade.dc and jab from it.
     */
    private static CTypeObject    jvm = null;
    /**
     * Trace data shared by the TITLE, DG and END sections. Signal details, trace settings and the
     * javadump print buffer fields are all read from it.
     */
    private static SovTraceObject traceData = null;
    /**
     * XE data reached through the JVM's facade.xe.dataP pointer and typed as XeData. Only
     * doXESection reads it.
     */
    private static CTypeObject    xeData = null;
    /**
     * ST data reached through the JVM's facade.st.dataP pointer and typed as STGlobal. doSTSection
     * reads its heap bounds and counters.
     */
    private static CTypeObject    stData = null;



    /***************************************************************************
     * Dump database variables
     **************************************************************************/

    private static int       ptrLength        = 4;

    /** Any commands supported by this plugin? */
    private static String[]   commandsSupported = new String[] {
    };

    /**
     * Returns the shared empty array, so the plugin offers no command syntax of its own.
     */
    public String[] getSyntax()    {
        return(commandsSupported);
    }


    /**
     * No GUI pop-up entries are offered, and callers get null rather than an empty array.
     */
    public String[] guiPopupSyntax()   {
        return(null);
    }


    /**
     * Suffix list handed out by getSuffixes. It holds only the sov entry.
     */
    private static String[] mySuffixes = {"sov"};


    /**
     * Return the dump suffixes handled by this plug-in.
     **/
    public String[] getSuffixes() {
        return(mySuffixes);
    }


    /** Constructor */
    public DvJavacoreSov() {
        // ptrLength is static, so each new instance overwrites the value every instance sees with
        // the pointer length DvUtils reports at construction time.
        ptrLength = DvUtils.pointerLength();
    }


    public String pluginName()   {
        return("General plugin supporting Javacore commands (for sov)");
    }

    /**************************************************************************
     * Interface Methods
     *************************************************************************/

    /** Boolean flags */
    private static final int TRUE  = 1;
    /**
     * doDGSection keeps its trace-enabled state as one of these two ints rather than as a boolean.
     */
    private static final int FALSE = 0;

    /** Flag bit marking a trace buffer as active */
    private static final long DG_TRC_BUFFER_ACTIVE = 2147483648L;


    /**
     * This method is used to add a new section to the javacore file.
     * If any initialisation is required before the first stanza is printed
     * then it SHOULD NOT BE DONE in this method, but in the initStatics()
     * method.
     **/
    protected static void newSection(String section) {
        // Statics are built lazily on the first section header printed through this method. Once
        // staticsInitialised is true, later calls go straight to the base class.
        if (staticsInitialised == false) {
            initStatics();
        }
        // The header itself comes from the base class, so the lazy initialisation is the only
        // difference from the base behaviour.
        DvJavacorePlugin.newSection(section);
    }  // DvJavacoreSov::newSection



    /**************************************************************************
     *                                 Display sections
     *************************************************************************/

    /** TITLE section */
    public static void doTITLESection() {
        try       {
            // Going through this class's newSection lets TITLE be the first section printed,
            // because traceData is built before it is read below.
            newSection("TITLE");
            String signalInfo  = null;
            int    signal      = 0;
            try       {
                // Signal received
                signal = readAnInt(traceData.getField("signalNumber"));
                signalInfo = "signal " + signal + " received";
                if (signal == 0)  signalInfo = "signal received not available in dump";
            }
            catch (Exception e)  {
                signalInfo = "signal received not available in dump";
            }
            printWithTag("1TISIGINFO",     signalInfo);

            // Current time and date
            String dateTime = null;
            try       {
                // signalTime is read as a pointer to a C string. An empty string, or any exception
                // during the read, gives the placeholder date instead.
                dateTime = getCStringFromPtr(traceData.getField("signalTime"));
                if (dateTime.equals(""))   dateTime = "<not available in dump>";
            }
            catch (Exception e)   {
                dateTime = "<not available in dump>";
            }
            printWithTag("1TIDATETIME",    "Date:                 " + dateTime);


            // Javacore filename
            printWithTag("1TIFILENAME",    "Javacore filename:    <simulated javadump>");
        }
        catch (Exception e)  {
            // Only failures outside the two inner reads land here, for example in newSection. The
            // message goes into the report, and the stack trace goes to the standard error stream.
            outputAdd("*** Unexpected exception received in doTITLESection ");
            outputAdd("    " + e.getMessage());
            outputFlush();
            e.printStackTrace();
        }
        outputFlush();
    } // DvJavacoreSov::doTITLESection




    /** 0XHPI section */
    public static void doXHPISection() {
        // modulesList and msg are reused for every process and module in the loop below.
        DvModule[] modulesList = null;
        String msg     = null;


        newSection("XHPI");
        printWithTag("NULL", " ");
        printWithTag("2HXENVVARS",      "Environment Variables");
        printWithTag("NULL",            "---------------------");

        // Environment variables
        String[] envVars = getEnvVarsFromDump();
        // A null array and an array whose first entry holds the no-loaded-information text both
        // produce the same unsupported line.
        if (envVars == null)   {
            printWithTag("3HXNOENVVARS", "UNSUPPORTED: No environment variables in this dump");
        }
        else if (envVars[0].indexOf("No loaded information for this process") != -1)  {
            printWithTag("3HXNOENVVARS", "UNSUPPORTED: No environment variables in this dump");
        }
        else   {
            // Each variable is printed as its own tagged line, in the order the array holds them.
            for (int loop = 0; loop < envVars.length; loop++)   {
                printWithTag("3HXENVVAR",     envVars[loop]);
            }
        }

        // Now the Loaded Library name equivalent
        printWithTag("NULL",            " ");
        printWithTag("1XHLOADEDLIBS",  "Loaded Libraries (sizes in bytes)");
        printWithTag("NULL",           "----------------");

        DvLoaded      loadedInfo = null;
        // Every process returned by getProcesses gets its own library listing or message.
        DvProcess[]   procList   = as.getProcesses();
        for (int loop = 0; loop < procList.length; loop++)   {
            // This try keeps a failure while formatting one process from stopping the listing of
            // the others.
            try {
                // In case getLoaded is unsupported, catch the error so that
                // the loop can continue and get the information on other
                // processes.
                boolean getLoadedThrewException = false;    // local variable for clarity
                try {
                    loadedInfo = procList[loop].getLoaded();
                }
                catch (Error e) {
                    // getLoaded may throw an Error rather than an Exception when unsupported. The
                    // flag separates that case from a genuine null result, which is handled below.
                    getLoadedThrewException = true;
                }

                if (getLoadedThrewException) {
                    printWithTag("2XHNOLIBS", "UNSUPPORTED: Unsupported function DvProcess.getLoaded()");

                } else {        // All seems ok...
                    // A null result is not treated as an error. It prints a per-process message
                    // that includes the process id.
                    if (loadedInfo != null)  {
                        modulesList = loadedInfo.getModules();
                        // For each module the code prints its name, cut at the first illegal
                        // character by the base-class helper, then its size, then its start
                        // address.
                        for (int modLoop = 0; modLoop < modulesList.length; modLoop++) {
                            printWithTag("2XHLIBNAME",  DvJavacorePlugin.truncateAtIllegalChar( modulesList[modLoop].name() ));
                            // A recorded size of zero is shown as unknown rather than as 0 bytes.
                            if (modulesList[modLoop].moduleSize == 0) {
                                msg = "UNSUPPORTED: No size provided";               // in bytes
                                printWithTag("3XHNOLIBINFO", "    filesize    : unknown");
                            } else {
                                msg = new Long( modulesList[modLoop].size() ).toString();
                                printWithTag("3XHLIBSIZE", "    filesize    : " + msg);             // in bytes
                            }
                            // Long.toHexString gives lower-case digits with no leading zeros. For
                            // example, a module based at 0x7FF00000 prints 'start addr  :
                            // 0x7ff00000'.
                            msg = Long.toHexString( modulesList[modLoop].address().getAddressAsLong() );
                            printWithTag("3XHLIBSTART", "    start addr  : 0x" + msg);
                        }
                    } else {
                        // this else would be taken if procList[loop].getLoaded()
                        // returned null.
                        printWithTag("2XHNOLIBS", "No loaded information for process " + procList[loop].id());
                    }
                }
            }
            catch (Exception e) {
                // Only Exceptions are caught here, so an Error thrown elsewhere in the loop body
                // still propagates out of the section.
                output.add("*** Error: Unexpected exception in doXHPISection()");
                outputFlush();
                e.printStackTrace();
            }
        } // for
        printWithTag("NULL",           " ");
        outputFlush();
    } // DvJavacoreSov::doXHPISection




    /** CI section */
    public static void doCISection() {
        // This calls the base newSection directly, so initStatics does not run here. jvm, read
        // below, must already have been set by an earlier section. Otherwise the read throws a
        // NullPointerException, which the catch at the end reports.
        DvJavacorePlugin.newSection("CI");

        DvEnvData    envDat          = null;

        // Get a process - we need it to get to the environment data
        DvProcess    theProcess      = null;
        try {
            // getCurrentProcess may throw an Error when unsupported. The section then carries on
            // with theProcess null and prints unsupported lines for every process-based item.
            theProcess = as.getCurrentProcess();
        } catch (java.lang.Error err) {
            printWithTag("NULL", "UNSUPPORTED: Unsupported function DvAddressSpace.getCurrentProcess()");
            outputFlush();
        }

        try   {

            if (theProcess != null) {
                envDat   = theProcess.getEnvData();
            }

            // Fetched once here. The command-line search below reuses the same array.
            String[] envVars = getEnvVarsFromDump();
            // fullVersion is a pointer field in the JVM structure that holds the address of a C
            // string.
            CTypeObject ptrToJavaFullVersion = jvm.getField("fullVersion");
            String version = null;
            try {
                // Only a DvAddressException triggers the fallback to the process's environment
                // data. Any other exception aborts the rest of the section.
                version = getCStringFromPtr(ptrToJavaFullVersion);
            }
            catch (DvAddressException exc) {
                version = "<version not available>";
                if (envDat != null) {
                    version = envDat.javaVersion();
                    // The assignment inside the test trims version in place, so a version of '  '
                    // becomes '' and is replaced by the placeholder.
                    if ( (version == null) || ((version = version.trim()).equals("")) ) {
                        // This would be used for case where the version
                        // in envDat is null or an empty string
                        version = "<version not available>";
                    }
                }
            }
            printWithTag("1CIJAVAVERSION", version);

            // Running as a mode...
            int STANDALONE = 0;
            int MASTER     = 1;
            int WORKER     = 2;
            String runMode = "";
            // Modes 0, 1 and 2 map to standalone, master and worker. Any other value leaves
            // runMode empty, so the line reads 'Running as a  JVM'.
            int jvmMode = readAnInt(jvm.getField("mode"));
            if (jvmMode == STANDALONE)      runMode = "standalone";
            else if (jvmMode == MASTER)     runMode = "master";
            else if (jvmMode == WORKER)     runMode = "worker";
            printWithTag("1CIRUNNINGAS", "Running as a " + runMode + " JVM");


            // Java command line
            if (theProcess != null) {
                String cmdLine = null;
                // The loop does not stop at a match, so if the prefix appears in more than one
                // variable, the last one wins.
                if (envVars != null)  {
                    for (int loop = 0; loop < envVars.length; loop++) {
                        if ( envVars[loop].startsWith("IBM_JAVA_COMMAND_LINE=") ) {
                            // 22 is the length of the prefix including its '=', so only the value
                            // is kept. For example, a variable ending in '=java -Xmx64m App'
                            // yields 'java -Xmx64m App'.
                            cmdLine = envVars[loop].substring(22);
                        }
                    }
                    if (cmdLine != null)  {
                        printWithTag("1CICMDLINE", cmdLine);
                    } else {
                        printWithTag("1CICMDLINE", "<not present in dump>");
                    }
                } else {
                    printWithTag("1CICMDLINE", "<not supported in dump>");
                }
            } else {
                printWithTag("NULL", "UNSUPPORTED: Unable to display Java commandline");
            }


            // Java home directory
            if ((theProcess != null) && (envDat!= null))    {
                String jhd = null;
                // The value is trimmed before the test. Values starting with '<<<<' or equal to
                // 'Not available' count as absent. The DLL directory and user classpath below use
                // the same rule.
                jhd = envDat.javaHomeDir();
                jhd = (jhd == null) ? null : jhd.trim();
                outputFlush();
                if ( (jhd != null) &&
                        (jhd.startsWith("<<<<") == false) &&
                        (jhd.equals("Not available") == false) )  {
                    printWithTag("1CIJAVAHOMEDIR", "Java Home Dir:   " + jhd);
                } else {
                    printWithTag("1CIJAVAHOMEDIR", "Java Home Dir:   <not present in dump>");
                }
            } else {
                printWithTag("NULL", "UNSUPPORTED: Unable to display Java Home");
            }


            // Java DLL directory
            if ((theProcess != null) && (envDat!= null))    {
                String jdd = null;
                // Same null, trim and marker handling as the home directory. The only difference
                // is the tag used for the unsupported line.
                jdd = envDat.javaDllDir();
                jdd = (jdd == null) ? null : jdd.trim();
                if ( (jdd != null) &&
                        (jdd.startsWith("<<<<") == false) &&
                        (jdd.equals("Not available") == false) )  {
                    printWithTag("1CIJAVADLLDIR", "Java DLL Dir:    " + jdd);
                } else {
                    printWithTag("1CIJAVADLLDIR", "Java DLL Dir:    <not present in dump>");
                }
            } else {
                printWithTag("1CIJAVADLLDIR", "UNSUPPORTED: Unable to display Java DLL directory");
            }


            // Java system classpath
            printWithTag("1CISYSCP", "Sys Classpath:   <not yet available>");


            // Java user classpath
            if ((theProcess != null) && (envDat!= null))    {
                String cp = null;
                // The classpath comes from the environment data, not from the JVM structure, so it
                // is shown only when a current process is available.
                cp = envDat.classpath();
                cp = (cp == null) ? null : cp.trim();
                if ( (cp != null) &&
                        (cp.startsWith("<<<<") == false) &&
                        (cp.equals("Not available") == false) )  {
                    printWithTag("1CIUSRCP", "User Classpath:  " + cp);
                } else {
                    printWithTag("1CIUSRCP", "User Classpath:  <not present in dump>");
                }
            } else {
                printWithTag("1CIUSRCP", "UNSUPPORTED: Unable to display User Classpath");
            }


            // User arguments.
            printWithTag("1CIUSERARGS",   "UserArgs:");
            printWithTag("2CIUSERARG",    "          <not yet available>");


            // JVMMI/JVMPI
            printWithTag("NULL", "");
            printWithTag("1CIJVMMI",  "JVM Monitoring Interface (JVMMI)");
            printWithTag("NULL",      "------------------------");
            printWithTag("NULL",      "<not yet available>");
            printWithTag("NULL", "");
            outputFlush();
        }
        catch (Exception e)   {
            // Failures from the statics, the mode read or the environment lookups stop the rest of
            // the section at the point where they occur.
            outputAdd("*** Error: unexpected exception received in doCISection");
            outputFlush();
            e.printStackTrace();
        }

    } // DvJavacoreSov::doCISection




    /** DC stanza - Sov implementation */
    public static void doDCSection()   {
        // The dump supplies the architecture, which fixes the pointer width used to locate the
        // header pointer.
        DvDump   theDump = DvConsole.theDump;
        newSection("DC");

        // get the pointer to dc
        CTypeObject dcData         = jvm.getField("facade.dc");
        // The length in dc's own header gives the size of the DC data block. This read and the two
        // below run before the try, so a failure here is not caught by this method.
        CTypeObject lengthOfHeader  = dcData.getField("header").getField("length");
        boolean x64 = DvUtils.is64BitSystem( theDump.getArchitecture() );
        // Pointers are 8 bytes on 64-bit architectures and 4 bytes otherwise.
        int ptrSize = x64 ? 8 : 4;
        String eyeCatcher;
        int length = 0, modification = 0, version = 0;
        long dcAddress = dcData.getAddr();
        int jvmDataBlockSize = DvJavacorePlugin.readAnInt(lengthOfHeader);

        try {
            // The header pointer is stored in the last pointer-sized slot of the block
            DvAddress daDC = as.createAddress(dcAddress + jvmDataBlockSize - ptrSize);
            // Example: with dc at 0x2000, a block length of 0x40 and 4-byte pointers, the pointer
            // is read from 0x203C, and its value is taken as the header address.
            long dcHeader = as.readPointer(daDC).getAddressAsLong();
            // The header is typed explicitly as JvmDataHeader at the address just read, so its
            // fields below are resolved by name.
            CTypeObject header = new CTypeObject("JvmDataHeader", as.createAddress(dcHeader), as);
            CTypeObject eyeCatcherPtr    =  header.getField("eyecatcher");
            CTypeObject lengthPtr        =  header.getField("length");
            CTypeObject versionPtr       =  header.getField("version");
            CTypeObject modificationPtr  =  header.getField("modification");
            // The eye catcher is read as exactly 4 bytes of US-ASCII text.
            eyeCatcher      = eyeCatcherPtr.getString("US-ASCII",4);
            // Each getValue result is narrowed to int for display.
            length         = (int)lengthPtr.getValue();
            version        = (int)versionPtr.getValue();
            modification   = (int)modificationPtr.getValue();



            printWithTag("1DCHEADEREYE", "Header eye catcher  " + eyeCatcher);
            printWithTag("1DCHEADERLEN", "Header length       " + length);
            printWithTag("1DCHEADERVER", "Header version      " + version);
            printWithTag("1DCHEADERMOD", "Header modification " + modification);

            printWithTag("1DCINTERFACE",    "<not yet available>");
            printWithTag("1DCARRAYINFO",    "<not yet available>");

        }
        catch(Exception e) {
            outputFlush();
            // This error path writes to standard output directly, after flushing the buffered
            // report lines.
            System.out.println("*** Unxpected Exception in doDCSection()");
            e.printStackTrace();
        }

        outputFlush();

    } // DvJavacoreSov::doDCSection()



    /** DG stanza */
    public static void doDGSection() {
        newSection("DG");
        String yesORno;
        String msg;

        try {

            // Starts as FALSE and is raised when trace is reported as enabled or activated. It
            // decides whether the trace type line is printed.
            int traceEnabled = FALSE;
            yesORno = "Trace Enabled: " + boolFieldToString(traceData.getField("traceEnabled"), "Yes", "No");
            printWithTag("1DGTRCENABLED", yesORno);
            // The text ends in 'Yes' only when the enabled label was chosen, because the other
            // label ends in 'No'.
            if (yesORno.endsWith("Yes"))  traceEnabled = TRUE;



            msg = "  " + boolFieldToString(traceData.getField("traceActive"),
                    "Trace activated",
                    "[Trace NOT activated]");
            // Negative labels are written in square brackets, so a missing '[' means the positive
            // case was chosen. Bracketed lines print only in verbose mode, and each flag below
            // uses the same test.
            if ( (msg.indexOf("[") == -1) || verbose )       printWithTag("2DGTRCACTIVATE", msg);
            // An activated trace also counts as enabled for the purposes of the trace type line.
            if (msg.indexOf("[") == -1)  traceEnabled = TRUE;



            msg = "  " + boolFieldToString(traceData.getField("traceTerminate"),
                    "Trace terminated",
                    "[Trace NOT terminated]");
            if ( (msg.indexOf("[") == -1) || verbose )       printWithTag("2DGTRCTERMINATE", msg);


            // -1 is taken as a read failure. Nonzero flags and the zero case print only in verbose
            // mode.
            int suspendflags = readAnInt(traceData.getField("traceSuspend"));
            if (suspendflags == -1) {
                printWithTag("2DGTRCSUSPEND", "  ***Error reading Trace suspend flags***");
            }
            else if ((suspendflags != 0) && verbose) {
                // Long.toHexString widens the int with sign extension, so a negative flags word
                // prints as 16 hex digits. For example, -2 prints fffffffffffffffe.
                printWithTag("2DGTRCSUSPEND", "  Trace suspend flags:0x" + (Long.toHexString(suspendflags)));
            }
            else if (verbose) {
                printWithTag("2DGTRCSUSPEND", "  [Trace suspend flags: ZERO]");
            }


            msg = "  " + boolFieldToString(traceData.getField("traceInitSpec"),
                    "Initialization traced",
                    "[Initialization NOT traced]");
            if ( (msg.indexOf("[") == -1) || verbose )       printWithTag("2DGTRCJVMINIT", msg);


            // Picks 'Ex' or 'In' and appends the shared 'ternal' suffix, giving 'External' or
            // 'Internal'.
            if ( (traceEnabled != FALSE) || verbose )  {
                printWithTag("2DGTRCTYPE",
                        "  Trace: " +
                        boolFieldToString(traceData.getField("externalTrace"),
                                "Ex", "In") +
                        "ternal");
            }



            // The filename is read twice, once to test it and once to print it. Only a null result
            // counts as absent, so an empty string still prints.
            if (getCStringFromPtr(traceData.getField("traceFilename")) != null) {
                printWithTag("2DGTRCFILE",        "  Filename: " + getCStringFromPtr(traceData.getField("traceFilename")));
            }
            else if (verbose) printWithTag("2DGTRCFILE",    "  [Filename: null]");



            int numLostTraces = 0;
            // The lost-record count is read as an int. Any nonzero value prints, including a
            // negative one.
            numLostTraces = readAnInt(traceData.getField("lostRecords"));
            if (numLostTraces != 0)       printWithTag("2DGTRCLOST",        "  Number of lost trace records: " + numLostTraces);
            else if (verbose) printWithTag("2DGTRCLOST",        "  [Number of lost trace records: 0]");



            int fileSize = readAnInt(traceData.getField("traceWrap"));
            if (fileSize != 0)       printWithTag("2DGTRCFILEWRAP",    "  Maximum file size: " + fileSize);
            else if (verbose) printWithTag("2DGTRCFILEWRAP",    "  [Maximum file size: 0]");



            // The generation index is shown as one character from this table. 0 to 9 print as
            // digits and 10 onward as letters, so index 11 prints 'B'. Indexes outside 0 to 35
            // print '<n/a>'.
            String showChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            int numberOfGenerations = readAnInt(traceData.getField("traceGenerations"));
            int nextGenIndex = readAnInt(traceData.getField("nextGeneration"));
            String nextGen = ((nextGenIndex >= 0) && (nextGenIndex < showChar.length()))
                    ? showChar.substring(nextGenIndex, nextGenIndex+1) : "<n/a>";
            // The next-generation line is printed only together with the generation count, never
            // on its own.
            if (numberOfGenerations != 0) {
                printWithTag("2DGTRCGENERATE",    "  Number of trace generations: " + numberOfGenerations);
                printWithTag("2DGTRCNEXTGEN",     "  Next trace generation: " + nextGen);
            }
            else if (verbose) {
                printWithTag("2DGTRCGENERATE",    "  [Number of trace generations: 0]");
                printWithTag("2DGTRCNEXTGEN",     "  [Next trace generation: "+nextGen+"]");
            }



            // The property-file field is looked up by the name held in traceData.tracePropFileSpec
            // rather than by a literal.
            if (getCStringFromPtr(traceData.getField(traceData.tracePropFileSpec)) != null) {
                msg = getCStringFromPtr(traceData.getField(traceData.tracePropFileSpec));
                printWithTag("2DGTRCPROPS",    "  Property filename: " + msg);
            }
            else if (verbose) printWithTag("2DGTRCPROPS",    "  [Property filename: null]");


            // Here the pointer itself is tested for zero before the string is read, unlike the
            // filename fields above, which test the string read result.
            long bufferSpec = readPtrAsLong(traceData.getField("traceBufferSpec"));
            if (bufferSpec != 0) {
                msg = getCStringFromPtr(traceData.getField("traceBufferSpec"));
                printWithTag("2DGTRCBUFFERS",    "  Buffer specification: " + msg);
            }
            else if (verbose) printWithTag("2DGTRCBUFFERS",    "  [Buffer specification: null]");


            // Walk the global buffer chain, counting the buffers allocated
            // and the ones flagged as active.
            int buffersAllocated = 0, buffersInUse = 0;
            // globalField always refers to a pointer field: first traceGlobal, then each buffer's
            // globalNext. The loop therefore stops at the first null link.
            CTypeObject globalField = traceData.getField("traceGlobal");
            if (readPtrAsLong(globalField) != 0) {
                while (readPtrAsLong(globalField) != 0) {
                    buffersAllocated++;
                    int flags = readAnInt(globalField.deReference().getField("flags"));
                    // flags is an int widened to long with sign extension, so a set top bit
                    // survives the mask. For example, 0x80000001 is negative as an int, and ANDing
                    // it with 0x80000000 gives a nonzero result, so the buffer counts as in use.
                    if ( (flags & (DG_TRC_BUFFER_ACTIVE)) != 0) buffersInUse++;
                    globalField = globalField.deReference().getField("globalNext");
                }
                // Counts are printed only when the chain holds at least one buffer. An empty chain
                // prints the bracketed zeros only in verbose mode.
                printWithTag("2DGTRCBUFALLOC",    "  Buffers allocated: " + buffersAllocated);
                printWithTag("2DGTRCBUFUSED",     "  Buffers in use:    " + buffersInUse);
            }
            else if (verbose) {
                printWithTag("2DGTRCBUFALLOC",    "  [Buffers allocated: 0]");
                printWithTag("2DGTRCBUFUSED",     "  [Buffers in use:    0]");
            }



            if (getCStringFromPtr(traceData.getField("exceptFilename")) != null) {
                msg = getCStringFromPtr(traceData.getField("exceptFilename"));
                printWithTag("2DGTRCEXCEPTFN",    "  Exception filename: " + msg);
            }
            else if (verbose) printWithTag("2DGTRCEXCEPTFN",    "  [Exception filename: null]");

            // The exception-trace wrap size is printed as a plain int. Zero prints only in its
            // bracketed verbose form.
            int exceptWrap = readAnInt(traceData.getField("exceptTraceWrap"));
            if (exceptWrap != 0)       printWithTag("2DGTRCEXCPTMAX",    "  Maximum exception file size: " + exceptWrap);
            else if (verbose) printWithTag("2DGTRCEXCPTMAX",    "  [Maximum exception file size: 0]");



            if (getCStringFromPtr(traceData.getField("stateFilename")) != null) {
                msg = getCStringFromPtr(traceData.getField("stateFilename"));
                printWithTag("2DGTRCSTATEFN",    "  State filename: " + msg);
            }
            else if (verbose) printWithTag("2DGTRCSTATEFN",    "  [State filename: null]");


            int stateWrap = readAnInt(traceData.getField("stateTraceWrap"));
            if (stateWrap != 0)       printWithTag("2DGTRCSTATEMAX",    "  Maximum state file size: " + stateWrap);
            else if (verbose) printWithTag("2DGTRCSTATEMAX",    "  [Maximum state file size: 0]");



            // Only the presence of the pointer is tested. The application-id data it points to is
            // not read.
            long applIDs = readPtrAsLong(traceData.getField("traceApplids"));
            if (applIDs != 0) {
                printWithTag("2DGTRCAPPLTRC",    "  Application trace enabled");
                printWithTag("3DGTRCAPPLID",     "    ***IBM.WRITEME***");
            }
            else if (verbose) {
                printWithTag("2DGTRCAPPLTRC",    "  [Application trace NOT enabled]");
                printWithTag("3DGTRCAPPLID",     "    [***IBM.WRITEME***]");
            }



            if (getCStringFromPtr(traceData.getField("traceMethodSpec")) != null) {
                msg = getCStringFromPtr(traceData.getField("traceMethodSpec"));
                printWithTag("2DGTRCMETHODS",    "  Method trace specification: " + msg);
            }
            else if (verbose) printWithTag("2DGTRCMETHODS",    "  [Method trace specification: n/a]");


            // traceListeners heads a singly linked list. Each record's Trace field is printed as a
            // hex address, and next is followed until it is zero.
            if (readPtrAsLong(traceData.getField("traceListeners")) != 0L) {
                printWithTag("2DGTRCLISTEN", "  Trace listener routines:");
                boolean checkStop  = false;
                CTypeObject traceRecord = null;

                if (readPtrAsLong(traceData.getField("traceListeners")) == 0L)   checkStop  = true;
                else        traceRecord = traceData.getField("traceListeners").deReference();

                while (checkStop == false) {
                    msg = Long.toHexString(readPtrAsLong(traceRecord.getField("Trace")));
                    printWithTag("3DGTRCLISTENR", "    Listener: 0x" + msg);

                    if ( readPtrAsLong(traceRecord.getField("next")) == 0L ) {
                        checkStop = true;
                    } else {
                        traceRecord = traceRecord.getField("next").deReference();
                    }
                }
            } // traceListeners
            else if (verbose) {
                printWithTag("2DGTRCLISTEN",        "  Trace listener routines: NONE");
            }




            // Unlike the trace lines above, the RAS line has no leading spaces and uses a
            // level-one tag.
            msg = boolFieldToString(traceData.getField("check_ras_plugin"),
                    "RAS plug-in is in control",
                    "[RAS plug-in is NOT in control]");
            if ( (msg.indexOf("[") == -1) || verbose )       printWithTag("1DGRASPLUGINACT", msg);


            // dumpExits is walked like the listener list, but each node is dereferenced explicitly
            // as DgDumpExit.
            if (readPtrAsLong(traceData.getField("dumpExits")) != 0L) {
                printWithTag("1DGDMPEXIT", "Dump exit routines:");
                boolean checkStop  = false;
                CTypeObject dumpExitData = null;

                if (readPtrAsLong(traceData.getField("dumpExits")) == 0L)   checkStop  = true;
                else        dumpExitData = traceData.getField("dumpExits").deReference("DgDumpExit");

                while (checkStop == false) {
                    msg = Long.toHexString(readPtrAsLong(dumpExitData.getField("exit")));
                    // Each exit address prints under the listener-record tag, with the same hex
                    // formatting as the listeners.
                    printWithTag("2DGTRCLISTENR", "  Exit: 0x" + msg);

                    if ( readPtrAsLong(dumpExitData.getField("next")) == 0L) {
                        checkStop = true;
                    } else {
                        dumpExitData = dumpExitData.getField("next").deReference("DgDumpExit");
                    }
                }
            } // dumpExits
            else if (verbose) {
                printWithTag("1DGDMPEXIT",          "[Dump exit routines: NONE]");
            }


            // The same allocated buffer size is printed again by doENDSection, together with the
            // used size.
            int printBufferSize = readAnInt(traceData.getField("printBufferSize"));
            printWithTag("1DGJDUMPBUFF", "Javadump buffer size (allocated): " + printBufferSize);


        } catch (Exception excep) {
            output.add("*** Exception thrown in doDGSection while processing DG Dump Routine." );
            output.add( "    " + excep.getMessage() );

            outputFlush();
            excep.printStackTrace();
        }
        outputFlush();
    }  // DvJavacoreSov::doDGSection()


    /**
     * Garbage Collection stanza
     *
     */
    public static void doSTSection()    {
        newSection("ST");
        String temp;
        // Holds the concurrent GC answer for the conctr check further down. It stays '<dummy>'
        // only if an exception stops the section before it is set.
        String concurrentGC = "<dummy>";
        try       {
            // The JAB is typed as StorageJAB. A null result is reported on standard output and
            // turned into an exception, so the catch below stops the section.
            CTypeObject storageJAB= stData.getField("st_jab").deReference("StorageJAB");
            if (storageJAB == null) {
                System.out.println("*** Error: storage JAB is null!");
                throw new RuntimeException("Storage JAB is null");
            }


            // The resettable flag comes from the JVM's anchor block, not from stData. It decides
            // whether the transient heap bounds are printed.
            String resettable =  boolFieldToString( jvm.getField("jab").deReference("JvmSetAnchorBlock").getField("xm.resettable"),
                    "Yes", "No");
            printWithTag("1STGCMODES", "Resettable GC: " + resettable);

            // A mode of 1 prints 'No'. Every other value, including 0, prints 'Yes'.
            int x = readAnInt(stData.getField("concurrent_execution_mode"));
            temp = "Yes";
            if (x == 1) temp = "No";
            printWithTag("1STGCMODES", "Concurrent GC: " + temp);
            concurrentGC = temp;

            // Heap bounds are read at pointer width and printed in hex without a 0x prefix.
            long curHeap = readPtrAsLong(stData.getField("curHeapMin"));
            temp =  Long.toHexString(curHeap);
            printWithTag("1STCURHBASE", "Current Heap Base: " + temp);


            curHeap = readPtrAsLong(stData.getField("curHeapMax"));
            temp =  Long.toHexString(curHeap);
            printWithTag("1STCURHLIM", "Current Heap Limit: " + temp);


            long MH_heap = readPtrAsLong(stData.getField("MH_heapbase"));
            temp =  Long.toHexString(MH_heap);
            printWithTag("1STMWHBASE", "Middleware Heap Base: " + temp);

            MH_heap = readPtrAsLong(stData.getField("MH_heaplimit"));
            temp =  Long.toHexString(MH_heap);
            printWithTag("1STMWHLIM", "Middleware Heap Limit: " + temp);


            if (resettable.equals("Yes"))   {
                long TH_heap = readPtrAsLong(stData.getField("TH_heapbase"));
                temp =  Long.toHexString(TH_heap);
                printWithTag("1STTHBASE", "Transient Heap Base: " + temp);
            }


            if (resettable.equals("Yes"))   {
                long TH_heap = readPtrAsLong(stData.getField("TH_heaplimit"));
                temp =  Long.toHexString(TH_heap);
                printWithTag("1STTHLIM", "Transient Heap Limit: " + temp);
            }


            int gcHelpers = readAnInt(stData.getField("gcHelpersTarget"));
            printWithTag("1STGCHELPERS", "Number of GC Helper Threads: " + gcHelpers);


            // gcHelpers is reused here to hold two option values read from the storage JAB.
            gcHelpers = readAnInt(storageJAB.getField("alloc_2_trace_rate"));
            printWithTag("1STJVMOPTS", "-Xconcurrentlevel: " + gcHelpers);
            gcHelpers = readAnInt(storageJAB.getField("gcConcurrentBKHelpers"));
            printWithTag("1STJVMOPTS", "-Xconcurrentbackground: " + gcHelpers);



            // The concurrent counter prints only when concurrent GC was reported as 'Yes'.
            if (concurrentGC.equals("Yes"))   {
                int concurrentCounter = readAnInt(stData.getField("conctr"));
                printWithTag("1STCONCTR", "Concurrent Counter: " + concurrentCounter);
            }


            x = readAnInt(stData.getField("gcctr"));
            printWithTag("1STGCCTR", "GC Counter: " + x);
            x = readAnInt(stData.getField("afctr"));
            printWithTag("1STAFCTR", "AF Counter: " + x);


            // Free and total heap bytes are read as ints, not at pointer width.
            x = readAnInt(stData.getField("FreeObjectCtr"));
            printWithTag("1STHEAPFREE", "Bytes of Heap Space Free: " + x);
            x = readAnInt(stData.getField("TotalObjectCtr"));
            printWithTag("1STHEAPALLOC", "Bytes of Heap Space Allocated: " + x);


            long lpSMBase = readPtrAsLong(storageJAB.getField("SM_base"));
            printWithTag("1STSMBASE", "SM Base: " + Long.toHexString(lpSMBase));

            long lpSMEnd = readPtrAsLong(storageJAB.getField("SM_end"));
            printWithTag("1STSMEND", "SM End: " + Long.toHexString(lpSMEnd));

            long lpPAMStart = readPtrAsLong(storageJAB.getField("PAM_start"));
            // The PAM start and end values print under the same tag as the SM End line.
            printWithTag("1STSMEND", "PAM Start: " + Long.toHexString(lpPAMStart));

            long lpPAMEnd = readPtrAsLong(storageJAB.getField("PAM_end"));
            printWithTag("1STSMEND", "PAM End: " + Long.toHexString(lpPAMEnd));


            x = readAnInt(stData.getField("compact_action"));
            printWithTag("1STCOMACTION", "Compact Action: " + x);

        }
        catch (Exception excp)      {
            output.add("*** Unexpected exception recived during stDumpRoutine processing.");
            output.add(excp.getMessage());
            outputFlush();
            excp.printStackTrace();
        }
        outputFlush();
    } // DvJavacoreSov::doSTSection()




    /**
     * XE Section
     *
     */
    public static void doXESection()    {
        newSection("XE");
        String temp;
        try  {


            // common and mmi are two substructures of the XE data. xeCO points at the first and is
            // later repointed at the second.
            CTypeObject xeCO = xeData.getField("common");
            temp = "MMI threshold for java methods is set to " +
                    (readAnInt(xeCO.getField("before_compile_java")));
            printWithTag("1XETHRESHOLD", temp);


            temp = boolFieldToString(xeCO.getField("compiler_initialized"), "Yes", "No");
            // Each flag selects between two different tags, not just two different texts.
            if (temp.equals("Yes"))    printWithTag("1XEJITINIT", "JIT is initialized");
            else printWithTag("1XEJITNINIT", "JIT is not initialized");


            temp = boolFieldToString(xeCO.getField("do_jvmpi_instruction_events"), "Yes", "No");
            if (temp.equals("Yes"))    printWithTag("1XEJVMPION", "JVMPI is activated");
            else printWithTag("1XEJVMPIOFF", "JVMPI is not activated");


            xeCO = xeData.getField("mmi");
            temp = "MMI threshold for JNI methods is set to " +
                    (readAnInt(xeCO.getField("before_compile_jni")));
            printWithTag("1XEJNITHRESH", temp);


            // The history length is read from the mmi substructure, like the JNI threshold above.
            temp = "" + (readAnInt(xeCO.getField("history_length")));
            printWithTag("1XETRCHIS", "Trace history length is set to " + temp);
            printWithTag("1XEJITDUMP", "JIT dump routine is not yet implemented.");

        }
        catch (Exception excp)  {
            outputFlush();
            // Like the DC section, this error path writes to standard output after flushing the
            // report.
            System.out.println("*** unexpected Exception received in doXESection()");
            System.out.println("    " + excp.getMessage());
            excp.printStackTrace();
        }


        outputFlush();
    } // DvJavacoreSov::doXESection()





    /** LK Section */
    public static void doLKSection() {
        newSection("LK");
        // lkDumpRoutine returns a flat Vector of alternating tag and text strings.
        Vector stanzas = DvObjectsCommands.lkDumpRoutine();

        // print out the stanza. check for the number of element
        for (int i=0;i<stanzas.size();i=i+2) {
            try {
                // Entries are read as pairs (i, i+1). An odd-sized Vector makes the last
                // elementAt(i+1) throw ArrayIndexOutOfBoundsException, which is reported, and the
                // loop then ends because i passes the size.
                printWithTag( (String) stanzas.elementAt(i), (String) stanzas.elementAt(i+1) );
            }
            catch (ArrayIndexOutOfBoundsException ae) {
                printWithTag(" error !!!", "ArrayIndexOutOfBoundsException in DvJavaCorePlugin");
                String msg = "\n*******************\n";
                msg += " ArrayIndexOutOfBoundsException produced in  in DvJavaCorePlugin\n";
                msg += "*******************\n";

                // The same message goes both to the trace log and to a viewer message.
                DvUtils.trace(msg, 0, true);
                Dumpviewer.showMessage(msg, false);
            }
        }
        outputFlush();

    } // DvJavacoreSov::doLKSection




    /** XM Section */
    public static void doXMSection() {

        newSection("XM");

        // Exception Info
        printWithTag("NULL", " ");
        printWithTag("1XMEXCPINFO",      "Exception Info");
        printWithTag("NULL",             "--------------");
        printWithTag("2XMDUMPINFONA",    "Not available");

        // Thread Info
        printWithTag("NULL", " ");
        printWithTag("1XMTHDINFO",     "Thread Info");
        printWithTag("NULL",           "-----------");

        printWithTag("NULL", " ");


        //
        // XM - 2XMFULLTHDDUMP
        // Format of this tag:
        //    "Full thread dump Classic VM (" JVM version information ", native threads)"

        DvProcess theProcess = null;
        // Any Throwable leaves theProcess null, and that null produces the unsupported
        // full-thread-dump line.
        try {
            theProcess = as.getCurrentProcess();
        } catch (Throwable t) {
            // Do nothing, we will leave the value as null.
        }
        DvEnvData envDat= null;
        if (theProcess == null) {
            printWithTag("2XMFULLTHDDUMP", "Full thread dump Classic VM (<UNSUPPORTED>, native threads)");
        } else   {


            // envDat may be null, so it is checked before the version fallback.
            envDat   = theProcess.getEnvData();
            CTypeObject ptrToJavaFullVersion = null;
            ptrToJavaFullVersion = jvm.getField("fullVersion");
            // The version can be determined by one of two ways...
            String version = null;
            try {
                // The version lookup mirrors the CI section: the fullVersion string first, then
                // the trimmed environment version, then the placeholder when both are missing or
                // blank.
                version = getCStringFromPtr(ptrToJavaFullVersion);
            }
            catch (DvAddressException exc) {
                if (envDat != null) {
                    version = envDat.javaVersion();
                    version = (version == null) ? null : version.trim();
                }
                if ( (version == null) || (version.equals("")) )   {
                    version = "<version not available>";
                }
            }
            printWithTag("2XMFULLTHDDUMP", "Full thread dump Classic VM (" + version + ", native threads)");

        }


        outputFlush();


        // XM - 3XMTHREADINFO: thread name, TID, sys_thread_t, state, native ID and priority

        // Loop through the threads of every process
        try {

            // This outer try covers getProcesses and getThreads, so a failure there ends the
            // section. A failure for one thread only skips that thread.
            DvProcess[] procList   = as.getProcesses();
            for (int loop = 0; loop < procList.length; loop++)   {
                DvThread[] threadList = procList[loop].getThreads();
                // Threads are visited from the last array entry to the first.
                for (int threadLoop = threadList.length-1; threadLoop >= 0; threadLoop--) {
                    try {

                        DvThread  thread = threadList[threadLoop];
                        long   priority          = -1;
                        long   threadId          = -1;
                        // The thread id is parsed as hex, so '1a3' gives 419. Text that is not hex
                        // throws NumberFormatException, which the per-thread catch reports.
                        long   nativeId     = Long.parseLong(thread.id(), 16);

                        // A zero execution-environment address means the thread has no Java state.
                        // It skips the Java lines and gets only its native stack.
                        if ( thread.eeAddress().getAddressAsLong() != 0)   {



                            CTypeObject threadEE = new CTypeObject("execenv", thread.eeAddress(), as);
                            try {
                                // thread_priority is read at pointer width. A NullPointerException
                                // leaves -1, which is shown as '<unknown>'.
                                priority = readPtrAsLong(threadEE.getField("thread_priority"));
                            }
                            catch (NullPointerException npe) {
                                priority = -1;
                            }
                            String priorityAsString = "<unknown>";
                            if (priority != -1)   {
                                priorityAsString = (new Long(priority)).toString();
                            }



                            // An execenv address of 0 or -1 is treated as invalid. The continue
                            // below then skips the whole thread, native stack included.
                            if ( (threadEE.getAddr() != 0) &&
                                    (threadEE.getAddr() != -1) ) {
                                threadId = readPtrAsLong(threadEE.getField("thread"));
                                // The address of the sys_thr field itself, not its contents, is
                                // taken as the sys_thread_t and typed as sys_thread to read its
                                // state.
                                long sysThread = threadEE.getField("sys_thr").getAddr();
                                String threadName = thread.getThreadName(as);

                                CTypeObject sysThreadPtr = new CTypeObject("sys_thread", sysThread, as);
                                int threadState = readAnInt(sysThreadPtr.getField("state"));
                                // State is printed as the raw integer in angle brackets, and all
                                // addresses and ids are in lower-case hex.
                                printWithTag("3XMTHREADINFO",
                                        "    \"" + threadName + "\"" +
                                        " (TID:0x" + Long.toHexString(threadId) +
                                        ", sys_thread_t:0x" + Long.toHexString(sysThread) + ", state:<" + threadState + ">" +
                                        ", native ID:0x" + Long.toHexString(nativeId) +
                                        ") prio=" + priorityAsString);
                                outputFlush();



                                try {
                                    // getJavaStack is called again on each pass of the loop.
                                    // Frames whose names start with 'pseudo frame' are left out.
                                    if ( (thread != null) &&
                                            (thread.getJavaStack() != null) )       {
                                        for (int frameLoop=0; frameLoop < thread.getJavaStack().getNumFrames(); frameLoop++) {
                                            String info = thread.getJavaStack().getFrame(frameLoop).getName();
                                            if (info.startsWith("pseudo frame") == false)   {
                                                printWithTag("4XESTACKTRACE", "        at " + info);
                                            } // if valid frame
                                        } // for
                                    } // if not null?
                                } catch (Exception exc)  {
                                    // A Java stack failure is reported but does not stop the
                                    // native stack from being printed for the same thread.
                                    printWithTag("4XMJAVASTCKEX", "**** Exception <?> received when dumping Java stack.");
                                    outputFlush();
                                    exc.printStackTrace();
                                }


                            } // valid address?
                            else {
                                // Invalid execenv: skip this thread entirely
                                continue;
                            }
                        } // Non-zero address (java thread)


                        // Native stack dumped for threads without an execenv and valid java threads
                        try {
                            // Both threads without an execenv and Java threads with a valid one
                            // reach this point. The header prints only when there is at least one
                            // frame.
                            if ( (thread != null) &&
                                    (thread.getNativeStack() != null) &&
                                    (thread.getNativeStack().getNumFrames() > 0) ) {
                                printWithTag("3HPNATIVESTACK",  "        Native Stack");
                                printWithTag("NULL",            "        ------------");
                                for (int stackLoop = 0; stackLoop < thread.getNativeStack().getNumFrames(); stackLoop++)   {
                                    DvNativeFrame    loc = thread.getNativeStack().getFrame(stackLoop);
                                    // With 4-byte pointers, the pc is cut to its low 32 bits
                                    // before hex formatting, so no sign-extension digits appear.
                                    // Otherwise the full 64-bit value prints.
                                    if (as.pointerSize() == 4)   {
                                        printWithTag("4HPTRACEBACK",
                                                "        at " + Integer.toHexString( (int) loc.getPc())
                                                + " in " + loc.getName());
                                    } else {
                                        printWithTag("4HPTRACEBACK",
                                                "        at " + Long.toHexString(loc.getPc())
                                                + " in " + loc.getName());
                                    }
                                }
                            }
                        } catch (Exception exc) {
                            printWithTag("4XMNATIVESTCKEX", "**** Exception <?> received when dumping native stack.");
                            outputFlush();
                            exc.printStackTrace();
                        }
                    } catch  (Exception excep)  {
                        // Catches anything the per-thread work throws outside the two stack
                        // blocks, such as a bad thread id, and moves on to the next thread.
                        output.add("*** Exception received processing a thread\n" + excep.getMessage());
                        outputFlush();
                        excep.printStackTrace();
                    } // inner thread loop
                } // threads
            } // Process loop
            return;
        } catch (Exception ex)     {
            output.add( "*** Exception received while traversing Thread Stacks\n" + ex.getMessage() );
            outputFlush();
            ex.printStackTrace();
        }
    }  // DvJavacoreSov::doXMSection




    /** CL Section */
    public static void doCLSection() {
        newSection("CL");

        // Keep a track of how many classes are loaded by each class loader
        Properties classLoaderToAddr = new Properties();
        // Maps each loader key to an Integer count of the classes seen for it in the second pass.
        Hashtable classLoadedCount  = new Hashtable();

        // Keep a Vector of all the classes loaded by this class loader
        // In order to refer the the vector and get the class count quickly
        // an associated hashtable is produced.
        Properties classLoaders = new Properties();
        // classLoaders maps each loader key to its name, and classes maps the same key to a Vector
        // of class display strings. The key set of classes is the list of loaders printed later.
        Hashtable classes   = new Hashtable();

        // Name lookups for loaders and classes both go through the current objects-command
        // instance.
        DvObjectsCommands objectHandle = DvObjectsCommands.getCurrentInstance();


        // This dump format has no source for these class-loader header lines, so each one prints
        // '<n/a>'.
        printWithTag("1CLFLAGOLDJAVA",   "Oldjava mode <n/a>");
        printWithTag("1CLFLAGBOOTSTRP",  "Bootstrapping <n/a>");
        printWithTag("1CLFLAGVERBOSE",   "Verbose class dependencies <n/a>");
        printWithTag("1CLENUMVERIFY",    "Class verification <n/a>");
        printWithTag("1CLPNTRNAMECLLO",  "Namespace to classloader <n/a>");
        printWithTag("1CLPNTRCHAINLO",   "Start of cache entry pool <n/a>");
        printWithTag("1CLPNTRCHFREE",    "Start of free cache entries <n/a>");
        printWithTag("1CLPNTRMETHODTB",  "Location of method table <n/a>");
        printWithTag("1CLPNTRANCHRGLN",  "Global namespace anchor <n/a>");
        printWithTag("1CLPNTRCLSLOADS",  "System classloader shadow <n/a>");
        printWithTag("1CLPNTRSYSLOADS",  "Classloader shadows <n/a>");
        printWithTag("1CLPNTRCLSEXT",    "Extension loader <n/a>");


        outputFlush();


        // Get the address list from DvClassCommands
        String[] addresses = DvClassCommands.classAddressList();


        try {
            outputFlush();
            // Independantly of the validity of the address, the classloader entry
            // should be created
            // This is a first pass and we don't really need to know if this address
            // is indeed a valid address of a java.lang.Class of not.
            for (int loop = 0; loop < addresses.length; loop++) {

                String classAddress = addresses[loop];
                // Null entries in the address list are skipped in both passes.
                if (classAddress != null) {

                    // need to check if the address as 0x at the beginning
                    int searchVal = classAddress.indexOf("0x");
                    // Everything up to and including the first '0x' is dropped before hex parsing,
                    // so '0x1a2b' and 'cls 0x1a2b' both become '1a2b'.
                    if (-1 != searchVal) {
                        classAddress = classAddress.substring(2 + searchVal);
                    }

                    // getLoaderFromClass returns -1 for an address outside the dump or without a
                    // readable loader field. That throws here and ends this pass for all the
                    // remaining classes.
                    long classloader = getLoaderFromClass(Long.parseLong(classAddress, 16));
                    if (classloader == -1) {    // Algorithm's bad if this happens
                        throw new RuntimeException("getLoaderFromClass returned -1!");
                    }

                    // Loader keys are '0x' plus lower-case hex, so the bootstrap loader at address
                    // 0 becomes '0x0'.
                    String loader = "0x" + Long.toHexString(classloader);

                    //
                    // Process to get all the loaders
                    if (classLoaders.getProperty(loader) == null) {
                        try {
                            String desc = "<UNKNOWN>";
                            if (loader.equals("0x0")) {
                                desc = "*SYSTEM*";      // bootstrap classloader has addr 0x0
                            } else {
                                desc = objectHandle.getObjectNameAtAddress(classloader);
                            }
                            // The description and the key are stored in both directions. A failure
                            // in this block only skips registering this loader, and its classes
                            // are then dropped in the second pass.
                            classLoaders.setProperty(loader, desc);
                            classLoaderToAddr.setProperty(desc, loader);

                            // add the index for that loader in the hashtable
                            // the vector will follow
                            classes.put(loader, new Vector());
                            // Each new loader starts with an empty list and a count of 0, both
                            // filled in by the second pass.
                            classLoadedCount.put(loader, new Integer(0));

                        } catch (Exception excep) {
                            output.add("*** Unexpected exception received in new ClassLoader section");
                            outputFlush();
                            excep.printStackTrace();
                        }
                    } // if classloader is to be added....
                    outputFlush();
                } // classAddress != null
            } // for loop

        } catch (Exception excep) {
            outputFlush();
            System.out.println( "*** Error: unexpected exception received in doCLSection()" );
            excep.printStackTrace();
        }



        // Get the loader:class vector
        try  {

            // Loop through all the classes again, for each class, add the
            // class name in the vector for the correct loader
            for (int loop = 0; loop < addresses.length; loop++) {

                String classAddress = addresses[loop];
                if (classAddress != null) {

                    // need to check if the address as 0x at the beginning
                    int searchVal = classAddress.indexOf("0x");
                    if (-1 != searchVal) {
                        classAddress = classAddress.substring(2 + searchVal);
                    }

                    // The loader is recomputed exactly as in the first pass, so each class maps to
                    // the same key that was registered there.
                    long classloader = getLoaderFromClass(Long.parseLong(classAddress, 16));
                    if (classloader == -1) {    // Algorithm's bad if this happens
                        throw new RuntimeException("getLoaderFromClass returned -1!");
                    }

                    String loader = "0x" + Long.toHexString(classloader);
                    // validity check
                    String fullClassName = "<NOT A VALID CLASS>";
                    long ptr = Long.parseLong(classAddress, 16);
                    String desc = objectHandle.getObjectNameAtAddress(ptr);
                    // Only an object whose type name is java/lang/Class gets its class name.
                    // Anything else is still listed and counted, as '<NOT A VALID CLASS>'.
                    if (desc.equals("java/lang/Class")) {
                        // is a valid class so fill up the array
                        fullClassName =
                                objectHandle.getClassNameAtAddress(ptr)
                                + "(0x" + classAddress + ")";
                    } else {
                        // The error line goes into the report buffer, but the class entry is still
                        // added below.
                        output.add("*** Error: address 0x" + classAddress + " is not the address of a class!!");
                    }
                    Vector clsList = (Vector) classes.get(loader);
                    if (clsList == null) continue;      // the loader failed to register in the first pass
                    clsList.add(fullClassName);

                    Integer count = (Integer) classLoadedCount.get(loader);
                    // Integer is immutable, so the count is replaced with a new object on each
                    // increment.
                    classLoadedCount.put(loader, new Integer(count.intValue() + 1));
                    outputFlush();
                }       // Check for null class name
            }     // for loop



        } catch (Exception excep) {
            outputFlush();
            System.out.println( "*** Error: exception received in doCLSection() section 3" );
            excep.printStackTrace();
        }







        // Produce stanza
        try   {
            String desc;

            // Titles displayed as expected
            printWithTag("1CLTEXTCLLOS",      "Classloader summaries");
            // The legend is printed as fixed text. The per-loader lines below do not fill in these
            // type digits.
            printWithTag("1CLTEXTCLLSS",      "        12345678: 1=primordial,2=extension,3=shareable,4=middleware,5=system,6=trusted,7=application,8=delegating");

            // Loaders come out in the Hashtable's own key order, not sorted by address or by name.
            Enumeration iter = classes.keys();
            while ( iter.hasMoreElements() )  {
                String loader = (String) iter.nextElement();
                desc      = classLoaders.getProperty(loader);
                Integer count = (Integer) classLoadedCount.get(loader);

                // Print out the stanza with default value (n/a)
                if (desc.equals("*SYSTEM*")) {
                    // The bootstrap loader gets a zero shadow and no parent part. Every other
                    // loader prints '<n/a>' placeholders for its shadow and parent.
                    printWithTag("2CLTEXTCLLOADER",   "        -------- Loader " + desc + " (" + loader + ")" +
                            ", Shadow 0x00000000");
                } else {
                    printWithTag("2CLTEXTCLLOADER",   "        -------- Loader " + desc + " (" + loader + ")" +
                            ", Shadow 0x<n/a>" +
                            ", [Parent <n/a>(" +
                            "0x<n/a>" +
                            ")]"
                    );
                }
                // count is the total from the second pass and includes entries that were not valid
                // classes.
                printWithTag("3CLNMBRLOADEDCL",   "                Number of loaded classes " + count);
                printWithTag("3CLNMBRCACHECLS",   "                Number of cached classes <n/a>");
                printWithTag("3CLHEXDALLOCTIO",   "                Allocation used for loaded classes <n/a>");
                if (desc.equals("*SYSTEM*")) {
                    printWithTag("3CLHEXDPCKGEOWN", "                Package owner 0x00000000");
                } else {
                    printWithTag("3CLHEXDPCKGEOWN", "                Package owner 0x<n/a>");
                }
                outputFlush();
            }  // while
        } catch(Exception excep)   {
            outputFlush();
            System.out.println("*** Error: exception received in doCLSection() section 4");
            excep.printStackTrace();
        }


        // Classloader loaded classes
        try   {
            String desc;

            printWithTag("1CLTEXTCLLOD", "ClassLoader loaded classes");
            // Walks the same classes table again, listing each loader's classes in the order the
            // second pass added them.
            Enumeration iter = classes.keys();
            while ( iter.hasMoreElements() )  {
                String loader = (String) iter.nextElement();
                desc      = classLoaders.getProperty(loader);
                printWithTag("2CLTEXTCLLOAD", "        Loader " + desc + "(" + loader + ")");

                Vector list = (Vector) classes.get(loader);
                Enumeration classIte = list.elements();
                while (classIte.hasMoreElements())  {
                    String aClass = (String) classIte.nextElement();
                    printWithTag("3CLTEXTCLASS", "                " + aClass);
                }
            }
        }
        catch (Exception excep)   {
            outputFlush();
            System.out.println("*** Error: exception received in doCLSection() section 5");
            excep.printStackTrace();
        }

        outputFlush();

    } // DvJavacoreSov::doCLSection




    /** END Section */
    public static void doENDSection() {
        // Prints its own section header with printWithTag instead of calling newSection. It
        // therefore relies on traceData having been set by an earlier section.
        printWithTag("NULL",  "---------------------------------------------------------------");
        printWithTag("0SECTION",   "Javadump End section");
        printWithTag("1DGJDUMP",  "Javadump Buffer Usage Information");
        printWithTag("NULL",  "=================================");

        CTypeObject bufferSizeField;
        int allocSize; long usedSize;

        // Javadump buffer allocated
        bufferSizeField = traceData.getField("printBufferSize");
        // A null field gives ERROR1, and a readAnInt result of -1 gives ERROR2.
        if (bufferSizeField != null)   {
            allocSize = readAnInt(bufferSizeField);
            if (allocSize != -1) {
                printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): " + allocSize);
            } else {
                printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): <ERROR2>");
            }
        } else {
            printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): <ERROR1>");
        }

        // Javadump buffer used: current print pointer minus buffer start
        CTypeObject printPointer = traceData.getField("printBufferP");
        CTypeObject bufferStart = traceData.getField("printBuffer");
        if ( (printPointer != null) && (bufferStart != null) ) {
            // Used size is the print pointer minus the buffer start. For example, a start of
            // 0x1000 and a pointer of 0x1400 give 1024 bytes.
            usedSize = readPtrAsLong(printPointer) - readPtrAsLong(bufferStart);
            printWithTag("2DGJDUMPUSED", "Javadump buffer size (used)     : " + usedSize);
        } else {
            printWithTag("2DGJDUMPUSED", "Javadump buffer size (used)     : <ERROR3>");
        }

        printWithTag("NULL",  "------------------ END OF DUMP --------------------------------");
        outputFlush();
    } // DvJavacoreSov::doENDSection()



    /******************************************************************************
     * Private Methods
     *****************************************************************************/

    /**
     * Initialise static variables that (hopefully!) should not be NULL.
     * This method must be invoked before any of the javadump sections are
     * processed.
     **/
    protected static void initStatics() {

        // Check that there is a dump loaded.
        if (noDumpAccessed()) return;

        // theDump is passed to DvUtils.getAPT to pick the thread whose execution environment
        // anchors every other structure.
        DvDump theDump   = DvConsole.theDump;
        // The flag is set before any object is built. If a later step throws, newSection will not
        // retry, and the statics that were not reached stay null.
        staticsInitialised = true;

        // Get the first thread
        myThread    = (DvThread)DvUtils.getAPT(theDump, "T");

        // build the execenv object
        ee   = new CTypeObject("execenv", myThread.eeAddress(), as);

        // build the jvm
        jvm  = ee.getField("jvmP").deReference();

        // Pointer to the internal trace structure
        traceData     = new SovTraceObject(as);

        // The XE data...
        xeData        = jvm.getField("facade.xe.dataP").deReference("XeData");

        // The ST data...
        stData        = jvm.getField("facade.st.dataP").deReference("STGlobal");

        if (traceData == null) {
            outputAdd("*** dgData is NULL ***");
        }
        // A null XE or ST block is only noted in the output. Initialisation is not stopped, and
        // the matching section fails when it reads the block.
        if (xeData == null) {
            outputAdd("*** xeData is NULL ***");
        }
        if (stData == null) {
            outputAdd("*** stData is NULL ***");
        }

        outputFlush();
    } // DvJavacoreSov::initStatics



    /**
     * Get the address of the classloader for a class.
     * Returns -1 if the class cannot be read from the dump.
     **/
    private static long getLoaderFromClass(long addr) {
        // -1 remains the result when the address is outside the dump, cannot be typed as
        // Hjava_lang_Class, or lacks the loader field.
        long retVal     = -1;
        String classType       = "Hjava_lang_Class";

        DvAddress da = as.createAddress(addr);

        // The address is checked against the dump before it is typed, so a class address that is
        // not in the dump is never formatted.
        if (DvUtils.checkAddressInDump(da, as))        {
            CTypeObject classObject = DvUtils.formatAddrAsType(as, da, classType);
            if (classObject != null)    {
                // The loader address is read through the obj.mirrored_data.loader field path, at
                // pointer width. A bootstrap-loaded class yields 0.
                CTypeObject loaderField = classObject.getField("obj.mirrored_data.loader");
                if (loaderField != null) {
                    retVal = readPtrAsLong(loaderField);
                }
            }
        }
        return(retVal);
    }  // getLoaderFromClass

}  // DvJavacoreSov
