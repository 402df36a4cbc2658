/*
 * Holds the ServiSign integer status codes as constants, and getErrorMsg turns a code into its
 * Chinese description. Zero is success. Every error code is in the 61xxx range, grouped by the
 * hundreds digit: general errors, call dispatch, version checks, and locating or accessing the
 * component.
 */
package com.lanmenex.servisign.common;

public class ErrorCode
{

    /**
     * 成功執行
     */
    public static final int ServiSign_RTN_SUCCESS = 0;

    /**
     * 一般性錯誤
     */
    public static final int ServiSign_RTN_ERROR = 61001;

    /**
     * 字元轉換成數字錯誤
     */
    public static final int ServiSign_RTN_NUMBER_PARSE_ERROR = 61003;

    /**
     * 字元轉換成數字錯誤 字元為空
     */
    public static final int ServiSign_RTN_NUMBER_PARSE_EMPTY = 61004;

    /**
     * 參數錯誤
     */
    public static final int ServiSign_RTN_INVALID_PARAM = 61005;

    /**
     * 元件過期
     */
    public static final int ServiSign_RTN_LIB_EXPIRE = 61007;

    /**
     * 呼叫方法不在白名單中
     */
    public static final int ServiSign_RTN_METHOD_NOT_IN_WHITE_LIST = 61102;

    /**
     * 呼叫方法不在類別中
     */
    public static final int ServiSign_RTN_METHOD_NOT_IN_CLASS = 61103;

    /**
     * 呼叫類別不在元件中
     */
    public static final int ServiSign_RTN_CLASS_NOT_IN_JAR = 61104;

    /**
     * ServiSign timeout
     */
    public static final int ServiSign_RTN_SERVISIGN_TIMEOUT = 61105;

    /**
     * 元件版本格式錯誤
     */
    public static final int ServiSign_JS_LIB_VERSION_FORMAT_ERROR = 61201;

    /**
     * ServiSign版本格式錯誤
     */
    public static final int ServiSign_JS_VERSION_ERROR = 61202;

    /**
     * ServiSign 版本錯誤
     */
    public static final int ServiSign_JS_SERVISIGN_VERSION_ERROR = 61203;

    /**
     * 元件 版本錯誤
     */
    public static final int ServiSign_JS_LIB_VERSION_ERROR = 61204;

    /**
     * 無法找到元件
     */
    public static final int ServiSign_RTN_LIBFILE_NOT_FOUND = 61902;

    /**
     * 來源並非Localhost
     */
    public static final int ServiSign_RTN_BAD_NETPATH = 61904;

    /**
     * 元件無法初始化
     */
    public static final int ServiSign_RTN_NOT_INITIALIZED = 61905;

    /**
     * 元件無法存取
     */
    public static final int ServiSign_RTN_ACCESS_DENIED = 61906;

    /**
     * 元件尚未認證
     */
    public static final int ServiSign_RTN_INITCODE_NOT_AUTHORIZE = 61908;


    /**
     * Looks the code up in a switch whose case labels are the constants above. A new code needs
     * both a new field and a new case here, or it falls through to the default text.
     */
    public static final String getErrorMsg(int code)
    {
        switch (code)
        {
        // Zero is the only success value, and every other listed code is an error.
        case ServiSign_RTN_SUCCESS:
            return "成功執行";
        case ServiSign_RTN_ERROR:
            return "一般性錯誤";
        case ServiSign_RTN_NUMBER_PARSE_ERROR:
            return "字元轉換成數字錯誤";
        case ServiSign_RTN_NUMBER_PARSE_EMPTY:
            return "字元轉換成數字錯誤時 字元為空";
        case ServiSign_RTN_INVALID_PARAM:
            return "參數錯誤";
        case ServiSign_RTN_LIB_EXPIRE:
            return "元件過期";

        // The 611xx group covers call dispatch: a method outside the white list, a method not in
        // the class, a class not in the jar, and timeout.
        case ServiSign_RTN_METHOD_NOT_IN_WHITE_LIST:
            return "呼叫方法不在白名單中";
        case ServiSign_RTN_METHOD_NOT_IN_CLASS:
            return "呼叫方法不在類別中";
        case ServiSign_RTN_CLASS_NOT_IN_JAR:
            return "呼叫類別不在元件中";
        case ServiSign_RTN_SERVISIGN_TIMEOUT:
            return "ServiSign timeout";

        // The 612xx group covers the format and value checks on the component and ServiSign
        // version strings.
        case ServiSign_JS_LIB_VERSION_FORMAT_ERROR:
            return "元件版本格式錯誤";
        case ServiSign_JS_VERSION_ERROR:
            return "ServiSign版本格式錯誤";
        case ServiSign_JS_SERVISIGN_VERSION_ERROR:
            return "ServiSign 版本錯誤";
        case ServiSign_JS_LIB_VERSION_ERROR:
            return "元件 版本錯誤";

        // The 619xx group covers finding the component file, a non-localhost source,
        // initialisation, access and authorisation.
        case ServiSign_RTN_LIBFILE_NOT_FOUND:
            return "無法找到元件檔案";
        case ServiSign_RTN_BAD_NETPATH:
            return "來源並非Localhost";
        case ServiSign_RTN_NOT_INITIALIZED:
            return "元件無法初始化";
        case ServiSign_RTN_ACCESS_DENIED:
            return "元件無法存取";
        case ServiSign_RTN_INITCODE_NOT_AUTHORIZE:
            return "元件尚未認證";
        // Any unlisted value, such as 61002 or a negative number, gets the not-found message
        // instead of null or an exception.
        default:
            return "查無此錯誤代碼";
        }
    }
}
