/*
 * Loads a named class from the jar at the component path, checks the requested method against a
 * per-class whitelist and, unless the method is excluded, checks the current URL, then invokes the
 * method reflectively. Subclasses set the whitelist, the exclusions and the URL checks through the
 * protected setters. callMethod with a positive delay gives the work to a single CallRunner thread
 * and polls it for up to 8 seconds, returning the heartbeat marker while the thread is still busy
 * so the caller can call again and keep waiting. The runner field is the state shared by both
 * callMethod overloads: while it is set, no second call can run. Component instances are cached
 * per class name, and init() runs only when an instance is first created.
 */
package com.lanmenex.servisign.adapter;

import com.lanmenex.servisign.common.ErrorCode;
import com.lanmenex.util.tools.Convert;
import com.lanmenex.util.tools.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 适配器基类
 */
public abstract class BaseAdapter {

    /**
     * 心跳包
     */
    public static final String HEART_BEAT = "heartbeat";

    /** 组件包路径 */
    private final String componentPath;

    /** 是否验证URL */
    private boolean verifyUrl = false;

    /** servisign网站验证URL */
    private String serviSignVerifyUrl = null;

    /**
     * 可排除URL验证的方法
     */
    private Set excludeVerifyUrlMethods = new HashSet();

    /**
     * 是否全部通过-白名单
     */
    private boolean allWhite = false;

    /**
     * 白名单
     */
    private Map whiteLists = new HashMap();

    /**
     * 类列表
     */
    private Map instances = new HashMap();

    /**
     * 多线程调用
     */
    private volatile CallRunner runner = null;

    /**
     * Name of the method looked up on the component instance. It must take (String, int) and
     * return an Integer code; any code other than success stops the call.
     */
    public static final String VERIFY_URL = "VerifyURL";

    /**
     * URL
     */
    private String currentUrl;

    /**
     * log4j
     */
    static Logger LOG = Logger.getLogger(BaseAdapter.class);

    /**
     * Adapter构造函数
     *
     * @param componentPath
     *            加载组件路径
     */
    protected BaseAdapter(String componentPath) {
        this.componentPath = componentPath;
    }

    /**
     * 获取组件名称
     *
     * @return 组件路径
     */
    public String getComponentName() {
        return componentPath;
    }

    /**
     * 设置类实例映射
     *
     * @param className
     * @param classInstance
     */
    protected void setInstance(String className, Object classInstance) {
        // Keyed by class name only, so a second put for the same name replaces the cached
        // instance.
        instances.put(className, classInstance);
    }

    /**
     * 取得类实例映射
     *
     * @param className
     * @return Object
     */
    protected Object getInstance(String className) {
        return instances.get(className);
    }

    /**
     * 设置verifyURL的url
     *
     * @param verifyUrl
     */
    protected void setServiSignVerifyUrl(String verifyUrl) {
        this.serviSignVerifyUrl = verifyUrl;
    }

    /**
     * 设置是否验证URL
     *
     * @param verifyUrl
     */
    protected void setVerifyUrl(boolean verifyUrl) {
        this.verifyUrl = verifyUrl;
    }

    /**
     * 排除验证URL的方法设置
     *
     * @param methodNames
     */
    protected void setExcludeVerifyUrlMethods(String... methodNames) {
        // Replaces the whole set rather than adding to it. Entries are matched by method name
        // alone, so every overload of a listed name skips URL verification.
        excludeVerifyUrlMethods = new HashSet(Arrays.asList(methodNames));
    }

    /**
     * 设置全部白名单
     *
     * @param allWhite
     */
    protected void setAllWhite(boolean allWhite) {
        this.allWhite = allWhite;
    }

    /**
     * 设置方法白名单
     *
     * @param className
     *            类名
     * @param methodNames
     *            方法名
     */
    protected void setWhite(String className, String[] methodNames) {
        // Replaces any earlier list for this class. The list holds names only, so all overloads of
        // a listed name are allowed.
        whiteLists.put(className, new HashSet(Arrays.asList(methodNames)));
    }

    /**
     * 判断是否属于白名单函数
     *
     * @param className
     *            类名
     * @param methodName
     *            方法名
     * @return true是白名单 false不是白名单
     */
    protected boolean isWhite(String className, String methodName) {
        try {
            if (allWhite) {
                return true;
            } else {
                // A class with no whitelist entry gives null here, and the call on it throws
                // NullPointerException. The catch below turns that into false.
                return ((Set) whiteLists.get(className)).contains(methodName);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 多线程调用的入口
     *
     * @param url
     *            servisign网站url
     * @param className
     *            类名
     * @param methodName
     *            函数名
     * @param params
     *            参数
     * @param delay
     *            线程存活秒数
     * @return 成功返回：返回结果，异常：包括但不限于： heartbeat：心跳包 61105：timeout Exception.toString:
     *         调用异常
     */
    public synchronized Object callMethod(String url, String className, String methodName, Object[] params, int delay) {
        // Stored before either branch because pureCallMethod reads currentUrl for verification,
        // including when it runs later on the runner thread.
        this.currentUrl = url;

        // With no pending runner and a delay of zero or less, the call runs synchronously on the
        // caller's thread.
        if (runner == null && delay <= 0) {
            // 普通调用
            LOG.info(methodName + " to normal callMethod");
            return callMethod(url, className, methodName, params);
        }
        // A runner is created only when none is pending. A repeat call while one is pending just
        // resumes polling, and its className, methodName and params are ignored.
        if (runner == null) {
            LOG.info(methodName + " new start MethodRunner");
            runner = new CallRunner(this, className, methodName, params, delay);
            runner.start();
        }

        // 开始主循环，最多等待8秒
        LOG.info(methodName + " before for");
        long startTime = System.currentTimeMillis();
        // Polls every 100 ms until 8000 ms pass, the runner expires, or a result appears. Example:
        // with delay 20, the first two calls each return heartbeat after 8 s, and the third sees
        // expiry at about 20 s and returns the timeout code.
        while (System.currentTimeMillis() - startTime < 8000L && !runner.isExpired() && runner.getResult() == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        LOG.info(methodName + " after for");

        // The result is checked before expiry because a finished thread counts as expired;
        // otherwise a completed call would be reported as a timeout.
        if (runner.getResult() != null) {
            // 正常返回
            Object rtn = runner.getResult();
            LOG.info("normal return " + methodName + ": [" + rtn + "]");
            // Clearing the runner lets the next call start a new runner and lets the four-argument
            // callMethod run again.
            runner = null;
            return rtn;
        } else if (runner.isExpired()) {
            // 超时返回编码
            LOG.info(methodName + " runner isExpired");
            runner = null;
            return ErrorCode.ServiSign_RTN_SERVISIGN_TIMEOUT;
        } else {
            LOG.info("return " + methodName + " heartbeat");
            // The runner is kept, so the next call with any delay resumes waiting on this same
            // thread.
            return HEART_BEAT;
        }
    }

    /**
     * 对外的接口，有可能遭重调
     *
     * @param url
     *            servisign 网站url
     * @param className
     *            类名
     * @param methodName
     *            函数名
     * @param params
     *            参数
     * @return 成功返回：返回结果；已有多线程调用在执行时返回heartbeat
     */
    public Object callMethod(String url, String className, String methodName, Object[] params) {
        // At most one background call runs at a time. While a runner is set, direct calls are
        // refused with heartbeat rather than run alongside it.
        if (runner != null) {
            // 同时只允许一个多线程调用
            LOG.info(methodName + " return heartbeat due to previous");
            return HEART_BEAT;
        } else {
            this.currentUrl = url;
            return pureCallMethod(className, methodName, params);
        }
    }

    /**
     * 普通的调用，不会被重调
     *
     * @param className
     *            类名
     * @param methodName
     *            函数名
     * @param params
     *            参数
     * @return 成功返回：返回结果，异常：包括但不限于： 61902：组件不存在 61104：类不存在 61102：方法不在白名单
     *         61103：方法不存在
     *
     */
    final Object pureCallMethod(String className, String methodName, Object[] params) {
        Constructor constructor;
        Object classInstance;
        Method method = null;

        try {
            LOG.info("pureCallMethod: className=" + className + ", methodName=" + methodName);
            LOG.info("pureCallMethod: params=" + Arrays.toString(params));

            Class componentClass = null;
            // loadClass builds a fresh class loader on every call. A missing jar and a missing
            // class come back as distinct return codes, not exceptions.
            try {
                // 加载类
                componentClass = loadClass(className);
            } catch (FileNotFoundException e) {
                LOG.error("Component \"" + componentPath + "\" not exist.");
                return ErrorCode.ServiSign_RTN_LIBFILE_NOT_FOUND;
            } catch (ClassNotFoundException e) {
                LOG.error("class \"" + className + "\" not found in \"" + componentPath + "\"");
                return ErrorCode.ServiSign_RTN_CLASS_NOT_IN_JAR;
            }

            // 方法白名单
            Set<Method> methodSet = new LinkedHashSet<Method>(Arrays.asList(componentClass.getMethods()));
            // Keeps only public methods the class itself declares, so public methods it merely
            // inherits cannot be called.
            methodSet.retainAll(new LinkedHashSet<Method>(Arrays.asList(componentClass.getDeclaredMethods())));
            Method[] methods = methodSet.toArray(new Method[methodSet.size()]);
            boolean methodNotFound = true;
            Class<?>[] paramTypes = null;
            for (Method m : methods) {
                // 方法名及参数个数一致，则进一步判断方法白名单
                if (methodName.equals(m.getName()) && params.length == m.getParameterTypes().length) {
                    if (isWhite(className, methodName)) {
                        methodNotFound = false;
                        paramTypes = m.getParameterTypes();
                        params = convertParams(params, paramTypes);
                        break;
                    } else {
                        LOG.error("Function \"" + methodName + "\" is not in white list");
                        return ErrorCode.ServiSign_RTN_METHOD_NOT_IN_WHITE_LIST;
                    }
                }
            }

            if (methodNotFound) {
                String argsStr = "";
                for (Object param : params) {
                    // Builds the log text from the runtime classes of the arguments, e.g.
                    // "java.lang.String,java.lang.Integer" after the trailing comma is cut.
                    argsStr += param.getClass().getName() + ",";
                }
                if (argsStr.length() > 0) {
                    argsStr = argsStr.substring(0, argsStr.length() - 1);
                }
                LOG.error("Function \"" + methodName + "(" + argsStr + ")\" not found in \"" + className + "\"");
                return ErrorCode.ServiSign_RTN_METHOD_NOT_IN_CLASS;
            }

            // The component class needs a public no-argument constructor. Without one,
            // getConstructor throws, and the outer catch rethrows it.
            constructor = componentClass.getConstructor();
            // The cache is used from then on, so the component keeps its state across calls. Later
            // lookups go through classInstance.getClass(), so they resolve against the class from
            // the first load, not against componentClass.
            if (getInstance(className) == null) {
                // 实例化对象
                classInstance = constructor.newInstance();

                try {
                    Method initMethod = classInstance.getClass().getMethod("init");
                    initMethod.invoke(classInstance);
                } catch(NoSuchMethodException e) {
                    // init() is optional; a class without it is still cached and used.
                    System.out.println("class " + className + " doesn't have init()");
                }

                setInstance(className, classInstance);
            } else {
                classInstance = getInstance(className);
            }

            // Excluded methods skip both the component's own URL check and the configured host
            // check.
            if (!excludeVerifyUrlMethods.contains(methodName)) {
                // 验证URL
                if (verifyUrl) {
                    LOG.info("to VerifyURL: " + currentUrl);
                    // The component's own check is called with site index 0, and its non-success
                    // code is returned to the caller unchanged.
                    method = classInstance.getClass().getMethod(VERIFY_URL, String.class, int.class);
                    LOG.info("method: " + method);
                    Object rtn = method.invoke(classInstance, currentUrl, 0);
                    LOG.info("verifyurl rtn = " + rtn);
                    if ((Integer) rtn != ErrorCode.ServiSign_RTN_SUCCESS) {
                        LOG.error("verifyurl error: " + rtn);
                        return (Integer) rtn;
                    }
                }

                // The second check matches the URL's host against the configured wildcard
                // patterns; see serviSignVerifyURL.
                if (StringUtils.isNotBlank(serviSignVerifyUrl)) {
                    LOG.info("to serviSignVerifyURL: " + currentUrl);
                    Integer rtn = serviSignVerifyURL(currentUrl, 0);
                    LOG.info("serviSignVerifyURL rtn = " + rtn);
                    if (rtn != ErrorCode.ServiSign_RTN_SUCCESS) {
                        LOG.error("serviSignVerifyURL error: " + rtn);
                        return rtn;
                    }
                }
            } else {
                LOG.info("method " + methodName + " doesn't need url verifying");
            }

            if (params.length > 0) {
                LOG.info("params.length > 0: " + Arrays.toString(params));
                // Looked up with the exact parameter types of the method matched above, and
                // invoked with the converted arguments.
                method = classInstance.getClass().getMethod(methodName, paramTypes);
                LOG.info("paramTypes:" + Arrays.toString(paramTypes));
                long t1 = System.currentTimeMillis();
                Object obj = method.invoke(classInstance, params);
                long t2 = System.currentTimeMillis();
                LOG.info("!!!!" + methodName + " costs " + (t2 - t1) + " ms");

                // Array results are flattened into a string with a trailing separator, e.g. an
                // int[] {1, 2} becomes "1;2;".
                if (method.getReturnType().isArray() && obj != null) {
                    String rtnString = "";
                    for (int i = 0; i < Array.getLength(obj); i++) {
                        rtnString += Array.get(obj, i).toString() + ";";
                    }
                    obj = rtnString;
                }
                LOG.info("=====invoke rtn = " + obj);

                if (obj == null) {
                    // A null result becomes the string "void" or "null", so the caller can tell a
                    // void method from one that returned null.
                    if (method.getReturnType().toString().equals("void")) {
                        return "void";
                    } else {
                        return "null";
                    }
                } else {
                    return obj;
                }
            } else {
                // The no-argument branch repeats the same result handling; a change to one branch
                // belongs in both.
                method = classInstance.getClass().getMethod(methodName, new Class[] {});
                long t1 = System.currentTimeMillis();
                Object obj = method.invoke(classInstance);
                long t2 = System.currentTimeMillis();
                LOG.info("!!!!" + methodName + " costs " + (t2 - t1) + " ms");

                if (method.getReturnType().isArray() && obj != null) {
                    String rtnString = "";
                    for (int i = 0; i < Array.getLength(obj); i++) {
                        rtnString += Array.get(obj, i).toString() + ";";
                    }
                    obj = rtnString;
                }
                LOG.info("=====invoke rtn = " + obj);

                if (obj == null) {
                    if (method.getReturnType().toString().equals("void")) {
                        return "void";
                    } else {
                        return "null";
                    }
                } else {
                    return obj;
                }
            }
        } catch (Exception e) {
            // Every failure, including InvocationTargetException wrapping an exception thrown
            // inside the component, reaches the caller unchecked and unwrapped. CallRunner catches
            // it there.
            LOG.error("pureCallMethod: " + e + "\nCause: " + e.getCause());
            // 抛给调用者
            throw sneakyThrow(e);
        }
    }

    /**
     * 加载类
     *
     * @return
     */
    private Class loadClass(String className) throws FileNotFoundException, ClassNotFoundException {
        File componentFile = null;
        Class componentClass = null;

        try {
            componentFile = new File(componentPath);
            // Only the file's existence is checked here; a file that is not a readable jar fails
            // later, when the class loads.
            if (componentFile.exists()) {
                LOG.info("componentFile: " + componentFile);
            } else {
                throw new FileNotFoundException();
            }

            URL url = componentFile.toURI().toURL();
            // The "jar:...!/" form points the loader at the jar root. The loader delegates to its
            // parent first, so a class that is also on the application classpath is loaded from
            // there.
            URL[] urls = new URL[] { new URL("jar:" + url + "!/") };
            URLClassLoader classLoader = new URLClassLoader(urls);
            // Passing true runs the class's static initializers during loading.
            componentClass = Class.forName(className, true, classLoader);
            LOG.info("loaded class: " + componentClass);

            // The code-source location is resolved only for logging where the class actually came
            // from.
            File actualComponentFile = new File(componentClass.getProtectionDomain().getCodeSource().getLocation().getPath());
            LOG.info("loaded component file: " + actualComponentFile);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("tryLoadClass " + className + ": " + e.toString());
            throw sneakyThrow(e);
        }

        return componentClass;
    }

    /**
     * 转换参数
     *
     * @param params
     * @param methodParamTypes
     * @return
     */
    private static Object[] convertParams(Object[] params, Class[] methodParamTypes) {

        // Returns null on a count mismatch. pureCallMethod calls it only after matching counts, so
        // that path is not reached from there.
        if (params.length != methodParamTypes.length) {
            return null;
        }

        Object[] convertedParams = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            // Primitive parameters are parsed from the argument's string form, e.g. "12" becomes
            // an int 12. Boxed and all other types pass through unchanged.
            if (methodParamTypes[i].equals(boolean.class)) {
                convertedParams[i] = Convert.toBoolean(params[i].toString());
            } else if (methodParamTypes[i].equals(byte.class)) {
                convertedParams[i] = Convert.toByte(params[i].toString());
            } else if (methodParamTypes[i].equals(short.class)) {
                convertedParams[i] = Convert.toShort(params[i].toString());
            } else if (methodParamTypes[i].equals(int.class)) {
                convertedParams[i] = Convert.toInt(params[i].toString());
            } else if (methodParamTypes[i].equals(long.class)) {
                convertedParams[i] = Convert.toLong(params[i].toString());
            } else if (methodParamTypes[i].equals(float.class)) {
                convertedParams[i] = Convert.toFloat(params[i].toString());
            } else if (methodParamTypes[i].equals(double.class)) {
                convertedParams[i] = Convert.toDouble(params[i].toString());
            } else {
                convertedParams[i] = params[i];
            }
        }
        return convertedParams;
    }

    /**
     * servisign网站校验域名
     *
     * @param url
     * @param siteIndex
     * @return 0：通过 61908：未通过
     */
    public int serviSignVerifyURL(String url, int siteIndex) {
        // With no patterns configured, every URL passes.
        if (StringUtils.isBlank(serviSignVerifyUrl)) {
            // 无需验证
            return ErrorCode.ServiSign_RTN_SUCCESS;
        }

        String host = null;
        try {
            // A URL that fails to parse, or that has no host (such as a relative path), is
            // refused.
            URI uri = new URI(url);
            host = uri.getHost();
        } catch (Exception e) {
            LOG.warn("ServiSignVerifyURL getHost: " + e);
            return ErrorCode.ServiSign_RTN_INITCODE_NOT_AUTHORIZE;
        }

        LOG.debug("host = [" + host + "]");
        if (StringUtils.isBlank(host)) {
            LOG.warn("Can't get host");
            return ErrorCode.ServiSign_RTN_INITCODE_NOT_AUTHORIZE;
        }

        // split drops trailing empty strings, so a config of only separators such as ";;" gives
        // zero patterns and passes.
        String[] urls = serviSignVerifyUrl.split(";");
        if (urls.length == 0) {
            // 无需验证
            return ErrorCode.ServiSign_RTN_SUCCESS;
        }
        for (String verifyURL : urls) {
            // Each pattern is tried as written and lowercased, because getHost keeps the host's
            // case. matches() must cover the whole host.
            String regex = wildcardToRegex(verifyURL);
            String lowerRegex = wildcardToRegex(verifyURL.toLowerCase());
            if (host.matches(regex) || host.matches(lowerRegex)) {
                return ErrorCode.ServiSign_RTN_SUCCESS;
            }
        }

        // No pattern matched the host.
        return ErrorCode.ServiSign_RTN_INITCODE_NOT_AUTHORIZE;
    }

    /**
     * 将含通配符*的域名转换为正则表达式，其余字符按字面匹配
     *
     * @param pattern
     * @return 正则表达式
     */
    private static String wildcardToRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        // A limit of -1 keeps trailing empty parts, so a trailing * still adds a segment. Example:
        // "*.a.com" splits into "" and ".a.com", giving [\w-]+ plus the quoted ".a.com". That
        // matches "x.a.com" but neither "x.y.a.com" nor "a.com", because a wildcard never spans a
        // dot.
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append("[\\w-]+");
            }
            if (parts[i].length() > 0) {
                sb.append(Pattern.quote(parts[i]));
            }
        }
        return sb.toString();
    }

    /**
     * 不经声明地重新抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked exception is thrown
        // without being declared. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)" to satisfy flow analysis; it never actually returns.
        throw (T) thrown;
    }
}
