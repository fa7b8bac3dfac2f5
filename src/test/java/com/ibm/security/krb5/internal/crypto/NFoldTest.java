/*
 * Checks n-fold against the published test vectors: each input string is folded to the given
 * number of bits and compared as lowercase hex.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class NFoldTest {

    @Test
    void foldsAsTheRfc3961TestVectorsSay() {
        // RFC 3961 appendix A.1: input, output bits, result
        String[][] vectors = {
            {"012345", "64", "be072631276b1955"},
            {"password", "56", "78a07b6caf85fa"},
            {"Rough Consensus, and Running Code", "64", "bb6ed30870b7f0e0"},
            {"password", "168", "59429585e66c284b061919421d2cd1ba90a53a4477"},
            {"MASSACHVSETTS INSTITVTE OF TECHNOLOGY", "192", "db3b0d8f0b061e603282b308a50841229ad798fab9540c1b"},
            {"Q", "168", "518a54a215a8452a518a54a215a8452a518a54a215"},
            {"ba", "168", "fb25d531ae8974499f52fd92ea9857c4ba24cf297e"},
            {"kerberos", "128", "6b65726265726f737b9b5b2b93132b93"}};
        for (String[] v : vectors) {
            // The bit count is turned into bytes, for example 168 / 8 = 21 and 56 / 8 = 7; every
            // count here is a multiple of 8, so the division is exact.
            byte[] folded = new NFold(v[0]).fold(Integer.parseInt(v[1]) / 8);
            assertEquals(v[2], HexFormat.of().formatHex(folded), v[0]);
        }
    }
}
