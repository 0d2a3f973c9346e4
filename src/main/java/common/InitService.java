/*
 * Runs every service registered in sys_services, one after another on the calling thread. Each
 * class is created through its no-argument constructor and its serviceRun is called. The service's
 * last run time, success flag and elapsed milliseconds are then written back to its row.
 */
package common;

import common.data.Row;
import common.data.Rows;
import common.data.db.DBConnect;

/**
 * 定时运行sys_services中注册的服务
 */
public class InitService implements Runnable, YosLogger {
    @Override
    public void run() {
        try {
            DBConnect dbConnect = new DBConnect();
            Rows rows = dbConnect.runSqlQuery("select serviceid,classname from sys_services");
            for (Row row : rows) {
                String classname = row.getString("classname");
                long starttime = System.currentTimeMillis();
                boolean successed = true;
                try {
                    ServiceController service = (ServiceController) Class.forName(classname).getDeclaredConstructor().newInstance();
                    service.serviceRun();
                } catch (Throwable e) {
                    successed = false;
                    logger.error("服务" + classname + "运行失败：" + e);
                }
                // The recorded time includes creating the instance, and this row is updated on
                // failure as well.
                dbConnect.runSqlUpdate("update sys_services set lastruntime=now(),successed=" + (successed ? 1 : 0) + ",timelong=" + (System.currentTimeMillis() - starttime) + " where serviceid=" + row.getLong("serviceid"));
            }
        } catch (Exception e) {
            // A failure while loading the list or writing a result skips the services left in the
            // loop.
            e.printStackTrace();
        }
    }
}
