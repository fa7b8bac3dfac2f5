package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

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
    private static final int flagCount = 14;
    private static BitSet enabledFlags;
    private static String configValue;
    private static String helpText;
    private static String description;
    private static final String prefixes[];
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String identity;
    private static final String strings[];

    public Krb5Debug() {
        this(null);
    }

    public Krb5Debug(String s) {
        if(s != null)
            identity = s;
        else
            identity = "";
    }

    public void out(int i, String s) {
        String s1 = Thread.currentThread().getName();
        if(i == 1 || i == 2)
            return;
        try {
            String s2;
            if(!on(i))
                return;
            if(identity != null)
                s2 = prefixes[i] + identity + " " + (identity.indexOf(s1) <= 0 ? s1 : "") + " " + s;
            else
                s2 = prefixes[i] + " " + (identity.indexOf(s1) <= 0 ? s1 : "") + " " + s;
            System.out.println(s2);
            System.out.flush();
        }
        catch(Exception exception) {
            System.out.println(strings[22] + exception.toString());
            enabledFlags = new BitSet(14);
            updateDescription();
        }
    }

    public void out(int i, byte bytes[]) {
        String threadName = Thread.currentThread().getName();
        if(i == 1 || i == 2)
            return;
        try {
            String s;
            if(!on(i))
                return;
            if(bytes == null) {
                s = identity != null ? prefixes[i] + identity + strings[23] : prefixes[i] + strings[24];
            } else {
                String dump = hexEncoder.encodeBuffer(bytes);
                s = identity != null ? prefixes[i] + identity + " " + (identity.indexOf(threadName) <= 0 ? threadName : "") + " " + dump : prefixes[i] + " " + (identity.indexOf(threadName) <= 0 ? threadName : "") + " " + dump;
            }
            System.out.println(s);
            System.out.flush();
        }
        catch(Throwable throwable) {
            enabledFlags = new BitSet(14);
            updateDescription();
        }
    }

    void logBytes(int i, byte bytes[], String s) {
        out(i, bytes);
    }

    public static boolean on() {
        return enabledFlags.get(1) || enabledFlags.get(9) || enabledFlags.get(3) || enabledFlags.get(5) || enabledFlags.get(6) || enabledFlags.get(7) || enabledFlags.get(4) || enabledFlags.get(11) || enabledFlags.get(8) || enabledFlags.get(10) || enabledFlags.get(13) || enabledFlags.get(12);
    }

    public static boolean on(int i) {
        return enabledFlags.get(i) || enabledFlags.get(1);
    }

    public synchronized void set(int i) {
        if(i == 2) {
            enabledFlags = new BitSet(14);
        } else {
            if(!isValidFlag(i))
                return;
            enabledFlags.set(i);
        }
    }

    private boolean isValidFlag(int i) {
        if(i >= 1 && i <= 13)
            return true;
        else
            return false;
    }

    public void unset(int i) {
        if(i == 2) {
            return;
        } else {
            if(i == 1) {
                enabledFlags = new BitSet(14);
                return;
            }
            if(!isValidFlag(i))
                return;
        }
        enabledFlags.clear(i);
    }

    @Override
    public String toString() {
        return description;
    }

    private static synchronized void updateDescription() {
        String header = strings[38];
        if(enabledFlags.get(1))
            description = header + strings[33];
        else
        if(!on())
            description = header + strings[28];
        else {
            StringBuffer stringbuffer = new StringBuffer(header);
            if(enabledFlags.get(9))
                stringbuffer.append(strings[25]);
            if(enabledFlags.get(5))
                stringbuffer.append(strings[26]);
            if(enabledFlags.get(6))
                stringbuffer.append(strings[29]);
            if(enabledFlags.get(3))
                stringbuffer.append(strings[27]);
            if(enabledFlags.get(4))
                stringbuffer.append(strings[37]);
            if(enabledFlags.get(11))
                stringbuffer.append(strings[34]);
            if(enabledFlags.get(7))
                stringbuffer.append(strings[30]);
            if(enabledFlags.get(8))
                stringbuffer.append(strings[31]);
            if(enabledFlags.get(10))
                stringbuffer.append(strings[35]);
            if(enabledFlags.get(13))
                stringbuffer.append(strings[36]);
            if(enabledFlags.get(12))
                stringbuffer.append(strings[32]);
            int i = stringbuffer.length() - 1;
            if(stringbuffer.charAt(i) == ' ')
                stringbuffer.setCharAt(i, ']');
            else
                stringbuffer.append("");
            description = stringbuffer.toString();
        }
    }

    public void out(int i, Exception exception) {
        if(exception == null)
            return;
        try {
            if(i != 6 && !on(i))
                return;
            System.out.println(exception.toString());
            System.out.flush();
        }
        catch(Exception exception1) {
            System.out.println(strings[21] + exception1.toString());
            enabledFlags = new BitSet(14);
            updateDescription();
        }
    }

    public void exception(int i, Exception exception) {
        try {
            if(exception == null)
                return;
        }
        catch(Exception exception1) {
            throw exception1;
        }
        try {
            if(i != 6 && !on(i))
                return;
            String s;
            if(identity != null)
                s = prefixes[i] + identity;
            else
                s = prefixes[i];
            System.out.println(s);
            exception.printStackTrace();
            System.out.flush();
        }
        catch(Exception exception2) {
            System.out.println(strings[20] + exception2.toString());
            enabledFlags = new BitSet(14);
            updateDescription();
        }
    }

    private static void parseConfig() {
        if(configValue == null) {
            enabledFlags.set(2);
            return;
        }
        StringTokenizer stringtokenizer = new StringTokenizer(configValue, strings[15]);
        do {
            if(!stringtokenizer.hasMoreTokens())
                break;
            String s = stringtokenizer.nextToken();
            if(s.equalsIgnoreCase(strings[17])) {
                enabledFlags = new BitSet(14);
                break;
            }
            if(s.equalsIgnoreCase(strings[7])) {
                enabledFlags.set(1);
                break;
            }
            if(s.equalsIgnoreCase(strings[13]))
                enabledFlags.set(9);
            else
            if(s.equalsIgnoreCase(strings[8]))
                enabledFlags.set(3);
            else
            if(s.equalsIgnoreCase(strings[9]))
                enabledFlags.set(4);
            else
            if(s.equalsIgnoreCase(strings[0]))
                enabledFlags.set(11);
            else
            if(s.equalsIgnoreCase(strings[10]))
                enabledFlags.set(7);
            else
            if(s.equalsIgnoreCase(strings[18]) || s.equalsIgnoreCase(strings[14]))
                enabledFlags.set(5);
            else
            if(s.equalsIgnoreCase(strings[5]))
                enabledFlags.set(8);
            else
            if(s.equalsIgnoreCase(strings[3]) || s.equalsIgnoreCase(strings[1]))
                enabledFlags.set(6);
            else
            if(s.equalsIgnoreCase(strings[2]))
                enabledFlags.set(10);
            else
            if(s.equalsIgnoreCase(strings[4]))
                enabledFlags.set(13);
            else
            if(s.equalsIgnoreCase(strings[19]) || s.equalsIgnoreCase(strings[12]))
                enabledFlags.set(12);
            else
            if(s.equalsIgnoreCase(strings[6]) || s.equalsIgnoreCase(strings[11]) || s.equalsIgnoreCase("") || s.equalsIgnoreCase(strings[16])) {
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        } while(true);
        if(enabledFlags.isEmpty())
            enabledFlags.set(9);
    }

    // First decoding step of an encoded string literal: a single character is xored with a fixed key.
    private static char[] xorChars(String s) {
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
        enabledFlags = new BitSet(14);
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
        String s = xorToString(xorChars(""));
        try {
            helpText = s;
            configValue = (String)AccessController.doPrivileged(new DebugPropertyAction());
            parseConfig();
            updateDescription();
        }
        catch(Exception exception) {
            System.err.println(xorToString(xorChars("")) + exception.toString());
            enabledFlags.set(9);
            configValue = null;
        }
    }
}
