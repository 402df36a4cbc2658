/*
 * Parses strings into Java primitives by passing each one straight to the matching wrapper's parse
 * method, so a malformed or out-of-range number throws NumberFormatException.
 */
package com.lanmenex.util.tools;

/**
 * 字串轉換成基本型別，字串不是數字時拋出NumberFormatException
 */
public class Convert
{

    public static boolean toBoolean(String str)
    {
        // Unlike the numeric parsers this never throws: anything other than "true" in any case,
        // null included, yields false.
        return Boolean.parseBoolean(str);
    }

    public static byte toByte(String str)
    {
        // Range counts too: "128" fails here.
        return Byte.parseByte(str);
    }

    public static short toShort(String str)
    {
        return Short.parseShort(str);
    }

    public static int toInt(String str)
    {
        return Integer.parseInt(str);
    }

    public static long toLong(String str)
    {
        return Long.parseLong(str);
    }

    public static float toFloat(String str)
    {
        return Float.parseFloat(str);
    }

    public static double toDouble(String str)
    {
        return Double.parseDouble(str);
    }
}
