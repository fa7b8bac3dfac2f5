/*
 * Encrypts and decrypts Kerberos messages under a 24-byte triple-DES base key, and turns passwords
 * into such keys. Each encrypt or decrypt call builds a 5-byte constant from the usage number plus
 * a marker byte, passes it to deriveKey to get separate cipher and integrity keys, and zeroes both
 * keys in a finally block. Encryption prepends an 8-byte confounder, zero-pads to the block size,
 * runs des3encrypt and appends hmacSha1 of the padded plaintext. Decryption reverses these steps
 * and checks the HMAC before stripping the confounder. The plaintext of the last successful
 * decrypt is kept in an instance field that decryptedData returns, so a decrypt must come before
 * that call.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends KrbCryptoBase
{
    /**
     * Holds the confounder-stripped plaintext of the most recent successful four-argument decrypt
     * on this instance. A failed decrypt leaves the earlier value in place, and before any decrypt
     * it is null.
     */
    private byte[] decrypted = null;
    /**
     * DES3 kerberos confounder size
     *
     * @return confounder size
     */
    @Override
    public int confounderSize() {
        // The confounder is exactly one cipher block, 8 bytes, which is why decrypt drops the
        // first BLOCK_SIZE bytes of the plaintext.
        return BLOCK_SIZE;
    }

    /**
     * DES3 kerberos minimum pad size
     *
     * @return minimum pad size. 0 means no padding
     */
    @Override
    public int minimumPadSize() {
        return 0;
    }

    /**
     * DES3 kerberos block size
     *
     * @return block size
     */
    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    /**
     * DES3 kerberos checksum. No checksum is calculated by this type.
     *
     * @return always null
     */
    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
        return null;
    }

    /**
     * DES3 kerberos checksum size of underlying algorithm
     *
     * @return checksum size
     */
    @Override
    public int checksumSize() {
        return -1;
    }

    /**
     * DES3 kerberos checksum type
     *
     * @return checksum
     */
    @Override
    public int checksumType() {
        return -1;
    }

    /**
     * DES3 kerberos default key type
     *
     * @return default key type
     */
    @Override
    public int keyType() {
        // Same value that eType returns.
        return 16;
    }

    /**
     * DES3 kerberos key size
     *
     * @return key size.
     */
    @Override
    public int keySize() {
        return 24;
    }

    /**
     * Ignores its argument and returns the decrypted field set by the last successful decrypt,
     * which may be null.
     */
    @Override
    public final byte[] decryptedData(byte[] data) {
        return decrypted;
    }

    @Override
    public final byte[] encrypt(byte[] plain, byte[] key, byte[] initVector)
            throws KrbCryptoException
    {
        // The helper is expected to throw, so the return below is reached only if it returns
        // normally.
        I18NException.throwUnsupportedOperationException(strings[16]);
        return null;
    }

    @Override
    public final void decrypt(byte[] encryptedData, byte[] key, byte[] initVector)
            throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[18]);
    }

    /**
     * DES3 kerberos encryption without key usage. Not supported.
     *
     * @param plain plain text
     * @param key base key
     * @return never returns normally
     * @exception KrbCryptoException
     */
    @Override
    public final byte[] encrypt(byte[] plain, byte[] key)
            throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[17]);
        return null;
    }

    /**
     * DES3 kerberos decryption without key usage. Not supported.
     *
     * @param encryptedData Encrypted data (Generic kerberos format)
     * @param key base key
     * @exception KrbApErrException
     * @exception KrbCryptoException
     */
    @Override
    public final void decrypt(byte[] encryptedData, byte[] key)
            throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[9]);
    }

    /**
     * DES3 kerberos decryption with caller-specified key usage.
     *
     * @param encryptedData Encrypted data (Generic kerberos format)
     * @param key base key
     * @param usage Key usage
     * @exception KrbApErrException
     * @exception KrbCryptoException
     */
    @Override
    public final void decrypt(byte[] encryptedData, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException
    {
        // Passing a null init vector makes the four-argument decrypt use ZERO_IV.
        decrypt(encryptedData, key, null, usage);
    }

    /**
     * DES3 kerberos decryption with caller-specified key usage.
     *
     * @param encryptedData Encrypted data (Generic kerberos format)
     * @param key base key
     * @param initVector Init vector
     * @param usage Key usage
     * @exception KrbApErrException
     * @exception KrbCryptoException
     */
    @Override
    public final void decrypt(byte[] encryptedData,
            byte key[], byte initVector[], int usage)
            throws KrbApErrException, KrbCryptoException
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(strings[35] + Thread.currentThread().getName() + strings[31]);
            krb5debug.out(Krb5Debug.CRYPTO, DES3 + strings[33] + usage);
        }
        // Rejects null data or key, a key that is not 24 bytes, and a non-null IV that is not 8
        // bytes, before any key is derived.
        checkInputs(encryptedData, key, initVector, usage);

        // The message must at least hold the 20-byte trailing HMAC. A 20-byte input leaves an
        // empty ciphertext, which later fails the confounder-length check or the HMAC check.
        if (encryptedData.length < SHA1_DIGEST_SIZE)
            I18NException.throwIllegalArgumentException(strings[40]);

        if (initVector == null) {
            initVector = ZERO_IV;
        }

        byte[] cipherKey = null;
        byte[] integrityKey = null;
        try {
            // Get kerberos protocol key usages
            byte[] keyUsage = new byte[5];
            // Usage fills bytes 0 to 3 big-endian, and byte 4 is set below to pick the key. For
            // example, usage 3 with the encryption marker gives 00 00 00 03 AA.
            intToBytesMSBF(usage, keyUsage);

            // Layout is ciphertext followed by the 20-byte HMAC. A 44-byte message gives 24 bytes
            // of ciphertext and the last 20 bytes as the checksum.
            int encryptedSize = encryptedData.length - SHA1_DIGEST_SIZE;
            byte[] cipherText = new byte[encryptedSize];
            System.arraycopy(encryptedData, 0, cipherText, 0, encryptedSize);

            // Derive cipher key
            keyUsage[4] = KD_ENCRYPTION;
            // Derived keys are held in locals so the finally block can zero them even if a later
            // step throws.
            cipherKey = deriveKey(key, keyUsage);

            // Decrypt the secret text using the derived cipher key
            byte[] plainText = des3encrypt(cipherText, initVector, cipherKey,
                    Cipher.DECRYPT_MODE);

            // Derive integrity key
            byte checksum[] = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(encryptedData, encryptedSize, checksum, 0, checksum.length);
            // The same buffer is reused, and only the marker byte changes, so the integrity key
            // differs from the cipher key for the same usage.
            keyUsage[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, keyUsage);

            // The HMAC covers the decrypted block, including the confounder and any zero padding,
            // which matches what encrypt hashed.
            byte[] calculatedHash = hmacSha1(plainText, integrityKey);

            // The whole 20-byte received checksum must equal the computed one. On a mismatch
            // nothing is stored in decrypted, and KrbApErrException code 31 is thrown.
            if (Arrays.equals(checksum, calculatedHash) == false) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug krb5debug = new Krb5Debug(strings[42] + Thread.currentThread().getName() + strings[37]);
                    krb5debug.out(Krb5Debug.CRYPTO, DES3 + strings[36]);
                    HexDumpEncoder hexDump = new HexDumpEncoder();
                    krb5debug.out(Krb5Debug.CRYPTO, DES3 + strings[41] + hexDump.encodeBuffer(checksum));
                }
                throw new KrbApErrException(31);
            }

            // Removes confounder
            if (plainText.length < BLOCK_SIZE)
                throw new KrbApErrException(31, strings[34], null);

            // Drops the 8-byte confounder. Any zero padding added at encryption stays at the end,
            // so 24 decrypted bytes give 16 bytes of output.
            byte[] temp = new byte[plainText.length - BLOCK_SIZE];
            System.arraycopy(plainText, BLOCK_SIZE, temp, 0, temp.length);
            decrypted = temp;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug = new Krb5Debug(strings[32] + Thread.currentThread().getName() + strings[39]);
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + strings[38]);
                krb5debug.out(Krb5Debug.CRYPTO, decrypted);
            }

        } catch(KrbCryptoException | KrbApErrException e) {
            // Kerberos exceptions pass through unchanged, so callers can tell an integrity failure
            // (code 31) from other errors. Any other exception is wrapped in a KrbCryptoException.
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Runs on success and on failure, and clears whichever derived keys were already
            // created.
            if(cipherKey != null)
                Arrays.fill(cipherKey, (byte)0);
            if(integrityKey != null)
                Arrays.fill(integrityKey, (byte)0);
        }
    }


    /**
     * DES3 kerberos encryption with caller-specified key usage.
     *
     * @param plain plain text
     * @param key base key
     * @param usage Key usage
     * @return encrypted data
     * @exception KrbCryptoException
     */
    @Override
    public final byte[] encrypt(byte[] plain, byte[] key, int usage)
            throws KrbCryptoException
    {
        // A null init vector here becomes ZERO_IV in the four-argument form.
        return encrypt(plain, key, null, usage);
    }

    /**
     * DES3 kerberos encryption with caller-specified key usage.
     *
     * @param plainText plain text
     * @param key base key
     * @param initVector Init vector
     * @param usage Key usage
     * @return encrypted data
     * @exception KrbCryptoException
     */
    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key,
            byte[] initVector, int usage) throws KrbCryptoException
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(strings[29] + Thread.currentThread().getName() + strings[27]);
            krb5debug.out(Krb5Debug.CRYPTO, DES3 + strings[25] + usage);
        }

        checkInputs(plainText, key, initVector, usage);

        if (initVector == null) {
            initVector = ZERO_IV;
        }

        byte[] cipherKey = null;
        byte[] integrityKey = null;
        try {
            // Get kerberos protocol key usages
            byte[] keyUsages = new byte[5];
            // Same 5-byte layout as in decrypt: four big-endian usage bytes, then a marker byte
            // set to 0xAA or 0x55.
            intToBytesMSBF(usage, keyUsages);

            // Derive cipher key
            keyUsages[4] = KD_ENCRYPTION;
            cipherKey = deriveKey(key, keyUsages);

            // Derive integrity key
            keyUsages[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, keyUsages);

            // Add confounder and padding.
            int pad = 0;
            // Pads the plaintext up to a multiple of 8. For 13 bytes, 13 % 8 = 5 gives a pad of 3,
            // so the buffer holds 8 + 13 + 3 = 24 bytes. Plaintext already a multiple of 8 gets no
            // pad.
            int prePadLength = plainText.length % BLOCK_SIZE;
            if (prePadLength != 0)
                pad = BLOCK_SIZE - prePadLength;
            // The confounder is one block long and is placed ahead of the plaintext, so decrypt
            // can drop exactly BLOCK_SIZE bytes.
            byte[] confounder = Confounder.bytes(BLOCK_SIZE);
            byte[] concat = new byte[confounder.length + plainText.length + pad];

            System.arraycopy(confounder, 0, concat, 0, confounder.length);
            System.arraycopy(plainText, 0, concat, confounder.length, plainText.length);
            if (pad != 0)
                Arrays.fill(concat, confounder.length + plainText.length, concat.length, (byte)0);

            byte[] cipherText = des3encrypt(concat, initVector, cipherKey, Cipher.ENCRYPT_MODE);
            // The HMAC is computed over the padded plaintext, not the ciphertext, and decrypt
            // checks it the same way.
            byte[] hash = hmacSha1(concat, integrityKey);
            // Output is ciphertext followed by the 20-byte HMAC. The 24-byte example above yields
            // 44 bytes.
            byte[] finalOutput = new byte[cipherText.length + hash.length];
            System.arraycopy(cipherText, 0, finalOutput, 0, cipherText.length);
            System.arraycopy(hash, 0, finalOutput, cipherText.length, hash.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug = new Krb5Debug(strings[26] + Thread.currentThread().getName() + strings[30]);
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + strings[28]);
                krb5debug.out(Krb5Debug.CRYPTO, finalOutput);
            }

           return finalOutput;
        } catch(KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if(cipherKey != null)
                Arrays.fill(cipherKey, (byte)0);
            if(integrityKey != null)
                Arrays.fill(integrityKey, (byte)0);
        }
    }

    // Check if all inputs are valid
    private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {
        if (data == null)
            I18NException.throwIllegalArgumentException(strings[45]);

        if (key == null)
            I18NException.throwIllegalArgumentException(strings[46]);

        // The base key must be exactly KEY_SIZE (24) bytes. The error carries the expected length
        // and then the actual one.
        if (key.length != KEY_SIZE) {
            Integer[] params = {new Integer(KEY_SIZE), new Integer(key.length)};
            I18NException.throwIllegalArgumentException(strings[43], params);
        }

        // A null IV is allowed, and callers then use ZERO_IV. A non-null IV must be one 8-byte
        // block.
        if ((iv != null) && (iv.length != BLOCK_SIZE)) {
            Integer[] params = {new Integer(BLOCK_SIZE), new Integer(iv.length)};
            I18NException.throwIllegalArgumentException(strings[44], params);
        }
    }

    /* Triple DES encryption/decryption
     *
     * @param data Plaintext or cipher text as input
     * @param initVector initial vector, a zero vector when null
     * @param key 24-byte triple DES key
     * @param mode ENCRYPT_MODE or DECRYPT_MODE
     * @return if mode is ENCRYPT_MODE, output is cipher text. Otherwise,
     *         return plaintext
     */
    public static final byte[] des3encrypt(byte[] data, byte[] initVector, byte[] key, int mode)
            throws KrbCryptoException
    {
        try {
            // Cipher and key algorithm names come from the strings table. The whole input goes
            // through a single doFinal call, so its length has to suit that cipher.
            Cipher cipher = Cipher.getInstance(strings[4]);
            SecretKeySpec skeySpec = new SecretKeySpec(key, strings[5]);
            // Falls back to the all-zero 8-byte IV when none is given. deriveKey relies on this by
            // passing null.
            byte[] iv = ZERO_IV;
            if (initVector != null) iv = initVector;
            cipher.init(mode, skeySpec, new IvParameterSpec(iv), new SecureRandom());

            byte[] result = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug = new Krb5Debug(strings[7] + Thread.currentThread().getName() + strings[3]);
                krb5debug.out(Krb5Debug.CRYPTO, DES3 +  strings[6]);
                krb5debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        } catch(Exception e) {
            // Any provider or parameter failure is reported as a KrbCryptoException holding the
            // original exception's text.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Marker values for the fifth byte of the derivation constant. Encrypt and decrypt use
     * KD_ENCRYPTION for the cipher key and KD_INTEGRITY for the integrity key.
     */
    public static final byte KD_CHECKSUM    = (byte)0x99;
    public static final byte KD_ENCRYPTION  = (byte)0xAA;
    public static final byte KD_INTEGRITY   = (byte)0x55;


    /**
     * Computes a MAC of the input under the given key, with algorithm names taken from the strings
     * table. The result must be exactly SHA1_DIGEST_SIZE bytes, because decrypt splits messages at
     * that length.
     */
    static final byte[] hmacSha1(byte[] input, byte[] key)
            throws KrbCryptoException
    {
        byte[] output = null;

        try {
            // Create MAC-SHA1
            Mac mac = Mac.getInstance(strings[14]);
            SecretKeySpec sk = new SecretKeySpec(key, strings[12]);
            mac.init(sk);
            mac.update(input);
            output = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        // Output is 160-bit
        if (output.length != SHA1_DIGEST_SIZE)
            throw new KrbCryptoException(strings[13],
                    new Integer[] {new Integer(output.length), new Integer(SHA1_DIGEST_SIZE)});

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[11]);
            krb5debug.out(Krb5Debug.CRYPTO, DES3 +  strings[10]);
            krb5debug.out(Krb5Debug.CRYPTO, output);
        }

        return output;
    }

    /**
     * Writes value big-endian into the first four bytes of output and leaves any later bytes
     * untouched. For example, 0x01020304 becomes 01 02 03 04. The output array must hold at least
     * 4 bytes.
     */
    static final void intToBytesMSBF(int value, byte[] output) {
        output[0] = (byte)(value >>> 24);
        output[1] = (byte)(value >>> 16);
        output[2] = (byte)(value >>> 8);
        output[3] = (byte)(value);
    }

    /**
     * Same big-endian encoding as above, into a new 4-byte array. deriveKey(int) uses it.
     */
    private static final byte[] intToBytesMSBF(int value) {
        byte[] output = new byte[4];
        output[0] = (byte)(value >>> 24);
        output[1] = (byte)(value >>> 16);
        output[2] = (byte)(value >>> 8);
        output[3] = (byte)(value);
        return output;
    }

    public final static byte[] stringToKey(String passwordStr)
            throws KrbCryptoException
    {
        if (passwordStr == null) {
            I18NException.throwIllegalArgumentException(strings[8]);
        }
        // Password handling runs in three steps: NFold spreads the password over 21 bytes, makeKey
        // expands those to a 24-byte key, and deriveKey then derives the final key using the
        // KERBEROS constant.
        byte[] nFoldKey = new NFold(passwordStr).fold(NFOLD_SIZE);
        nFoldKey = makeKey(nFoldKey);
        return deriveKey(nFoldKey, KERBEROS);
    }

    /**
     * Convert password and salt to a key
     */
    public final static byte[] stringToKey(String passwordStr, String salt)
            throws KrbCryptoException
    {
        // The salt is appended directly to the password text. A null salt means the password is
        // used alone.
        if (salt != null)
            return stringToKey(passwordStr + salt);
        else
            return stringToKey(passwordStr);
    }

    /**
     * Derive key using name-type string
     */
    public final static byte[] deriveKey(byte[] baseKey, String nameString)
            throws KrbCryptoException
    {
        byte[] nameBytes = null;
        try {
            if (nameString == null)
                I18NException.throwIllegalArgumentException(strings[0]);
        } catch(Exception e) {
            throw e;
        }

        try {
            // The byte encoding of the name depends on PlatformCheck.isActive(), and the two
            // encodings come from the strings table.
            if (PlatformCheck.isActive())
                nameBytes = nameString.getBytes(strings[1]);
            else
                nameBytes = nameString.getBytes(strings[2]);
        } catch(Exception e) {
            // Fall back to the platform default encoding.
            nameBytes = nameString.getBytes();
        }
        // Different encodings can give different bytes for the same name and so a different
        // derived key.
        return deriveKey(baseKey, nameBytes);
    }

    /**
     * Derive key using name-type value
     */
    public final static byte[] deriveKey(byte[] baseKey, int nameValue)
            throws KrbCryptoException
    {
        // The name value becomes its 4-byte big-endian form before derivation.
        return deriveKey(baseKey, intToBytesMSBF(nameValue));
    }

    /**
     * Derive key using binary name-type
     */
    public final static byte[] deriveKey(byte[] baseKey, byte[] nameBytes)
            throws KrbCryptoException
    {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(strings[19]);
        }
        if (nameBytes == null) {
            I18NException.throwIllegalArgumentException(strings[22]);
        }
        // Only a 24-byte base key is accepted, the same length checkInputs enforces.
        if (baseKey.length != KEY_SIZE) {
            Integer[] params = {new Integer(KEY_SIZE), new Integer(baseKey.length)};
            I18NException.throwIllegalArgumentException(strings[23], params);
        }

        byte[] derivedRandom = null;
        byte[] cipherBlock = new byte[NFOLD_SIZE];

        byte[] toBeEncrypted ;
        // An 8-byte name is used as it is. Any other length, including the 5-byte usage constants
        // from encrypt and decrypt, is NFold-ed to one 8-byte block.
        if (nameBytes.length == BLOCK_SIZE) {
            toBeEncrypted = new byte[BLOCK_SIZE];
            System.arraycopy(nameBytes, 0, toBeEncrypted, 0, BLOCK_SIZE);
        } else {
            toBeEncrypted = new NFold(nameBytes).fold(BLOCK_SIZE);
        }

        // Fills 21 bytes by repeated encryption, feeding each output block back in as the next
        // input. At i=0 and i=8 a full 8-byte block is copied. At i=16 only the last 5 bytes are
        // left, so three encryptions yield 8 + 8 + 5 = 21 bytes.
        for (int i = 0; i < cipherBlock.length; i += BLOCK_SIZE) {
            // Null IV means ZERO_IV, so each block is encrypted the same way, with the base key.
            derivedRandom = des3encrypt(toBeEncrypted, null, baseKey, Cipher.ENCRYPT_MODE);

            if (cipherBlock.length - i > BLOCK_SIZE) {
                System.arraycopy(derivedRandom, 0, cipherBlock, i, BLOCK_SIZE );
                System.arraycopy(derivedRandom, 0, toBeEncrypted, 0, toBeEncrypted.length);
            } else {
                System.arraycopy(derivedRandom, 0 , cipherBlock, i, cipherBlock.length - i );
            }
        }

        // Clears intermediate blocks of the derivation.
        Arrays.fill(toBeEncrypted, (byte) 0);
        Arrays.fill(derivedRandom, (byte) 0);

        // The 21 derived bytes are expanded to a 24-byte key in the same way stringToKey builds
        // its key.
        byte[] derivedKey = makeKey(cipherBlock);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(strings[24] + Thread.currentThread().getName() + strings[20]);
            krb5debug.out(Krb5Debug.CRYPTO, DES3 +  strings[21]);
            krb5debug.out(Krb5Debug.CRYPTO, derivedKey);
        }

        return derivedKey;
    }

    // 21-byte random seed to 24-byte key
    private static final byte[] makeKey(byte[] randomSeed)
    {
        if (randomSeed == null)
            I18NException.throwIllegalArgumentException(strings[47]);

        // Requires exactly 21 bytes. The error carries the actual length and then the expected
        // one, which is the reverse of the order used by the other length checks.
        if (randomSeed.length != NFOLD_SIZE) {
            Integer[] args = {new Integer(randomSeed.length), new Integer(NFOLD_SIZE)};
            I18NException.throwIllegalArgumentException(strings[48], args);
        }

        byte key[] = new byte[KEY_SIZE];
        // Each of the three rounds maps 7 seed bytes to one 8-byte group. For example, round 1
        // copies seed[7..13] into key[8..14] and builds key[15].
        for (int i = 0; i < 3; i++) {
            // Copy 7 bytes of the random seed into the key
            System.arraycopy(randomSeed, i*7, key, i*8, 7);

            // The eighth byte gathers the low bit of each of the 7 copied bytes into bits 1 to 7.
            // If bytes 0, 2 and 6 end in 1 and the rest end in 0, the result is 2 + 8 + 128 =
            // 0x8A.
            key[i*8 + 7] = (byte)((key[i*8 + 0] & 0x01) << 1 | (key[i*8 + 1] & 0x01) << 2 |
                    (key[i*8 + 2] & 0x01) << 3 | (key[i*8 + 3] & 0x01) << 4 |
                    (key[i*8 + 4] & 0x01) << 5 | (key[i*8 + 5] & 0x01) << 6 |
                    (key[i*8 + 6] & 0x01) << 7);

            // Called once per 8-byte group, after the eighth byte is filled.
            DesParity.setParity(key, i*8);
        }
        return key;
    }
    @Override
    public int eType()
    {
        // Same value that keyType returns.
        return 16;
    }

    // Each character is XORed with a repeating five-value mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Mask depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2 and so mask
        // 45. Applying decode twice returns the input.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 75;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static private String DES3;
    static {
        // Decoded when the class loads, and used as a prefix in every debug message.
        DES3 = decode("");
    }

    private static final byte[] KERBEROS = {};

    /**
     * All-zero 8-byte IV used whenever a caller passes null. des3encrypt and deriveKey depend on
     * it.
     */
    private static final byte[] ZERO_IV = {0,0,0,0, 0,0,0,0};
    /**
     * Three 8-byte groups, the size that makeKey produces and that checkInputs and deriveKey
     * require.
     */
    public static final int KEY_SIZE = 24;
    /**
     * Three groups of 7 seed bytes each. It is both the NFold output length in stringToKey and the
     * number of bytes the deriveKey loop produces.
     */
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    /**
     * Length of the trailing checksum that encrypt appends and decrypt strips. hmacSha1 rejects
     * any other output length.
     */
    public static final int SHA1_DIGEST_SIZE = 20;

    /**
     * Usage numbers a caller can pass as the usage argument. encrypt and decrypt put them into the
     * first four bytes of the derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM= 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;

    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    /**
     * Shared table of messages and algorithm names, indexed from 0 to 48 across the class.
     */
    private static final String strings[];

    static {
        // Forty-nine entries in seven rows of seven. The highest index used in the class, 48 in
        // makeKey, stays in range.
        String encoded[] = {
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // Filled in the last static block. Static use before this point goes only through decode,
        // which does not read this table.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }
}
