/*
 * Abstract base for scheduled services. A subclass supplies serviceRun and a no-argument
 * constructor for InitService to call.
 */
package common;

/**
 * 服务基类，InitService按sys_services注册的类名运行
 */
public abstract class ServiceController implements YosLogger {
    public abstract void serviceRun() throws Exception;
}
