/*
 * Holds one SQL execution result that cannot be changed after it is built. A failure keeps the
 * error message with time and row count at 0. A success keeps elapsed time and affected rows with
 * an empty error message.
 */
package common.data.db;

/**
 * SQL执行日志
 */
public class SQLLog {
    public final String sql;
    public final String errmsg;
    public final long timelong;
    public final int numofaffectedrows;

    /**
     * Failure form: no time or row count is recorded.
     */
    public SQLLog(String sql, String errmsg) {
        this(sql, errmsg, 0, 0);
    }

    /**
     * Success form: errmsg is "" rather than null.
     */
    public SQLLog(String sql, long timelong, int numofaffectedrows) {
        this(sql, "", timelong, numofaffectedrows);
    }

    private SQLLog(String sql, String errmsg, long timelong, int numofaffectedrows) {
        this.sql = sql;
        this.errmsg = errmsg;
        this.timelong = timelong;
        this.numofaffectedrows = numofaffectedrows;
    }
}
