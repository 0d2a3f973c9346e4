/*
 * Process-wide static state: session and token maps, per-user websocket clients, cached user rows
 * and call timings, plus a generic key-value store reached through putStaticVariable and
 * getStaticVariable.
 */
package common.parameter;

import common.data.Row;
import common.data.Rows;
import common.websocket.WebSocket;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * 系统变量参数
 *
 */
public class parameter {
	public static HashMap<String,Long> tokenlist=new HashMap<String,Long>(16);//系统token 及退出时间时间戳
	public static HashMap<String,Long> tokenendtimemillis=new HashMap<String,Long>(16);
	public static HashMap<String,String> tokenSessionidlist=new HashMap<String,String>(16);//系统token及sessionid 
	public static HashMap<String,String> tokensystemclientlist=new HashMap<String,String>(16);//系统token 及系统端
	public static HashMap<Long, Row> usersiteIdList=new HashMap<Long, Row>(16);//当前用户及归属站点id
	public static HashMap<String, String> phonenumber_password=new HashMap<String, String>(16);
	public static HashMap<String, String> password_systemclient=new HashMap<String, String>(16);
	public static HashMap<String, Date> phonenumber_date=new HashMap<String, Date>(16);
	/**
	 * Both levels are ConcurrentHashMaps, keyed by a Long and then by a String, holding WebSocket
	 * objects.
	 */
	public static Map<Long,ConcurrentHashMap<String, WebSocket>> websocketClients=new ConcurrentHashMap<Long,ConcurrentHashMap<String,WebSocket>>();//记录用户websocket
	public static HashMap<Long,Rows> userauth_systemappids=new HashMap<Long,Rows>();
	public static Map<Long, Date> loginDate=new HashMap<Long, Date>();
	/**
	 * Keyed by the reflected Method, each with its own map from a String to a Long.
	 */
	public static Map<Method, Map<String,Long>> APIIntervaltimeCheck=new HashMap<Method, Map<String,Long>>();
	/**
	 * Stores any object under the key, replacing an earlier value of the same key.
	 */
	public static void putStaticVariable(String key,Object value) {
		systemStaticVariable.put(key, value);
	}
	@SuppressWarnings("unchecked")
	public static <T> T getStaticVariable(String key) {
		return (T) systemStaticVariable.get(key);
	}
	/**
	 * 系统参数列表
	 */
	private static HashMap<String ,Object> systemStaticVariable=new HashMap<String,Object>();
}
