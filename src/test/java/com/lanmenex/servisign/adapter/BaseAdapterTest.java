package com.lanmenex.servisign.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanmenex.servisign.adapter.custom.MegaCGGPKICryptAppletMACADPT;

/**
 * 适配器调用组件的测试，组件为 target/Mega 下的替身
 */
public class BaseAdapterTest {

    private static final String JAR = "Mega/MegaCGGPKICryptAppletMAC.jar";

    private static final String APPLET = "MegaCGGPKICryptApplet";

    private static final String PAGE = "http://localhost/";

    /**
     * 全部白名单的适配器
     */
    private static BaseAdapter allWhiteAdapter(String componentPath) {
        BaseAdapter adapter = new BaseAdapter(componentPath) {
        };
        adapter.setAllWhite(true);
        return adapter;
    }

    @Test
    public void callConvertsParamsAndAnswersResult() {
        BaseAdapter mega = MegaCGGPKICryptAppletMACADPT.getAdapter();
        assertEquals(0, mega.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { "http://localhost/x", "0" }));
        assertEquals("void", mega.callMethod(PAGE, APPLET, "init", new Object[] {}));
    }

    @Test
    public void callErrorCodes() {
        BaseAdapter mega = MegaCGGPKICryptAppletMACADPT.getAdapter();
        assertEquals(61104, mega.callMethod(PAGE, "NoSuchApplet", "init", new Object[] {}));
        assertEquals(61103, mega.callMethod(PAGE, APPLET, "Sign", new Object[] {}));
        assertEquals(61103, mega.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE }));

        BaseAdapter whiteListed = new BaseAdapter(JAR) {
        };
        whiteListed.setWhite(APPLET, new String[] { "init" });
        assertEquals("void", whiteListed.callMethod(PAGE, APPLET, "init", new Object[] {}));
        assertEquals(61102, whiteListed.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE, "0" }));

        assertEquals(61902, allWhiteAdapter("Mega/Missing.jar").callMethod(PAGE, APPLET, "init", new Object[] {}));

        assertThrows(NumberFormatException.class,
                () -> mega.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE, "zero" }));
    }

    @Test
    public void callOnWorkerThread() {
        BaseAdapter mega = MegaCGGPKICryptAppletMACADPT.getAdapter();
        assertEquals(0, mega.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE, "0" }, 5));
        Object rtn = mega.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE, "zero" }, 5);
        assertTrue(String.valueOf(rtn), String.valueOf(rtn).startsWith("java.lang.NumberFormatException"));
    }

    @Test
    public void serviSignVerifyUrlMatchesSiteList() {
        BaseAdapter adapter = allWhiteAdapter(JAR);
        adapter.setServiSignVerifyUrl("*.example.com;localhost");
        assertEquals(0, adapter.serviSignVerifyURL("https://www.example.com/sign", 0));
        assertEquals(0, adapter.serviSignVerifyURL(PAGE, 0));
        assertEquals(61908, adapter.serviSignVerifyURL("https://example.org/", 0));
        assertEquals(61908, adapter.serviSignVerifyURL("file:///sign.html", 0));
    }

    @Test
    public void callChecksCallingPage() {
        BaseAdapter adapter = allWhiteAdapter(JAR);
        adapter.setServiSignVerifyUrl("*.example.com");
        assertEquals(61908, adapter.callMethod("https://example.org/", APPLET, "init", new Object[] {}));
        assertEquals("void", adapter.callMethod("https://www.example.com/", APPLET, "init", new Object[] {}));

        adapter.setExcludeVerifyUrlMethods("init");
        assertEquals("void", adapter.callMethod("https://example.org/", APPLET, "init", new Object[] {}));

        BaseAdapter verifying = allWhiteAdapter(JAR);
        verifying.setVerifyUrl(true);
        assertEquals(61908, verifying.callMethod("https://www.example.com/", APPLET, "init", new Object[] {}));
        assertEquals("void", verifying.callMethod(PAGE, APPLET, "init", new Object[] {}));
    }
}
