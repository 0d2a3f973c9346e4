/*
 * Pools JDBC connections separately for each data key, handing out idle ones from POOLS_MAP or
 * building new ones. It takes them back through close, which either re-queues or closes each one.
 * getConnect records every handed-out connection's conkey in useingConnectionkeyMap.
 * YosConnection.isneedclose counts idle plus in-use entries against the license limit when a
 * connection comes back. Connection settings are resolved once per key and cached in
 * propertiesMap. Every method that changes the shared static maps does so inside
 * synchronized(DBConnectPool.class). A failed build for the "default" key may first try to start
 * the database service on Windows.
 */
package common.data.db;

import com.sun.management.OperatingSystemMXBean;

import common.BaseClass;
import common.YosException;
import common.YosLogger;
import common.data.Rows;
import common.parameter.License;
import common.parameter.properties;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class DBConnectPool implements YosLogger {
    /**
     * Connection settings per data key; an entry is added only when getDataSource returns a
     * non-null, non-empty set, so a missing source is looked up again on the next build.
     */
    public static HashMap<String, Properties> propertiesMap = new HashMap<>();
    //空闲在池中的连接
    public final static HashMap<String,LinkedList<YosConnection>> POOLS_MAP = new HashMap<String,LinkedList<YosConnection>>();
//正在被使用的数据库连接key(datakey-conkey)
    public static HashMap<String, LinkedList<String>> useingConnectionkeyMap = new HashMap<>();

    public DBConnectPool() {
    }

    /**
     * Returns a pooled connection for the key, or a new one when the pool is empty or the pooled
     * one is closed; the caller must hand it back through close so its in-use entry is removed.
     */
    public YosConnection getConnect(String datakey) throws YosException {
        synchronized (DBConnectPool.class) {
            YosConnection yosconnection = null;
            if (POOLS_MAP.containsKey(datakey) && POOLS_MAP.get(datakey).size() > 0) {
                // The head is taken while close appends at the tail, so idle connections are
                // reused oldest-returned first.
                yosconnection = POOLS_MAP.get(datakey).remove(0);
            } else {
                if (!POOLS_MAP.containsKey(datakey)) {
                    // Both maps are created together for a new key; close and isneedclose call get
                    // on them and expect both entries to exist.
                    POOLS_MAP.put(datakey, new LinkedList<>());
                    useingConnectionkeyMap.put(datakey, new LinkedList<>());
                }
            }
            try {
                if (yosconnection == null || yosconnection.getConnection() == null||yosconnection.getConnection().isClosed()) {
                    yosconnection = buildConnect(datakey);
                }
            } catch (SQLException e) {
                throw new YosException("创建" + datakey + "数据库连接失败！" + e.getMessage());
            }
            // Counted as in use from here until close removes it; isneedclose adds this list's
            // size to the idle count.
            useingConnectionkeyMap.get(datakey).add(yosconnection.getConkey());
            return yosconnection;
        }
    }

    /**
     * Runs under the same class lock as getConnect; Java monitors are reentrant, so calling it
     * from getConnect does not block.
     */
    private YosConnection buildConnect(String datakey) throws YosException {
        synchronized (DBConnectPool.class) {
            if (!propertiesMap.containsKey(datakey)) {
                Properties prop = getDataSource(datakey);
                if (prop != null && !prop.isEmpty()) {
                    propertiesMap.put(datakey, prop);
                }
            }
            Properties p = propertiesMap.get(datakey);
            if (p == null) {
                throw new YosException("创建" + datakey + "数据库连接失败！找不到数据源");
            }
            try {
                Class.forName(p.getProperty("system.db.driver"));
                Connection conn = DriverManager.getConnection(p.getProperty("system.db.url"), p.getProperty("system.db.username"), p.getProperty("system.db.password"));
                // Auto-commit is off, so callers must commit or roll back their work; isolation is
                // read committed.
                conn.setAutoCommit(false);
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                return new YosConnection(datakey, conn);
            } catch (SQLException e) {
                e.printStackTrace();
                // The restart attempt does not retry the connection; this call still throws, and a
                // later getConnect may then succeed.
                restartMySqlService(datakey, e);
                throw new YosException("创建" + datakey + "数据库连接失败！");
            } catch (ClassNotFoundException e) {
                throw new YosException("创建" + datakey + "数据库连接失败！找不到驱动" + p.getProperty("system.db.driver"));
            }
        }
    }

    /**
     * Set to true only during a restart attempt and reset afterwards, even when starting the
     * service failed.
     */
    public static Boolean isstarting = false;

    public static void restartMySqlService(String datakey, SQLException e) {
        synchronized (DBConnectPool.class){
            if (isstarting.equals(false)) {
                // Only the "default" key with SQL state 08S01 triggers a start attempt; other keys
                // and states just return.
                if (datakey.equals("default") && e.getSQLState().equals("08S01")) {
                    isstarting=true;
                    try {
                        OperatingSystemMXBean system = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                        // On any operating system whose name lacks "Windows", nothing is run.
                        if (system.getName().contains("Windows")) {
                            // The service name comes from system.db.servicename in the application
                            // properties, or "mysql80" when that is absent.
                            ProcessBuilder processBuilder = new ProcessBuilder("net", "start", properties.getYosProperties().getProperty("system.db.servicename", "mysql80"));
                            processBuilder.redirectErrorStream(true);
                            Process process = processBuilder.start();
                            // Waits for "net start" to finish and then 2 more seconds, all while
                            // holding the class lock, so other pool calls wait too.
                            process.waitFor();
                            logger.info("MySQL service restarted.");
                            Thread.sleep(2000);
                        }
                    } catch (IOException | InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    isstarting=false;
                }
            }
        }
    }

    public void close(YosConnection yosConnection) {
        synchronized (DBConnectPool.class){
            try {
                // isneedclose decides between closing the connection and returning it to the idle
                // pool.
                if (yosConnection.isneedclose()) {
                    yosConnection.close();
                } else {
                    if (!yosConnection.isClosed()) {
                        DBConnectPool.POOLS_MAP.get(yosConnection.datakey).add(yosConnection);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                System.err.println(yosConnection.datakey + "连接关闭失败" + getDateTime_Str()+e.getMessage());
            } finally {
                // Runs whether the connection was pooled, closed, or failed to close, so its
                // in-use entry is always dropped.
                useingConnectionkeyMap.get(yosConnection.datakey).remove(yosConnection.getConkey());
            }
        }

    }

    /**
     * Server connection ids of connections built by the pool; conid is a Long, so remove(conid)
     * removes by value rather than by index.
     */
    public static ArrayList<Long> connectionIDList = new ArrayList<>();

    public class YosConnection {
        private Connection connection;
        /**
         * Stamped at construction; it feeds the conkey and the one-hour age limit in isneedclose.
         */
        private Long createtime = Calendar.getInstance().getTimeInMillis();
        private String datakey;
        private String conkey;
        private Long conid;

        private YosConnection(String datakey, Connection connection) {
            this.datakey = datakey;
            this.connection = connection;
            // Key shaped as datakey-createtime-random suffix, unique enough to be removed
            // individually from the in-use list.
            this.conkey = this.datakey + "-" + createtime + "-" + utility.tools.Math.random(5);
            // If the id query fails, the error is only printed and conid stays null.
            try (PreparedStatement statement = this.connection.prepareStatement("SELECT CONNECTION_ID() as conid;");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    conid = resultSet.getLong("conid");
                    connectionIDList.add(conid);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        public Connection getConnection() {
            return connection;
        }

        public String getDatakey() {
            return datakey;
        }

        public String getConkey() {
            return conkey;
        }

        /**
         * Returns false (keep) only when the connection is at most 3600000 ms (one hour) old, idle
         * plus in-use count is within the license maximum, and isValid answers within 1 second.
         * Example: 30 minutes old, 4 idle + 5 in use = 9, limit 10, still valid → pooled. This
         * connection's own key is still in the in-use list while this runs.
         */
        public boolean isneedclose() {
            if ((Calendar.getInstance().getTimeInMillis() - createtime) <= 3600000 && (POOLS_MAP.get(datakey).size() + useingConnectionkeyMap.get(datakey).size()) <= License.get().getMaxDBConCount()) {
                try {
                    if(getConnection().isValid(1)){
                        return false;
                    }else {
                        return true;
                    }
                }catch (Exception e){
                    return true;
                }

            } else {
                return true;
            }
        }

        private void close() throws SQLException {
            if (!isClosed()) {
                connection.close();
            }
            // Removes the id even when the connection was already closed.
            connectionIDList.remove(conid);
        }

        public boolean isClosed() throws SQLException {
            return connection.isClosed();
        }
    }

    /**
     * "default" returns the application properties object itself, so the empty prop built above
     * goes unused in that case. Any other key reads the first matching sys_datasource row; with no
     * row it returns null.
     */
    private Properties getDataSource(String datakey) throws YosException {
        Properties prop = new Properties();
        switch (datakey) {
            case "default":
                return properties.getYosProperties();
            default:
                DBConnect dbConnect = new DBConnect();
                // Backslashes and single quotes are doubled before embedding, e.g. key a'b becomes
                // 'a''b' in the literal.
                String sql = "select driver,username,password,url from sys_datasource where datakey='" + datakey.replace("\\", "\\\\").replace("'", "''") + "'";
                Rows rows = dbConnect.runSqlQuery(sql);
                if (!rows.isEmpty()) {
                    prop.setProperty("system.db.driver", rows.get(0).getString("driver"));
                    prop.setProperty("system.db.username", rows.get(0).getString("username"));
                    prop.setProperty("system.db.password", rows.get(0).getString("password"));
                    prop.setProperty("system.db.url", rows.get(0).getString("url"));
                    return prop;
                } else {
                    return null;
                }
        }
    }

    public String getDateTime_Str() {
        return BaseClass.dateTimeFormat.format(Calendar.getInstance().getTime());
    }
}
