package com.lanmenex.servisign.common;

/**
 * SERVER_VERSION separates its four fields with commas, while LIB_VERSION uses dots.
 */
public class GlobalVar
{
    /**
     * ServiSign server 版本
     */
    public static final String SERVER_VERSION = "1,0,16,812";

    /**
     * ServiSign 元件版本
     */
    public static final String LIB_VERSION = "2.5.12.1212";

    /**
     * ServiSign 元件安裝路徑
     */
    public static final String INSTALL_DIR = "/Library/Bank_Of_Taiwan/";

    /**
     * ServiSign server port
     */
    public static final int PORT1 = 56307;

    /**
     * ServiSign server port
     */
    public static final int PORT2 = 56317;

}
