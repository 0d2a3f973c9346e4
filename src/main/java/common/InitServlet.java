/*
 * Starts the server in a fixed order when the container calls init, continuing past each step that
 * fails after printing its stack trace. First it sets the JVM-wide cookie handler and log4j. It
 * then creates in-memory SQLite tables from column metadata kept in the main database, runs schema
 * setup and loads the API registry. Next it scans controller classes to fill the in-memory
 * apimethod and apiclass tables, and deletes database rows whose API no longer exists. Finally it
 * schedules a background task, starts MQTT and reports progress to the monitoring station.
 * ApiClean reads the apimethod rows that ApiMonitorInit writes, so the two must keep this order.
 */
package common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.annotation.API;
import common.annotation.CACHEING;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.api.YOSAPI;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;
import common.data.db.SQLiteTable;
import common.data.db.initialization.DBInitialization;
import common.mq.ClientMQTT;
import common.parameter.properties;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.PropertyConfigurator;
import org.reflections.Reflections;

import utility.tools.MessageMonitoringStation;

/**
 * @Description: 服务启动初始化类
 */
public class InitServlet extends HttpServlet implements ServletContextListener,YosLogger {

    private static final long serialVersionUID = 1L;

    /**
     * Single-thread scheduler for the periodic task; it stays null if init fails before creating
     * it, and destroy checks for that.
     */
    private ScheduledExecutorService service;

    /**
     * Container entry point; every later step relies on the ones before it, so reordering the
     * calls changes what each step can see.
     */
    public void init(ServletConfig config) {
        logger.info("\n ____  ____                  _____      _                    ____  ____   ___     ______   \n" + "|_  _||_  _|                |_   _|    (_)                  |_  _||_  _|.'   `. .' ____ \\  \n" + "  \\ \\  / /__   _   _ .--.     | |      __   ,--.   _ .--.     \\ \\  / / /  .-.  \\| (___ \\_| \n" + "   \\ \\/ /[  | | | [ `.-. |    | |   _ [  | `'_\\ : [ `.-. |     \\ \\/ /  | |   | | _.____`.  \n" + "   _|  |_ | \\_/ |, | | | |   _| |__/ | | | // | |, | | | |     _|  |_  \\  `-'  /| \\____) | \n" + "  |______|'.__.'_/[___||__] |________|[___]\\'-;__/[___||__]   |______|  `.___.'  \\______.' \n" + "                                                                                           ");
        logger.info("===========init Yos config============");
        // A monitoring failure here is printed and ignored so that startup still goes on.
        try {
            //发送监控消息
            MessageMonitoringStation.send("正在加载...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Installs a process-wide cookie store, so HTTP connections opened later through java.net
        // share cookies.
        CookieHandler.setDefault(new CookieManager());
        // Configures log4j before the database steps, so their logging already uses it.
        PropertyConfigurator.configure(properties.getLog4jProperties());
        SQLiteInit();
        // A schema setup failure is only printed; the steps after it still run.
        try {
            DBInitialization.SchemaInit();
        } catch (YosException e) {
            e.printStackTrace();
        }
        // Loads the API registry before ApiMonitorInit, which looks APIs up through YOSAPI.getApi.
        YOSAPI.initialize();
        ApiMonitorInit();
        ApiClean();
        try {
            super.init();
            // One thread means runs of the task never overlap.
            service = Executors.newScheduledThreadPool(1);
            // The task class is loaded by name and needs a no-argument constructor and the
            // Runnable type; any failure lands in the catch and no task is scheduled.
            Class<?> clz = Class.forName("common.InitService");
            Constructor<?> cla = clz.getDeclaredConstructor();
            Object obj = cla.newInstance();
            // The first run comes 5 seconds after startup; each next run starts 600 seconds after
            // the previous one finishes, not on a fixed clock.
            service.scheduleWithFixedDelay((Runnable)obj, 5L, 600L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //mqtt
        ClientMQTT.MQinit();
        // Sent after all setup, then heartbeat reporting is started.
        MessageMonitoringStation.send("启动完成!");
        MessageMonitoringStation.heartBeat();

        logger.info("===========YOS Successfully Started============");
    }

    /**
     * 初始化内存库参数
     */
    private void SQLiteInit(){
        // Seeds six column definitions and then builds the in-memory cache tables from all stored
        // definitions.
        try{
            DBConnect dbConnect=new DBConnect();
            // Each insert carries a not-exists guard on table_name plus column_name, so on a later
            // start the row is already there and nothing is written.
            InsertSQL insertSQL=SQLFactory.createInsertSQL(dbConnect,"sys_cacheobjectcols");
            insertSQL.setValue("sys_cacheobjectcolsid",insertSQL.createTableID("sys_cacheobjectcols"));
            insertSQL.setValue("table_name","apirequestsqllog");
            insertSQL.setValue("column_type","int");
            insertSQL.setValue("column_name","numofaffectedrows");
            insertSQL.setValue("column_comment","影响行数");
            insertSQL.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='numofaffectedrows' )");
            insertSQL.insert();

            InsertSQL insertSQL1=SQLFactory.createInsertSQL(dbConnect,"sys_cacheobjectcols");
            insertSQL1.setValue("sys_cacheobjectcolsid",insertSQL1.createTableID("sys_cacheobjectcols"));
            insertSQL1.setValue("table_name","apirequestsqllog");
            insertSQL1.setValue("column_type","varchar");
            insertSQL1.setValue("column_name","classname");
            insertSQL1.setValue("column_comment","接口类名");
            insertSQL1.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='classname' )");
            insertSQL1.insert();

            InsertSQL insertSQL2=SQLFactory.createInsertSQL(dbConnect,"sys_cacheobjectcols");
            insertSQL2.setValue("sys_cacheobjectcolsid",insertSQL2.createTableID("sys_cacheobjectcols"));
            insertSQL2.setValue("table_name","apirequestsqllog");
            insertSQL2.setValue("column_type","varchar");
            insertSQL2.setValue("column_name","method");
            insertSQL2.setValue("column_comment","接口方法名");
            insertSQL2.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='method' )");
            insertSQL2.insert();

            // This definition and the ones after it target apirequestlog and apimethod instead of
            // apirequestsqllog.
            InsertSQL insertSQL3=SQLFactory.createInsertSQL(dbConnect,"sys_cacheobjectcols");
            insertSQL3.setValue("sys_cacheobjectcolsid",insertSQL3.createTableID("sys_cacheobjectcols"));
            insertSQL3.setValue("table_name","apirequestlog");
            insertSQL3.setValue("column_type","bigint");
            insertSQL3.setValue("column_name","runtime");
            insertSQL3.setValue("column_comment","接口执行时长");
            insertSQL3.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestlog' and column_name='runtime' )");
            insertSQL3.insert();

            InsertSQL insertSQL4=SQLFactory.createInsertSQL(dbConnect,"sys_cacheobjectcols");
            insertSQL4.setValue("sys_cacheobjectcolsid",insertSQL4.createTableID("sys_cacheobjectcols"));
            insertSQL4.setValue("table_name","apimethod");
            insertSQL4.setValue("column_type","bigint");
            insertSQL4.setValue("column_name","readcachetimes");
            insertSQL4.setValue("column_comment","缓存读取次数");
            insertSQL4.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apimethod' and column_name='readcachetimes' )");
            insertSQL4.insert();

            InsertSQL insertSQL5=SQLFactory.createInsertSQL(dbConnect,"sys_cacheobjectcols");
            insertSQL5.setValue("sys_cacheobjectcolsid",insertSQL5.createTableID("sys_cacheobjectcols"));
            insertSQL5.setValue("table_name","apimethod");
            insertSQL5.setValue("column_type","bigint");
            insertSQL5.setValue("column_name","requesttimelong_last");
            insertSQL5.setValue("column_comment","接口执行时长");
            insertSQL5.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apimethod' and column_name='requesttimelong_last' )");
            insertSQL5.insert();

            // Reads every cached table name, plus all column definitions grouped by table_name, so
            // each table's columns can be looked up from memory.
            Rows sys_cacheobjectRows=dbConnect.runSqlQuery("select table_name from sys_cacheobject");
            RowsMap sys_cacheobjectcolsRowsMap=dbConnect.runSqlQuery("select table_name,column_name,column_type from sys_cacheobjectcols").toRowsMap("table_name");
            for(Row sys_cacheobjectRow:sys_cacheobjectRows){
                String table_name=sys_cacheobjectRow.getString("table_name");
                Rows sys_cacheobjectcolsRows=sys_cacheobjectcolsRowsMap.get(table_name);
                // Tables with an empty column list are skipped, and no table is created for them.
                if(!sys_cacheobjectcolsRows.isEmpty()){
                    logger.info("创建缓存数据表："+table_name);
                    SQLiteTable sqLiteTable=SQLiteTable.getTable(table_name);
                    // An in-memory table that already exists is left unchanged, and no columns are
                    // added to it.
                    if(sqLiteTable.dosNotExist()){
                        for(Row sys_cacheobjectcolsRow:sys_cacheobjectcolsRows){
                            // Names and types are lowercased so the switch matches any case; for
                            // example "BIGINT" becomes bigint and maps to FieldType.BIGINT.
                            String column_name=sys_cacheobjectcolsRow.getString("column_name").toLowerCase();
                            String column_type=sys_cacheobjectcolsRow.getString("column_type").toLowerCase();
                            // Any type not listed, such as "decimal", falls through to VARCHAR.
                            switch (column_type) {
                                case "datetime":
                                    sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.DATETIME);
                                    break;
                                case "date":
                                    sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.DATE);
                                    break;
                                case "bigint":
                                    sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.BIGINT);
                                    break;
                                case "int":
                                    sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.INT);
                                    break;
                                case "varchar":
                                default:
                                    sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.VARCHAR);
                                    break;
                            }
                        }
                        // Created only after all its columns have been added.
                        sqLiteTable.create();
                    }
                }
            }
        }catch(YosException e){
            // One YosException ends the whole method, so tables after the one that failed are not
            // created.
            e.printStackTrace();
        }
    }

    /**
     * 加载检测API以及缓存关联点
     */
    private void ApiMonitorInit() {
        // Collects every insert statement so that all of them run as one batch at the end.
        ArrayList<String> SQLlist = new ArrayList<>();
        // Finds all Controller subclasses under the restcontroller package.
        Reflections reflections = new Reflections("restcontroller");
        Set<Class<? extends Controller>> subTypes = reflections.getSubTypesOf(Controller.class);
        //获取api对象类
        for (Class<? extends Controller> clazz : subTypes) {
            // Strips the package prefix; for example restcontroller.sale.Order becomes sale.Order.
            String classname = clazz.getName().replace("restcontroller.", "");
            String classtitle = "";
            String classnotes = "";
            // Set once any method of the class has @API; only then is an apiclass row written.
            boolean isapiclass = false;
            // The title and notes at class level come from a class-level @API and stay empty
            // strings without one.
            if (clazz.isAnnotationPresent(API.class)) {
                API classapi = clazz.getAnnotation(API.class);
                classtitle = classapi.title();
                classnotes = classapi.notes();
            }
            //获取api方法
            Method[] methods = clazz.getDeclaredMethods();
            // getDeclaredMethods returns only the methods declared in this class, not inherited
            // ones.
            for (Method method : methods) {
                if (method.isAnnotationPresent(API.class)) {
                    boolean iscacheing = method.isAnnotationPresent(CACHEING.class);
                    // Cache life is 0 when the method has no @CACHEING.
                    int cacheinglife = iscacheing ? method.getAnnotation(CACHEING.class).life() : 0;
                    boolean iscacheingclean = method.isAnnotationPresent(CACHEING_CLEAN.class);
                    // Lists the APIs whose cache this method clears; it stays an empty array when
                    // there is no @CACHEING_CLEAN.
                    JSONArray cacheingcleanArray = new JSONArray();
                    if (iscacheingclean) {
                        CACHEING_CLEAN cacheing_clean = method.getAnnotation(CACHEING_CLEAN.class);
                        //获取api清除缓存的方法
                        cm[] cms = cacheing_clean.cms();
                        // Each cm entry names a class and method names; getMethod finds only
                        // public methods that take no parameters. A missing name is printed and
                        // skipped, and the entries built here carry no id or version.
                        for (cm cmEntry : cms) {
                            String[] methodNames = cmEntry.method();
                            for (String methodName : methodNames) {
                                try {
                                    Method apiMethod = cmEntry.clazz().getMethod(methodName);
                                    if (apiMethod.isAnnotationPresent(API.class)) {
                                        API apiAnnotation = apiMethod.getAnnotation(API.class);
                                        JSONObject cacheingcleanObject = new JSONObject(true);
                                        cacheingcleanObject.put("classname", cmEntry.clazz().getName().replace("restcontroller.", ""));
                                        cacheingcleanObject.put("method", apiMethod.getName());
                                        cacheingcleanObject.put("title", apiAnnotation.title());
                                        cacheingcleanObject.put("notes", apiAnnotation.notes());
                                        cacheingcleanArray.add(cacheingcleanObject);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        //获取api清除缓存的API
                        Class[] apiversionclasses = cacheing_clean.apiversions();
                        // Each listed class is looked up in the registry; a class with no
                        // registered API gives null and is skipped.
                        for (Class apiversionclass : apiversionclasses) {
                            try {
                                YOSAPI yosapi = YOSAPI.getApi(apiversionclass);
                                if (yosapi != null) {
                                    Method apiMethod = yosapi.getMethod();
                                    API apiAnnotation = yosapi.getMethod().getAnnotation(API.class);
                                    JSONObject cacheingcleanObject = new JSONObject(true);
                                    cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                                    cacheingcleanObject.put("method", apiMethod.getName());
                                    cacheingcleanObject.put("title", apiAnnotation.title());
                                    cacheingcleanObject.put("notes", apiAnnotation.notes());
                                    cacheingcleanObject.put("id", yosapi.getId());
                                    cacheingcleanObject.put("version", yosapi.getVersion());
                                    cacheingcleanArray.add(cacheingcleanObject);
                                }
                            } catch (YosException e) {
                                e.printStackTrace();
                            }
                        }
                        //通过接口class获取api
                        Class[] apiClasses = cacheing_clean.apiClass();
                        // getMethods also returns inherited public methods, and only those that
                        // have both @API and @CACHEING are added. The method name comes from the
                        // scanned method, while the class name comes from the registry entry.
                        for (Class apiClass : apiClasses) {
                            try {
                                Method[] apiClassMethods = apiClass.getMethods();
                                for (Method apiClassMethod : apiClassMethods) {
                                    if (apiClassMethod.isAnnotationPresent(API.class) && apiClassMethod.isAnnotationPresent(CACHEING.class)) {
                                        YOSAPI yosapi = YOSAPI.getApi(apiClassMethod.getAnnotation(API.class).apiversion());
                                        if (yosapi != null) {
                                            API apiAnnotation = yosapi.getMethod().getAnnotation(API.class);
                                            JSONObject cacheingcleanObject = new JSONObject(true);
                                            cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                                            cacheingcleanObject.put("method", apiClassMethod.getName());
                                            cacheingcleanObject.put("title", apiAnnotation.title());
                                            cacheingcleanObject.put("notes", apiAnnotation.notes());
                                            cacheingcleanObject.put("id", yosapi.getId());
                                            cacheingcleanObject.put("version", yosapi.getVersion());
                                            cacheingcleanArray.add(cacheingcleanObject);
                                        }
                                    }
                                }
                            } catch (YosException e) {
                                e.printStackTrace();
                            }
                        }
                        //通过数据表名获取api
                        String[] tablenames = cacheing_clean.tablename();
                        // Collects the APIs of every app linked to this table through
                        // sys_objectapps and sys_apiapps. DISTINCT removes repeated id/version
                        // pairs only within one table name, so an API reached through several
                        // sources appears once per source.
                        for (String tablename : tablenames) {
                            try {
                                // A new connection is opened for each table name.
                                DBConnect dbConnect = new DBConnect();
                                Rows rows = dbConnect.runSqlQuery("select distinct t2.apiid,t2.apiversion from sys_objectapps t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.table_name='" + tablename + "'");
                                for (Row row : rows) {
                                    YOSAPI yosapi = YOSAPI.getApi(row.getLong("apiid"), row.getInteger("apiversion"));
                                    if (yosapi != null) {
                                        Method apiMethod = yosapi.getMethod();
                                        API apiAnnotation = yosapi.getMethod().getAnnotation(API.class);
                                        JSONObject cacheingcleanObject = new JSONObject(true);
                                        cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                                        cacheingcleanObject.put("method", apiMethod.getName());
                                        cacheingcleanObject.put("title", apiAnnotation.title());
                                        cacheingcleanObject.put("notes", apiAnnotation.notes());
                                        cacheingcleanObject.put("id", yosapi.getId());
                                        cacheingcleanObject.put("version", yosapi.getVersion());
                                        cacheingcleanArray.add(cacheingcleanObject);
                                    }
                                }
                            } catch (YosException e) {
                                e.printStackTrace();
                            }
                        }
                        //通过应用程序名获取api
                        String[] systemapps = cacheing_clean.systemapp();
                        // Same lookup as for table names, but keyed on the app name in
                        // sys_systemapp.
                        for (String systemapp : systemapps) {
                            try {
                                DBConnect dbConnect = new DBConnect();
                                Rows rows = dbConnect.runSqlQuery("select distinct t2.apiid,t2.apiversion from sys_systemapp t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.systemapp='" + systemapp + "'");
                                for (Row row : rows) {
                                    YOSAPI yosapi = YOSAPI.getApi(row.getLong("apiid"), row.getInteger("apiversion"));
                                    if (yosapi != null) {
                                        Method apiMethod = yosapi.getMethod();
                                        API apiAnnotation = yosapi.getMethod().getAnnotation(API.class);
                                        JSONObject cacheingcleanObject = new JSONObject(true);
                                        cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                                        cacheingcleanObject.put("method", apiMethod.getName());
                                        cacheingcleanObject.put("title", apiAnnotation.title());
                                        cacheingcleanObject.put("notes", apiAnnotation.notes());
                                        cacheingcleanObject.put("id", yosapi.getId());
                                        cacheingcleanObject.put("version", yosapi.getVersion());
                                        cacheingcleanArray.add(cacheingcleanObject);
                                    }
                                }
                            } catch (YosException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //加载至内存数据库
                    API methdapi = method.getAnnotation(API.class);
                    Class apiversionClass = methdapi.apiversion();
                    // Lowercased fully qualified name of the version class, used to test for the
                    // id/version naming pattern.
                    String apiversion = apiversionClass.getName().toLowerCase();
                    int deprecated = methdapi.deprecated() ? 1 : 0;
                    // Id and version are parsed only for version classes named like
                    // restcontroller.R$ID<id>$v<version>. For example restcontroller.R$ID1001$v2
                    // has the simple name v2, which gives version 2, and removing the prefix and
                    // "$v2" leaves apiid 1001.
                    if (apiversion.startsWith("restcontroller.r$id") && apiversion.contains("$v")) {
                        int version = Integer.parseInt(apiversionClass.getSimpleName().replace("v", ""));
                        long apiid = Long.parseLong(apiversion.replace("restcontroller.r$id", "").replace("$v" + version, ""));
                        // Single quotes in title, notes and the clean list are doubled so they
                        // stay inside SQL literals; flags are written as 1 or 0, and deprecated is
                        // the only value left unquoted.
                        SQLlist.add("insert into apimethod(classname,method,title,notes,cacheinglife,iscacheing,iscacheingclean,cleandatas,intervaltime,accesstoken,apiid,apiversion,deprecated) values ('" + classname + "','" + method.getName() + "','" + methdapi.title().replace("'", "''") + "','" + methdapi.notes().replace("'", "''") + "','" + cacheinglife + "','" + (iscacheing ? 1 : 0) + "','" + (iscacheingclean ? 1 : 0) + "','" + cacheingcleanArray.toJSONString().replace("'", "''") + "','" + methdapi.intervaltime() + "','" + (methdapi.accesstoken()?"1":"0") + "','" + apiid + "','" + version + "'," + deprecated + ");");
                    } else {
                        // Methods whose version class does not match the pattern get empty strings
                        // for apiid and apiversion.
                        SQLlist.add("insert into apimethod(classname,method,title,notes,cacheinglife,iscacheing,iscacheingclean,cleandatas,intervaltime,accesstoken,apiid,apiversion,deprecated) values ('" + classname + "','" + method.getName() + "','" + methdapi.title().replace("'", "''") + "','" + methdapi.notes().replace("'", "''") + "','" + cacheinglife + "','" + (iscacheing ? 1 : 0) + "','" + (iscacheingclean ? 1 : 0) + "','" + cacheingcleanArray.toJSONString().replace("'", "''") + "','" + methdapi.intervaltime() + "','" + (methdapi.accesstoken()?"1":"0") + "','" + "" + "','" + "" + "'," + deprecated + ");");
                    }
                    isapiclass = true;
                }
            }
            if (isapiclass) {
                // Written after the methods, and only for classes that have at least one @API
                // method.
                SQLlist.add("insert into apiclass(classname,title,notes) values ('" + classname + "','" + classtitle.replace("'", "''") + "','" + classnotes.replace("'", "''") + "' );");
            }
        }
        try {
            // All collected inserts run in one call; a failure is printed and startup goes on.
            SQLiteMemory.runSqlUpdate(SQLlist);
        } catch (YosException e) {
            e.printStackTrace();
        }
    }

    /**
     * @description:清理废弃apiid和对应的关联数据
     * @return: void
     */
    public void ApiClean() {
        try {
            // Reads the rows ApiMonitorInit just loaded, so this must run after it.
            Rows apimethodRows = SQLiteMemory.runSqlQuery("select classname,method,apiid,apiversion from apimethod");
            ArrayList<String> methodpathList = new ArrayList<>();
            for (Row apimethodRow : apimethodRows) {
                // Rebuilds full method paths; for example classname sale.Order with method list
                // gives restcontroller.sale.Order.list.
                methodpathList.add("restcontroller." + apimethodRow.getString("classname") + "." + apimethodRow.getString("method"));
            }
            // Registered apiids as strings; the checks below compare string forms.
            ArrayList<String> apiidList = apimethodRows.toArrayList("apiid");
            ArrayList<String> sqlist = new ArrayList<>();
            DBConnect dbConnect = new DBConnect();
            Rows sys_listsortschemeRows = dbConnect.runSqlQuery("select * from sys_listsortscheme");
            for (Row sys_listsortschemeRow : sys_listsortschemeRows) {
                long sys_listsortschemeid = sys_listsortschemeRow.getLong("sys_listsortschemeid");
                String methodpath = sys_listsortschemeRow.getString("methodpath");
                String apiid = sys_listsortschemeRow.getString("apiid");
                // A sort scheme is removed only when neither its method path nor its apiid is
                // registered, so a row whose method is gone but whose apiid still exists is kept.
                if (!methodpathList.contains(methodpath) && !apiidList.contains(apiid)) {
                    sqlist.add("delete from sys_listsortscheme where sys_listsortschemeid=" + sys_listsortschemeid);
                }
            }
            Rows sys_apiappsRows = dbConnect.runSqlQuery("select * from sys_apiapps");
            for (Row sys_apiappsRow : sys_apiappsRows) {
                long sys_apiappsid = sys_apiappsRow.getLong("sys_apiappsid");
                String apiid = sys_apiappsRow.getString("apiid");
                // App links to unregistered apiids are queued for deletion.
                if (!apiidList.contains(apiid)) {
                    sqlist.add("delete from sys_apiapps where sys_apiappsid=" + sys_apiappsid);
                }
            }
            Rows sys_apidocRows = dbConnect.runSqlQuery("select * from sys_apidoc");
            for (Row sys_apidocRow : sys_apidocRows) {
                long sys_apidocid = sys_apidocRow.getLong("sys_apidocid");
                String apiid = sys_apidocRow.getString("apiid");
                // Documentation rows for unregistered apiids are queued for deletion too.
                if (!apiidList.contains(apiid)) {
                    sqlist.add("delete from sys_apidoc where sys_apidocid=" + sys_apidocid);
                }
            }
            // Placed last so it also catches detail rows of schemes deleted earlier in this list.
            sqlist.add("delete from sys_listsortschememx where not exists (select *from sys_listsortscheme where sys_listsortscheme.sys_listsortschemeid=sys_listsortschememx.sys_listsortschemeid)");
            // All deletes run in one call.
            dbConnect.runSqlUpdate(sqlist);
        } catch (YosException e) {
            // Any failure in a query skips the whole cleanup, including deletes already queued.
            e.printStackTrace();
        }
    }

    /**
     * shutdownNow interrupts a run in progress and drops any runs still waiting.
     */
    @Override
    public void destroy() {
        //停止定时服务
        if (service != null) {
            service.shutdownNow();
        }
    }

    /**
     * Left empty; all startup work happens in init.
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {

    }

    /**
     * Only sends a shutdown notice; the scheduler is stopped in destroy, and a failed send is
     * printed.
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        try {
            MessageMonitoringStation.send("正在关闭！");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
