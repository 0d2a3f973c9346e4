/*
 * Writes monitoring messages to the log with a fixed prefix, and can start a background heartbeat
 * that sends such a message every 60 seconds. heartBeat creates its scheduler lazily, once per
 * class, so later calls do nothing.
 */
package utility.tools;

import common.YosLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 监控消息：监控站未知，消息记录到日志
 */
public class MessageMonitoringStation implements YosLogger {
    //心跳间隔（秒）
    private static final long heartBeatSeconds = 60;
    private static ScheduledExecutorService heartBeatService;

    public static void send(String msg) {
        logger.info("[监控消息] " + msg);
    }

    public static synchronized void heartBeat() {
        if (heartBeatService == null) {
            // The null check runs inside a synchronized method, so concurrent first calls start
            // only one scheduler; its daemon thread won't keep the JVM alive.
            heartBeatService = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "heartbeat");
                thread.setDaemon(true);
                return thread;
            });
            heartBeatService.scheduleAtFixedRate(() -> send("心跳"), 0, heartBeatSeconds, TimeUnit.SECONDS);
        }
    }
}
