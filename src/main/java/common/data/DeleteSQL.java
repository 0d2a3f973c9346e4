/*
 * Builds a statement for the table and where conditions held by BaseSQL. When the table's columns
 * include deleted, it sets deleted=1 with an UPDATE; otherwise it issues a real DELETE. delete()
 * runs the statement and returns the affected row count.
 */
package common.data;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

/**
 * 删除语句，表有deleted字段时标记删除
 */
public class DeleteSQL extends BaseSQL<DeleteSQL> {

    protected DeleteSQL(Controller controller, String tablename) throws YosException {
        super(controller, tablename);
    }

    protected DeleteSQL(DBConnect dbConnect, String tablename) throws YosException {
        super(dbConnect, tablename);
    }

    public String getSQL() {
        StringBuilder sql = new StringBuilder();
        // The column set comes from BaseSQL's tableColumnNames entry for this table.
        if (tableColumnNames.get(tablename).contains("deleted")) {
            sql.append("update ").append(tablename).append(" set deleted=1");
        } else {
            sql.append("delete from ").append(tablename);
        }
        for (int i = 0; i < wherelist.size(); i++) {
            // Each condition goes through parameterDo, is put in parentheses and is joined with
            // AND. ["a=1","b=2"] gives " where (a=1) and (b=2)", and an empty list adds no where
            // clause at all.
            sql.append(i == 0 ? " where (" : " and (").append(parameterDo(wherelist.get(i))).append(")");
        }
        return sql.toString();
    }

    public int delete() throws YosException {
        return dbConnect.runSqlUpdate(getSQL());
    }
}
