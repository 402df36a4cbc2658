/*
 * Checks that Utils.arrayToHex hex-encodes only the String elements, joining them with commas
 * inside brackets, and that ErrorCode.getErrorMsg gives a fallback text for unknown codes.
 */
package com.lanmenex.servisign.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Utils與ErrorCode的測試
 */
public class CommonTest
{

    @Test
    public void arrayToHexTakesOnlyStrings()
    {
        // The integer 1 is skipped: "ab" gives 6162 and "c" gives 63.
        assertEquals("[6162,63]", Utils.arrayToHex(new Object[] { "ab", 1, "c" }));
        // With no strings left the brackets are empty.
        assertEquals("[]", Utils.arrayToHex(new Object[] { 1 }));
    }

    @Test
    public void errorMsgOfKnownAndUnknownCode()
    {
        assertEquals("元件尚未認證", ErrorCode.getErrorMsg(ErrorCode.ServiSign_RTN_INITCODE_NOT_AUTHORIZE));
        assertEquals("查無此錯誤代碼", ErrorCode.getErrorMsg(12345));
    }
}
