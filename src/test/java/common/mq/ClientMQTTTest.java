/*
 * Runs ClientMQTT end to end against a local MQTT broker and a time-series HTTP database. Two
 * simulated devices connect, receive their queued commands, send data and receipts, and
 * disconnect. setUp seeds a broker, two protocols, two devices with their topics, data parameters
 * and three queued commands, and starts ClientMQTT before the devices connect. Processing is
 * asynchronous, so database checks go through waitFor.
 */
package common.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.data.Rows;
import common.data.TestDB;
import common.data.db.DBConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utility.tools.WebRequest;

/**
 * 需要本机ActiveMQ（activemq/activemq.xml：openwire 61616，mqtt 1884）和InfluxDB（8086）
 */
public class ClientMQTTTest {
    private static final DBConnect dbConnect = new DBConnect();
    /**
     * Each command a device receives lands here as "clientid payload"; both devices feed this one
     * queue.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static MqttClient device1;
    private static MqttClient device2;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDB.reset();
        // The time-series database is recreated so the later flow query sees only this run's
        // points.
        new WebRequest().doPost("", "http://127.0.0.1:8086/query?q=DROP+DATABASE+yos_test");
        new WebRequest().doPost("", "http://127.0.0.1:8086/query?q=CREATE+DATABASE+yos_test");
        dbConnect.runSqlUpdate("update sys_parameter set paramvalue='true' where paramname='system_topic_log'");
        // Four data messages are sent later on one topic, and three log rows are expected.
        dbConnect.runSqlUpdate("update sys_parameter set paramvalue='3' where paramname='topics_log_savecount'");
        dbConnect.runSqlUpdate("insert into sys_mq(sys_mqid,address,jmxaddress,username,password,isused) values (1,'tcp://127.0.0.1:1884','tcp://127.0.0.1:61616','yos','yos',1)");
        // Protocol 2 points at the jar built by protocolJar; protocol 1 is JSON with an empty jar
        // path.
        dbConnect.runSqlUpdate("insert into sys_msgprotocol(sys_msgprotocolid,protocolname,protocoltype,issystem,jarpath) values (1,'JSON','mqtt',1,''),(2,'文本','mqtt',0,'" + protocolJar() + "')");
        dbConnect.runSqlUpdate("insert into w_product(w_productid,siteid,productname) values (1,'S1','水表')");
        // dev001 uses JSON with isfeedback 1; dev002 uses the text jar with isfeedback 0.
        dbConnect.runSqlUpdate("insert into w_device(w_deviceid,siteid,w_productid,sys_msgprotocolid,serialnumber,isused,isfeedback) values (1,'S1',1,1,'dev001',1,1),(2,'S1',1,2,'dev002',1,0)");
        dbConnect.runSqlUpdate("insert into w_device_topics(w_device_topicsid,siteid,w_deviceid,topic) values (1,'S1',1,'wateraffairs/a/b/data'),(2,'S1',1,'wateraffairs/a/b/cmd'),"
                + "(3,'S1',2,'wateraffairs/c/d/data'),(4,'S1',2,'wateraffairs/c/d/cmd')");
        dbConnect.runSqlUpdate("insert into w_dataparam(w_dataparamid,siteid,ownertable,ownerid,param,datatype,rwtype) values (1,'S1','w_device',1,'flow','double',2),"
                + "(2,'S1','w_device',1,'valve','string',1),(3,'S1','w_device',2,'flow','double',2)");
        // Three unsent commands: m1 and m2 for dev001, m3 for dev002.
        dbConnect.runSqlUpdate("insert into w_function_queue(w_function_queueid,siteid,w_deviceid,topic,params,msgid) values (1,'S1',1,'wateraffairs/a/b/cmd','{\"valve\":\"close\"}','m1'),"
                + "(2,'S1',1,'wateraffairs/a/b/cmd','{\"valve\":\"open\"}','m2'),(3,'S1',2,'wateraffairs/c/d/cmd','{\"open\":1}','m3')");

        ClientMQTT.MQinit();
        device1 = connect("dev001", "wateraffairs/a/b/cmd");
        device2 = connect("dev002", "wateraffairs/c/d/cmd");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        ClientMQTT.disconnect(1);
    }

    //协议jar：文本 k=v;k=v 与设备数据互转
    private static String protocolJar() throws Exception {
        // receive parses semicolon-separated k=v pairs into doubles on one MQData stamped now.
        // publish writes key=value with no separator between pairs, so {"open":1} goes out as
        // open=1.
        File dir = TestDB.compile("MsgProtocol", "import common.mq.MQDatas;\n"
                + "public class MsgProtocol {\n"
                + "    public MQDatas receive(String topic, byte[] payload, MQDatas mqDatas) {\n"
                + "        MQDatas.MQData mqData = mqDatas.createMQData(System.currentTimeMillis());\n"
                + "        for (String kv : new String(payload).split(\";\")) { mqData.put(kv.split(\"=\")[0], Double.valueOf(kv.split(\"=\")[1])); }\n"
                + "        return mqDatas;\n"
                + "    }\n"
                + "    public byte[] publish(String topic, MQDatas.MQData mqData) {\n"
                + "        StringBuilder sb = new StringBuilder();\n"
                + "        for (String key : mqData.keySet()) { sb.append(key).append('=').append(mqData.get(key)); }\n"
                + "        return sb.toString().getBytes();\n"
                + "    }\n"
                + "}\n");
        File jar = new File(dir, "protocol.jar");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            jos.putNextEntry(new JarEntry("MsgProtocol.class"));
            jos.write(Files.readAllBytes(new File(dir, "MsgProtocol.class").toPath()));
            jos.closeEntry();
        }
        return jar.getPath();
    }

    private static MqttClient connect(String clientid, String topic) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:1884", clientid, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        // The client id equals the device serial number, which the login-track and device-status
        // queries match on.
        client.subscribe(topic, 1, (t, message) -> received.add(clientid + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        return client;
    }

    //等待查询有结果
    private static Rows waitFor(String sql) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then fails with the query in the
        // message.
        for (int i = 0; i < 100; i++) {
            Rows rows = dbConnect.runSqlQuery(sql);
            if (rows.isNotEmpty()) {
                return rows;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("等待超时：" + sql);
    }

    private static void send(MqttClient client, String topic, String payload) throws Exception {
        // QoS 1 and not retained, so no message stays on the topic for later subscribers.
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Test
    public void deviceOnlineDataReceiptCommandsAndOffline() throws Exception {
        waitFor("select * from sys_mqttlogintrack where clientid='dev001' and action='on'");
        waitFor("select * from w_device where serialnumber='dev001' and status='在线'");
        //上线后下发未回执的指令
        String first = received.poll(10, TimeUnit.SECONDS);
        String second = received.poll(10, TimeUnit.SECONDS);
        String third = received.poll(10, TimeUnit.SECONDS);
        String all = first + "\n" + second + "\n" + third;
        // dev001 gets a JSON envelope carrying msgid and the stored params under d.
        assertTrue(all, all.contains("dev001 {") && all.contains("\"msgid\":\"m1\"") && all.contains("\"d\":{\"valve\":\"close\"}"));
        assertTrue(all, all.contains("dev002 open=1"));
        // Row 1 is sent once but not yet received; row 3, for dev002 with isfeedback 0, is marked
        // received as well as sent.
        waitFor("select * from w_function_queue where w_function_queueid=1 and issend=1 and sendcount=1 and isreceive=0");
        waitFor("select * from w_function_queue where w_function_queueid=3 and issend=1 and isreceive=1");

        long ts = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            // Every message carries msgid m1; afterwards row 1 reads as received.
            send(device1, "wateraffairs/a/b/data", "{\"ts\":" + (ts + i) + ",\"msgid\":\"m1\",\"d\":{\"flow\":1.5,\"valve\":\"open\"}}");
        }
        // lastvaluetime follows the newest ts, ts + 3, from the fourth message.
        waitFor("select * from w_dataparam where w_dataparamid=1 and lastvalue='1.5' and lastvaluetime=" + (ts + 3));
        assertEquals("open", dbConnect.runSqlQuery(0, "select lastvalue from w_dataparam where w_dataparamid=2").getString("lastvalue"));
        assertEquals(1, dbConnect.runSqlQuery(0, "select isreceive from w_function_queue where w_function_queueid=1").getInteger("isreceive"));
        // Four messages arrived but topics_log_savecount is 3, so three log rows remain, while the
        // daily statistic counts all four.
        assertEquals(3, dbConnect.runSqlQuery("select * from w_device_topics_log where topic='wateraffairs/a/b/data'").size());
        assertEquals(4, dbConnect.runSqlQuery(0, "select times from w_topics_statistics where topic='wateraffairs/a/b/data' and `date`=curdate()").getInteger("times"));
        String influx = new WebRequest().doPost("", "http://127.0.0.1:8086/query?db=yos_test&q=select+flow+from+w_device+where+w_deviceid%3D%271%27");
        assertTrue(influx, influx.contains(",1.5]") && influx.contains("\"flow\""));

        // A value holding a single quote is stored intact; the query doubles the quote to match
        // it.
        send(device1, "wateraffairs/a/b/data", "{\"ts\":" + (ts + 4) + ",\"d\":{\"valve\":\"it's\"}}");
        waitFor("select * from w_dataparam where w_dataparamid=2 and lastvalue='it''s'");

        // A message on the rec topic acknowledges m2, and its ts becomes the receivetime.
        send(device1, "wateraffairs/a/b/rec", "{\"ts\":" + ts + ",\"msgid\":\"m2\"}");
        waitFor("select * from w_function_queue where w_function_queueid=2 and isreceive=1 and receivetime=" + ts);

        // The compiled text protocol decodes this payload into flow 2.5.
        send(device2, "wateraffairs/c/d/data", "flow=2.5");
        waitFor("select * from w_dataparam where w_dataparamid=3 and lastvalue='2.5'");

        dbConnect.runSqlUpdate("insert into w_function_queue(w_function_queueid,siteid,w_deviceid,topic,params,msgid) values (4,'S1',1,'wateraffairs/a/b/cmd','{\"valve\":\"half\"}','m4')");
        // Clearing first means the poll sees only the command that publish sends for row 4.
        received.clear();
        ClientMQTT.publish(4);
        String command = received.poll(10, TimeUnit.SECONDS);
        assertTrue(command, command.startsWith("dev001 ") && command.contains("\"msgid\":\"m4\"") && command.contains("half"));
        assertEquals(1, dbConnect.runSqlQuery(0, "select issend from w_function_queue where w_function_queueid=4").getInteger("issend"));

        // A topic that belongs to no device, with a quote in its name, is still counted in the
        // statistics.
        send(device1, "wateraffairs/o'neil/1/data", "{}");
        waitFor("select * from w_topics_statistics where topic='wateraffairs/o''neil/1/data' and times=1");

        // Disconnecting must record an off login row and mark the device offline.
        device1.disconnect();
        waitFor("select * from sys_mqttlogintrack where clientid='dev001' and action='off'");
        waitFor("select * from w_device where serialnumber='dev001' and status='离线'");
        device2.disconnect();
    }
}
