/*
 * Provides a single shared adapter tied to the jar path Mega/MegaCGGPKICryptAppletMAC.jar, with
 * setAllWhite set to true when it is built.
 */
package com.lanmenex.servisign.adapter.custom;

import com.lanmenex.servisign.adapter.BaseAdapter;

/**
 * ServiSign元件名稱和Java對應關係
 */
public class MegaCGGPKICryptAppletMACADPT extends BaseAdapter
{

    private static MegaCGGPKICryptAppletMACADPT instance;

    private MegaCGGPKICryptAppletMACADPT()
    {
        super("Mega/MegaCGGPKICryptAppletMAC.jar");
        setAllWhite(true);
    }

    public static BaseAdapter getAdapter()
    {
        // The first call creates the instance, and every later call returns that same object.
        if (instance == null)
            instance = new MegaCGGPKICryptAppletMACADPT();
        return instance;
    }
}
