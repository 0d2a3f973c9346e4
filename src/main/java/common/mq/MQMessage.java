/*
 * Handles every message arriving from the MQTT client, writing logs, statistics and device data
 * through a BaseClass database connection created per call. messageArrived optionally logs the raw
 * payload, trimmed to the newest rows per topic, and counts messages per topic and day. Topics
 * ending in "data" are decoded per bound device, either as the built-in JSON format or by a
 * MsgProtocol class loaded from the device's jar, and passed to messageSave. messageSave writes
 * last values and InfluxDB points, then resets the static per-device token list that
 * deviceMSGStatusCheck consults. Topics ending in "rec" only mark queued messages as received, and
 * a lost connection triggers ClientMQTT.MQinit.
 */
package common.mq;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;
import common.YosLogger;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.InfluxDBConnect;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQMessage implements MqttCallback, YosLogger {
	/**
	 * Broker id; the shown code uses it only to prefix the log lines in connectionLost.
	 */
	long sys_mqid;

	public MQMessage(long sys_mqid) {
		super();
		this.sys_mqid = sys_mqid;
	}

	/**
	 * 记录每个topic已建立统计记录的日期（日）
	 */
	private static HashMap<String, Integer> topicsdaymap = new HashMap<>();

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
		// Each message gets its own BaseClass, and all database work below goes through its
		// dbConnect.
		BaseClass baseClass = new BaseClass();
		// Raw payload logging runs only when the system parameter equals "true", ignoring case.
		if (Parameter.get("system_topic_log").equalsIgnoreCase("true")) {
			InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_device_topics_log");
			rowInsert.setValue("w_device_topics_logid", baseClass.createTableID("w_device_topics_log"));
			rowInsert.setValue("topic", topic);
			rowInsert.setValue("content", new String(mqttMessage.getPayload(), StandardCharsets.UTF_8));
			rowInsert.setDateValue("createdate");
			rowInsert.insert();
			long topics_log_savecount = 0;
			try {
				// A missing or non-numeric setting falls back to keeping 10 log rows per topic.
				topics_log_savecount = Long.parseLong(Parameter.get("topics_log_savecount"));
			} catch (Exception e) {
				e.printStackTrace();
				topics_log_savecount = 10;
			}
			// The left join keeps the newest topics_log_savecount ids of this topic; every other
			// row of the topic has no match and is deleted, so with 10 the eleventh newest and
			// older rows go.
			baseClass.dbConnect
					.runSqlUpdate("delete t1 from w_device_topics_log t1 \n" + "left join (select w_device_topics_logid from w_device_topics_log where topic='" + ClientMQTT.escapeSql(topic)
							+ "' order by w_device_topics_logid desc limit " + topics_log_savecount + ") t2 on t1.w_device_topics_logid=t2.w_device_topics_logid\n" + "where t1.topic='"
							+ ClientMQTT.escapeSql(topic) + "' and t2.w_device_topics_logid is null");
		}
		// Only the day of the month is cached per topic, which saves one insert attempt per
		// message; the not-exists guard in the insert still keeps one row per topic and date after
		// a restart empties the map.
		int day = Calendar.getInstance().get(Calendar.DATE);
		if (!topicsdaymap.containsKey(topic) || topicsdaymap.get(topic) != day) {
			InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_topics_statistics");
			rowInsert.setValue("w_topics_statisticsid", baseClass.createTableID("w_topics_statistics"));
			rowInsert.setValue("times", 0);
			rowInsert.setValue("topic", topic);
			rowInsert.setDateValue("`date`");
			rowInsert.setDateValue("lasttime");
			rowInsert.setWhere("not exists(select *from w_topics_statistics where topic='" + ClientMQTT.escapeSql(topic) + "' and `date`='" + BaseClass.getDate_Str() + "')");
			rowInsert.insert();
			topicsdaymap.put(topic, day);
		}
		// Runs for every message, including the first of the day, so a freshly inserted row with
		// times 0 ends at 1.
		baseClass.dbConnect.runSqlUpdate("update w_topics_statistics set times=times+1,lasttime=now() where topic='" + ClientMQTT.escapeSql(topic) + "' and `date`='" + BaseClass.getDate_Str() + "'");

		if (topic.endsWith("data")) {
			try {
				// One topic can be bound to several used devices with an mqtt protocol; each row
				// is decoded and saved separately.
				Rows w_deviceRows = baseClass.dbConnect.runSqlQuery("select t1.siteid,t1.w_deviceid,t2.w_productid,t2.isfeedback,t3.issystem,t3.jarpath "
						+ "from w_device_topics t1 " + "inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid "
						+ "inner join sys_msgprotocol t3 on t2.sys_msgprotocolid=t3.sys_msgprotocolid and t3.protocoltype='mqtt' " + "where t2.isused=1 and t1.topic='" + ClientMQTT.escapeSql(topic) + "'");
				for (Row w_deviceRow : w_deviceRows) {
					try {
						String siteid = w_deviceRow.getString("siteid");
						long w_deviceid = w_deviceRow.getLong("w_deviceid");
						long w_productid = w_deviceRow.getLong("w_productid");
						boolean isfeedback = w_deviceRow.getBoolean("isfeedback");
						boolean issystem = w_deviceRow.getBoolean("issystem");
						MQDatas mqDatas;
						// Built-in format: a JSON object with "ts", a "d" object whose keys become
						// one data point, and an optional "msgid".
						if (issystem) {
							mqDatas = new MQDatas();
							String message = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
							JSONObject dataObject = JSONObject.parseObject(message);
							MQDatas.MQData mqData = mqDatas.createMQData(dataObject.getLong("ts"));
							JSONObject data = dataObject.getJSONObject("d");
							for (String key : data.keySet()) {
								mqData.put(key, data.get(key));
							}
							// The isreceive=0 condition makes a repeated acknowledgement leave the
							// first receivetime untouched.
							if (isfeedback && dataObject.containsKey("msgid")) {
								baseClass.dbConnect.runSqlUpdate(
										"update w_function_queue set isreceive=1,receivetime='" + ClientMQTT.escapeSql(dataObject.getString("ts")) + "' where msgid='" + ClientMQTT.escapeSql(dataObject.getString("msgid")) + "' and isreceive=0");
							}
						} else {
							String jarpath = w_deviceRow.getString("jarpath");
							// The file URL prefix differs by operating system before the jar path
							// is turned into a URL.
							if (System.getProperty("os.name").contains("Windows")) {
								jarpath = "file:/" + jarpath;
							} else {
								jarpath = "file://" + jarpath;
							}
							// The loader is closed when the block ends; the jar must hold a
							// default-package MsgProtocol class with receive(String, byte[],
							// MQDatas) returning the filled MQDatas.
							try (URLClassLoader classLoader = new URLClassLoader(new URL[] { new URL(jarpath) }, getClass().getClassLoader())) {
								Class<?> MsgProtocol = Class.forName("MsgProtocol", true, classLoader);
								Object instance = MsgProtocol.newInstance();
								Method method = MsgProtocol.getDeclaredMethod("receive", String.class, byte[].class, MQDatas.class);
								mqDatas = (MQDatas) method.invoke(instance, topic, mqttMessage.getPayload(), new MQDatas());
							}
						}
						// Nothing is saved when decoding yields no data points.
						if (mqDatas.size() > 0) {
							messageSave(siteid, w_productid, w_deviceid, mqDatas);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (topic.endsWith("rec")) {
			// "rec" topics carry only an acknowledgement with "msgid" and "ts"; a payload without
			// "msgid" changes nothing.
			String recmsg = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
			try {
				JSONObject object = JSONObject.parseObject(recmsg);
				if (object.containsKey("msgid")) {
					baseClass.dbConnect
							.runSqlUpdate("update w_function_queue set isreceive=1,receivetime='" + ClientMQTT.escapeSql(object.getString("ts")) + "' where msgid='" + ClientMQTT.escapeSql(object.getString("msgid")) + "' and isreceive=0");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the device's parameters twice: those with rwtype 2, keyed by name with their datatype,
	 * go to InfluxDB, while every parameter of the device gets its last value updated.
	 */
	public void messageSave(String siteid, long w_productid, long w_deviceid, MQDatas mqDatas) throws YosException {
		BaseClass baseClass = new BaseClass();
		RowsMap w_dataparamList_save = baseClass.dbConnect.runSqlQuery("select param,datatype from w_dataparam where siteid='" + siteid + "' and ownertable='w_device' and ownerid=" + w_deviceid
				+ " and rwtype=2").toRowsMap("param");
		ArrayList<String> w_dataparamList_read = baseClass.dbConnect.runSqlQuery("select param from w_dataparam where siteid='" + siteid + "' and ownertable='w_device' and ownerid=" + w_deviceid)
				.toArrayList("param");

		for (MQDatas.MQData mqData : mqDatas) {
			ArrayList<String> sqlist = new ArrayList<>();
			Row dataRow = new Row();
			HashMap<String, String> column_type = new HashMap<>();
			for (String key : mqData.keySet()) {
				Object value = mqData.get(key);
				if (w_dataparamList_save.containsKey(key)) {
					// Takes the datatype of the first row stored under that parameter name.
					String datatype = w_dataparamList_save.get(key).get(0).getString("datatype");
					dataRow.put(key, value);
					column_type.put(key, datatype);
				}
				if (w_dataparamList_read.contains(key)) {
					sqlist.add("update w_dataparam set lastvalue='" + ClientMQTT.escapeSql(String.valueOf(value)) + "',lastvaluetime='" + mqData.getTs() + "' where ownertable='w_device' and ownerid=" + w_deviceid + " and param='" + key
							+ "'");
				}
			}
			// Each data point is handed to EventValidate before the database writes for that
			// point.
			EventValidate.put(w_productid, w_deviceid, mqData);
			baseClass.dbConnect.runSqlUpdate(sqlist);
			InfluxDBConnect.runSqlUpdate(siteid, w_productid, w_deviceid, dataRow, column_type, mqData.getTs());
			// Runs after every data point, so the device's token list is emptied each time new
			// data is saved.
			deviceMsgStatusInit(w_deviceid);
		}
	}

	/**
	 * Per-device token lists shared by all instances; a device id is present only after one of the
	 * init methods ran for it.
	 */
	private static LinkedHashMap<Long, ArrayList<String>> devicemsgstatus = new LinkedHashMap<>();

	/**
	 * Replaces any existing list with an empty one, forgetting earlier tokens.
	 */
	public static void deviceMsgStatusInit(long w_deviceid) {
		devicemsgstatus.put(w_deviceid, new ArrayList<>());
	}

	/**
	 * Finds the device by serial number and resets its list; unknown serial numbers do nothing,
	 * and only the first matching row is used.
	 */
	public static void deviceMsgStatusInit(String serialnumber) throws YosException {
		Rows rows = new DBConnect().runSqlQuery("select w_deviceid from w_device where serialnumber='" + ClientMQTT.escapeSql(serialnumber) + "'");
		if (rows.isNotEmpty()) {
			devicemsgstatus.put(rows.get(0).getLong("w_deviceid"), new ArrayList<>());
		}
	}

	/**
	 * Returns true only for the first sighting of a token since the last init: after init(7),
	 * check(7,"a") is true, a second check(7,"a") is false, and a device never initialised always
	 * gives false.
	 */
	public static boolean deviceMSGStatusCheck(long w_deviceid, String token) {
		if (devicemsgstatus.containsKey(w_deviceid)) {
			if (devicemsgstatus.get(w_deviceid).contains(token)) {
				return false;
			} else {
				devicemsgstatus.get(w_deviceid).add(token);
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public void connectionLost(Throwable throwable) {
		// Reconnects by re-running ClientMQTT.MQinit; a failure there is only logged, so no
		// further retry comes from this method.
		try {
			logger.error(sys_mqid + "连接已断，尝试重连！！！" + throwable.getMessage());
			ClientMQTT.MQinit();
		} catch (Exception e) {
			logger.error(sys_mqid + "重连失败，" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		// Only prints whether delivery completed; no state changes.
		System.out.println("This is deliveryComplete method----->" + iMqttDeliveryToken.isComplete());
	}

}
