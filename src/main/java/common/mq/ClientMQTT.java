/*
 * Keeps one MQTT client per active broker row in sys_mq, keyed by sys_mqid, and tracks which
 * devices are online by listening to each broker's connection advisories over JMS. MQinit must run
 * first: until a broker's client is in connectionMap, subscribe, unsubscribe and publish do
 * nothing or return false. On a device's first connection the advisory listener records its
 * connection id, client id and broker in static maps, marks it online and resends its pending
 * w_function_queue entries. Publishing finds the device's broker from those maps, converts the
 * payload with the device's message protocol, and can keep a log of the last ten messages per
 * topic.
 */
package common.mq;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;
import common.YosLogger;
import common.data.BaseSQL;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.RemoveInfo;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * All state lives in static concurrent maps shared by the MQTT callbacks, the advisory listener
 * threads and the callers, so every method acts on process-wide connections rather than on an
 * instance.
 */
public class ClientMQTT implements YosLogger {

    /**
     * 保存连接至服务器的Mqtt对象
     */
    public static ConcurrentHashMap<Long, MqttClient> connectionMap = new ConcurrentHashMap<>();

    /**
     * 订阅主题
     * @param sys_mqid
     * @param qos
     */
    public static void subscribe(long sys_mqid, ArrayList<String> topicList, int qos){
        // Topics are only subscribed when the broker is already in connectionMap, so an unknown
        // sys_mqid does nothing; since the try wraps the loop, a failure on one topic skips the
        // topics after it.
        try {
            if(connectionMap.containsKey(sys_mqid)){
                for (String topics : topicList) {
                    connectionMap.get(sys_mqid).subscribe(topics, qos);
                }
            }
        } catch (Exception e) {
            // Failures are only printed; the caller is not told whether any topic was subscribed.
            e.printStackTrace();
        }
    }
    /**
     * 订阅主题
     * @param sys_mqid
     * @param topics
     * @param qos
     */
    public static void subscribe(long sys_mqid, String topics, int qos){
        // Wraps the single topic in a list so the list overload does the connection check and the
        // error handling.
        ArrayList<String> list = new ArrayList<>();
        list.add(topics);
        subscribe(sys_mqid, list, qos);
    }

    /**
     * 取消订阅主题
     * @param sys_mqid
     * @param topic
     */
    public static void unsubscribe(long sys_mqid, String topic){
        try {
            // An unknown sys_mqid is a silent no-op, like subscribe.
            if(connectionMap.containsKey(sys_mqid)){
                MqttClient mqttClient = connectionMap.get(sys_mqid);
                mqttClient.unsubscribe(topic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发布消息
     * @param w_function_queueid
     */
    public static void publish(long w_function_queueid){
        try {
            // The join supplies the device serialnumber, which is used as the MQTT client id to
            // find the broker; a deleted or missing queue entry gives no rows, so nothing is sent.
            Rows rows = new DBConnect().runSqlQuery("select t1.topic,t1.params,t1.msgid,t2.serialnumber,t2.isfeedback from w_function_queue t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid where t1.deleted=0 and t1.w_function_queueid="+w_function_queueid);
            for (Row row : rows) {
                String topic = row.getString("topic");
                JSONObject params = row.getJSONObject("params");
                String msgid = row.getString("msgid");
                String serialnumber = row.getString("serialnumber");
                boolean isfeedback = row.getBoolean("isfeedback");
                // The timestamp in milliseconds at send time becomes the message ts, which is also
                // stored as receivetime below for devices without feedback.
                MQDatas.MQData mqData = new MQDatas().createMQData(Calendar.getInstance().getTimeInMillis());
                mqData.setMsgid(msgid);
                for (String key : params.keySet()) {
                    mqData.put(key, params.get(key));
                }
                // The queue row is only updated when publish returns true; on false it keeps
                // isreceive=0, so the replay started when the device next comes online picks it up
                // again.
                if(publish(serialnumber, topic, mqData)){
                    // Devices that send feedback only get sendcount increased, with isreceive left
                    // for the reply handling; for the others the send itself counts as receipt:
                    // sendcount is set to 1, isreceive to 1 and receivetime to the message ts.
                    if(isfeedback){
                        new DBConnect().runSqlUpdate("update w_function_queue set issend=1,sendcount=sendcount+1,lastsendtime=now() where w_function_queueid="+w_function_queueid);
                    }else{
                        new DBConnect().runSqlUpdate("update w_function_queue set issend=1,sendcount=1,isreceive=1,receivetime='"+ mqData.getTs() +"',lastsendtime=now() where w_function_queueid="+w_function_queueid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 发布消息
     * @param clientid 设备ClientID
     * @param topic 发布的主题
     * @param mqData
     */
    public static boolean publish(String clientid, String topic, MQDatas.MQData mqData) throws Exception {
        // Defaults to QoS 1 (at least once) and no retained flag.
        return publish(clientid, topic, mqData, 1, false);
    }
    /**
     * 发布消息
     * @param clientid 设备ClientID
     * @param topic 发布的主题
     * @param mqData
     * @param qos 服务质量等级
     * @param retain
     */
    public static boolean publish(String clientid, String topic, MQDatas.MQData mqData, int qos, boolean retain) {
        try {
            // Devices that are not recorded as connected map to 0.
            long sys_mqid = getConnectClientMQID(clientid);
            // Sends only when the broker client exists, the device's client id is among the
            // currently recorded connections, and the broker id is positive; otherwise it returns
            // false without an exception so callers can retry later.
            if(!connectionMap.containsKey(sys_mqid) || !connectClientIDMap.containsValue(clientid) || sys_mqid<=0){
                return false;
            }
            MqttMessage mqttMessage = new MqttMessage();
            mqttMessage.setQos(qos);
            mqttMessage.setRetained(retain);
            // The payload is built from the device's protocol; conversion errors fall back to
            // plain JSON inside msgConvert, so this step does not stop the send.
            byte[] msg = msgConvert(topic, mqData);
            mqttMessage.setPayload(msg);
            connectionMap.get(sys_mqid).publish(topic, mqttMessage);
            // 记录对应主题发送过的最后十条消息
            if(Parameter.get("system_topic_log").equalsIgnoreCase("true")){
                BaseClass baseClass = new BaseClass();
                InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_device_topics_log");
                rowInsert.setValue("w_device_topics_logid", baseClass.createTableID("w_device_topics_log"));
                rowInsert.setValue("topic", topic);
                rowInsert.setValue("content", new String(msg,StandardCharsets.UTF_8));
                rowInsert.setDateValue("createdate");
                rowInsert.insert();
                // Keeps only the newest ten rows for this topic: the subquery picks the ten
                // largest ids, and the left join leaves t2 null for every older row, which is then
                // deleted. For example, with ids 1 to 12 the subquery returns 3 to 12, so rows 1
                // and 2 are removed. This relies on larger ids being newer.
                baseClass.dbConnect.runSqlUpdate("delete t1 from w_device_topics_log t1 \n" +
                        "left join (select w_device_topics_logid from w_device_topics_log where topic='"+ escapeSql(topic) +"' order by w_device_topics_logid desc limit 10) t2 on t1.w_device_topics_logid=t2.w_device_topics_logid\n" +
                        "where t1.topic='"+ escapeSql(topic) +"' and t2.w_device_topics_logid is null");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 按设备的消息协议转换消息内容，系统协议直接输出JSON，否则调用协议jar中的MsgProtocol
     */
    private static byte[] msgConvert(String topic, MQDatas.MQData mqData){
        try {
            // Finds the message protocol of an in-use device that owns this topic, limited to mqtt
            // protocols; with no matching row the loop is skipped and the plain JSON fallback at
            // the end is returned.
            Rows w_deviceRows = new DBConnect().runSqlQuery(
                    "select t3.issystem,t3.jarpath from w_device_topics t1 " +
                    "inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid " +
                    "inner join sys_msgprotocol t3 on t2.sys_msgprotocolid=t3.sys_msgprotocolid and t3.protocoltype='mqtt' " +
                    "where t2.isused=1 and t1.topic='"+ escapeSql(topic) +"'");
            for (Row w_deviceRow : w_deviceRows) {
                boolean issystem = w_deviceRow.getBoolean("issystem");
                // A system protocol gets a JSON envelope with ts, msgid and the serialized MQData
                // under d, and it is returned from the first matching row.
                if(issystem){
                    JSONObject object = new JSONObject();
                    object.put("ts", mqData.getTs());
                    object.put("msgid", mqData.getMsgid());
                    object.put("d", JSONObject.toJSON(mqData));
                    return object.toJSONString().getBytes(StandardCharsets.UTF_8);
                }
                String jarpath = w_deviceRow.getString("jarpath");
                if (System.getProperty("os.name").contains("Windows")) {
                    jarpath = "file:/"+ jarpath;
                } else {
                    jarpath = "file://"+ jarpath;
                }
                // A new loader is made for each message and closed after the call. Its parent is
                // this class's loader, so the jar sees the same MQDatas.MQData class;
                // getDeclaredMethod with MQData.class depends on that match.
                try (URLClassLoader classLoader = new URLClassLoader(new URL[]{new URL(jarpath)}, ClientMQTT.class.getClassLoader())) {
                    // The jar must hold a class named MsgProtocol in the default package, with a
                    // no-argument constructor and a publish(String, MQData) method returning
                    // byte[].
                    Class MsgProtocol = Class.forName("MsgProtocol", true, classLoader);
                    Object instance = MsgProtocol.newInstance();
                    Method method = MsgProtocol.getDeclaredMethod("publish", String.class, MQDatas.MQData.class);
                    return (byte[]) method.invoke(instance, topic, mqData);
                }
            }
        } catch (Exception e) {
            // Any lookup, loading or invocation error is printed and the fallback below is used.
            e.printStackTrace();
        }
        // The fallback serializes the MQData alone, without the envelope built for system
        // protocols.
        return JSONObject.toJSONString(mqData).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 转义拼入SQL字符串常量的值
     */
    static String escapeSql(String value) {
        // A null value passes through, so a concatenated null becomes the text 'null' inside the
        // quotes.
        if (value == null) {
            return null;
        }
        return BaseSQL.escapeSqlValue(value);
    }

    /**
     * 保存连接至服务器的connectionID，值为设备的ClientID
     */
    private static ConcurrentHashMap<String, String> connectClientIDMap = new ConcurrentHashMap<>();

    /**
     * 保存连接到对应sys_mq的Client，key为ClientID，value为sys_mqid
     */
    private static ConcurrentHashMap<String, Long> connectClientIDMQIDMap = new ConcurrentHashMap<>();

    /**
     * 循环配置中的MQ服务器并连接
     */
    public static synchronized void MQinit(){
        // Synchronized because it runs both at startup and from every broker's advisory listener;
        // without it two threads could each create a client for the same sys_mqid. Only rows with
        // isused=1 are read.
        try {
            DBConnect dbConnect = new DBConnect();
            Rows sys_mqRows = dbConnect.runSqlQuery(
                    "select jmxaddress,password,username,address,sys_mqid " +
                    "from sys_mq where isused=1");

            for (Row sys_mqRow : sys_mqRows) {
                // Each broker has its own try, so one unreachable broker does not stop the others
                // from connecting.
                try {
                    String address = sys_mqRow.getString("address");
                    String jmxaddress = sys_mqRow.getString("jmxaddress");
                    String username = sys_mqRow.getString("username");
                    String password = sys_mqRow.getString("password");
                    long sys_mqid = sys_mqRow.getLong("sys_mqid");

                    // There are three cases: no client, so create and connect one and start its
                    // advisory listener; a client that is no longer connected, so replace it; a
                    // connected client, so do nothing. A client is stored only after connect and
                    // subscribe succeed, so a failed broker is tried again on the next call.
                    if(!connectionMap.containsKey(sys_mqid)){
                        // 若未连接，则连接并保存至Map中
                        MqttClient mqttClient = new MqttClient(address, clientid, new MemoryPersistence());
                        // The callback is registered before connecting, so messages arriving as
                        // soon as the subscriptions take effect are delivered to MQMessage.
                        mqttClient.setCallback(new MQMessage(sys_mqid));//连接后设置回调

                        // mqtt连接设置
                        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                        // With a clean session the broker keeps no subscriptions, which is why
                        // both branches repeat the two subscribes after every connect.
                        mqttConnectOptions.setCleanSession(true);//是否清空session，true表示每次连接都以新会话开始
                        mqttConnectOptions.setKeepAliveInterval(10);//设置心跳间隔，单位为秒。
                        mqttConnectOptions.setConnectionTimeout(15);//设置超时时间，单位为秒。
                        mqttConnectOptions.setUserName(username);
                        mqttConnectOptions.setPassword(password.toCharArray());

                        try {
                            mqttClient.connect(mqttConnectOptions);// 建立连接
                            // The plus sign matches exactly one topic level, so
                            // wateraffairs/a/b/data matches but wateraffairs/a/data does not.
                            mqttClient.subscribe("wateraffairs/+/+/data",1);
                            mqttClient.subscribe("wateraffairs/+/+/rec",1);
                        } catch (Exception e) {
                            // The half-built client is closed and the error rethrown, so
                            // connectionMap is left unchanged for this broker.
                            mqttClient.close();// 连接失败，释放客户端
                            throw e;
                        }

                        // 监听对应MQ的连接事件
                        JmxService(sys_mqid, username, password, jmxaddress);
                        // The advisory listener is only started in this first-connection branch;
                        // the reconnect branch below does not start another for the same sys_mqid.
                        connectionMap.put(sys_mqid, mqttClient);// 保存MQTT连接
                    }else if(!connectionMap.get(sys_mqid).isConnected()){
                        // The old client is disconnected inside try with finally, so a replacement
                        // is still built when disconnecting a dead connection throws; that
                        // exception is then printed by the per-broker catch.
                        try {
                            // 若客户端失效了，则重连
                            connectionMap.get(sys_mqid).disconnect();
                        } finally {
                            // 建立连接通道
                            MqttClient mqttClient = new MqttClient(address, clientid, new MemoryPersistence());// client必须是唯一的
                            mqttClient.setCallback(new MQMessage(sys_mqid));//连接后设置回调

                            // mqtt连接设置
                            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                            mqttConnectOptions.setCleanSession(true);//是否清空session，true表示每次连接都以新会话开始
                            mqttConnectOptions.setKeepAliveInterval(10);//设置心跳间隔，单位为秒。
                            mqttConnectOptions.setConnectionTimeout(15);//设置超时时间，单位为秒。
                            mqttConnectOptions.setUserName(username);
                            mqttConnectOptions.setPassword(password.toCharArray());

                            try {
                                mqttClient.connect(mqttConnectOptions);// 建立连接
                                mqttClient.subscribe("wateraffairs/+/+/data",1);
                                mqttClient.subscribe("wateraffairs/+/+/rec",1);
                            } catch (Exception e) {
                                mqttClient.close();// 连接失败，释放客户端
                                throw e;
                            }
                            // put returns the replaced client, which is closed after the new one
                            // is already in the map.
                            connectionMap.put(sys_mqid, mqttClient).close();// 保存MQTT连接，关闭旧客户端
                        }
                    }
                } catch (Exception ex) {
                    // The error is printed and the loop moves on to the next broker.
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录clientid
     */
    public static ConcurrentHashMap<String, Integer> onlineClientid = new ConcurrentHashMap<>();
    /**
     * Runs on its own thread: connects over JMS to the address given as brokerURL (MQinit passes
     * jmxaddress) and consumes the connection advisory topic to keep the online maps, the login
     * track table and w_device status up to date.
     */
    private static void JmxService(Long sys_mqid, String userName, String password, String brokerURL){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    // Waits one second before each attempt; because a failure calls this method
                    // again, this also spaces out the retries.
                    Thread.sleep(1000);
                    // 监听ActiveMQ使用的连接信息（clientID、connectionID）
                    ConnectionFactory factory = new ActiveMQConnectionFactory(userName, password, brokerURL);
                    Connection connection = factory.createConnection();
                    // Each JMS connection needs its own client id; adding sys_mqid and the current
                    // milliseconds gives each attempt a distinct one.
                    connection.setClientID(clientid + "连接"+ sys_mqid +"监控:"+ Calendar.getInstance().getTimeInMillis());
                    connection.start();
                    Session session = connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
                    // The broker posts a ConnectionInfo to this topic when a client connects and a
                    // RemoveInfo when something is removed.
                    ActiveMQTopic advisoryTopic = AdvisorySupport.getConnectionAdvisoryTopic();
                    MessageConsumer consumer = session.createConsumer(advisoryTopic);
                    consumer.setMessageListener(new MessageListener() {
                        @Override
                        public void onMessage(Message message) {
                            if (message instanceof ActiveMQMessage) {
                                ActiveMQMessage msg = (ActiveMQMessage) message;
                                if(msg.getDataStructure() instanceof ConnectionInfo){
                                    // Every new connection triggers MQinit, which picks up newly
                                    // configured brokers and reconnects dropped clients; since
                                    // MQinit is synchronized, listeners of different brokers wait
                                    // for each other here.
                                    ClientMQTT.MQinit();// 若有连接数新增，每次都更新一次sys_mq列表，用于检查是否有新配置的sys_mq
                                    ConnectionInfo info= ((ConnectionInfo) msg.getDataStructure());
                                    System.out.println(BaseClass.getDateTime_Str()+ "设备上线 serialnumber:"+ info.getClientId());
                                    // Connection id maps to client id for the removal lookup, and
                                    // client id maps to the broker that reported it, which is how
                                    // publish finds the broker for a device.
                                    connectClientIDMap.put(info.getConnectionId().getValue(), info.getClientId());
                                    connectClientIDMQIDMap.put(info.getClientId(), sys_mqid);
                                    /**
                                     * 记录新连接
                                     */
                                    try {
                                        SQLFactory.createInsertSQL(new DBConnect(), "sys_mqttlogintrack")
                                                .setValue("connectionid", info.getConnectionId().getValue())
                                                .setValue("action", "on")
                                                .setValue("clientid", info.getClientId())
                                                .setDateValue("createdate")
                                                .insert();
                                        /**
                                         * 改变设备状态
                                         */
                                        if(onlineClientid.merge(info.getClientId(), 1, Integer::sum)==1){
                                            new DBConnect().runSqlUpdate("update w_device set status='在线',lastconnecttime=now() where serialnumber='"+ escapeSql(info.getClientId()) +"'");
                                            // The replay runs on a separate thread so the advisory
                                            // listener is not held up by queries and sends.
                                            new Thread(){
                                                @Override
                                                public void run() {
                                                    super.run();
                                                    try {
                                                        Thread.sleep(1000);
                                                        // Pending entries are those not invalid, not deleted
                                                        // and not yet received for this device; each goes
                                                        // through publish(long), which checks the connection
                                                        // again and updates the counters.
                                                        Rows rows = new DBConnect().runSqlQuery("select w_function_queueid from w_function_queue t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid where t1.invalid=0 and t1.deleted=0 and t1.isreceive=0 and t2.serialnumber='"+ escapeSql(info.getClientId()) +"'");
                                                        for (Row row : rows) {
                                                            publish(row.getLong("w_function_queueid"));
                                                            // Pauses 100 ms between consecutive sends to the
                                                            // device.
                                                            Thread.sleep(100);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }.start();
                                            // 启动设备任务
                                            MQMessage.deviceMsgStatusInit(info.getClientId());
                                        }
                                    } catch (YosException e) {
                                        e.printStackTrace();
                                    }
                                }else if(msg.getDataStructure() instanceof RemoveInfo){
                                    RemoveInfo info= ((RemoveInfo) msg.getDataStructure());
                                    try {
                                        // RemoveInfo ids never recorded on connect are ignored
                                        // here.
                                        if(connectClientIDMap.containsKey(info.getObjectId().toString())){
                                            String serialnumber = connectClientIDMap.get(info.getObjectId().toString());
                                            /**
                                             * 记录离线连接
                                             */
                                            SQLFactory.createInsertSQL(new DBConnect(), "sys_mqttlogintrack")
                                                    .setValue("connectionid", info.getObjectId())
                                                    .setValue("action", "off")
                                                    .setValue("clientid", serialnumber)
                                                    .setDateValue("createdate")
                                                    .insert();
                                            System.out.println(BaseClass.getDateTime_Str()+ "设备离线 serialnumber:"+ serialnumber);
                                            /**
                                             * 改变设备状态
                                             */
                                            // 连接数减到0时移除
                                            if(onlineClientid.compute(serialnumber, (k, v) -> v == null || v <= 1 ? null : v - 1) == null){
                                                // Removing the broker mapping makes
                                                // getConnectClientMQID return 0, so publish stops
                                                // sending to this device.
                                                connectClientIDMQIDMap.remove(serialnumber);
                                                ArrayList<String> sqlist = new ArrayList<>();
                                                sqlist.add("update w_device set status='离线',lastconnecttime=now() where serialnumber='"+ escapeSql(serialnumber) +"'");
                                                new DBConnect().runSqlUpdate(sqlist);
                                                // 关闭设备任务
                                                MQMessage.deviceMsgStatusInit(serialnumber);
                                            }
                                        }
                                    } catch (YosException e) {
                                        e.printStackTrace();
                                    }
                                    // Removed outside the try, so the entry goes even if the
                                    // insert or the update fails; until this line publish still
                                    // sees the connection as recorded.
                                    connectClientIDMap.remove(info.getObjectId().toString());
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Setup failures retry by calling this method again, which starts a fresh
                    // thread that waits a second first; there is no retry limit.
                    ex.printStackTrace();
                    // 监听连接失败，重新连接
                    JmxService(sys_mqid, userName, password, brokerURL);
                }
            }
        }.start();
    }

    /**
     * MQTT连接使用的服务器ID
     */
    private static String clientid = "WAServer";

    /**
     * 关闭MQ连接
     */
    public static void disconnect(long sys_mqid){
        try {
            // The client stays in connectionMap; the next MQinit finds it not connected and
            // replaces it.
            if(connectionMap.containsKey(sys_mqid)){
                MqttClient mqttClient = connectionMap.get(sys_mqid);
                mqttClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @Description: 获取在线的所有设备序列号
     */
    public static Collection<String> connectClientIDMap() {
        // Returns a live view of the map's values with one entry per connection id, so a device
        // connected twice appears twice.
        return connectClientIDMap.values();
    }

    /**
     * @Description: 访问clientid所对应的sys_mqid
     */
    public static long getConnectClientMQID(String clientid){
        // Unknown client ids give 0, which publish treats as not connected.
        return connectClientIDMQIDMap.getOrDefault(clientid, 0L);
    }
}
