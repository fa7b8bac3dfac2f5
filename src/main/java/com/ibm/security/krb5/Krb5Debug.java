/*
 * Writes Kerberos debug output filtered by category. A process-wide bit set of enabled categories
 * is filled once, during class initialization, from a configuration value. That set decides which
 * messages, hex dumps and exception traces each instance prints. Instances differ only in the
 * identity text placed after a per-category prefix, while all of them read and change the same
 * static flags. A failure while writing clears every flag and rebuilds the cached description, so
 * later calls print nothing.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

    /**
     * Category numbers double as bit positions in enabledFlags and as indexes into prefixes. ALL
     * and OFF are control values that the out methods never print under, and LAST bounds the range
     * accepted by set and unset.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    /**
     * Covers bit positions 0 through 13, one past LAST.
     */
    private static final int flagCount = 14;
    /**
     * Shared by every instance; reset paths replace it with a new empty set instead of clearing
     * it.
     */
    private static BitSet enabledFlags;
    private static String configValue;
    private static String helpText;
    private static String description;
    /**
     * One prefix per category, indexed by the category number, so a category outside 0 to 13 fails
     * the array lookup inside out.
     */
    private static final String prefixes[];
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Never null after either constructor, since a null argument is stored as an empty string.
     */
    private String identity;
    /**
     * Fixed text table read by index: error headers, description fragments and the option words
     * matched by parseConfig.
     */
    private static final String strings[];

    public Krb5Debug() {
        this(null);
    }

    public Krb5Debug(String identity) {
        if(identity != null)
            this.identity = identity;
        else
            this.identity = "";
    }

    /**
     * Prints one line made of the prefix, identity, thread name and message. The thread name is
     * left out only when identity contains it after the first character: indexOf gives -1 when
     * absent and 0 at the start, and both print it. Example: identity "ctx main" on thread "main"
     * gives index 4, so the name is omitted.
     */
    public void out(int category, String message) {
        String threadName = Thread.currentThread().getName();
        // Nothing is logged under ALL or OFF, even when the ALL bit is set.
        if(category == ALL || category == OFF)
            return;
        try {
            String line;
            // A category above 13 reads as clear unless ALL is set. In that case
            // prefixes[category] throws and the catch below turns logging off.
            if(!on(category))
                return;
            if(identity != null)
                line = prefixes[category] + identity + " " + (identity.indexOf(threadName) <= 0 ? threadName : "") + " " + message;
            else
                line = prefixes[category] + " " + (identity.indexOf(threadName) <= 0 ? threadName : "") + " " + message;
            System.out.println(line);
            System.out.flush();
        }
        catch(Exception exception) {
            System.out.println(strings[22] + exception.toString());
            enabledFlags = new BitSet(flagCount);
            updateDescription();
        }
    }

    /**
     * Same gating and layout as the message form, but the payload is a hex dump from this
     * instance's encoder. A null array prints a fixed marker text instead of a dump.
     */
    public void out(int category, byte bytes[]) {
        String threadName = Thread.currentThread().getName();
        if(category == ALL || category == OFF)
            return;
        try {
            String line;
            if(!on(category))
                return;
            if(bytes == null) {
                line = identity != null ? prefixes[category] + identity + strings[23] : prefixes[category] + strings[24];
            } else {
                String dump = hexEncoder.encodeBuffer(bytes);
                line = identity != null ? prefixes[category] + identity + " " + (identity.indexOf(threadName) <= 0 ? threadName : "") + " " + dump : prefixes[category] + " " + (identity.indexOf(threadName) <= 0 ? threadName : "") + " " + dump;
            }
            System.out.println(line);
            System.out.flush();
        }
        catch(Throwable throwable) {
            enabledFlags = new BitSet(flagCount);
            updateDescription();
        }
    }

    /**
     * Delegates to the byte-array out; the label argument is not used.
     */
    void logBytes(int category, byte bytes[], String label) {
        out(category, bytes);
    }

    /**
     * True when any category bit from ALL to UTIL is set. The OFF bit is not checked, so a set
     * holding only OFF counts as off.
     */
    public static boolean on() {
        return enabledFlags.get(ALL) || enabledFlags.get(KDC) || enabledFlags.get(CCACHE) || enabledFlags.get(CONFIG) || enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO) || enabledFlags.get(AS) || enabledFlags.get(TGS) || enabledFlags.get(KTAB) || enabledFlags.get(RCACHE) || enabledFlags.get(UTIL) || enabledFlags.get(TOOL);
    }

    /**
     * ALL acts as a wildcard. Bit positions past the set's size read as false, while a negative
     * category throws IndexOutOfBoundsException.
     */
    public static boolean on(int category) {
        return enabledFlags.get(category) || enabledFlags.get(ALL);
    }

    /**
     * OFF empties the set, and any value from 1 to 13, ALL included, adds its bit. Other values
     * are ignored. The description returned by toString is not rebuilt here.
     */
    public synchronized void set(int category) {
        if(category == OFF) {
            enabledFlags = new BitSet(flagCount);
        } else {
            if(!isValidFlag(category))
                return;
            enabledFlags.set(category);
        }
    }

    private boolean isValidFlag(int category) {
        if(category >= ALL && category <= LAST)
            return true;
        else
            return false;
    }

    /**
     * Mirrors set, except that ALL empties the set and OFF is ignored. Like set, it leaves the
     * cached description unchanged.
     */
    public void unset(int category) {
        if(category == OFF) {
            return;
        } else {
            if(category == ALL) {
                enabledFlags = new BitSet(flagCount);
                return;
            }
            if(!isValidFlag(category))
                return;
        }
        enabledFlags.clear(category);
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Builds the description from a header plus one of three things: a fixed text for ALL, a fixed
     * text when no category is on, or one fragment per enabled category in the order KDC, CONFIG,
     * EXCEPTION, CCACHE, AS, TGS, CRYPTO, KTAB, RCACHE, UTIL, TOOL.
     */
    private static synchronized void updateDescription() {
        String header = strings[38];
        if(enabledFlags.get(ALL))
            description = header + strings[33];
        else
        if(!on())
            description = header + strings[28];
        else {
            StringBuffer stringbuffer = new StringBuffer(header);
            if(enabledFlags.get(KDC))
                stringbuffer.append(strings[25]);
            if(enabledFlags.get(CONFIG))
                stringbuffer.append(strings[26]);
            if(enabledFlags.get(EXCEPTION))
                stringbuffer.append(strings[29]);
            if(enabledFlags.get(CCACHE))
                stringbuffer.append(strings[27]);
            if(enabledFlags.get(AS))
                stringbuffer.append(strings[37]);
            if(enabledFlags.get(TGS))
                stringbuffer.append(strings[34]);
            if(enabledFlags.get(CRYPTO))
                stringbuffer.append(strings[30]);
            if(enabledFlags.get(KTAB))
                stringbuffer.append(strings[31]);
            if(enabledFlags.get(RCACHE))
                stringbuffer.append(strings[35]);
            if(enabledFlags.get(UTIL))
                stringbuffer.append(strings[36]);
            if(enabledFlags.get(TOOL))
                stringbuffer.append(strings[32]);
            // If the text ends with a space, that space becomes a closing bracket; otherwise the
            // buffer is left as it is.
            int last = stringbuffer.length() - 1;
            if(stringbuffer.charAt(last) == ' ')
                stringbuffer.setCharAt(last, ']');
            else
                stringbuffer.append("");
            description = stringbuffer.toString();
        }
    }

    /**
     * Prints only the exception's toString, with no prefix or identity. The EXCEPTION category
     * prints whatever the flags say; any other category needs its own bit or ALL.
     */
    public void out(int category, Exception exception) {
        if(exception == null)
            return;
        try {
            if(category != EXCEPTION && !on(category))
                return;
            System.out.println(exception.toString());
            System.out.flush();
        }
        catch(Exception e) {
            System.out.println(strings[21] + e.toString());
            enabledFlags = new BitSet(flagCount);
            updateDescription();
        }
    }

    /**
     * Writes the prefix and identity line to standard output and the stack trace through
     * printStackTrace, which goes to standard error, so the two can interleave. Gating matches the
     * toString form above.
     */
    public void exception(int category, Exception exception) {
        try {
            if(exception == null)
                return;
        }
        catch(Exception e) {
            throw e;
        }
        try {
            if(category != EXCEPTION && !on(category))
                return;
            String line;
            if(identity != null)
                line = prefixes[category] + identity;
            else
                line = prefixes[category];
            System.out.println(line);
            exception.printStackTrace();
            System.out.flush();
        }
        catch(Exception e) {
            System.out.println(strings[20] + e.toString());
            enabledFlags = new BitSet(flagCount);
            updateDescription();
        }
    }

    /**
     * Splits configValue on the delimiter characters in strings[15] and sets one bit per
     * recognised word, ignoring case. Some categories accept either of two words, and unknown
     * words are skipped. A null value sets only the OFF bit, which on() ignores, so nothing
     * prints.
     */
    private static void parseConfig() {
        if(configValue == null) {
            enabledFlags.set(OFF);
            return;
        }
        StringTokenizer options = new StringTokenizer(configValue, strings[15]);
        do {
            if(!options.hasMoreTokens())
                break;
            String option = options.nextToken();
            // This word empties the set and stops parsing. The empty-set check at the end then
            // turns KDC on, so the outcome is KDC alone.
            if(option.equalsIgnoreCase(strings[17])) {
                enabledFlags = new BitSet(flagCount);
                break;
            }
            // This word sets ALL and stops, so later words are never read; bits from earlier words
            // stay set.
            if(option.equalsIgnoreCase(strings[7])) {
                enabledFlags.set(ALL);
                break;
            }
            if(option.equalsIgnoreCase(strings[13]))
                enabledFlags.set(KDC);
            else
            if(option.equalsIgnoreCase(strings[8]))
                enabledFlags.set(CCACHE);
            else
            if(option.equalsIgnoreCase(strings[9]))
                enabledFlags.set(AS);
            else
            if(option.equalsIgnoreCase(strings[0]))
                enabledFlags.set(TGS);
            else
            if(option.equalsIgnoreCase(strings[10]))
                enabledFlags.set(CRYPTO);
            else
            if(option.equalsIgnoreCase(strings[18]) || option.equalsIgnoreCase(strings[14]))
                enabledFlags.set(CONFIG);
            else
            if(option.equalsIgnoreCase(strings[5]))
                enabledFlags.set(KTAB);
            else
            if(option.equalsIgnoreCase(strings[3]) || option.equalsIgnoreCase(strings[1]))
                enabledFlags.set(EXCEPTION);
            else
            if(option.equalsIgnoreCase(strings[2]))
                enabledFlags.set(RCACHE);
            else
            if(option.equalsIgnoreCase(strings[4]))
                enabledFlags.set(UTIL);
            else
            if(option.equalsIgnoreCase(strings[19]) || option.equalsIgnoreCase(strings[12]))
                enabledFlags.set(TOOL);
            else
            if(option.equalsIgnoreCase(strings[6]) || option.equalsIgnoreCase(strings[11]) || option.equalsIgnoreCase("") || option.equalsIgnoreCase(strings[16])) {
                // A help word prints the help text and ends the whole process with status 0, here
                // during class initialization.
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        } while(true);
        // Default when no word matched or the value held no tokens. Example: a value made only of
        // unknown words leaves the set empty, so KDC becomes the only category.
        if(enabledFlags.isEmpty())
            enabledFlags.set(KDC);
    }

    // First decoding step of an encoded string literal: a single character is xored with a fixed key.
    private static char[] xorChars(String s) {
        // The loop always exits on its first pass. Lengths 0 and 2 or more come back unchanged.
        char chars[] = s.toCharArray();
        int i;
        do {
            i = chars.length;
            if(i >= 2 || i == 0)
                return chars;
        } while(i == 0);
        chars[0] ^= 0x1b;
        return chars;
    }

    // Second decoding step: every character is xored with a key chosen by its position.
    private static String xorToString(char chars[]) {
        // The key cycles with period 5 as 22, 11, 46, 64, 27 for positions 0 to 4. For position 7,
        // 7 % 5 = 2 selects 46. Interning makes equal results share one String instance.
        int j = chars.length;
        int i = 0;
        while(i < j) {
            char c = chars[i];
            int j1;
            switch(i % 5) {
            default:
                j1 = 27;
                break;

            case 3:
                j1 = 64;
                break;

            case 2:
                j1 = 46;
                break;

            case 1:
                j1 = 11;
                break;

            case 0:
                j1 = 22;
                break;
            }
            chars[i] = (char)(c ^ j1);
            i++;
        }
        return (new String(chars)).intern();
    }

    static  {
        // The text tables must be filled before parseConfig and updateDescription run, since both
        // read them by index.
        String as[] = new String[39];
        as[0] = xorToString(xorChars(""));
        as[1] = xorToString(xorChars(""));
        as[2] = xorToString(xorChars(""));
        as[3] = xorToString(xorChars(""));
        as[4] = xorToString(xorChars(""));
        as[5] = xorToString(xorChars(""));
        as[6] = xorToString(xorChars(""));
        as[7] = xorToString(xorChars(""));
        as[8] = xorToString(xorChars(""));
        as[9] = xorToString(xorChars(""));
        as[10] = xorToString(xorChars(""));
        as[11] = xorToString(xorChars(""));
        as[12] = xorToString(xorChars(""));
        as[13] = xorToString(xorChars(""));
        as[14] = xorToString(xorChars(""));
        as[15] = xorToString(xorChars(""));
        as[16] = xorToString(xorChars(""));
        as[17] = xorToString(xorChars(""));
        as[18] = xorToString(xorChars(""));
        as[19] = xorToString(xorChars(""));
        as[20] = xorToString(xorChars(""));
        as[21] = xorToString(xorChars(""));
        as[22] = xorToString(xorChars(""));
        as[23] = xorToString(xorChars(""));
        as[24] = xorToString(xorChars(""));
        as[25] = xorToString(xorChars(""));
        as[26] = xorToString(xorChars(""));
        as[27] = xorToString(xorChars(""));
        as[28] = xorToString(xorChars(""));
        as[29] = xorToString(xorChars(""));
        as[30] = xorToString(xorChars(""));
        as[31] = xorToString(xorChars(""));
        as[32] = xorToString(xorChars(""));
        as[33] = xorToString(xorChars(""));
        as[34] = xorToString(xorChars(""));
        as[35] = xorToString(xorChars(""));
        as[36] = xorToString(xorChars(""));
        as[37] = xorToString(xorChars(""));
        as[38] = xorToString(xorChars(""));
        strings = as;
        // Created before parsing because parseConfig sets bits in this set.
        enabledFlags = new BitSet(flagCount);
        // One prefix per index 0 to 13, matching the category numbers.
        String as1[] = new String[14];
        as1[0] = xorToString(xorChars(""));
        as1[1] = xorToString(xorChars(""));
        as1[2] = xorToString(xorChars(""));
        as1[3] = xorToString(xorChars(""));
        as1[4] = xorToString(xorChars(""));
        as1[5] = xorToString(xorChars(""));
        as1[6] = xorToString(xorChars(""));
        as1[7] = xorToString(xorChars(""));
        as1[8] = xorToString(xorChars(""));
        as1[9] = xorToString(xorChars(""));
        as1[10] = xorToString(xorChars(""));
        as1[11] = xorToString(xorChars(""));
        as1[12] = xorToString(xorChars(""));
        as1[13] = xorToString(xorChars(""));
        prefixes = as1;
        helpText = xorToString(xorChars(""));
        try {
            // Reads the configuration value through a privileged action, then parses it and builds
            // the description.
            configValue = AccessController.doPrivileged(new DebugPropertyAction());
            parseConfig();
            updateDescription();
        }
        catch(Exception exception) {
            // On failure only KDC is added and the configuration value is dropped. The description
            // is not rebuilt on this path.
            System.err.println(xorToString(xorChars("")) + exception.toString());
            enabledFlags.set(KDC);
            configValue = null;
        }
    }
}
