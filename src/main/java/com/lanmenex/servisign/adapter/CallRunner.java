/*
 * Runs one pureCallMethod call on its own thread for BaseAdapter.callMethod, which creates and
 * starts it, then polls getResult and isExpired. The result is written once, at the end of run:
 * either the return value or the exception's text. It is volatile so the polling thread sees it.
 */
package com.lanmenex.servisign.adapter;

/**
 * 异步调用
 */
final class CallRunner extends Thread {

    /** 适配器实例 */
    private BaseAdapter adapter;

    /** 开始时间 */
    private long startTime = System.currentTimeMillis();

    /** 存活时间（秒） */
    private int lifetime = 0;

    /** 执行的结果 */
    private volatile Object result = null;

    /** 类名 */
    private String className;

    /** 方法名 */
    private String methodName;

    /** 参数 */
    private Object[] params;

    /**
     * CallRunner的构造函数，初始化变量
     *
     * @param adapter
     *            传入的适配器对象，用它的pureCallMethod
     * @param className
     *            调用的类名
     * @param methodName
     *            调用的方法名
     * @param params
     *            传递的参数
     * @param lifetime
     *            超时的秒数
     */
    public CallRunner(BaseAdapter adapter, String className, String methodName, Object[] params, int lifetime) {
        this.adapter = adapter;
        this.className = className;
        this.methodName = methodName;
        this.params = params;
        this.lifetime = lifetime;
    }

    /**
     * 获得执行结果
     *
     * @return 执行结果
     */
    public final Object getResult() {
        return result;
    }

    /**
     * 判断线程是否过期并返回结果
     *
     * @return 是否已过期
     */
    public final boolean isExpired() {
        // A thread that has not started never counts as expired, and a finished one always does.
        // Otherwise it expires once lifetime seconds pass since run began; e.g. lifetime 5 expires
        // after 5000 ms.
        BaseAdapter.LOG.info("state=" + getState() + ", elapsed=" + (System.currentTimeMillis() - startTime) + ", lifetime=" + lifetime);
        // 第一次state = Thread.State.NEW
        if (getState() != Thread.State.NEW) {
            if (getState() == Thread.State.TERMINATED) {
                return true;
            } else if (System.currentTimeMillis() - startTime > lifetime * 1000) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重写Thread的run方法 执行线程，在这里调用pureCallMethod方法
     */
    @Override
    public final void run() {
        BaseAdapter.LOG.info(methodName + " in run");
        // Reset here so the time between construction and the thread actually running does not
        // count toward the lifetime.
        startTime = System.currentTimeMillis();
        try {
            // 将结果放入result 如果异常，则转String放入result
            result = adapter.pureCallMethod(className, methodName, params);
        } catch (Exception e) {
            BaseAdapter.LOG.error(methodName + " exception: " + e);
            // An exception is stored as its toString text, so callMethod hands it back like an
            // ordinary result.
            result = e.toString();
        }
        BaseAdapter.LOG.info(methodName + " run end rtn = [" + result + "]");
    }
}
