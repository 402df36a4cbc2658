/*
 * Drives BaseAdapter.callMethod against the packaged component jar and against the nested classes
 * here, checking the answer or error code it returns. Adapters come either from the Mega adapter's
 * getAdapter or from empty anonymous subclasses, so whitelists and page checks can be set per
 * test. Cases cover string-to-parameter conversion, formatting of void and array results, error
 * codes, matching the calling page against a site list, the five-argument overload the test names
 * a worker-thread call, and a slow call on one adapter overlapping calls through others.
 */
package com.lanmenex.servisign.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import com.lanmenex.servisign.adapter.custom.MegaCGGPKICryptAppletMACADPT;

/**
 * 适配器调用组件的测试，组件为 target/Mega 下的替身及本类中的测试用组件
 */
public class BaseAdapterTest {

    /**
     * Component jar path handed to BaseAdapter; the same folder with a missing file name yields
     * 61902 below.
     */
    private static final String JAR = "Mega/MegaCGGPKICryptAppletMAC.jar";

    /**
     * Class in the jar's default package, named without a package prefix.
     */
    private static final String APPLET = "MegaCGGPKICryptApplet";

    private static final String PAGE = "http://localhost/";

    /** 测试用组件：组件 jar 的类加载器由上层加载器找到它 */
    private static final String COMPONENT = Component.class.getName();

    /**
     * Public and static so each class has a no-argument constructor without an outer instance.
     */
    public static class Component {
        /**
         * Static because the adapter makes its own instances; it lets the overlap test wait until
         * slow has really started.
         */
        static final CountDownLatch SLOW_STARTED = new CountDownLatch(1);

        public Object echo(Object param) {
            return param;
        }

        public int[] pair(int first) {
            return new int[] { first, first + 1 };
        }

        public byte[] bytes() {
            return new byte[] { 1, 2 };
        }

        public String slow() throws InterruptedException {
            SLOW_STARTED.countDown();
            Thread.sleep(1000);
            return "slow";
        }
    }

    /**
     * init throws, so the test can check that a call to sign fails each time rather than only the
     * first time.
     */
    public static class FailingInit {
        public void init() {
            throw new IllegalStateException("init failed");
        }

        public void sign() {
        }
    }

    /**
     * 全部白名单的适配器
     */
    private static BaseAdapter allWhiteAdapter(String componentPath) {
        // The empty body only makes a concrete subclass; setAllWhite(true) lets tests call the
        // nested classes without listing their methods.
        BaseAdapter adapter = new BaseAdapter(componentPath) {
        };
        adapter.setAllWhite(true);
        return adapter;
    }

    @Test
    public void callConvertsParamsAndAnswersResult() {
        BaseAdapter mega = MegaCGGPKICryptAppletMACADPT.getAdapter();
        // The int siteIndex arrives as the string "0" and is converted; the jar's VerifyURL
        // returns 0 for a localhost host.
        assertEquals(0, mega.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { "http://localhost/x", "0" }));
        // A void method answers the string "void".
        assertEquals("void", mega.callMethod(PAGE, APPLET, "init", new Object[] {}));
    }

    @Test
    public void callErrorCodes() {
        BaseAdapter mega = MegaCGGPKICryptAppletMACADPT.getAdapter();
        // Expected codes: 61104 for a class the jar lacks, 61103 for a missing method name and
        // also for VerifyURL with one argument short.
        assertEquals(61104, mega.callMethod(PAGE, "NoSuchApplet", "init", new Object[] {}));
        assertEquals(61103, mega.callMethod(PAGE, APPLET, "Sign", new Object[] {}));
        assertEquals(61103, mega.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE }));

        // With only init whitelisted, VerifyURL gets 61102 even with correct arguments.
        BaseAdapter whiteListed = new BaseAdapter(JAR) {
        };
        whiteListed.setWhite(APPLET, new String[] { "init" });
        assertEquals("void", whiteListed.callMethod(PAGE, APPLET, "init", new Object[] {}));
        assertEquals(61102, whiteListed.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE, "0" }));

        assertEquals(61902, allWhiteAdapter("Mega/Missing.jar").callMethod(PAGE, APPLET, "init", new Object[] {}));

        // On the calling thread a bad number is not turned into a code: the NumberFormatException
        // reaches the caller.
        assertThrows(NumberFormatException.class,
                () -> mega.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE, "zero" }));
    }

    @Test
    public void callOnWorkerThread() {
        BaseAdapter mega = MegaCGGPKICryptAppletMACADPT.getAdapter();
        // Through the overload with 5 the same failure comes back as a value whose text starts
        // with the exception's class name.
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
        // callMethod checks the page first, so an unlisted page is refused before init runs.
        assertEquals(61908, adapter.callMethod("https://example.org/", APPLET, "init", new Object[] {}));
        assertEquals("void", adapter.callMethod("https://www.example.com/", APPLET, "init", new Object[] {}));

        // Methods listed here skip the page check.
        adapter.setExcludeVerifyUrlMethods("init");
        assertEquals("void", adapter.callMethod("https://example.org/", APPLET, "init", new Object[] {}));

        BaseAdapter verifying = allWhiteAdapter(JAR);
        verifying.setVerifyUrl(true);
        assertEquals(61908, verifying.callMethod("https://www.example.com/", APPLET, "init", new Object[] {}));
        assertEquals("void", verifying.callMethod(PAGE, APPLET, "init", new Object[] {}));
    }

    @Test
    public void callAnswersObjectParamsAndPrimitiveArrays() {
        BaseAdapter adapter = allWhiteAdapter(JAR);
        assertEquals("x", adapter.callMethod(PAGE, COMPONENT, "echo", new Object[] { "x" }));
        // "1" becomes the int 1; the array answer {1, 2} comes back as each element followed by
        // ';'.
        assertEquals("1;2;", adapter.callMethod(PAGE, COMPONENT, "pair", new Object[] { "1" }));
        assertEquals("1;2;", adapter.callMethod(PAGE, COMPONENT, "bytes", new Object[] {}));
    }

    @Test
    public void failingInitFailsEachCall() {
        BaseAdapter adapter = allWhiteAdapter(JAR);
        String failing = FailingInit.class.getName();
        // Run twice: a failed init is not remembered as done, so the second call throws again.
        assertThrows(InvocationTargetException.class, () -> adapter.callMethod(PAGE, failing, "sign", new Object[] {}));
        assertThrows(InvocationTargetException.class, () -> adapter.callMethod(PAGE, failing, "sign", new Object[] {}));
    }

    @Test
    public void delayedCallsKeepTheirResults() throws Exception {
        BaseAdapter first = allWhiteAdapter(JAR);
        // slow runs on its own thread through first; await holds the test until it is inside its
        // sleep.
        FutureTask<Object> slow = new FutureTask<>(() -> first.callMethod(PAGE, COMPONENT, "slow", new Object[] {}, 5));
        new Thread(slow).start();
        Component.SLOW_STARTED.await();
        // While slow is pending, a new adapter and first itself each answer VerifyURL, and slow
        // still returns its own "slow".
        assertEquals(0, allWhiteAdapter(JAR).callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE, "0" }, 5));
        assertEquals(0, first.callMethod(PAGE, APPLET, "VerifyURL", new Object[] { PAGE, "0" }, 5));
        assertEquals("slow", slow.get());
    }
}
