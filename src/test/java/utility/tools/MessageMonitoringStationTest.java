package utility.tools;

import static org.junit.Assert.assertTrue;

import common.data.TestDB;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

public class MessageMonitoringStationTest {
    @Test
    public void heartBeatRepeats() throws Exception {
        Field field = MessageMonitoringStation.class.getDeclaredField("heartBeatService");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((ScheduledExecutorService) field.get(null)).shutdownNow();
            field.set(null, null);
        }
        ArrayList<String> log = TestDB.captureLog();
        MessageMonitoringStation.heartBeatSeconds = 1;
        MessageMonitoringStation.heartBeat();
        Thread.sleep(2500);
        synchronized (log) {
            assertTrue(log.toString(), Collections.frequency(log, "[监控消息] 心跳") >= 2);
        }
    }
}
