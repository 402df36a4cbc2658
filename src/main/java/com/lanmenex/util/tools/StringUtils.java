/*
 * Tells whether a string is null or only whitespace by trimming it and testing for emptiness;
 * isNotBlank negates that.
 */
package com.lanmenex.util.tools;

public class StringUtils
{

    /**
     * 字串是否為空：null、空字串或只有空白字元
     */
    public static boolean isBlank(String str)
    {
        return str == null || str.trim().isEmpty();
    }

    /**
     * 字串是否不為空
     */
    public static boolean isNotBlank(String str)
    {
        return !isBlank(str);
    }
}
