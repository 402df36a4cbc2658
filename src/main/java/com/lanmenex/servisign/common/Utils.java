/*
 * Joins the String elements of an array as HexUtils-encoded strings of their default-charset
 * bytes, separated by commas inside square brackets.
 */
package com.lanmenex.servisign.common;

import com.lanmenex.util.codec.HexUtils;

public class Utils
{

    public static String arrayToHex(Object[] obj)
    {
        String s = "[";
        for (int i = 0; i < obj.length; i++)
        {
            // Elements that are not Strings, including nulls, are skipped.
            if (obj[i] instanceof String)
                s += HexUtils.encodeHexString(((String) obj[i]).getBytes()) + ",";
        }
        // Drops the trailing comma, so an array with no Strings gives [].
        if (s.length() > 1)
            s = s.substring(0, s.length() - 1);
        return s + "]";
    }
}
