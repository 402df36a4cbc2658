/*
 * Turns a byte array into lowercase hex text, two digits per byte, by looking up each half-byte in
 * a table of sixteen digits.
 */
package com.lanmenex.util.codec;

public class HexUtils
{

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 位元組陣列轉換成小寫十六進位字串，每個位元組兩位
     */
    public static String encodeHexString(byte[] data)
    {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++)
        {
            // The mask drops the sign bits that the shift copies in for negative bytes: (byte)
            // 0xAB gives indexes 10 and 11, "ab".
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }
}
