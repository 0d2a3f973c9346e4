/*
 * A list of MQData entries, each mapping parameter names to values with a fixed timestamp.
 * createMQData is the only way to create an entry, because the constructor is private, and it adds
 * the new entry to this list. msgid starts as "" and can be set afterwards.
 */
package common.mq;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 设备消息数据集合
 */
public class MQDatas extends ArrayList<MQDatas.MQData> {
    private static final long serialVersionUID = 1L;

    public MQData createMQData(long ts) {
        MQData mqData = new MQData(ts);
        add(mqData);
        return mqData;
    }

    /**
     * 一条设备数据，参数名 -> 参数值
     */
    public static class MQData extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;
        private final long ts;
        private String msgid = "";

        private MQData(long ts) {
            this.ts = ts;
        }

        public long getTs() {
            return ts;
        }

        public String getMsgid() {
            return msgid;
        }

        public void setMsgid(String msgid) {
            this.msgid = msgid;
        }
    }
}
