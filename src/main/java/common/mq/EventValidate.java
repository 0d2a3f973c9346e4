/*
 * Keeps the most recent MQData for each device in a static map. put is synchronized, so concurrent
 * callers do not corrupt the map. The map is keyed by device id, and a later put replaces the
 * earlier data.
 */
package common.mq;

import java.util.HashMap;

/**
 * 事件校验（替身）：事件规则不在本程序中，只保存每个设备的最新数据，供事件校验使用
 */
public class EventValidate {
    private static final HashMap<Long, MQDatas.MQData> lastDataMap = new HashMap<>();

    public static synchronized void put(long w_productid, long w_deviceid, MQDatas.MQData mqData) {
        lastDataMap.put(w_deviceid, mqData);
    }
}
