/*
 * Filters and prints debug output by category, using an option string read once when the class
 * loads through a privileged action. Each instance holds a BitSet of enabled category bits,
 * indexed by the OPTS_ constants. The constructors fill it either by tokenizing the shared option
 * string or from a caller's BitSet. The out methods check on(mask), then print the category label,
 * the thread name and a message or hex dump to standard output. If parsing or printing throws, the
 * instance's set is replaced with an empty one, which turns its output off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

    /**
     * These two are control values, not categories: out never prints for them, a set OPTS_ALL bit
     * makes on(mask) true for every mask, and set(OPTS_OFF) clears everything.
     */
    public final static int OPTS_ALL = 1, OPTS_OFF = 2;
    public final static int OPTS_CAT_APPLICATION = 3;
    public final static int OPTS_CAT_CONTEXT = 4;
    public final static int OPTS_CAT_CREDENTIAL = 5;
    public final static int OPTS_CAT_MARSHAL = 6;
    public final static int OPTS_CAT_MIC = 7;
    public final static int OPTS_CAT_PROVIDER = 8;
    public final static int OPTS_CAT_WRAP = 9;
    public final static int OPTS_CAT_UNMARSHAL = 10;
    public final static int OPTS_CAT_QOP = 11;

    private final int optionCount = 12;
    /**
     * Each bit index is an OPTS_ constant. A fresh empty BitSet is how every reset path turns all
     * output off.
     */
    private BitSet options = new BitSet(optionCount);
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Shared by all instances and read once in the static block. It stays null when reading fails,
     * and parseOptions then enables only the application category.
     */
    private static String debugOptions;
    private static String debugTarget;
    /**
     * Indexed by OPTS_ constant and printed before each output line, so a mask outside 0..11
     * throws inside out.
     */
    private static final String[] categoryNames;
    /**
     * A lookup table, read by index, holding the tokenizer delimiters, the option keywords and the
     * message texts.
     */
    private static final String[] decodedStrings;

    static {
        // Both tables must be filled before getClassVersion runs below, because it reads
        // decodedStrings.
        String[] tmp = new String[39];
        tmp[0] = "";
        tmp[1] = "";
        tmp[2] = "";
        tmp[3] = "";
        tmp[4] = "";
        tmp[5] = "";
        tmp[6] = "";
        tmp[7] = "";
        tmp[8] = "";
        tmp[9] = "";
        tmp[10] = "";
        tmp[11] = "";
        tmp[12] = "";
        tmp[13] = "";
        tmp[14] = "";
        tmp[15] = "";
        tmp[16] = "";
        tmp[17] = "";
        tmp[18] = "";
        tmp[19] = "";
        tmp[20] = "";
        tmp[21] = "";
        tmp[22] = "";
        tmp[23] = "";
        tmp[24] = "";
        tmp[25] = "";
        tmp[26] = "";
        tmp[27] = "";
        tmp[28] = "";
        tmp[29] = "";
        tmp[30] = "";
        tmp[31] = "";
        tmp[32] = "";
        tmp[33] = "";
        tmp[34] = "";
        tmp[35] = "";
        tmp[36] = "";
        tmp[37] = "";
        tmp[38] = "";
        decodedStrings = tmp;
        tmp = new String[12];
        tmp[0] = "";
        tmp[1] = "";
        tmp[2] = "";
        tmp[3] = "";
        tmp[4] = "";
        tmp[5] = "";
        tmp[6] = "";
        tmp[7] = "";
        tmp[8] = "";
        tmp[9] = "";
        tmp[10] = "";
        tmp[11] = "";
        categoryNames = tmp;

        //Try to read the options.
        try {
            // doPrivileged runs the read with this class's permissions instead of the callers'.
            // Any failure is printed to standard error and leaves the options null.
            debugOptions =
                AccessController.doPrivileged  (new DebugOptionsAction());
        } catch (Exception e) {
            System.err.println("" + e.toString());
            debugOptions = null;
        }
        // Print the class version when the options ask for it.
        debugTarget = "";
        // Calling equalsIgnoreCase on the literal keeps this check from throwing when debugOptions
        // is null.
        if ("".equalsIgnoreCase(debugOptions)) {
                System.out.println("" + getClassVersion(""));
        }
    }

    /**
     * Walks the tokens in order, setting one category bit per recognised keyword. Unrecognised
     * tokens are skipped without any message.
     */
    private void parseOptions() {
        StringTokenizer tokenizedOptions = null;
        if (debugOptions == null) {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }
        // StringTokenizer treats every character of the delimiter string as a separator, and runs
        // of separators produce no empty tokens.
        tokenizedOptions = new StringTokenizer(debugOptions,
                                               decodedStrings[27]);

        while(tokenizedOptions.hasMoreTokens()) {
            String tmpToken =
                tokenizedOptions.nextToken();
            // The off keyword drops bits set by earlier tokens and ignores later ones. It also
            // returns before the default below, so the set stays empty.
            if (tmpToken.equalsIgnoreCase(decodedStrings[37])) {
                options = new BitSet(optionCount);
                return;
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[33])) {
                options.set(OPTS_ALL);
                return;
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[38]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[36])) {
                    options.set(OPTS_CAT_APPLICATION);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[28]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[17])) {
                    options.set(OPTS_CAT_CONTEXT);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[19])) {
                options.set(OPTS_CAT_WRAP);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[23])) {
                options.set(OPTS_CAT_MIC);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[24]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[16])) {
                    options.set(OPTS_CAT_MARSHAL);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[35]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[29])) {
                    options.set(OPTS_CAT_UNMARSHAL);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[34]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[20]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[30]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[31])) {
                    options.set(OPTS_CAT_PROVIDER);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[25]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[22]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[21]) ||
                tmpToken.equalsIgnoreCase(decodedStrings[18])) {
                    options.set(OPTS_CAT_CREDENTIAL);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[32])) {
                options.set(OPTS_CAT_QOP);
            } else if (tmpToken.equalsIgnoreCase(decodedStrings[26])) {
                System.out.println(debugTarget);
                System.out.flush();
                System.exit(1);
            }
        }

        // A string with no recognised token behaves like a missing one and enables only the
        // application category.
        if (options.isEmpty()) {
            options.set(OPTS_CAT_APPLICATION);
        }
    }
    public Debug() {
        try {
            parseOptions();
        } catch (Exception e) {
            System.out.println(decodedStrings[0] + e.toString());
            options = new BitSet(optionCount);
        }
    }

    /**
     * The caller's BitSet is stored as given, so set and unset change the caller's object until a
     * reset replaces it. A null argument falls back to parsing the shared options.
     */
    public Debug(BitSet debugBitSet) {
        try {
            if (debugBitSet != null) {
                options = debugBitSet;
            } else {
                parseOptions();
            }
        } catch (Exception e) {
            System.out.println(decodedStrings[12] + e.toString());
            options = new BitSet(optionCount);
        }
    }
    public void out(int mask, String message) {
        // Print the calling thread's name along with the debug message
        // if the thread name has not been included in the message.
        String threadName = Thread.currentThread().getName();
        try {
            // Control masks are rejected before on(mask), because a set OPTS_ALL bit would
            // otherwise make them pass.
            if (mask == OPTS_ALL || mask == OPTS_OFF) {
                return;
            } else if (!on(mask)) {
                return;
            }
            // The thread name is left out when the message already contains it. For example, on
            // thread main a message containing main prints the label, two spaces and then the
            // message. With OPTS_ALL set, a mask of 12 passes on(mask) but throws here, which
            // resets the options.
            System.out.println(categoryNames[mask] + " " +
                ((message.indexOf(threadName) >= 0) ?
                    "" : threadName) + " " + message);
            System.out.flush();
        } catch (Exception e) {
            System.out.println(decodedStrings[15] + e.toString());
            options = new BitSet(optionCount);
        }
    }

    public void out(int mask, byte[] byteArray) {
        String threadName = Thread.currentThread().getName();
        try{
            if (mask == OPTS_ALL || mask == OPTS_OFF) {
                return;
            } else if (!on(mask)) {
                return;
            } else if (byteArray == null) {
                System.out.println(categoryNames[mask] + decodedStrings[13]);
                System.out.flush();
                return;
            }
            String stringFromBytes = hexEncoder.encodeBuffer(byteArray);
            System.out.println(categoryNames[mask] + " " +
                threadName + " " + stringFromBytes);
            System.out.flush();
        } catch (Throwable e){
            options = new BitSet(optionCount);
        }

    }

    /**
     * Forwards to the byte-array out, so the same mask filtering and null handling apply.
     */
    void printBytesLabeled(int classcat, byte[] bytes, String label) {
        out(classcat, bytes);
    }

    /**
     * True when any category bit or OPTS_ALL is set. An OPTS_OFF bit set through set() does not
     * count.
     */
    public boolean on() {
        return (options.get(OPTS_ALL) ||
                options.get(OPTS_CAT_APPLICATION) ||
                options.get(OPTS_CAT_CONTEXT) ||
                options.get(OPTS_CAT_CREDENTIAL) ||
                options.get(OPTS_CAT_MARSHAL) ||
                options.get(OPTS_CAT_MIC) ||
                options.get(OPTS_CAT_PROVIDER) ||
                options.get(OPTS_CAT_WRAP) ||
                options.get(OPTS_CAT_UNMARSHAL) ||
                options.get(OPTS_CAT_QOP));
    }

    /**
     * A category counts as enabled when its own bit or the OPTS_ALL bit is set. Negative masks
     * throw from BitSet.get.
     */
    public boolean on(int mask) {
        if (options.get(mask)) {
            return true;
        } else if (options.get(OPTS_ALL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * OPTS_OFF replaces the whole set instead of setting a bit, so it works as a reset rather than
     * a flag.
     */
    public void set(int bit) {
        if (bit == OPTS_OFF) {
            options = new BitSet(optionCount);
        } else {
            options.set(bit);
        }
    }

    /**
     * Unsetting OPTS_ALL clears every category, not just that bit. OPTS_OFF is ignored because its
     * bit is never meant to be set.
     */
    public void unset(int bit) {
        if (bit == OPTS_OFF) {
            return;
        }
        if (bit == OPTS_ALL) {
            options = new BitSet(optionCount);
        } else {
            options.clear(bit);
        }
    }
    @Override
    public String toString() {
        String resultString = getClass().getName()+"";
        if (options.get(OPTS_ALL)) {
            PropertyResource prop = PropertyResource.getGeneralInstance();
            resultString += prop.getString(decodedStrings[5])+"";
        } else if (!on()) {
            PropertyResource prop = PropertyResource.getGeneralInstance();
            resultString += prop.getString(decodedStrings[10])+"";
        } else {
            if(options.get(OPTS_CAT_APPLICATION))
                resultString += decodedStrings[11];
            if(options.get(OPTS_CAT_CONTEXT))
                resultString += decodedStrings[8];
            if(options.get(OPTS_CAT_CREDENTIAL))
                resultString += decodedStrings[1];
            if(options.get(OPTS_CAT_MARSHAL))
                resultString += decodedStrings[2];
            if(options.get(OPTS_CAT_MIC))
                resultString += decodedStrings[9];
            if(options.get(OPTS_CAT_PROVIDER))
                resultString += decodedStrings[3];
            if(options.get(OPTS_CAT_WRAP))
                resultString += decodedStrings[7];
            if(options.get(OPTS_CAT_UNMARSHAL))
                resultString += decodedStrings[4];
            if(options.get(OPTS_CAT_QOP))
                resultString += decodedStrings[6];
            resultString += "";
        }
        return resultString;
    }

    /**
     * Starts from a default text and replaces it with part of the package's implementation
     * version. An unknown class, a missing package or a null version throws, is swallowed, and
     * leaves the default.
     */
    private static String getClassVersion(String classname) {
        String result = decodedStrings[14];

        try {
            String version = Class.forName(classname).getPackage().getImplementationVersion();
            result = version.substring(version.indexOf("")+1);
        } catch (Exception e) {}

        return result;
    }
}
