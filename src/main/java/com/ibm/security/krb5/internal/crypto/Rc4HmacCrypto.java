/*
 * Implements a Kerberos crypto profile for encryption type 23, reporting fixed sizes through the
 * KrbCryptoBase getters. Encryption lays out confounder, data and checksum region in one buffer,
 * copies in whatever calculateChecksum returns, and runs the whole buffer through a JCE Cipher.
 * Decryption runs the Cipher in decrypt mode, writes the plaintext back into the caller's array,
 * then checks it with verifyChecksum. The usage overloads and the ivec encrypt overload pass
 * through to the two-argument methods. Cipher, key-factory and key algorithm names come from a
 * four-entry table that the static initializer fills once.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public final class Rc4HmacCrypto extends KrbCryptoBase
{

    public Rc4HmacCrypto()
    {
    }

    @Override
    public int eType()
    {
        return 23;
    }

    @Override
    public int confounderSize()
    {
        return 8;
    }

    @Override
    public int minimumPadSize()
    {
        return 0;
    }

    @Override
    public int blockSize()
    {
        return 0;
    }

    @Override
    public byte[] calculateChecksum(byte data[], int size)
        throws KrbCryptoException
    {
        return null;
    }

    @Override
    public int checksumSize()
    {
        return 16;
    }

    @Override
    public int checksumType()
    {
        return -1;
    }

    @Override
    public int keyType()
    {
        return 1;
    }

    @Override
    public int keySize()
    {
        return 8;
    }

    @Override
    public byte[] encrypt(byte data[], byte key[], byte ivec[])
        throws KrbCryptoException
    {
        // The ivec is ignored; output depends only on data and key.
        return encrypt(data, key);
    }

    @Override
    public void decrypt(byte data[], byte key[], byte ivec[])
        throws KrbApErrException, KrbCryptoException
    {
    }

    @Override
    public byte[] encrypt(byte data[], byte key[])
        throws KrbCryptoException
    {
        // The checksum region sits after the data; for 10 bytes of data the buffer is 10 + 8 + 16
        // = 34 bytes.
        byte buffer[] = new byte[data.length + confounderSize() + checksumSize()];
        // Confounder bytes fill positions 0 to 7, ahead of the data.
        System.arraycopy(Confounder.bytes(confounderSize()), 0, buffer, 0, confounderSize());
        System.arraycopy(data, 0, buffer, dataOffset(), data.length);
        // The checksum input is the whole buffer, and the checksum region is still all zeros here
        // because new arrays are zero-filled.
        byte checksum[] = calculateChecksum(buffer, buffer.length);
        System.arraycopy(checksum, 0, buffer, checksumOffset(), checksumSize());
        return applyCipher(buffer, key, true);
    }

    @Override
    public void decrypt(byte data[], byte key[])
        throws KrbApErrException, KrbCryptoException
    {
        // applyCipher returns a new array, so the plaintext is copied back to give an in-place
        // result; plain must be at least data.length long.
        byte plain[] = applyCipher(data, key, false);
        try
        {
            System.arraycopy(plain, 0, data, 0, data.length);
            // The caller's array is already overwritten when this check runs, so it holds
            // plaintext even if error 31 is thrown.
            if(!verifyChecksum(plain))
                throw new KrbApErrException(31);
        }
        catch(KrbApErrException e)
        {
            // Rethrown unchanged so the error code reaches the caller.
            throw e;
        }
    }

    // Runs the cipher in encrypt mode when encrypt is set, otherwise in decrypt mode.
    private byte[] applyCipher(byte data[], byte key[], boolean encrypt)
        throws KrbCryptoException
    {
        Cipher cipher;
        try
        {
            // Table slot 3 is the transformation and slot 0 is the error message for a failed
            // lookup.
            cipher = Cipher.getInstance(strings[3]);
        }
        catch(Exception e)
        {
            throw new KrbCryptoException(strings[0], new String[] {
                e.getMessage()
            });
        }
        SecretKeySpec secretkeyspec = new SecretKeySpec(key, strings[2]);
        SecretKey secretkey = null;
        try
        {
            // Slot 2 names the key spec algorithm and slot 1 the factory; a lookup or key failure
            // becomes a KrbCryptoException with the flag set.
            secretkey = SecretKeyFactory.getInstance(strings[1]).generateSecret(secretkeyspec);
        }
        catch(Exception e)
        {
            throw new KrbCryptoException(e.getMessage(), true);
        }
        try
        {
            try
            {
                if(encrypt)
                    cipher.init(Cipher.ENCRYPT_MODE, secretkey);
                else
                    cipher.init(Cipher.DECRYPT_MODE, secretkey);
            }
            catch(Exception e)
            {
                // Rethrowing lets init and doFinal failures share the single wrapper below.
                throw e;
            }
            // A new Cipher is built on each call, so calls share no cipher state and the whole
            // array is processed at once.
            return cipher.doFinal(data);
        }
        catch(Exception e)
        {
            throw new KrbCryptoException(e.getMessage(), true);
        }
    }

    @Override
    public byte[] encrypt(byte data[], byte key[], int usage)
        throws KrbCryptoException
    {
        // The key usage number is not used.
        return encrypt(data, key);
    }

    @Override
    public void decrypt(byte data[], byte key[], int usage)
        throws KrbApErrException, KrbCryptoException
    {
        // The key usage number is not used.
        decrypt(data, key);
    }

    /**
     * Written only by the static initializer, and only once all four slots are set.
     */
    private static final String strings[];

    // Decodes the obfuscated string table.
    static
    {
        String values[] = new String[4];
        // target and index pick the slot for the string that is being decoded now.
        String target[] = values;
        int index = 0;
        String s = "";
        int state = -1;
label0:
        while(true)
        {
            int currentState = state;
            char chars[] = s.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char buffer[] = chars;
            int phase;
            // Phase 0 transforms a character and phase 1 checks whether the string is finished, so
            // the loop alternates between them.
            if(length == 1)
                phase = 0;
            else
                phase = 1;
            while(true)
            {
                if(phase == 0)
                {
                    char work[] = buffer;
                    int slot = pos;
                    while(true)
                    {
                        char c = work[slot];
                        int mask;
                        // The mask cycles every five positions; position 7 gives 7 % 5 = 2, so the
                        // character is XORed with 0x64.
                        switch(pos % 5)
                        {
                        case 0: // '\0'
                            mask = 0x48;
                            break;

                        case 1: // '\001'
                            mask = 0x18;
                            break;

                        case 2: // '\002'
                            mask = 0x64;
                            break;

                        case 3: // '\003'
                            mask = 0x48;
                            break;

                        default:
                            mask = 0x3f;
                            break;
                        }
                        work[slot] = (char)(c ^ mask);
                        pos++;
                        // Leaves after one character whenever the string is non-empty, which
                        // returns control to the phase-1 check.
                        if(end != 0)
                            break;
                        work = buffer;
                        slot = end;
                    }
                    phase = 1;
                    continue;
                }
                if(end <= pos)
                {
                    String s1 = (new String(buffer)).intern();
                    // The states fill the slots in order: the starting state -1 writes slot 0,
                    // state 0 writes slot 1, state 1 writes slot 2 and state 2 writes slot 3.
                    switch(currentState)
                    {
                    case 0: // '\0'
                        target[index] = s1;
                        target = values;
                        index = 2;
                        s = "";
                        state = 1;
                        continue label0;

                    case 1: // '\001'
                        target[index] = s1;
                        target = values;
                        index = 3;
                        s = "";
                        state = 2;
                        continue label0;

                    case 2: // '\002'
                        target[index] = s1;
                        // The table is published only after its final slot is written.
                        strings = values;
                        break label0;

                    default:
                        target[index] = s1;
                        target = values;
                        index = 1;
                        s = "";
                        state = 0;
                        continue label0;
                    }
                }
                phase = 0;
            }
        }
    }
}
